package elbelor.dcm;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;

/**
 * The values of one DICOM data set, looked up by keyword such as "SOPInstanceUID".
 */
public class DcmDataSet {
	private final Attributes attrs;

	public DcmDataSet(Attributes attrs) {
		this.attrs = attrs;
	}

	/** The element's first value, or def when the keyword is unknown or the element absent or empty. */
	public String findValue(String keyword, String def) {
		int tag = ElementDictionary.tagForKeyword(keyword, null);
		return tag == -1 ? def : attrs.getString(tag, def);
	}
}
