/*
 * Shows MyFxAlert's timed message and warning boxes, its error box, toast and confirm box on a
 * real FX toolkit. Open dialogs are found by scanning every showing window for a DialogPane root.
 * A host stage is shown first, and the first box is checked to have it as owner. The timed boxes
 * close themselves when their count runs out, while the error and confirm boxes are closed by
 * firing their buttons.
 */
package elbelor.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import elbelor.FxSupport;

class MyFxAlertTest {
	static Stage host;

	@BeforeAll
	static void hostWindow() throws Exception {
		FxSupport.start();
		// The host is shown, not just built; the owner of the first box is compared with it below.
		host = FxSupport.onFx(() -> {
			Stage s = new Stage();
			s.setScene(new Scene(new StackPane(), 400, 300));
			s.show();
			return s;
		});
	}

	/**
	 * Runs on the FX thread, which owns the window list and scene graph. Only showing windows
	 * count, so a box that has closed drops out of the list.
	 */
	static List<DialogPane> dialogs() throws Exception {
		return FxSupport.onFx(() -> Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
				.filter(DialogPane.class::isInstance).map(DialogPane.class::cast).collect(Collectors.toList()));
	}

	@Test
	void boxesShowCountDownAndClose() throws Exception {
		FxSupport.run(() -> {
			// The second argument is the countdown; the 2.5 s sleep below gives both one-second
			// boxes time to close.
			MyFxAlert.showMsgBox("hello", 1);
			MyFxAlert.showWarningBox("careful", 1);
		});
		List<DialogPane> shown = dialogs();
		assertEquals(2, shown.size());
		assertEquals(host, FxSupport.onFx(() -> ((Stage) shown.get(0).getScene().getWindow()).getOwner()));
		Thread.sleep(2500);
		assertTrue(dialogs().isEmpty(), "the countdown closes them");

		// Posted with runLater and not waited for, because the box stays up until its OK button is
		// fired a few lines below.
		Platform.runLater(() -> MyFxAlert.showErrBox("broken"));
		DialogPane err = FxSupport.awaitDialog();
		assertEquals("broken", err.getContentText());
		FxSupport.run(() -> ((Button) err.lookupButton(ButtonType.OK)).fire());

		FxSupport.run(() -> MyFxAlert.showToast("saved", 1, Pos.BOTTOM_CENTER));
		// The toast is found as any showing window whose first node with the .label style class
		// reads "saved".
		assertTrue(FxSupport.onFx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene().getRoot().lookup(".label") instanceof Label
				&& "saved".equals(((Label) w.getScene().getRoot().lookup(".label")).getText()))));
	}

	@Test
	void confirmReturnsTheButtonPressed() throws Exception {
		// showConfirmBox does not return until a button is pressed, so it runs through runLater
		// and hands its answer to the future. OK gives true and Cancel gives false.
		for (ButtonType pressed : List.of(ButtonType.OK, ButtonType.CANCEL)) {
			CompletableFuture<Boolean> answer = new CompletableFuture<>();
			Platform.runLater(() -> answer.complete(MyFxAlert.showConfirmBox("Delete", "Delete the report?")));
			DialogPane confirm = FxSupport.awaitDialog();
			FxSupport.run(() -> ((Button) confirm.lookupButton(pressed)).fire());
			assertEquals(pressed == ButtonType.OK, answer.get(10, TimeUnit.SECONDS));
		}
		// Once both answers are in, no dialog is left showing.
		assertFalse(dialogs().stream().anyMatch(d -> true));
	}
}
