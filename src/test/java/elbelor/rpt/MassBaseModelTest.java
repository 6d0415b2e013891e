/*
 * Builds one mass finding, then checks how its categories resolve, that a copy owns its tissue
 * flags, that saveJson and loadJson round-trip to the same JSON, how the tissue string is parsed
 * and printed, and that a failed load leaves the model unchanged. Later steps reuse the objects
 * and JSON of earlier ones, so the order of the steps matters.
 */
package elbelor.rpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.EnumSet;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Enums;
import elbelor.cmn.Enums.SurroundingTissue;

class MassBaseModelTest {
	@Test
	void positionCategoryJsonRoundTripAndTissueText(@TempDir Path tmp) {
		// Points user.dir at the temporary folder, for any code that reads it to place its files.
		System.setProperty("user.dir", tmp.toString());
		MassBaseModel model = new MassBaseModel(Enums.AnatomicalPlane.SAGITTAL, "1.2cm", "12", Enums.Nature.MASS, "R10-3 C4B", "R10-3 C4B",
				Enums.Category.C3, Enums.Category.C4A, Enums.EchoPattern.HYPOECHOIC, Enums.Shape.IRREGULAR, Enums.Orientation.NOT_PARALLEL,
				Enums.Margin.SPICULATED, Enums.LesionBoundary.ECHOGENIC_HALO, Enums.AcousticPosterior.SHADOWING,
				EnumSet.of(SurroundingTissue.EDEMA), Enums.Calcification.IN_MASS, Enums.LymphNode.AXILLARY, Enums.Vascularity.INTERNAL, "firm", 0.42);
		assertEquals(Enums.Category.C4B, model.getModifiableCategory(), "the category written in the position wins");
		assertEquals(Enums.Category.C4A, model.getCategory());
		// The merged text puts the modifiable category first and the computed one after it in
		// brackets.
		assertEquals("4B (4A)", model.getMergedCategory());
		MassBaseModel copy = new MassBaseModel(model);
		copy.getSurroundingTissueFlags().add(SurroundingTissue.DUCT_CHANGES);
		assertEquals(EnumSet.of(SurroundingTissue.EDEMA), model.getSurroundingTissueFlags(), "a copy's flags are its own");

		JsonObject json = new JsonObject();
		model.saveJson(json);
		MassBaseModel loaded = new MassBaseModel();
		loaded.loadJson(json);
		JsonObject again = new JsonObject();
		loaded.saveJson(again);
		// Saving the loaded model again must give JSON equal to the first save, so no field is
		// lost or altered on the trip.
		assertEquals(json, again);
		assertEquals(Enums.Margin.SPICULATED, loaded.getMargin());
		assertEquals(0.42, loaded.getMalignancy(), 1e-9);

		// An abbreviation and a full name are both accepted, the unknown "x" is dropped, and the
		// output uses abbreviations only.
		model.setSurroundingTissueString("DC,Edema,x");
		assertEquals("DC,ED", model.getSurroundingTissueString());
		model.setSurroundingTissueString("");
		assertEquals("", model.getSurroundingTissueString());
		model.setMalignancy(0.0);
		assertEquals(Enums.Category.C3, model.getCategory(), "no score: C3");

		json.remove("shape");
		// This JSON still holds every other field from the earlier save; only "shape" is gone.
		assertThrows(NullPointerException.class, () -> loaded.loadJson(json));
		assertEquals(Enums.Shape.IRREGULAR, loaded.getShape(), "a broken entry leaves the model as it was");
	}
}
