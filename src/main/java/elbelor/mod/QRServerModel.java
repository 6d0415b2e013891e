package elbelor.mod;

/**
 * One DICOM query/retrieve and storage server: its name (QRN), AE title, address, port, and
 * whether it is checked for sending.
 */
public class QRServerModel {
	private String qrn;
	private String aet;
	private String ip;
	private int port;
	private boolean isUsed;

	public QRServerModel(String qrn, String aet, String ip, int port, boolean isUsed) {
		this.qrn = qrn;
		this.aet = aet;
		this.ip = ip;
		this.port = port;
		this.isUsed = isUsed;
	}

	public String getQrn() {
		return qrn;
	}

	public String getAet() {
		return aet;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public boolean getIsUsed() {
		return isUsed;
	}

	public void setIsUsed(boolean isUsed) {
		this.isUsed = isUsed;
	}

	/** The name shown in the server lists, e.g. "PACS1 (PACS@10.0.0.5:104)". */
	@Override
	public String toString() {
		return qrn + " (" + aet + "@" + ip + ":" + port + ")";
	}
}
