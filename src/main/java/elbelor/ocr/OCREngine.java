/*
 * Runs screen-capture OCR for patient IDs. The user picks a source window or camera and sets a
 * capture rectangle; the code grabs the source, crops that rectangle, and passes OCR work to one
 * of four engine instances chosen by configuration. capture reads the target process and program
 * from Config, takes a camera frame or a window image, outlines the rectangle on screen from a
 * background thread, and crops the same rectangle for the preview menu. The engine instances are
 * static and shared by every call. Search-time calls switch on mView/ocr/type and batch calls
 * switch on bus/ocr/type.
 */
package elbelor.ocr;

import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.ctr.PopCaptureArea;
import elbelor.ctr.PopOCRWindowListController;
import elbelor.etc.Pair;
import elbelor.etc.Triple;
import elbelor.fx.MyFxSceneController;
import elbelor.jna.WindowTools;
import elbelor.jni.NativeUtil;
import elbelor.util.ScreenPositionUtil;
import elbelor.util.VideoUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCREngine {
	protected static Logger log = LoggerFactory.getLogger(OCREngine.class);
	/**
	 * The on-screen outline has stroke width 4 and is pure red (255,0,0).
	 */
	final static int CAPTURE_AREA_STROKE_WIDTH = 4;
	final static int CAPTURE_AREA_COLOR_R = 255;
	final static int CAPTURE_AREA_COLOR_G = 0;
	final static int CAPTURE_AREA_COLOR_B = 0;

	static OCR_Tesseract ocrTesseract = new OCR_Tesseract(); 
	static OCR_Selvas ocrSelvas = new OCR_Selvas(); 
	static OCR_SelvasLegacy ocrSelvasLegacy = new OCR_SelvasLegacy(); 
	static OCR_Easy ocrEasy = new OCR_Easy(); 

	/**
	 * Each camera device is inserted at index 0 as "<device>/Medical/CAMERA_DEVICE". As a result,
	 * cameras appear ahead of the window names and in reverse order. show() returns at once, and
	 * failures are only logged.
	 */
	public static void setOCRWindow(Stage mainStage) {
		try {
			List<String> initProcess = WindowTools.getListWindowName();
			VideoUtil videoutil = new VideoUtil();
			List<String> devices = videoutil.getCameraDevices();
			for( String device : devices) {
				initProcess.add(0, String.format("%s/Medical/CAMERA_DEVICE", device));
			}

			FXMLLoader fxmlLoader = new FXMLLoader(OCREngine.class.getResource("/elbelor/vw/PopOCRWindowList.fxml"));
			Parent root = (Parent) fxmlLoader.load();

			PopOCRWindowListController pgList = (PopOCRWindowListController) fxmlLoader.getController();
			pgList.setMainStage(mainStage);
			pgList.setProcessList(initProcess);

			Scene scene = new Scene(root);
			Stage popStage = new Stage();
			popStage.initOwner(mainStage); // window-modal blocks the owner
			popStage.initModality(Modality.WINDOW_MODAL); // 모달창으로 띄우기
			popStage.setTitle("Select open your application");
			popStage.setScene(scene);
			popStage.show();
		} catch (Exception ex) {
			log.trace("create : " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	/**
	 * Sizes the dialog to the image, capping each side at 90% of the visible bounds of the screen
	 * that holds mainStage. For example, a 2560x1440 image on a 1920x1040 visible area gives a
	 * 1728x936 dialog. The sides are capped separately, so the aspect ratio can change. If no
	 * screen is found, the image size is used as is.
	 */
	public static void setCaptureArea( BufferedImage bi, String type, String programStr, String processStr, Stage mainStage) {
		int dlgW = bi.getWidth();
		int dlgH = bi.getHeight();

        Screen screen = ScreenPositionUtil.getStageScreen(mainStage);
        if( screen != null) {
        	final double SCALE_RATIO = 0.9;
            double sw = (screen.getVisualBounds().getWidth() * SCALE_RATIO);
            double sh = (screen.getVisualBounds().getHeight() * SCALE_RATIO);
        	if( dlgW > sw || dlgH > sh ) {
        		dlgW = (int)Math.min(dlgW, sw);
        		dlgH = (int)Math.min(dlgH, sh);
        	}
        }
        
		Stage stg = new Stage();
		stg.initOwner(mainStage);
		stg.setTitle("Set OCR capture area (" + type + ")");
		stg.setResizable(true);

		// set scene and css
		URL css = OCREngine.class.getResource("/dialogbox.css");
		URL fxml = OCREngine.class.getResource("/elbelor/vw/PopCaptureArea.fxml");
		PopCaptureArea popupCaptureArea = (PopCaptureArea) MyFxSceneController.create(fxml, stg, dlgW, dlgH, css, false);
		popupCaptureArea.afterInit();
		popupCaptureArea.setOCRdata(programStr, processStr, SwingFXUtils.toFXImage(bi, null), Config.getInstance().getCapturePidRc());
		stg.showAndWait();
	}
	public static void setOCRContextMenu(Button btn ) {
		if( btn == null ) {
			return ;
		}
		ContextMenu contextMenu = new ContextMenu();
		btn.setContextMenu(contextMenu);

		// Each time the menu is requested, a fresh capture is taken, so the preview shows the
		// current rectangle. Clearing the items first keeps earlier previews from piling up.
		btn.setOnContextMenuRequested((ContextMenuEvent e) -> {
			contextMenu.getItems().clear();

			Triple<BufferedImage, String, BufferedImage> bis = capture();
			if( bis != null && bis.getThird() != null && bis.getThird().getWidth() > 0 && bis.getThird().getHeight() > 0 ) {
	    		ImageView iv = new ImageView();
	    		iv.setImage(SwingFXUtils.toFXImage(bis.getThird(), null));        
	    		iv.setFitWidth(bis.getThird().getWidth());
	    		iv.setFitHeight(bis.getThird().getHeight());
				MenuItem itemPreview = new MenuItem("", iv);
				contextMenu.getItems().add(itemPreview);
			} else {
				MenuItem itemPreview = new MenuItem("No preview enabled");
				contextMenu.getItems().add(itemPreview);
			}

			contextMenu.show(btn, e.getScreenX(), e.getScreenY());

			e.consume();
		});
	}
	/**
	 * Returns the full image, its type text and the cropped rectangle, or null when either target
	 * setting is blank or an exception occurs. When the process starts with CAMERA_DEVICE, a
	 * camera frame is taken and no outline is drawn.
	 */
	public static Triple<BufferedImage, String, BufferedImage> capture() {
		// target process/program 정보 가져오기 
		Config cfg = Config.getInstance();
		String process = "";
		String program = "";

		process = cfg.getString("mView/ocr/capture/pid/targetprocess");
		program = cfg.getString("mView/ocr/capture/pid/targetprogram");
		log.trace("process_vm: "+process+" / Program_vm: "+program);

		// 가져온 데이터의 값 체크
		try
		{
			if( process.isBlank() || program.isBlank() ) {
				return null;
			}

			BufferedImage winImg = null;
			String type = "";
			int winLeft = 0;
			int winTop = 0;
			if( process.startsWith("CAMERA_DEVICE")) {
				VideoUtil videoutil = new VideoUtil();
				winImg = videoutil.captureCamera(program, null);
				type = "camera";
			} else {
				Pair<BufferedImage, String> captureResult = WindowTools.capture(program, process);
				// If the window capture fails, winImg stays null and cropCaptured also returns
				// null, but a Triple is still returned.
				if( captureResult != null ) {
					winImg = captureResult.getK();
					type = captureResult.getV();
				}

				Rectangle2D rcCapture = cfg.getCapturePidRc();
				// The outline's window is found by its exact title, which must equal the program
				// string.
				WinDef.HWND hwnd = User32.INSTANCE.FindWindow(null, program);
				drawCapturedArea(hwnd, rcCapture);
			}

			// capture 된 화면에서 OCR 을 위해 필요한 환자 PID 부분 만 추출
			return new Triple<BufferedImage, String, BufferedImage>(winImg, type, cropCaptured(winImg, winLeft, winTop));
		}
		catch( Exception e)
		{
			log.warn( "biPatientId exception ", e);
		}
		return null;
	}
	
	/**
	 * An unknown mView/ocr/type value falls back to tesseract, the same as the default.
	 */
	public static String doOCR4Search(String user_id) {
		String ocrType = Config.getInstance().getString("mView/ocr/type", "tesseract");
		switch( ocrType) {
		case "tesseract":
			return ocrTesseract.doOCR4Search(user_id);
			
		case "selvas":
			return ocrSelvas.doOCR4Search(user_id);
		
		case "easy":
			return ocrEasy.doOCR4Search(user_id);
		
		case "selvasLegacy":
			return ocrSelvasLegacy.doOCR4Search(user_id);

		default:	
			return ocrTesseract.doOCR4Search(user_id);
		
		}
	}
	/**
	 * The work runs on a daemon thread, so capture does not wait for the native drawing and the
	 * thread does not keep the JVM alive. The rectangle is offset from the window origin and
	 * scaled by the DPI of the monitor under its unscaled centre. Example: window at (100,50),
	 * rectangle (10,20)-(110,60), ratio 1.5. The unscaled values are (110,70,100,40), which puts
	 * the centre at (160,90), and the drawn values are x=115, y=80, w=150, h=60.
	 */
	private static void drawCapturedArea(WinDef.HWND hwnd, Rectangle2D rcCapture) {
		log.trace("drawCapturedArea : rcCapture={}", rcCapture);
		if (rcCapture == null)
			return;

		try {
			Thread tr = new Thread(new Runnable() {
				@Override
				public void run() {
					int[] rect = NativeUtil.getWindowRect(NativeUtil.hwnd(hwnd));
					if (rect != null) {
						// convert captured area with absolute coordinates and DPI scale
						int x = (int) (rect[0] + rcCapture.getMinX());
						int y = (int) (rect[1] + rcCapture.getMinY());
						int w = (int) (rcCapture.getMaxX() - rcCapture.getMinX());
						int h = (int) (rcCapture.getMaxY() - rcCapture.getMinY());

						// 모니터 구분 및 배율을 구하기위한 좌표 계산
						int cx = (int) (x + w / 2);
						int cy = (int) (y + h / 2);
						double ratio = NativeUtil.getDpiScaleForMonitorByPoint(cx, cy);
						x = (int) (rect[0] + rcCapture.getMinX() * ratio);
						y = (int) (rect[1] + rcCapture.getMinY() * ratio);
						w = (int) (w * ratio);
						h = (int) (h * ratio);

						NativeUtil.drawRectangle(
								x, y, w, h,
								CAPTURE_AREA_STROKE_WIDTH,
								CAPTURE_AREA_COLOR_R,
								CAPTURE_AREA_COLOR_G,
								CAPTURE_AREA_COLOR_B);
					}
				}
			});
			tr.setDaemon(true);
			tr.start();
		} catch (Exception e) {
			log.warn("NativeUtil.drawRectangle failed", e);
		}

	}


	/**
	 * Crops the configured rectangle straight from the image, using its minimum corner and its
	 * size. If the rectangle reaches past the image edge, getSubimage throws, and the result is
	 * null.
	 */
	private static BufferedImage cropCaptured(BufferedImage bi, int winLeft, int winTop) {
		if (bi == null) {
			log.warn("cropForPidOcr source image is null");
			return null;
		}

		Config cfg = Config.getInstance();
		Rectangle2D rcCapture = cfg.getCapturePidRc();
		log.trace("crop for PID OCR Image : rect {},{}~{},{}", rcCapture.getMinX(),rcCapture.getMinY(),rcCapture.getWidth(), rcCapture.getHeight());
		try {
			BufferedImage cropped = bi.getSubimage((int)(rcCapture.getMinX() ), (int)(rcCapture.getMinY() ),(int)(rcCapture.getWidth()), (int)(rcCapture.getHeight()));
			return cropped;
		} catch (Exception e) {
			log.warn("cropForPidOcr failed", e);
			log.warn("cropForPidOcr image is null");
			return null;
		}
	}
	
	/**
	 * Batch OCR switches on bus/ocr/type, and selvasLegacy handles both the default and unknown
	 * values.
	 */
	public static List<String> doOCRBatched(String user_id, List<BufferedImage> list) {
		String ocrType = Config.getInstance().getString("bus/ocr/type", "selvasLegacy");
		switch( ocrType) {
		case "tesseract":
			return ocrTesseract.doOCRBatched(user_id, list);
			
		case "selvas":
			return ocrSelvas.doOCRBatched(user_id, list);
		
		case "easy":
			return ocrEasy.doOCRBatched(user_id, list);
		
		case "selvasLegacy":
		default:
			return ocrSelvasLegacy.doOCRBatched(user_id, list);

		}
	}
	
	public static boolean checkConnection4search() {
		// Like doOCR4Search, which reads the same key, an unrecognized type falls back to
		// tesseract.
		String ocrType = Config.getInstance().getString("mView/ocr/type", "tesseract");
		switch( ocrType) {
		case "tesseract":
		default:
			return ocrTesseract.checkConnection();
			
		case "selvas":
			return ocrSelvas.checkConnection();
		
		case "easy":
			return ocrEasy.checkConnection();
		
		case "selvasLegacy":
			return ocrSelvasLegacy.checkConnection();

		}
	}
	
	public static boolean checkConnection4bus() {
		String ocrType = Config.getInstance().getString("bus/ocr/type", "selvasLegacy");
		switch( ocrType) {
		case "tesseract":
			return ocrTesseract.checkConnection();
			
		case "selvas":
			return ocrSelvas.checkConnection();
		
		case "easy":
			return ocrEasy.checkConnection();
		
		case "selvasLegacy":
		default:
			return ocrSelvasLegacy.checkConnection();

		}
	}
	
	/**
	 * Uses the same key and fallback as checkConnection4bus, so the URL returned belongs to the
	 * engine that method tests.
	 */
	public static String getURL4bus() {
		String ocrType = Config.getInstance().getString("bus/ocr/type", "selvasLegacy");
		switch( ocrType) {
		case "tesseract":
			return ocrTesseract.geturl();
			
		case "selvas":
			return ocrSelvas.geturl();
		
		case "easy":
			return ocrEasy.geturl();
		
		case "selvasLegacy":
		default:
			return ocrSelvasLegacy.geturl();

		}
	}
}
