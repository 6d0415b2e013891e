// Stand-in for dcm4che's org.dcm4che3.net.Association: the DICOM upper layer (PS3.8 9) over one TCP socket:
// A-ASSOCIATE-RQ/AC/RJ, P-DATA-TF, A-RELEASE-RQ/RP and A-ABORT, as acceptor (requests go to the device's
// DimseRQHandler) and as requestor (C-ECHO and C-STORE, one message at a time).
package org.dcm4che3.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.AAssociateRQAC;
import org.dcm4che3.net.pdu.PresentationContext;

public class Association {
    private static final int MAX_PDU_LENGTH = 16384;
    private static final int A_ASSOCIATE_RQ = 1, A_ASSOCIATE_AC = 2, A_ASSOCIATE_RJ = 3, P_DATA_TF = 4, A_RELEASE_RQ = 5,
            A_RELEASE_RP = 6, A_ABORT = 7;

    private final Socket sock;
    private final DataInputStream in;
    private final OutputStream out;
    private AAssociateRQ rq;
    private AAssociateAC ac;
    private int msgId;
    private boolean requestor;

    /** One whole DIMSE message: its presentation context, command and data set bytes (null without one). */
    private static final class Message {
        int pcid;
        Attributes cmd;
        byte[] data;
    }

    private Association(Socket sock) throws IOException {
        this.sock = sock;
        this.in = new DataInputStream(sock.getInputStream());
        this.out = sock.getOutputStream();
    }

    public AAssociateRQ getAAssociateRQ() { return rq; }

    public AAssociateAC getAAssociateAC() { return ac; }

    public String getCallingAET() { return rq.getCallingAET(); }

    public String getCalledAET() { return rq.getCalledAET(); }

    /**
     * Only tells whether this side has closed the socket, so it stays true after the peer releases
     * or aborts until the socket is closed here, whereas dcm4che reports readiness from the
     * association state.
     */
    public boolean isReadyForDataTransfer() { return !sock.isClosed(); }

    // ---- acceptor

    static void accept(Device device, Socket sock) {
        try (Socket s = sock) {
            Association as = new Association(s);
            int type = as.in.readUnsignedByte();
            as.in.readUnsignedByte();
            byte[] body = new byte[as.in.readInt()];
            as.in.readFully(body);
            if (type != A_ASSOCIATE_RQ) {
                as.abort();
                return;
            }
            as.rq = new AAssociateRQ();
            decode(body, as.rq);
            ApplicationEntity ae = device.getApplicationEntity(as.rq.getCalledAET());
            if (ae == null) {
                // rejected-permanent, by the service user, called AE title not recognized
                as.out.write(new byte[] { A_ASSOCIATE_RJ, 0, 0, 0, 0, 4, 0, 1, 1, 7 });
                return;
            }
            as.ac = new AAssociateAC();
            as.ac.setCalledAET(as.rq.getCalledAET());
            as.ac.setCallingAET(as.rq.getCallingAET());
            for (PresentationContext pc : as.rq.getPresentationContexts())
                as.ac.addPresentationContext(negotiate(ae, pc));
            as.writePDU(A_ASSOCIATE_AC, encode(as.ac, false));
            for (Message msg; (msg = as.readMessage()) != null;) {
                PresentationContext pc = as.ac.getPresentationContext(msg.pcid);
                Dimse dimse = Dimse.valueOf(msg.cmd.getInt(Tag.CommandField, 0));
                try {
                    device.getDimseRQHandler().onDimseRQ(as, pc, dimse, msg.cmd, new PDVInputStream(msg.data == null ? new byte[0] : msg.data));
                } catch (IOException | RuntimeException e) {
                    as.writeDimseRSP(pc, Commands.mkCStoreRSP(msg.cmd, Status.ProcessingFailure));
                }
            }
        } catch (IOException e) {
            // peer went away: the association ends
        }
    }

    private static PresentationContext negotiate(ApplicationEntity ae, PresentationContext pc) {
        TransferCapability tc = ae.getTransferCapabilityFor(pc.getAbstractSyntax());
        if (tc == null)
            return new PresentationContext(pc.getPCID(), PresentationContext.ABSTRACT_SYNTAX_NOT_SUPPORTED, pc.getAbstractSyntax(), pc.getTransferSyntax());
        for (String ts : pc.getTransferSyntaxes())
            if (tc.accepts(ts))
                return new PresentationContext(pc.getPCID(), PresentationContext.ACCEPTANCE, pc.getAbstractSyntax(), ts);
        return new PresentationContext(pc.getPCID(), PresentationContext.TRANSFER_SYNTAX_NOT_SUPPORTED, pc.getAbstractSyntax(), pc.getTransferSyntax());
    }

    public void writeDimseRSP(PresentationContext pc, Attributes rsp) throws IOException {
        writeMessage(pc.getPCID(), rsp, null);
    }

