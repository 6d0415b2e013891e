// Stand-in for dcm4che's org.dcm4che3.net.service.BasicCEchoSCP: answers C-ECHO with Success.
package org.dcm4che3.net.service;

import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.UID;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Commands;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.PDVInputStream;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.PresentationContext;

public class BasicCEchoSCP implements DicomService {
    @Override
    public String[] getSOPClasses() { return new String[] { UID.Verification }; }

    @Override
    public void onDimseRQ(Association as, PresentationContext pc, Dimse dimse, Attributes cmd, PDVInputStream data) throws IOException {
        // Any dimse is answered here; dcm4che rejects anything but C-ECHO with
        // UnrecognizedOperation.
        as.writeDimseRSP(pc, Commands.mkEchoRSP(cmd, Status.Success));
    }
}
