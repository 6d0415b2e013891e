// Stand-in for dcm4che's org.dcm4che3.net.pdu.AAssociateRQAC: the AE titles and presentation contexts of an
// association request or acceptance.
package org.dcm4che3.net.pdu;

import java.util.ArrayList;
import java.util.List;

public abstract class AAssociateRQAC {
    private String calledAET;
    private String callingAET;
    private int maxPDULength;
    private final List<PresentationContext> pcs = new ArrayList<>();

    public String getCalledAET() { return calledAET; }

    public void setCalledAET(String calledAET) { this.calledAET = calledAET; }

    public String getCallingAET() { return callingAET; }

    public void setCallingAET(String callingAET) { this.callingAET = callingAET; }

    public int getMaxPDULength() { return maxPDULength; }

    public void setMaxPDULength(int maxPDULength) { this.maxPDULength = maxPDULength; }

    /**
     * A repeated PCID is kept here, and the first one wins lookups; dcm4che throws
     * IllegalStateException.
     */
    public void addPresentationContext(PresentationContext pc) { pcs.add(pc); }

    public List<PresentationContext> getPresentationContexts() { return pcs; }

    public PresentationContext getPresentationContext(int pcid) {
        return pcs.stream().filter(pc -> pc.getPCID() == pcid).findFirst().orElse(null);
    }
}
