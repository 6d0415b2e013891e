/*
 * Posts requests to one endpoint made of a base URL and a path, and wraps each reply in an
 * APIResult with the body under the result key or a message under the error key. JSON bodies go
 * through an HttpURLConnection from openConnection, while image lists go as multipart/form-data
 * through java.net.http.HttpClient. The last status code and error text live in fields shared
 * across calls, and the request methods are synchronized so one instance handles a single request
 * at a time. Status 200 and 201 count as success.
 */
package elbelor.net;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.StringJoiner;

import javax.net.ssl.HttpsURLConnection;

import elbelor.img.ImgProc;
import elbelor.util.JsonUtil;
import elbelor.util.MultipartBodyBuilder;

import org.json.simple.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpPostMessenger {
	protected static Logger log = LoggerFactory.getLogger(HttpPostMessenger.class);

	/**
	 * Default timeouts in milliseconds; setTimeout overrides them, and 0 means the library
	 * default.
	 */
	public final static int CONNECT_TIMEOUT_MS = 3000; // 3sec
	public final static int READ_TIMEOUT_MS = 3000; // 3sec
	
	private String _runUrlMain = "";
	private String _runUrlSub = "";
	
	/**
	 * Last connection opened for each scheme, kept so a failed requestPost can disconnect it.
	 */
	private HttpURLConnection _connHttp  = null;
	private HttpsURLConnection _connHttps = null;
	private int _connectTimeout = CONNECT_TIMEOUT_MS;
	private int _readTimeout = READ_TIMEOUT_MS;
	/**
	 * Status of the most recent reply, 0 until one arrives; a request that throws before any reply
	 * keeps the earlier value.
	 */
	private int _responseCode = 0;
	/**
	 * Empty after a success, otherwise the message of the last failed request.
	 */
	private String _lastError = "";
	
	public void setUrl(String strUrlMain, String strUrlSub) {
		setUrlMain(strUrlMain);
		setUrlSub(strUrlSub);
	}
	
	public String getUrl() {
		return getUrlMain() + getUrlSub();
	}
	
	public void setUrlMain(String strUrl) {
		// Drops one trailing slash so joining with the sub path gives a single slash; expects a
		// non-empty string, as an empty one makes substring(0, -1) throw.
		final int iLastIndex = strUrl.length() - 1;
		_runUrlMain = (strUrl.lastIndexOf("/") == iLastIndex) ? strUrl.substring(0, iLastIndex) : strUrl;
	}
	
	public String getUrlMain() {
		return _runUrlMain;
	}
	
	public void setUrlSub(String strUrl) {
		// Ensures a leading slash, so "log" and "/log" both store "/log"; an empty string becomes
		// "/".
		_runUrlSub = (strUrl.indexOf("/") == 0) ? strUrl : "/" + strUrl;
	}
	
	public String getUrlSub() {
		return _runUrlSub;
	}
	
	public HttpPostMessenger(String strUrlMain, String strUrlSub){
		setUrl(strUrlMain, strUrlSub);
	}
	
	/**
	 * Milliseconds; 0 leaves that timeout at the library default.
	 */
	public void setTimeout(int connectTimeout, int readTimeout) {
		_connectTimeout = connectTimeout;
		_readTimeout = readTimeout;
	}
	
	/**
	 * Sends one metaData part with the JSON array from ImgProc, then one part named images per
	 * image with content type image/png and file names image1.png, image2.png and so on. Blocks
	 * until the reply arrives; failures in conversion, part building or sending come back as error
	 * text in the result rather than as exceptions.
	 */
	public synchronized APIResult requestPostImages(final List<BufferedImage> imgs) {	// Do not call this method in EDT
		APIResult result = new APIResult(getUrl());
		
		// Nothing to send: returns an error entry without any network call.
		if(imgs == null || imgs.isEmpty()) {
			log.warn("response is blank (URL : {}, request : empty)", getUrl());
			result.appendResponse(APIResult.ERROR_KEY, String.format("URL : %s, request : empty", getUrl()));
			return result;
		}
		
		List<byte[]> imgdatas = null;
		
		try {
			imgdatas = ImgProc.BufferedImagesToBytes(imgs);
		} catch (Exception e) {
			log.warn("response is blank (URL : {}, request : BufferedImagesToBytes failed)", getUrl());
			result.appendResponse(APIResult.ERROR_KEY, String.format("URL : %s, request : BufferedImagesToBytes failed", getUrl()));
			return result;
		}
		
		JSONArray metadatas = ImgProc.getImagesMetaData(imgs);
				
		MultipartBodyBuilder multipartBody = new MultipartBodyBuilder();
		
		try {
			multipartBody.addPart("metaData", metadatas.toJSONString());
		} catch (Exception e) {
			log.warn("response is blank (URL : {}, request : multipartBody add metadata failed)", getUrl());
			result.appendResponse(APIResult.ERROR_KEY, String.format("URL : %s, request : multipartBody add metadata failed", getUrl()));
			return result;
		}
		// Parts follow list order, so the number in each file name is the image position counted
		// from 1.
		for(int i=0; i<imgdatas.size(); i++) {
			try {
				byte[] imageBytes = imgdatas.get(i);
				multipartBody.addPart("images", imageBytes, "image" + (i+1) + ".png", "image/png");
			} catch (Exception e) {
				log.warn("response is blank (URL : {}, request : multipartBody add images failed)", getUrl());
				result.appendResponse(APIResult.ERROR_KEY, String.format("URL : %s, request : multipartBody add images failed", getUrl()));
				return result;
			}
		}
		
		try {
			// prepare the duration of timeout used in post or get
			Duration connectTimeout = null;
			// Only the connect timeout applies to this client; _readTimeout is not used on this
			// path.
			if(_connectTimeout != 0) {
				connectTimeout = Duration.ofMillis(_connectTimeout);
			}

	        HttpClient.Builder clientBuilder = HttpClient.newBuilder()
	        	    .version(HttpClient.Version.HTTP_1_1);
	        if(connectTimeout != null) {
	        	clientBuilder.connectTimeout(connectTimeout);  // connect timeout
	        }
	        HttpClient client = clientBuilder.build();

	        // The boundary in the header must match the one written into the body, so both come
	        // from the same builder.
	        HttpRequest request = HttpRequest.newBuilder()
	        	    .uri(URI.create(getUrl()))
					.header("Content-Type", "multipart/form-data; boundary=" + multipartBody.getBoundary())
	        	    .POST(multipartBody.build())
	        	    .build();
	        
	        // client.send is a sync method
	        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
	        _responseCode = response.statusCode();
	        // Any other status, including other 2xx codes, is a failure, and the reply body goes
	        // into the error text.
	        if (_responseCode != HttpURLConnection.HTTP_OK && _responseCode != HttpURLConnection.HTTP_CREATED) {
                String errMessage = "Http Post Code : " + _responseCode + " / " + response.body() + " / ";
				errMessage = errMessage + getUrl();
				_lastError = errMessage;
	            log.warn(errMessage);

	            result.appendResponse(APIResult.ERROR_KEY, _lastError);
			} else {
                // The raw body goes under the result key, which triggers its JSON parse inside
                // APIResult.
                result.appendResponse(APIResult.RESULT_KEY, response.body());
				_lastError = "";
			}
		} catch (Exception e) {
			// Logged only at trace level; the error entry carries the exception message.
			log.trace("request (URL : {}) post : ", getUrl(), e);
			_lastError = String.format("request post (URL : %s), error = %s ", getUrl(), e.getMessage());
			
			result.appendResponse(APIResult.ERROR_KEY, _lastError);
		} // Exception

		return result;
	}
	
	/**
	 * Same flow as requestPostImages, except the image parts are named files instead of images.
	 */
	public synchronized APIResult requestPostFiless(final List<BufferedImage> imgs) {	// Do not call this method in EDT
		APIResult result = new APIResult(getUrl());
		
		if(imgs == null || imgs.isEmpty()) {
			log.warn("response is blank (URL : {}, request : empty)", getUrl());
			result.appendResponse(APIResult.ERROR_KEY, String.format("URL : %s, request : empty", getUrl()));
			return result;
		}
		
		List<byte[]> imgdatas = null;
		
		try {
			imgdatas = ImgProc.BufferedImagesToBytes(imgs);
		} catch (Exception e) {
			log.warn("response is blank (URL : {}, request : BufferedImagesToBytes failed)", getUrl());
			result.appendResponse(APIResult.ERROR_KEY, String.format("URL : %s, request : BufferedImagesToBytes failed", getUrl()));
			return result;
		}
		
		JSONArray metadatas = ImgProc.getImagesMetaData(imgs);
				
		MultipartBodyBuilder multipartBody = new MultipartBodyBuilder();
		
		try {
			multipartBody.addPart("metaData", metadatas.toJSONString());
		} catch (Exception e) {
			log.warn("response is blank (URL : {}, request : multipartBody add metadata failed)", getUrl());
			result.appendResponse(APIResult.ERROR_KEY, String.format("URL : %s, request : multipartBody add metadata failed", getUrl()));
			return result;
		}
		for(int i=0; i<imgdatas.size(); i++) {
			try {
				byte[] imageBytes = imgdatas.get(i);
				multipartBody.addPart("files", imageBytes, "image" + (i+1) + ".png", "image/png");
			} catch (Exception e) {
				log.warn("response is blank (URL : {}, request : multipartBody add images failed)", getUrl());
				result.appendResponse(APIResult.ERROR_KEY, String.format("URL : %s, request : multipartBody add images failed", getUrl()));
				return result;
			}
		}
		
		try {
			// prepare the duration of timeout used in post or get
			Duration connectTimeout = null;
			if(_connectTimeout != 0) {
				connectTimeout = Duration.ofMillis(_connectTimeout);
			}

	        HttpClient.Builder clientBuilder = HttpClient.newBuilder()
	        	    .version(HttpClient.Version.HTTP_1_1);
	        if(connectTimeout != null) {
	        	clientBuilder.connectTimeout(connectTimeout);  // connect timeout
	        }
	        HttpClient client = clientBuilder.build();

	        HttpRequest request = HttpRequest.newBuilder()
	        	    .uri(URI.create(getUrl()))
					.header("Content-Type", "multipart/form-data; boundary=" + multipartBody.getBoundary())
	        	    .POST(multipartBody.build())
	        	    .build();
	        
	        // client.send is a sync method
	        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
	        _responseCode = response.statusCode();
	        if (_responseCode != HttpURLConnection.HTTP_OK && _responseCode != HttpURLConnection.HTTP_CREATED) {
                String errMessage = "Http Post Code : " + _responseCode + " / " + response.body() + " / ";
				errMessage = errMessage + getUrl();
				_lastError = errMessage;
	            log.warn(errMessage);

	            result.appendResponse(APIResult.ERROR_KEY, _lastError);
			} else {
                result.appendResponse(APIResult.RESULT_KEY, response.body());
				_lastError = "";
			}
		} catch (Exception e) {
			log.trace("request (URL : {}) post : ", getUrl(), e);
			_lastError = String.format("request post (URL : %s), error = %s ", getUrl(), e.getMessage());
			
			result.appendResponse(APIResult.ERROR_KEY, _lastError);
		} // Exception

		return result;
	}
	
	@Override
	public String toString() {
		StringJoiner sj = new StringJoiner(", ");

		sj.add(_runUrlMain);
		sj.add(_runUrlSub);
		sj.add("_connectTimeout:" + _connectTimeout);
		sj.add("_readTimeout:" + _readTimeout);
		
		return sj.toString();
	}
	
    /**
     * Keeps the last connection opened for each scheme, so getConnection can disconnect it after a
     * failure. The configured timeouts are applied; a value of 0 skips the setter and keeps the
     * connection default.
     */
    private HttpURLConnection openConnection(String urlStr) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn;
        // The cast depends on this scheme check; any scheme other than https is cast to
        // HttpURLConnection.
        if (url.getProtocol().equals("https")) {
        	conn = _connHttps = (HttpsURLConnection) url.openConnection();
        } else {
        	conn = _connHttp = (HttpURLConnection) url.openConnection();
        }
        if(_connectTimeout != 0) {
        	conn.setConnectTimeout(_connectTimeout);
        }
        if(_readTimeout != 0) {
        	conn.setReadTimeout(_readTimeout);
        }
        return conn;
    }
    
    /**
     * Chooses by prefix ignoring case, returning whatever openConnection last stored for that
     * scheme, which may be null.
     */
    private HttpURLConnection getConnection(String urlStr) {
    	return (urlStr.toLowerCase().startsWith("https")) ? _connHttps : _connHttp;
    }
    
    /**
     * Sends a HEAD request. A 405 reply also counts as reachable, because the server did answer.
     * Any exception gives false, a server that does not answer within the timeouts too.
     * Synchronized like the requests, since it opens the same shared connection.
     */
    public synchronized boolean checkConnection() {
    	try {
            HttpURLConnection conn = openConnection(getUrl());
            conn.setRequestMethod("HEAD");
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK 
            		|| conn.getResponseCode() == HttpURLConnection.HTTP_BAD_METHOD) {
				log.trace("checkConnection (URL : {}) OK : responseCode = {}", getUrl(), conn.getResponseCode());
            	return true;
            }
			log.trace("checkConnection (URL : {}) failed :  responseCode = {}", getUrl(), conn.getResponseCode());
    	} catch(Exception e) {
			log.trace("checkConnection (URL : {}) failed : ", getUrl(), e);
    	}
    	return false;
    }
    
	/**
	 * Serializes the object with the project Gson, writes it as a UTF-8 body and reads the reply
	 * as UTF-8. On 200 or 201 the body becomes the result; otherwise status and reason are added
	 * as an error. The result entry is appended at the end either way, empty on failure, so
	 * hasResult is true only when a non-blank body was read.
	 */
	public synchronized APIResult requestPost(JsonObject jsoObj) {
		HttpURLConnection conn = null;
		OutputStreamWriter osw = null;
		BufferedReader br = null;
		APIResult result = new APIResult(getUrl());
		String strResponse = "";
		
		try {
			conn = openConnection(getUrl());

	        conn.setRequestProperty("Content-Type", "application/json");
	        conn.setRequestProperty("Accept", "application/json");
	        conn.setDoOutput(true);
	        conn.setDoInput(true);
	        conn.setRequestMethod("POST");
	
	        // Request properties and the method must all be set before this explicit connect.
	        conn.connect();
	
	        osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
	        Gson gson = JsonUtil.createGson();
	        String reqJson = gson.toJson(jsoObj);
	        osw.write(reqJson);
	        osw.flush();
	        // The body is written and closed before getResponseCode, which sends the request and
	        // waits for the reply.
	        osw.close();
	
	        StringBuilder sbRes = new StringBuilder();
			_responseCode = conn.getResponseCode();
			if (_responseCode == HttpURLConnection.HTTP_OK || _responseCode == HttpURLConnection.HTTP_CREATED) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                int len = 0;
                char[] crbuf = new char[1024];
                // Copies only the len characters just read, since the buffer still holds earlier
                // characters past that point.
                while ((len = br.read(crbuf)) != -1) {
                    sbRes.append(String.valueOf(crbuf).substring(0, len));
				}
                br.close();
				_lastError = "";
			} else {
				// Only the status reason is reported; the error body is not read.
				String errMessage = "Http Post Code : " + _responseCode + " / " + conn.getResponseMessage() + " / ";
				errMessage = errMessage + getUrl();
				_lastError = errMessage;
                log.warn(errMessage);
                result.appendResponse(APIResult.ERROR_KEY, errMessage);
			}

			strResponse = sbRes.toString();
	        conn.disconnect();
		} catch (Exception e) {
			log.trace("request (URL : {}) post : ", getUrl(), e);
	        // Disconnects the connection stored for this scheme, which may be null if none was
	        // opened for it.
	        HttpURLConnection failedConn = getConnection(getUrl());
	        if (failedConn != null) {
	        	failedConn.disconnect();
	        }
			_lastError = String.format("request post (URL : %s), error = %s ", getUrl(), e.getMessage());
			result.appendResponse(APIResult.ERROR_KEY, _lastError);
		} // Exception
		// Runs after success and failure alike, adding an empty string when nothing was read.
		result.appendResponse(APIResult.RESULT_KEY, strResponse);
		return result;
	}
    
	/**
	 * Status from the last requestPost, requestPostImages or requestPostFiless call that got a
	 * reply; checkConnection does not change it.
	 */
	public int getResponseCode() {
		return _responseCode;
	}
	public String getLastError() {
		return _lastError;
	}
}
