// Stand-in for dcm4che's org.dcm4che3.data.UID: the UIDs that this program and the stand-in name.
package org.dcm4che3.data;

public final class UID {
    public static final String Verification = "1.2.840.10008.1.1";
    public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
    public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
    public static final String UltrasoundMultiFrameImageStorage = "1.2.840.10008.5.1.4.1.1.3.1";
    public static final String UltrasoundImageStorage = "1.2.840.10008.5.1.4.1.1.6.1";
    public static final String SecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7";
    public static final String EncapsulatedPDFStorage = "1.2.840.10008.5.1.4.1.1.104.1";
    public static final String ApplicationContext = "1.2.840.10008.3.1.1.1";
    /** This stand-in's implementation class UID, under the 2.25 (UUID) root. */
    public static final String ImplementationClassUID = "2.25.181739468235613309843021976552614913847";

    private UID() {}
}
