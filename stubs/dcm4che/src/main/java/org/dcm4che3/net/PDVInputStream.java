// Stand-in for dcm4che's org.dcm4che3.net.PDVInputStream: the data set of one DIMSE request as it came in P-DATA-TF
// fragments, already joined.
package org.dcm4che3.net;

import java.io.ByteArrayInputStream;

public class PDVInputStream extends ByteArrayInputStream {
    PDVInputStream(byte[] data) { super(data); }
}
