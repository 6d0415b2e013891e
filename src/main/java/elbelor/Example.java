package elbelor;

import java.io.File;
import java.io.IOException;
import java.util.List;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import com.github.sarxos.webcam.Webcam;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.ctr.CommentWriteController;
import elbelor.ctr.CommentWriteController.BusOrAbus;
import elbelor.ctr.PopDcmSendCdImportedController;
import elbelor.ctr.PopDcmSendController;
import elbelor.dcm.DcmDataSet;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.SeriesImageModel;
import elbelor.mod.StudyModel;
import elbelor.mod.UserModel;
import elbelor.ocr.OCREngine;
import elbelor.rpt.BaseReportMaker;
import elbelor.rpt.CommentTableRow;
import elbelor.rpt.EditableArea;
import elbelor.rpt.EditableLabel;
import elbelor.rpt.LoadedReport;
import elbelor.rpt.LockedTableCell;
import elbelor.rpt.MassBaseModel;
import elbelor.rpt.PreviewPDFModel;
import elbelor.rpt.RMItem;
import elbelor.rpt.ReportComboCell;
import elbelor.rpt.ShapeCategory;
import elbelor.rpt.TissueWindow;
import elbelor.vtk.MyFxVtkPane;
import standin.camera.ImageFileDriver;
import vtk.vtkActor;
import vtk.vtkCubeSource;
import vtk.vtkOutlineSource;
import vtk.vtkPolyDataAlgorithm;
import vtk.vtkPolyDataMapper;
import vtk.vtkSphereSource;

/**
 * The library's example: opens the dialog or control named by its argument with the real classes,
 * doing the host viewer's part (owner stage, user, study) and no more.
 * Entries: msgbox, toast, displaymode, thresholds, comments [abus3d], dcmsend FILE..., dcmsend-cd FILE...,
 * report, pdf FILE, ocr (with -Delbelor.camera.image=FILE a virtual camera shows that image), vtk.
 */
