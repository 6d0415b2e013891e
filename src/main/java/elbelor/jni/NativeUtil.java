package elbelor.jni;

import java.awt.Color;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JWindow;

import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

/**
 * Window handles and rectangles (user32, Windows only), monitor DPI scale and an on-screen frame
 * (AWT).
 */
public class NativeUtil {
	/** How long drawRectangle shows its frame. */
	static final int FRAME_MILLIS = 1500;

	/** The handle's value; 0 for none. */
	public static long hwnd(WinDef.HWND hwnd) {
		return hwnd == null ? 0 : Pointer.nativeValue(hwnd.getPointer());
	}

	/** {left, top, right, bottom} of the window, or null (no such window, or not Windows). */
	public static int[] getWindowRect(long hwnd) {
		if (hwnd == 0 || !Platform.isWindows())
			return null;
		WinDef.RECT rect = new WinDef.RECT();
		if (!User32.INSTANCE.GetWindowRect(new WinDef.HWND(new Pointer(hwnd)), rect))
			return null;
		return new int[] { rect.left, rect.top, rect.right, rect.bottom };
	}

	/** The scale (1.0 = 96 DPI) of the monitor holding the point; 1.0 when none does. */
	public static double getDpiScaleForMonitorByPoint(int x, int y) {
		if (GraphicsEnvironment.isHeadless())
			return 1.0;
		for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices())
			if (device.getDefaultConfiguration().getBounds().contains(x, y))
				return device.getDefaultConfiguration().getDefaultTransform().getScaleX();
		return 1.0;
	}

	/** Shows a frame of that stroke and colour around the screen rectangle for a moment; returns when it is gone. */
	public static void drawRectangle(int x, int y, int w, int h, int stroke, int r, int g, int b) {
		if (GraphicsEnvironment.isHeadless())
			return;
		JWindow frame = new JWindow();
		try {
			frame.setBackground(new Color(0, 0, 0, 0));
		} catch (UnsupportedOperationException e) {
			// no translucent windows on this display: no frame
			frame.dispose();
			return;
		}
		JPanel border = new JPanel();
		border.setOpaque(false);
		border.setBorder(BorderFactory.createLineBorder(new Color(r, g, b), stroke));
		frame.setContentPane(border);
		frame.setBounds(x - stroke, y - stroke, w + 2 * stroke, h + 2 * stroke);
		frame.setType(Window.Type.UTILITY);
		frame.setAlwaysOnTop(true);
		frame.setVisible(true);
		try {
			Thread.sleep(FRAME_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			frame.dispose();
		}
	}
}
