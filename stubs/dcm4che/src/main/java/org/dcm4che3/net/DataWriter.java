// Stand-in for dcm4che's org.dcm4che3.net.DataWriter: writes the data set of a DIMSE request in a transfer syntax.
package org.dcm4che3.net;

import java.io.IOException;
import java.io.OutputStream;

public interface DataWriter {
    void writeTo(OutputStream out, String tsuid) throws IOException;
}
