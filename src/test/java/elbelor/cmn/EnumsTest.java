/*
 * Checks enum lookups by display text and by value, and the comma-list form of `SurroundingTissue`
 * flag sets. It also checks `OCRParsingUtil.Position`, which splits OCR text into a position and a
 * category according to the diagnosis settings held in `Config`.
 */
package elbelor.cmn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Enums.Category;
import elbelor.cmn.Enums.SurroundingTissue;
import elbelor.etc.Pair;

class EnumsTest {
	@Test
	void lookupsAndConversions() {
		assertEquals(Enums.AIResultDisplayMode.BenignMalignant, Enums.AIResultDisplayMode.getType("Benign / Malignant"));
		// Text that matches no display mode throws `IllegalArgumentException` instead of giving
		// null.
		assertThrows(IllegalArgumentException.class, () -> Enums.AIResultDisplayMode.getType("BIRADs"));
		// Category lookup ignores case: "c4b" finds `C4B`.
		assertEquals(Category.C4B, Category.getType("c4b"));
		assertEquals(Category.C4B, Category.getType(Category.C4B.getValue()));
		assertThrows(IllegalArgumentException.class, () -> Category.getType("0"));

		EnumSet<SurroundingTissue> flags = EnumSet.of(SurroundingTissue.EDEMA, SurroundingTissue.SKIN_THICKENING);
		// Flags become their numbers joined by commas, so `EDEMA` and `SKIN_THICKENING` give
		// "3,5". On the way back the unparseable "x" is skipped, and an empty text gives the set
		// holding only `EMPTY`.
		assertEquals("3,5", Enums.convertSurroundingTissue(flags));
		assertEquals(flags, Enums.convertSurroundingTissue("3,5,x"));
		assertEquals(EnumSet.of(SurroundingTissue.EMPTY), Enums.convertSurroundingTissue(""));
	}

	@Test
	void positionFollowsTheDiagnosisSettings(@TempDir Path tmp) {
		System.setProperty("user.dir", tmp.toString());
		Config cfg = Config.getInstance();
		Pair<String, Category> plain = OCRParsingUtil.Position("L4-2-1 C4A E");
		assertEquals("L4-2-1", plain.getK());
		assertEquals(Category.C4A, plain.getV());
		// With direction H and distance cm, "R10-3" becomes "R10H-3cm": the clock position gets an
		// H suffix and the distance a cm suffix.
		cfg.setString("bus/diagnosis/direction", "H");
		cfg.setString("bus/diagnosis/distance", "cm");
		assertEquals("R10H-3cm", OCRParsingUtil.Position("OP SCAR R10-3").getK());
		// "nipple" alone gives category `C0`.
		assertEquals(Category.C0, OCRParsingUtil.Position("nipple").getV());
	}
}
