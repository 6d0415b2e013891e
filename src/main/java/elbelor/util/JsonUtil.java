package elbelor.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtil {
	protected static Logger log = LoggerFactory.getLogger(JsonUtil.class);

	/** Pretty-printed, HTML characters kept as they are (the settings hold URLs and Korean text). */
	public static Gson createGson() {
		return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	}

	/** The parsed text, or null when it is not JSON. */
	public static JsonElement str2json_element(String text) {
		try {
			return JsonParser.parseString(text);
		} catch (Exception e) {
			log.trace("str2json_element failed : {}", text);
			return null;
		}
	}

	/**
	 * An object as it is; an array wrapped as {"result": [...]}, the shape the servers answer in;
	 * anything else null.
	 */
	public static JsonObject jse2json_array_or_object(JsonElement jse) {
		if (jse == null)
			return null;
		if (jse.isJsonObject())
			return jse.getAsJsonObject();
		if (jse.isJsonArray()) {
			JsonObject jso = new JsonObject();
			jso.add("result", jse);
			return jso;
		}
		return null;
	}
}
