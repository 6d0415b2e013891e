/*
 * Drives the report widgets on the JavaFX thread through FxSupport, with the working folder set
 * once for the whole class. The tests cover the badge text of ShapeCategory in each display mode,
 * the surrounding-tissue popup, editing a report text through its dialog and the RMItem tree
 * behind it, the pinned first column and row comment of the example table while it scrolls, and
 * the icons, ordering and equality of loaded reports.
 */
package elbelor.rpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.Example;
import elbelor.FxSupport;
import elbelor.cmn.Config;
import elbelor.cmn.Enums.SurroundingTissue;

/** The report controls, as the example's report view holds them, with config.json in a temporary folder. */
class ReportControlsTest {
	@TempDir
	static Path tmp;

	@BeforeAll
	static void setUp() {
		// Set before FxSupport starts anything, so code that reads user.dir later sees the
		// temporary folder.
		System.setProperty("user.dir", tmp.toString());
		FxSupport.start();
	}

	static void click(Node node) {
		// One synthesized primary-button click at the node's origin with no modifier keys;
		// fireEvent delivers it straight to the node, so no hit test is involved.
		node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
	}

	@Test
	void badgesFollowTheDisplayMode() throws Exception {
		FxSupport.run(() -> {
			Config cfg = Config.getInstance();
			cfg.setString("bus/diagnosis/displaymode", "Malignancy");
			// In Malignancy mode the score is printed as a percentage with one decimal place.
			assertEquals("42.3%", new ShapeCategory(0.423, false).getCommonText());
			java.util.Locale locale = java.util.Locale.getDefault();
			// A locale with a decimal comma checks that the percentage still uses a point; the old
			// default is restored in finally so later code is not affected.
			java.util.Locale.setDefault(java.util.Locale.GERMANY);
			try {
				assertEquals("42.3%", new ShapeCategory(0.423, false).getCommonText(), "a decimal-comma locale");
			} finally {
				java.util.Locale.setDefault(locale);
			}
			cfg.setString("bus/diagnosis/displaymode", "Benign / Malignant");
			// In this mode 0.5 is printed as malignant and 0.01 as benign.
			assertEquals("M", new ShapeCategory(0.5, false).getCommonText());
			assertEquals("B", new ShapeCategory(0.01, false).getCommonText());
			cfg.setString("bus/diagnosis/displaymode", "no such mode");
			// An unknown mode falls back to the category text: 0.3 gives 4B, and 0.96 with the
			// flag set gives 5.
			assertEquals("4B", new ShapeCategory(0.3, false).getCommonText());
			assertEquals("5", new ShapeCategory(0.96, true).getCommonText());
		});
	}

	@Test
	void tissueWindowTicksAndReturnsTheFlags() throws Exception {
		FxSupport.run(() -> {
			// The controller comes from the FXML loader, and afterInit is called here once the
			// stage is shown.
			FXMLLoader loader = TissueWindow.CreateTissueWindowLoader();
			Stage popup = new Stage();
			popup.setScene(new Scene(loader.load()));
			TissueWindow window = loader.getController();
			popup.show();
			window.afterInit();
			window.setTissue(EnumSet.of(SurroundingTissue.EDEMA));
			// Check box 2 stands for EDEMA and check box 0 for DUCT_CHANGES, so ticking box 0 adds
			// that second flag.
			assertTrue(((CheckBox) popup.getScene().lookup("#tissueChkidx2")).isSelected());
			((CheckBox) popup.getScene().lookup("#tissueChkidx0")).setSelected(true);
			assertEquals(EnumSet.of(SurroundingTissue.DUCT_CHANGES, SurroundingTissue.EDEMA), window.getTissue());
			window.setTissue(null);
			// After a null set the window reports the EMPTY flag rather than an empty set.
			assertEquals(EnumSet.of(SurroundingTissue.EMPTY), window.getTissue());
			popup.close();
		});
	}

	@Test
	void textsAreEditedInPlace() throws Exception {
		RMItem root = new RMItem(RMItem.Type.CONTAINER, "report");
		RMItem finding = new RMItem(RMItem.Type.CONTEXT, "finding");
		finding.prefix.set("Finding: ");
		finding.text.set("oval mass");
		root.addChild(finding);
		BaseReportMaker maker = new BaseReportMaker(root);
		// The area is built on the FX thread and handed back to the test thread.
		EditableArea area = FxSupport.onFx(() -> {
			EditableArea a = new EditableArea(finding.getText());
			a.setUserData("finding");
			a.setReportMaker(maker);
			a.setEditable(true);
			return a;
		});
		// The area shows the item's prefix followed by its text.
		assertEquals("Finding: oval mass", area.getText(), "no max width: one line");
		// Posted with runLater rather than run, so the test thread is free to wait for the dialog
		// the click opens.
		Platform.runLater(() -> click(area));
		DialogPane dialog = FxSupport.awaitDialog();
		FxSupport.run(() -> {
			List<TextArea> texts = new ArrayList<>();
			dialog.lookupAll(".text-area").forEach(n -> texts.add((TextArea) n));
			// The dialog's second text area holds the full current text, prefix included.
			assertEquals("Finding: oval mass", texts.get(1).getText());
			texts.get(1).setText("round mass");
			((Button) dialog.lookupButton(ButtonType.OK)).fire();
		});
		// An empty run waits until the events queued by the OK button have been handled, before
		// the model is read.
		FxSupport.run(() -> {});
		// The edit lands in additional_text and marks the maker for an update; getText then joins
		// the prefix with the edited text, getOriginalText keeps the first text, and Find gives
		// null for an unknown name.
		assertEquals("round mass", finding.additional_text.get());
		assertTrue(maker.needUpdate.get());
		assertEquals("Finding: round mass", maker.Find("finding").getText());
		assertEquals("Finding: oval mass", finding.getOriginalText());
		assertNull(maker.Find("none"));

		FxSupport.run(() -> {
			EditableLabel label = new EditableLabel(0, 0);
			label.setEditable(false);
			click(label);
			// A click makes the label editable only once it has text.
			assertFalse(label.isEditable(), "an empty label stays read-only");
			label.setText("cyst");
			label.setEditable(false);
			click(label);
			assertTrue(label.isEditable());
		});
	}

