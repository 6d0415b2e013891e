/*
 * Wraps one loaded report as a string map and reads its fields by fixed keys such as "writer",
 * "ReportData", "created" and "certPem". Getters and find return an empty string for an absent
 * key, and setters ignore null or blank values, so a field once set can't be cleared through them.
 * equals and hashCode cover writer, created, signature, PEM, version and report data but not
 * status. isSameReport compares only the report data, and compareTo orders reports by their
 * created text.
 */
package elbelor.rpt;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadedReport implements Comparable<LoadedReport>, Serializable {

	protected static Logger log = LoggerFactory.getLogger(LoadedReport.class);
	private static final long serialVersionUID = 1L;

	HashMap<String, String> mapReport = new HashMap<String, String>();

	/**
	 * Stores the given map itself rather than a copy, so later setters also write into the
	 * caller's map.
	 */
	public LoadedReport(HashMap<String, String> mapReport) {
		this.mapReport = mapReport;
	}

	public String getReportWriter() {
		if (mapReport.containsKey("writer")) {
			return mapReport.get("writer");
		}

		return "";
	}

	public String getReport() {
		if (mapReport.containsKey("ReportData")) {
			return mapReport.get("ReportData");
		}

		return "";
	}

	public String getSignature() {
		if (mapReport.containsKey("certSignature")) {
			return mapReport.get("certSignature");
		}

		return "";
	}
	
	public String getPem() {
		if (mapReport.containsKey("certPem")) {
			return mapReport.get("certPem");
		}

		return "";
	}

	public String getCreated() {
		if (mapReport.containsKey("created")) {
			return mapReport.get("created");
		}

		return "";
	}

	public String getStatus() {
		if (mapReport.containsKey("status")) {
			return mapReport.get("status");
		}

		return "";
	}

	public String getVersion() {
		if (mapReport.containsKey("version")) {
			return mapReport.get("version");
		}

		return "";
	}
	
	public void setPem(String strPem) {
		if(strPem==null||strPem.isBlank()) {
			return;
		}
		mapReport.put("certPem", strPem);
	}
	public void setSignature(String strSignature) {
		if(strSignature==null||strSignature.isBlank()) {
			return;
		}
		mapReport.put("certSignature", strSignature);
	}
	public void setCreated(String strCreated) {
		if(strCreated==null||strCreated.isBlank()) {
			return;
		}
		mapReport.put("created", strCreated);
	}
	public void setStatus(String strStatus) {
		if(strStatus==null||strStatus.isBlank()) {
			return;
		}
		mapReport.put("status", strStatus);
	}
	

	/**
	 * A null or blank key returns an empty string, the same as a key that is absent.
	 */
	public String find(String strKey) {
		if (strKey == null || strKey.isBlank()) {
			return "";
		}

		if (mapReport.containsKey(strKey)) {
			return mapReport.get(strKey);
		}

		return "";
	}

	@Override
	public String toString() {
		// Example: a report with writer w, no created value, version 1 and only a signature prints
		// "writer=w,created=,version=1,certificate=no"; both signature and PEM must be non-blank
		// for yes.
		StringJoiner sj = new StringJoiner(",");
		sj.add(String.format("writer=%s", getReportWriter()));
		sj.add(String.format("created=%s", getCreated()));
		sj.add(String.format("version=%s", getVersion()));
		boolean bCertificate = (!getSignature().isBlank()) && (!getPem().isBlank());
		sj.add(String.format("certificate=%s", bCertificate ? "yes" : "no"));

		return sj.toString();
	}

	/**
	 * this is for hashing HashMap.
	 */
	@Override
	public int hashCode() {
		// The fields equals compares, so equal reports hash alike.
		return Objects.hash(getReportWriter(), getCreated(), getSignature(), getPem(), getVersion(), getReport());
	}

	/**
	 * this is for comparison HashMap.
	 */
	@Override
	public boolean equals(Object object) {
		// Values go through the getters, so a missing key and an empty string compare as equal.
		if (!(object instanceof LoadedReport)) {
			return false;
		}
		LoadedReport other = (LoadedReport) object;
		if (!getReportWriter().equals(other.getReportWriter())) {
			return false;
		}

		if (!getCreated().equals(other.getCreated())) {
			return false;
		}

		if (!getSignature().equals(other.getSignature())) {
			return false;
		}
		
		if (!getPem().equals(other.getPem())) {
			return false;
		}

		if (!getVersion().equals(other.getVersion())) {
			return false;
		}

		if (!getReport().equals(other.getReport())) {
			return false;
		}
		return true;
	}

	/**
	 * Unlike equals, ignores writer, created, version and the certificate fields; both report
	 * texts are logged at trace level first.
	 */
	public boolean isSameReport(LoadedReport other) {
		if(other==null) {
			return false;
		}
		
		String dummy1 = getReport();
		String dummy2 = other.getReport();
		
		log.trace("getReport()\n{}", dummy1);
		log.trace("other.getReport()\n{}", dummy2);
		
		if (!getReport().equals(other.getReport())) {
			return false;
		}
		return true;
	}
	
	@Override
	public int compareTo(LoadedReport other) {
		// Reports with a blank created value sort before those with one, and two blank ones tie.
		if(getCreated().isBlank() && other.getCreated().isBlank()) {
			return 0;
		}else if(!getCreated().isBlank() && other.getCreated().isBlank()) {
			return 1;
		}else if(getCreated().isBlank() && !other.getCreated().isBlank()) {
			return -1;
		}
		
		String date1 = getCreated();
		String date2 = other.getCreated();
		
		// The negation reverses the case-insensitive string order: created "b" against "a" gives
		// 1, negated to -1, so "b" sorts first.
		return -1*date1.compareToIgnoreCase(date2); //오름차순:1,  내림차순 :-1

	}

	public boolean isEmpty() {
		return mapReport.isEmpty();
	}

}
