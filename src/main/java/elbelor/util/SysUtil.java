package elbelor.util;

public class SysUtil {
	/** The text with the characters that Windows forbids in file names (\ / : * ? " < > | and controls) replaced by '_'. */
	public static String validFilename(String name) {
		return name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}
}
