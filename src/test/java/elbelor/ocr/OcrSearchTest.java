/*
 * Walks through the example's OCR buttons end to end. It picks the virtual camera that serves
 * pid.png, draws and zooms a capture area, confirms it, and reads the patient ID with each engine.
 * The camera image comes from the system property elbelor.camera.image, and the OCR and AI
 * endpoints all point at the server started from StandInServer.java. The second test reads two BUS
 * strip images with every bus engine. Both tests share one Config, so the engine settings and
 * capture area stay set between them.
 */
package elbelor.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.Example;
import elbelor.FxSupport;
import elbelor.cmn.Config;

/** OCR of the patient ID from the stand-in camera, as the example's host buttons do it, with every engine. */
class OcrSearchTest {
	@TempDir
	static Path tmp;
	static Process server;
	static Config cfg;
	static Stage host;

	@BeforeAll
	static void setUp() throws Exception {
		// Set before Config.getInstance(), so config.json lands in tmp/cwd, where the test later
		// reads it.
		System.setProperty("user.dir", tmp.resolve("cwd").toString());
		cfg = Config.getInstance();
		int port = FxSupport.freePort();
		server = FxSupport.standIn("stubs/servers/StandInServer.java", String.valueOf(port), tmp.resolve("sessions").toString(), tmp.resolve("log").toString());
		// All three endpoints use the same server port.
		for (String key : new String[] { "common/server/OCR/selvas/connect", "common/server/OCR/easy/connect", "common/server/AI/connect" })
			cfg.setString(key, "http://127.0.0.1:" + port);
		cfg.setString("mView/file/cache/dir", tmp.resolve("cache").toString());
		// The image is written before the property that names it is set, so the camera can always
		// open it.
		ImageIO.write(digits("12345678"), "png", tmp.resolve("pid.png").toFile());
		System.setProperty("elbelor.camera.image", tmp.resolve("pid.png").toString());
		FxSupport.start();
		// The host shows Example.ocrControls: its first button opens the camera list, and the
		// second is the search button with a crop preview menu.
		host = FxSupport.onFx(() -> {
			Stage s = new Stage();
			s.setScene(new javafx.scene.Scene(Example.ocrControls(s)));
			s.show();
			return s;
		});
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
	}

