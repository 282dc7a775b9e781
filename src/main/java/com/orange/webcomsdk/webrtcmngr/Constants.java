/*
 * Defines the ICE connection state names as lower-case strings, together with a built-in ICE
 * server list in JSON form that is used as a fallback.
 */
package com.orange.webcomsdk.webrtcmngr;

/**
 * This class contain all constants related to WebRTC call
 */
public class Constants {
	

	public static final String ICE_CONNECTION_STATE_DISCONNECTED =
			"disconnected";
	public static final String ICE_CONNECTION_STATE_CONNECTED =
			"connected";
	public static final String ICE_CONNECTION_STATE_COMPLETED =
			"completed";
	public static final String ICE_CONNECTION_STATE_CHECKING =
	    "checking";
	public static final String ICE_CONNECTION_STATE_CLOSED =
	    "closed";
	public static final String ICE_CONNECTION_STATE_FAILED =
	    "failed";
	
	public static final String ICE_CONNECTION_STATE_OTHER =
	    "other";
	
	/**
	 * IceServersMng parses this with JSONObject when the datastore's iceServers node has no
	 * children. The iceServers key is unquoted, which the lenient org.json parser accepts. Each
	 * array entry carries url, username and credential.
	 */
	public static final String DEFAULT_ICE_CONFIG = "{iceServers: [{\"url\" : \"turns:turn1.relay.example:443\", \"username\" : \"admin\", \"credential\" : \"TURN_CREDENTIAL_PLACEHOLDER\"},{ \"url\" : \"turn:turn1.relay.example:3478\", \"username\" : \"admin\", \"credential\" : \"TURN_CREDENTIAL_PLACEHOLDER\"},{\"url\" : \"turns:turn2.relay.example:443\", \"username\" : \"admin\", \"credential\" : \"TURN_CREDENTIAL_PLACEHOLDER\"}]}";
}
