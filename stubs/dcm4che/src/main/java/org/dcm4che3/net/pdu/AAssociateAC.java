// Stand-in for dcm4che's org.dcm4che3.net.pdu.AAssociateAC.
package org.dcm4che3.net.pdu;

public class AAssociateAC extends AAssociateRQAC {
}
