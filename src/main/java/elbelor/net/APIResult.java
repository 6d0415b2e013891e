/*
 * Collects the outcome of one HTTP call as string entries keyed by name, mainly the reply body
 * under RESULT_KEY and a failure message under ERROR_KEY. Each change to the result entry
 * re-parses it into a cached JsonElement, so the JSON getters and type checks read the current
 * body. HttpPostMessenger fills the entries, and callers such as EssentialLOG read the body back
 * as JSON.
 */
package elbelor.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import elbelor.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APIResult {
	protected static Logger log = LoggerFactory.getLogger(APIResult.class);
	
	public final static String RESULT_KEY = "result";
	public final static String ERROR_KEY = "error";
	
	private String url = "";
	private Map<String, String> mapResponse = new HashMap<String, String>();
	/**
	 * Parsed form of the result entry, null while no non-blank result is stored.
	 */
	private JsonElement jseResponse = null;

	
	public APIResult(String url) {
		this.url = url;
	}
	
	/**
	 * Only a new key is stored; an existing key keeps its value and false is returned.
	 */
	public boolean addResponse(String key, String value) {
		if(mapResponse.containsKey(key)) {
			return false;
		}
		
		mapResponse.put(key, value);
		if(key.equals(RESULT_KEY)) updateResponse();
		
		return true;
	}
	
	/**
	 * Concatenates onto an existing value with no separator, so "a" then "b" gives "ab".
	 */
	public void appendResponse(String key, String value) {
		if(mapResponse.containsKey(key)) {
			String org_value = mapResponse.get(key);
			String new_value = org_value + value;
			mapResponse.put(key, new_value);
		}
		else {
			mapResponse.put(key, value);
		}
		if(key.equals(RESULT_KEY)) updateResponse();
	}
	
	/**
	 * Replaces only an existing key and returns false for a missing one, the opposite of
	 * addResponse.
	 */
	public boolean updateResponse(String key, String value) {
		if(mapResponse.containsKey(key)) {
			mapResponse.put(key, value);
			if(key.equals(RESULT_KEY)) updateResponse();
			return true;
		}
		return false;
	}
	
	public boolean hasResult() {
		if(!mapResponse.containsKey(RESULT_KEY) || mapResponse.get(RESULT_KEY) == null || mapResponse.get(RESULT_KEY).isBlank()) return false;
		return true;
	}
	
	public String getErrorAsString() {
		if(mapResponse.containsKey(ERROR_KEY)) return mapResponse.get(ERROR_KEY);
		return "";
	}
	
	public String getResultAsString() {
		if(hasResult()) return mapResponse.get(RESULT_KEY);
		return "";
	}
	
	/**
	 * Re-parses first so the object matches the current entry; a blank body gives null.
	 */
	public JsonObject getResultAsJsonObject() {
		updateResponse();
		
		if(!hasResult()) return null;
		
		JsonObject jso_result = JsonUtil.jse2json_array_or_object(jseResponse);
		return jso_result;
	}
	
	public JsonArray getResultAsJsonArray()  {  // if the type of response is JsonObject.class, return null
		updateResponse();
		
		if(!hasResult()) return null;
		
		if(jseResponse.isJsonArray()) {
			return jseResponse.getAsJsonArray();
		}
		return null;
	}
	
	/**
	 * Keeps jseResponse in step with the result entry; a blank or missing body resets it to null.
	 */
	private void updateResponse() {
		if(hasResult()) jseResponse = JsonUtil.str2json_element(getResultAsString());
		else			jseResponse = null;
	}
	
	/**
	 * Reads the cached parse without refreshing it.
	 */
	public boolean isResponseJsonObject() {
		if(jseResponse == null) return false;
		return jseResponse.isJsonObject();
	}
	
	public boolean isResponseJsonArray() {
		if(jseResponse == null) return false;
		return jseResponse.isJsonArray();
	}
	
	@Override
	public String toString() {
		StringJoiner sj = new StringJoiner(",");
		
		sj.add("URL = " + url);
		sj.add("Response = " + getResultAsString());
		sj.add("Error = " + getErrorAsString());
		
		return sj.toString();
	}
}
