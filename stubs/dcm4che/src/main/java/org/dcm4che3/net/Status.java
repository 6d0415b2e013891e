// Stand-in for dcm4che's org.dcm4che3.net.Status: DIMSE status codes (PS3.7 C).
package org.dcm4che3.net;

public final class Status {
    public static final int Success = 0x0000;
    public static final int ProcessingFailure = 0x0110;
    public static final int OutOfResources = 0xA700;
    public static final int CannotUnderstand = 0xC000;

    private Status() {}
}
