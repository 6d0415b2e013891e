// Stand-in for dcm4che's org.dcm4che3.data.Attributes: a DICOM data set, elements kept in tag order with their VR
// and their value as encoded little endian bytes (a Sequence or Fragments for items).
package org.dcm4che3.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class Attributes {
    static final class Element {
        final VR vr;
        final Object value;

        Element(VR vr, Object value) {
            this.vr = vr;
            this.value = value;
        }
    }

    private final TreeMap<Integer, Element> elements = new TreeMap<>(Integer::compareUnsigned);

    public static Attributes createFileMetaInformation(String iuid, String cuid, String tsuid) {
        Attributes fmi = new Attributes();
        fmi.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
        fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, cuid);
        fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, iuid);
        fmi.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
        fmi.setString(Tag.ImplementationClassUID, VR.UI, UID.ImplementationClassUID);
        fmi.setString(Tag.ImplementationVersionName, VR.SH, "STANDIN_DCM4CHE");
        return fmi;
    }

    /** File meta information for this data set's SOP class and instance in the given transfer syntax. */
    public Attributes createFileMetaInformation(String tsuid) {
        return createFileMetaInformation(getString(Tag.SOPInstanceUID), getString(Tag.SOPClassUID), tsuid);
    }

    public boolean contains(int tag) { return elements.containsKey(tag); }

    public boolean isEmpty() { return elements.isEmpty(); }

    public int size() { return elements.size(); }

    public void remove(int tag) { elements.remove(tag); }

    public void addAll(Attributes other) { elements.putAll(other.elements); }

    public VR getVR(int tag) {
        Element e = elements.get(tag);
        return e == null ? null : e.vr;
    }

    public int[] tags() { return elements.keySet().stream().mapToInt(Integer::intValue).toArray(); }

    Map<Integer, Element> elements() { return elements; }

    void setValue(int tag, VR vr, Object value) { elements.put(tag, new Element(vr, value)); }

    public Object getValue(int tag) {
        Element e = elements.get(tag);
        return e == null ? null : e.value;
    }

    public byte[] getBytes(int tag) {
        Object v = getValue(tag);
        return v instanceof byte[] ? (byte[]) v : null;
    }

    public void setBytes(int tag, VR vr, byte[] value) { setValue(tag, vr, value); }

    public Sequence getSequence(int tag) {
        Object v = getValue(tag);
        return v instanceof Sequence ? (Sequence) v : null;
    }

    public Sequence newSequence(int tag, int initialCapacity) {
        Sequence seq = new Sequence(initialCapacity);
        setValue(tag, VR.SQ, seq);
        return seq;
    }

    public Fragments newFragments(int tag, VR vr, int initialCapacity) {
        Fragments frags = new Fragments();
        setValue(tag, vr, frags);
        return frags;
    }

    public String getString(int tag) { return getString(tag, null); }

    /** The first value of a text element, without padding; def when absent or empty. */
    public String getString(int tag, String def) {
        String[] values = getStrings(tag);
        return values == null || values[0].isEmpty() ? def : values[0];
    }

    public String[] getStrings(int tag) {
        Element e = elements.get(tag);
        if (e == null || !(e.value instanceof byte[]))
            return null;
        byte[] b = (byte[]) e.value;
        if (e.vr.isBinary()) {
            int n = getInt(tag, 0);
            return new String[] { Integer.toString(n) };
        }
        String s = new String(b, charset(e.vr)).replace("\u001b$)C", "").replace("\u001b(B", "");
        String[] values = s.split("\\\\", -1);
        for (int i = 0; i < values.length; i++)
            values[i] = values[i].replaceAll("[\\s\u0000]+$", "").replaceAll("^\\s+", "");
        return values;
    }

    public void setString(int tag, VR vr, String... values) {
        setValue(tag, vr, String.join("\\", values).getBytes(charset(vr)));
    }

    public int getInt(int tag, int def) {
        Element e = elements.get(tag);
        if (e == null || !(e.value instanceof byte[]) || ((byte[]) e.value).length == 0)
            return def;
        ByteBuffer b = ByteBuffer.wrap((byte[]) e.value).order(ByteOrder.LITTLE_ENDIAN);
        switch (e.vr) {
        case US: return b.getShort() & 0xFFFF;
        case SS: return b.getShort();
        case UL: case SL: return b.getInt();
        default:
            try {
                return Integer.parseInt(getString(tag, "").trim());
            } catch (NumberFormatException ex) {
                return def;
            }
        }
    }

    public void setInt(int tag, VR vr, int... values) {
        if (!vr.isBinary()) {
            String[] s = new String[values.length];
            for (int i = 0; i < values.length; i++)
                s[i] = Integer.toString(values[i]);
            setString(tag, vr, s);
            return;
        }
        int size = vr == VR.US || vr == VR.SS ? 2 : 4;
        ByteBuffer b = ByteBuffer.allocate(size * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values)
            if (size == 2)
                b.putShort((short) v);
            else
                b.putInt(v);
        setValue(tag, vr, b.array());
    }

    /** Person names and other text follow the data set's character set: ISO 2022 IR 149 is Korean (EUC-KR bytes). */
    private Charset charset(VR vr) {
        if (vr == VR.UI || vr == VR.CS || vr == VR.DA || vr == VR.TM || vr == VR.DT || vr == VR.AS || vr == VR.IS || vr == VR.DS)
            return StandardCharsets.US_ASCII;
        String cs = elements.containsKey(Tag.SpecificCharacterSet) ? new String((byte[]) elements.get(Tag.SpecificCharacterSet).value, StandardCharsets.US_ASCII) : "";
        if (cs.contains("IR 149"))
            return Charset.forName("EUC-KR");
        if (cs.contains("IR 192"))
            return StandardCharsets.UTF_8;
        return StandardCharsets.ISO_8859_1;
    }
}
