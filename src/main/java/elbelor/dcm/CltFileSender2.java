package elbelor.dcm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

import elbelor.cmn.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storage SCU: sends DICOM Part 10 files to one server with C-STORE over one association, and
 * reports the progress to a listener.
 */
public class CltFileSender2 {
	protected static Logger log = LoggerFactory.getLogger(CltFileSender2.class);

	/** Progress of one send: beg(total), then process or error per file (current counts from 1), then end(errors). */
	public interface ICltFileSenderListener {
		void beg(int total);

		void process(int current, int total);

		void error(int current, int total, String err);

		void end(int err);
	}

	private final String aet;
	private final String ip;
	private final int port;
	private volatile boolean cancelled;

	public CltFileSender2(String aet, String ip, int port) {
		this.aet = aet;
		this.ip = ip;
		this.port = port;
	}

	/** Stops a running send after the file in progress; the files left count as errors. */
	public void reset() {
		cancelled = true;
	}

	/** Sends the files; with wait the call returns when the send has ended, else it runs on a thread of its own. */
	public void send(List<String> files, boolean wait, ICltFileSenderListener listener) {
		cancelled = false;
		Thread worker = new Thread(() -> sendAll(files, listener), "CltFileSender2");
		worker.setDaemon(true);
		worker.start();
		if (wait) {
			try {
				worker.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void sendAll(List<String> files, ICltFileSenderListener listener) {
		int total = files.size();
		listener.beg(total);
		int errors = 0;
		// null where a file can't be read
		List<Attributes> datasets = new ArrayList<>();
		Map<String, PresentationContext> pcs = new LinkedHashMap<>();
		for (int i = 0; i < total; i++) {
			try (DicomInputStream in = new DicomInputStream(new File(files.get(i)))) {
				Attributes ds = in.readDataset();
				String cuid = ds.getString(Tag.SOPClassUID), ts = in.getTransferSyntax();
				pcs.computeIfAbsent(cuid + "|" + ts, k -> new PresentationContext(pcs.size() * 2 + 1, cuid, ts));
				datasets.add(ds);
			} catch (IOException | RuntimeException e) {
				datasets.add(null);
			}
		}
		Association as;
		try {
			AAssociateRQ rq = new AAssociateRQ();
			rq.setCalledAET(aet);
			pcs.values().forEach(rq::addPresentationContext);
			Device device = new Device("storescu");
			ApplicationEntity ae = new ApplicationEntity(Config.getInstance().getString("mView/qrservice/localaet", "MVIEW"));
			device.addApplicationEntity(ae);
			Connection remote = new Connection();
			remote.setHostname(ip);
			remote.setPort(port);
			as = ae.connect(new Connection(), remote, rq);
		} catch (IOException | RuntimeException e) {
			log.warn("send to {}@{}:{} failed : {}", aet, ip, port, e.getMessage());
			listener.error(0, total, e.getMessage());
			listener.end(total);
			return;
		}
		for (int i = 0; i < total; i++) {
			String err;
			if (cancelled)
				err = "cancelled";
			else if (datasets.get(i) == null)
				err = "cannot read " + files.get(i);
			else
				err = store(as, datasets.get(i));
			if (err == null)
				listener.process(i + 1, total);
			else {
				errors++;
				listener.error(i + 1, total, err);
			}
		}
		try {
			as.release();
		} catch (IOException e) {
			log.trace("release failed : {}", e.getMessage());
		}
		listener.end(errors);
	}

	/** null on success, else why the file was not stored. */
	private String store(Association as, Attributes ds) {
		String cuid = ds.getString(Tag.SOPClassUID);
		PresentationContext pc = as.pcFor(cuid);
		if (pc == null)
			return "SOP class " + cuid + " not accepted";
		try {
			DimseRSP rsp = as.cstore(cuid, ds.getString(Tag.SOPInstanceUID), 0,
					(out, tsuid) -> new DicomOutputStream(out, tsuid).writeDataset(null, ds), pc.getTransferSyntax());
			rsp.next();
			int status = rsp.getCommand().getInt(Tag.Status, -1);
			return status == Status.Success ? null : "status " + Integer.toHexString(status);
		} catch (IOException e) {
			return e.getMessage();
		}
	}
}
