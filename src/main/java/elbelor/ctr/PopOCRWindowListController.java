/*
 * Shows a popup listing capturable programs or camera devices and starts OCR area setup for the
 * one the user picks. setProcessList fills the ListView with index strings and makes one Select
 * button per entry. The cell factory turns each index back into a numbered row that shows the
 * entry split on "/Medical/". buttonEvent reads the index from the button id, captures the window
 * or camera, and passes the image to OCREngine.setCaptureArea, or shows an error alert if the
 * capture fails. In every case it then closes the popup. Entries take the form
 * program/Medical/process, and setProcessList must run before rows are drawn.
 */
package elbelor.ctr;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

import elbelor.etc.Pair;
import elbelor.fx.MyFxSceneController;
import elbelor.jna.WindowTools;
import elbelor.ocr.OCREngine;
import elbelor.util.EtcUtil;
import elbelor.util.VideoUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopOCRWindowListController extends MyFxSceneController {
	protected static Logger log = LoggerFactory.getLogger(PopOCRWindowListController.class); 
	@FXML
	private ListView<String> processListView;  // 프로그램 목록
	@FXML
	private AnchorPane pgListWindow;
	
	/**
	 * Holds entries of the form program/Medical/process, in the same order as selectButtons and
	 * the list's index strings.
	 */
	private List<String> processList = new ArrayList<String>();
	/**
	 * Each button is made once per entry and reused whenever a cell redraws that index.
	 */
	private List<Button> selectButtons = new ArrayList<Button>();
	
	private Stage mainStage = null; 
	
	public void setMainStage(Stage mainStage) {
		this.mainStage = mainStage;
	}
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// 각 항목은 processList 의 index 문자열이며, 번호 / 프로그램명 / 선택 버튼으로 표시함
		processListView.setCellFactory(listView -> new ListCell<String>() {
			@Override
			public void updateItem(String name, boolean empty) {
				super.updateItem(name, empty);
				if(!empty) {
					// The item string is an index into processList and selectButtons, both filled by
					// setProcessList.
					int index = Integer.parseInt(name);
					Label listNum = new Label(Integer.toString(index + 1) + ". ");
					// For example, "Viewer/Medical/win1" is shown as "Viewer ~ win1". An entry
					// without the separator is shown whole.
					String[] programName = processList.get(index).split("/Medical/");

					StringJoiner sj = new StringJoiner(" ~ ");
					for(int n=0; n<programName.length; n++) {
						sj.add(programName[n]);
					}
					Label processName = new Label(sj.toString());
					listNum.setPrefWidth(40);
					processName.setPrefWidth(170);
					processName.setMaxWidth(Double.MAX_VALUE);
					processName.setWrapText(true);
					
					Button processOnBtn = selectButtons.get(index);
					
					// The handler is set again on each redraw, and each time it replaces the
					// previous one.
					processOnBtn.setOnAction(event -> {
				        Button btn = (Button) event.getSource();
				        buttonEvent(btn);
				    });
					HBox hbox = new HBox(listNum, processName, processOnBtn);
					HBox.setHgrow(processName, Priority.ALWAYS);
					setGraphic(hbox);
				}else {
					// A reused cell that becomes empty gets a blank graphic instead of keeping the
					// row it showed before.
					HBox hbox = new HBox();
					setGraphic(hbox);
				}
			}
		});
	}
	
	// 선택 버튼 클릭 시: 해당 프로그램(또는 카메라)을 캡처하여 OCR 영역 설정으로 넘김
	public void buttonEvent(Button btn) {
		// The id holds the entry's index, as set in setProcessList.
		int btnId = Integer.parseInt(btn.getId());
		String processStr = processList.get(btnId);
		
		String program = processStr.split("/Medical/")[0];
		// Index [1] requires the separator to be present in the entry.
		String process = processStr.split("/Medical/")[1];
		
		BufferedImage winImg = null;
		String strType = "";
		
		// A process part starting with "CAMERA_DEVICE" selects camera capture with the program
		// part. Any other value captures a window.
		if(process.startsWith("CAMERA_DEVICE")) {
			VideoUtil videoutil = new VideoUtil();
			winImg = videoutil.captureCamera(program, null);
			strType = "camera";
		}else {
			Pair<BufferedImage, String> captureResult = WindowTools.capture(program, process);
            // A null pair, or a null image inside it, leads to the error alert below.
            if (captureResult != null) {
                winImg = captureResult.getK();
                strType = captureResult.getV();
            }
		}
		
		if(winImg != null) {
			// mainStage is whatever setMainStage stored, and null if it was never called.
			OCREngine.setCaptureArea(winImg, strType, program, process , mainStage);
		}else {
			Alert captureError = new Alert(Alert.AlertType.ERROR);
			if(EtcUtil.getOwner() != null) {
				captureError.initOwner(EtcUtil.getOwner());
			}
			captureError.setResizable(true);
			captureError.setTitle("OCR Patient's ID Error");
			captureError.setHeaderText("[PID OCR] Failed capture window");
			captureError.setContentText("Can't capture program: " + process);
			
			captureError.getButtonTypes().clear();
			captureError.getButtonTypes().add(ButtonType.OK);
			
			captureError.showAndWait();
		}
		// 선택 화면 닫음
		Stage stage = (Stage) btn.getScene().getWindow();
		stage.close();
	}
	
	public void setProcessList(List<String> list) {
		List<String> listItems = processListView.getItems();
		// For 3 entries, the items are "0", "1" and "2", and the buttons carry the matching ids.
		for(int i=0 ; i<list.size(); i++) {
			String strKeyName = Integer.toString(i);
			listItems.add(strKeyName);
			Button btn = new Button();
			btn.setId(Integer.toString(i));  // 버튼 id 로 processList 의 index 를 저장
			btn.setText("Select");
			selectButtons.add(btn);
		}
		processList = list;
	}
}