	/** A 400x80 image of the text in large dark letters, as on an ultrasound screen. */
	static BufferedImage digits(String text) {
		BufferedImage img = new BufferedImage(400, 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 400, 80);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 56));
		// With a 56-point font drawn on baseline 62, the digits fit inside the 80-pixel height.
		g.drawString(text, 20, 62);
		g.dispose();
		return img;
	}

	static Optional<Stage> window(String title) {
		// Returns the first showing Stage with exactly this title, or empty if there is none.
		return Window.getWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing()).map(Stage.class::cast).findFirst();
	}

	static String closeDialog() throws Exception {
		// Waits for the next dialog, keeps its text and closes its window on the FX thread, so the
		// next step does not see it.
		DialogPane pane = FxSupport.awaitDialog();
		String text = pane.getContentText();
		FxSupport.run(() -> ((Stage) pane.getScene().getWindow()).close());
		return text;
	}

	static void mouse(Node node, javafx.event.EventType<MouseEvent> type, double x, double y) {
		// Converts the canvas-local point to scene coordinates for the event's x and y, so the
		// handlers get the point that was meant on the canvas.
		javafx.geometry.Point2D scene = node.localToScene(x, y);
		node.fireEvent(new MouseEvent(type, scene.getX(), scene.getY(), x, y, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
	}

	@Test
	void pickTheCameraSetTheAreaAndReadThePatientId() throws Exception {
		FxSupport.run(() -> ((Button) host.getScene().lookup(".button")).fire());
		Stage list = FxSupport.await(() -> window("Select open your application").orElse(null));
		// The second label of the list names the camera after the image file.
		FxSupport.run(() -> assertTrue(((Label) list.getScene().getRoot().lookupAll(".label").stream().skip(1).findFirst().orElseThrow()).getText().startsWith("Virtual camera pid.png")));
		// Posted without waiting; the area window it leads to is awaited on its own on the next
		// line.
		Platform.runLater(() -> ((Button) list.getScene().getRoot().lookupAll(".button").stream().filter(b -> "Select".equals(((Button) b).getText())).findFirst().orElseThrow()).fire());

		Stage area = FxSupport.await(() -> window("Set OCR capture area (camera)").orElse(null));
		javafx.scene.canvas.Canvas canvas = (javafx.scene.canvas.Canvas) area.getScene().lookup("#canvas");
		Label info = (Label) area.getScene().lookup("#lbInfo");
		Platform.runLater(() -> {
			// A drag from (10,5) to (390,75) selects an area 380 wide and 70 high.
			mouse(canvas, MouseEvent.MOUSE_PRESSED, 10, 5);
			mouse(canvas, MouseEvent.MOUSE_DRAGGED, 390, 75);
			mouse(canvas, MouseEvent.MOUSE_RELEASED, 390, 75);
		});
		// Zooming once gives ratio 1.1, so the 400-wide image draws 440 wide on the canvas.
		FxSupport.run(() -> ((Button) area.getScene().lookup("#btnZoomin")).fire());
		FxSupport.await(() -> info.getText().contains("Zoom ratio = 1.1") ? true : null);
		assertEquals(440, canvas.getWidth(), 0.5, "the zoomed image fits on the canvas");
		Platform.runLater(() -> {
			// A 4 by 4 drag is rejected with a "too small" dialog, and the previous area stays as
			// 10 x 5, 380 by 70.
			mouse(canvas, MouseEvent.MOUSE_PRESSED, 5, 5);
			mouse(canvas, MouseEvent.MOUSE_DRAGGED, 9, 9);
			mouse(canvas, MouseEvent.MOUSE_RELEASED, 9, 9);
		});
		assertEquals("Capture area is too small.", closeDialog());
		// the last accepted area comes back, at the zoom
		FxSupport.await(() -> info.getText().contains("Selected area = 10 x 5, width = 380, height = 70") ? true : null);
		FxSupport.run(() -> ((Button) area.getScene().lookup("#btnZoomreset")).fire());
		FxSupport.await(() -> info.getText().contains("Zoom ratio = 1.0") ? true : null);
		// After the zoom is reset to 1.0, confirming saves the camera name and the CAMERA_DEVICE
		// type, the area 10,5,380,70 and a ratio of 1.0.
		Platform.runLater(() -> ((Button) area.getScene().lookup("#btnConfirm")).fire());
		assertEquals("Capture area setup complete", closeDialog());
		String saved = Files.readString(tmp.resolve("cwd\\config.json"));
		assertTrue(saved.contains("\"value\": \"Virtual camera pid.png\"") && saved.contains("\"value\": \"CAMERA_DEVICE\""));
		assertEquals(new javafx.geometry.Rectangle2D(10, 5, 380, 70), cfg.getCapturePidRc());
		assertEquals(1.0, cfg.getDouble("mView/ocr/capture/pid/dpiratio", 0), 1e-9);

		// With storecapture on, each read leaves a *_captured.png in the temp folder; at least
		// four of them are counted below.
		cfg.setBoolean("mView/ocr/storecapture", true);
		// Each engine must read the 8 digits and write them to mView/search/patientid, which is
		// cleared before each run.
		for (String type : new String[] { "tesseract", "selvas", "easy", "selvasLegacy" }) {
			cfg.setString("mView/ocr/type", type);
			cfg.setString("mView/search/patientid", "");
			assertEquals("12345678", OCREngine.doOCR4Search("doctor1"), type);
			assertEquals("12345678", cfg.getString("mView/search/patientid"));
		}
		// Switches the legacy engine to its version 1 API for one more read.
		cfg.setString("bus/ocr/apiversion", "1");
		assertEquals("12345678", new OCR_SelvasLegacy().doOCR4Search("doctor1"), "API v1");
		assertTrue(tmp.toFile().list((dir, name) -> name.endsWith("_captured.png")).length >= 4, "captures are stored");

		// The second host button; asking for its context menu builds a first item whose preview is
		// 380 wide, the width of the stored area.
		Button search = (Button) host.getScene().getRoot().lookupAll(".button").stream().skip(1).findFirst().orElseThrow();
		FxSupport.run(() -> search.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0, 0, 0, false, null)));
		ContextMenu menu = search.getContextMenu();
		assertEquals(380, ((ImageView) menu.getItems().get(0).getGraphic()).getFitWidth(), 0.5, "the crop preview");
		FxSupport.run(menu::hide);

		// With no target process set, the search returns "" and reports in a dialog.
		cfg.setString("mView/ocr/capture/pid/targetprocess", "");
		assertEquals("", OCREngine.doOCR4Search("doctor1"));
		assertTrue(closeDialog().contains("OCR process and area are not set"));
	}

	@Test
	void batchedOcrAndConnectionFollowTheBusEngine() throws Exception {
		// the BUS strips read whole, whatever mView/ocr/numberonly says for the patient ID search
		cfg.setBoolean("mView/ocr/numberonly", true);
		// Strips that mix letters, hyphens, dots and spaces must come back exactly with every bus
		// engine, and each engine's connection check must pass.
		List<BufferedImage> images = List.of(digits("L4-2-1 C4A"), digits("R10-3 2.1cm"));
		for (String type : new String[] { "tesseract", "selvas", "easy", "selvasLegacy" }) {
			cfg.setString("bus/ocr/type", type);
			assertEquals(List.of("L4-2-1 C4A", "R10-3 2.1cm"), OCREngine.doOCRBatched("doctor1", images), type);
			assertTrue(OCREngine.checkConnection4bus(), type);
		}
		// The URL follows bus/ocr/type, and an unknown type gets the legacy route.
		cfg.setString("bus/ocr/type", "selvas");
		assertTrue(OCREngine.getURL4bus().endsWith("/ocr/mvcad/batched-selvasocr-file"));
		cfg.setString("bus/ocr/type", "unknown");
		assertTrue(OCREngine.getURL4bus().endsWith("/ocr/batchedSelvyocr"), "falls back to selvasLegacy (default API 0)");
		// The Tesseract data folder must hold eng.traineddata.
		assertTrue(new File(OCR_Tesseract.tessdata(), "eng.traineddata").isFile());
	}
}
