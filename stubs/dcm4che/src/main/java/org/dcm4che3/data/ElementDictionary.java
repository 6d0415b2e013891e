// Stand-in for dcm4che's org.dcm4che3.data.ElementDictionary: VR and keyword of a tag, read from the DICOM data
// dictionary that Debian's dcmtk installs (/usr/share/libdcmtk*/dicom.dic). Without that file every tag is UN.
package org.dcm4che3.data;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ElementDictionary {
    private static final Map<Integer, VR> VRS = new HashMap<>();
    private static final Map<String, Integer> TAGS = new HashMap<>();

    static {
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(Paths.get("/usr/share"), "libdcmtk*")) {
            for (Path dir : dirs) {
                Path dic = dir.resolve("dicom.dic");
                if (Files.exists(dic))
                    for (String line : Files.readAllLines(dic))
                        add(line.split("\t"));
            }
        } catch (IOException e) {
            // no dictionary: implicit VR values are read as UN
        }
    }

    private static void add(String[] f) {
        if (f.length < 3 || !f[0].matches("\\([0-9A-F]{4},[0-9A-F]{4}\\)"))
            return;
        int tag = Integer.parseUnsignedInt(f[0].substring(1, 5) + f[0].substring(6, 10), 16);
        VR vr = "px".equals(f[1]) || "ox".equals(f[1]) || "lt".equals(f[1]) ? VR.OW : "xs".equals(f[1]) ? VR.US : VR.of(f[1]);
        VRS.put(tag, vr == null ? VR.UN : vr);
        TAGS.put(f[2], tag);
    }

    public static VR vrOf(int tag) {
        if ((tag & 0xFFFF) == 0)
            return VR.UL;
        if ((tag >>> 16 & 1) == 1 && (tag & 0xFF00) == 0 && (tag & 0xFF) >= 0x10)
            return VR.LO;
        return VRS.getOrDefault(tag, VR.UN);
    }

    /** The tag of a keyword such as "PatientName", or -1. */
    public static int tagForKeyword(String keyword, String privateCreator) {
        return TAGS.getOrDefault(keyword, -1);
    }
}
