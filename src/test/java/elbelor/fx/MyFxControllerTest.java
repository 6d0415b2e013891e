/*
 * Loads controllers from FXML files stored next to this test class through MyFxController.create
 * and MyFxSceneController.create. It checks that fields are injected before initialize runs, that
 * stage and owner are kept, that instance numbers count up, and that a missing file yields null.
 * The scene variant is also checked to show its stage with the requested size, one stylesheet and
 * the controller's root.
 */
package elbelor.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import elbelor.FxSupport;

class MyFxControllerTest {
	/**
	 * label is injected from Sample.fxml before initialize, so its text can already be captured
	 * there.
	 */
	public static class SampleController extends MyFxController {
		@FXML Label label;
		String seenAtInitialize;

		@Override
		public void initialize(URL location, ResourceBundle resources) {
			seenAtInitialize = label.getText();
		}

		@Override
		public void afterInit() {}
	}

	public static class SampleSceneController extends MyFxSceneController {
		@Override
		public void initialize(URL location, ResourceBundle resources) {}
	}

	@Test
	void controllersLoadFromTheirViewsAndAreNumbered() throws Exception {
		FxSupport.start();
		FxSupport.run(() -> {
			Stage stage = new Stage();
			// The cast only succeeds if create built a SampleController from Sample.fxml.
			SampleController first = (SampleController) MyFxController.create(MyFxControllerTest.class.getResource("Sample.fxml"), stage, null);
			SampleController second = (SampleController) MyFxController.create(MyFxControllerTest.class.getResource("Sample.fxml"), stage, first);
			assertEquals("sample", first.seenAtInitialize);
			assertSame(stage, first.getStage());
			assertSame(first, second.getOwnerController());
			// Controllers created one after the other get numbers that differ by one.
			assertEquals(first.getInstanceNo() + 1, second.getInstanceNo());
			// A file that cannot be loaded makes create return null rather than throw.
			assertNull(MyFxController.create(new URL("file:/no/such.fxml"), stage, null));

			Stage dialog = new Stage();
			// With these arguments the dialog ends up showing a 320-wide scene with one
			// stylesheet, and the controller's root as that scene's root.
			MyFxSceneController scene = MyFxSceneController.create(MyFxControllerTest.class.getResource("SampleScene.fxml"), dialog, 320, 200,
					MyFxControllerTest.class.getResource("Sample.fxml"), true);
			assertTrue(scene instanceof SampleSceneController);
			assertTrue(dialog.isShowing());
			assertEquals(320, dialog.getScene().getWidth(), 0.5);
			assertEquals(1, dialog.getScene().getStylesheets().size());
			assertSame(scene.getRoot(), dialog.getScene().getRoot());
			dialog.close();
		});
	}
}
