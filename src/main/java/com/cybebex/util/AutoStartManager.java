/*
 * Enforces a single running instance and brings an autostart registry entry in line with a
 * requested state. It reports what happens through log lines and modal dialogs.
 * checkSingleInstance and setAutoStart both first call isFirstInstance, which returns
 * StartupNotifier.registerStartup. When that returns false, checkSingleInstance shows a dialog and
 * ends the process with exit code 0. setAutoStart changes the registry only when its current state
 * differs from the request.
 */
package com.cybebex.util;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoStartManager {
	private static Logger LOG = LoggerFactory.getLogger(AutoStartManager.class);

	/**
	 * Groups the dialog title and texts for one direction; getMessage builds it.
	 */
	private static class Message {

		String command;
		String success;
		String warning;
		String error;

		Message(final String command, final String success, final String warning, final String error) {
			this.command = command;
			this.success = success;
			this.warning = warning;
			this.error = error;
		}
	}

	public static void checkSingleInstance() {
		if (AutoStartManager.isFirstInstance())
			AutoStartManager.showMessageDialog("Acme BusReceiver", "First instance but missing autostart registry entry.");
		else {
			AutoStartManager.showMessageDialog("Acme BusReceiver", "Another instance is running, closing this one.");
			LOG.warn("Another instance is running. Exit ...");
			System.exit(0);
		}
	}
	
	public static void duplicatePort(int port) {
		LOG.warn("Activating of Autostart Process failed - Port seems to be in use ("+port+"). Exit ...");
		System.exit(0);
	}

	public static void setAutoStart(final boolean enable) {
		// Because && short-circuits, a later instance neither reads nor changes the registry. A
		// dialog appears only when the create or delete call returns true. For example,
		// enable=true with no key calls createKey, and if that returns true the dialog shows
		// "Successfully enabled AutoStart in registry".
		if (isFirstInstance() && shouldUpdateRegistry(enable, isRegistered())) {
			final Message msg = getMessage(enable);
			showMessageDialog(msg.command, msg.success);
		}
	}

	private static boolean isFirstInstance() {
		return StartupNotifier.registerStartup();
	}

	private static boolean isRegistered() {
		return WindowsRegistry.keyExists();
	}

	private static boolean shouldUpdateRegistry(final boolean enable, final boolean registered) {
		// Equal values mean there is nothing to do. For example, enable=false with no key returns
		// false without touching the registry.
		if (enable == registered) {
			LOG.debug("Registry entry is already in the desired state ({}). No changes necessary.", (registered?"enabled":"disabled"));
			return false;
		} else {
			if (enable)
				return WindowsRegistry.createKey();
			else
				return WindowsRegistry.deleteKey();
		}
	}

	private static Message getMessage(final boolean enable) {
		final String cmd = enable ? "Enable AutoStart" : "Disable AutoStart";
		final String success = enable ? "Successfully enabled AutoStart in registry" : "Successfully disabled AutoStart in registry";
		final String warning = enable ? "AutoStart already enabled in registry" : "AutoStart already disabled in registry";
		final String error = enable ? "Enabling AutoStart in registry failed" : "Disabling AutoStart in registry failed";
		return new Message(cmd, success, warning, error);
	}

	private static void showMessageDialog(final String command, final String message) {
		LOG.info("{}: {}", command, message);
		// With a null parent, the dialog is tied to no window and blocks the calling thread until
		// the user dismisses it.
		JOptionPane.showMessageDialog(null, message, command, JOptionPane.DEFAULT_OPTION, null);
	}
}
