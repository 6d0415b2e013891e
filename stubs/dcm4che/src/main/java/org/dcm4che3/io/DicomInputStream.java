// Stand-in for dcm4che's org.dcm4che3.io.DicomInputStream: reads a DICOM Part 10 file or a bare data set in
// implicit or explicit VR little endian (PS3.5 7.1, PS3.10 7.1). Without a given transfer syntax it is guessed.
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * Only implicit and explicit VR little endian are decoded: every transfer syntax other than
 * implicit VR little endian, big endian and deflated ones included, is read as explicit VR little
 * endian, whereas dcm4che's DicomInputStream also decodes explicit VR big endian and deflated
 * streams.
 */
public class DicomInputStream extends FilterInputStream {
    private static final int UNDEFINED = -1;

    private String tsuid;
    private Attributes fmi;

    public DicomInputStream(File file) throws IOException { this(new FileInputStream(file)); }

    public DicomInputStream(InputStream in) throws IOException {
        super(new BufferedInputStream(in));
        guessTransferSyntax();
    }

    public DicomInputStream(InputStream in, String tsuid) {
        super(in);
        this.tsuid = tsuid;
    }

    public String getTransferSyntax() { return tsuid; }

    public Attributes getFileMetaInformation() { return fmi; }

    public Attributes readFileMetaInformation() { return fmi; }

    public Attributes readDataset() throws IOException {
        Attributes attrs = new Attributes();
        readItems(this, attrs, explicit());
        return attrs;
    }

    private boolean explicit() { return !UID.ImplicitVRLittleEndian.equals(tsuid); }

    private void guessTransferSyntax() throws IOException {
        in.mark(200);
        byte[] head = new byte[132];
        int n = in.readNBytes(head, 0, 132);
        boolean preamble = n == 132 && new String(head, 128, 4, StandardCharsets.US_ASCII).equals("DICM");
        if (!preamble)
            in.reset();
        in.mark(200);
        byte[] first = new byte[6];
        n = in.readNBytes(first, 0, 6);
        in.reset();
        boolean explicit = n == 6 && isVR(new String(first, 4, 2, StandardCharsets.US_ASCII));
        if (n == 6 && first[0] == 2 && first[1] == 0) {
            // file meta information: always explicit VR little endian, ends where group 0002 ends
            fmi = new Attributes();
            readMeta(fmi);
            tsuid = fmi.getString(Tag.TransferSyntaxUID, UID.ExplicitVRLittleEndian);
        } else
            tsuid = explicit ? UID.ExplicitVRLittleEndian : UID.ImplicitVRLittleEndian;
    }

    private static boolean isVR(String code) {
        try {
            return VR.valueOf(code) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void readMeta(Attributes into) throws IOException {
        while (true) {
            in.mark(8);
            byte[] g = in.readNBytes(2);
            in.reset();
            if (g.length < 2 || g[0] != 2 || g[1] != 0)
                return;
            readElement(this, into, true);
        }
    }

    private static void readItems(InputStream in, Attributes into, boolean explicit) throws IOException {
        while (readElement(in, into, explicit))
            ;
    }

    /** Reads one element into the data set; false at the end of the stream or at an item delimiter. */
    private static boolean readElement(InputStream in, Attributes into, boolean explicit) throws IOException {
        int b0 = in.read();
        if (b0 < 0)
            return false;
        int tag = (b0 | in.read() << 8) << 16 | readUShort(in);
        if (tag == Tag.ItemDelimitationItem || tag == Tag.SequenceDelimitationItem) {
            readInt(in);
            return false;
        }
        VR vr;
        int len;
        if (explicit) {
            vr = VR.valueOf(new String(readBytes(in, 2), StandardCharsets.US_ASCII));
            if (vr.headerLength12()) {
                readUShort(in);
                len = readInt(in);
            } else
                len = readUShort(in);
        } else {
            // The VR of an implicit VR element comes only from a dcmtk dicom.dic found on the
            // machine, so without that file every tag but group lengths and private creators is
            // read as UN, while dcm4che uses its built-in dictionary.
            vr = ElementDictionary.vrOf(tag);
            len = readInt(in);
        }
        if (vr == VR.SQ || len == UNDEFINED && vr == VR.UN && tag != Tag.PixelData) {
            Sequence seq = into.newSequence(tag, 4);
            readSequence(len == UNDEFINED ? in : new ByteArrayInputStream(readBytes(in, len)), seq, explicit && vr == VR.SQ);
        } else if (len == UNDEFINED) {
            readFragments(in, into.newFragments(tag, vr, 4));
        } else
            into.setBytes(tag, vr, readBytes(in, len));
        return true;
    }

    private static void readFragments(InputStream in, Fragments frags) throws IOException {
        while (true) {
            int tag = readUShort(in) << 16 | readUShort(in);
            int len = readInt(in);
            if (tag == Tag.SequenceDelimitationItem)
                return;
            frags.add(readBytes(in, len));
        }
    }

    private static void readSequence(InputStream in, Sequence seq, boolean explicit) throws IOException {
        while (true) {
            int b0 = in.read();
            if (b0 < 0)
                return;
            int tag = (b0 | in.read() << 8) << 16 | readUShort(in);
            int len = readInt(in);
            if (tag == Tag.SequenceDelimitationItem)
                return;
            Attributes item = new Attributes();
            readItems(len == UNDEFINED ? in : new ByteArrayInputStream(readBytes(in, len)), item, explicit);
            seq.add(item);
        }
    }

    static int readUShort(InputStream in) throws IOException {
        byte[] b = readBytes(in, 2);
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
    }

    static int readInt(InputStream in) throws IOException {
        return readUShort(in) | readUShort(in) << 16;
    }

    static byte[] readBytes(InputStream in, int len) throws IOException {
        byte[] b = in.readNBytes(len);
        if (b.length < len)
            throw new EOFException("DICOM stream ends inside an element");
        return b;
    }
}