public class Example extends Application {
	public static void main(String[] args) {
		// Swing embedded in JavaFX (the 3D pane's VTK canvas) runs on the JavaFX thread: VTK's X
		// error handler and the GTK window system's can't be set from two threads at once.
		System.setProperty("javafx.embed.singleThread", "true");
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
		case "dcmsend":
		case "dcmsend-cd":
			openDcmSend(stage, entry.equals("dcmsend-cd"), new UserModel(System.getProperty("user.name"), ""), studyOf(args.subList(1, args.size()))).getStage().show();
			break;
		case "report":
			stage.setScene(new Scene(reportControls(), 900, 600));
			break;
		case "pdf":
			stage.setScene(new Scene(new ScrollPane(pdfPages(args.get(1))), 900, 700));
			break;
		case "ocr":
			stage.setScene(new Scene(ocrControls(stage), 500, 200));
			break;
		case "vtk":
			MyFxVtkPane pane = vtkScene();
			stage.setScene(new Scene(pane, 1080, 720)); // the pane's canvas size, which mouse positions reach unscaled
			pane.renderStart();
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
	 * The host's OCR buttons: one picks the window or camera and the capture area, the other reads
	 * the patient ID there (its context menu previews the capture).
	 */
	public static Parent ocrControls(Stage owner) {
		String cameraImage = System.getProperty("elbelor.camera.image");
		if (cameraImage != null)
			Webcam.setDriver(new ImageFileDriver(cameraImage));
		Label patientId = new Label();
		Button pick = new Button("OCR Patient ID");
		pick.setOnAction(e -> OCREngine.setOCRWindow(owner));
		Button search = new Button("OCR Search");
		OCREngine.setOCRContextMenu(search);
		search.setOnAction(e -> new Thread(() -> {
			String text = OCREngine.doOCR4Search(System.getProperty("user.name"));
			Platform.runLater(() -> patientId.setText("Patient ID: " + text));
		}).start());
		return new VBox(10, new HBox(10, pick, search), patientId);
	}

	/** The 3D pane with a sphere and a cube to pick, as the host's 3D view holds its lesions. */
	public static MyFxVtkPane vtkScene() {
		MyFxVtkPane pane = new MyFxVtkPane();
		vtkSphereSource sphere = new vtkSphereSource();
		sphere.SetCenter(-15, 0, 0);
		sphere.SetRadius(10);
		sphere.SetThetaResolution(32);
		sphere.SetPhiResolution(32);
		vtkCubeSource cube = new vtkCubeSource();
		cube.SetCenter(15, 0, 0);
		cube.SetXLength(16);
		cube.SetYLength(16);
		cube.SetZLength(16);
		for (vtkPolyDataAlgorithm source : new vtkPolyDataAlgorithm[] { sphere, cube }) {
			vtkPolyDataMapper mapper = new vtkPolyDataMapper();
			mapper.SetInputConnection(source.GetOutputPort());
			vtkActor actor = new vtkActor();
			actor.SetMapper(mapper);
			actor.GetProperty().SetColor(0.9, 0.8, 0.6);
			pane.addActor(actor);
		}
		// the scene's frame, which the camera directions fit the view to
		vtkOutlineSource frame = new vtkOutlineSource();
		frame.SetBounds(-30, 30, -15, 15, -15, 15);
		vtkPolyDataMapper frameMapper = new vtkPolyDataMapper();
		frameMapper.SetInputConnection(frame.GetOutputPort());
		vtkActor frameActor = new vtkActor();
		frameActor.SetMapper(frameMapper);
		pane.addMainActor(frameActor);
		return pane;
	}

	/** The first-page thumbnail and every page of a PDF report, as the host's preview shows them. */
	public static VBox pdfPages(String file) {
		PreviewPDFModel pdf = new PreviewPDFModel(file);
		VBox pages = new VBox(10, new ImageView(SwingFXUtils.toFXImage(pdf.getFirstpageBufferedImage(), null)));
		for (int page = 0; page < pdf.numPages(); page++)
			pages.getChildren().add(pdf.getImageViewer(page, 1));
		pdf.close();
		return pages;
	}

	/**
	 * The report controls as a report view holds them: AI result badges, a report text edited
	 * through its report maker, a comment label, the surrounding tissue popup, the report combo and
	 * a mass table whose first column stays pinned and whose rows carry their comment.
	 */
	public static Parent reportControls() {
		RMItem root = new RMItem(RMItem.Type.CONTAINER, "report");
		RMItem finding = new RMItem(RMItem.Type.CONTEXT, "finding");
		finding.text.set("Oval circumscribed parallel mass.");
		root.addChild(finding);
		BaseReportMaker maker = new BaseReportMaker(root);
		EditableArea area = new EditableArea();
		area.setMaxWidth(860); // the width the report view lays the text out at; it wraps against it
		area.setOriginalText(finding.getText());
		area.setUserData("finding");
		area.setReportMaker(maker);
		area.setEditable(true);
		maker.needUpdate.addListener((o, was, now) -> {
			if (now) {
				area.setOriginalText(finding.getText());
				maker.needUpdate.set(false);
			}
		});

		Button tissue = new Button("Surrounding tissue");
		tissue.setOnAction(e -> {
			try {
				FXMLLoader loader = TissueWindow.CreateTissueWindowLoader();
				Stage popup = new Stage(StageStyle.UNDECORATED);
				popup.setScene(new Scene(loader.load()));
				TissueWindow window = loader.getController();
				window.setTissue(Enums.convertSurroundingTissue(String.valueOf(tissue.getUserData())));
				popup.setOnHidden(h -> tissue.setUserData(Enums.convertSurroundingTissue(window.getTissue())));
				popup.show();
				window.afterInit();
			} catch (IOException ex) {
				MyFxAlert.showErrBox(ex.getMessage());
			}
		});

		ComboBox<LoadedReport> reports = new ComboBox<>();
		reports.setCellFactory(list -> new ReportComboCell());
		reports.setButtonCell(new ReportComboCell());
		for (String[] r : new String[][] { { "v1", "sig", "pem", "saved" }, { "v1", "", "", "saved" }, { "v0", "", "", "temporary and unsaved" } }) {
			HashMap<String, String> map = new HashMap<>(Map.of("version", r[0], "status", r[3], "created", "2026-12-17 10:00", "writer", "doctor1"));
			LoadedReport report = new LoadedReport(map);
			report.setSignature(r[1]);
			report.setPem(r[2]);
			reports.getItems().add(report);
		}
		reports.getSelectionModel().select(0);

		TableView<MassBaseModel> masses = new TableView<>();
		masses.setRowFactory(table -> {
			EditableLabel comment = new EditableLabel(0, 0);
			CommentTableRow<MassBaseModel> row = new CommentTableRow<>(comment);
			row.itemProperty().addListener((o, was, now) -> comment.setText(now == null ? "" : now.getSegmentComment()));
			return row;
		});
		TableColumn<MassBaseModel, String> position = new TableColumn<>("Position");
		position.setId("position");
		position.setCellValueFactory(c -> c.getValue().getPosition());
		position.setCellFactory(c -> new LockedTableCell<>(true));
		masses.getColumns().add(position);
		for (String name : new String[] { "Size", "Shape", "Margin", "Orientation", "Echo pattern", "Posterior", "Calcification", "Vascularity" }) {
			TableColumn<MassBaseModel, String> column = new TableColumn<>(name);
			column.setPrefWidth(140);
			column.setCellValueFactory(c -> new SimpleStringProperty(name.equals("Size") ? c.getValue().getSizeAsMm_UserDefined().get() : name));
			masses.getColumns().add(column);
		}
		MassBaseModel mass = new MassBaseModel();
		mass.setPosition(new SimpleStringProperty("R10-3"));
		mass.setSegmentComment("Follow up in 6 months");
		masses.getItems().add(mass);

		HBox badges = new HBox(10, new ShapeCategory(0.62, false), new ShapeCategory(Enums.Category.C4B), tissue, reports);
		return new VBox(10, badges, area, new EditableLabel(0, 0), masses);
	}

	/** A study as the host's study list holds it: the values of its first file, and every file as a local path and a series image. */
	public static StudyModel studyOf(List<String> files) throws IOException {
		StudyModel smo = new StudyModel();
		for (String file : files) {
			Attributes attrs;
			try (DicomInputStream in = new DicomInputStream(new File(file))) {
				attrs = in.readDataset();
			}
			if (smo.getLocalPaths().isEmpty()) {
				smo.setPid(attrs.getString(Tag.PatientID, ""));
				smo.setPnm(attrs.getString(Tag.PatientName, ""));
				smo.setStdinstuid(attrs.getString(Tag.StudyInstanceUID, ""));
				smo.setStddt(attrs.getString(Tag.StudyDate, ""));
				smo.setStdtm(attrs.getString(Tag.StudyTime, ""));
				smo.setModality(attrs.getString(Tag.Modality, ""));
				smo.setBodypart(attrs.getString(Tag.BodyPartExamined, ""));
			}
			smo.getLocalPaths().add(file);
			smo.getSis().getSims().add(new SeriesImageModel(new DcmDataSet(attrs), null));
		}
		smo.setImgcnt(files.size());
		return smo;
	}

	/** The send dialog (cdImported: with tag edits) for the study and user, not yet shown. */
	public static PopDcmSendController openDcmSend(Stage owner, boolean cdImported, UserModel user, StudyModel smo) {
		Stage dialog = new Stage();
		dialog.initOwner(owner);
		dialog.setTitle("Send to PACS");
		PopDcmSendController ctr = (PopDcmSendController) MyFxSceneController.create(
				Example.class.getResource(cdImported ? "/elbelor/vw/PopDcmSendCdImported.fxml" : "/elbelor/vw/PopDcmSend.fxml"), dialog, 520, cdImported ? 560 : 420, null, false);
		ctr.setUser(user);
		ctr.setSmo(smo);
		if (cdImported)
			((PopDcmSendCdImportedController) ctr).setOriginalValues();
		dialog.setOnHidden(e -> ctr.onHidded());
		return ctr;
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
