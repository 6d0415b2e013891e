/*
 * Shared constants: pieces of Windows reg commands for the per-user Run key, placeholders and
 * limits used when naming received DICOM files, configuration keys, and the window size.
 */
package com.cybebex.constant;

public final class Constant {
    /**
     * Ends with /v, so the registry value name can be appended directly after it.
     */
    private static final String REGISTRY_CMD           = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run /v ";

    public static final String DEVICE_NAME             = "BUS_RECEIVER";
    public static final String APP_NAME                = "BUSReceiver";
    public static final String CONFIG_FILE_NAME        = "application.properties";
    public static final String LOCK_FILE               = "busreceiver.lock";
    public static final String ICON_IMAGE_FILE         = "static/icon/bus.png";
    public static final String DATETIME_FORMAT         = "yyyy-MM-dd HH:mm:ss";
    public static final String PLUGIN_NAME             = "BUS Receiver";
    public static final String JLABEL_TEXT             = PLUGIN_NAME + " (ver.1.0.0)";
    /**
     * DICOM Specific Character Set term for the Korean repertoire. It is written into data sets
     * that carry no character set of their own.
     */
    public static final String CHARSET                 = "ISO 2022 IR 149";

    /**
     * The add pieces join as prefix, value name, infix, data and suffix, which gives reg add
     * ...\Run /v <name> /t REG_SZ /d "<data>" /f. The /f switch overwrites without prompting.
     */
    public static final String ADD_REG_CMD_PREFIX      = "reg add " + REGISTRY_CMD;
    public static final String ADD_REG_CMD_INFIX       = " /t REG_SZ /d \"";
    public static final String ADD_REG_CMD_SUFFIX      = "\" /f";
    public static final String DEL_REG_CMD_PREFIX      = "reg delete " + REGISTRY_CMD;
    public static final String DEL_REG_CMD_SUFFIX      = " /f";
    public static final String QUE_REG_CMD_PREFIX      = "reg query " + REGISTRY_CMD;

    public static final String SUCCESS                 = "성공";
    public static final String ERROR                   = "실패";
    public static final String WARNING                 = "경고";

    public static final String USER_DIR_KEY                      = "user.dir";
    public static final String SPRING_CONFIG_LOCATION_KEY        = "spring.config.additional-location";
    public static final String SPRING_CONFIG_LOCATION_VALUE_PREFIX = "file:";

    public static final String HEADLESS_KEY                      = "java.awt.headless";
    public static final String HEADLESS_VALUE                    = "false";

    /**
     * Strips characters Windows forbids in file names. It also strips ^, the DICOM person name
     * separator, and _, the separator between file name fields, so each field stays one piece.
     */
    public static final String INVALID_FILENAME_CHARS_REGEX      = "[/\\\\:*?\"<>|^_]";

    public static final String MODALITY_US                       = "US";

    public static final String UNKNOWN_PATIENTID                 = "UnknownPatientID";
    public static final String UNKNOWN_PATIENTNAME               = "UnknownPatientName";
    public static final String UNKNOWN_STUDYDATE                 = "UnknownStudyDate";
    public static final String UNKNOWN_STUDYTIME                 = "UnknownStudyTime";

    public static final int ZERO                       = 0;
    /**
     * Character counts kept from StudyDate (YYYYMMDD) and StudyTime (HHMMSS). Shorter values
     * become the unknown placeholders.
     */
    public static final int YYYYMMDD                   = 8;
    public static final int HHMMSS                     = 6;

    public static final int FRAME_WIDTH                = 400;
    public static final int FRAME_HEIGHT               = 300;
}
