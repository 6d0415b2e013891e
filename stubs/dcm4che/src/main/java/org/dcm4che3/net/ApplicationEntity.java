// Stand-in for dcm4che's org.dcm4che3.net.ApplicationEntity: an AE title with its transfer capabilities (as
// acceptor) and the way to open an association to a remote AE (as requestor).
package org.dcm4che3.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.net.pdu.AAssociateRQ;

public class ApplicationEntity {
    private final String aet;
    private final List<TransferCapability> tcs = new ArrayList<>();
    private final List<Connection> conns = new ArrayList<>();
    Device device;

    public ApplicationEntity(String aet) { this.aet = aet; }

    public String getAETitle() { return aet; }

    public Device getDevice() { return device; }

    public void addConnection(Connection conn) { conns.add(conn); }

    public void addTransferCapability(TransferCapability tc) { tcs.add(tc); }

    TransferCapability getTransferCapabilityFor(String sopClass) {
        for (TransferCapability tc : tcs)
            if (tc.getSopClass().equals(sopClass) || tc.getSopClass().equals("*"))
                return tc;
        return null;
    }

    /** Opens an association to remote; throws when the peer can't be reached, rejects or aborts it. */
    public Association connect(Connection local, Connection remote, AAssociateRQ rq) throws IOException {
        Socket sock = new Socket();
        sock.connect(new InetSocketAddress(remote.getHostname(), remote.getPort()), 10000);
        rq.setCallingAET(aet);
        return Association.request(this, sock, rq);
    }
}
