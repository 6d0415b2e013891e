/*
 * Handles incoming C-STORE requests: it reads each data set from the association, saves it as a
 * DICOM Part 10 file in the data folder, and then replies. onDimseRQ builds a success response
 * first. store changes that response's status in place when reading or writing fails, and only
 * then is the response sent.
 */
package com.cybebex.server;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Commands;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.PDVInputStream;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.PresentationContext;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.cybebex.constant.Constant;

@Component
public class CStoreHandler {
    private static Logger LOG = LoggerFactory.getLogger(CStoreHandler.class);

    /**
     * Target folder from the data.dir property. It is created on the first write if it does not
     * exist.
     */
    @Value("${data.dir}")
    private String dataDir;

    /**
     * Any DIMSE command other than C-STORE is refused with an IOException. The response is sent
     * only after store returns, so its status reflects the outcome.
     */
    public void onDimseRQ(Association as, PresentationContext pc, Dimse dimse, Attributes rq, PDVInputStream data) throws IOException {
        if (dimse != Dimse.C_STORE_RQ)
            throw new IOException("Unexpected " + dimse + " from " + as.getCallingAET());
        showAcceptedTransferSyntaxes(as);
        final Attributes rsp = Commands.mkCStoreRSP(rq, Status.Success);
        store(as, pc, rq, data, rsp);
        as.tryWriteDimseRSP(pc, rsp);
    }

    /**
     * The receive time is taken before reading, so it marks arrival. A read failure, including a
     * runtime parse error, sets CannotUnderstand and skips writing. A write failure sets
     * OutOfResources.
     */
    protected void store(Association as, PresentationContext pc, Attributes rq, PDVInputStream data, Attributes rsp) throws IOException, IllegalArgumentException {
        final String receiveDateTime = new SimpleDateFormat(Constant.DATETIME_FORMAT).format(new Date());
        final Attributes dataset;
        try {
            dataset = readDicomFile(data);
        } catch (final IOException | RuntimeException e) {
            LOG.error("Cannot read the data set from {}: {}", as.getCallingAET(), e.getMessage());
            rsp.setInt(Tag.Status, VR.US, Status.CannotUnderstand);
            return;
        }
        try {
            writeDicomFile(dataset, receiveDateTime);
        } catch (final IOException e) {
            LOG.error("Cannot write the data set from {}: {}", as.getCallingAET(), e.getMessage());
            rsp.setInt(Tag.Status, VR.US, Status.OutOfResources);
        }
    }

    /**
     * Reads the whole data set from the PDV stream. Closing the DicomInputStream at the end of the
     * try block also closes the stream it wraps.
     */
    Attributes readDicomFile(PDVInputStream data) throws IOException {
        try (final DicomInputStream in = new DicomInputStream(data)) {
            return in.readDataset();
        }
    }

    /**
     * Writes the data set as a Part 10 file into the data folder, named from patient ID, patient name,
     * study date and study time, and returns its file meta information.
     */
    Attributes writeDicomFile(Attributes dataset, String receiveDateTime) throws IOException {
        // A missing character set gets the Korean default and an empty modality gets US, so every
        // saved file carries both.
        if (!dataset.contains(Tag.SpecificCharacterSet))
            dataset.setString(Tag.SpecificCharacterSet, VR.CS, Constant.CHARSET);
        if (isNullOrEmpty(dataset.getString(Tag.Modality)))
            dataset.setString(Tag.Modality, VR.CS, Constant.MODALITY_US);
        final String iuid = dataset.getString(Tag.SOPInstanceUID);
        // Example: ID " 12345 ", name DOE^JANE, time 153045.123 and no StudyDate give
        // 12345_DOEJANE_UnknownStudyDate_153045_<instance UID>.dcm. Without an instance UID, the
        // receive time is used with its colons removed.
        final String fileName = String.join("_",
                removeInvalidFileNameChars(parsePatientId(dataset.getString(Tag.PatientID))),
                removeInvalidFileNameChars(parsePatientName(dataset.getString(Tag.PatientName))),
                removeInvalidFileNameChars(parseStudyDate(dataset.getString(Tag.StudyDate))),
                removeInvalidFileNameChars(parseStudyTime(dataset.getString(Tag.StudyTime))),
                removeInvalidFileNameChars(isNullOrEmpty(iuid) ? receiveDateTime : iuid)) + ".dcm";
        final File dir = new File(dataDir);
        // mkdirs runs only when the folder is missing. If it fails, the IOException makes store
        // report OutOfResources.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir.getAbsolutePath());
        final File file = new File(dir, fileName);
        // The meta information declares Explicit VR Little Endian, and DicomOutputStream writes
        // the data set in that transfer syntax.
        final Attributes fmi = Attributes.createFileMetaInformation(iuid, dataset.getString(Tag.SOPClassUID), UID.ExplicitVRLittleEndian);
        try (final DicomOutputStream out = new DicomOutputStream(file)) {
            out.writeDataset(fmi, dataset);
        }
        LOG.info("{} received {}", receiveDateTime, file.getAbsolutePath());
        return fmi;
    }

    /**
     * Logs at debug level every presentation context accepted on the association, once per
     * received request.
     */
    static void showAcceptedTransferSyntaxes(Association as) {
        for (final PresentationContext pc : as.getAAssociateAC().getPresentationContexts())
            if (pc.isAccepted())
                LOG.debug("{} accepted {} in {}", as.getCallingAET(), pc.getAbstractSyntax(), pc.getTransferSyntax());
    }

    private String parsePatientId(String line) {
        return isNullOrEmpty(line) ? Constant.UNKNOWN_PATIENTID : line.trim();
    }

    private String parsePatientName(String line) {
        return isNullOrEmpty(line) ? Constant.UNKNOWN_PATIENTNAME : line.trim();
    }

    /**
     * Keeps the first eight characters of the trimmed value. Anything shorter, such as a
     * six-character value, becomes UnknownStudyDate.
     */
    private String parseStudyDate(String line) {
        return isNullOrEmpty(line) || line.trim().length() < Constant.YYYYMMDD ? Constant.UNKNOWN_STUDYDATE : line.trim().substring(Constant.ZERO, Constant.YYYYMMDD);
    }

    /**
     * Same rule with six characters: 153045.123 becomes 153045, while 1530 becomes
     * UnknownStudyTime.
     */
    private String parseStudyTime(String line) {
        return isNullOrEmpty(line) || line.trim().length() < Constant.HHMMSS ? Constant.UNKNOWN_STUDYTIME : line.trim().substring(Constant.ZERO, Constant.HHMMSS);
    }

    private String removeInvalidFileNameChars(String fileName) {
        return fileName.replaceAll(Constant.INVALID_FILENAME_CHARS_REGEX, "");
    }

    /**
     * Whitespace-only values count as empty, so a blank PatientID falls back to the placeholder.
     */
    private boolean isNullOrEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
