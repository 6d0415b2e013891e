/*
 * Opens the example's three settings dialogs (AI result display mode, diagnosis thresholds and
 * comment templates) and drives their controls on the FX thread. Each test checks both the values
 * held in Config and the text of config.json written under the temporary working folder. setUp
 * must run before any test, because it points user.dir at tmp/cwd before the first
 * Config.getInstance() call, which is where savedFile looks for the file. All three tests share
 * one Config and one host stage, so keys set in one test stay set for the others.
 */
package elbelor.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.Example;
import elbelor.FxSupport;
import elbelor.cmn.Config;
import elbelor.ctr.CommentWriteController.BusOrAbus;

/** The settings dialogs opened as the example opens them, with config.json in a temporary folder. */
class SettingsDialogsTest {
	@TempDir
	static Path tmp;
	static Config cfg;
	static Stage host;

	@BeforeAll
	static void setUp() throws Exception {
		// This must come before Config.getInstance(), so that config.json is written inside the
		// temporary folder and not in the real working directory.
		System.setProperty("user.dir", tmp.resolve("cwd").toString());
		cfg = Config.getInstance();
		FxSupport.start();
		// The Stage has to be built on the FX thread; it is the owner window passed to every
		// dialog opened below.
		host = FxSupport.onFx(Stage::new);
	}

	/**
	 * Reads config.json as written to disk, so a test can prove that a change was saved and not
	 * only held in memory.
	 */
	static String savedFile() throws Exception {
		return Files.readString(tmp.resolve("cwd\\config.json"));
	}

	static void click(Node node) {
		// Fires a synthesized single primary-button click at (0,0) straight at the node, with no
		// modifier keys. It is used for the delete and submit buttons, which the test reaches
		// through mouse clicks rather than fire().
		node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
	}

	@Test
	void displayModeShowsTheStoredModeAndApplySavesIt() throws Exception {
		FxSupport.run(() -> {
			// A stored mode that matches none of the three items falls back to "BI-RADS" in the
			// combo box, as the next assertions check.
			cfg.setString("bus/diagnosis/displaymode", "no such mode");
			PopSetAiResultDisplayModeController ctr = (PopSetAiResultDisplayModeController) Example.openSettings(host, "displaymode");
			assertEquals(List.of("Malignancy", "BI-RADS", "Benign / Malignant"), ctr.fxModeComboBox.getItems());
			assertEquals("BI-RADS", ctr.fxModeComboBox.getValue());

			cfg.setString("bus/diagnosis/displaymode", "Malignancy");
			ctr = (PopSetAiResultDisplayModeController) Example.openSettings(host, "displaymode");
			assertEquals("Malignancy", ctr.fxModeComboBox.getValue());
			// The stage is shown first so that Apply-and-close has a showing window to close;
			// isShowing being false afterwards proves that it closed.
			ctr.getStage().show();
			ctr.fxModeComboBox.setValue("Benign / Malignant");
			ctr.fxApplyAndCloseBtn.fire();
			assertFalse(ctr.getStage().isShowing());
		});
		// After run returns, the chosen mode is in config.json, so applying the dialog also writes
		// the file.
		assertTrue(savedFile().contains("\"value\": \"Benign / Malignant\""));
	}

	@Test
	void thresholdsKeepTheirOrderAndSaveBySection() throws Exception {
		FxSupport.run(() -> {
			cfg.setString("bus/diagnosis/birads/C4A", "0.03");
			PopSetThresholdsController ctr = (PopSetThresholdsController) Example.openSettings(host, "thresholds");
			ctr.getStage().show();
			// The test sets only C4A (0.03); the dialog shows 0.95 for C5 and "0.3" for ovality
			// from what the config already holds.
			assertEquals(0.03, ctr.C4A.getValue(), 1e-9);
			assertEquals(0.95, ctr.C5.getValue(), 1e-9);
			assertEquals("0.3", ctr.fxOvalityTextField.getText());

			// Raising C4A to 0.2 would put it above 4B, so the dialog reverts it to 0.03.
			// Likewise, isoechoic at 1.0 would fall below hypoechoic and is put back to 1.5.
			ctr.C4A.getValueFactory().setValue(0.2);
			assertEquals(0.03, ctr.C4A.getValue(), 1e-9, "4A above 4B is undone");
			ctr.fxIsoEchoic.getValueFactory().setValue(1.0);
			assertEquals(1.5, ctr.fxIsoEchoic.getValue(), 1e-9, "isoechoic below hypoechoic is undone");
			ctr.C4A.getValueFactory().setValue(0.07);
			ctr.fxAnEchoic.getValueFactory().setValue(0.6);
			// Each section has its own save button: the BI-RADS save stores C4A as "0.07", while
			// the anechoic change to 0.6 is not saved and config keeps "0.5".
			ctr.fxBiRadsSaveBtn.fire();
			assertEquals("0.07", cfg.getString("bus/diagnosis/birads/C4A"));
			assertEquals("0.5", cfg.getString("bus/diagnosis/echopattern/anechoic"), "other sections are not saved");

			// Default puts C4A back to 0.02 in the dialog.
			ctr.fxBiRadsDefaultBtn.fire();
			assertEquals(0.02, ctr.C4A.getValue(), 1e-9);
			// A fractional count such as "2.5" is stored as digits only, so the next open can read
			// it as an integer. The test checks the \d+ form, not the exact number.
			ctr.fxLobulateCountTextField.setText("2.5");
			ctr.fxMarginSaveBtn.fire();
			assertTrue(cfg.getString("bus/diagnosis/margin/lobulatecount").matches("\\d+"), "a count the next open can read");
			ctr.fxCloseBtn.fire();
			// Reopening the thresholds settings does not bring back the stage of the controller
			// that was just closed.
			Example.openSettings(host, "thresholds");
			assertFalse(ctr.getStage().isShowing());
		});
		// The saved C4A of 0.07 reached the file on disk.
		assertTrue(savedFile().contains("\"value\": \"0.07\""));
	}

