/*
 * Backs a draggable JavaFX window for editing three lists of preset strings (comment, breast and
 * axilla), which are stored in Config under a "bus" or "abus3d" prefix chosen by busOrAbus.
 * setList loads each list from a "//"-joined config string and then removes duplicates and blanks.
 * The add, delete and edit buttons act on whichever list last took focus, as tracked in
 * focusedNode, and save_properties joins the lists back and writes them. Submit saves and closes,
 * Cancel closes without saving, and Delete saves at once whenever no list holds duplicates.
 */
package elbelor.ctr;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.mod.ReportArchiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentWriteController implements Initializable {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	@FXML
	protected ListView<String> comment_listView;
	@FXML
	protected ListView<String> breast_listView;
	@FXML
	protected ListView<String> axilla_listView;
	@FXML
	private Button add_comment_btn;
	@FXML
	private Button delete_comment_btn;
	@FXML
	private Button edit_comment_btn;
	@FXML
	private Button submit_btn;
	@FXML
	private Button cancel_btn;
	@FXML
	private AnchorPane comment_allpane;
	@FXML
	private Label systemMessage;
	@FXML
	private VBox commentVbox;

	/**
	 * These three lists are what the ListViews display and what save_properties and
	 * templete_update serialize. Their order is the order of the entries in the stored string.
	 */
	protected ObservableList<String> arrayListCommentItems = FXCollections.observableArrayList();
	protected ObservableList<String> arrayListBreastItems = FXCollections.observableArrayList();
	protected ObservableList<String> arrayListAxillaItems = FXCollections.observableArrayList();

	private TextArea txtAddItem = new TextArea();

	/**
	 * setList and the Add button each append one TextArea here for every item they add to the
	 * matching observable list.
	 */
	protected List<TextArea> commentTextareaList = new ArrayList<TextArea>();
	protected List<TextArea> breastTextareaList = new ArrayList<TextArea>();
	protected List<TextArea> axillaTextareaList = new ArrayList<TextArea>();

	/**
	 * Scratch index that each button handler recomputes from the current selection, so it holds no
	 * meaning between clicks.
	 */
	protected Integer selectedIdx;
	protected Integer editIdx = 0;
	/**
	 * Used as a flag rather than an index: 1 means the focused list still holds the Add
	 * placeholder, so Add refuses to insert another one.
	 */
	protected Integer insertIdx = 0;
	private Node editNode;
	/**
	 * Holds "comment", "breast" or "axilla". The focus listeners in initialize set it only when a
	 * list gains focus.
	 */
	protected String focusedNode = "comment";
	protected Target insertMenu;

	private double xOffset = 0;
	private double yOffset = 0;
	private Stage stage = null;

	public ReportArchiver reportArchiver = null;
	public enum Target {
		
		rightBreast, leftBreast, rightAxilla, leftAxilla, comment, rowComment

	}
	/**
	 * Selects the config key prefix: bus maps to "bus" and abus maps to "abus3d".
	 */
	protected BusOrAbus busOrAbus;
	public enum BusOrAbus{
		bus, abus
	}

	
	protected int stageOnChk = 0;

	public void setTextAreaNode(Node node) {
		this.editNode = node;
	}

	public Node getTextAreaNode() {
		return editNode;
	}

	public void setInsertText(Target menu) {
		this.insertMenu = menu;
	}

	// 창을 드래그로 이동하고, 이동 중에는 반투명하게 표시
	private void stageDragableMoveWindow() {
		// Records where the cursor sits inside the window, so the drag handler can keep that same
		// point under the cursor.
		comment_allpane.setOnMousePressed((event) -> {
			xOffset = event.getSceneX();
			yOffset = event.getSceneY();

		});

		comment_allpane.setOnMouseDragged((event) -> {
			stage = (Stage) comment_allpane.getScene().getWindow();
			// Example: pressing at scene (40, 10) and dragging to screen (500, 300) moves the
			// window to (460, 290).
			stage.setX(event.getScreenX() - xOffset);
			stage.setY(event.getScreenY() - yOffset);
			stage.setOpacity(0.8f);
		});

		// DRAG_DONE fires only for drag-and-drop gestures, so the release handler below is what
		// restores full opacity after an ordinary mouse drag.
		comment_allpane.setOnDragDone((event) -> {
			stage = (Stage) comment_allpane.getScene().getWindow();
			stage.setOpacity(1.0f);
		});

		comment_allpane.setOnMouseReleased((event) -> {

			stage = (Stage) comment_allpane.getScene().getWindow();
			stage.setOpacity(1.0f);

		});

	}

	/**
	 * Every item is followed by the separator, so ["a", "b"] is stored as "a//b//". On reload,
	 * String.split drops the trailing empty piece and gives back ["a", "b"].
	 */
	public void save_properties() {
		log.trace("save properties excute");
		String commentTmp = "";
		String breastTmp = "";
		String axillaTmp = "";
		for (int i = 0; i < arrayListCommentItems.size(); i++) {
			String text = arrayListCommentItems.get(i);
			commentTmp = commentTmp + text + "//";
		}
		for (int i = 0; i < arrayListBreastItems.size(); i++) {
			String text = arrayListBreastItems.get(i);
			breastTmp = breastTmp + text + "//";
		}
		for (int i = 0; i < arrayListAxillaItems.size(); i++) {
			String text = arrayListAxillaItems.get(i);
			axillaTmp = axillaTmp + text + "//";
		}

		// An item that itself contains "//" comes back as two items the next time setList splits
		// the string.
		String pluginName = null;

		// If no mode is set, the method returns before any key is written or saved.
		if (busOrAbus == BusOrAbus.bus) {
			pluginName = "bus";
		} else if (busOrAbus == BusOrAbus.abus) {
			pluginName = "abus3d";
		} else {
			log.error("busOrAbus null");
			return;
		}
		// Newlines are removed so each stored value stays on one line; for example, "a\nb" is
		// saved as "ab".
		Config.getInstance().setString(pluginName+"/reportdata/commenttemplete", commentTmp.replaceAll("\n", ""));
		Config.getInstance().setString(pluginName+"/reportdata/breasttemplete", breastTmp.replaceAll("\n", ""));
		Config.getInstance().setString(pluginName+"/reportdata/axillatemplete", axillaTmp.replaceAll("\n", ""));

		// setString alone only updates Config; this Save call is what writes the new values out.
		Config.getInstance().Save(null);

	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		stageDragableMoveWindow();

		txtAddItem.setEditable(true);

		// Focus is only recorded when it is gained, never when it is lost. Clicking a button
		// therefore leaves focusedNode pointing at the last list used, and the button acts on that
		// list.
		comment_listView.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (comment_listView.isFocused()) {
				focusedNode = "comment";
			}
		});
		breast_listView.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (breast_listView.isFocused()) {
				focusedNode = "breast";
			}
		});
		axilla_listView.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (axilla_listView.isFocused()) {
				focusedNode = "axilla";
			}
		});

		// 추가버튼 눌렀을 때 그 포커스 바운드 어디인지에 따라 각각 해당 리스트에 추가해주기__final
		this.add_comment_btn.setOnAction(e -> {
			// Inserted as a new, unedited entry. Because Add looks for this exact text, a list can
			// hold only one of these at a time.
			String placeHolder = "comment preset을 입력해 주세요.";
			log.trace("focusedNode: " + focusedNode);

			// First pass: sets insertIdx to 1 if the focused list already contains the placeholder
			// and to 0 if it does not. An empty list gives 0.
			if ("comment".equals(focusedNode)) {
				if (arrayListCommentItems.size() < 1 || arrayListCommentItems == null) {
					insertIdx = 0;
				}
				for (int i = 0; i < arrayListCommentItems.size(); i++) {
					if (arrayListCommentItems.get(i).equals(placeHolder)) {
						insertIdx = 1;
						break;
					} else
						insertIdx = 0;
				}
				// 중복코멘트 추가시에 대한 예외처리
			} else if ("breast".equals(focusedNode)) {
				if (arrayListBreastItems.size() < 1 || arrayListBreastItems == null) {
					insertIdx = 0;
				}
				for (int i = 0; i < arrayListBreastItems.size(); i++) {
					if (arrayListBreastItems.get(i).equals(placeHolder)) {
						insertIdx = 1;
						break;
					} else
						insertIdx = 0;
				}
			} else if ("axilla".equals(focusedNode)) {
				if (arrayListAxillaItems.size() < 1 || arrayListAxillaItems == null) {
					insertIdx = 0;
				}
				for (int i = 0; i < arrayListAxillaItems.size(); i++) {
					if (arrayListAxillaItems.get(i).equals(placeHolder)) {
						insertIdx = 1;
						break;
					} else
						insertIdx = 0;
				}
			}

			// Second pass: the placeholder goes right after the selected item, or at the end if
			// nothing is selected. Example: with ["a", "b", "c"] and "b" selected, indexOf gives
			// 1, so the list becomes ["a", "b", placeholder, "c"] and index 2 is selected.
			if (insertIdx == 0) {
				if ("comment".equals(focusedNode)) {
					if (comment_listView.getSelectionModel().getSelectedItem() != null) {
						String item = comment_listView.getSelectionModel().getSelectedItem();
						// indexOf finds the first equal entry, so if the selected text appears
						// twice, the insert lands after its first copy.
						selectedIdx = arrayListCommentItems.indexOf(item) + 1;
						// Setting the items to null and back makes the ListView rebuild its cells
						// from the modified list.
						comment_listView.setItems(null);
						TextArea textArea = new TextArea();
						commentTextareaList.add(textArea);
						arrayListCommentItems.add(selectedIdx, placeHolder);
						comment_listView.setItems(arrayListCommentItems);
						comment_listView.getSelectionModel().select(selectedIdx);
					} else {
						selectedIdx = arrayListCommentItems.size();
						comment_listView.setItems(null);
						TextArea textArea = new TextArea();
						commentTextareaList.add(textArea);
						arrayListCommentItems.add(selectedIdx, placeHolder);
						comment_listView.setItems(arrayListCommentItems);
					}
				} else if ("breast".equals(focusedNode)) {
					if (breast_listView.getSelectionModel().getSelectedItem() != null) {
						String item = breast_listView.getSelectionModel().getSelectedItem();
						selectedIdx = arrayListBreastItems.indexOf(item) + 1;
						breast_listView.setItems(null);
						TextArea textArea = new TextArea();
						breastTextareaList.add(textArea);
						arrayListBreastItems.add(selectedIdx, placeHolder);
						breast_listView.setItems(arrayListBreastItems);
						breast_listView.getSelectionModel().select(selectedIdx);
					} else {
						selectedIdx = arrayListBreastItems.size();
						breast_listView.setItems(null);
						TextArea textArea = new TextArea();
						breastTextareaList.add(textArea);
						arrayListBreastItems.add(selectedIdx, placeHolder);
						breast_listView.setItems(arrayListBreastItems);
					}
				}

				else {
					if ("axilla".equals(focusedNode)) {
						if (axilla_listView.getSelectionModel().getSelectedItem() != null) {
							String item = axilla_listView.getSelectionModel().getSelectedItem();
							selectedIdx = arrayListAxillaItems.indexOf(item) + 1;
							axilla_listView.setItems(null);
							TextArea textArea = new TextArea();
							axillaTextareaList.add(textArea);
							arrayListAxillaItems.add(selectedIdx, placeHolder);
							axilla_listView.setItems(arrayListAxillaItems);
							axilla_listView.getSelectionModel().select(selectedIdx);
						} else {
							selectedIdx = arrayListAxillaItems.size();
							axilla_listView.setItems(null);
							TextArea textArea = new TextArea();
							axillaTextareaList.add(textArea);
							arrayListAxillaItems.add(selectedIdx, placeHolder);
							axilla_listView.setItems(arrayListAxillaItems);
						}
					} else {
						if (comment_listView.getSelectionModel().getSelectedItem() != null) {
							String item = comment_listView.getSelectionModel().getSelectedItem();
							selectedIdx = arrayListCommentItems.indexOf(item);
							axilla_listView.setItems(null);
							TextArea textArea = new TextArea();
							commentTextareaList.add(textArea);
							arrayListCommentItems.add(selectedIdx, placeHolder);
							comment_listView.setItems(arrayListCommentItems);
							comment_listView.getSelectionModel().select(selectedIdx);
						} else {
							selectedIdx = arrayListCommentItems.size();
							comment_listView.setItems(null);
							TextArea textArea = new TextArea();
							commentTextareaList.add(textArea);
							arrayListCommentItems.add(selectedIdx, placeHolder);
							comment_listView.setItems(arrayListCommentItems);
						}
					}
				}

				// This marks the placeholder as present right away. The scan in the next click
				// checks again in any case.
				editIdx = 0;
				insertIdx = 1;
			} else if (insertIdx == 1) {

				// A red warning is shown while an uncommitted placeholder exists, and it is
				// cleared after three seconds.
				this.systemMessage.setText("기존에 추가하고 편집되지 않은 comment를 편집해 주세요");

				this.systemMessage.setStyle("-fx-text-fill: red;");
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						try {
							// The scheduled task runs on a pool thread, so the label update is
							// posted to the JavaFX application thread.
							Platform.runLater(() -> {
								systemMessage.setText("");
								systemMessage.setStyle("");
							});
						} catch (Exception ex) {
							log.trace("systemMessage : " + ex.getMessage());
							ex.printStackTrace();
						}
					}
				};
				ScheduledExecutorService service = Executors.newScheduledThreadPool(2);
				service.schedule(runnable, 3000, TimeUnit.MILLISECONDS);
				// By default, shutdown still lets the already-scheduled delayed task run, and
				// after that the pool's threads end.
				service.shutdown();

			}

		});

		// Removes the selected entry from the focused list. It then refreshes the view and
		// reselects whatever index the selection model reports.
		this.delete_comment_btn.setOnMouseClicked(e -> {
			log.trace("selectedIdx: " + selectedIdx);
			if ("comment".equals(focusedNode)) {

				try {
					// With nothing selected the selected index is -1 and remove throws; the catch
					// only logs it.
					String item = comment_listView.getSelectionModel().getSelectedItem();
					selectedIdx = arrayListCommentItems.indexOf(item);
					arrayListCommentItems.remove(this.comment_listView.getSelectionModel().getSelectedIndex());
					comment_listView.setItems(null);
					comment_listView.setItems(arrayListCommentItems);
					comment_listView.getSelectionModel().select(this.comment_listView.getSelectionModel().getSelectedIndex());

				} catch (Exception ex) {
					log.trace("Not selected comment list : " + ex.getMessage());
					ex.printStackTrace();
				}
			} else if ("breast".equals(focusedNode)) {

				// Nothing selected: nothing is removed, and the catch below does not empty the list.
				if (this.breast_listView.getSelectionModel().getSelectedIndex() < 0) {
					return;
				}
				try {
					String item = breast_listView.getSelectionModel().getSelectedItem();
					selectedIdx = arrayListBreastItems.indexOf(item);
					arrayListBreastItems.remove(this.breast_listView.getSelectionModel().getSelectedIndex());
					breast_listView.setItems(null);
					breast_listView.setItems(arrayListBreastItems);
					breast_listView.getSelectionModel().select(this.breast_listView.getSelectionModel().getSelectedIndex());
				} catch (Exception ex) {
					log.trace("breast list : " + ex.getMessage());
					ex.printStackTrace();
					// If removal fails here, the whole breast list and its view are emptied
					// instead.
					arrayListBreastItems.clear();
					breast_listView.setItems(null);
				}

			} else if ("axilla".equals(focusedNode)) {

				// Nothing selected: nothing is removed, and the catch below does not empty the list.
				if (this.axilla_listView.getSelectionModel().getSelectedIndex() < 0) {
					return;
				}
				try {
					String item = axilla_listView.getSelectionModel().getSelectedItem();
					selectedIdx = arrayListCommentItems.indexOf(item);
					arrayListAxillaItems.remove(this.axilla_listView.getSelectionModel().getSelectedIndex());
					axilla_listView.setItems(null);
					axilla_listView.setItems(arrayListAxillaItems);
					axilla_listView.getSelectionModel().select(this.axilla_listView.getSelectionModel().getSelectedIndex());
				} catch (Exception ex) {
					log.trace("axilla list : " + ex.getMessage());
					ex.printStackTrace();
					arrayListAxillaItems.clear();
					axilla_listView.setItems(null);
				}
			}

			// Saving straight to Config means a deletion is kept even if the window is later
			// closed with Cancel. If any list holds duplicate entries, nothing is saved here.
			if (!duplicate_value_check()) {
				this.save_properties();
			}
		});

		// Reselects the current entry of the focused list after refreshing its view, and resets
		// editIdx.
		this.edit_comment_btn.setOnMouseClicked(e -> {

			if ("comment".equals(focusedNode)) {
				String item = comment_listView.getSelectionModel().getSelectedItem();
				selectedIdx = arrayListCommentItems.indexOf(item);
				// With nothing selected, indexOf(null) gives -1. A list that holds exactly one
				// item then falls back to selecting that item.
				if (selectedIdx == -1 && arrayListCommentItems.size() == 1) {
					selectedIdx = 0;
				}
				editIdx = 0;
				comment_listView.setItems(null);
				comment_listView.setItems(arrayListCommentItems);
				this.comment_listView.getSelectionModel().select(selectedIdx);
			} else if ("breast".equals(focusedNode)) {
				String item = breast_listView.getSelectionModel().getSelectedItem();
				selectedIdx = arrayListBreastItems.indexOf(item);
				if (selectedIdx == -1 && arrayListBreastItems.size() == 1) {
					selectedIdx = 0;
				}
				editIdx = 0;
				breast_listView.setItems(null);
				breast_listView.setItems(arrayListBreastItems);
				this.breast_listView.getSelectionModel().select(selectedIdx);
			} else if ("axilla".equals(focusedNode)) {
				String item = axilla_listView.getSelectionModel().getSelectedItem();
				selectedIdx = arrayListAxillaItems.indexOf(item);
				if (selectedIdx == -1 && arrayListAxillaItems.size() == 1) {
					selectedIdx = 0;
				}
				editIdx = 0;
				axilla_listView.setItems(null);
				axilla_listView.setItems(arrayListAxillaItems);
				this.axilla_listView.getSelectionModel().select(selectedIdx);
			} else {
				String item = comment_listView.getSelectionModel().getSelectedItem();
				selectedIdx = arrayListCommentItems.indexOf(item);
				if (selectedIdx == -1 && arrayListCommentItems.size() == 1) {
					selectedIdx = 0;
				}
				editIdx = 0;
				comment_listView.setItems(null);
				comment_listView.setItems(arrayListCommentItems);
				this.comment_listView.getSelectionModel().select(selectedIdx);
			}

		});

		/**
		 * @brief 결정버튼 commenet properties
		 */
		this.submit_btn.setOnMouseClicked(event -> {

			// Save runs before close, so if saving throws, the window stays open and the error is
			// only logged.
			try {
				this.save_properties();

				Stage stage = (Stage) this.submit_btn.getScene().getWindow();
				stage.close();
			} catch (Exception e) {
				log.trace("submit : " + e.getMessage());
				e.printStackTrace();
			}

		});

		/**
		 * @brief 취소버튼 commenet properties
		 */
		this.cancel_btn.setOnMouseClicked(event -> {

			// Closes without writing anything. Additions made since the last save are lost, but
			// deletions were already saved by the Delete handler.
			try {
				Stage stage = (Stage) this.cancel_btn.getScene().getWindow();
				stage.close();
			} catch (Exception e) {
				log.trace("cancel : " + e.getMessage());
				e.printStackTrace();
			}

		});

	}

	// 중복 메시지 클리어용
	public void system_message_clear() {
		// Does the same reset that the Add warning's delayed task does, but runs immediately.
		systemMessage.setText("");
		systemMessage.setStyle("");
	}

	/*
	 * @brief plist commnet properties set
	 */
	public void templete_update() {


		// Unlike save_properties, each item is preceded by the separator and newlines are kept.
		// For example, ["a", "b"] is stored as "//a//b".
		String commentTmp = "";
		String breastTmp = "";
		String axillaTmp = "";
		for (int i = 0; i < arrayListCommentItems.size(); i++) {
			commentTmp = commentTmp + "//" + arrayListCommentItems.get(i);
		}
		for (int i = 0; i < arrayListBreastItems.size(); i++) {
			breastTmp = breastTmp + "//" + arrayListBreastItems.get(i);
		}
		for (int i = 0; i < arrayListAxillaItems.size(); i++) {
			axillaTmp = axillaTmp + "//" + arrayListAxillaItems.get(i);
		}

		String pluginName = null;

		if (busOrAbus == BusOrAbus.bus) {
			pluginName = "bus";
		} else if (busOrAbus == BusOrAbus.abus) {
			pluginName = "abus3d";
		} else {
			log.error("busOrAbus null");
		}
		Config.getInstance().setString(pluginName+"/reportdata/commenttemplete", commentTmp);
		Config.getInstance().setString(pluginName+"/reportdata/breasttemplete", breastTmp);
		Config.getInstance().setString(pluginName+"/reportdata/axillatemplete", axillaTmp);
		
		Config.getInstance().Save(null);
	}

	/*
	 * comment window properties 초기화 함수
	 * 
	 * @brief plist commnet properties get
	 */
	public void setList() {
		// Loads the three lists from Config for the current mode. Any exception is caught and
		// logged, which leaves the lists as far as they were filled.
		try {
			
			String pluginName = null;

			if (busOrAbus == BusOrAbus.bus) {
				pluginName = "bus";
			} else if (busOrAbus == BusOrAbus.abus) {
				pluginName = "abus3d";
			} else {
				log.error("busOrAbus null");
			}
			
			// A missing key yields "", and splitting that gives [""]. A value written by
			// templete_update, such as "//a//b", splits into ["", "a", "b"]. Both empty strings
			// are removed later by duplicate_value_delete.
			String[] commentArr = Config.getInstance().getString(pluginName+"/reportdata/commenttemplete", "").split("//");
			String[] breastArr = Config.getInstance().getString(pluginName+"/reportdata/breasttemplete", "").split("//");
			String[] axillaArr = Config.getInstance().getString(pluginName+"/reportdata/axillatemplete", "").split("//");

			ArrayList<String> commentTemplete = new ArrayList<String>(Arrays.asList(commentArr));
			ArrayList<String> breastTemplete = new ArrayList<String>(Arrays.asList(breastArr));
			ArrayList<String> axillaTemplete = new ArrayList<String>(Arrays.asList(axillaArr));

			// Items are appended to whatever the lists already hold; they are not cleared first.
			// Any repeated entries this creates are removed by the duplicate pass below.
			for (int i = 0; i < commentTemplete.size(); i++) {
				TextArea commentTextarea = new TextArea();
				arrayListCommentItems.add(commentTemplete.get(i));
				commentTextareaList.add(commentTextarea);
				log.trace("commentTemplete : " + commentTemplete.get(i));
			}
			for (int i = 0; i < breastTemplete.size(); i++) {
				TextArea breastTextarea = new TextArea();
				arrayListBreastItems.add(breastTemplete.get(i));
				breastTextareaList.add(breastTextarea);
				log.trace("breastTemplete : " + breastTemplete.get(i));
			}
			for (int i = 0; i < axillaTemplete.size(); i++) {
				TextArea axillaTextarea = new TextArea();
				arrayListAxillaItems.add(axillaTemplete.get(i));
				axillaTextareaList.add(axillaTextarea);
				log.trace("axillaTemplete : " + axillaTemplete.get(i));
			}
			// The views are given the same ObservableList instances, so later changes to the lists
			// show up in them.
			comment_listView.setItems(arrayListCommentItems);
			breast_listView.setItems(arrayListBreastItems);
			axilla_listView.setItems(arrayListAxillaItems);

			// 중복 항목과 빈 항목 제거
			this.duplicate_value_delete();
		} catch (Exception e) {
			log.trace("cancel : " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Removes blank entries and all but the first copy of each repeated entry, separately in each
	 * of the three lists.
	 */
	public void duplicate_value_delete() {

		boolean result = false;

		// The loop walks from the end and removes an item when an equal one exists at another
		// index. Example: for ["a", "b", "a"], index 2 matches index 0 and is removed; index 0
		// then has no other match and stays, giving ["a", "b"].
		for (int i = this.arrayListCommentItems.size() - 1; i >= 0; i--) {
			result = false;
			String baseText = this.arrayListCommentItems.get(i);
			for (int j = 0; j < this.arrayListCommentItems.size(); j++) {
				if (i != j) {
					String checkText = this.arrayListCommentItems.get(j);
					if (baseText.equals(checkText)) {
						result = true;
						break;
					}
				}
			}

			// isBlank also removes entries that contain only whitespace, as well as the empty
			// pieces left by splitting.
			if (result || baseText.isBlank()) {
				this.arrayListCommentItems.remove(i);
			}

		}

		for (int i = this.arrayListBreastItems.size() - 1; i >= 0; i--) {
			result = false;
			String baseText = this.arrayListBreastItems.get(i);
			for (int j = 0; j < this.arrayListBreastItems.size(); j++) {
				if (i != j) {
					String checkText = this.arrayListBreastItems.get(j);
					if (baseText.equals(checkText)) {
						result = true;
						break;
					}
				}
			}
			if (result || baseText.isBlank()) {
				this.arrayListBreastItems.remove(i);
			}

		}

		for (int i = this.arrayListAxillaItems.size() - 1; i >= 0; i--) {
			result = false;
			String baseText = this.arrayListAxillaItems.get(i);
			for (int j = 0; j < this.arrayListAxillaItems.size(); j++) {
				if (i != j) {
					String checkText = this.arrayListAxillaItems.get(j);
					if (baseText.equals(checkText)) {
						result = true;
						break;
					}
				}
			}
			if (result || baseText.isBlank()) {
				this.arrayListAxillaItems.remove(i);
			}
		}

	}

	/**
	 * Returns true if any one of the three lists holds two equal entries at different indexes.
	 * Blank entries are compared too, but they are not rejected here.
	 */
	public boolean duplicate_value_check() {

		boolean result = false;

		for (int i = 0; i < this.arrayListCommentItems.size(); i++) {
			for (int j = 0; j < this.arrayListCommentItems.size(); j++) {
				if (i != j) {
					String baseText = this.arrayListCommentItems.get(i);
					String checkText = this.arrayListCommentItems.get(j);
					if (baseText.equals(checkText)) {
						result = true;
						break;
					}
				}
			}
			if (result) {
				break;
			}
		}

		for (int i = 0; i < this.arrayListBreastItems.size(); i++) {
			for (int j = 0; j < this.arrayListBreastItems.size(); j++) {
				if (i != j) {
					String baseText = this.arrayListBreastItems.get(i);
					String checkText = this.arrayListBreastItems.get(j);
					if (baseText.equals(checkText)) {
						result = true;
						break;
					}
				}
			}
			// Once result is true, the later loops break after their first outer pass, and the
			// method still returns true.
			if (result) {
				break;
			}

		}

		for (int i = 0; i < this.arrayListAxillaItems.size(); i++) {
			for (int j = 0; j < this.arrayListAxillaItems.size(); j++) {
				if (i != j) {
					String baseText = this.arrayListAxillaItems.get(i);
					String checkText = this.arrayListAxillaItems.get(j);
					if (baseText.equals(checkText)) {
						result = true;
						break;
					}
				}
			}
			if (result) {
				break;
			}
		}

		return result;
	}

	/**
	 * Saves the given position string for the comment window under the mode's position key, and
	 * writes Config even when the mode is null. Any exception is caught and logged.
	 */
	public void commentWindowPoint(String value, BusOrAbus busOrAbus) {
		try {

			if (busOrAbus == BusOrAbus.bus) {
				Config.getInstance().setString("bus/position/commentdialogposition", value);
			} else if (busOrAbus == BusOrAbus.abus) {
				Config.getInstance().setString("abus3d/position/commentdialogposition", value);
			} else {
				log.error("busOrAbus null");
			}
			Config.getInstance().Save(null);
		} catch (Exception e) {
			log.trace("comment : " + e.getMessage());
			e.printStackTrace();
		}
	}

}
