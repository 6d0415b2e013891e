package elbelor;

import java.io.IOException;
import java.util.List;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import elbelor.cmn.Config;
import elbelor.ctr.CommentWriteController;
import elbelor.ctr.CommentWriteController.BusOrAbus;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;

/**
 * The library's example: opens the dialog or control named by its argument with the real classes,
 * doing the host viewer's part (owner stage, user, study) and no more.
 * Entries: msgbox, toast, displaymode, thresholds, comments [abus3d].
 */
public class Example extends Application {
	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) throws IOException {
		// the host's main window, owner of every dialog
		stage.setTitle("elbelor example");
		stage.setScene(new Scene(new StackPane(new Label("Host viewer")), 800, 600));
		stage.show();

		List<String> args = getParameters().getRaw();
		String entry = args.isEmpty() ? "msgbox" : args.get(0);
		switch (entry) {
		case "toast":
			MyFxAlert.showToast("Report saved", 5, Pos.BOTTOM_CENTER);
			break;
		case "displaymode":
		case "thresholds":
			openSettings(stage, entry).getStage().show();
			break;
		case "comments":
			openComments(stage, args.size() > 1 && args.get(1).equals("abus3d") ? BusOrAbus.abus : BusOrAbus.bus).show();
			break;
		default:
			MyFxAlert.showMsgBox("Welcome to the breast ultrasound viewer.", MyFxAlert.NORMAL_WAIT);
		}
	}

	/** The AI result display mode ("displaymode") or the diagnosis thresholds ("thresholds") dialog, not yet shown. */
	public static MyFxSceneController openSettings(Stage owner, String entry) {
		boolean thresholds = entry.equals("thresholds");
		Stage dialog = new Stage();
		dialog.initOwner(owner);
		dialog.setTitle(thresholds ? "Diagnosis thresholds" : "AI result display mode");
		return MyFxSceneController.create(Example.class.getResource(thresholds ? "/elbelor/vw/PopSetThresholds.fxml" : "/elbelor/vw/PopSetAiResultDisplayMode.fxml"),
				dialog, thresholds ? 560 : 300, thresholds ? 720 : 160, null, false);
	}

	/**
	 * The comment templates dialog for bus or abus3d, not yet shown: its lists loaded from the
	 * settings, placed at the saved position, which is saved again when it closes.
	 */
	public static Stage openComments(Stage owner, BusOrAbus mode) throws IOException {
		FXMLLoader loader = new FXMLLoader(Example.class.getResource("/elbelor/vw/CommentWrite.fxml"));
		loader.setControllerFactory(type -> new CommentWriteController() {
			{
				busOrAbus = mode;
			}
		});
		Parent root = loader.load();
		CommentWriteController ctr = loader.getController();
		ctr.setList();

		Stage dialog = new Stage(StageStyle.UNDECORATED);
		dialog.initOwner(owner);
		dialog.setScene(new Scene(root));
		dialog.setUserData(ctr);
		String[] xy = Config.getInstance().getString((mode == BusOrAbus.bus ? "bus" : "abus3d") + "/position/commentdialogposition", "0,0").split(",");
		dialog.setX(Double.parseDouble(xy[0].trim()));
		dialog.setY(Double.parseDouble(xy[1].trim()));
		dialog.setOnHidden(e -> ctr.commentWindowPoint((int) dialog.getX() + "," + (int) dialog.getY(), mode));
		return dialog;
	}
}
