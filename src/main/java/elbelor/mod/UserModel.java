package elbelor.mod;

/**
 * The logged-in user as the host application hands it on: login id and the session id the login
 * server gave.
 */
public class UserModel {
	private final String id;
	private final String sessionId;

	public UserModel(String id, String sessionId) {
		this.id = id;
		this.sessionId = sessionId;
	}

	public String getId() {
		return id;
	}

	public String getSessionId() {
		return sessionId;
	}
}
