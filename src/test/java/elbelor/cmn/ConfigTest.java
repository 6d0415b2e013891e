/*
 * Tests the `Config` singleton: typed access, defaults and reset, saving, merging on load by
 * timestamp, study date presets, the capture rectangle and server URL normalisation. One instance
 * is created after user.dir points into a temporary folder, and every test uses it. Values set in
 * one test therefore stay visible to the others.
 */
package elbelor.cmn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import javafx.geometry.Rectangle2D;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
	@TempDir
	static Path tmp;
	static Config cfg;

	@BeforeAll
	static void setUp() {
		// the default config.json is resolved from the working directory
		System.setProperty("user.dir", tmp.resolve("cwd").toString());
		// The property is set before `getInstance` so that the shared instance sees the temporary
		// working directory.
		cfg = Config.getInstance();
	}

	@Test
	void typedValuesDefaultsAndReset() {
		assertEquals("MVIEW", cfg.getString("common/server/PACS/aetitle"));
		assertEquals(13485, cfg.getInt("mView/qrservice/localport", 0));
		assertTrue(cfg.getBoolean("mView/ocr/numberonly", false));
		cfg.setInt("mView/qrservice/localport", 4242);
		cfg.setDouble("mView/ocr/capture/pid/dpiratio", 1.5);
		cfg.setColor("mView/overlay/textcolor", Color.RED);
		assertEquals(4242, cfg.getInt("mView/qrservice/localport", 0));
		assertEquals(1.5, cfg.getDouble("mView/ocr/capture/pid/dpiratio", 0), 1e-9);
		assertEquals(Color.RED, cfg.getColor("mView/overlay/textcolor", null));
		assertEquals(7, cfg.getInt("mView/ocr/type", 7), "a key of another type gives the default");
		assertEquals(11, cfg.getFont("mView/overlay/font").getSize(), 1e-9);

		// `ResetToDefault` restores the defaults: the port set to 4242 reads 13485 again, and the
		// text colour reads white.
		assertTrue(cfg.ResetToDefault());
		assertEquals(13485, cfg.getInt("mView/qrservice/localport", 0));
		assertEquals(Color.WHITE, cfg.getColor("mView/overlay/textcolor", null));
		assertTrue(cfg.getChildrenKey("mView/ocr/capture/pid").containsAll(java.util.List.of("x", "y", "w", "h", "dpiratio")));
		// An unknown path gives null rather than an empty list.
		assertNull(cfg.getChildrenKey("no/such/key"));
	}

	@Test
	void saveThenLoadMergesByLastUpdated() throws Exception {
		Path file = tmp.resolve("saved/config.json");
		cfg.setString("mView/search/patientname", "KIM");
		assertTrue(cfg.Save(file.toString()));
		assertTrue(Files.readString(file).contains("KIM"));

		// A one-entry tree in the file's format. The two %s take the value and its lastupdated
		// time, which is compared with the time of the entry set in memory above.
		String entry = "{\"key\":\"root\",\"children\":[{\"key\":\"mView\",\"children\":[{\"key\":\"search\",\"children\":[{\"key\":\"patientname\",\"value\":\"%s\",\"lastupdated\":\"%s\"}]}]}]}";
		Files.writeString(file, String.format(entry, "OLD", "2001-01-01 00:00:00"));
		assertTrue(cfg.Load(file.toString()));
		assertEquals("KIM", cfg.getString("mView/search/patientname"), "an older entry in the file loses");
		Files.writeString(file, String.format(entry, "PARK", "2099-01-01 00:00:00"));
		assertTrue(cfg.Load(file.toString()));
		assertEquals("PARK", cfg.getString("mView/search/patientname"), "a newer entry in the file wins");
		// A top-level array is not a settings tree, so `Load` reports false.
		Files.writeString(file, "[1, 2]");
		assertFalse(cfg.Load(file.toString()));
	}

	@Test
	void studyDatePresetsAndRanges() {
		assertTrue(cfg.updateStudyDate(null, null, "1 Week", true));
		assertEquals("1 Week", cfg.getStudyDateComboString());
		assertEquals(LocalDate.now().minusDays(7), cfg.getStudyDate().getK());
		assertFalse(cfg.updateStudyDate(null, null, "1 week", true));
		assertTrue(Files.exists(tmp.resolve("cwd\\config.json")), "changes are saved to the default config.json");

		LocalDate from = LocalDate.of(2026, 1, 2);
		// A start date with an empty preset and no end gives an open range shown as All. The start
		// date is kept and the end is null.
		assertTrue(cfg.updateStudyDate(from, null, "", false));
		assertEquals("All", cfg.getStudyDateComboString());
		assertEquals(from, cfg.getStudyDate().getK());
		assertNull(cfg.getStudyDate().getV());
	}

	@Test
	void captureRectangleAndUrls() {
		cfg.setCapturePidRc(new Rectangle2D(10.7, 20, 300, 40));
		// A zero-width rectangle is not taken, so the earlier one stays. Its x of 10.7 was stored
		// as 10.
		cfg.setCapturePidRc(new Rectangle2D(1, 1, 0, 5));
		assertEquals(new Rectangle2D(10, 20, 300, 40), cfg.getCapturePidRc());

		assertEquals("http://10.1.2.3:7393", cfg.convertUrl("10.1.2.3"));
		assertEquals("http://pacs-1.local:7393", cfg.convertUrl("pacs-1.local"), "a host name without a port");
		assertEquals("https://host:8443", cfg.convertUrl("https://host:8443/"));
		assertEquals("http://host:80", cfg.convertUrl("\"http://host:80\""));
	}
}
