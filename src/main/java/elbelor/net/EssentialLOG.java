/*
 * Sends one audit record for a user action to the /log path of a server whose base URL comes from
 * Config, and reports whether the server accepted it. Both timeouts are cut to 2 seconds so a slow
 * server holds the caller only briefly. Exceptions are caught and logged, so callers get only true
 * or false.
 */
package elbelor.net;

import com.google.gson.JsonObject;

import elbelor.cmn.Config;
import elbelor.mod.UserModel;
import elbelor.util.EtcUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EssentialLOG {
	/**
	 * Operation kinds; toString gives the label sent as the operation field, e.g. login sends "Log
	 * In".
	 */
	public enum LOG_OP {
		login("Log In"),
		logout("Log Out"),
		
		saveAI("Save AI result"),
		
		saveReport("Save Report"),
		certReport("Certificate Report"),
		deleteReport("Delete Report"),
		
		saveGeneralReport("Save General Report"),
		certGeneralReport("Certificate General Report"),
		deleteGeneralReport("Delete General Report"),
		
		saveAM("Save Annotation & Measure"),

		sendDICOM("Send DICOM to PACS"),
		deleteDICOM("Delete DICOM"),
		
		modifySeries("Modify Series"),
				
		createUser("Create User"),
		modifyUser("Modify User"),
		deleteUser("Delete User"),
		
		startApplication("Start mView"),
		endApplication("End mView"),
		
		etc("ETC");
		
		private final String _strValue;
		
		LOG_OP(final String strValue) {
			_strValue = strValue;
		}
		
		@Override
		public String toString() {
			return _strValue;
		}
	}
	
    protected static Logger log = LoggerFactory.getLogger(EssentialLOG.class);

    /**
     * Null or blank arguments are sent as placeholders or empty strings rather than left out, so
     * every field is always present in the request.
     */
    public static boolean log(UserModel user, LOG_OP operation, String detail, String memo) {
    	try {    			
			String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/Login_Report/connect"));
			
	        HttpPostMessenger essentialLog = new HttpPostMessenger(strUrl, "/log");
	        essentialLog.setTimeout(2000, 2000); // 2 sec

        	JsonObject jsonReq = new JsonObject();
        	if(user == null) {
				jsonReq.addProperty("userID", "unknown");
				jsonReq.addProperty("sessionId", "invalid session");
        	}
        	else {
        		jsonReq.addProperty("userID", user.getId());
        		jsonReq.addProperty("sessionId", user.getSessionId());
        	}
        	
        	// Identifies the client machine by host, MAC address and motherboard serial from
        	// helper calls.
        	String client_info = String.format("LocalHost:%s,MacAddress:%s,MotherboardSerialno:%s", NetUtil.getlocalHost(), NetUtil.getLocalMacAddress(), EtcUtil.getMotherboardSN());
        	jsonReq.addProperty("connectInfo", client_info);
			if (operation != null) {
				jsonReq.addProperty("operation", operation.toString());
			}
			else {
				jsonReq.addProperty("operation", "");
			}
			if (detail != null && !detail.isBlank()) {
				jsonReq.addProperty("detail", detail);
			} else {
				jsonReq.addProperty("detail", "");
			}
			if (memo != null && !memo.isBlank()) {
				jsonReq.addProperty("memo", memo);
			} else {
				jsonReq.addProperty("memo", "");
			}

			// For an HTTP error requestPost stores an empty result, so this yields null rather
			// than throwing.
			JsonObject jsonResp = essentialLog.requestPost(jsonReq).getResultAsJsonObject();
			
			// {"status": "OK"}
			boolean bSuccess = false;
			// Only a status field equal to OK, in any letter case, counts as success; a missing
			// field or other value is failure.
			if (jsonResp != null && jsonResp.has("status")) {
				bSuccess = jsonResp.get("status").getAsString().equalsIgnoreCase("OK");
			}
			
			if (bSuccess) {
				return true;
			}
			else {
				log.warn("call /log API failed : connect - " + strUrl);
			}
		} catch (Exception e) {
			log.warn("call /log API failed : ", e.getLocalizedMessage(), e);
		}
    	return false;
    }

}
