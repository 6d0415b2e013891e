package com.cybebex.server;

import java.io.IOException;

import unnamed.Association;
import unnamed.Attributes;
import unnamed.Component;
import unnamed.Dimse;
import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.PDVInputStream;
import unnamed.PresentationContext;

/**
 * This is a Spring singleton injected into ServerConfig. One instance serves every association, so
 * per-request values must not be kept in fields.
 */
@Component
public class CStoreHandler {
    @SuppressWarnings("unused")
    private static Logger LOG = LoggerFactory.getLogger(CStoreHandler.class);

    private String dataDir;

    @SuppressWarnings("unused")
    public void onDimseRQ(Association as, PresentationContext pc, Dimse dimse, Attributes rq, PDVInputStream data) throws IOException {}

    @SuppressWarnings("unused")
    protected void store(Association as, PresentationContext pc, Attributes rq, PDVInputStream data, Attributes rsp) throws IOException, IllegalArgumentException {}

    @SuppressWarnings("unused")
    Attributes readDicomFile(PDVInputStream data) throws IOException {return null;}

    @SuppressWarnings("unused")
    Attributes writeDicomFile(Attributes rq, String receiveDateTime) throws IOException {return null;}

    @SuppressWarnings("unused")
    static void showAcceptedTransferSyntaxes(Association as) {}

    @SuppressWarnings("unused")
    private String parsePatientId(String line) {return null;}

    @SuppressWarnings("unused")
    private String parsePatientName(String line) {return null;}

    @SuppressWarnings("unused")
    private String parseStudyDate(String line) {return null;}

    @SuppressWarnings("unused")
    private String parseStudyTime(String line) {return null;}

    @SuppressWarnings("unused")
    private String removeInvalidFileNameChars(String fileName) {return null;}

    @SuppressWarnings("unused")
    private boolean isNullOrEmpty(String s) {return false;}
}
