/*
 * Keeps the application's settings as a tree of ConfigItem nodes under rootItem, addressed by key
 * paths split on '/' or '\', and stores that tree as nested JSON. The single instance built at
 * class initialization reads version and install-date information, merges the JSON file found from
 * the working directory, and then registers every known key with its type, default and
 * description. Typed setters and getters turn values into text and back, and all of them go
 * through setValue or the get lookup, which walk the tree one path segment at a time. Each item
 * carries a lastUpdated stamp, and loading overwrites an item only when the file's stamp is later.
 * Save relies on this when it merges the file back in before writing.
 */
package elbelor.cmn;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.TreeItem;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import elbelor.etc.Pair;
import elbelor.util.EtcUtil;
import elbelor.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {
	/**
	 * Predicate used with FilteredList to find a child node by one path segment. Both sides are
	 * trimmed and compared ignoring case, so the segment " PACS " matches a node keyed "pacs".
	 */
	protected static class KeyMatcher implements Predicate<TreeItem<ConfigItem>> {
		private final String key;
	
		/**
		 * Trims once here, so each test compares against trimmed text.
		 */
		public KeyMatcher(String key) {
			this.key = key.trim();
		}

		@Override
		public boolean test(TreeItem<ConfigItem> item) {
			if(item == null || item.getValue() == null || key == null) return false;
			// An empty segment, such as the one a leading or doubled separator leaves after
			// parseKey, matches every child, so callers take the first child.
			if(key.equals("")) {
				return true;
			}
			
			return key.equalsIgnoreCase(item.getValue().key.trim());
		}
	}
	
	/**
	 * Tag stored with each item and written to JSON by its enum name. Typed getters return their
	 * fallback when the stored tag differs from theirs, and a tag in the file that is not one of
	 * these names becomes typeUnknown.
	 */
	public static enum ConfigItemType{ typeUnknown, typeString, typeBoolean, typeInt, typeDouble, typeFont, typeColor };
	protected Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * The version fields are filled once during construction by readVersionInfo or
	 * readVersionInfo_properties.
	 */
	String version;
	String version_patch;
	String builddatetime;
	/**
	 * Starts as the construction time and is replaced by readInstallDate when the install record
	 * file holds a date that parses.
	 */
	LocalDateTime installdate = LocalDateTime.now();
	String version_description;
	/**
	 * Marker for "no value set". It is the default of a fresh ConfigItem and of any setter called
	 * without a default, and the getters treat it as absent.
	 */
	public static final String NOVALUE = "_NO_VALUE_";

	public String getVersion() {
		return version;
	}
	public String getMajorVersion() {

		String[] versions = version.split("\\.");
        if(versions.length >= 2) {
        	return versions[0] + "." + versions[1];
        }
		return version;
	}
	public String getVersionPatch() {
		return version_patch;
	}
	public String getBuildDate() {
		return builddatetime;
	}
	/**
	 * Parses the build stamp as 14 digits in yyyyMMddHHmmss form and returns LocalDateTime's ISO
	 * text, which has a 'T' between date and time. A stamp that does not parse, such as "unknown",
	 * is returned raw.
	 */
	public String getBuildDateString() {
    	try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ENGLISH);
            LocalDateTime dateTime = LocalDateTime.parse(builddatetime, formatter);
            return dateTime.toString();
        } catch (Exception e) {
        	log.trace("build date parsing failed.", e);
            return getBuildDate();
        }
    }
    /**
     * Same parse as above, then formatted with the caller's pattern in the English locale. An
     * invalid pattern also returns the raw stamp, because ofPattern throws inside the try.
     */
    public String getBuildDateString(String format) {
    	try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ENGLISH);
            LocalDateTime dateTime = LocalDateTime.parse(builddatetime, formatter);
            DateTimeFormatter output_formatter = DateTimeFormatter.ofPattern(format, Locale.ENGLISH);
            return dateTime.format(output_formatter);
        } catch (Exception e) {
        	log.trace("build date parsing failed.", e);
            return getBuildDate();
        }
    }
    
    public LocalDateTime getInstallDate() {
    	return installdate;
    }
    
    /**
     * Formats the install time with second precision and a space between date and time.
     */
    public String getInstallDateString() {
    	return installdate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
    
    /**
     * Install date plus 730 calendar days, so a leap day inside the span is counted like any other
     * day.
     */
    public LocalDateTime getInstallValidDate() {
    	return installdate.plusDays(730);
    }
    
    public String getInstallValidDateString() {
    	return getInstallValidDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
    
	/**
	 * Returned by the lookup helpers when a key path has no node. This differs from NOVALUE, which
	 * means the node exists but holds no value.
	 */
	final String NOTFOUND = "_NOT_FOUND_";
	/**
	 * One node of the tree. Path nodes and leaves share this class. A node built from its key
	 * alone keeps value "" and defvalue NOVALUE, and isEmpty treats that pair as a pure path node.
	 * As an inner class, each instance belongs to a Config.
	 */
	public class ConfigItem {
		public String key = "";
		ConfigItemType type = ConfigItemType.typeString;
		public String value = "";
		public String description = "";
		public String defvalue = NOVALUE;
		/**
		 * Starts far in the past, so any dated JSON entry later than this stamp overwrites the
		 * item when the file is merged.
		 */
		public LocalDateTime lastUpdated = LocalDateTime.of(2000,1,1,0,0,0);
		
		ConfigItem(String key) {
			this.key = key;
		}
		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public String getDefvalue() {
			return defvalue;
		}
		public void setDefvalue(String defvalue) {
			this.defvalue = defvalue;
		}
		public ConfigItemType getType() {
			return type;
		}
		
		/**
		 * An item with an empty key is dropped, together with its whole subtree, when the tree is
		 * written to JSON.
		 */
		boolean isValid() {
			if(key.compareTo("") == 0) return false;
			return true;
		}
		
		/**
		 * True for path nodes and the root. Their JSON then holds only the key and the children.
		 */
		boolean isEmpty() {
			if(value.compareTo("") == 0 && defvalue.compareTo(NOVALUE) == 0) return true;
			return false;
		}
		/**
		 * Equality and hash use only the leaf key, not the path, so the items at
		 * "mView/toolbar/zoomfit" and "abus3d/toolbar/zoomfit" compare equal. The comparison is
		 * case-sensitive, unlike KeyMatcher.
		 */
		@Override
		public boolean equals(Object o) {
            if (this == o) return true; 

            if (!(o instanceof ConfigItem)) { 
                return false; 
            }
            ConfigItem item = (ConfigItem) o;

            if(Objects.equals(key, item.key)) return true;

            return false;
		}

		@Override
		public int hashCode() {
            return Objects.hash(key);
		}
		
		@Override
		public String toString() {
			StringJoiner sj = new StringJoiner(", ");
			sj.add(key+"="+value);
			sj.add("Type:"+type);
			sj.add("Def:"+defvalue);
			sj.add("Desc:"+description);
			sj.add("Modified:"+lastUpdated);
			return sj.toString();
		}
	}
	/**
	 * Root of the settings tree, keyed "root". getKeypath stops its upward walk at this key, and
	 * the lookup helpers return NOVALUE or typeUnknown when a key resolves to this node.
	 */
	protected TreeItem<ConfigItem> rootItem = new TreeItem<Config.ConfigItem>(new ConfigItem("root"));



    /**
     * Eager singleton built during class initialization, so the file read and the registration of
     * defaults run once, before first use.
     */
    private static final Config instance = new Config();
    /**
     * Order matters. The file is merged into an empty tree first, so each loaded item is created
     * fresh and takes every field from the file. initDefault then keeps those values and only
     * fills in type, default and description. If defaults were registered first, items would carry
     * the current time, and older file entries would no longer overwrite them.
     */
    private Config(){
    	readVersionInfo();
		readInstallDate();

    	Load(getDefaultConfigPath());

		initDefault();
    }
    /**
     * Returns the one shared instance; the constructor is private, so no other instance exists.
     */
    public static Config getInstance() {
    	return instance;
    }
	/**
	 * Builds the config.json path from the working directory. When that directory sits inside a
	 * folder named plugin, the plugin folder's parent is used, so a working directory "X/plugin/Y"
	 * gives "X/config.json". Path.endsWith compares whole name elements, so a folder named
	 * "myplugin" does not match.
	 */
	protected String getDefaultConfigPath() {
		Path currentPath = Paths.get(System.getProperty("user.dir"));
		Path parentPath = currentPath.getParent();
		if(parentPath != null && parentPath.endsWith("plugin")) {
			if(parentPath.getParent() != null) {
				currentPath = parentPath.getParent();
			}
		}
		// This check looks at the parent of the working directory itself, not of the directory
		// chosen above. When it matches, the file is placed in that parent's "mview" subfolder.
		if(parentPath != null && parentPath.endsWith("mview_with_plugins_jdk17")) {
			currentPath = Paths.get(parentPath.toString(), "mview");
		}
		// The file name is joined with a backslash separator, not through Path.resolve.
		String configJsonPath = currentPath.toAbsolutePath().toString() + "\\config.json";
		
		return configJsonPath;
	}
    /**
     * Registers every known key with its type, default and description through setDefaultValue. A
     * key already loaded from the file keeps its value. A key not yet present is created holding
     * its default. The constructor runs this after Load.
     */
    protected void initDefault() {
    	///common 영역
		setDefaultValue("common/server/Login_Report/connect", ConfigItemType.typeString, "http://192.168.0.202:7393", "Login과 BUS Report를 저장하는 server에 연결하기 위한 connect string");
		setDefaultValue("common/server/breastussave/connect", ConfigItemType.typeString, "http://192.168.10.227:7393", "저장할 서버의 IP,PORT");
		setDefaultValue("common/server/AI/connect", ConfigItemType.typeString, "http://192.168.10.227:3000", "AI api를 호출하는 server에 연결하기 위한 connect string");
		setDefaultValue("common/server/OCR/selvas/connect", ConfigItemType.typeString, "http://192.168.10.227:3010", "selvas OCR api를 호출하는 server에 연결하기 위한 connect string");
		setDefaultValue("common/server/OCR/easy/connect", ConfigItemType.typeString, "http://192.168.10.227:3020", "easy OCR api를 호출하는 server에 연결하기 위한 connect string");
		setDefaultValue("common/server/PACS/connect", ConfigItemType.typeString, "http://192.168.10.227:13486", "mPACS server에 연결하기 위한 connect string");
		setDefaultValue("common/server/PACS/aetitle", ConfigItemType.typeString, "MVIEW", "mPACS server에 연결하기 위한 AE-Title");
		setDefaultValue("common/server/PACS/protocol", ConfigItemType.typeString, Enums.QRProtocol.Get.toString(), "C-Get or C-Move");
		setDefaultValue("common/dicom/type/modality", ConfigItemType.typeString, "All,US,MG,CT,MR,OT", "mView studylist search등에서 사용할 modality type ','로 구분. multi-search항목은 '|'로 구분. 끝에도 '|' 추가");
		setDefaultValue("common/dicom/type/bodypart", ConfigItemType.typeString, "All,breast=breast|mammography|,흉부,thyroid,chest,neck,head", "mView studylist search등에서 사용할 bodypart type ','로 구분. multi-search항목은 '|'로 구분. 끝에도 '|' 추가");
		setDefaultValue("common/sendscu/lastqrn", ConfigItemType.typeString, "", "DiCOM File Upload시 최근에 선택한 Server");
		setDefaultValue("common/certification/type", ConfigItemType.typeString, "none", "signgate : KICA 한국정보인증 library, 계속 추가 예정");
		setDefaultValue("common/application/mode", ConfigItemType.typeString, "Normal", "Normal : 정상 모드, ClinicalTrial : 임상 시험용 모드, Observer : 임상 시험용 모드(평가용) - Image load, 비식별화(상단 가림), NonAI : AI 사용하지 않는 제품 모드, 계속 추가 예정");
		setDefaultValue("common/application/verbose", ConfigItemType.typeString, "None", "None : 일반 모드, Debug : 디버그 모드, Dev : 개발자 모드, 계속 추가 예정");
		setDefaultValue("common/passwordRegex", ConfigItemType.typeString, "lengthOver8,upperAndLower,number,specialSymbol", "비밀번호 변경 정규 표현식. lengthOver8,upperAndLower,number,specialSymbol은 각각 8자 이상, 대소문자포함, 숫자포함, 특수기호 포함을 의미. 각 내용을 삭제/추가함으로써 실제 설정에 반영");

		//mView 영역
		setDefaultValue("mView/login/lastuser", ConfigItemType.typeString, "", "Last login user");
		setDefaultValue("mView/login/lastpassword", ConfigItemType.typeString, "", "Last login password");
		setDefaultValue("mView/login/usertimeout", ConfigItemType.typeInt, "0", "이 시간동안 마우스 클릭 이벤트가 없으면 logout. 단위 분, 0일때는 검사하지 않음");
		setDefaultValue("mView/login/checksessiontime", ConfigItemType.typeInt, "10", "session이 살아 있는지 체크. 단위 분, 0일때는 검사하지 않음");
		setDefaultValue("mView/geometry/dualwndstart", ConfigItemType.typeBoolean, "FALSE", "Dual window로 시작할지 여부");
		setDefaultValue("mView/geometry/instance1/position", ConfigItemType.typeString, "", "mView stage position. 종료시마다 저장되는 stage의 위치 및 상태(Full/iconic 등등)");
		setDefaultValue("mView/geometry/instance2/position", ConfigItemType.typeString, "", "dual instance 등에서 사용하는 mView stage position. 종료시마다 저장되는 stage의 위치 및 상태(Full/iconic 등등)");
		setDefaultValue("mView/mviewserver/db/connect", ConfigItemType.typeString, "jdbc:sqlserver://192.168.0.202:1433;DatabaseName=mView_mPacs", "MPACS server에 연결하기 위한 connect string");
		setDefaultValue("mView/mviewserver/db/user", ConfigItemType.typeString, "sa", "MPACS server에 연결하기 위한 user id");
		setDefaultValue("mView/mviewserver/db/password", ConfigItemType.typeString, "<MVIEW_DB_PASSWORD>", "MPACS server에 연결하기 위한 user password");
		setDefaultValue("mView/iviewserver/db/connect", ConfigItemType.typeString, "jdbc:sqlserver://192.168.0.222:1433;DatabaseName=mView", "iView server에 연결하기 위한 connect string");
		setDefaultValue("mView/iviewserver/db/user", ConfigItemType.typeString, "sa", "iView server에 연결하기 위한 user id");
		setDefaultValue("mView/iviewserver/db/password", ConfigItemType.typeString, "<IVIEW_DB_PASSWORD>", "iView server에 연결하기 위한 user password");
		setDefaultValue("mView/qrservice/localaet", ConfigItemType.typeString, "MVIEW", "StorageServive Local AE Title");
		setDefaultValue("mView/qrservice/localport", ConfigItemType.typeInt, "13485", "StorageServive Local AE Port");
		setDefaultValue("mView/iviewserver/smb/enable", ConfigItemType.typeBoolean, "TRUE", "iview pulling시 smb 사용 여부");
		setDefaultValue("mView/iviewserver/smb/path", ConfigItemType.typeString, "\\\\192.168.0.222", "iView smb 경로");
		setDefaultValue("mView/qrscp/lastqrn", ConfigItemType.typeString, "Unknown", "Last Access QR SCP");
		setDefaultValue("mView/file/cache/dir", ConfigItemType.typeString, "c:\\pacsdata", "File Cache Repository : image cache directory");
		setDefaultValue("mView/file/cache/shortsave", ConfigItemType.typeString, "Short_Sav", "File Cache Repository : 최근 data 저장 경로");
		setDefaultValue("mView/file/cache/longsave", ConfigItemType.typeString, "Long_Sav", "File Cache Repository : 오래된 data 저장 경로");
		setDefaultValue("mView/file/cache/middlesave", ConfigItemType.typeString, "", "File Cache Repository : short/long 사이 중간 기간 data 저장 경로");
		setDefaultValue("mView/ocr/type", ConfigItemType.typeString, "tesseract", "PatientID OCR 사용할 ocr engine. tesseract, selvas, easy, selvasLegacy 4가지 중 하나. tesseract는 local. selvas, easy, selvasLegacy는 서버 API 호출");
		setDefaultValue("mView/ocr/numberonly", ConfigItemType.typeBoolean, "TRUE", "PatinetID를 OCR 인식 시 숫자로만 인식함.");
		setDefaultValue("mView/ocr/preprocess", ConfigItemType.typeBoolean, "TRUE", "Captured Image를 pre-processing 처리함");
		setDefaultValue("mView/ocr/storecapture", ConfigItemType.typeBoolean, "FALSE", "OCR Capture 결과를 file로 저장");
		setDefaultValue("mView/ocr/capture/pid/x", ConfigItemType.typeInt, "0", "OCR Capture Topleft의 x 값");
		setDefaultValue("mView/ocr/capture/pid/y", ConfigItemType.typeInt, "0", "OCR Capture Topleft의 y 값");
		setDefaultValue("mView/ocr/capture/pid/w", ConfigItemType.typeInt, "1920", "OCR Capture width 값");
		setDefaultValue("mView/ocr/capture/pid/h", ConfigItemType.typeInt, "1080", "OCR Capture height 값");
		setDefaultValue("mView/ocr/capture/pid/dpiratio", ConfigItemType.typeDouble, "1.0", "OCR Capture Target Program이 존재하는 모니터의 DPI 비율");
		setDefaultValue("mView/ocr/capture/pid/targetprogram", ConfigItemType.typeString, "", "OCR Capture Target Program");
		setDefaultValue("mView/ocr/capture/pid/targetprocess", ConfigItemType.typeString, "", "OCR Capture Target Progress");
		setDefaultValue("mView/search/studydate", ConfigItemType.typeString, "All", "Search : Study date");
		setDefaultValue("mView/search/modality", ConfigItemType.typeString, "All", "Search : Modality");
		setDefaultValue("mView/search/bodypart", ConfigItemType.typeString, "All", "Search : Body part");
		setDefaultValue("mView/search/physicianname", ConfigItemType.typeString, "", "Search : Physician name");
		setDefaultValue("mView/search/patientname", ConfigItemType.typeString, "", "Search : Patient name");
		setDefaultValue("mView/search/patientid", ConfigItemType.typeString, "", "Search : Patient ID");
		setDefaultValue("mView/search/operatorname", ConfigItemType.typeString, "", "Search : Operator name");
		setDefaultValue("mView/search/fromto", ConfigItemType.typeString, "", "Search : Study date from ~ to");
		setDefaultValue("mView/search/fill modality", ConfigItemType.typeBoolean, "TRUE", "Studylist의 modality를 Modality search combobox에 추가");
		setDefaultValue("mView/search/fill bodypart", ConfigItemType.typeBoolean, "TRUE", "Studylist의 bodypart를 Body Part search combobox에 추가");
		setDefaultValue("mView/toolbar/size", ConfigItemType.typeString, "IconText80x60", "toolbar의 아이콘 크기 : IconText80x60, Icon40x40, Icon20x20 중 하나의 값을 가져야 함");
		setDefaultValue("mView/toolbar/zoomfit", ConfigItemType.typeBoolean, "TRUE", "Zoom fit의 여부");
		setDefaultValue("mView/dcm/sorttype", ConfigItemType.typeString, "ins_asc", "Sort 방식에 따라 다음과 같은 문자열을 가짐 'none'- Original Order,'ins_asc'-Instance No (ascending),'ins_des'-Instance No (descending),'st_asc'-Study Time (ascending),'st_des'-Study Time (descending),'sop_asc'-SOP Instance UID (ascending),'sop_des'-SOP Instance UID (descending),'sl_asc'-Slice Location (ascending),'sl_des'-Slice Location (descending)");
		setDefaultValue("mView/dcm/mgsorttype", ConfigItemType.typeString, "mg_order", "Sort 방식에 따라 다음과 같은 문자열을 가짐.'none'- Original Order,'mg_order' - RCC,LCC,RMLO,LMLO,RAP,LAP,Undefined 순,'mg_rl' - right,left 순");
		setDefaultValue("mView/dcm/cell/showruler", ConfigItemType.typeBoolean, "FALSE", "show/hide ruler");
		setDefaultValue("mView/dcm/cell/mgThumbnail", ConfigItemType.typeBoolean, "FALSE", "use thumbnail while panning MG");
		setDefaultValue("mView/mpr/3d/defaultcamera", ConfigItemType.typeString, "", "3d pane의 View position별 default camera view position & up vector");
		setDefaultValue("mView/mpr/cell/showruler", ConfigItemType.typeBoolean, "TRUE", "show/hide ruler");
		setDefaultValue("mView/lastpath/dicomattribute", ConfigItemType.typeString, "", "DicomAttribute dialog에서 가장 마지막에 열었던 Folder 경로");
		setDefaultValue("mView/lastpath/convert", ConfigItemType.typeString, "", "convert dialog에서 가장 마지막에 열었던 Folder 경로");
		setDefaultValue("mView/lastpath/exportstl", ConfigItemType.typeString, "", "export to stl operation에서 가장 마지막에 열었던 Folder 경로");
		setDefaultValue("mView/lastpath/seg3d", ConfigItemType.typeString, "", "seg3d save/load에서 가장 마지막에 열었던 Folder 경로");
		setDefaultValue("mView/lastpath/exportreportpdf", ConfigItemType.typeString, "", "buss report to pdf에서 가장 마지막에 열었던 Folder 경로");
		setDefaultValue("mView/lastpath/lastopendir", ConfigItemType.typeString, "", "mView Open Files / Open Dirs에서 가장 마지막에 열었던 Folder 경로");
		setDefaultValue("mView/lastloaded", ConfigItemType.typeString, "", "mView에서 가장 마지막에 열었던 patient worklist + 경로 문자열");
		setDefaultValue("mView/stackanimation/speed", ConfigItemType.typeInt, "20", "Stack animation speed (20~1500) 단위 ms");
		// Font and color defaults are stored in the same comma-joined text form that str2font and
		// str2color parse back.
		setDefaultValue("mView/overlay/font", ConfigItemType.typeFont, font2str(Font.font("SansSerif", FontWeight.NORMAL, FontPosture.REGULAR, 11)), "Overlay text를 표시하는 폰트");
		setDefaultValue("mView/overlay/textcolor", ConfigItemType.typeColor, color2str(Color.WHITE), "Overlay text의 글자 색상");
		setDefaultValue("mView/checkServer", ConfigItemType.typeBoolean, "FALSE", "PACS server, AI server, Login server, Database, Session 등을 체크하여 상태를 표시한다");
		setDefaultValue("mView/convert", ConfigItemType.typeString, "", "Convert Setting 값");

		//bus 영역
		setDefaultValue("bus/diagnosis/leftbreast", ConfigItemType.typeString, "L", "Position에서 Left breast를 나타내는 기호 ex)L4-2-1");
		setDefaultValue("bus/diagnosis/rightbreast", ConfigItemType.typeString, "R", "Position에서 Right breast를 나타내는 기호 ex)R4-2-1");
		setDefaultValue("bus/diagnosis/basesplittext", ConfigItemType.typeString, "-", "Position에서 split을 나타내는 기호 ex)L4-2-1");
		setDefaultValue("bus/diagnosis/ocrparsingmethod", ConfigItemType.typeString, "medicalpark", "Position parsing 방법. type에 따라 다른 방식으로 ocr position string을 parsing함");
		setDefaultValue("bus/diagnosis/direction", ConfigItemType.typeString, "", "Position에서 방향을 나타내는 기호 ex)L4-2-1");
		setDefaultValue("bus/diagnosis/distance", ConfigItemType.typeString, "", "Position에서 거리를 나타내는 기호 ex)L4-2-1");
		setDefaultValue("bus/diagnosis/sizeblank", ConfigItemType.typeBoolean, "TRUE", "grouping시 size가 비어있는 data는 grouping 정보에서 제외 할 지 여부");
		setDefaultValue("bus/diagnosis/deletePositionPattern", ConfigItemType.typeString, "E,ASP,OP SCAR", "Position에서 parsing할 때 제외 할 문자열");
		setDefaultValue("bus/diagnosis/autorun", ConfigItemType.typeBoolean, "FALSE", "자동으로 diagnosis를 수행할 지 여부");
		setDefaultValue("bus/diagnosis/breastradius", ConfigItemType.typeInt, "6", "breast의 반지름");
		setDefaultValue("bus/diagnosis/autocropnewversion", ConfigItemType.typeBoolean, "FALSE", "autocrop 함수를 새 버전의 함수로 사용 여부");
		setDefaultValue("bus/diagnosis/displaymode", ConfigItemType.typeString, Enums.AIResultDisplayMode.BIRADs.toString(), "Malignancy, BI-RADS, Benign / Malignant");
		setDefaultValue("bus/diagnosis/showairesulttype", ConfigItemType.typeString, "showBoth", "AI 결과를 보여주는 방식, showBoth/showSegmentation/showGradCam/showNone 중 하나의 값. cf)bus/diagnosis/gradCamVisibility");
		setDefaultValue("bus/diagnosis/gradCamVisibility", ConfigItemType.typeBoolean, "FALSE", "false일 경우 BUS의 Show Grad-CAM 체크박스 기능 자체를 숨겨 사용 불가능하게 함. cf)bus/diagnosis/showairesulttype");
		setDefaultValue("bus/diagnosis/showlongaxis", ConfigItemType.typeBoolean, "TRUE", "Segmentation 표시할 때 장축과 길이를 같이 표기할지 여부");

		// These thresholds are registered as typeString, so getDouble returns its fallback for
		// them. They are read through getString and parsed by the caller.
		setDefaultValue("bus/diagnosis/benignormalignant/malignancy", ConfigItemType.typeString, "0.02", "");
		
		setDefaultValue("bus/diagnosis/birads/C5", ConfigItemType.typeString, "0.95", "");
		setDefaultValue("bus/diagnosis/birads/C4C", ConfigItemType.typeString, "0.5", "");
		setDefaultValue("bus/diagnosis/birads/C4B", ConfigItemType.typeString, "0.1", "");
		setDefaultValue("bus/diagnosis/birads/C4A", ConfigItemType.typeString, "0.02", "");

		setDefaultValue("bus/diagnosis/echopattern/anechoic", ConfigItemType.typeString, "0.5", "");
		setDefaultValue("bus/diagnosis/echopattern/hypoechoic", ConfigItemType.typeString, "1.4", "");
		setDefaultValue("bus/diagnosis/echopattern/isoechoic", ConfigItemType.typeString, "1.5", "");

		setDefaultValue("bus/diagnosis/shape/irregular", ConfigItemType.typeString, "0.1", "");
		setDefaultValue("bus/diagnosis/shape/ovality", ConfigItemType.typeString, "0.3", "");
		
		setDefaultValue("bus/diagnosis/orientation/sizeratio", ConfigItemType.typeString, "1.2", "");

		setDefaultValue("bus/diagnosis/margin/sharpness", ConfigItemType.typeString, "25", "");
		setDefaultValue("bus/diagnosis/margin/lobulatecount", ConfigItemType.typeString, "5", "");
		setDefaultValue("bus/diagnosis/margin/angularcount", ConfigItemType.typeString, "1", "");
		setDefaultValue("bus/diagnosis/margin/spicularcount", ConfigItemType.typeString, "2", "");

		setDefaultValue("bus/diagnosis/lesionboundary/halointensity", ConfigItemType.typeString, "0.1", "");

		setDefaultValue("bus/lastpath/exportpdf", ConfigItemType.typeString, "", "Report를 PDF로 Export할 때 마지막으로 저장된 path");
		setDefaultValue("bus/lastpath/loadfile", ConfigItemType.typeString, "", "DICOM load 할 때 마지막으로 저장된 path");
		setDefaultValue("bus/ocr/type", ConfigItemType.typeString, "selvasLegacy", "BUS에서 사용할 ocr engine. tesseract, selvas, easy, selvasLegacy 4가지 중 하나. tesseract는 local. selvas, easy, selvasLegacy는 서버 API 호출");
		setDefaultValue("bus/ocr/batchedcount", ConfigItemType.typeString, "1", "OCR을 한꺼번에 처리할 갯수");
		setDefaultValue("bus/ocr/apiversion", ConfigItemType.typeString, "0", "OCR API의 버전. version [n]일때 API(/v[n]/common/ocr/ocr-batch)을 사용함. 0이면 Legacy API(/ocr/batchedSelvyocr)을 사용");
		setDefaultValue("bus/ai/breast/enable", ConfigItemType.typeBoolean, "TRUE", "AI server를 사용할지 아니면 Local AI Bot을 사용할지의 여부. true이면 AI Server 사용");
		setDefaultValue("bus/ai/breast/enableairesult", ConfigItemType.typeBoolean, "FALSE", "AI server에서 저장한 결과를 받아올지, 아니면 AI server나 Bot을 통해서 매번 AI diagnosis를 수행할지 여부, true이면 AI diagnosis를 수행하지 않고 AI Server의 DB로부터 저장된 값을 받아옴");
		setDefaultValue("bus/ai/breast/airesultbatchedcount", ConfigItemType.typeInt, "20", "AI result를 보내거나 받아올 때 한꺼번에 처리할 갯수");
		setDefaultValue("bus/ai/breast/apiversion", ConfigItemType.typeString, "0", "Breast AI API의 버전. version [n]일때 API(/v[n]/breast/us/classification-batch, segmentation-batch)을 사용함. 0이면 Legacy API(/reqDiag, /v1/segmentation/seg-batch)을 사용");
		setDefaultValue("bus/ai/breast/aimethod", ConfigItemType.typeString, "both", "AI 기능. classification / segmentation / both 중 하나의 문자열 값 (API 1에서 사용)");
		setDefaultValue("bus/ai/batchedcount", ConfigItemType.typeString, "8", "AI를 한꺼번에 처리할 갯수");
		setDefaultValue("bus/customsegmentation/enable", ConfigItemType.typeBoolean, "FALSE", "AI diagnosis를 통한 segmentation 외에 사용자가 직접 segmentation을 그리는 기능을 사용할 지 여부");
		setDefaultValue("bus/exportsegmentation/enable", ConfigItemType.typeBoolean, "FALSE", "segmentation에 따른 마스크 이미지를 export 하는 기능을 사용할 지 여부");
		setDefaultValue("bus/reportdata/echopatterncolumnscheckall", ConfigItemType.typeBoolean, "TRUE", "Echo Pattern 열의 checkAll의 상태");
		setDefaultValue("bus/reportdata/shapecolumnscheckall", ConfigItemType.typeBoolean, "TRUE", "Shape 열의 checkAll의 상태");
		setDefaultValue("bus/reportdata/orientationcolumnscheckall", ConfigItemType.typeBoolean, "TRUE", "Orientation 열의 checkAll의 상태");
		setDefaultValue("bus/reportdata/margincolumnscheckall", ConfigItemType.typeBoolean, "FALSE", "Margin 열의 checkAll의 상태");
		setDefaultValue("bus/reportdata/lesionboundarycolumnscheckall", ConfigItemType.typeBoolean, "FALSE", "Lesion Boundary 열의 checkAll의 상태");
		setDefaultValue("bus/reportdata/acousticposteriorcolumnscheckall", ConfigItemType.typeBoolean, "FALSE", "Acoustic Posterior 열의 checkAll의 상태");
		setDefaultValue("bus/reportdata/surroundingtissuecolumnscheckall", ConfigItemType.typeBoolean, "FALSE", "Surrounding Tissue 열의 checkAll의 상태");
		setDefaultValue("bus/reportdata/calcificationscolumnscheckall", ConfigItemType.typeBoolean, "FALSE", "Calcifications 열의 checkAll의 상태");
		setDefaultValue("bus/reportdata/lymphNodescolumnscheckall", ConfigItemType.typeBoolean, "FALSE", "LymphNodes 열의 checkAll의 상태");
		setDefaultValue("bus/reportdata/vascularitycolumnscheckall", ConfigItemType.typeBoolean, "FALSE", "Vascularity 열의 checkAll의 상태");
		setDefaultValue("bus/reportdata/signature", ConfigItemType.typeString, "", "Signature 의사의 서명");
		setDefaultValue("bus/reportdata/commenttemplete", ConfigItemType.typeString, "", "미리 등록해 놓은 Comment들 Templete");
		setDefaultValue("bus/reportdata/breasttemplete", ConfigItemType.typeString, "", "미리 등록해 놓은 Breast Comment들 Templete");
		setDefaultValue("bus/reportdata/axillatemplete", ConfigItemType.typeString, "", "미리 등록해 놓은 Axilla Comment들 Templete");
		setDefaultValue("bus/reportdata/massListcommentTemplete", ConfigItemType.typeString, "", "미리 등록해 놓은 MassList의 Comment들 Templete");
		setDefaultValue("bus/reportdata/zoomratepreviewpdf", ConfigItemType.typeDouble, "1.0", "Preview PDF의 확대율 0.5 ~ 3.0 사이의 값");
		setDefaultValue("bus/position/screenposition", ConfigItemType.typeString, "0,0", "Screen의 Left Top 좌표");
		setDefaultValue("bus/position/commentdialogposition", ConfigItemType.typeString, "815,35", "Comment Dialog의  Left Top 좌표");
		setDefaultValue("bus/clinicaltrial/datapath", ConfigItemType.typeString, "", "ClinicalTrial / Observer mode일때  data(json)를 읽어오는 directory path");
		setDefaultValue("bus/clinicaltrial/blackcaptionheight", ConfigItemType.typeInt, "80", "비식별화를 위한 상단의 black caption의 높이");
		setDefaultValue("bus/clinicaltrial/malignancythreshold", ConfigItemType.typeDouble, "50", "malignancy의 색 변화의 기준이 될 임계값 설정, 50일 경우 50%를 의미함");
		

		///abus
		setDefaultValue("abus3d/lastpath/lastopendir", ConfigItemType.typeString, "", "abus3d Open Files / Open Dirs에서 가장 마지막에 열었던 Folder 경로");
		setDefaultValue("abus3d/geometry/position", ConfigItemType.typeString, "", "abus3d stage position. 종료시마다 저장되는 stage의 위치 및 상태(Full/iconic 등등)");
		setDefaultValue("abus3d/geometry/splitpanedividerposition", ConfigItemType.typeDouble, "0.85", "abus3d main view와 하단 ViewPosition list중 main view가 차지하는 비율");
		setDefaultValue("abus3d/toolbar/zoomfit", ConfigItemType.typeBoolean, "TRUE", "Zoom fit의 여부");
		setDefaultValue("abus3d/reportdata/echopatterncolumnscheckall", ConfigItemType.typeBoolean, "TRUE", "Echo Pattern 열의 checkAll의 상태");
		setDefaultValue("abus3d/reportdata/shapecolumnscheckall", ConfigItemType.typeBoolean, "TRUE", "Shape 열의 checkAll의 상태");
		setDefaultValue("abus3d/reportdata/orientationcolumnscheckall", ConfigItemType.typeBoolean, "TRUE", "Orientation 열의 checkAll의 상태");
		setDefaultValue("abus3d/reportdata/margincolumnscheckall", ConfigItemType.typeBoolean, "FALSE", "Margin 열의 checkAll의 상태");
		setDefaultValue("abus3d/reportdata/lesionboundarycolumnscheckall", ConfigItemType.typeBoolean, "FALSE", "Lesion Boundary 열의 checkAll의 상태");
		setDefaultValue("abus3d/reportdata/acousticposteriorcolumnscheckall", ConfigItemType.typeBoolean, "FALSE", "Acoustic Posterior 열의 checkAll의 상태");
		setDefaultValue("abus3d/reportdata/surroundingtissuecolumnscheckall", ConfigItemType.typeBoolean, "FALSE", "Surrounding Tissue 열의 checkAll의 상태");
		setDefaultValue("abus3d/reportdata/calcificationscolumnscheckall", ConfigItemType.typeBoolean, "FALSE", "Calcifications 열의 checkAll의 상태");
		setDefaultValue("abus3d/reportdata/lymphNodescolumnscheckall", ConfigItemType.typeBoolean, "FALSE", "LymphNodes 열의 checkAll의 상태");
		setDefaultValue("abus3d/reportdata/vascularitycolumnscheckall", ConfigItemType.typeBoolean, "FALSE", "Vascularity 열의 checkAll의 상태");
		setDefaultValue("abus3d/reportdata/signature", ConfigItemType.typeString, "", "Signature 의사의 서명");
		setDefaultValue("abus3d/reportdata/commenttemplete", ConfigItemType.typeString, "", "미리 등록해 놓은 Comment들 Templete");
		setDefaultValue("abus3d/reportdata/breasttemplete", ConfigItemType.typeString, "", "미리 등록해 놓은 Breast Comment들 Templete");
		setDefaultValue("abus3d/reportdata/axillatemplete", ConfigItemType.typeString, "", "미리 등록해 놓은 Axilla Comment들 Templete");
		setDefaultValue("abus3d/reportdata/massListcommentTemplete", ConfigItemType.typeString, "", "미리 등록해 놓은 MassList의 Comment들 Templete");
		setDefaultValue("abus3d/position/screenposition", ConfigItemType.typeString, "0,0", "Screen의 Left Top 좌표");
		setDefaultValue("abus3d/position/commentdialogposition", ConfigItemType.typeString, "815,35", "Comment Dialog의  Left Top 좌표");

		///breastussave
		setDefaultValue("breastussave/res/onimagepath", ConfigItemType.typeString, "src/res/on.png", "On icon image path");
		setDefaultValue("breastussave/res/offimagepath", ConfigItemType.typeString, "src/res/off.png", "Off icon image path");
		setDefaultValue("breastussave/path/breastcvt", ConfigItemType.typeString, "/IMAGE/cvtInPainting", "breast cvt path");
		setDefaultValue("breastussave/path/breastcvtsave", ConfigItemType.typeString, "\\IMAGE\\cvtSave", "breast cvt save path");
		setDefaultValue("breastussave/path/overwritecheck", ConfigItemType.typeString, "\\IMAGE\\cvtOverwriteChk", "overwrite check path");
    }
    
	/**
	 * Walks the key path one segment at a time, creating any missing path node, then creates or
	 * updates the leaf. Returns false only for a null or blank key. For "a/b/c" on an empty tree,
	 * nodes "a" and "b" are created, and "c" is added holding defvalue as both its value and its
	 * default, stamped now.
	 */
	protected boolean setDefaultValue(String key, ConfigItemType type, String defvalue, String description) {
    	
		String[] keys = parseKey(key);
		if(keys == null) return false;

		TreeItem<ConfigItem> parent = rootItem;
		for(int depth=0;depth<keys.length-1;depth++) {
			String pathKey = keys[depth];
			FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered(new KeyMatcher(pathKey));
			// found is a live FilteredList view of the children, so once the new node is added it
			// shows up in found, and found.get(0) below resolves to it.
			if(found == null || found.size() == 0) {
				ConfigItem path = new ConfigItem(pathKey);
				parent.getChildren().add(new TreeItem<Config.ConfigItem>(path));
				parent = parent.getChildren().get(0);
			}

			parent = found.get(0);
		}

		// The last segment names the leaf; every earlier segment names a path node.
		String pathKey = keys[keys.length-1];

		FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered(new KeyMatcher(pathKey));
		if(found == null || found.size() == 0) {
			ConfigItem item = new ConfigItem(pathKey);
			item.type = type;
			item.value = defvalue;
			item.defvalue = defvalue;
			item.description = description;
			item.lastUpdated = LocalDateTime.now();
			parent.getChildren().add(new TreeItem<Config.ConfigItem>(item));

			return true;
		}

		// For an existing leaf, the type, default and description are replaced and the stamp moves
		// to now. After construction, in-memory items therefore count as later than the file on
		// the next Save.
		TreeItem<ConfigItem> treeitem = found.get(0);
		treeitem.getValue().type = type;
		// A value equal to NOVALUE, also one loaded from the file, takes the default. Any other
		// value already present, such as one loaded from the file, is left as is.
		if(NOVALUE.equals(treeitem.getValue().value)) treeitem.getValue().value = defvalue;
		treeitem.getValue().defvalue = defvalue;
		treeitem.getValue().description = description;
		treeitem.getValue().lastUpdated = LocalDateTime.now();

		return true;
    }

	/**
	 * Uses the same path walk and node creation as setDefaultValue. For an existing leaf it
	 * changes only the fields that differ, and moves lastUpdated only when something changed. This
	 * matters because Save reloads the file first, and a later-stamped file entry overwrites the
	 * in-memory item.
	 */
	protected boolean setValue(String key, String value, ConfigItemType type, String defvalue, String description) {
    	
		String[] keys = parseKey(key);
		if(keys == null) return false;

		TreeItem<ConfigItem> parent = rootItem;
		for(int depth=0;depth<keys.length-1;depth++) {
			String pathKey = keys[depth];
			FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered(new KeyMatcher(pathKey));
			if(found == null || found.size() == 0) {
				ConfigItem path = new ConfigItem(pathKey);
				parent.getChildren().add(new TreeItem<Config.ConfigItem>(path));
				parent = parent.getChildren().get(0);
			}

			parent = found.get(0);
		}

		String pathKey = keys[keys.length-1];

		FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered(new KeyMatcher(pathKey));
		if(found == null || found.size() == 0) {
			ConfigItem item = new ConfigItem(pathKey);
			item.value = value;
			item.type = type;
			item.defvalue = defvalue;
			item.description = description;
			item.lastUpdated = LocalDateTime.now();
			parent.getChildren().add(new TreeItem<Config.ConfigItem>(item));

			return true;
		}

		TreeItem<ConfigItem> treeitem = found.get(0);
		boolean bChanged = false;
		// Case-sensitive, so a change of letter case alone is stored too.
		if(treeitem.getValue().value.compareTo(value) != 0){
			treeitem.getValue().value = value;
			bChanged = true;
		}
		if(treeitem.getValue().type != type){
			treeitem.getValue().type = type;
			bChanged = true;
		}
		// A blank default, or NOVALUE compared ignoring case, is ignored, so setters without a
		// default argument keep the registered default. A real default replaces the stored one
		// only when the two differ ignoring case.
		if(!defvalue.isBlank() && defvalue.compareToIgnoreCase(NOVALUE) != 0 && treeitem.getValue().defvalue.compareToIgnoreCase(defvalue) != 0) {
			treeitem.getValue().defvalue = defvalue;
			bChanged = true;
		}
		// A blank description likewise leaves the stored one in place.
		if(!description.isBlank() && treeitem.getValue().description.compareToIgnoreCase(description) != 0) {
			treeitem.getValue().description = description;
			bChanged = true;
		}
		// An unchanged item keeps its old stamp, so a later stamp in the file can still win on the
		// next Save.
		if(bChanged) {
			treeitem.getValue().lastUpdated = LocalDateTime.now();
		}

		return true;
    }

	/**
	 * Checks run in this order: NOTFOUND for no node, NOVALUE for the root, the default when the
	 * value is null or equals NOVALUE ignoring case, otherwise the stored value. An item set
	 * through setString(key, value) reads back its value. After ResetToDefault, such an item reads
	 * back NOVALUE.
	 */
	protected String getValueOrDefault(String key) {

		ConfigItem val = get(key);
		if(val == null) return NOTFOUND;
		if(val == rootItem.getValue()) return NOVALUE;

		if(val.value == null || val.value.compareToIgnoreCase(NOVALUE) == 0) return val.defvalue;

		return val.value;
	}

	/**
	 * Raw stored value with no fallback to the default. The typed getters use this, so a value
	 * equal to NOVALUE sends them to their caller's fallback rather than to the registered
	 * default.
	 */
	protected String getValue(String key) {

		ConfigItem val = get(key);
		if(val == null) return NOTFOUND;
		if(val == rootItem.getValue()) return NOVALUE;

		if(val.value == null) return NOVALUE;
		return val.value;
	}

	/**
	 * Default only, with the same NOTFOUND and NOVALUE markers as getValue.
	 */
	protected String getDefault(String key) {

		ConfigItem val = get(key);
		if(val == null) return NOTFOUND;
		if(val == rootItem.getValue()) return NOVALUE;

		if(val.defvalue == null) return NOVALUE;
		return val.defvalue;
	}

	/**
	 * A null or blank description comes back as an empty string.
	 */
	protected String getDescription(String key) {

		ConfigItem val = get(key);
		if(val == null) return NOTFOUND;
		if(val == rootItem.getValue()) return NOVALUE;

		if(val.description == null || val.description.isBlank()) return "";
		return val.description;
	}

	/**
	 * typeUnknown is also the answer for a missing key, so the typed getters reject both cases the
	 * same way.
	 */
	protected ConfigItemType getType(String key) {

		ConfigItem val = get(key);
		if(val == null) return ConfigItemType.typeUnknown;
		if(val == rootItem.getValue()) return ConfigItemType.typeUnknown;

		return val.type;
	}
	
	/**
	 * Follows each segment with KeyMatcher, takes the first matching child, and returns null as
	 * soon as a segment has no match. A key made only of separators, such as "/", splits into no
	 * segments, so the loop is skipped and the root's item is returned.
	 */
	private ConfigItem get(String key) {	
		String[] keys = parseKey(key);
		if(keys == null) return null;

		TreeItem<ConfigItem> parent = rootItem;
		for(String pathKey : keys) {
			FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered(new KeyMatcher(pathKey));
			if(found == null || found.size() == 0) return null;

			parent = found.get(0);
		}
		if(parent == null) return null;

		return parent.getValue();
	}
	/**
	 * Splits on '/' or '\'. String.split drops trailing empty parts, so "a/b/" gives [a, b], while
	 * a leading or doubled separator leaves an empty segment.
	 */
	private String[] parseKey(String key) {
		if(key == null || key.isBlank()) return null;
		return key.split("[\\\\/]");
	}



	/**
	 * Serializes the whole tree, starting at the root node.
	 */
	private synchronized JsonObject toJson() {
		JsonObject object =  toJson_recursive(rootItem);
		return object;
	}

	/**
	 * Builds the slash path of a node by prepending parent keys until it reaches the node keyed
	 * "root", e.g. "common/server/PACS/connect". A node with a blank key gives an empty path.
	 */
	private String getKeypath(TreeItem<ConfigItem> item) {
		if(item == null || item.getValue() == null || item.getValue().key.isBlank()) return "";

		StringBuilder sb = new StringBuilder();
		sb.append(item.getValue().key);
		TreeItem<ConfigItem> itemParent = item.getParent();
		while(itemParent != null) {
			if(itemParent.getValue().key.equalsIgnoreCase("root"))
				break;

			sb.insert(0, itemParent.getValue().key + "/");

			itemParent = itemParent.getParent();
		}

		return sb.toString();
	}

	/**
	 * Writes the node's key. Unless the node is an empty path node, it also writes the value, type
	 * name, description, default, key path and a stamp with second precision. It then writes the
	 * valid children under "children". The keypath field is output only, because
	 * fromJson_recursive matches nodes by key and nesting.
	 */
	private synchronized JsonObject toJson_recursive(TreeItem<ConfigItem> item){
		if(item == null || item.getValue() == null) return null;
		if(!item.getValue().isValid()) return null;
		
		JsonObject object = new JsonObject();
		
		object.addProperty("key", item.getValue().key);
		if(!item.getValue().isEmpty()) {
			object.addProperty("value", item.getValue().value);
			object.addProperty("type", item.getValue().type.toString());
			object.addProperty("description", item.getValue().description);
			object.addProperty("defvalue", item.getValue().defvalue);
			object.addProperty("keypath", getKeypath(item));
			object.addProperty("lastupdated", item.getValue().lastUpdated.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		}

		JsonArray array = new JsonArray();
		for(TreeItem<ConfigItem> child : item.getChildren()) {
			JsonObject childObj = toJson_recursive(child);
			if(childObj != null) array.add(childObj);
		}
		// "children" is written only when at least one child serialized, so leaf objects have no
		// such field.
		if(array.size() != 0) {
			object.add("children", array);
		}

		return object;
	}

	/**
	 * Merges a parsed JSON tree into the existing one. With cleanPrevious set, the current
	 * children are dropped first. Load passes false, so keys that exist only in memory survive a
	 * load.
	 */
	private synchronized boolean fromJson(JsonObject data, boolean cleanPrevious) {
		if(data == null) {
			log.trace("GlobalConfig fromJson : JsonObject is null");
			return false;
		}
		if(cleanPrevious) {
			rootItem.getChildren().clear();
		}

		return fromJson_recursive(data, rootItem);
	}
	/**
	 * Merges one JSON object into one tree node, then recurses into its children. A node with no
	 * item yet, created below for an unknown child, takes every field from the JSON. An existing
	 * item takes them only when the JSON stamp is later than its own, and then adopts that stamp.
	 */
	private synchronized boolean fromJson_recursive(final JsonObject data, final TreeItem<ConfigItem> treeitem){
		if(data == null) {
			log.trace("GlobalConfig fromJson_recursive : JsonObject is null");
			return false;
		}
		if(treeitem == null) {
			log.trace("GlobalConfig fromJson_recursive : treeitem is null");
			return false;
		}
		if(!data.has("key")) {
			log.trace("GlobalConfig fromJson_recursive : key propery is not exist");
			return false;
		}

		boolean bOverwrite = false;
		ConfigItem item = treeitem.getValue();
		if(item == null) {
			item = new ConfigItem(data.get("key").getAsString());
			treeitem.setValue(item);
			bOverwrite = true;
		}
		// The stamp must be in yyyy-MM-dd HH:mm:ss form, the same form toJson_recursive writes.
		if(data.has("lastupdated")) {
			String dateString = data.get("lastupdated").getAsString();
			LocalDateTime lastUpdated = LocalDateTime.parse(dateString, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			if(treeitem.getValue().lastUpdated.compareTo(lastUpdated) < 0){
				bOverwrite = true;
				item.lastUpdated = lastUpdated;
			}
		}

		if(bOverwrite){
			if(data.has("value")) item.value = data.get("value").getAsString();
			if(data.has("defvalue")) item.defvalue = data.get("defvalue").getAsString();
			// An unknown type name is recorded as typeUnknown, which makes the typed getters
			// return their fallback for this key.
			if(data.has("type")) {
				try {
					item.type = ConfigItemType.valueOf(data.get("type").getAsString());
				} catch (Exception e) {
					item.type = ConfigItemType.typeUnknown;
					e.printStackTrace();
				}
			}
			if(data.has("description")) {
				item.description = data.get("description").getAsString();
			}
		}
		
		// Children are matched to existing nodes by key, ignoring case, so the file and the
		// defaults share one node per key. Entries that are not objects, have no key, or have a
		// blank key are skipped.
		if(data.has("children")) {
			JsonArray array = data.get("children").getAsJsonArray();
			for(int n=0;n<array.size();n++) {
				JsonObject childObjTemp = null;
				try {
					childObjTemp = array.get(n).getAsJsonObject();
				} catch (Exception e) {
					continue;
				}

				if(childObjTemp.has("key")) {
					final String key = childObjTemp.get("key").getAsString();
					if(key == null || key.isBlank()) continue;

					final JsonObject childObj = childObjTemp;
					treeitem.getChildren().stream()
					.filter(v -> v != null && v.getValue() != null && v.getValue().key.compareToIgnoreCase(key) == 0)
					.findAny()
					.ifPresentOrElse(v -> {
						fromJson_recursive(childObj, v);
					}, () -> {
						// The new child starts with no item, which makes the recursive call create
						// one from the JSON and take all its fields.
						TreeItem<ConfigItem> child = new TreeItem<Config.ConfigItem>();
						treeitem.getChildren().add(child);
						fromJson_recursive(childObj, child);
					});
				}
			}

			return true;
		}else {
			return true;
		}
	}

	/**
	 * Copies each node's default into its value and stamps it now, recursively over the whole
	 * subtree, path nodes and the root included. An item whose default is NOVALUE ends up holding
	 * NOVALUE as its value.
	 */
	private boolean ResetToDefault(TreeItem<ConfigItem> parent) {
		if(parent == null) {
			log.trace("GlobalConfig ResetToDefault : treeitem is null");
			return false;
		}

		parent.getValue().value = parent.getValue().defvalue;
		parent.getValue().lastUpdated = LocalDateTime.now();
		for(TreeItem<ConfigItem> item : parent.getChildren()) {
			ResetToDefault(item);
		}

		return true;
	}

	/**
	 * Returns the live root node, so changes made through it skip setValue and its stamp handling.
	 */
	public TreeItem<ConfigItem> getRoot() {
		return rootItem;
	}

	/**
	 * Lists the keys of the direct children under a path, in tree order. Returns null for a blank
	 * key or a missing path.
	 */
	public List<String> getChildrenKey(String key) {
		String[] keys = parseKey(key);
		if(keys == null) return null;

		TreeItem<ConfigItem> parent = rootItem;
		for(String pathKey : keys) {
			FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered(new KeyMatcher(pathKey));
			if(found == null || found.size() == 0) return null;

			parent = found.get(0);
		}
		if(parent == null) return null;

		List<String> childrenKeys = new ArrayList<>();
		for (TreeItem<ConfigItem> child : parent.getChildren()) {
			childrenKeys.add(child.getValue().getKey());
		}

		return childrenKeys;
	}

	/**
	 * Resets the whole tree in memory only; nothing is written until Save.
	 */
	public boolean ResetToDefault() {
		return ResetToDefault(rootItem);
	}

	/**
	 * A null or blank path means the default path. The file is loaded first, so entries stamped
	 * later there than in memory win, and the merged tree is then written back in full. A change
	 * another writer saved after our items were last touched is kept this way. The old file is
	 * deleted first, and a failed delete returns false without writing.
	 */
	public boolean Save(String jsonfile) {
		if(jsonfile == null || jsonfile.isBlank()) {
			jsonfile = getDefaultConfigPath();
		}
		Load(jsonfile);

        JsonObject json = toJson();
        Gson gson = JsonUtil.createGson();
        String strJson = gson.toJson(json);
		
		File fileJson = new File(jsonfile);
        // Creates any missing parent folders so the write below can open the file.
        if(!fileJson.getParentFile().exists()) {
            fileJson.getParentFile().mkdirs();
        }
        if(fileJson.exists())
        {
            try {
                Files.delete(Paths.get(fileJson.getPath()) );
            } catch (IOException e) {
                log.trace("GlobalConfig.Save : " + e.getMessage());
                e.printStackTrace();

                return false;
            }
            
        }
        try {
        	FileOutputStream fos = new FileOutputStream(jsonfile);
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));
			out.write(strJson);
	        out.flush();
	        // sync pushes the written bytes to the storage device before the stream is closed and
	        // success is reported.
	        fos.getFD().sync();
			out.close();

			return true;
		} catch (Exception e) {
			log.trace("Config.Save : " + e.getMessage());
            e.printStackTrace();
		}

		return false;
	}

	/**
	 * Reads the whole file as UTF-8 and merges it without clearing the tree. A missing or
	 * unreadable file returns false and leaves the tree untouched. So does top-level JSON that is
	 * not an object, because the cast then throws inside the try.
	 */
	public boolean Load(String jsonfile) {
		if(jsonfile == null || jsonfile.isBlank()) {
			log.trace("GlobalConfig.Load : path is null or empty.");
            return false;
		}

		JsonObject jsonobject = new JsonObject();
		try{
			String textJson = new String ( Files.readAllBytes( Paths.get(jsonfile) ), StandardCharsets.UTF_8 );
			jsonobject = (JsonObject) JsonParser.parseString(textJson);
		}catch (Exception e) {
			log.trace("GlobalConfig.Load : " + e.getMessage());
            e.printStackTrace();

            return false;
        }

		return fromJson(jsonobject, false);
	}

	/**
	 * Setters without a default pass NOVALUE and an empty description, which setValue reads as
	 * "keep the stored default and description".
	 */
	public boolean setString(String key, String value) {
		return setValue(key, value, ConfigItemType.typeString, NOVALUE, "");
	}
	public boolean setString(String key, String value, String defvalue) {
		return setValue(key, value, ConfigItemType.typeString, defvalue, "");
	}
	public boolean setString(String key, String value, String defvalue, String description) {
		return setValue(key, value, ConfigItemType.typeString, defvalue, description);
	}
	/**
	 * Returns the caller's fallback for a missing key, a NOVALUE value, a non-string type or a
	 * blank value. The registered default is not consulted here.
	 */
	public String getString(String key, String defvalue) {
		String value = getValue(key);
		if(value == null || value.equals(NOVALUE) || value.equals(NOTFOUND)) return defvalue;

		if(getType(key) != ConfigItemType.typeString) return defvalue;
		if(value.isBlank()) return defvalue;

		return value;
	}
	/**
	 * Returns null for a missing key or a non-string type. Otherwise it returns the value, or the
	 * registered default when the value is NOVALUE. Unlike the two-argument form, it returns a
	 * blank value as is.
	 */
	public String getString(String key) {
		if(getType(key) != ConfigItemType.typeString) return null;

		String value = getValueOrDefault(key);
		if(value.equals(NOVALUE) || value.equals(NOTFOUND)) return null;
		return value;
	}
	/**
	 * The registered default of a string key, or null when no default is set.
	 */
	public String getStringDefault(String key) {
		if(getType(key) != ConfigItemType.typeString) return null;

		String value = getDefault(key);
		if(value.equals(NOVALUE) || value.equals(NOTFOUND)) return null;
		return value;
	}
	/**
	 * Maps each direct child's key to its raw value under the given path. Items with an empty key
	 * are skipped, and there is no type check and no fallback to the default. A missing path gives
	 * an empty map.
	 */
	public Map<String, String> getStringMap(String key) {
	
		Map<String, String> result = new HashMap<String, String>();

		String[] keys = parseKey(key);
		if(keys == null) return result;

		TreeItem<ConfigItem> parent = rootItem;
		for(String pathKey : keys) {
			FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered(new KeyMatcher(pathKey));
			if(found == null || found.size() == 0) return result;

			parent = found.get(0);
		}
		if(parent == null) return result;

		ObservableList<TreeItem<ConfigItem>> children = parent.getChildren();
		for (TreeItem<ConfigItem> child : children) {
			ConfigItem ci = child.getValue();
			if(ci == null || !ci.isValid()) continue;

			result.put(ci.key, ci.value);
		}

		return result;
	}

	/**
	 * Booleans are stored as the text TRUE or FALSE.
	 */
	public boolean setBoolean(String key, boolean value) {
		return setValue(key, value?"TRUE":"FALSE", ConfigItemType.typeBoolean, NOVALUE, "");
	}

	public boolean setBoolean(String key, boolean value, boolean defvalue) {
		return setValue(key, value?"TRUE":"FALSE", ConfigItemType.typeBoolean, defvalue?"TRUE":"FALSE", "");
	}

	public boolean setBoolean(String key, boolean value, boolean defvalue, String description) {
		return setValue(key, value?"TRUE":"FALSE", ConfigItemType.typeBoolean, defvalue?"TRUE":"FALSE", description);
	}

	/**
	 * Any stored text other than TRUE, compared ignoring case, reads as false. The fallback is
	 * used only for a missing key, a NOVALUE value or a non-boolean type.
	 */
	public boolean getBoolean(String key, boolean defvalue) {
		String value = getValue(key);
		if(value == null || value.equals(NOVALUE) || value.equals(NOTFOUND)) return defvalue;

		if(getType(key) != ConfigItemType.typeBoolean) return defvalue;
		
		return value.compareToIgnoreCase("TRUE") == 0;
	}

	/**
	 * Integers are stored with Integer.toString, so 13485 is stored as "13485".
	 */
	public boolean setInt(String key, int value) {
		return setValue(key, Integer.toString(value), ConfigItemType.typeInt, NOVALUE, "");
	}
	public boolean setInt(String key, int value, int defvalue) {
		return setValue(key, Integer.toString(value), ConfigItemType.typeInt, Integer.toString(defvalue), "");
	}
	public boolean setInt(String key, int value, int defvalue, String description) {
		return setValue(key, Integer.toString(value), ConfigItemType.typeInt, Integer.toString(defvalue), description);
	}
	/**
	 * A value that does not parse as an int, such as "1.5" or "", gives the fallback.
	 */
	public int getInt(String key, int defvalue) {
		String value = getValue(key);
		if(value == null || value.equals(NOVALUE) || value.equals(NOTFOUND)) return defvalue;

		if(getType(key) != ConfigItemType.typeInt) return defvalue;

		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
		}

		return defvalue;
	}

	/**
	 * Doubles are stored with Double.toString, so 1 is written as "1.0".
	 */
	public boolean setDouble(String key, double value) {
		return setValue(key, Double.toString(value), ConfigItemType.typeDouble, NOVALUE, "");
	}
	public boolean setDouble(String key, double value, double defvalue) {
		return setValue(key, Double.toString(value), ConfigItemType.typeDouble, Double.toString(defvalue), "");
	}
	public boolean setDouble(String key, double value, double defvalue, String description) {
		return setValue(key, Double.toString(value), ConfigItemType.typeDouble, Double.toString(defvalue), description);
	}
	/**
	 * Only typeDouble keys are read. Keys registered as typeString return the fallback even when
	 * their text is numeric.
	 */
	public double getDouble(String key, double defvalue) {
		String value = getValue(key);
		if(value == null || value.equals(NOVALUE) || value.equals(NOTFOUND)) return defvalue;

		if(getType(key) != ConfigItemType.typeDouble) return defvalue;

		try {
			// Any exception thrown by EtcUtil.safeCastDbl also leads to the fallback below.
			return EtcUtil.safeCastDbl(value);
		} catch (Exception e) {
		}

		return defvalue;
	}
	
	/**
	 * Joins family, name, style and size with commas, four fields in all, with the size as a
	 * double such as "11.0". A null font gives an empty string, which str2font turns into the
	 * default font.
	 */
	private String font2str(Font value) {
		if(value == null) return "";
		
		StringJoiner sj = new StringJoiner(",");
		sj.add(value.getFamily());
		sj.add(value.getName());
		sj.add(value.getStyle());
		sj.add(Double.toString(value.getSize()));

		return sj.toString();
	}
	/**
	 * Expects exactly four comma-separated fields, so a family or name that contains a comma gives
	 * the default font. Only the family, style and size are used; the second field, the name, is
	 * not read.
	 */
	private Font str2font(String value) {
		if(value == null || value.isBlank()) {
			log.trace("str2font failed. {}", value);
			return Font.getDefault();
		}

		String[] fontitems = value.split(",");
		if(fontitems.length != 4){
			log.trace("str2font failed. {}", value);
			return Font.getDefault();
		}
		try {
			// The style names the weight, then the posture, e.g. "Bold Italic".
			String style = fontitems[2].trim();
			// Stripping a trailing "italic" leaves the weight text, so "Bold Italic" gives "Bold".
			// The posture line turns any style ending in italic into "Italic", so a style such as
			// "Regular" reaches both lookups unchanged.
			FontWeight weight = FontWeight.findByName(style.replaceFirst("(?i)\\s*italic$", ""));
			FontPosture posture = FontPosture.findByName(style.replaceFirst("(?i)^.*italic$", "Italic"));
			return Font.font(fontitems[0], weight, posture, EtcUtil.safeCastDbl(fontitems[3]));
		} catch (Exception e) {
			log.trace("str2font failed. {}", value, e);
		}
		return Font.getDefault();
	}
	public boolean setFont(String key, Font value) {
		return setValue(key, font2str(value), ConfigItemType.typeFont, NOVALUE, "");
	}
	public boolean setFont(String key, Font value, Font defvalue) {
		return setValue(key, font2str(value), ConfigItemType.typeFont, font2str(defvalue), "");
	}
	public boolean setFont(String key, Font value, Font defvalue, String description) {
		return setValue(key, font2str(value), ConfigItemType.typeFont, font2str(defvalue), description);
	}
	/**
	 * Has no caller fallback, unlike getColor. A missing key, a wrong type or a bad value all give
	 * Font.getDefault().
	 */
	public Font getFont(String key) {
		String value = getValue(key);
		if(value == null || value.equals(NOVALUE) || value.equals(NOTFOUND)) return Font.getDefault();

		if(getType(key) != ConfigItemType.typeFont) return Font.getDefault();

		return str2font(value);
	}
	/**
	 * Reads the registered default rather than the current value, with the same failure handling
	 * as getFont.
	 */
	public Font getFontDefault(String key) {
		String value = getDefault(key);
		if(value == null || value.equals(NOVALUE) || value.equals(NOTFOUND)) return Font.getDefault();

		if(getType(key) != ConfigItemType.typeFont) return Font.getDefault();

		return str2font(value);
	}
	
	/**
	 * Writes red, green, blue and opacity as doubles in 0..1, so Color.WHITE becomes
	 * "1.0,1.0,1.0,1.0".
	 */
	private String color2str(Color value) {
		if(value == null) return "";
		
		StringJoiner sj = new StringJoiner(",");
		sj.add(Double.toString(value.getRed()));
		sj.add(Double.toString(value.getGreen()));
		sj.add(Double.toString(value.getBlue()));
		sj.add(Double.toString(value.getOpacity()));

		return sj.toString();
	}
	/**
	 * Returns null for malformed text. This includes a component outside 0..1, because the Color
	 * constructor then throws and the exception is caught. getColor and getColorDefault turn null
	 * into their fallback.
	 */
	private Color str2color(String value) {
		if(value == null || value.isBlank()) {
			log.trace("str2color failed. {}", value);
			return null;
		}

		String[] coloritems = value.split(",");
		if(coloritems.length != 4){
			log.trace("str2color failed. {}", value);
			return null;
		}
		try {
			return new Color(EtcUtil.safeCastDbl(coloritems[0]), EtcUtil.safeCastDbl(coloritems[1]), EtcUtil.safeCastDbl(coloritems[2]), EtcUtil.safeCastDbl(coloritems[3]));
		} catch (Exception e) {
			log.trace("str2color failed. {}", value, e);
		}
		return null;
	}
	public boolean setColor(String key, Color value) {
		return setValue(key, color2str(value), ConfigItemType.typeColor, NOVALUE, "");
	}
	public boolean setColor(String key, Color value, Color defvalue) {
		return setValue(key, color2str(value), ConfigItemType.typeColor, color2str(defvalue), "");
	}
	public boolean setColor(String key, Color value, Color defvalue, String description) {
		return setValue(key, color2str(value), ConfigItemType.typeColor, color2str(defvalue), description);
	}
	public Color getColor(String key, Color defvalue) {
		String value = getValue(key);
		if(value == null || value.equals(NOVALUE) || value.equals(NOTFOUND)) return defvalue;

		if(getType(key) != ConfigItemType.typeColor) return defvalue;

		try {
			Color col = str2color(value);
			if(col != null) return col;
		} catch (Exception e) {
		}

		return defvalue;
	}
	/**
	 * Same as getColor, but reads the registered default instead of the current value.
	 */
	public Color getColorDefault(String key, Color defvalue) {
		String value = getDefault(key);
		if(value == null || value.equals(NOVALUE) || value.equals(NOTFOUND)) return defvalue;

		if(getType(key) != ConfigItemType.typeColor) return defvalue;

		try {
			Color col = str2color(value);
			if(col != null) return col;
		} catch (Exception e) {
		}

		return defvalue;
	}

    public String convertUrl(String input) {
		if(input == null) return "";
        // Input shorter than five characters is returned unchanged, with no scheme or port added.
        if(input.length() < 5) return input;
		
        // The scheme is decided from the first five characters taken before any stripping, so only
        // input that starts with "https", in any case, gets https.
        String strUrlLeft5 = input.substring(0, 5).toLowerCase();

        // Quoted input only has its quotes removed and skips the rest of the rewriting.
        if(input.startsWith("\"")) {
			return input.replaceAll("\"", "");
		}

		if(input.endsWith("/")) {
			input = input.substring(0, input.length()-1);
		}
		// Everything up to and including the first "//" is dropped, which removes a scheme such as
		// "http:".
		if(input.contains("//")) {
			input = input.substring(input.indexOf("//")+2);
		}
        
        // Keeps only the characters of an address or host name (digits, letters, dots and
        // hyphens), for the case where no port was given.
        String urlChk = input.replaceAll("[^0-9A-Za-z.-]","");

        // When there is no ':' and that text has no "..", the address is rebuilt from those
        // characters with port 7393 added.
        if(!input.contains(":") && !urlChk.contains("..")) {
            input = urlChk + ":7393";
        }
        
        if(strUrlLeft5.equals("https")){
            input = "https://" + input;
        }else {
            input = "http://" + input;
        }
        log.trace("strUrlMain: " + input);

        return input;
    }

	/**
	 * Reads the capture rectangle from the four integer keys, with the same fallbacks as the
	 * registered defaults.
	 */
	public Rectangle2D getCapturePidRc() {
		int x = this.getInt("mView/ocr/capture/pid/x", 0);
		int y = this.getInt("mView/ocr/capture/pid/y", 0);
		int width = this.getInt("mView/ocr/capture/pid/w", 1920);
		int height = this.getInt("mView/ocr/capture/pid/h", 1080);

		log.trace("get PID OCR area : x{},y{} ~ w{},h{}", x, y, width, height);

		return new Rectangle2D(x, y, width, height);
	}
	/**
	 * A rectangle with zero or negative width or height is ignored. The int casts truncate, so a
	 * width of 10.7 is stored as 10. Only the in-memory tree changes until Save is called.
	 */
	public void setCapturePidRc(Rectangle2D rc) {

		if(rc.getWidth() <= 0 || rc.getHeight() <= 0){
			return;
		}

		this.setInt("mView/ocr/capture/pid/x", (int)rc.getMinX());
		this.setInt("mView/ocr/capture/pid/y", (int)rc.getMinY());
		this.setInt("mView/ocr/capture/pid/w", (int)rc.getWidth());
		this.setInt("mView/ocr/capture/pid/h", (int)rc.getHeight());

		log.trace("set PID OCR area : x{},y{} ~ w{},h{}", (int)rc.getMinX(), (int)rc.getMinY(), (int)rc.getWidth(), (int)rc.getHeight());
	}

	/**
	 * Classifies the last-loaded text by a case-insensitive prefix. "DICOMDIR;" does not start
	 * with "DIR;", so at most one of the three checks below is true.
	 */
	public boolean isLastOpenDataDir() {
		String lastOpenData = getString("mView/lastloaded");
		if(!lastOpenData.isBlank()) {
			if(lastOpenData.toUpperCase().startsWith("DIR;")) return true;
		}

		return false;
	}

	public boolean isLastOpenDataFiles() {
		String lastOpenData = getString("mView/lastloaded");
		if(!lastOpenData.isBlank()) {
			if(lastOpenData.toUpperCase().startsWith("FILE;")) return true;
		}

		return false;
	}

	public boolean isLastOpenDataDICOMDir() {
		String lastOpenData = getString("mView/lastloaded");
		if(!lastOpenData.isBlank()) {
			if(lastOpenData.toUpperCase().startsWith("DICOMDIR;")) return true;
		}

		return false;
	}

	/**
	 * Stores the study-date search setting and saves the file when it changes. With
	 * bChangeDuration, the duration text is stored as is when it differs from the stored text.
	 * Otherwise each bound is compared with the stored range, with two nulls counting as equal.
	 * Any difference rewrites the range as "from~to", with an empty side for a null bound. Returns
	 * true only when something was stored and saved.
	 */
	public boolean updateStudyDate(LocalDate from, LocalDate to, String duration, boolean bChangeDuration) {

		boolean bchange = false;
		String studyduration = getStudyDateComboString();
		Pair<LocalDate, LocalDate> studydates = getStudyDate();
		log.trace("updateStudyDate - {} -> {}, {}", from, to, studyduration);

		if(bChangeDuration) {
			// Compared with the stored text, since an explicit range also reads as "All" above.
			if(duration.compareToIgnoreCase(getString("mView/search/fromto")) != 0) {
				studyduration = duration;
				from = null;
				to = null;

				setString("mView/search/fromto", studyduration);
				this.Save(null);

				return true;
			}
		}else {
			if((from == null && studydates.getK() == null) || (from != null && studydates.getK() != null && from.compareTo(studydates.getK()) == 0)) 
			{
			}else {
				studydates.setK(from);
				studyduration = "All";
				duration = "All";
				bchange = true;
			}

			if((to == null && studydates.getV() == null) || (to != null && studydates.getV() != null && to.compareTo(studydates.getV()) == 0)) 
			{
			}else {
				studydates.setV(to);
				studyduration = "All";
				duration = "All";
				bchange = true;
			}
		}

		log.trace("updateStudyDate  Changed {}  {} - {}", bchange, studydates.getK(), studydates.getV());

		// With bChangeDuration and an unchanged duration, bchange stays false, so nothing is saved
		// and false is returned.
		if(bchange) {
			String strFrom = "";
			String strTo = "";

			if(from != null) {
				strFrom = from.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
			}
			if(to != null) {
				strTo = to.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
			}
			
			log.trace("setStudyDate from {} - {}", strFrom, strTo);
			// A range with only a start is stored with an empty end, such as "X~", which
			// getStudyDate reads back as an open end.
			setString("mView/search/fromto", strFrom+"~"+strTo);
			this.Save(null);
			return true;
		}else {
			return false;
		}

	}

	/**
	 * Maps the stored text to the spelling of one of the nine preset durations, matched ignoring
	 * case, so "1 week" gives "1 Week". An explicit "from~to" range, or any other text, gives
	 * "All".
	 */
	public String getStudyDateComboString() {
		String strValue = getString("mView/search/fromto");
		if(!strValue.isBlank())
		{
			if(strValue.compareTo(NOTFOUND) == 0 || strValue.compareTo(NOVALUE) == 0) {
				return "All";
			}

			if(strValue.compareToIgnoreCase("Today") == 0) {
				return "Today";
			}
			if(strValue.compareToIgnoreCase("1 Week") == 0) {
				return "1 Week";
			}
			if(strValue.compareToIgnoreCase("2 Week") == 0) {
				return "2 Week";
			}
			if(strValue.compareToIgnoreCase("1 Month") == 0) {
				return "1 Month";
			}
			if(strValue.compareToIgnoreCase("3 Month") == 0) {
				return "3 Month";
			}
			if(strValue.compareToIgnoreCase("6 Month") == 0) {
				return "6 Month";
			}
			if(strValue.compareToIgnoreCase("1 Year") == 0) {
				return "1 Year";
			}
			if(strValue.compareToIgnoreCase("2 Year") == 0) {
				return "2 Year";
			}
			if(strValue.compareToIgnoreCase("3 Year") == 0) {
				return "3 Year";
			}
			
			return "All";
		}

		return "All";
	}

	/**
	 * Turns the stored text into a date pair. An explicit range is split on "~", and each side is
	 * parsed as yyyy-MM-dd, with a side that fails becoming null. A preset gives a start that many
	 * days, months or years before today and an end of today. Unknown text gives (null, null).
	 */
	public Pair<LocalDate, LocalDate> getStudyDate() {
		LocalDate from = null;
		LocalDate to = null;
		String strValue = getString("mView/search/fromto");
		if(!strValue.isBlank())
		{
			if(strValue.compareTo(NOTFOUND) == 0 || strValue.compareTo(NOVALUE) == 0) {
				return new Pair<LocalDate, LocalDate>(from, to);
			}

			// The limit of -1 keeps an empty trailing part, so "X~" still splits into two. Text
			// with two tildes splits into three and is checked against the preset names, none of
			// which match.
			String[] strValues = strValue.split("~", -1);
			if(strValues.length != 2) 
			{
				Calendar calsd = Calendar.getInstance();
				LocalDate ldtsd = LocalDate.now();
				if(strValue.compareToIgnoreCase("Today") == 0) 
				{
					return new Pair<LocalDate, LocalDate>(ldtsd, ldtsd);
				}else if(strValue.compareToIgnoreCase("1 Week") == 0) 
				{
					// Calendar.add steps back in calendar units. For the month and year presets
					// the day of the month is kept, or clamped to the month's last day when it
					// does not exist.
					calsd.add(Calendar.DATE, -7);
					return new Pair<LocalDate, LocalDate>(EtcUtil.date2localdate(calsd.getTime()), ldtsd);
				}else if(strValue.compareToIgnoreCase("2 Week") == 0) 
				{
					calsd.add(Calendar.DATE, -14);
					return new Pair<LocalDate, LocalDate>(EtcUtil.date2localdate(calsd.getTime()), ldtsd);
				}else if(strValue.compareToIgnoreCase("1 Month") == 0) 
				{
					calsd.add(Calendar.MONTH, -1);
					return new Pair<LocalDate, LocalDate>(EtcUtil.date2localdate(calsd.getTime()), ldtsd);
				}else if(strValue.compareToIgnoreCase("3 Month") == 0) 
				{
					calsd.add(Calendar.MONTH, -3);
					return new Pair<LocalDate, LocalDate>(EtcUtil.date2localdate(calsd.getTime()), ldtsd);
				}else if(strValue.compareToIgnoreCase("6 Month") == 0) 
				{
					calsd.add(Calendar.MONTH, -6);
					return new Pair<LocalDate, LocalDate>(EtcUtil.date2localdate(calsd.getTime()), ldtsd);
				}else if(strValue.compareToIgnoreCase("1 Year") == 0) 
				{
					calsd.add(Calendar.YEAR, -1);
					return new Pair<LocalDate, LocalDate>(EtcUtil.date2localdate(calsd.getTime()), ldtsd);
				}else if(strValue.compareToIgnoreCase("2 Year") == 0) 
				{
					calsd.add(Calendar.YEAR, -2);
					return new Pair<LocalDate, LocalDate>(EtcUtil.date2localdate(calsd.getTime()), ldtsd);
				}else if(strValue.compareToIgnoreCase("3 Year") == 0) 
				{
					calsd.add(Calendar.YEAR, -3);
					return new Pair<LocalDate, LocalDate>(EtcUtil.date2localdate(calsd.getTime()), ldtsd);
				}

				return new Pair<LocalDate, LocalDate>(from, to);
			}

			try {
				from = LocalDate.parse(strValues[0], DateTimeFormatter.ofPattern("yyyy-MM-dd"));
			} catch (Exception e) {
				from = null;
			}
			try {
				to = LocalDate.parse(strValues[1], DateTimeFormatter.ofPattern("yyyy-MM-dd"));
			} catch (Exception e) {
				to = null;
			}
			
			log.trace("getStudyDate {} - {}", from, to);
			return new Pair<LocalDate, LocalDate>(from, to);
		}

		return new Pair<LocalDate, LocalDate>(from, to);
	}

    /**
     * Reads the version fields from the manifest of the jar that holds this class. Falls back to
     * the properties file when the class is not loaded from a jar or the manifest cannot be read.
     */
    protected void readVersionInfo() {
        log.trace("readVersionInfo");

        Class<Config> clazz = Config.class;
        String className = clazz.getSimpleName() + ".class";
        String classPath = clazz.getResource(className).toString();

        // A class loaded from a jar has a resource URL like
        // "jar:file:/x/app.jar!/elbelor/cmn/Config.class".
        if(!classPath.startsWith("jar")) {
            // Class not from JAR
        	readVersionInfo_properties();
        	return;
        }
        // Keeps the URL up to and including '!' and appends the manifest entry, giving
        // "jar:file:/x/app.jar!/META-INF/MANIFEST.MF" for the example above.
        String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) +
                "/META-INF/MANIFEST.MF";

        // try-with-resources closes the manifest stream on both success and failure.
        try (InputStream manifestStream = new URL(manifestPath).openStream()) {
        	Manifest manifest = new Manifest(manifestStream);
        	Attributes attr = manifest.getMainAttributes();
        	// A missing attribute is formatted as the text "null", so a manifest without these
        	// attributes yields "null.null.null.null".
        	version = String.format("%s.%s.%s.%s", attr.getValue("version_major1"), attr.getValue("version_major2"), attr.getValue("version_minor1"), attr.getValue("version_minor2"));
        	version_patch = attr.getValue("version_patch");
        	builddatetime = attr.getValue("build_datetime");
        	version_description = attr.getValue("version_description");
        	log.info("read version from manifest");
            log.info("Version : {}", version);
            log.info("Patch : {}", version_patch);
            log.info("Build date : {}", builddatetime);

        }catch(Exception e) {
        	log.trace("readVersionInfo : read Manifest failed", e);
        	readVersionInfo_properties();
        }
    }
    protected boolean readVersionInfo_properties() {
    	String pathProperties = "version_info.properties";
		if(!EtcUtil.isFileExist(pathProperties))
		{
			pathProperties = "../mview_build/Release/version_info.properties";

		}
		if(!EtcUtil.isFileExist(pathProperties))
		{
			
            version = "0.0.0.0";
            builddatetime = "unknown";
            version_description = "";

			return false;
		}

		try (InputStream input = new FileInputStream(pathProperties)) {
	        Properties prop = new Properties();

            // load a properties file
            prop.load(input);

            // A missing property shows up as "null" in the formatted version, as with the
            // manifest.
            version = String.format("%s.%s.%s.%s", prop.getProperty("version.major1"), prop.getProperty("version.major2"), prop.getProperty("version.minor1"), prop.getProperty("version.minor2"));
            version_patch = prop.getProperty("version.patch");
            builddatetime = prop.getProperty("build.datetime");
        	version_description = prop.getProperty("version.description");
        	log.info("java version : {}", System.getProperty("java.version"));
        	log.info("read version from properties");
            log.info("Version : {}", version);
            log.info("Patch : {}", version_patch);
            log.info("Build date : {}", builddatetime);
            log.info("Description : {}", version_description);
            return true;

        } catch (IOException e) {
        	log.trace("readVersionInfo failed", e);
        	e.printStackTrace();
            version = "0.0.0.0";
            builddatetime = "unknown";
            version_description = "";
            return false;
        }
    }
    /**
     * Applies the same plugin-folder step as getDefaultConfigPath, then, unlike that method,
     * checks the parent of the directory chosen so far. It reads the install time from the
     * "Installation Date and Time=" line of mview.hcs in yyyy-MM-dd HH:mm:ss form. A file that
     * cannot be opened or read sets the date to now.
     */
    protected void readInstallDate() {
		Path currentPath = Paths.get(System.getProperty("user.dir"));
		Path parentPath = currentPath.getParent();
		if(parentPath != null && parentPath.endsWith("plugin")) {
			if(parentPath.getParent() != null) {
				currentPath = parentPath.getParent();
			}
		}
		parentPath = currentPath.getParent();
		if(parentPath != null && parentPath.endsWith("mview_with_plugins_jdk17")) {
			currentPath = Paths.get(parentPath.toString(), "mview_build\\\\Release");
		}
		// The file name is joined with a backslash, as for the config file.
		String strHCSpath = currentPath.toAbsolutePath().toString() + "\\mview.hcs";
		try (BufferedReader br = new BufferedReader(new FileReader(strHCSpath))) {
			String line;
			while ((line = br.readLine()) != null) {
				if(line.startsWith("Installation Date and Time=")){
					// The line must split into exactly two parts on '=', so a value that contains
					// another '=' is skipped. A date that fails to parse keeps the previous value,
					// and when several such lines exist the last one that parses wins.
					String[] substr = line.split("=");
					if(substr != null && substr.length == 2) {
						String strDate = substr[1];
						try {
							installdate = LocalDateTime.parse(strDate, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception e) {
			log.trace("read HCS file failed. file = {}", strHCSpath, e);
			installdate = LocalDateTime.now();
		}
    }
}
