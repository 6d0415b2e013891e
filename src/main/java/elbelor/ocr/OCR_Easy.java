/*
 * Sends screen captures as files to an HTTP OCR service whose address comes from config, and turns
 * the JSON Text array of the reply into strings. doOCR4Search first checks that a capture target
 * is configured, then calls OCREngine.capture and passes the third element to process. It stores
 * the text as the search patient id and can save the images through OCR_Base.storeCaptured. Errors
 * are reported through JavaFX alerts. doOCRBatched posts many images in one request and maps each
 * reply entry to one string. checkConnection and geturl reuse the address and path fields.
 */
package elbelor.ocr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import javafx.application.Platform;

import elbelor.cmn.Config;
import elbelor.etc.Triple;
import elbelor.fx.MyFxAlert;
import elbelor.net.HttpPostMessenger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCR_Easy implements OCR_Base {
	protected static Logger log = LoggerFactory.getLogger(OCR_Easy.class);

	/**
	 * Read once at construction, so later config changes are not seen by doOCRBatched,
	 * checkConnection or geturl.
	 */
	String addressOCR = Config.getInstance().getString("common/server/OCR/easy/connect");
	String apiOcr = "/ocr/common/batched-easyocr-en";

	public OCR_Easy() {
	}
	
	@Override
	public String doOCR4Search(String user_id) {
		Config cfg = Config.getInstance();
		
		String process = cfg.getString("mView/ocr/capture/pid/targetprocess");
		// An empty target-process setting means no capture area was chosen, so nothing is
		// captured.
		if(process==null || process.equals("")) {
			// Alerts go through Platform.runLater so they show on the JavaFX application thread
			// whatever thread calls this method.
			Platform.runLater(()->MyFxAlert.showErrBox("OCR Search failed.\nOCR process and area are not set.\nClick the OCR Patient ID button to set."));
			return "";
		}
		
		try {
			Triple<BufferedImage, String, BufferedImage> bis = OCREngine.capture();
			
			// The first and third elements are required; the second is used only in the stored
			// file prefix.
			if(bis==null || bis.getFirst()==null || bis.getThird()==null) {
				log.warn("Failed to capture screen for OCR.");
				Platform.runLater(()->MyFxAlert.showErrBox("OCR Search failed.\nFailed to capture screen for OCR."));
				return "";
			}
			
			BufferedImage captured = bis.getThird();
			String strRecogText = this.process(captured);
			
			if(strRecogText==null || strRecogText.isBlank()) {
				
				// On failure the images can still be kept for diagnosis when the storecapture flag
				// is set.
				if(cfg.getBoolean("mView/ocr/storecapture", false)) {
					OCR_Base.storeCaptured("easyOCR("+bis.getSecond()+")_doOCR4Search_OCRfailed", strRecogText, bis.getFirst(), captured, null, null);
				}
				log.warn("Failed to OCR.");
				Platform.runLater(()->MyFxAlert.showErrBox("OCR Search failed.\nFailed to OCR."));
				return "";
			}
			
			log.trace("easyocr read text - {}", strRecogText);
			
			// The text is saved to config before returning, so the search field value survives a
			// restart.
			cfg.setString("mView/search/patientid", strRecogText);
			cfg.Save(null);
			
			if(cfg.getBoolean("mView/ocr/storecapture", false)) {
				OCR_Base.storeCaptured("easyOCR("+bis.getSecond()+")_doOCR4Search_OCRfailed", strRecogText, bis.getFirst(), captured, null, null);
			}
			
			return strRecogText;
					
		} catch (Exception e) {
			// Any exception, including one from process, is logged, shown in an alert, and turned
			// into "".
			log.trace("doOCR4Search failed", e);
			Platform.runLater(()->MyFxAlert.showErrBox("OCR Search failed.\n"+e.getLocalizedMessage()));
		}
		return "";
	}
	
	protected String process(BufferedImage img) throws Exception {

		// These locals shadow the fields, so this path re-reads the address from config on every
		// call.
		String addressOCR = Config.getInstance().getString("common/server/OCR/easy/connect");
		String apiOcr = "/ocr/common/batched-easyocr-en";

		HttpPostMessenger postOcr = new HttpPostMessenger(addressOCR, apiOcr);
		// A one-image list is posted, so only the first Text entry below is relevant.
		JsonObject response = postOcr.requestPostFiless(Arrays.asList(img)).getResultAsJsonObject();
		
		log.trace("easy ocr response : {}", response);

		if(response != null && response.has("Text")) {

			// If Text is not an array, Gson throws IllegalStateException, which propagates to the
			// caller.
			JsonArray strings = response.get("Text").getAsJsonArray();
			if(!strings.isEmpty()) {

				StringJoiner sj = new StringJoiner("");
				if(strings.isJsonArray()) {
					
					// Example: {"Text":[["[\"AB\"]","12"]]} gives fragments AB and 12, joined with
					// no separator into AB12.
					JsonElement elmStrings = strings.get(0);
					if(elmStrings.isJsonArray()) {
						
						JsonArray jsaString = elmStrings.getAsJsonArray();
						for(int n=0; n<jsaString.size(); n++) {
							sj.add(OCR_Base.trimString(jsaString.get(n).getAsString().trim()));
						}
					}
					else if(elmStrings.isJsonObject()) {
						JsonObject jsoString = elmStrings.getAsJsonObject();
						sj.add(OCR_Base.trimString(jsoString.toString()));
					}
					else if(elmStrings.isJsonPrimitive()) {
						// toString gives JSON text, so a string primitive keeps its quotes until
						// trimString strips them: "A1" becomes A1.
						sj.add(OCR_Base.trimString(elmStrings.toString()));
					}
					
				}

				return sj.toString();
			}
		}
				
		log.warn("easy ocr failed. response is empty");
		// Also reached for a null reply, a reply without Text, or an empty Text array; the caller
		// treats "" as failure.
		return "";
	}

	@Override
	public List<String> doOCRBatched(String user_id, List<BufferedImage> list) {

		List<String> result = new ArrayList<>();
		
		HttpPostMessenger postOcr = new HttpPostMessenger(addressOCR, apiOcr);
		JsonObject response = postOcr.requestPostFiless(list).getResultAsJsonObject();
		
		log.trace("easy ocr doOCRBatched response : {}", response);

		if(response != null && response.has("Text")) {

			JsonArray strings = response.get("Text").getAsJsonArray();
			if(!strings.isEmpty() && strings.isJsonArray()) {

				// Entries that are JSON null match no branch and are skipped, so the result can be
				// shorter than the input list and later positions shift.
				for(int m=0; m< strings.size(); m++) {
					
					JsonElement elmStrings = strings.get(m);
					if(elmStrings.isJsonArray()) {
						StringJoiner sj = new StringJoiner("");
						
						JsonArray jsaString = elmStrings.getAsJsonArray();
						for(int n=0; n<jsaString.size(); n++) {
							sj.add(OCR_Base.trimString(jsaString.get(n).getAsString().trim()));
						}
						
						result.add(sj.toString());
					}
					else if(elmStrings.isJsonObject()) {
						JsonObject jsoString = elmStrings.getAsJsonObject();
						result.add(OCR_Base.trimString(jsoString.toString()));
					}
					else if(elmStrings.isJsonPrimitive()) {
						result.add(OCR_Base.trimString(elmStrings.toString()));
					}
				}
				
				return result;
			}
		}
				
		log.warn("easy ocr doOCRBatched failed. response is empty");
		// The same empty list is returned both when no response came back and when Text was
		// missing.
		return result;
	}

	@Override
	public boolean checkConnection() {
		// Each check builds a new messenger from the fields read at construction.
		HttpPostMessenger postOcr = new HttpPostMessenger(addressOCR, apiOcr);
		return postOcr.checkConnection();
	}


	@Override
	public String geturl() {
		// With an unset address, Java string concatenation yields "null" followed by the path.
		return addressOCR+apiOcr;
	}

}
