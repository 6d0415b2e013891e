package elbelor;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/** Starts the JavaFX toolkit once and runs code on its thread. */
public final class FxSupport {
	private FxSupport() {}

	public static void start() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyRunning) {
			// started by an earlier test
		}
		Platform.setImplicitExit(false);
	}

	public static <T> T onFx(Callable<T> code) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(code.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	public static void run(ThrowingRunnable code) throws Exception {
		onFx(() -> {
			code.run();
			return null;
		});
	}

	public interface ThrowingRunnable {
		void run() throws Exception;
	}

	/** Polls found on the JavaFX thread every 100 ms until it gives a value other than null; fails after 15 s. */
	public static <T> T await(Callable<T> found) throws Exception {
		for (int i = 0; i < 150; i++) {
			T value = onFx(found);
			if (value != null)
				return value;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/** The first message box or dialog showing, once there is one. */
	public static DialogPane awaitDialog() throws Exception {
		return await(() -> Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
				.filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null));
	}

	/** A port nothing listens on now. */
	public static int freePort() throws Exception {
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Waits until something listens on the port of 127.0.0.1. */
	public static void awaitPort(int port) throws Exception {
		for (int i = 0; i < 100; i++) {
			try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("nothing listens on " + port);
	}

	/** Runs a short program from stubs/ with the JDK's source launcher. */
	public static Process standIn(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getInputStream().read();
		return p;
	}
}