    public void tryWriteDimseRSP(PresentationContext pc, Attributes rsp) {
        try {
            writeDimseRSP(pc, rsp);
        } catch (IOException e) {
            // association already gone
        }
    }

    // ---- requestor

    static Association request(ApplicationEntity ae, Socket sock, AAssociateRQ rq) throws IOException {
        Association as = new Association(sock);
        try {
            as.requestor = true;
            as.rq = rq;
            as.writePDU(A_ASSOCIATE_RQ, encode(rq, true));
            // This read waits with no time limit for the answer to the A-ASSOCIATE-RQ, whereas
            // dcm4che can bound the wait with the connection's accept timeout.
            int type = as.in.readUnsignedByte();
            as.in.readUnsignedByte();
            byte[] body = new byte[as.in.readInt()];
            as.in.readFully(body);
            if (type == A_ASSOCIATE_RJ)
                throw new IOException("Association rejected by " + rq.getCalledAET() + ": result " + body[1] + ", source " + body[2] + ", reason " + body[3]);
            if (type != A_ASSOCIATE_AC)
                throw new IOException("Association aborted by " + rq.getCalledAET());
            as.ac = new AAssociateAC();
            decode(body, as.ac);
            return as;
        } catch (IOException e) {
            sock.close();
            throw e;
        }
    }

    /** The accepted presentation context for a SOP class, or null. */
    public PresentationContext pcFor(String cuid) {
        for (PresentationContext pc : ac.getPresentationContexts()) {
            PresentationContext proposed = rq.getPresentationContext(pc.getPCID());
            if (pc.isAccepted() && proposed != null && proposed.getAbstractSyntax().equals(cuid))
                return pc;
        }
        return null;
    }

    public DimseRSP cecho() throws IOException {
        return invoke(UID.Verification, Commands.mkEchoRQ(++msgId, UID.Verification), null);
    }

    public DimseRSP cstore(String cuid, String iuid, int priority, DataWriter data, String tsuid) throws IOException {
        // The whole data set is encoded into memory before anything is sent, whereas dcm4che
        // streams it into P-DATA-TF PDUs while the DataWriter writes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        data.writeTo(bytes, tsuid);
        return invoke(cuid, Commands.mkCStoreRQ(++msgId, cuid, iuid, priority), bytes.toByteArray());
    }

    private DimseRSP invoke(String cuid, Attributes cmd, byte[] data) throws IOException {
        // The context is picked by SOP class only, so the tsuid passed to cstore sets the data
        // set's encoding even when the peer accepted another transfer syntax for that context,
        // whereas dcm4che looks for a context accepted with that transfer syntax.
        PresentationContext pc = pcFor(cuid);
        if (pc == null)
            throw new IOException("No presentation context accepted for " + cuid);
        writeMessage(pc.getPCID(), cmd, data);
        Message rsp = readMessage();
        if (rsp == null)
            throw new IOException("Association closed by " + rq.getCalledAET());
        return new DimseRSP(rsp.cmd);
    }

    public void release() throws IOException {
        try {
            writePDU(A_RELEASE_RQ, new byte[4]);
            // the requestor closes the connection once A-RELEASE-RP has come
            for (int type = 0; type != A_RELEASE_RP && type != A_ABORT;) {
                type = in.readUnsignedByte();
                in.readUnsignedByte();
                in.skipNBytes(in.readInt());
            }
        } finally {
            sock.close();
        }
    }

    public void abort() {
        try {
            writePDU(A_ABORT, new byte[4]);
            sock.close();
        } catch (IOException e) {
            // already closed
        }
    }

    // ---- P-DATA-TF

    private void writeMessage(int pcid, Attributes cmd, byte[] data) throws IOException {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        new DicomOutputStream(c, UID.ImplicitVRLittleEndian).writeCommand(cmd);
        writePDVs(pcid, c.toByteArray(), 0x01);
        if (data != null)
            writePDVs(pcid, data, 0x00);
    }

    private void writePDVs(int pcid, byte[] b, int command) throws IOException {
        int peerMax = (requestor ? ac : rq).getMaxPDULength();
        int max = peerMax > 6 ? peerMax - 6 : MAX_PDU_LENGTH - 6;
        int off = 0;
        do {
            int len = Math.min(max, b.length - off);
            ByteArrayOutputStream pdv = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(pdv);
            d.writeInt(len + 2);
            d.writeByte(pcid);
            d.writeByte(command | (off + len == b.length ? 0x02 : 0));
            d.write(b, off, len);
            writePDU(P_DATA_TF, pdv.toByteArray());
            off += len;
        } while (off < b.length);
    }

