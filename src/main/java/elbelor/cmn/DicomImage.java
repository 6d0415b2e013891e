package elbelor.cmn;

/**
 * One DICOM image a report item refers to: its file and its SOP instance UID.
 */
public class DicomImage {
	private final String path;
	private final String sopInstanceUid;

	public DicomImage(String path, String sopInstanceUid) {
		this.path = path;
		this.sopInstanceUid = sopInstanceUid;
	}
}