	@Test
	void commentTemplatesLoadEditAndSave() throws Exception {
		FxSupport.run(() -> {
			// Templates are stored as one string joined by "//". Loading drops the repeated "a",
			// the blank "  " and the empty leading and trailing entries, which gives a,b,c and
			// x,y.
			cfg.setString("bus/reportdata/commenttemplete", "a//b//a//  //c//");
			cfg.setString("bus/reportdata/breasttemplete", "//x//y");
			// openComments returns the dialog Stage and keeps the controller in the stage's user
			// data.
			Stage dialog = Example.openComments(host, BusOrAbus.bus);
			dialog.show();
			CommentWriteController ctr = (CommentWriteController) dialog.getUserData();
			assertEquals(List.of("a", "b", "c"), ctr.comment_listView.getItems());
			assertEquals(List.of("x", "y"), ctr.breast_listView.getItems());

			// The first press appends a prompt as the fourth item. A second press without editing
			// it adds nothing (the size stays 4) and turns the system message red.
			Node add = dialog.getScene().lookup("#add_comment_btn");
			((javafx.scene.control.Button) add).fire();
			assertEquals("comment preset을 입력해 주세요.", ctr.comment_listView.getItems().get(3));
			((javafx.scene.control.Button) add).fire();
			assertEquals(4, ctr.comment_listView.getItems().size());
			assertTrue(((javafx.scene.control.Label) dialog.getScene().lookup("#systemMessage")).getStyle().contains("red"));

			// Commits "d" as the edit of index 3, replacing the prompt, just as an in-place
			// ListView edit would.
			ctr.comment_listView.fireEvent(new ListView.EditEvent<>(ctr.comment_listView, ListView.editCommitEvent(), "d", 3));
			ctr.comment_listView.getSelectionModel().select("b");
			// Deleting the selected "b" saves at once, with "//" after every item, so three items
			// give "a//c//d//".
			click(dialog.getScene().lookup("#delete_comment_btn"));
			assertEquals(List.of("a", "c", "d"), ctr.comment_listView.getItems());
			assertEquals("a//c//d//", cfg.getString("bus/reportdata/commenttemplete"), "a delete is saved at once");
			// focusedNode picks which list the delete button acts on. With the breast list chosen
			// and nothing selected, its items stay the same, and the stored string is now the
			// normalized "x//y//".
			ctr.focusedNode = "breast";
			ctr.breast_listView.getSelectionModel().clearSelection();
			click(dialog.getScene().lookup("#delete_comment_btn"));
			assertEquals(List.of("x", "y"), ctr.breast_listView.getItems(), "a delete with nothing selected keeps the list");
			assertEquals("x//y//", cfg.getString("bus/reportdata/breasttemplete"));

			// Submit closes the dialog and stores its position as "x,y". Here x is set to 100, and
			// 35 is the y the dialog was placed at.
			dialog.setX(100);
			click(dialog.getScene().lookup("#submit_btn"));
			assertFalse(dialog.isShowing());
			assertEquals("100,35", cfg.getString("bus/position/commentdialogposition"));

			// The abus dialog reads and writes its own abus3d key, so submitting "z" leaves the
			// bus comment templates as they were.
			Stage abus = Example.openComments(host, BusOrAbus.abus);
			CommentWriteController abusCtr = (CommentWriteController) abus.getUserData();
			abusCtr.comment_listView.getItems().add("z");
			click(abus.getScene().lookup("#submit_btn"));
			assertEquals("z//", cfg.getString("abus3d/reportdata/commenttemplete"));
			assertEquals("a//c//d//", cfg.getString("bus/reportdata/commenttemplete"));
		});
		assertTrue(savedFile().contains("\"value\": \"z//\""));
	}
}
