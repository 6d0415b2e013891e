/*
 * Runs ServerChecker and EssentialLOG against the server process from StandInServer.java, and runs
 * the PACS check against storescp. The server gets a session file and a log file in the temp
 * folder. Login and AI URLs both point at this server; downServersFail points them at a closed
 * port and restores them in finally, because all tests share one Config and one server. Results
 * come back as pairs, with getK the success flag and getV a message.
 */
package elbelor.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.FxSupport;
import elbelor.cmn.Config;
import elbelor.mod.UserModel;

/** ServerChecker and EssentialLOG against the stand-in server (stubs/servers) and dcmtk's storescp. */
class ServerCheckerTest {
	@TempDir
	static Path tmp;
	static Process server;
	static int port;
	static Config cfg;

	@BeforeAll
	static void startServer() throws Exception {
		// Set before Config.getInstance(), so config is kept under the temporary folder.
		System.setProperty("user.dir", tmp.resolve("cwd").toString());
		port = FxSupport.freePort();
		// One user and session ID per line, separated by a tab: doctor1 has S-111 and S-222, which
		// searchSession and deleteSession act on below.
		Files.writeString(tmp.resolve("sessions.txt"), "doctor1\tS-111\ndoctor1\tS-222\n");
		server = FxSupport.standIn("stubs/servers/StandInServer.java", String.valueOf(port), tmp.resolve("sessions.txt").toString(), tmp.resolve("log.txt").toString());
		cfg = Config.getInstance();
		pointAt(port);
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
	}

	/**
	 * Both the login/report and the AI server URLs go to the same port.
	 */
	static void pointAt(int p) {
		cfg.setString("common/server/Login_Report/connect", "http://127.0.0.1:" + p);
		cfg.setString("common/server/AI/connect", "http://127.0.0.1:" + p);
	}

	@Test
	void checksAgainstLiveServers() throws Exception {
		assertTrue(ServerChecker.checkLoginServerAlive().getK());
		assertTrue(ServerChecker.isLoginServerAlive.get());
		assertTrue(ServerChecker.checAIServerAlive().getK());

		// A null user gives "No check". The session checks after mView/checkServer is turned on
		// compare user and session ID with the file's lines.
		assertEquals("No check", ServerChecker.checSession(null).getV());
		cfg.setBoolean("mView/checkServer", true);
		assertTrue(ServerChecker.checSession(new UserModel("doctor1", "S-222")).getK());
		assertTrue(ServerChecker.isSessionExist.get());
		// A known user with an unknown session and an unknown user give two different messages.
		assertEquals("Server has no matched user session.", ServerChecker.checSession(new UserModel("doctor1", "S-999")).getV());
		assertEquals("Server has no user session.", ServerChecker.checSession(new UserModel("nurse", "S-1")).getV());
		assertTrue(ServerChecker.searchSession("Administrator").isEmpty());
		// S-111 can be deleted once; a second delete fails, which leaves doctor1 with one session.
		assertTrue(ServerChecker.deleteSession("S-111"));
		assertFalse(ServerChecker.deleteSession("S-111"));
		assertEquals(1, ServerChecker.searchSession("doctor1").size());

		int pacsPort = FxSupport.freePort();
		// storescp has to be on the PATH. It answers as AE title PACS on a free port, and the
		// connect value gives that port inside an http URL.
		Process pacs = new ProcessBuilder("storescp", "-aet", "PACS", String.valueOf(pacsPort)).start();
		try {
			FxSupport.awaitPort(pacsPort);
			cfg.setString("common/server/PACS/aetitle", "PACS");
			cfg.setString("common/server/PACS/connect", "http://127.0.0.1:" + pacsPort);
			assertTrue(ServerChecker.checkMPACSServerAlive().getK());
			assertTrue(ServerChecker.isMPACSServerAlive.get());
		} finally {
			pacs.destroy();
		}
	}

	@Test
	void auditEntryReachesTheServer() throws Exception {
		assertTrue(EssentialLOG.log(new UserModel("doctor1", "S-222"), EssentialLOG.LOG_OP.sendDICOM, "3 files", null));
		// The server writes the entry to log.txt. sendDICOM appears as "Send DICOM to PACS", along
		// with a LocalHost field and an empty memo.
		String entry = Files.readString(tmp.resolve("log.txt"));
		assertTrue(entry.contains("\"userID\": \"doctor1\"") && entry.contains("\"operation\": \"Send DICOM to PACS\"")
				&& entry.contains("LocalHost:") && entry.contains("\"memo\": \"\""), entry);
	}

	@Test
	void downServersFail() throws Exception {
		int closed = FxSupport.freePort();
		pointAt(closed);
		try {
			assertFalse(ServerChecker.checkLoginServerAlive().getK());
			assertFalse(ServerChecker.isLoginServerAlive.get());
			assertFalse(ServerChecker.checAIServerAlive().getK());
			assertFalse(ServerChecker.deleteSession("S-222"));
			assertTrue(ServerChecker.searchSession("doctor1").isEmpty());
			// With no server to reach, the log call fails even with a null user.
			assertFalse(EssentialLOG.log(null, EssentialLOG.LOG_OP.login, "", ""));
			// A connect string without a scheme still fails on the closed port. Without any port,
			// the message quotes the connect string as given.
			cfg.setString("common/server/PACS/connect", "127.0.0.1:" + closed);
			assertFalse(ServerChecker.checkMPACSServerAlive().getK());
			cfg.setString("common/server/PACS/connect", "127.0.0.1");
			assertEquals("check (MPACS) server failed. connect string is 127.0.0.1", ServerChecker.checkMPACSServerAlive().getV());
		} finally {
			// Restores the live port so later tests reach the server again.
			pointAt(port);
		}
	}
}
