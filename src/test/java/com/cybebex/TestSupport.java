/*
 * Test helpers that share static state. `closeDialogs` starts a daemon thread that, every 100 ms,
 * records the message of each showing `JDialog` into `MESSAGES` and disposes of the dialog.
 * `blockExit` installs a security manager that turns `System.exit` into an `ExitException`
 * carrying the status. Tests call `blockExit` before code that may exit and `allowExit`
 * afterwards. `MESSAGES` is a copy-on-write list because the poller thread adds to it while the
 * test thread reads and clears it.
 */
package com.cybebex;

import java.awt.Window;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Closes the program's modal dialogs (recording their messages) and turns System.exit into an exception. */
public final class TestSupport {
	public static final List<String> MESSAGES = new CopyOnWriteArrayList<>();

	public static class ExitException extends SecurityException {
		private static final long serialVersionUID = 1L;
		public final int status;

		ExitException(final int status) {
			super("exit " + status);
			this.status = status;
		}
	}

	private TestSupport() {}

	public static void closeDialogs() {
		final Thread t = new Thread(() -> {
			while (true) {
				for (final Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing()) {
						// Every showing dialog is assumed to be an option-pane dialog whose first
						// content component is the `JOptionPane`. The message is taken from that
						// pane.
						final JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
						MESSAGES.add(String.valueOf(pane.getMessage()));
						// Disposal is handed to the Swing event thread, where window changes
						// belong.
						SwingUtilities.invokeLater(w::dispose);
					}
				try {
					Thread.sleep(100);
				} catch (final InterruptedException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@SuppressWarnings("removal")
	public static void blockExit() {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(final Permission perm) {}

			@Override
			public void checkExit(final int status) {
				throw new ExitException(status);
			}
		});
	}

	@SuppressWarnings("removal")
	public static void allowExit() {
		System.setSecurityManager(null);
	}

	/** Runs a command; its exit code. */
	public static int run(final String... command) throws Exception {
		return new ProcessBuilder(command).inheritIO().start().waitFor();
	}
}