	@Test
	void pinnedColumnAndRowCommentFollowTheScroll() throws Exception {
		Stage stage = FxSupport.onFx(() -> {
			Stage s = new Stage();
			s.setScene(new Scene(Example.reportControls(), 500, 400));
			s.show();
			return s;
		});
		// Half a second lets the new stage lay out its table before the scroll bar is looked up.
		Thread.sleep(500);
		FxSupport.run(() -> {
			TableView<?> table = (TableView<?>) stage.getScene().lookup(".table-view");
			ScrollBar bar = (ScrollBar) table.lookupAll(".scroll-bar").stream().filter(n -> ((ScrollBar) n).getOrientation() == Orientation.HORIZONTAL).findFirst().orElseThrow();
			// Scrolling 120 pixels sideways translates the pinned cell and the row's comment node
			// by the same 120, keeping them in place while the rest moves.
			bar.setValue(120);
			Node cell = table.lookupAll(".table-cell").stream().filter(n -> n instanceof LockedTableCell && "R10-3".equals(((LockedTableCell<?, ?>) n).getText())).findFirst().orElseThrow();
			assertEquals(120, cell.getTranslateX(), 0.01);
			CommentTableRow<?> row = (CommentTableRow<?>) ((LockedTableCell<?, ?>) cell).getTableRow();
			assertEquals(120, row.getSelectedRowContent().getTranslateX(), 0.01);
			assertEquals("Follow up in 6 months", ((EditableLabel) row.getSelectedRowContent()).getText());
		});
		// cells the table throws away on a refresh are not kept by the scroll bar
		java.lang.ref.WeakReference<Node> old = FxSupport.onFx(() -> new java.lang.ref.WeakReference<>(stage.getScene().getRoot().lookupAll(".table-cell").stream()
				.filter(LockedTableCell.class::isInstance).findFirst().orElseThrow()));
		// Refresh makes the table drop its cells; garbage collection is then requested up to 20
		// times, 100 ms apart, until the weak reference clears.
		FxSupport.run(() -> ((TableView<?>) stage.getScene().lookup(".table-view")).refresh());
		Thread.sleep(500);
		for (int i = 0; i < 20 && old.get() != null; i++) {
			System.gc();
			Thread.sleep(100);
		}
		assertNull(old.get());
		FxSupport.run(stage::close);
	}

	@Test
	void reportComboIconsAndReportRules() throws Exception {
		List<LoadedReport> reports = new ArrayList<>();
		for (String[] r : new String[][] { { "v1", "sig", "pem", "saved", "2026-12-17" }, { "v1", "", "", "saved", "2026-12-18" }, { "v0", "", "", "temporary and unsaved", "" } })
			reports.add(new LoadedReport(new HashMap<>(Map.of("version", r[0], "certSignature", r[1], "certPem", r[2], "status", r[3], "created", r[4], "writer", "doctor1", "report", "same"))));
		FxSupport.run(() -> {
			// Icons by index: signed with a certificate, saved without a certificate, and not
			// saved.
			String[] icons = { "report_cert_16.png", "report_nocert_16.png", "report_16.png" };
			for (int i = 0; i < 3; i++) {
				ReportComboCell cell = new ReportComboCell();
				cell.updateItem(reports.get(i), false);
				assertTrue(((ImageView) cell.getGraphic()).getImage().getUrl().endsWith(icons[i]));
				if (i == 2)
					assertEquals(" (unsaved)", cell.getText());
			}
		});
		// compareTo ranks the later creation before the earlier one, and an undated report before
		// a dated one.
		assertTrue(reports.get(0).compareTo(reports.get(1)) > 0, "newer first");
		assertTrue(reports.get(2).compareTo(reports.get(0)) < 0, "undated first");
		// Reports 0 and 1 differ in their signature, certificate and creation fields: isSameReport
		// still matches them, while equals does not.
		assertTrue(reports.get(0).isSameReport(reports.get(1)));
		assertFalse(reports.get(0).equals(reports.get(1)));
		LoadedReport unsaved = new LoadedReport(new HashMap<>(Map.of("version", "v1", "certSignature", "sig", "certPem", "pem", "status", "temporary and unsaved", "created", "2026-12-17", "writer", "doctor1", "report", "same")));
		// This report differs from report 0 only in status, so status takes no part in equals or
		// in the hash.
		assertEquals(reports.get(0), unsaved);
		assertEquals(1, new java.util.HashSet<>(List.of(reports.get(0), unsaved)).size(), "equal reports hash alike");

		RMItem root = new RMItem(RMItem.Type.CONTAINER, "root");
		RMItem blank = new RMItem(RMItem.Type.CONTEXT, "blank");
		// getText returns the empty placeholder for an item that has no text.
		blank.empty.set("none");
		root.addChild(blank);
		// isValid(false) ignores placeholders; with true a visible placeholder counts, but hiding
		// the item makes the tree invalid again.
		assertFalse(root.isValid(false));
		assertTrue(root.isValid(true), "a placeholder counts when empty strings are shown");
		assertEquals("none", blank.getText());
		blank.visible.set(false);
		assertFalse(root.isValid(true));
		assertEquals(blank, root.find("blank"));
	}
}
