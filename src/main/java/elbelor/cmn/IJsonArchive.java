package elbelor.cmn;

import com.google.gson.JsonObject;

/**
 * A model that writes itself into a JSON object and reads itself back from one.
 */
public interface IJsonArchive {
	boolean saveJson(JsonObject obj);

	boolean loadJson(JsonObject obj);
}
