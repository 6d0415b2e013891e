// Stand-in for dcm4che's org.dcm4che3.net.service.DicomService: a DimseRQHandler for some SOP classes ("*" for any).
package org.dcm4che3.net.service;

import org.dcm4che3.net.DimseRQHandler;

public interface DicomService extends DimseRQHandler {
    String[] getSOPClasses();
}
