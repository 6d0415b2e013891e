// Stand-in for dcm4che's org.dcm4che3.net.Commands: builds DIMSE command sets (PS3.7 9.3).
package org.dcm4che3.net;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * Requests are built from a Dimse, message ID and data set type; responses echo the request's UIDs
 * and message ID, add bit 0x8000 to its command field and carry no data set.
 */
public final class Commands {
    public static final int NO_DATASET = 0x0101;
    private static final int WITH_DATASET = 0x0000;

    private Commands() {}

    public static Attributes mkEchoRQ(int msgId, String cuid) { return mkRQ(Dimse.C_ECHO_RQ, msgId, cuid, NO_DATASET); }

    public static Attributes mkCStoreRQ(int msgId, String cuid, String iuid, int priority) {
        Attributes rq = mkRQ(Dimse.C_STORE_RQ, msgId, cuid, WITH_DATASET);
        rq.setString(Tag.AffectedSOPInstanceUID, VR.UI, iuid);
        rq.setInt(Tag.Priority, VR.US, priority);
        return rq;
    }

    public static Attributes mkEchoRSP(Attributes rq, int status) { return mkRSP(rq, status); }

    public static Attributes mkCStoreRSP(Attributes rq, int status) { return mkRSP(rq, status); }

    private static Attributes mkRQ(Dimse dimse, int msgId, String cuid, int dataSetType) {
        Attributes rq = new Attributes();
        rq.setString(Tag.AffectedSOPClassUID, VR.UI, cuid);
        rq.setInt(Tag.CommandField, VR.US, dimse.commandField());
        rq.setInt(Tag.MessageID, VR.US, msgId);
        rq.setInt(Tag.CommandDataSetType, VR.US, dataSetType);
        return rq;
    }

    private static Attributes mkRSP(Attributes rq, int status) {
        Attributes rsp = new Attributes();
        rsp.setString(Tag.AffectedSOPClassUID, VR.UI, rq.getString(Tag.AffectedSOPClassUID, ""));
        rsp.setInt(Tag.CommandField, VR.US, rq.getInt(Tag.CommandField, 0) | 0x8000);
        rsp.setInt(Tag.MessageIDBeingRespondedTo, VR.US, rq.getInt(Tag.MessageID, 0));
        rsp.setInt(Tag.CommandDataSetType, VR.US, NO_DATASET);
        rsp.setInt(Tag.Status, VR.US, status);
        if (rq.contains(Tag.AffectedSOPInstanceUID))
            rsp.setString(Tag.AffectedSOPInstanceUID, VR.UI, rq.getString(Tag.AffectedSOPInstanceUID));
        return rsp;
    }
}
