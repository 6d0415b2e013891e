/*
 * Checks how StudyModel turns DICOM-style date, time, birthday and name values into display text,
 * which fields its equality compares, and the icon cell factories it installs on table columns.
 * The second test renders a one-row table on a real stage and counts the loaded icons in each
 * column.
 */
package elbelor.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.Period;
import java.util.EnumSet;

import javafx.scene.Scene;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import elbelor.FxSupport;
import elbelor.cmn.Enums.ContentType;
import elbelor.cmn.Enums.ReportType;

class StudyModelTest {
	/**
	 * The fields these tests rely on are the study date "20261201", time "101530.5", birthday
	 * "19800101", name "Doe^Jane", modality US, body part BREAST and content types AI and PDF.
	 */
	static StudyModel study() {
		return new StudyModel("A1", "1.2.3", "20261201", "101530.5", "P001", "Doe^Jane", "F", "19800101", "46", "US", "BREAST", 2, "K1", "", "", "Breast US", "Left",
				EnumSet.of(ContentType.AI, ContentType.PDF), "", "", "");
	}

	@Test
	void valuesFormatsAgeNameAndEquality() {
		StudyModel smo = study();
		// yyyymmdd becomes yyyy-mm-dd, and hhmmss.fraction is cut to hh:mm, so "101530.5" turns
		// into "10:15".
		assertEquals("2026-12-01", smo.getStddt());
		assertEquals("10:15", smo.getStdtm());
		assertEquals("2026-12-01 10:15", smo.getStddttm());
		assertEquals("Breast US", smo.getStudyDescription());
		assertEquals("Left", smo.getSeriesDescription());
		// A yyyymmdd birthday gives the age in whole years up to today, while a value such as
		// "45Y" is taken as the age itself and gives "45".
		smo.setBirthday("19800101");
		assertEquals(String.valueOf(Period.between(LocalDate.of(1980, 1, 1), LocalDate.now()).getYears()), smo.getAge());
		smo.setBirthday("45Y");
		assertEquals("45", smo.getAge());
		// A modified name is shown before the original name in parentheses. One that matches the
		// original apart from case is not repeated, leaving just "Doe^Jane".
		smo.setModifiedName("Kim");
		assertEquals("Kim (Doe^Jane)", smo.getFullPatientName());
		smo.setModifiedName("doe^jane");
		assertEquals("Doe^Jane", smo.getFullPatientName());

		// Equality ignores spaces around the UID, case in modality and body part, and seconds in
		// the time. Date and time set in display form still match the DICOM-form values. Size 1 in
		// the HashSet shows that hashCode agrees with equals.
		StudyModel other = new StudyModel();
		other.setStdinstuid(" 1.2.3 ");
		other.setStddt("2026-12-01");
		other.setStdtm("10:15:00");
		other.setModality("us");
		other.setBodypart("breast");
		assertEquals(smo, other);
		assertEquals(1, new java.util.HashSet<>(java.util.List.of(smo, other)).size(), "equal studies hash alike");
		// A different modality alone is enough to make the studies unequal.
		other.setModality("MG");
		assertNotEquals(smo, other);
		assertTrue(smo.hasContentType(EnumSet.of(ContentType.PDF)));
	}

	@Test
	void typeColumnsShowTheirIcons() throws Exception {
		FxSupport.start();
		FxSupport.run(() -> {
			StudyModel smo = study();
			// With CERTIFIED added, the report column should show one icon and the content column
			// two (AI and PDF).
			smo.addReportType(ReportType.CERTIFIED);
			TableView<StudyModel> table = new TableView<>();
			TableColumn<StudyModel, EnumSet<ContentType>> content = new TableColumn<>("Content");
			content.setCellValueFactory(c -> new javafx.beans.property.SimpleObjectProperty<>(c.getValue().getContentTypes()));
			TableColumn<StudyModel, EnumSet<ReportType>> report = new TableColumn<>("Report");
			report.setCellValueFactory(c -> new javafx.beans.property.SimpleObjectProperty<>(c.getValue().getReportTypes()));
			assertTrue(StudyModel.setupContentTypeIcon(content));
			assertTrue(StudyModel.setupReportTypeIcon(report));
			table.getColumns().add(content);
			table.getColumns().add(report);
			table.getItems().add(smo);
			Stage stage = new Stage();
			stage.setScene(new Scene(table, 400, 200));
			stage.show();
			// Forces the table to create its cells now, so the lookup below finds them.
			table.layout();
			int[] icons = new int[2];
			table.lookupAll(".table-cell").forEach(n -> {
				// Only ImageViews whose image loaded without error are counted, so an icon
				// resource that fails to load lowers the count.
				if (((TableCell<?, ?>) n).getGraphic() instanceof HBox box && !box.getChildren().isEmpty())
					icons[((TableCell<?, ?>) n).getTableColumn() == content ? 0 : 1] = (int) box.getChildren().stream()
							.filter(c -> c instanceof ImageView iv && iv.getImage() != null && !iv.getImage().isError()).count();
			});
			assertEquals(2, icons[0]);
			assertEquals(1, icons[1]);
			stage.close();
		});
	}
}
