package elbelor.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EtcUtil {
	protected static Logger log = LoggerFactory.getLogger(EtcUtil.class);

	/**
	 * The window dialogs belong to: the focused one of the application, else the first one
	 * showing, else null. Call it on the JavaFX thread.
	 */
	public static Window getOwner() {
		Window showing = null;
		for (Window w : Window.getWindows()) {
			if (!w.isShowing())
				continue;
			if (w.isFocused())
				return w;
			if (showing == null)
				showing = w;
		}
		return showing;
	}

	public static double safeCastDbl(String value) {
		return safeCastDbl(value, 0.0);
	}

	/** The number in the text, or def when it is null or not a number. */
	public static double safeCastDbl(String value, double def) {
		try {
			return Double.parseDouble(value.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static LocalDate date2localdate(Date date) {
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/** Deletes the files in dir last modified more than days ago. */
	public static void removeOldDateFiles(String dir, int days) {
		File[] files = new File(dir).listFiles(File::isFile);
		if (files == null)
			return;
		long limit = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
		for (File f : files)
			if (f.lastModified() < limit && !f.delete())
				log.trace("removeOldDateFiles : cannot delete {}", f);
	}

	/** The mainboard serial number (wmic on Windows, DMI elsewhere), or "unknown". */
	public static String getMotherboardSN() {
		try {
			if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
				Process p = new ProcessBuilder("wmic", "baseboard", "get", "serialnumber").redirectErrorStream(true).start();
				String[] lines = new String(p.getInputStream().readAllBytes()).trim().split("\\s*\\n\\s*");
				return lines[lines.length - 1].trim();
			}
			return Files.readString(Paths.get("/sys/class/dmi/id/board_serial")).trim();
		} catch (Exception e) {
			return "unknown";
		}
	}
}
