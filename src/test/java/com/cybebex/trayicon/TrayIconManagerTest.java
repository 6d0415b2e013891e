/*
 * Starts the external trayer program so that a system tray exists, then drives `TrayIconManager`
 * through its tray icon. The icon's action opens a frame describing the listening port and AE
 * title, and the popup's last item exits with status 0. Exit is intercepted through
 * `TestSupport.blockExit` so the JVM survives. `stopTray` restores exit and stops trayer after all
 * tests.
 */
package com.cybebex.trayicon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import com.cybebex.TestSupport;
import com.cybebex.TestSupport.ExitException;
import com.cybebex.constant.Constant;

/** Runs with a system tray (trayer) on the X display. */
class TrayIconManagerTest {
	private static Process trayer;

	@BeforeAll
	static void startTray() throws Exception {
		System.setProperty(Constant.HEADLESS_KEY, Constant.HEADLESS_VALUE);
		trayer = new ProcessBuilder("trayer").start();
		// Polls up to 100 times at 100 ms, about 10 s, for the tray to appear. If it never does,
		// the test fails later on the icon count rather than here.
		for (int i = 0; i < 100 && !SystemTray.isSupported(); i++)
			Thread.sleep(100);
	}

	@AfterAll
	static void stopTray() throws InterruptedException {
		TestSupport.allowExit();
		trayer.destroy();
		trayer.waitFor();
	}

	@Test
	void iconOpensTheFrameAndExitEndsTheProgram() throws Exception {
		final TrayIconManager manager = new TrayIconManager();
		ReflectionTestUtils.setField(manager, "port", 11112);
		ReflectionTestUtils.setField(manager, "aeTitle", "BUSRECEIVER");
		manager.setupTrayIcon();
		// A second setup call must not add a second icon.
		manager.setupTrayIcon();

		final TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
		assertEquals(1, icons.length, "one icon, also after a second ready event");
		// The first action listener is invoked on the Swing event thread, where a click on the
		// icon would deliver it.
		SwingUtilities.invokeAndWait(() -> icons[0].getActionListeners()[0].actionPerformed(new ActionEvent(icons[0], ActionEvent.ACTION_PERFORMED, "")));
		final JFrame frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof JFrame && f.isShowing()).findFirst().orElseThrow();
		final String text = ((JLabel) frame.getContentPane().getComponent(0)).getText();
		assertTrue(text.contains("BusReceiver listening on Port 11112 for SCU with AE-Title BUSRECEIVER"), text);

		// Exit is expected to be the last item of the popup menu.
		final MenuItem exit = icons[0].getPopupMenu().getItem(icons[0].getPopupMenu().getItemCount() - 1);
		assertEquals("Exit", exit.getLabel());
		TestSupport.blockExit();
		// The listener gets a null event. The blocked `System.exit` surfaces as an
		// `ExitException`, whose status must be 0.
		assertEquals(0, assertThrows(ExitException.class, () -> exit.getActionListeners()[0].actionPerformed(null)).status);
	}
}
