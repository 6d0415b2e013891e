package elbelor.mod;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.reflect.TypeToken;

import elbelor.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The list of DICOM servers, kept as a JSON array in qrservers.json in the working folder.
 */
public class QRServers {
	protected static Logger log = LoggerFactory.getLogger(QRServers.class);
	private static final QRServers instance = new QRServers();
	private static final Type LIST = new TypeToken<List<QRServerModel>>() {}.getType();

	private List<QRServerModel> servers = new ArrayList<>();

	public static QRServers getInstance() {
		return instance;
	}

	private File file() {
		return new File(System.getProperty("user.dir"), "qrservers.json");
	}

	/** Replaces the list with the file's; a missing or unreadable file gives an empty list. */
	public boolean loadJson() {
		try {
			List<QRServerModel> read = JsonUtil.createGson().fromJson(Files.readString(file().toPath(), StandardCharsets.UTF_8), LIST);
			servers = read == null ? new ArrayList<>() : read;
			return true;
		} catch (Exception e) {
			log.trace("loadJson failed : {}", e.getMessage());
			servers = new ArrayList<>();
			return false;
		}
	}

	public boolean saveJson() {
		try {
			Files.writeString(file().toPath(), JsonUtil.createGson().toJson(servers, LIST), StandardCharsets.UTF_8);
			return true;
		} catch (IOException e) {
			log.trace("saveJson failed : {}", e.getMessage());
			return false;
		}
	}

	public List<QRServerModel> getAll() {
		return servers;
	}
}
