/*
 * Exercises `AutoStartManager`'s single-instance lock and registry switch, and `ServerConfig`'s
 * response to a taken port. The tests run in a fixed order because they share state: the registry
 * store named by REG_STORE, the dialog poller and the blocked exit, all set up once. Each test
 * reads dialog messages from `TestSupport.MESSAGES`, which is cleared after every test. Order 1
 * must run while the registry key is still absent, before order 2 creates and removes it.
 */
package com.cybebex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.test.util.ReflectionTestUtils;

import com.cybebex.TestSupport;
import com.cybebex.TestSupport.ExitException;
import com.cybebex.constant.Constant;
import com.cybebex.server.CStoreHandler;
import com.cybebex.server.ServerConfig;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AutoStartManagerTest {
	@BeforeAll
	static void setUp() {
		System.setProperty(Constant.HEADLESS_KEY, Constant.HEADLESS_VALUE);
		// Deleting the file named by REG_STORE starts the run with no autostart key. The variable
		// must be set, or the `File` constructor throws.
		new File(System.getenv("REG_STORE")).delete();
		TestSupport.closeDialogs();
		TestSupport.blockExit();
	}

	@AfterAll
	static void tearDown() {
		TestSupport.allowExit();
	}

	@AfterEach
	void clear() {
		TestSupport.MESSAGES.clear();
	}

	@Test
	@Order(1)
	void secondInstanceIsToldAndExits() throws Exception {
		// another process holds the program's lock, as a running first instance does
		final File lockFile = new File(ResourceExtractor.getExeDir(), Constant.LOCK_FILE);
		// A python child process takes an exclusive fcntl lock on the lock file beside the program
		// and prints a line once it holds the lock.
		final Process first = new ProcessBuilder("python3", "-c", "import fcntl,sys,time; f=open(sys.argv[1],'w'); fcntl.lockf(f, fcntl.LOCK_EX); print('locked', flush=True); time.sleep(60)", lockFile.getPath()).start();
		try {
			// Reading one byte blocks until the child has printed, so the lock is held before
			// `checkSingleInstance` runs.
			first.getInputStream().read();
			final ExitException exit = assertThrows(ExitException.class, AutoStartManager::checkSingleInstance);
			assertEquals(0, exit.status);
			assertEquals(List.of("Another instance is running, closing this one."), TestSupport.MESSAGES);
			// Once this instance has lost the lock, enabling autostart must leave the registry
			// untouched.
			AutoStartManager.setAutoStart(true);
			assertFalse(WindowsRegistry.keyExists(), "a second instance leaves the registry alone");
		} finally {
			first.destroy();
			first.waitFor();
		}
	}

	@Test
	@Order(2)
	void registryFollowsTheSettingAndIsLeftAloneWhenAlreadyThere() {
		AutoStartManager.setAutoStart(true);
		assertTrue(WindowsRegistry.keyExists());
		// Repeating true and then false adds no message, so only the two real changes are
		// reported.
		AutoStartManager.setAutoStart(true);
		AutoStartManager.setAutoStart(false);
		assertFalse(WindowsRegistry.keyExists());
		AutoStartManager.setAutoStart(false);
		assertEquals(List.of("Successfully enabled AutoStart in registry", "Successfully disabled AutoStart in registry"), TestSupport.MESSAGES);
	}

	@Test
	@Order(3)
	void portInUseEndsTheProgram() throws Exception {
		final ServerConfig config = new ServerConfig();
		ReflectionTestUtils.setField(config, "cStoreHandler", new CStoreHandler());
		ReflectionTestUtils.setField(config, "aeTitle", "BUSRECEIVER");
		// Port 0 asks the system for a free port. Keeping the socket open leaves that port taken
		// when `start` tries to listen on it, and `start` must then exit with status 0.
		try (ServerSocket taken = new ServerSocket(0)) {
			ReflectionTestUtils.setField(config, "port", taken.getLocalPort());
			assertEquals(0, assertThrows(ExitException.class, config::start).status);
		}
	}
}
