// Stand-in for dcm4che's org.dcm4che3.data.VR: the DICOM value representations (PS3.5 6.2) and which of them carry a 4-byte length in explicit VR.
package org.dcm4che3.data;

public enum VR {
    AE, AS, AT, CS, DA, DS, DT, FD, FL, IS, LO, LT, OB(true), OD(true), OF(true), OL(true), OV(true), OW(true), PN, SH, SL,
    SQ(true), SS, ST, SV(true), TM, UC(true), UI, UL, UN(true), UR(true), US, UT(true), UV(true);

    private final boolean longLength;

    VR() { this(false); }

    VR(boolean longLength) { this.longLength = longLength; }

    public boolean headerLength12() { return longLength; }

    public boolean isBinary() {
        switch (this) {
        case AT: case FD: case FL: case OB: case OD: case OF: case OL: case OV: case OW: case SL: case SS: case SV: case UL: case UN: case US: case UV:
            return true;
        default:
            return false;
        }
    }

    /** Padding byte to reach an even length: NUL for UI and binary values, space for text. */
    public int paddingByte() { return this == UI || isBinary() ? 0 : ' '; }

    static VR of(String code) {
        try {
            return valueOf(code);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
