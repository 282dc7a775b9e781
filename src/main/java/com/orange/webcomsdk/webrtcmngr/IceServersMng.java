/*
 * Builds the list of ICE servers for a WebRTC call from the config/iceServers node of the
 * datastore obtained through Datarefs, and falls back to the JSON list in Constants when that node
 * has no children. getIceServers registers a single-value listener and passes the built list to
 * the caller's callback later, from that listener. The success, failure, cancellation and
 * exception paths each end in a callback call carrying the servers collected so far. An entry with
 * a url, username and credential becomes an authenticated IceServer, an entry with only a url
 * becomes a plain one, and an entry without a url is skipped.
 */
package com.orange.webcomsdk.webrtcmngr;

import android.content.Context;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.firebase.client.Webcombase;
import com.orange.webcomsdk.Datarefs;

import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class IceServersMng {
	
    private final static String TAG = IceServersMng.class.getSimpleName();	
    
    
    /**
     * Receives the result of getIceServers. The list passed in is the same one the listener
     * filled.
     */
    public interface GetIceServersCallback
	{
		/**
		 * Called once with the ICE servers that were found.
		 * 
		 * @param iceServers
		 *            the ICE servers, possibly empty
		 */
    	void onIceServers(LinkedList<PeerConnection.IceServer> iceServers);		
		
	}
    
    
	/**
	 * Does nothing when callback is null. Otherwise the result arrives later from the listener
	 * (also when the read is cancelled), or at once if building the datastore reference throws, in
	 * each case with whatever servers were collected.
	 */
	public static void getIceServers(Context context, GetIceServersCallback callback) {
		
		Log.d(TAG, "(webcomSDK::" + IceServersMng.class.getSimpleName()
				+ "::" + "getIceServers" + ")");
		// With a null callback no read is started at all, because nothing could receive the
		// result.
		if(callback != null) {
			// Declared final so that both listener methods can capture it. It is handed over as it
			// stands, even when an exception stops filling it part-way.
			final LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();
			try {
				// If obtaining the datastore or the child reference throws, the outer catch below
				// answers at once.
				Webcombase mIceServersBase = Datarefs.getInstance(context).getDatastore()
						.child("config")
						.child("iceServers"); 
				
				// A single-value listener fires once with the current contents, so later changes
				// to config/iceServers never reach this callback.
				mIceServersBase.addListenerForSingleValueEvent(new ValueEventListener() {
	
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						// Get Ice servers
						try {
							// A null snapshot, or one without children such as a missing node,
							// selects the built-in default list instead.
							if((dataSnapshot != null) && (dataSnapshot.hasChildren())) {
								Log.d(TAG, "(webcomSDK::" + IceServersMng.class.getSimpleName()
										+ "::" + "getIceServers" + "::" + "addListenerForSingleValueEvent" + ")" + "from server" );
								for (DataSnapshot child : dataSnapshot.getChildren()) {
									if(child != null)
									{
										// Each child value is expected to be a map holding url,
										// username and credential strings.
										Object data = child.getValue();
										try
										{
											String url = null;
											String username = null;
											String credential = null;
											// Each field is read in its own try, so a failed cast
											// leaves only that field null. Examples are a
											// non-string value, or a child that is not a map,
											// which leaves all three fields null so the entry is
											// skipped.
											try
											{
												url = (String)((Map<String, Object>)data).get("url");
											}
											catch(Exception e){}
											try
											{
												username = (String)((Map<String, Object>)data).get("username");
											}
											catch(Exception e){}
											try
											{
												credential = (String)((Map<String, Object>)data).get("credential");
											}
											catch(Exception e){}
											
			                                // For example, url "turn:x" with an empty username
			                                // falls through to the url-only branch, and the
			                                // credential is dropped.
			                                if ((url != null) && (url.length()>0) && (username != null) && (username.length()>0) && (credential != null) && (credential.length()>0)) {
			                                	Log.d(TAG, "(webcomSDK::" + IceServersMng.class.getSimpleName()
			                                			+ "::" + "getIceServers" + "::" + "addListenerForSingleValueEvent" + ")" + "from server"
			                                			+ ",url="
			                                			+ url
			                                			+ " username="
			                                			+ username
			                                			);
			                                	iceServers.add(new PeerConnection.IceServer(url, username,
			                                			credential));
			                                } else if ((url != null) && (url.length()>0)){
			                                	Log.d(TAG, "(webcomSDK::" + IceServersMng.class.getSimpleName()
			                                			+ "::" + "getIceServers" + "::" + "addListenerForSingleValueEvent" + ")" + "from server"
			                                			+ ",url="
			                                			+ url
			                                			);
			                                	iceServers.add(new PeerConnection.IceServer(url));
			                                }
										}
										catch(Exception e)
										{
											// The loop then continues with the next child, so one
											// bad entry does not stop the rest.
											e.printStackTrace();
										}
									}
				
								}
								
							}
							else
							{
								Log.d(TAG, "(webcomSDK::" + IceServersMng.class.getSimpleName()
										+ "::" + "getIceServers" + "::" + "addListenerForSingleValueEvent" + ")" + "from default config" );
								// A JSONException while parsing jumps to the catch below, which
								// still calls back with whatever was added.
								JSONObject localCallbackIceconfig = new JSONObject(
										Constants.DEFAULT_ICE_CONFIG);
								JSONArray servers = localCallbackIceconfig
										.getJSONArray("iceServers");
								for (int i = 0; i < servers.length(); i++) {
		
									JSONObject server = servers
											.getJSONObject(i);
		
									String url = null;
									String username = null;
									String credential = null;
									try
									{
										// JSONObject.getString throws when the key is absent, so a
										// missing field stays null rather than failing the whole
										// entry.
										url = server.getString("url");
									}
									catch(Exception e){}
									try
									{
										username = server.getString("username");
									}
									catch(Exception e){}
									try
									{
										credential = server.getString("credential");
									}
									catch(Exception e){}
		
									// The same rule as the datastore branch applies: all three
									// fields non-empty, else the url alone, else skipped.
									if ((url != null) && (url.length()>0) && (username != null) && (username.length()>0) && (credential != null) && (credential.length()>0)) {
		
										Log.d(TAG, "(webcomSDK::" + IceServersMng.class.getSimpleName()
	                                			+ "::" + "getIceServers" + "::" + "addListenerForSingleValueEvent" + ")" + "from default config"
	                                			+ ",url="
	                                			+ url
	                                			+ " username="
	                                			+ username
	                                			);
										iceServers.add(new PeerConnection.IceServer(url,
												username, credential));
		
									} else  if ((url != null) && (url.length()>0)){
										Log.d(TAG, "(webcomSDK::" + IceServersMng.class.getSimpleName()
	                                			+ "::" + "getIceServers" + "::" + "addListenerForSingleValueEvent" + ")" + "from default config"
	                                			+ ",url="
	                                			+ url
	                                			);
		
										iceServers.add(new PeerConnection.IceServer(url));
		
									}
		
								}
							}
							// Delivers the list whichever source it came from. The list is empty
							// when no entry had a url.
							callback.onIceServers(iceServers);	
						}
						catch(Exception e)
						{
							Log.e(TAG, "(webcomSDK::" + IceServersMng.class.getSimpleName()
									+ "::" + "getIceServers" + "::" + "addListenerForSingleValueEvent" + ")"
									+ "Exception=)"+ e);
							// An exception part-way through still delivers the servers added
							// before it.
							callback.onIceServers(iceServers);	
						}
						
					}
	
					@Override
					public void onCancelled(FirebaseError firebaseError) {
						// a refused or failed read still calls back, with no servers
						callback.onIceServers(iceServers);
					}
				});
			}
			catch(Exception e)
			{
				Log.e(TAG, "(webcomSDK::" + IceServersMng.class.getSimpleName()
						+ "::" + "getIceServers" + ")"
						+ "Exception=)"+ e);
				// The callback here runs on the calling thread before getIceServers returns.
				callback.onIceServers(iceServers);
			}
			
		}	
	}
	
	
	/**
	 * Compares two servers by uri, then password, then username, returning false at the first
	 * field that differs. Two nulls count as equal, and one null against a value counts as
	 * different. compareTo returns 0 only for identical strings, so the match is exact and
	 * case-sensitive, for example "turn:a" differs from "TURN:a".
	 */
	private static boolean iceServerAreEqual(PeerConnection.IceServer iceServer1, PeerConnection.IceServer iceServer2) {
		boolean retCode = true;
		try
		{
			if((iceServer1 == null) && (iceServer2 == null)) {
				return true;
			} else if((iceServer1 != null) && (iceServer2 == null)) {
				return false;
			} else if((iceServer1 == null) && (iceServer2 != null)) {
				return false;
			}
			 else {
					boolean sameField = false;
				 // Compare uri
				 if((iceServer1.uri == null) && (iceServer2.uri == null)) {
					 sameField = true;
				 } else if((iceServer1.uri != null) && (iceServer2.uri == null)) {
					 sameField = false;
				 } else if((iceServer1.uri == null) && (iceServer2.uri != null)) {
					 sameField = false;
				 } else {
					 if(iceServer1.uri.compareTo(iceServer2.uri) != 0)
					 {
						 sameField = false;
					 }
					 else
						 sameField = true;
				 }
				 if(!sameField) {
					 return false;
				 }
				 
				 // Reset before each field so that an earlier match cannot carry over to the next
				 // comparison.
				 sameField = false;
				 // Compare password
				 if((iceServer1.password == null) && (iceServer2.password == null)) {
					 sameField = true;
				 } else if((iceServer1.password != null) && (iceServer2.password == null)) {
					 sameField = false;
				 } else if((iceServer1.password == null) && (iceServer2.password != null)) {
					 sameField = false;
				 } else {
					 if(iceServer1.password.compareTo(iceServer2.password) != 0)
					 {
						 sameField = false;
					 }
					 else
						 sameField = true;
				 }
				 if(!sameField) {
					 return false;
				 }
				 
				 sameField = false;
				 // Compare username
				 if((iceServer1.username == null) && (iceServer2.username == null)) {
					 sameField = true;
				 } else if((iceServer1.username != null) && (iceServer2.username == null)) {
					 sameField = false;
				 } else if((iceServer1.username == null) && (iceServer2.username != null)) {
					 sameField = false;
				 } else {
					 if(iceServer1.username.compareTo(iceServer2.username) != 0)
					 {
						 sameField = false;
					 }
					 else
						 sameField = true;
				 }
				 if(!sameField) {
					 return false;
				 }
				 retCode = true;
			 }
		}
	   	catch(Exception e)
	   	{
	   		Log.e(TAG, "iceServerIsEgual[exception]=", e);
	   	}
		return retCode;
	}

}
