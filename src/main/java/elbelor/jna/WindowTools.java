package elbelor.jna;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Psapi;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import elbelor.etc.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The top-level windows of the desktop through user32, which only Windows has: elsewhere there are
 * no windows, no capture and no corner.
 */
public class WindowTools {
	protected static Logger log = LoggerFactory.getLogger(WindowTools.class);

	/** The visible titled windows as "title/Medical/process", e.g. "Viewer/Medical/viewer.exe". */
	public static List<String> getListWindowName() {
		List<String> names = new ArrayList<>();
		if (!Platform.isWindows())
			return names;
		User32.INSTANCE.EnumWindows((hwnd, data) -> {
			char[] title = new char[512];
			User32.INSTANCE.GetWindowText(hwnd, title, title.length);
			String text = Native.toString(title);
			if (User32.INSTANCE.IsWindowVisible(hwnd) && !text.isBlank())
				names.add(text + "/Medical/" + processName(hwnd));
			return true;
		}, null);
		return names;
	}

	/** The window of that title as shown on screen, with "robot" as how it was taken; null when there is none. */
	public static Pair<BufferedImage, String> capture(String program, String process) {
		WinDef.RECT rect = windowRect(program);
		if (rect == null || rect.right <= rect.left || rect.bottom <= rect.top)
			return null;
		try {
			return new Pair<>(new Robot().createScreenCapture(new Rectangle(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top)), "robot");
		} catch (Exception e) {
			log.warn("capture {} failed", program, e);
			return null;
		}
	}

	/** The window's top-left corner on screen, or null. */
	public static Pair<Integer, Integer> topleftWindow(String program, String process) {
		WinDef.RECT rect = windowRect(program);
		return rect == null ? null : new Pair<>(rect.left, rect.top);
	}

	private static WinDef.RECT windowRect(String program) {
		if (!Platform.isWindows())
			return null;
		WinDef.HWND hwnd = User32.INSTANCE.FindWindow(null, program);
		if (hwnd == null)
			return null;
		WinDef.RECT rect = new WinDef.RECT();
		return User32.INSTANCE.GetWindowRect(hwnd, rect) ? rect : null;
	}

	private static String processName(WinDef.HWND hwnd) {
		IntByReference pid = new IntByReference();
		User32.INSTANCE.GetWindowThreadProcessId(hwnd, pid);
		WinNT.HANDLE process = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION | WinNT.PROCESS_VM_READ, false, pid.getValue());
		if (process == null)
			return "";
		try {
			char[] path = new char[1024];
			Psapi.INSTANCE.GetProcessImageFileName(process, path, path.length);
			String image = Native.toString(path);
			return image.substring(image.lastIndexOf('\\') + 1);
		} finally {
			Kernel32.INSTANCE.CloseHandle(process);
		}
	}
}
