package elbelor.ctr;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;

import elbelor.cmn.Config;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.jna.WindowTools;
import elbelor.jni.NativeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class PopCaptureArea extends MyFxSceneController {
	protected static Logger log = LoggerFactory.getLogger(PopCaptureArea.class);

	@FXML // fx:id="canvas"
	private Canvas canvas; // Value injected by FXMLLoader

	@FXML // fx:id="btnZoomout"
	private Button btnZoomout; // Value injected by FXMLLoader

	@FXML // fx:id="btnZoomin"
	private Button btnZoomin; // Value injected by FXMLLoader

	@FXML // fx:id="btnZoomreset"
	private Button btnZoomreset; // Value injected by FXMLLoader

	@FXML // fx:id="lbInfo"
	private Label lbInfo; // Value injected by FXMLLoader

	@FXML // fx:id="btnConfirm"
	private Button btnConfirm; // Value injected by FXMLLoader

	@FXML // fx:id="btnCancel"
	private Button btnCancel; // Value injected by FXMLLoader

	// 최소 캡처 가능 사이즈 10
	final int MINIMUM_OCR_AREA = 10;
	
	private Image image;
	private double zoomFactor = 1.0;
	private double startX, startY, endX, endY;
	private Rectangle2D initRect = new Rectangle2D(0, 0, 0, 0); 
	private GraphicsContext gc;

	private String strProgram = "";
	private String strProcess = "";

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		gc = canvas.getGraphicsContext2D();

		btnZoomin.setOnAction(e -> {
			// Read the area before zoomFactor changes, because getSelectedArea divides by the
			// current zoom. The corners are then rescaled by the new zoom, so the box keeps the
			// same image pixels.
			Rectangle2D selectedArea = getSelectedArea(); // 선택 영역

			zoomFactor += 0.1; // Zoom in

			startX = selectedArea.getMinX() * zoomFactor; // startX * 확대 비율
			endX = selectedArea.getMaxX() * zoomFactor; // endX * 확대 비율

			startY = selectedArea.getMinY() * zoomFactor; // startY * 확대 비율
			endY = selectedArea.getMaxY() * zoomFactor; // endY * 확대 비율

			Platform.runLater(() -> resizeCanvas(image));
		});

		btnZoomout.setOnAction(e -> {
			Rectangle2D selectedArea = getSelectedArea(); // 선택 영역

			zoomFactor -= 0.1;
			// Repeated subtraction can drift just below 0.1, so clamping keeps the zoom positive.
			// getSelectedArea would otherwise divide by zero or a negative value.
			zoomFactor = Math.max(zoomFactor, 0.1); // Zoom out

			startX = selectedArea.getMinX() * zoomFactor; // startX * 축소 비율
			endX = selectedArea.getMaxX() * zoomFactor; // endX * 축소 비율

			startY = selectedArea.getMinY() * zoomFactor; // startY * 축소 비율
			endY = selectedArea.getMaxY() * zoomFactor; // endY * 축소 비율

			Platform.runLater(() -> resizeCanvas(image));
		});

		btnZoomreset.setOnAction(e -> {
			Rectangle2D selectedArea = getSelectedArea(); // 선택 영역

			zoomFactor = 1.0; // 원래 비율로 리셋

			startX = selectedArea.getMinX() * zoomFactor; // startX * 원래 비율
			endX = selectedArea.getMaxX() * zoomFactor; // endX * 원래 비율

			startY = selectedArea.getMinY() * zoomFactor; // startY * 원래 비율
			endY = selectedArea.getMaxY() * zoomFactor; // endY * 원래 비율

			Platform.runLater(() -> resizeCanvas(image));
		});

		btnConfirm.setOnAction(e -> {
			// A rejected area keeps the dialog open, so the selection can be fixed.
			if (confirm() && getStage() != null) {
				getStage().close();
			}
		});

		btnCancel.setOnAction(e -> {
			if (getStage() != null) {
				getStage().close();
			}
		});

		// Setting the end equal to the start makes drawRedBox skip drawing until the mouse is
		// dragged.
		canvas.setOnMousePressed(e -> {
			startX = e.getX();
			startY = e.getY();
			endX = startX;
			endY = startY;
			resizeCanvas(image);
		});

		canvas.setOnMouseDragged(e -> {
			endX = e.getX();
			endY = e.getY();
			resizeCanvas(image);
		});

		canvas.setOnMouseReleased(e -> {
			// 캡쳐영역이 너무 작으면 기존 영역으로 복귀
			Rectangle2D selectedArea = getSelectedArea(); // 선택 영역

			// A selection under 10 pixels in either dimension, in image pixels, is rejected and
			// the last accepted rectangle is restored, scaled to the canvas by the current zoom.
			if(selectedArea.getWidth() < MINIMUM_OCR_AREA || selectedArea.getHeight() < MINIMUM_OCR_AREA) {
				MyFxAlert.showErrBox("Capture area is too small.");
				startX = initRect.getMinX() * zoomFactor;
				startY = initRect.getMinY() * zoomFactor;
				endX = initRect.getMaxX() * zoomFactor;
				endY = initRect.getMaxY() * zoomFactor;

				resizeCanvas(image);
			} else {
				// Store the accepted area in image pixels so a later rejection can fall back to
				// it.
				initRect = selectedArea; // 선택된 영역이 새로운 init
			}
		});
	}

	@Override
	public void afterInit() {
		// Root or scene may not be attached yet; in that case Escape and Enter get no shortcuts.
		if (getRoot() != null) {
			Scene scn = getRoot().getScene();
			if (scn != null) {
				scn.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
					if (e.getCode() == KeyCode.ESCAPE) {
						btnCancel.fire();
					}
					if (e.getCode() == KeyCode.ENTER) {
						btnConfirm.fire();
					}
				});
			}
		}
	}

	
	public void setOCRdata(String programStr, String processStr, Image capturedimage, Rectangle2D initRect) {
		strProgram = programStr;
		strProcess = processStr;
		this.image = capturedimage;
		this.initRect = initRect;
		
		 // 현재 캔버스 크기를 이미지 크기에 맞춤
        canvas.setWidth(image.getWidth());
        canvas.setHeight(image.getHeight());
        
        startX = (int) initRect.getMinX();
        startY = (int) initRect.getMinY();
        endX = (int) initRect.getMaxX();
        endY = (int) initRect.getMaxY();
        
		resizeCanvas(this.image);
		
	}
	
	/** false when the area is too small and nothing was saved. */
	private boolean confirm() {
		// DPI config 설정 추가
		// setCapturePidRc 설정 추가
		// Save Property(현재 Capture pid 들로 설정)
		Rectangle2D selectedArea = getSelectedArea(); // 선택 영역
		if (selectedArea.getWidth() < MINIMUM_OCR_AREA || selectedArea.getHeight() < MINIMUM_OCR_AREA) {
			MyFxAlert.showErrBox("Capture area is too small.");
			return false;
		} else {
			double dRatio = 1.0;
			try {
				// The centre of the selection, truncated to int, is offset by the window's
				// top-left to pick the monitor whose DPI scaling is stored.
				int cx = (int) (selectedArea.getMinX() + (selectedArea.getMaxX() - selectedArea.getMinX()) / 2.);
				int cy = (int) (selectedArea.getMinY() + (selectedArea.getMaxY() - selectedArea.getMinY()) / 2.);

				Pair<Integer, Integer> topleft = WindowTools.topleftWindow(strProgram, strProcess);
				dRatio = NativeUtil.getDpiScaleForMonitorByPoint(topleft.getK() + cx, topleft.getV() + cy);
				log.trace("Set OCR : 좌표 ({}, {})이 있는 모니터의 DPI scaling (jni): {}", topleft.getK() + cx, topleft.getV() + cy,
						dRatio);
			} catch (Exception e) {
				dRatio = 1.0;
			}

			// Program, process, DPI ratio and rectangle are written together before one Save call.
			Config cfg = Config.getInstance();
			cfg.setString("mView/ocr/capture/pid/targetprogram", strProgram);
			cfg.setString("mView/ocr/capture/pid/targetprocess", strProcess);
			cfg.setDouble("mView/ocr/capture/pid/dpiratio", dRatio);
			cfg.setCapturePidRc(selectedArea);
			
			cfg.Save(null);
			
			MyFxAlert.showMsgBoxUntilChecked("Capture area setup complete");
			return true;
		}
	}

	private void resizeCanvas(Image image) {
		double scalew = image.getWidth() * zoomFactor;
		double scaleh = image.getHeight() * zoomFactor;

		// The canvas takes the zoomed size, so the whole image can be seen and selected.
		canvas.setWidth(scalew);
		canvas.setHeight(scaleh);
		// Clear first, so boxes from earlier drags and zoom levels do not stay behind.
		gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
		gc.drawImage(image, 0, 0, scalew, scaleh);

		// Draw the red selection box
		drawRedBox();
		updateImageInfo();
	}

	private void drawRedBox() {
		// A zero-size box means nothing has been selected yet.
		if (startX == endX && startY == endY) return; // No selection yet
		gc.setStroke(Color.RED);
		gc.setLineWidth(2);
		double x = Math.min(startX, endX);
		double y = Math.min(startY, endY);
		double width = Math.abs(startX - endX);
		double height = Math.abs(startY - endY);
		gc.strokeRect(x, y, width, height);
	}

	private void updateImageInfo() {
		StringJoiner sj = new StringJoiner("\n");
		sj.add(String.format("Captured image size = %d x %d", (int) image.getWidth(), (int) image.getHeight()));
		sj.add(String.format("Zoom ratio = %.1f", zoomFactor));

		Rectangle2D rect = getSelectedArea();
		sj.add(String.format("Selected area = %d x %d, width = %d, height = %d"
				, (int) rect.getMinX()
				, (int) rect.getMinY()
				, (int) rect.getWidth()
				, (int) rect.getHeight()
				));

		lbInfo.setText(sj.toString());
	}
	
	/**
	 * Converts the canvas coordinates of the drag back to image pixels by dividing by the current
	 * zoom. For example, at zoom 1.2 a canvas startX of 120 gives an image x of 100. The drag may
	 * go in any direction, so min and abs normalise the corners.
	 */
	public Rectangle2D getSelectedArea() {
		double x = Math.min(startX, endX) / zoomFactor;
		double y = Math.min(startY, endY) / zoomFactor;
		double width = Math.abs(startX - endX) / zoomFactor;
		double height = Math.abs(startY - endY) / zoomFactor;
		return new Rectangle2D(x, y, width, height);
	}
}
