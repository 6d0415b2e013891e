/*
 * Declares the operations shared by the HTTP-backed OCR engines: single-capture search, batched
 * recognition, a connection probe and the endpoint URL. It also holds two static helpers for the
 * implementations. storeCaptured writes a capture's images to a dated cache folder for diagnosis.
 * trimString cleans each text fragment parsed from an OCR response.
 */
package elbelor.ocr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import elbelor.cmn.Config;
import elbelor.img.ImgProc;
import elbelor.util.EtcUtil;
import elbelor.util.SysUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface OCR_Base {
	static Logger log = LoggerFactory.getLogger(OCR_Base.class);

	/**
	 * In the implementations shown, returns the recognised text, or "" on any failure.
	 */
	public String doOCR4Search(String user_id);
	
	/**
	 * Returns one string per entry of the response's Text array, or an empty list when the
	 * response is unusable.
	 */
	public List<String> doOCRBatched(String user_id, List<BufferedImage> list);
	public boolean checkConnection();
	public String geturl();
	
	static void storeCaptured(String prefix, String strRecogText, BufferedImage source, BufferedImage captured, BufferedImage preProcessed, BufferedImage binarized) {
		String storeFile;
    	
		try {
    		Config cfg = Config.getInstance();
    		// The capture folder is the configured cache directory, with a default, plus an
    		// OcrCapture subfolder.
    		String storedir = cfg.getString("mView/file/cache/dir", "c:\\pacsdata")+"\\OcrCapture";
    		// Second-resolution timestamp, so two calls in the same second with the same prefix
    		// and text write to the same file names.
    		String curdate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
    		
    		// Both values become part of the file names, so they go through validFilename first.
    		prefix = SysUtil.validFilename(prefix);
    		strRecogText = SysUtil.validFilename(strRecogText);
    		
    		File theDir = new File(storedir);
    		// mkdirs also creates missing parents, and its result is ignored, so an existing
    		// folder is fine.
    		theDir.mkdirs();

    		// Each image is optional; only the source is saved as JPG, the rest as PNG.
    		if(source!=null) {
    			storeFile = storedir+"\\"+curdate+"_"+prefix+"_"+strRecogText+"_source.jpg";
    			ImgProc.saveImgFile(source, "jpg", storeFile);
    		}

    		if(captured!=null) {
    			storeFile = storedir+"\\"+curdate+"_"+prefix+"_"+strRecogText+"_captured.png";
    			ImgProc.saveImgFile(captured, "png", storeFile);
    		}

    		if(binarized!=null) {
    			storeFile = storedir+"\\"+curdate+"_"+prefix+"_"+strRecogText+"_binarized.png";
    			ImgProc.saveImgFile(binarized, "png", storeFile);
    		}

    		// The preprocessed image is written only when the preprocess config flag is on.
    		if(cfg.getBoolean("mView/ocr/preprocess", false) && preProcessed!=null) {
    			storeFile = storedir+"\\"+curdate+"_"+prefix+"_"+strRecogText+"_preprocessed.png";
    			ImgProc.saveImgFile(preProcessed, "png", storeFile);
    		}

    		// remove more than 30 days old dated files
    		EtcUtil.removeOldDateFiles(storedir+"\\", 30);

    	} catch (Exception e) {
    		// Any failure is logged only at trace level, so storing diagnostics never interrupts
    		// the OCR call that asked for it.
    		log.trace("doOCR - store capture failed.", e);
    	}
	}
	
	// strips whitespace, then one leading/trailing bracket and one leading/trailing quote
	static String trimString(String org) {
		// A null argument throws NullPointerException here. Brackets are removed before quotes:
		// `["A1"]` becomes `"A1"` and then A1, while `"[x]"` only loses its quotes and stays
		// `[x]`.
		String result = org.strip();
		
		if(result.startsWith("["))
			result = result.substring(1);
		if(result.endsWith("]"))
			result = result.substring(0, result.length()-1);
		if(result.startsWith("\""))
			result = result.substring(1);
		if(result.endsWith("\""))
			result = result.substring(0, result.length()-1);
		
		return result;
	}
	
}
