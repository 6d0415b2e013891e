/*
 * Sends captured images to a remote OCR service over HTTP and returns one recognized string per
 * image. The config key "bus/ocr/apiversion" chooses the wire format: exactly "0" posts a flat
 * list of grayscale images and reads back a string array, and any other value goes through
 * SelvyOcrV1, which builds a request with per-image metadata and flattens a nested response.
 * doOCR4Search captures a screen region, runs it through the same batched call, and saves the
 * trimmed text as the search patient id. Failures in that path show a JavaFX alert and return ""
 * instead of throwing. checkConnection and geturl follow the same version switch as doOCRBatched.
 */
package elbelor.ocr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;

import elbelor.cmn.Config;
import elbelor.etc.Triple;
import elbelor.fx.MyFxAlert;
import elbelor.img.ImgProc;
import elbelor.net.HttpPostMessenger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCR_SelvasLegacy implements OCR_Base {
    protected static Logger log = LoggerFactory.getLogger(OCR_SelvasLegacy.class);

    /**
     * Read once per instance; the endpoint path is appended to it for every request, connection
     * check and geturl.
     */
    String addressOCR = Config.getInstance().getString("common/server/AI/connect");
    /**
     * Defaults to "1", so an unset key selects the v1 format; only the exact string "0" selects
     * v0.
     */
    String ocrapiVersion = Config.getInstance().getString("bus/ocr/apiversion", "1");
    static String apiOcrV0 = "/ocr/batchedSelvyocr";
    static String apiOcrV1 = "/v1/common/ocr/ocr-batch";

    /**
     * Stateless static helpers for the v1 endpoint: request builds the outgoing JSON, response
     * flattens the reply into strings, and checkResponse draws the reply's boxes onto the images.
     */
    static class SelvyOcrV1 {



        /**
         * user_id must be non-null and non-blank, but this is checked only by assert, so it is
         * enforced only when assertions are enabled; list must be non-null and may be empty.
         */
        static JsonObject request(String user_id, List<BufferedImage> list) {
            assert user_id != null;
            assert !user_id.isBlank();
            // 요청 메시지를 만든다.
            JsonObject jsoRequest = new JsonObject();
            jsoRequest.addProperty("user_id", user_id);
            String client_version = Config.getInstance().getVersion();
            jsoRequest.addProperty("client_version", client_version);

            // An empty list produces image_count 0 and an empty image_list.
            int image_count = list.size();
            jsoRequest.addProperty("image_count", image_count);

            JsonArray jsaImageList = new JsonArray();
            jsoRequest.add("image_list", jsaImageList);

            for( int n = 0; n < list.size(); n++ ) {
                BufferedImage bi = list.get(n);

                if( true ) {    // 그레이스케일로 변환한다.
                    bi = ImgProc.convert(bi, BufferedImage.TYPE_BYTE_GRAY);
                }

                // The converted grayscale image is encoded, not the caller's original, so the
                // payload matches the "ConvertToGray" image_type sent below.
                String bistr = ImgProc.bi2str(bi);

                JsonObject jsoImageItem = new JsonObject();
                jsoImageItem.addProperty("check_character", false);
                // index is the image's position in list; the response parsers match results back
                // to images by this position.
                jsoImageItem.addProperty("index", n);
                // The height goes under "columns" and the width under "rows", so an image 800 wide
                // and 600 high sends columns 600 and rows 800.
                jsoImageItem.addProperty("columns", bi.getHeight());
                jsoImageItem.addProperty("rows", bi.getWidth());
                jsoImageItem.addProperty("image_type", "ConvertToGray");
                jsoImageItem.addProperty("image_data", bistr);


                jsaImageList.add(jsoImageItem);
            }


            return jsoRequest;
        }

        /**
         * Works only when the response's "results" order matches list: entry n is drawn on
         * list.get(n), so a response with more entries than images throws
         * IndexOutOfBoundsException. The boxes are drawn into the caller's own images, which stay
         * changed after the call.
         */
        static void checkResponse(List<BufferedImage> list,  JsonObject jsoResponse) {
            // 응답 구조:
            //   "results": [ { "index": n, "results": [ { "ocr_index": m, "result": { "txt", "x0", "y0", "x1", "y1", "char": [ { "result": { ... } } ] } } ] } ]
            // 각 영역(녹색)과 글자(적색)의 바운딩 박스를 원본 이미지에 그린다.


            if( jsoResponse == null || !jsoResponse.has("results")) {
                // A null response or one without "results" draws nothing and leaves the images
                // untouched.
                OCR_Tesseract.log.trace("SelvyOcrV1.checkResponse : response is null");
                return;
            }
            JsonArray jsaResultList = jsoResponse.get("results").getAsJsonArray();
            // jsaResultList : list item 수가 건수임.
            for( int n = 0; n < jsaResultList.size(); n++ ) {
                JsonObject jsoResultOne = jsaResultList.get(n).getAsJsonObject();
                if( jsoResultOne == null || !jsoResultOne.has("results")) {
                    OCR_Tesseract.log.trace("SelvyOcrV1.checkResponse : response(index:{}) is null", n);
                    continue;
                }
                JsonElement jseResult = jsoResultOne.get("results");
                // An entry whose "results" is not an array, or is empty, gets no drawing, and its
                // image is not touched.
                if( !jseResult.isJsonArray() || (jsoResultOne.get("results").getAsJsonArray().isJsonNull()) ||  (jsoResultOne.get("results").getAsJsonArray().size() == 0 ) ) {
                    OCR_Tesseract.log.trace("SelvyOcrV1.checkResponse : response(index:{}) has no results", n);
                    continue;
                }
                if( jsoResultOne.has("index") ) {
                    // The index check runs only with assertions enabled; otherwise the position n
                    // is trusted.
                    assert n == jsoResultOne.get("index").getAsInt();
                }
                // return 전에 표시해 본다.
                BufferedImage bi = list.get(n);
                // The Graphics2D draws directly into bi and is disposed only after every region
                // and character box of this image has been drawn.
                Graphics2D   g = (Graphics2D) bi.getGraphics();


                // Real OCR Data가 있음.
                JsonArray jsaResultValue = jsoResultOne.get("results").getAsJsonArray();
                StringBuilder sb = new StringBuilder();
                for( int m =0 ; m < jsaResultValue.size(); m++ ) {
                    JsonObject jsoOcrOne = jsaResultValue.get(m).getAsJsonObject();
                    if( jsoOcrOne.has("ocr_index") ) {
                        assert m == jsoOcrOne.get("ocr_index").getAsInt();
                    }

                    if( jsoOcrOne.has("result") ) {
                        JsonObject jsoOcrResult = jsoOcrOne.get("result").getAsJsonObject();
                        if( jsoOcrResult.has("txt") ) {
                            String strOcrResult = jsoOcrResult.get("txt").getAsString();
                            sb.append( "["+strOcrResult+"]"  );
                            // BBox 좌표를 찾을 수 있다면 색상을 넣는다.
                            if( jsoOcrResult.has("x0") && jsoOcrResult.has("y0") && jsoOcrResult.has("x1") && jsoOcrResult.has("y1")) {
                                int x0,y0,x1,y1;
                                x0 = jsoOcrResult.get("x0").getAsInt();
                                y0 = jsoOcrResult.get("y0").getAsInt();
                                x1 = jsoOcrResult.get("x1").getAsInt();
                                y1 = jsoOcrResult.get("y1").getAsInt();
                                // A 0.1 stroke with alpha 80 of 255 keeps the underlying text
                                // readable; the size is the corner difference, so x0=10 and x1=50
                                // give a width of 40.
                                g.setStroke(new BasicStroke((float) 0.1));
                                g.setColor(new Color(0,255,0,80));
                                g.drawRect(x0, y0, x1-x0, y1-y0);
                                OCR_Tesseract.log.trace("Total text : {}, area : l{},t{} r{},b{}" , strOcrResult, x0, y0, x1 , y1);
                            }

                        }

                        // Character boxes are drawn in red whether or not the region itself had
                        // "txt" or coordinates.
                        if( jsoOcrResult.has("char") ) {
                            JsonArray jsaChars =  jsoOcrResult.get("char").getAsJsonArray();
                            for( int i =0 ; i < jsaChars.size(); i++ ) {
                                JsonObject jsoChar = jsaChars.get(i).getAsJsonObject();
                                if( jsoChar.has("result") ) {
                                    JsonObject jsoCharResult = jsoChar.get("result").getAsJsonObject();
                                    if( jsoCharResult.has("x0") && jsoCharResult.has("y0") && jsoCharResult.has("x1") && jsoCharResult.has("y1")) {
                                        int x0,y0,x1,y1;
                                        x0 = jsoCharResult.get("x0").getAsInt();
                                        y0 = jsoCharResult.get("y0").getAsInt();
                                        x1 = jsoCharResult.get("x1").getAsInt();
                                        y1 = jsoCharResult.get("y1").getAsInt();
                                        g.setStroke(new BasicStroke((float) 0.1));
                                        g.setColor(new Color(255,0,0,80));
                                        g.drawRect(x0, y0, x1-x0, y1-y0);
                                        // Only used for the trace log; a character box without
                                        // "txt" logs an empty string.
                                        String strChar = "";
                                        if( jsoCharResult.has("txt") ) {
                                            strChar = jsoCharResult.get("txt").getAsString();
                                        }
                                        OCR_Tesseract.log.trace("text : {}, area : l{},t{} r{},b{}" , strChar, x0, y0, x1 , y1);
                                    }
                                }
                            }

                        }
                    }
                }
                // Releases the graphics context for this image before moving to the next one.
                g.dispose();
            }

            return;
        }

        // 각 이미지별 "results" 배열의 "txt" 값을 "[...]" 형태로 이어 붙여 이미지 순서대로 반환한다.
        static List<String> response(JsonObject jsoResponse) {
            // One string is added per response entry, empty ones included, so output position n
            // lines up with request image n. For example,
            // [{results:[{result:{txt:"AB"}},{result:{txt:"12"}}]},{results:[]}] gives
            // ["[AB][12]", ""].
            List<String> result = new ArrayList();

            // A null response yields an empty list, not a list of empty strings, so callers must
            // check size before indexing.
            if( jsoResponse == null || !jsoResponse.has("results")) {
                return result;
            }
            JsonArray jsaResultList = jsoResponse.get("results").getAsJsonArray();
            // jsaResultList : list item 수가 건수임.
            for( int n = 0; n < jsaResultList.size(); n++ ) {
                JsonObject jsoResultOne = jsaResultList.get(n).getAsJsonObject();
                // A placeholder "" keeps the following entries at their correct positions.
                if( jsoResultOne == null || !jsoResultOne.has("results")) {
                    result.add("");
                    continue;
                }
                JsonElement jseResult = jsoResultOne.get("results");
                if( !jseResult.isJsonArray() || (jsoResultOne.get("results").getAsJsonArray().isJsonNull()) ||  (jsoResultOne.get("results").getAsJsonArray().size() == 0 ) ) {
                    result.add("");
                    continue;
                }
                if( jsoResultOne.has("index") ) {
                    assert n == jsoResultOne.get("index").getAsInt();
                }
                // Real OCR Data가 있음.
                JsonArray jsaResultValue = jsoResultOne.get("results").getAsJsonArray();
                StringBuilder sb = new StringBuilder();
                for( int m =0 ; m < jsaResultValue.size(); m++ ) {
                    JsonObject jsoOcrOne = jsaResultValue.get(m).getAsJsonObject();
                    if( jsoOcrOne.has("ocr_index") ) {
                        assert m == jsoOcrOne.get("ocr_index").getAsInt();
                    }

                    // Items without "result" or "txt" add nothing; coordinates and per-character
                    // data are ignored here.
                    if( jsoOcrOne.has("result") ) {
                        JsonObject jsoOcrResult = jsoOcrOne.get("result").getAsJsonObject();
                        if( jsoOcrResult.has("txt") ) {
                            String strOcrResult = jsoOcrResult.get("txt").getAsString();
                            sb.append( "["+strOcrResult+"]"  );
                        }
                    }
                }

                result.add(sb.toString());
            }



            // Checked only with assertions enabled; the loop adds exactly one string per entry, so
            // this holds unless an element throws first.
            assert jsaResultList.size()==result.size();
            return result;
        }


    }

    /**
     * The user_id is passed on only in the v1 path; the v0 request carries just the images.
     */
    @Override
    public  List<String> doOCRBatched(String user_id, List<BufferedImage> list) {
        if( ocrapiVersion.compareTo("0") == 0 ) {
            return getStrByBatchedSelvyOcr_v0(list, addressOCR);
        } else {
            return getStrByBatchedSelvyOcr_v1(user_id, list, addressOCR);
        }
    }
    /**
     * Each image is converted to grayscale and encoded, and the list is posted as "imgData". The
     * "result" array is returned in order, with each element read as a string. A null response
     * gives an empty list.
     */
    protected static List<String> getStrByBatchedSelvyOcr_v0(List<BufferedImage> list, String address) {
        HttpPostMessenger postOcr = new HttpPostMessenger(address, apiOcrV0);

        JsonArray  base64List = new JsonArray();
        for(int i = 0; i< list.size(); i++){
            BufferedImage bi = list.get(i);
            bi = ImgProc.convert( bi , BufferedImage.TYPE_BYTE_GRAY);
            base64List.add(ImgProc.bi2str(bi));
        }

        JsonObject jsoRequest = new JsonObject();
        jsoRequest.add("imgData",base64List);
        JsonObject jsoResponse = postOcr.requestPost(jsoRequest).getResultAsJsonObject();
        log.trace("batchedSelvyocr response : {}" , jsoResponse);
        List<String> resultList = new ArrayList<>();
        if(jsoResponse==null) return resultList;
        JsonArray  ret = jsoResponse.get("result").getAsJsonArray();
        for( int i = 0; i < ret.size(); i++) {
            String strItem = ret.get(i).getAsString();
            resultList.add(   strItem );
        }
        return resultList;
    }
    /**
     * Builds the request, posts it and flattens the reply; the images are only read and are not
     * drawn on here.
     */
    protected static List<String> getStrByBatchedSelvyOcr_v1(String user_id, List<BufferedImage> list, String address) {
        HttpPostMessenger postOcr = new HttpPostMessenger(address, apiOcrV1);

        // 요청 메시지를 만든다.
        JsonObject jsoRequest = SelvyOcrV1.request(user_id, list);

        // 요청한다.
        JsonObject jsoResponse = postOcr.requestPost(jsoRequest).getResultAsJsonObject();

        return SelvyOcrV1.response(jsoResponse);
    }


    /**
     * Alerts are posted with Platform.runLater so they run on the JavaFX application thread; every
     * failure path returns "" rather than null.
     */
    @Override
    public String doOCR4Search(String user_id) {
        Config cfg = Config.getInstance();
        String process = cfg.getString("mView/ocr/capture/pid/targetprocess");
        // Without a configured target process nothing is captured, and the user is told to set it
        // first.
        if( process == null || process.equals("") ) {
            Platform.runLater(()->MyFxAlert.showErrBox("OCR Search failed.\nOCR process and area are not set.\nClick the OCR Patient ID button to set."));
            return "";
        }

        try{
            Triple<BufferedImage,String,BufferedImage> bis = OCREngine.capture();
            // OCR needs both the full screen (first) and the region (third); the second element is
            // used only to tag stored captures.
            if(bis == null ||  bis.getFirst() == null  || bis.getThird() == null) {
                log.warn("Failed to capture screen for OCR.");
                Platform.runLater(()-> MyFxAlert.showErrBox("OCR Search failed.\nFailed to capture screen for OCR."));
                return "";
            }
            // bis ( 전체 화면 , flag, 영역  )
            BufferedImage captured = bis.getThird();

            String strRecogText = "";
            // Only the region image is sent, so the first result string is the whole recognized
            // text.
            List<String> resultOCRs = doOCRBatched( user_id, Arrays.asList(captured) );
            if(resultOCRs != null && !resultOCRs.isEmpty()) {
                strRecogText = resultOCRs.get(0);
            }
            strRecogText = OCR_Base.trimString(strRecogText);

            // A blank result after trimming counts as a failure. When mView/ocr/storecapture is
            // true, the capture is kept under an "_OCRfailed" tag for inspection.
            if(   strRecogText == null || strRecogText.isBlank() ) {
                if( cfg.getBoolean("mView/ocr/storecapture",false) ) {
                    OCR_Base.storeCaptured("selvasLegacy("+bis.getSecond() +")_doOCR4Search_OCRfailed", strRecogText, bis.getFirst() ,captured , null,null);
                }
                log.warn("Failed to OCR.");
                Platform.runLater(()-> MyFxAlert.showErrBox("OCR Search failed.\nFailed to OCR."));
                return "";
            }
            log.trace( "selvas read text - {}", strRecogText);

            // The recognized text is written as the search patient id and saved before returning,
            // so later searches read it from Config.
            cfg.setString("mView/search/patientid", strRecogText);
            cfg.Save(null);
            if( cfg.getBoolean("mView/ocr/storecapture",false) ) {
                OCR_Base.storeCaptured("selvasLegacy("+bis.getSecond() +")_doOCR4Search", strRecogText, bis.getFirst() ,captured , null,null);
            }
            return strRecogText;
        } catch (Exception e) {
            log.trace("doOCR4Search failed", e);
            Platform.runLater(()-> MyFxAlert.showErrBox("OCR Search failed.\n"+e.getLocalizedMessage()));
            return "";
        }
    }
    /**
     * Checks the endpoint for the configured version, using the same exact-"0" test as
     * doOCRBatched.
     */
    @Override
    public boolean checkConnection() {
        if( ocrapiVersion.compareTo("0") == 0 ) {
            HttpPostMessenger postOcr = new HttpPostMessenger(addressOCR, apiOcrV0);
            return postOcr.checkConnection();
        }
        HttpPostMessenger postOcr = new HttpPostMessenger(addressOCR, apiOcrV1);
        return postOcr.checkConnection();
    }
    /**
     * The base address and path are concatenated as they are, so addressOCR must not end with a
     * slash if a doubled separator is to be avoided.
     */
    @Override
    public String geturl() {
        if( ocrapiVersion.compareTo("0") == 0 ) {
            return (addressOCR + apiOcrV0);
        } else  {
            return (addressOCR + apiOcrV1);
        }
    }
}
