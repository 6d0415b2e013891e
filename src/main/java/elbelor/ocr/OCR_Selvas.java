/*
 * Uses a second OCR HTTP service, set up under its own config key and API path, with the same
 * request and response handling as OCR_Easy. doOCR4Search captures the configured screen area and
 * sends the third element of the capture to process. It saves the text as the search patient id
 * and can store the images for diagnosis. doOCRBatched sends a whole list in one request. Unlike
 * OCR_Easy, process uses the address field read at construction rather than reading config again.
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

public class OCR_Selvas implements OCR_Base {
	protected static Logger log = LoggerFactory.getLogger(OCR_Selvas.class);

	/**
	 * Fixed at construction; a changed server address takes effect only on a new instance.
	 */
	String addressOCR = Config.getInstance().getString("common/server/OCR/selvas/connect");
	String apiOcr = "/ocr/mvcad/batched-selvasocr-file";

	public OCR_Selvas() {
	}
	
	@Override
	public String doOCR4Search(String user_id) {
		Config cfg = Config.getInstance();
		
		String process = cfg.getString("mView/ocr/capture/pid/targetprocess");
		// Without a target process the capture area is unset, so the user is told to configure it
		// and "" is returned.
		if(process==null || process.equals("")) {
			Platform.runLater(()->MyFxAlert.showErrBox("OCR Search failed.\nOCR process and area are not set.\nClick the OCR Patient ID button to set."));
			return "";
		}
		
		try {
			Triple<BufferedImage, String, BufferedImage> bis = OCREngine.capture();
			
			// A null capture or a missing first or third image counts as a capture failure, not an
			// OCR failure.
			if(bis==null || bis.getFirst()==null || bis.getThird()==null) {
				log.warn("Failed to capture screen for OCR.");
				Platform.runLater(()->MyFxAlert.showErrBox("OCR Search failed.\nFailed to capture screen for OCR."));
				return "";
			}
			
			BufferedImage captured = bis.getThird();
			// Only the third element is recognised; the first is kept only as the stored source
			// image.
			String strRecogText = this.process(captured);
			
			if(strRecogText==null || strRecogText.isBlank()) {
				
				// Diagnostic images are written only when the storecapture flag is set in config.
				if(cfg.getBoolean("mView/ocr/storecapture", false)) {
					OCR_Base.storeCaptured("selvasOCR("+bis.getSecond()+")_doOCR4Search_OCRfailed", strRecogText, bis.getFirst(), captured, null, null);
				}
				log.warn("Failed to OCR.");
				Platform.runLater(()->MyFxAlert.showErrBox("OCR Search failed.\nFailed to OCR."));
				return "";
			}
			
			log.trace("selvas read text - {}", strRecogText);
			
			// The recognised text replaces the stored search patient id, and the config is saved
			// at once.
			cfg.setString("mView/search/patientid", strRecogText);
			cfg.Save(null);
			
			if(cfg.getBoolean("mView/ocr/storecapture", false)) {
				OCR_Base.storeCaptured("selvasOCR("+bis.getSecond()+")_doOCR4Search_OCRfailed", strRecogText, bis.getFirst(), captured, null, null);
			}
			
			return strRecogText;
					
		} catch (Exception e) {
			// Exceptions become a trace log entry and an alert carrying the localized message,
			// then "" is returned.
			log.trace("doOCR4Search failed", e);
			Platform.runLater(()->MyFxAlert.showErrBox("OCR Search failed.\n"+e.getLocalizedMessage()));
		}
		return "";
	}
	
	protected String process(BufferedImage img) throws Exception {
		// Built from the constructor-time fields.
		HttpPostMessenger postOcr = new HttpPostMessenger(addressOCR, apiOcr);
		JsonObject response = postOcr.requestPostFiless(Arrays.asList(img)).getResultAsJsonObject();
		
		log.trace("selvas ocr response : {}", response);

		if(response != null && response.has("Text")) {

			JsonArray strings = response.get("Text").getAsJsonArray();
			if(!strings.isEmpty()) {

				StringJoiner sj = new StringJoiner("");
				if(strings.isJsonArray()) {
					
					// Only the first Text entry is read, matching the single image sent.
					JsonElement elmStrings = strings.get(0);
					if(elmStrings.isJsonArray()) {
						
						JsonArray jsaString = elmStrings.getAsJsonArray();
						for(int n=0; n<jsaString.size(); n++) {
							// Each fragment is trimmed and cleaned, then joined with no separator,
							// so the fragments "A" and "12" give A12.
							sj.add(OCR_Base.trimString(jsaString.get(n).getAsString().trim()));
						}
					}
					else if(elmStrings.isJsonObject()) {
						JsonObject jsoString = elmStrings.getAsJsonObject();
						// Objects and primitives are turned back into JSON text before trimming,
						// so a string keeps its quotes until trimString removes them.
						sj.add(OCR_Base.trimString(jsoString.toString()));
					}
					else if(elmStrings.isJsonPrimitive()) {
						sj.add(OCR_Base.trimString(elmStrings.toString()));
					}
					
				}

				return sj.toString();
			}
		}
				
		log.warn("selvas ocr failed. response is empty");
		// Returned for a null reply, a missing Text key, or an empty array.
		return "";
	}

	@Override
	public List<String> doOCRBatched(String user_id, List<BufferedImage> list) {

		List<String> result = new ArrayList<>();
		
		HttpPostMessenger postOcr = new HttpPostMessenger(addressOCR, apiOcr);
		// No catch here: runtime exceptions from the request or parsing reach the caller.
		JsonObject response = postOcr.requestPostFiless(list).getResultAsJsonObject();
		
		log.trace("selvas ocr doOCRBatched response : {}", response);

		if(response != null && response.has("Text")) {

			JsonArray strings = response.get("Text").getAsJsonArray();
			if(!strings.isEmpty() && strings.isJsonArray()) {

				// One result per Text entry in reply order; JSON null entries match no branch and
				// are skipped.
				for(int m=0; m< strings.size(); m++) {
					
					JsonElement elmStrings = strings.get(m);
					if(elmStrings.isJsonArray()) {
						
						JsonArray jsaString = elmStrings.getAsJsonArray();
						StringJoiner sj = new StringJoiner("");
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
				
		log.warn("selvas ocr doOCRBatched failed. response is empty");
		// Returns an empty list when the reply is unusable.
		return result;
	}

	@Override
	public boolean checkConnection() {
		HttpPostMessenger postOcr = new HttpPostMessenger(addressOCR, apiOcr);
		// Probes the configured endpoint with a new messenger each time.
		return postOcr.checkConnection();
	}


	@Override
	public String geturl() {
		return addressOCR+apiOcr;
	}

}
