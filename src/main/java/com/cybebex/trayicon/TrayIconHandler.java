/*
 * Keeps one static tray icon that all callers share. registerTrayIcon builds it with a popup menu
 * that starts with only an Exit item, and addItem puts more items at the top of that menu. addItem
 * reaches the menu through the static field, so it must run after a successful registration.
 */
package com.cybebex.trayicon;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrayIconHandler {
	private static Logger LOG = LoggerFactory.getLogger(TrayIconHandler.class);

	private static TrayIcon trayIcon;

	public static void registerTrayIcon(final Image iconImage, final String toolTip, final ActionListener actionListener) {
		// When the platform has no system tray, nothing is created and trayIcon keeps its earlier
		// value.
		if (!SystemTray.isSupported())
			return;
		final PopupMenu popup = getPopupMenu();

		trayIcon = new TrayIcon(iconImage, toolTip, popup);
		if (actionListener != null)
			trayIcon.addActionListener(actionListener);

		try {
			SystemTray.getSystemTray().add(trayIcon);
		} catch (AWTException e) {
			e.printStackTrace();
			// Not registered: isRegistered stays false, so a later ready event tries again.
			trayIcon = null;
			return;
		}
		LOG.debug("Registered TrayIcon for '{}'", toolTip);
	}

	public static void addItem(final String text, final ActionListener actionListener) {
		final MenuItem item = new MenuItem(text);
		item.addActionListener(actionListener);
		add(item);
	}

	public static boolean isRegistered() {
		// The SystemTray check runs first, so on an unsupported platform this is false whatever
		// the field holds.
		return SystemTray.isSupported() && trayIcon != null;
	}

	public static boolean isNotRegistered() {
		return !isRegistered();
	}

	private static PopupMenu getPopupMenu() {
		final PopupMenu menu = new PopupMenu();

		final MenuItem defaultItem = new MenuItem("Exit");
		defaultItem.addActionListener(e -> System.exit(0));
		menu.add(defaultItem);
		return menu;
	}

	private static void add(final MenuItem menuItem) {
		// Index 0 puts each new item above the earlier ones, so Exit stays last; adding A and then
		// B gives the order B, A, Exit.
		trayIcon.getPopupMenu().insert(menuItem, 0);
	}
}
