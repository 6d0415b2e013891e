/*
 * Reads a patient ID from a screen capture. doOCR4Search first checks that a target process is
 * configured, then takes a capture through OCREngine, optionally preprocesses it and recognizes
 * one line of text. It stores the text as the search patient ID and optionally archives the
 * images. Errors are shown as alerts posted to the JavaFX thread, and the method returns "".
 * doOCRBatched and checkConnection reuse the same recognize and preprocess steps.
 */
package elbelor.ocr;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import elbelor.cmn.Config;
import elbelor.etc.Triple;
import elbelor.fx.MyFxAlert;
import elbelor.img.ImgProc;

import net.sourceforge.tess4j.Tesseract;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local OCR with Tesseract (tess4j). mView/ocr/numberonly limits the patient ID search to digits,
 * and mView/ocr/preprocess turns the image grey and enlarges small ones first.
 */
public class OCR_Tesseract implements OCR_Base {
	protected static Logger log = LoggerFactory.getLogger(OCR_Tesseract.class);

	/** Below this height in pixels an image is enlarged before recognition. */
	static final int MIN_TEXT_HEIGHT = 60;

	/** The tessdata folder: $TESSDATA_PREFIX, Debian's, or "tessdata" beside the program. */
	static String tessdata() {
		// The environment variable wins only if it names an existing directory; otherwise the
		// fixed folders are tried in order.
		String prefix = System.getenv("TESSDATA_PREFIX");
		if (prefix != null && new File(prefix).isDirectory())
			return prefix;
		for (String dir : new String[] { "/usr/share/tesseract-ocr/5/tessdata", "/usr/share/tesseract-ocr/4.00/tessdata" })
			if (new File(dir).isDirectory())
				return dir;
		// A relative path, resolved against the working directory when Tesseract opens it.
		return "tessdata";
	}

	@Override
	public String doOCR4Search(String user_id) {
		Config cfg = Config.getInstance();
		String process = cfg.getString("mView/ocr/capture/pid/targetprocess");
		// Without a target process nothing is captured; the user is told to set one up.
		if (process == null || process.equals("")) {
			// runLater posts the alert to the JavaFX thread, so this method can run on a worker
			// thread.
			Platform.runLater(() -> MyFxAlert.showErrBox("OCR Search failed.\nOCR process and area are not set.\nClick the OCR Patient ID button to set."));
			return "";
		}
		try {
			Triple<BufferedImage, String, BufferedImage> bis = OCREngine.capture();
			// The capture fails when either the full image (first) or the area to read (third) is
			// missing.
			if (bis == null || bis.getFirst() == null || bis.getThird() == null) {
				log.warn("Failed to capture screen for OCR.");
				Platform.runLater(() -> MyFxAlert.showErrBox("OCR Search failed.\nFailed to capture screen for OCR."));
				return "";
			}
			BufferedImage captured = bis.getThird();
			BufferedImage preProcessed = preprocess(captured);
			String strRecogText = recognize(preProcessed, cfg.getBoolean("mView/ocr/numberonly", false));
			// Captures are archived even when recognition fails; the name then ends in
			// "_OCRfailed" so failures can be told apart.
			if (cfg.getBoolean("mView/ocr/storecapture", false))
				OCR_Base.storeCaptured("tesseract(" + bis.getSecond() + ")_doOCR4Search" + (strRecogText.isBlank() ? "_OCRfailed" : ""), strRecogText, bis.getFirst(), captured, preProcessed, null);
			if (strRecogText.isBlank()) {
				log.warn("Failed to OCR.");
				Platform.runLater(() -> MyFxAlert.showErrBox("OCR Search failed.\nFailed to OCR."));
				return "";
			}
			log.trace("tesseract read text - {}", strRecogText);
			// A successful result is written back as the search patient ID and saved.
			cfg.setString("mView/search/patientid", strRecogText);
			cfg.Save(null);
			return strRecogText;
		} catch (Exception | LinkageError e) {
			log.trace("doOCR4Search failed", e);
			Platform.runLater(() -> MyFxAlert.showErrBox("OCR Search failed.\n" + e.getLocalizedMessage()));
		}
		return "";
	}

	@Override
	public List<String> doOCRBatched(String user_id, List<BufferedImage> list) {
		List<String> result = new ArrayList<>();
		for (BufferedImage img : list) {
			try {
				// A failed image adds "", so each result keeps the same index as its input image.
				result.add(recognize(preprocess(img), false));
			} catch (Exception | LinkageError e) {
				log.trace("doOCRBatched failed", e);
				result.add("");
			}
		}
		return result;
	}

	/** True when the Tesseract library and its English data can be used. */
	@Override
	public boolean checkConnection() {
		try {
			// The file check short-circuits; the 8x8 blank image only proves the native library
			// loads, since any non-null text passes.
			return new File(tessdata(), "eng.traineddata").isFile() && recognize(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), false) != null;
		} catch (Exception | LinkageError e) {
			log.trace("tesseract is not usable", e);
			return false;
		}
	}

	@Override
	public String geturl() {
		return tessdata();
	}

	/** The text on one line of the image, trimmed; only its digits when numberOnly. */
	String recognize(BufferedImage img, boolean numberOnly) throws Exception {
		// A new engine per call keeps the digit whitelist from carrying over into a later call
		// without numberOnly.
		Tesseract tesseract = new Tesseract();
		tesseract.setDatapath(tessdata());
		tesseract.setLanguage("eng");
		tesseract.setPageSegMode(7);
		if (numberOnly)
			tesseract.setVariable("tessedit_char_whitelist", "0123456789");
		// Runs of whitespace collapse to one space, so "12 \n 34" becomes "12 34".
		return tesseract.doOCR(img).replaceAll("\\s+", " ").trim();
	}

	BufferedImage preprocess(BufferedImage img) {
		if (!Config.getInstance().getBoolean("mView/ocr/preprocess", false))
			return img;
		BufferedImage gray = ImgProc.convert(img, BufferedImage.TYPE_BYTE_GRAY);
		// Images at least 60 pixels high are only turned grey.
		if (gray.getHeight() >= MIN_TEXT_HEIGHT)
			return gray;
		// For a 200×30 image the scale is 2.0, giving 400×60; the width is truncated by the int
		// cast.
		double scale = (double) MIN_TEXT_HEIGHT / gray.getHeight();
		BufferedImage big = new BufferedImage((int) (gray.getWidth() * scale), MIN_TEXT_HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = big.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(gray, 0, 0, big.getWidth(), big.getHeight(), null);
		g.dispose();
		return big;
	}
}