    /** Reads PDUs until one whole message has come; null when the peer releases or aborts. */
    private Message readMessage() throws IOException {
        Message msg = new Message();
        ByteArrayOutputStream cmd = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
        boolean cmdDone = false;
        while (true) {
            int type = in.readUnsignedByte();
            in.readUnsignedByte();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            if (type == A_RELEASE_RQ) {
                writePDU(A_RELEASE_RP, new byte[4]);
                return null;
            }
            // An A-ABORT or any unexpected PDU type ends with null and nothing is sent back,
            // whereas dcm4che follows the upper layer state machine, which answers an unexpected
            // PDU with an A-ABORT.
            if (type != P_DATA_TF)
                return null;
            DataInputStream pdvs = new DataInputStream(new ByteArrayInputStream(body));
            while (pdvs.available() > 0) {
                int len = pdvs.readInt() - 2;
                msg.pcid = pdvs.readUnsignedByte();
                int mch = pdvs.readUnsignedByte();
                byte[] frag = pdvs.readNBytes(len);
                ((mch & 1) == 1 ? cmd : data).write(frag);
                if ((mch & 3) == 3) {
                    cmdDone = true;
                    msg.cmd = new DicomInputStream(new ByteArrayInputStream(cmd.toByteArray()), UID.ImplicitVRLittleEndian).readDataset();
                    if (msg.cmd.getInt(Tag.CommandDataSetType, Commands.NO_DATASET) == Commands.NO_DATASET)
                        return msg;
                } else if ((mch & 3) == 2 && cmdDone) {
                    msg.data = data.toByteArray();
                    return msg;
                }
            }
        }
    }

    private void writePDU(int type, byte[] body) throws IOException {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(pdu);
        d.writeByte(type);
        d.writeByte(0);
        d.writeInt(body.length);
        d.write(body);
        synchronized (out) {
            out.write(pdu.toByteArray());
            out.flush();
        }
    }

    // ---- A-ASSOCIATE-RQ/AC bodies

    private static byte[] encode(AAssociateRQAC a, boolean request) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(1);
        d.writeShort(0);
        d.write(aet(a.getCalledAET()));
        d.write(aet(a.getCallingAET()));
        d.write(new byte[32]);
        item(d, 0x10, ascii(UID.ApplicationContext));
        for (PresentationContext pc : a.getPresentationContexts()) {
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            DataOutputStream pd = new DataOutputStream(p);
            pd.write(new byte[] { (byte) pc.getPCID(), 0, (byte) (request ? 0 : pc.getResult()), 0 });
            if (request)
                item(pd, 0x30, ascii(pc.getAbstractSyntax()));
            for (String ts : pc.getTransferSyntaxes())
                item(pd, 0x40, ascii(ts));
            item(d, request ? 0x20 : 0x21, p.toByteArray());
        }
        ByteArrayOutputStream u = new ByteArrayOutputStream();
        DataOutputStream ud = new DataOutputStream(u);
        item(ud, 0x51, new byte[] { 0, 0, MAX_PDU_LENGTH >> 8, 0 });
        item(ud, 0x52, ascii(UID.ImplementationClassUID));
        item(ud, 0x55, ascii("STANDIN_DCM4CHE"));
        item(d, 0x50, u.toByteArray());
        return b.toByteArray();
    }

    private static void decode(byte[] body, AAssociateRQAC a) throws IOException {
        a.setCalledAET(new String(body, 4, 16, StandardCharsets.US_ASCII).trim());
        a.setCallingAET(new String(body, 20, 16, StandardCharsets.US_ASCII).trim());
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(body, 68, body.length - 68));
        while (d.available() > 0) {
            int type = d.readUnsignedByte();
            d.readUnsignedByte();
            byte[] item = d.readNBytes(d.readUnsignedShort());
            if (type == 0x20 || type == 0x21) {
                String as = null;
                List<String> tss = new ArrayList<>();
                DataInputStream sub = new DataInputStream(new ByteArrayInputStream(item, 4, item.length - 4));
                while (sub.available() > 0) {
                    int st = sub.readUnsignedByte();
                    sub.readUnsignedByte();
                    String uid = new String(sub.readNBytes(sub.readUnsignedShort()), StandardCharsets.US_ASCII).replace("\0", "").trim();
                    if (st == 0x30)
                        as = uid;
                    else if (st == 0x40)
                        tss.add(uid);
                }
                a.addPresentationContext(new PresentationContext(item[0] & 0xFF, type == 0x21 ? item[2] & 0xFF : 0, as, tss.toArray(new String[0])));
            } else if (type == 0x50) {
                DataInputStream sub = new DataInputStream(new ByteArrayInputStream(item));
                while (sub.available() > 0) {
                    int st = sub.readUnsignedByte();
                    sub.readUnsignedByte();
                    byte[] v = sub.readNBytes(sub.readUnsignedShort());
                    if (st == 0x51)
                        a.setMaxPDULength(new DataInputStream(new ByteArrayInputStream(v)).readInt());
                }
            }
        }
    }

    private static void item(DataOutputStream d, int type, byte[] value) throws IOException {
        d.writeByte(type);
        d.writeByte(0);
        d.writeShort(value.length);
        d.write(value);
    }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    private static byte[] aet(String aet) { return String.format("%-16.16s", aet == null ? "" : aet).getBytes(StandardCharsets.US_ASCII); }
}
