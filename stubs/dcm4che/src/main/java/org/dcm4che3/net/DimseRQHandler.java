// Stand-in for dcm4che's org.dcm4che3.net.DimseRQHandler: receives the DIMSE requests of an association.
package org.dcm4che3.net;

import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.pdu.PresentationContext;

public interface DimseRQHandler {
    void onDimseRQ(Association as, PresentationContext pc, Dimse dimse, Attributes cmd, PDVInputStream data) throws IOException;
}
