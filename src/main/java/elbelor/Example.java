package elbelor;

import javafx.application.Application;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import elbelor.fx.MyFxAlert;

/**
 * The library's example: opens the dialog or control named by its argument with the real classes,
 * doing the host viewer's part (the owner stage) and no more.
 * Run: java -cp "target/busreceiver-1.0.0.jar:target/lib/*" elbelor.Example msgbox|toast
 */
public class Example extends Application {
	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) {
		// the host's main window, owner of every dialog
		stage.setTitle("elbelor example");
		stage.setScene(new Scene(new StackPane(new Label("Host viewer")), 800, 600));
		stage.show();

		String entry = getParameters().getRaw().isEmpty() ? "msgbox" : getParameters().getRaw().get(0);
		switch (entry) {
		case "toast":
			MyFxAlert.showToast("Report saved", 5, Pos.BOTTOM_CENTER);
			break;
		default:
			MyFxAlert.showMsgBox("Welcome to the breast ultrasound viewer.", MyFxAlert.NORMAL_WAIT);
		}
	}
}
