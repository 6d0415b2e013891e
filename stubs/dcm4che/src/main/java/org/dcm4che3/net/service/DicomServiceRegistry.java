// Stand-in for dcm4che's org.dcm4che3.net.service.DicomServiceRegistry: hands each request to the service of its SOP
// class, or to the "*" service.
package org.dcm4che3.net.service;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.DimseRQHandler;
import org.dcm4che3.net.PDVInputStream;
import org.dcm4che3.net.pdu.PresentationContext;

public class DicomServiceRegistry implements DimseRQHandler {
    private final Map<String, DicomService> services = new HashMap<>();

    public void addDicomService(DicomService service) {
        for (String cuid : service.getSOPClasses())
            services.put(cuid, service);
    }

    @Override
    public void onDimseRQ(Association as, PresentationContext pc, Dimse dimse, Attributes cmd, PDVInputStream data) throws IOException {
        // Keys on the abstract syntax; dcm4che keys on the command's SOP class and answers misses
        // with a failure status.
        DicomService service = services.getOrDefault(pc.getAbstractSyntax(), services.get("*"));
        if (service == null)
            throw new IOException("No service for " + pc.getAbstractSyntax());
        service.onDimseRQ(as, pc, dimse, cmd, data);
    }
}
