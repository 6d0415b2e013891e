// Stand-in for dcm4che's org.dcm4che3.net.DimseRSP: the response to a DIMSE request sent by Association.
package org.dcm4che3.net;

import org.dcm4che3.data.Attributes;

public class DimseRSP {
    private final Attributes cmd;
    private boolean read;

    DimseRSP(Attributes cmd) { this.cmd = cmd; }

    /** The responses here are final ones: true once, then false. */
    public boolean next() {
        boolean first = !read;
        read = true;
        return first;
    }

    public Attributes getCommand() { return cmd; }
}
