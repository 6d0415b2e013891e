/*
 * Probes the login/report server, the PACS server and the AI server, and checks whether the
 * current user's session is still listed on the login server. The four check methods return a Pair
 * of a success flag and a reason text, and on most paths they also set the matching static
 * BooleanProperty so that JavaFX bindings can observe the latest result. The HTTP calls take their
 * URL from Config, use 3-second timeouts, and turn any exception into a failure result instead of
 * throwing. checSession relies on searchSession and compares the returned sessionId values with
 * the user's own.
 */
package elbelor.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import elbelor.cmn.Config;
import elbelor.dcm.CEchoSCU;
import elbelor.etc.Pair;
import elbelor.mod.UserModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerChecker {
	protected static Logger log = LoggerFactory.getLogger(ServerChecker.class);

	/**
	 * These properties start false and become true only after the matching check succeeds.
	 */
	public static BooleanProperty isLoginServerAlive = new SimpleBooleanProperty(false);
	public static BooleanProperty isMPACSServerAlive = new SimpleBooleanProperty(false);
	public static BooleanProperty isAIServerAlive    = new SimpleBooleanProperty(false);
	public static BooleanProperty isSessionExist     = new SimpleBooleanProperty(false);
	
	/**
	 * Posts {"AreYouAlive":"Check"} to the /alive path. The server counts as alive only when the
	 * reply's status field equals OK in any letter case, so "ok" passes.
	 */
	public static Pair<Boolean, String> checkLoginServerAlive() {
		String strErrorReason = "OK";
		// check Server Alive
		try {
			String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/Login_Report/connect"));
			HttpPostMessenger aliveCon = new HttpPostMessenger(strUrl, "/alive");
			aliveCon.setTimeout(3000, 3000);
			JsonObject jsonReq = new JsonObject();
			jsonReq.addProperty("AreYouAlive", "Check");
			JsonObject jsonResp = aliveCon.requestPost(jsonReq).getResultAsJsonObject();
			// A null reply, a missing status or another status text all mark the server down. A
			// status that is not a primitive makes getAsString throw, and the catch reports that.
			boolean bSuccess = jsonResp != null && jsonResp.has("status") && jsonResp.get("status").getAsString().equalsIgnoreCase("OK");
			if ( !bSuccess) {
				strErrorReason = "check (Login Server) server failed. : connect - " + strUrl;
				isLoginServerAlive.set(false);
				return new Pair<>(false, strErrorReason);
			}
		} catch (Exception e) {
			strErrorReason = "check (Login Server) server failed. " + e.getLocalizedMessage();
			isLoginServerAlive.set(false);
			return new Pair<>(false, strErrorReason);
		}

		// finish
		isLoginServerAlive.set(true);
		return new Pair<>(true, strErrorReason);
	}
	/**
	 * Success means scu.echo finished without throwing. Both executors are created for each call
	 * and are shut down in finally, which covers the early return too.
	 */
	public static Pair<Boolean, String> checkMPACSServerAlive() {
		String strErrorReason = "OK";
		ExecutorService executor = Executors.newFixedThreadPool(1);
		ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);
		try {
			String callingAET = Config.getInstance().getString("mView/qrservice/localaet", "MVIEW");
			CEchoSCU scu = new CEchoSCU(callingAET);
			scu.setExecutor(executor);
			scu.setScheduledExecutor(scheduledExecutor);
			String strAETitle = Config.getInstance().getString("common/server/PACS/aetitle");
			String strConnect = Config.getInstance().getString("common/server/PACS/connect").toLowerCase();
			strConnect = strConnect.replace("http:", "");
			strConnect = strConnect.replace("https:", "");
			if (strConnect.startsWith("//"))
				strConnect = strConnect.substring(2);
			String[] strConnects = strConnect.split(":");
			// A missing port, or more than one colon, fails here. A trailing path such as
			// "pacs-host:104/x" passes this test, but parseInt then throws and the catch reports
			// it.
			if (strConnects.length != 2) {
				strErrorReason = "check (MPACS) server failed. connect string is " + strConnect;
				isMPACSServerAlive.set(false);
				return new Pair<>(false, strErrorReason);
			}
			scu.echo(strAETitle, strConnects[0], Integer.parseInt(strConnects[1]));
		} catch (Exception e) {
			strErrorReason = "check (MPACS) server failed. " + e.getLocalizedMessage();
			isMPACSServerAlive.set(false);
			return new Pair<>(false, strErrorReason);
		} finally {
			executor.shutdown();
			scheduledExecutor.shutdown();

		}

		// finish
		isMPACSServerAlive.set(true);
		return new Pair<>(true, strErrorReason);
	}
	/**
	 * Unlike the login check, this only calls checkConnection for the /reqDiag path. On success
	 * the reason is an empty string rather than "OK".
	 */
	public static Pair<Boolean, String> checAIServerAlive() {
		String strErrorReason = "OK";
		// check Server Alive
		try {
			String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/AI/connect"));
			HttpPostMessenger aliveCon = new HttpPostMessenger(strUrl, "/reqDiag");
			aliveCon.setTimeout(3000, 3000);
			if( !aliveCon.checkConnection()) {
				strErrorReason = "Connect to AI Server failed.  connect string is " + strUrl;
				isAIServerAlive.set(false);
				return new Pair<>(false, strErrorReason);
			}
		} catch (Exception e) {
			strErrorReason = "check (AI Server) server failed. " + e.getLocalizedMessage();
			isAIServerAlive.set(false);
			return new Pair<>(false, strErrorReason);
		}

		// finish
		isAIServerAlive.set(true);
		return new Pair<>(true, "");
	}

	/**
	 * When mView/checkServer is false or absent, this returns success with "No check" and leaves
	 * isSessionExist unchanged. Otherwise it needs a non-null user with a non-blank id, and the
	 * server must list a session whose sessionId equals the user's session id.
	 */
	public static Pair<Boolean, String> checSession(UserModel user) {
		String strErrorReason = "OK";

		if (!Config.getInstance().getBoolean("mView/checkServer", false)) {
			return new Pair<>(true, "No check");
		}

		if( user == null ) {
			strErrorReason = "Login user is empty";
			isSessionExist.set(false);
			log.trace("checSession failed : {}", strErrorReason);
			return new Pair<>(false, strErrorReason);
		}
		
		String id = user.getId();
		if( id == null || id.isBlank() ) {
			strErrorReason = "Login user ID is empty";
			isSessionExist.set(false);
			log.trace("checSession failed : {}", strErrorReason);
			return new Pair<>(false, strErrorReason);
		}
		
		// get current logged user sessionID
		String strCurSessionID = user.getSessionId();
		
		// get the login user from web server
		List<Map<String, String>> sessions = searchSession(id);	
		log.trace("Current logged user({}) count : {}", id, sessions.size() );
		// searchSession returns an empty list in several cases: the administrator id, a failed or
		// malformed reply, and a server with no sessions. All of them end here.
		if( sessions.size() == 0) {
			strErrorReason = "Server has no user session.";
			log.trace("checSession failed : {}", strErrorReason);
			return new Pair<>(false, strErrorReason);
		}
				
		// Only the sessionId entry is compared, with case-sensitive equality, and the first match
		// returns.
		for( Map<String, String> session : sessions) {
			if( session.get("sessionId").equals(strCurSessionID)) {
				isSessionExist.set(true);
				log.trace("checSession success");
				return new Pair<>(true, strErrorReason);
			}
		}

		strErrorReason = "Server has no matched user session.";
		isSessionExist.set(false);
		log.trace("checSession failed : {}", strErrorReason);
		return new Pair<>(false, strErrorReason);
	}
	
	/**
	 * Converts each element of the reply's result array into a flat map of its primitive fields.
	 * Nested objects, arrays and JSON nulls are dropped. For example,
	 * [{"sessionId":"s1","meta":{}}] yields one map holding only sessionId. Every failure returns
	 * the list instead of null.
	 */
	public static List<Map<String, String>> searchSession(String id){
		List<Map<String, String>> sessions = new ArrayList<Map<String, String>>();  // no session item
		
		// The id administrator, in any letter case, is never sent to the server.
		if( id.equalsIgnoreCase("administrator") ) {
			return sessions;
		}

		try {
			String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/Login_Report/connect"));
			HttpPostMessenger loginCon = new HttpPostMessenger(strUrl, "/v1/oauth/search-session");
			loginCon.setTimeout(3000, 3000);
			JsonObject jsonReq= new JsonObject();
			jsonReq.addProperty("id", id);
			JsonObject jsonResp = loginCon.requestPost(jsonReq).getResultAsJsonObject();
			if( jsonResp == null ) {
				log.trace("ServerChecker.searchSession(): Retrieve failure.");
				return sessions;
			}
			
			if( !jsonResp.has("result") ) {
				log.trace("ServerChecker.searchSession(): Retrieve failure. (no result)");
				return sessions;
			}
			JsonArray jsonSessionArray = jsonResp.get("result").getAsJsonArray();
			if( jsonSessionArray == null) {
				log.trace("ServerChecker.searchSession(): Retrieve failure.");
				return sessions;
			}
			else {
				for( int n = 0 ; n < jsonSessionArray.size() ; n++ ) {
					Map<String, String> session = new HashMap<String, String>();
					JsonObject jsonSessionItem = jsonSessionArray.get(n).getAsJsonObject();
					Set<String> keys = jsonSessionItem.keySet();
					for( String key : keys ) {
						JsonElement item = jsonSessionItem.get(key);
						if( item.isJsonPrimitive() ) {
							String value = item.getAsString();
							session.put(key, value);
						}
					}
					sessions.add(session);
				}
			}
		} catch (Exception e) {
			log.trace("ServerChecker.searchSession(): Getting JsonElement failure.", e);
			return sessions;
		}

		// finish
		return sessions;
	}
	/**
	 * Returns true only when the reply carries a non-empty result array. A null reply, a missing
	 * or non-array result, or any exception returns false.
	 */
	public static boolean deleteSession(String sessionId) {
		try {
			String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/Login_Report/connect"));
			HttpPostMessenger loginCon = new HttpPostMessenger(strUrl, "/v1/oauth/remove-session");
			loginCon.setTimeout(3000, 3000);
			JsonObject jsonReq= new JsonObject();
			jsonReq.addProperty("session", sessionId);
			JsonObject jsonResp = loginCon.requestPost(jsonReq).getResultAsJsonObject();
			if( jsonResp == null ) {
				log.trace("ServerChecker.deleteSession(): Retrieve failure.");
				return false;
			}
			
			if( !jsonResp.has("result") ) {
				log.trace("ServerChecker.deleteSession(): Retrieve failure. (no result)");
				return false;
			}
			JsonArray jsonSessionArray = jsonResp.get("result").getAsJsonArray();
			if( jsonSessionArray == null) {
				log.trace("ServerChecker.deleteSession(): Retrieve failure.");
				return false;
			}
			else {
				return jsonSessionArray.size() > 0;
			}
		} catch (Exception e) {
			log.trace("ServerChecker.deleteSession(): Getting JsonElement failure.", e);
			return false;
		}
	}

}
