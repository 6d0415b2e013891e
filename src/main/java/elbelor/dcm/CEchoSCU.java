/*
 * Runs a DICOM verification check: the constructor wires one application entity and one local
 * connection into a device, and echo opens an association to the remote AE, sends a single C-ECHO
 * and releases the association. Set both executors before calling echo, because the association is
 * opened through this device.
 */
package elbelor.dcm;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

/**
 * Verification SCU: a C-ECHO from callingAET to a remote AE.
 */
public class CEchoSCU {
	/**
	 * Holds the calling AE and the local connection for the object's lifetime; each echo call
	 * reuses them.
	 */
	private final Device device = new Device("echoscu");
	private final ApplicationEntity ae;
	private final Connection conn = new Connection();

	public CEchoSCU(String callingAET) {
		ae = new ApplicationEntity(callingAET);
		device.addApplicationEntity(ae);
		device.addConnection(conn);
		ae.addConnection(conn);
	}

	public void setExecutor(ExecutorService executor) {
		device.setExecutor(executor);
	}

	public void setScheduledExecutor(ScheduledExecutorService scheduledExecutor) {
		device.setScheduledExecutor(scheduledExecutor);
	}

	/** Returns normally only when the remote AE answers the C-ECHO with Success. */
	public void echo(String aet, String host, int port) throws IOException {
		AAssociateRQ rq = new AAssociateRQ();
		rq.setCalledAET(aet);
		// Offers only Verification in Implicit VR Little Endian, under the odd context ID 1.
		rq.addPresentationContext(new PresentationContext(1, UID.Verification, UID.ImplicitVRLittleEndian));
		Connection remote = new Connection();
		remote.setHostname(host);
		remote.setPort(port);
		Association as = ae.connect(conn, remote, rq);
		try {
			DimseRSP rsp = as.cecho();
			// Waits for the C-ECHO response before the status can be read.
			rsp.next();
			// A missing Status element gives -1, so it counts as a failure; for example, status
			// 0x0110 gives the message "status 110".
			int status = rsp.getCommand().getInt(Tag.Status, -1);
			if (status != Status.Success)
				throw new IOException("C-ECHO to " + aet + " failed, status " + Integer.toHexString(status));
		} finally {
			// Releasing in finally frees the association even when the status check throws.
			as.release();
		}
	}
}
