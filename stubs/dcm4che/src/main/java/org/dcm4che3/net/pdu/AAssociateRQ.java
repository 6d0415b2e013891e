// Stand-in for dcm4che's org.dcm4che3.net.pdu.AAssociateRQ.
package org.dcm4che3.net.pdu;

public class AAssociateRQ extends AAssociateRQAC {
}
