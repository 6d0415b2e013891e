/*
 * Runs `TrayIconManager` setup in headless mode with no tray available and expects
 * `TrayIconHandler` to report that nothing was registered.
 */
package com.cybebex.trayicon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import com.cybebex.constant.Constant;

/** Runs with no system tray on the X display. */
class NoTrayTest {
	@Test
	void withoutTraySupportNothingIsRegistered() {
		System.setProperty(Constant.HEADLESS_KEY, Constant.HEADLESS_VALUE);
		final TrayIconManager manager = new TrayIconManager();
		// The port is given by reflection because the manager is built directly here.
		ReflectionTestUtils.setField(manager, "port", 11112);
		manager.setupTrayIcon();
		assertTrue(TrayIconHandler.isNotRegistered());
	}
}
