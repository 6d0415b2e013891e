// Stand-in for dcm4che's org.dcm4che3.io.DicomOutputStream: writes a DICOM Part 10 file (preamble, file meta
// information) or a bare data set in explicit or implicit VR little endian; sequences with undefined length.
package org.dcm4che3.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

public class DicomOutputStream extends FilterOutputStream {
    private String tsuid;

    public DicomOutputStream(File file) throws IOException { this(new FileOutputStream(file), UID.ExplicitVRLittleEndian); }

    public DicomOutputStream(OutputStream out, String tsuid) {
        super(out);
        this.tsuid = tsuid;
    }

    /** Writes preamble and file meta information when fmi is given (its transfer syntax then applies), then the data set. */
    public void writeDataset(Attributes fmi, Attributes dataset) throws IOException {
        if (fmi != null) {
            out.write(new byte[128]);
            out.write("DICM".getBytes(StandardCharsets.US_ASCII));
            writeGroup(out, fmi, Tag.FileMetaInformationGroupLength, true);
            tsuid = fmi.getString(Tag.TransferSyntaxUID, tsuid);
        }
        // Every transfer syntax other than implicit VR little endian is written as explicit VR
        // little endian, deflated and big endian ones included, whereas dcm4che's
        // DicomOutputStream deflates or swaps bytes for those.
        write(out, dataset, !UID.ImplicitVRLittleEndian.equals(tsuid));
        out.flush();
    }

    /** Writes a command set (implicit VR little endian) led by its group length, as DIMSE messages carry it. */
    public void writeCommand(Attributes cmd) throws IOException {
        writeGroup(out, cmd, Tag.CommandGroupLength, false);
        out.flush();
    }

    private static void writeGroup(OutputStream out, Attributes attrs, int groupLengthTag, boolean explicit) throws IOException {
        attrs.remove(groupLengthTag);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        write(body, attrs, explicit);
        Attributes length = new Attributes();
        length.setInt(groupLengthTag, VR.UL, body.size());
        write(out, length, explicit);
        body.writeTo(out);
    }

    private static void write(OutputStream out, Attributes attrs, boolean explicit) throws IOException {
        for (int tag : attrs.tags()) {
            VR vr = attrs.getVR(tag);
            Object value = attrs.getValue(tag);
            if (value instanceof Sequence) {
                header(out, tag, vr, -1, explicit);
                for (Attributes item : (Sequence) value) {
                    header(out, Tag.Item, null, -1, false);
                    write(out, item, explicit);
                    header(out, Tag.ItemDelimitationItem, null, 0, false);
                }
                header(out, Tag.SequenceDelimitationItem, null, 0, false);
            } else if (value instanceof Fragments) {
                header(out, tag, vr, -1, explicit);
                for (byte[] frag : (Fragments) value) {
                    header(out, Tag.Item, null, frag.length, false);
                    out.write(frag);
                }
                header(out, Tag.SequenceDelimitationItem, null, 0, false);
            } else {
                byte[] b = value == null ? new byte[0] : (byte[]) value;
                boolean pad = (b.length & 1) == 1;
                header(out, tag, vr, b.length + (pad ? 1 : 0), explicit);
                out.write(b);
                if (pad)
                    out.write(vr.paddingByte());
            }
        }
    }

    private static void header(OutputStream out, int tag, VR vr, int len, boolean explicit) throws IOException {
        writeShort(out, tag >>> 16);
        writeShort(out, tag);
        if (explicit && vr != null) {
            out.write(vr.name().getBytes(StandardCharsets.US_ASCII));
            if (vr.headerLength12())
                writeShort(out, 0);
            else {
                writeShort(out, len);
                return;
            }
        }
        writeShort(out, len);
        writeShort(out, len >>> 16);
    }

    private static void writeShort(OutputStream out, int v) throws IOException {
        out.write(v & 0xFF);
        out.write(v >>> 8 & 0xFF);
    }
}
