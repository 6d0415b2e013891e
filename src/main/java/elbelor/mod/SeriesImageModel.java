package elbelor.mod;

import elbelor.dcm.DcmDataSet;

/**
 * One image of a loaded series: its DICOM values and, for images kept outside the cache, the
 * external path it was loaded from.
 */
public class SeriesImageModel {
	private final DcmDataSet ds;
	private final String externalPath;

	public SeriesImageModel(DcmDataSet ds, String externalPath) {
		this.ds = ds;
		this.externalPath = externalPath;
	}

	public DcmDataSet getDs() {
		return ds;
	}

	public String getExternalPath() {
		return externalPath;
	}
}
