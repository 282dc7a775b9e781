package com.orange.webcomsdk.room;

import android.content.Context;
import android.util.Log;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.firebase.client.Webcombase;
import com.orange.webcomsdk.Constants;
import com.orange.webcomsdk.Datarefs;
import com.orange.webcomsdk.Utils;
import com.orange.webcomsdk.webrtcmngr.Webrtc;
import com.orange.webcomsdk.webrtcmngr.Webrtcmng;
import com.orange.webcomsdk.webrtcmngr.localmediastream.LocalMediaStreamMng;
import com.orange.webcomsdk.webrtcmngr.view.WebrtcView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Room is a class which allow the user to interact with a room. <br />
 * User has the possibility to chat and to follow the participants of the room. <br />
 * User has the possibility to publish a stream media and subscribe to a stream (in audio/video).
 * 
 */
public class Room implements Cloneable {
	
	/**
	 * Object.clone is shallow: the copy shares the listener fields, the maps and the data
	 * reference with this room.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	private static final String TAG = "Room";
	
	/** is the reference to the room data. */
	private Webcombase mDataRef;
	private ChildEventListener mParticipantListJoinCb;
	private ChildEventListener mParticipantListLeaveCb;
	/** is the callback used to receive notification of setInstantMessage. */
	private ChildEventListener mInstantMessagesListCb;
	/** is the callback used to get the list of available medias inside the room. */
	private ChildEventListener mMediasListCb;
	private ChildEventListener mMediaListPublishedCb;
	private ChildEventListener mMediaListUnpublishedCb;
	/** is the list of published streams with their subscribers listener. */
	private ConcurrentHashMap<String, ChildEventListener> mStreams;
	/**
	 * Mute flags per stream id, kept apart from the stacks so they apply to stacks created later.
	 */
	private ConcurrentHashMap<String, MutedStream> mMutedStreams;
	/** is the list of available streams inside the room. */
	private CopyOnWriteArrayList<Stream> mAvailableStreams;
	/** is the user identity */
	private String mMe;
	/** is the room id */
	private String mRoomId;
	/** is a local context used to use System UI resources */
	private Context mContext;
	
	// PEERCO
	private ConcurrentHashMap<String, CopyOnWriteArrayList<RoomWebrtcStack>> mRoomWebrtcStacks;
	/**
	 * Closes subscribe stacks when their remote stream is removed from publishedMediaList.
	 */
	private ChildEventListener mRemoteUnpublishedCb;

	/**
	 * Internal class dedicated to manage webrtc stack created in peerco mode.<br />
	 * In Publish mode, room can publish simultaneously its media stream to many remote subscribers.
	 */
	private class RoomWebrtcStack {
		Webrtcmng.VirtualWebrtcStack mStackId = null;
		String mSubscriberId = null;
		String mPeercoId = null;
		String mPeercoRef = null;
		boolean mIsPublish = false;
		
		RoomWebrtcStack(Webrtcmng.VirtualWebrtcStack p_stackId, String p_subscriberId, boolean p_isPublish, String p_peercoId, String p_peercoRef) {
			mStackId = p_stackId;
			mSubscriberId = p_subscriberId;
			mIsPublish = p_isPublish;
			mPeercoId = p_peercoId;
			mPeercoRef = p_peercoRef;
		}
		Webrtcmng.VirtualWebrtcStack getStackId() { return mStackId; }
		String getSubscriberId() { return mSubscriberId; }
		String getPeercoId() { return mPeercoId; }
		String getPeercoRef() { return mPeercoRef; }
		boolean isPublish() { return mIsPublish; }
	};
	/**
	 * Both flags start false. An entry lives until its stream is unpublished or unsubscribed, or
	 * the room closes.
	 */
	private class MutedStream {
		
		String mStreamId = null;
		boolean isAudioMuted = false;
		boolean isVideoMuted = false;
		
		public MutedStream(String p_streamId) {
			mStreamId = p_streamId;
		}
		
		String getStreamId() {
			return mStreamId;
		}
		boolean isAudioMuted() {
			return isAudioMuted;
		}
		boolean isVideoMuted() {
			return isVideoMuted;
		}
		void setAudioMuted(boolean p_muted) {
			isAudioMuted = p_muted;
		}
		void setVideoMuted(boolean p_muted) {
			isVideoMuted = p_muted;
		}
	}
	
	/** 
	 * Interface definition for a callback to be invoked when a participant enters the room.
	 */
	public interface OnParticipantJoinCallback {		
		/**
		 * Called when a participant enters the room.
		 * 
		 * @param participant is the participant who has entered the room.
		 */
		public void onParticipantJoin(Participant participant);
	}

	/**
	 * Interface definition for a callback to be invoked when a participant has left the room.
	 */
	public interface OnParticipantLeaveCallback {
		/**
		 * Called when a participant left the room.
		 * 
		 * @param participant is the participant who has left the room.
		 */
		public void onParticipantLeave(Participant participant);
	}
	
	/**
	 * Interface definition for a callback to be invoked when a new instant message is sent in the room.<br />
	 */
	public interface OnInstantMessageCallback {
		/**
		 * Called when a new instant message is sent in the room.
		 * 
		 * @param message is the sent instant message.
		 */
		public void onInstantMessage(Message message);
	}

	/**
	 * Interface definition for a callback to be invoked when a stream is published.<br />
	 */
	public interface OnPublishedStreamCallback {
		/**
		 * Called when a stream is published.
		 * 
		 * @param stream is the stream desc
		 */
		public void onPublishedStream(Stream stream);
	}
	
	/**
	 * Interface definition for a callback to be invoked when a stream is closed.<br />
	 */
	public interface OnUnpublishedStreamCallback {
		/**
		 * Called when a stream is unpublished.
		 * 
		 * @param streamId is the unpublished stream id
		 */
		public void onUnpublishedStream(String streamId);
	}

	/**
	 * Constructor
	 * @param p_context is android context
	 * @param p_me is the user identity
	 * @param p_roomId is room identity
	 */
	public Room(Context p_context, String p_me, String p_roomId) {
		// Argument checks throw, but any failure reaching the data store is only logged. The Room
		// is still returned, mDataRef may then be null, and later calls log the resulting
		// exceptions.
		init(p_context, p_me, p_roomId);
	}

	private void init(Context p_context, String p_me, String p_roomId)
	{
		if (p_me == null || p_me.length() <= 0)
			throw new IllegalArgumentException("me is null or empty"); //$NON-NLS-1$
		if (p_roomId == null || p_roomId.length() <= 0)
			throw new IllegalArgumentException("roomId is null or empty"); //$NON-NLS-1$
		if (p_context == null)
			throw new IllegalArgumentException("context is null"); //$NON-NLS-1$
		mMe = p_me;
		mRoomId = p_roomId;
		mContext = p_context;


		Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "])" ); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// store a reference to the room
			mDataRef = Datarefs.getInstance(p_context).getRooms().child(mRoomId);
			if (mDataRef == null){
				throw new NullPointerException("cannot connect room [id]=" + mRoomId); //$NON-NLS-1$
			}
			// Other clients report a join when both flags are true. No shown code sets
			// wasInsideRoom back to false, so a later connected=false reads as a leave.
			Map<String, Object> lData = new HashMap<String, Object>();
			lData.put("connected", true);
			lData.put("wasInsideRoom", true);
			Webcombase lDataRef = mDataRef.child("participantList").child(mMe);
			lDataRef.setValue(lData);
			// The participant entry is written first and the disconnect hook is armed after it.
			// The hook only sets connected to false and leaves wasInsideRoom as it is, which is
			// exactly the state other clients' leave listeners report.
			lDataRef = mDataRef.child("participantList").child(mMe).child("connected");
			lDataRef.onDisconnect().setValue(false);

			// Initialize Firebase Listener
			initFirebaseListener();
		} catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "])" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
	private void initFirebaseListener()
	{
		try {
			// clean callbacks
			destroyFirebaseListener();
			
			// set callback to keep the list of available streams up to date
			mMediasListCb = new ChildEventListener() {
				@Override
				public void onCancelled(FirebaseError error) {}
				@Override
				public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {}
				@Override
				public void onChildMoved(DataSnapshot dataSnapshot,
						String previousChildName) {}
				@Override
				public void onChildAdded(DataSnapshot dataSnapshot,
						String previousChildName) {
					try {
						Stream stream = new Stream(dataSnapshot);
						Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::initFirebaseListener::mMediaListCb)" + "new stream available=" + stream.toString()); //$NON-NLS-1$ //$NON-NLS-2$
						// Streams missing a stream, room or app instance id are not tracked. The
						// removal handler below applies no such check.
						if (stream != null && stream.getStreamId() != null && stream.getStreamId().length() > 0 && 
							stream.getRoomId() != null && stream.getRoomId().length() > 0 &&
							stream.getAppInstanceId() != null && stream.getAppInstanceId().length() > 0
							) {
							addAvailableStream(stream);
						}
					}
					catch (Exception e){
						Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::initFirebaseListener::mMediaListCb)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				}

				@Override
				public void onChildRemoved(DataSnapshot dataSnapshot) {
					try {
						Log.d(TAG, "mMediaListCb child_removed"); //$NON-NLS-1$
						Stream stream = new Stream(dataSnapshot);
						Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::initFirebaseListener::mMediaListCb)" + "stream removed=" + stream.toString()); //$NON-NLS-1$ //$NON-NLS-2$
						removeAvailableStream(stream.getStreamId());
					}
					catch (Exception e){
						Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::initFirebaseListener::mMediaListCb)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				}
			};
			Webcombase firebaserefmedia = mDataRef.child("publishedMediaList");
			firebaserefmedia.addChildEventListener(mMediasListCb);
		} catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::initFirebaseListener)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * Returns the room identity
	 * @return the room identity
	 */
	public String getRoomId() {
		return _getRoomId();
	}
	private String _getRoomId() {
		return mRoomId;
	}
	
	public String getMe() {
		return _getMe();
	}
	private String _getMe() {
		return mMe;
	}

	
	/**
	 * <p>Set callback to catch onParticipantJoin event notification received in this room. <br />
	 *    All new participants will call onParticipantJoin notification.<br />
	 *    User has to provide an OnParticipantJoinCallback callback to do something when a new participant is inside the room. <br /></p>
	 * 
	 * <p><strong>Example</strong></p>
	 * <p><code>final Room lRoom = this;</code></p>
	 *	<p><code>OnParticipantJoinCallback lParticipantJoinCb = new OnParticipantJoinCallback() {</code></p>
	 *	<p><code>@Override</code></p>
	 *	<p><code>public void onParticipantJoin(Participant p_participant) {</code></p>
	 *	<p><code>try {</code></p>
	 *	<p><code>	//todo</code></p>
	 *	<p><code>	lRoom.sendInstantMessage("Hello, I am here:" + mMe);</code></p>
	 *	<p><code>}</code></p>
	 *	<p><code>catch (Exception e) {</code></p>
	 *	<p><code>	// do something here in case of exception</code></p>
	 *	<p><code>}</code></p>
	 *	<p><code>}</code></p>
	 *	<p><code>}</code></p>
	 *	<p><code>mRoom.setOnParticipantJoin(lParticipantJoinCb);</code></p>
	 *	
	 * 
	 * @param p_onParticipantJoinCallback is the callback which will be called with the OnParticipantJoin callback information
	 * @see OnParticipantJoinCallback
	 * @see #setOnParticipantLeave
	 */
	public void setOnParticipantJoin(OnParticipantJoinCallback p_onParticipantJoinCallback) {
		_setOnParticipantJoin(p_onParticipantJoinCallback);
	}
	private void _setOnParticipantJoin(final OnParticipantJoinCallback onParticipantJoinCallback) 
	{
		try {
			// Each setter replaces its previous listener, and passing null only detaches it. The
			// other setOn... methods follow the same rule.
			if (mParticipantListJoinCb != null) {
				mDataRef.child("participantList").removeEventListener(mParticipantListJoinCb);
				mParticipantListJoinCb = null;
			}
	    	if (onParticipantJoinCallback != null) {
				mParticipantListJoinCb = new ChildEventListener() {
					@Override
					public void onCancelled(FirebaseError error) { }
					@Override
					public void onChildRemoved(DataSnapshot dataSnapshot) { }
					@Override
					public void onChildMoved(DataSnapshot dataSnapshot,
							String previousChildName) { }
					@Override
					public void onChildAdded(DataSnapshot dataSnapshot,
							String previousChildName) {
						try {
							Participant participant = new Participant(dataSnapshot);
							// Both the added and the changed event report a join, so the callback
							// can run several times for one participant. It runs once on attach
							// for each entry already connected, and again on any change while the
							// entry stays connected.
							if (participant != null && participant.isConnected() == true && participant.wasInRoom() == true) {
								Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_setOnParticipantJoin)" + "new participant=" + participant.toString()); //$NON-NLS-1$ //$NON-NLS-2$
								onParticipantJoinCallback.onParticipantJoin(participant);
							}
						}
						catch (Exception e){
							Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_setOnParticipantJoin)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
					}
					@Override
					public void onChildChanged(DataSnapshot dataSnapshot,
							String previousChildName) {
						try {
							Participant participant = new Participant(dataSnapshot);
							if (participant != null && participant.isConnected() == true && participant.wasInRoom() == true) {
								Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_setOnParticipantJoin)" + "new participant=" + participant.toString()); //$NON-NLS-1$ //$NON-NLS-2$
								onParticipantJoinCallback.onParticipantJoin(participant);
							}
						}
						catch (Exception e){
							Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_setOnParticipantJoin)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
					}
				};
				mDataRef.child("participantList").addChildEventListener(mParticipantListJoinCb);
	    	}
		} catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_setOnParticipantJoin)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * <p>Set callback to catch onParticipantLeave event in this room. <br />
	 *    User has to provide an OnParticipantLeaveCallback callback to do something when a participant quits the room. <br /></p>
	 * 
	 * <p><strong>Example</strong></p>
	 *	<p><code>OnParticipantLeaveCallback lParticipantLeaveCb = new OnParticipantLeaveCallback() {</code></p>
	 *	<p><code>@Override</code></p>
	 *	<p><code>public void onParticipantLeave(Participant p_participant) {</code></p>
	 *	<p><code>// todo: when a participant left the room</code></p>
	 *	<p><code>try {</code></p>
	 *	<p><code>// todo</code></p>
	 *	<p><code>}</code></p>
	 *	<p><code>catch (Exception e) {</code></p>
	 *	<p><code>// do something here in case of exception</code></p>
	 *	<p><code>}</code></p>
	 *	<p><code>}</code></p>
	 *	<p><code>}</code></p>
	 *	<p><code>mRoom.setOnParticipantLeave(lParticipantLeaveCb);</code></p>
	 *
	 * @param p_onParticipantLeaveCallback is the callback which will be called with the OnParticipantLeave callback information
	 * @see OnParticipantLeaveCallback
	 * @see #setOnParticipantJoin
	 */
	public void setOnParticipantLeave(OnParticipantLeaveCallback p_onParticipantLeaveCallback) {
		_setOnParticipantLeave(p_onParticipantLeaveCallback);
	}
	private void _setOnParticipantLeave(final OnParticipantLeaveCallback onParticipantLeaveCallback) 
	{
		try {
			if (mParticipantListLeaveCb != null) {
				mDataRef.child("participantList").removeEventListener(mParticipantListLeaveCb);
				mParticipantListLeaveCb = null;
			}
	    	if (onParticipantLeaveCallback != null) {
				mParticipantListLeaveCb = new ChildEventListener() {
					@Override public void onCancelled(FirebaseError error) { }
					@Override public void onChildRemoved(DataSnapshot dataSnapshot) { }
					@Override public void onChildMoved(DataSnapshot dataSnapshot,
							String previousChildName) { }
					@Override
					public void onChildAdded(DataSnapshot dataSnapshot,
							String previousChildName) { }
					@Override
					public void onChildChanged(DataSnapshot dataSnapshot,
							String previousChildName) {
						try {
							Participant participant = new Participant(dataSnapshot);
							// Only a change to connected=false counts as a leave. Removing the
							// participant entry outright reports nothing.
							if (participant != null && participant.isConnected() == false && participant.wasInRoom() == true) {
								Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_setOnParticipantLeave)" + "participant left=" + participant.toString()); //$NON-NLS-1$ //$NON-NLS-2$
								onParticipantLeaveCallback.onParticipantLeave(participant);
							}
						}
						catch (Exception e){
							Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_setOnParticipantLeave)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
					}
				};
				mDataRef.child("participantList").addChildEventListener(mParticipantListLeaveCb);
	    	}
		} catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_setOnParticipantLeave)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * Send a message to all participants inside the room.
	 * 
	 * @param p_message is the message to send to all participants
	 */

	public void sendInstantMessage(String p_message) {
		_sendInstantMessage(p_message);
	}
	private void _sendInstantMessage(String p_message) 
	{
		try {
			Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::sendInstantMessage)" + "message=" + p_message); //$NON-NLS-1$ //$NON-NLS-2$
			Map<String, Object> lData = new HashMap<String, Object>();
			lData.put("from", mMe);
			lData.put("message", p_message);
			// The timestamp is filled in by the server on write, not taken from the device clock.
			lData.put("timestamp", ServerValue.TIMESTAMP);
			// push() creates a new unique child key, so each message is a separate entry and two
			// sends never overwrite each other.
			Webcombase lDataRef = mDataRef.child("instantMessageList").push(); 
			lDataRef.setValue(lData);
		} catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::sendInstantMessage)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * <p>Set callback to catch onInstantMessage event received in this room.<br />
	 *    User has to provide an OnInstantMessageCallback callback to do something when it has a new instant message inside the room. </p>
	 * 
	 * <p><strong>Example</strong></p>
	 *	<p><code>final Room lRoom = this;</code></p>
	 *	<p><code>OnInstantMessageCallback lInstantMsgCb = new OnInstantMessageCallback() {</code></p>
	 *	<p><code>@Override</code></p>
	 *	<p><code>public void onInstantMessage(Message p_message) {</code></p>
	 *	<p><code>// todo: when an instant message is received</code></p>
	 *	<p><code>try {</code></p>
	 *	<p><code>// todo</code></p>
	 *	<p><code>lRoom.sendInstantMessage("You sent this message:'" + p_message.getMessage() + "'");</code></p>
	 *	<p><code>}</code></p>
	 *	<p><code>catch (Exception e) {</code></p>
	 *	<p><code>	// do something here in case of exception</code></p>
	 *	<p><code>}</code></p>
	 *	<p><code>}</code></p>
	 *	<p><code>};</code></p>
	 *	<p><code>mRoom.setOnInstantMessage(lInstantMsgCb);</code></p>
	 * 
	 * @param p_onInstantMessageCallback is the callback which will be called with the OnInstantMessage callback information
	 * @see OnInstantMessageCallback
	 */
	public void setOnInstantMessage(OnInstantMessageCallback p_onInstantMessageCallback) {
		_setOnInstantMessage(p_onInstantMessageCallback);
	}
	private void _setOnInstantMessage(final OnInstantMessageCallback onInstantMessageCallback) 
	{
		try {
			if (mInstantMessagesListCb != null) {
				mDataRef.child("instantMessageList").removeEventListener(mInstantMessagesListCb);
				mInstantMessagesListCb = null;
			}
	    	if (onInstantMessageCallback != null) {
	    		mInstantMessagesListCb = new ChildEventListener() {
	    			@Override public void onCancelled(FirebaseError error) { }
	    			@Override public void onChildRemoved(DataSnapshot dataSnapshot) { }
	    			@Override public void onChildMoved(DataSnapshot dataSnapshot,
	    					String previousChildName) { }
	    			@Override public void onChildChanged(DataSnapshot dataSnapshot,
	    					String previousChildName) { }
	    			@Override
	    			public void onChildAdded(DataSnapshot dataSnapshot,
	    					String previousChildName) {
	    				try {
	    					// Fires for every message already stored when the listener attaches,
	    					// then for each new one.
	    					Message message = new Message(dataSnapshot);
	    					Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_setOnInstantMessage)" + "new message received=" + message.toString()); //$NON-NLS-1$ //$NON-NLS-2$
	    					onInstantMessageCallback.onInstantMessage(message);
	    				}
	    				catch (Exception e){
	    					Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_setOnInstantMessage)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    				}
	    			}
	    		};
	    		mDataRef.child("instantMessageList").addChildEventListener(mInstantMessagesListCb);
	    	}
		} catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_setOnInstantMessage)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
	
	public void publishStream(String p_streamId, WebrtcView p_localVid, Constants.ActionType p_actionType) {
		_publishStream(p_streamId, p_localVid, p_actionType);
	}
	private void _publishStream(String p_streamId, WebrtcView p_localVid, Constants.ActionType p_actionType) 
	{
		// sanity
		if (p_streamId == null || p_streamId.length() <= 0)
			throw new IllegalArgumentException("(webcomSDK::Room[" + getRoomId() + "]::publishStream)" + "stream id is not valid"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		try {
			// A null action type throws here from toString(). The exception is caught and logged,
			// and nothing is published.
			Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::publishStream)" + "stream id=" + p_streamId + ",actionType=" + p_actionType.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Webcombase localDataRef = mDataRef.child("publishedMediaList").child(p_streamId);
			final Webcombase remoteDataRef = localDataRef.child("subscribersList");

			LocalMediaStreamMng.initLocalStream(mContext, null);

			// Local preview is bound only for AUDIO_VIDEO or VIDEO, so an audio-only publish never
			// uses the view.
			if (p_localVid != null && p_actionType != null && ((p_actionType == Constants.ActionType.AUDIO_VIDEO) || (p_actionType == Constants.ActionType.VIDEO)))
				LocalMediaStreamMng.connectLocalVideo(mContext, p_localVid);
			
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("from", mMe);
			data.put("appInstanceId", Utils.appInstanceId());
			data.put("actionType", p_actionType.toString()); 
			localDataRef.setValue(data);
			// If this client loses its connection, the published entry is removed. Subscribers see
			// that removal as an unpublish.
			localDataRef.onDisconnect().removeValue();
			
			final String streamId = p_streamId;
			final Constants.ActionType actionType = p_actionType;
			ChildEventListener subscribersListCb = new ChildEventListener() {
				@Override public void onCancelled(FirebaseError error) { }
				@Override public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) { }
				@Override public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) { }
				@Override
				public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
					try {
						final Subscriber subscriber = new Subscriber(dataSnapshot);
						if (subscriber != null) {
							Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::publishStream)" + "stream id=" + streamId + " | new subscriber=" + subscriber.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							
							// peerco section
							if (mRoomWebrtcStacks == null){
								mRoomWebrtcStacks = new ConcurrentHashMap<String, CopyOnWriteArrayList<RoomWebrtcStack>>();
							}
							// Publisher stacks live under streamId + "_pub" and subscriber stacks
							// under streamId + "_sub". Stream "abc" uses "abc_pub" when published
							// here and "abc_sub" when subscribed to. The "_pub" list gets one
							// stack per subscriber.
							if (mRoomWebrtcStacks.containsKey(streamId + "_pub") == false) {
								mRoomWebrtcStacks.put(streamId + "_pub", new CopyOnWriteArrayList<RoomWebrtcStack>());
							}
							boolean isAudioMute = false;
							boolean isVideoMute = false;
							// Mute flags set before a subscriber arrives are handed to the new
							// stack, so late subscribers start with the same audio and video
							// state.
							if (mMutedStreams != null && mMutedStreams.containsKey(streamId) && mMutedStreams.get(streamId) != null){
								isAudioMute = mMutedStreams.get(streamId).isAudioMuted();
								isVideoMute = mMutedStreams.get(streamId).isVideoMuted();
							}
							// true marks this stack as the publishing side. The peerco id and ref
							// come from the entry the subscriber wrote in subscribeToStream.
							Webrtcmng.VirtualWebrtcStack lStackId = Webrtcmng.createWebrtc(mContext, null, subscriber.getAppInstanceId(), 
									new Webrtc.WebrtcCloseCallback() {
								@Override public void onClose() {
									Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::publishStream)" + "stream id=" + streamId + " | subscriber=" + subscriber.getSubscriberId() + " disconnected"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
								}
							}, true, actionType, subscriber.getPeercoId(), subscriber.getPeercoRef(), isAudioMute, isVideoMute);
							RoomWebrtcStack lRoomWebrtcStack = new RoomWebrtcStack(lStackId, subscriber.getSubscriberId(), true, subscriber.getPeercoId(), subscriber.getPeercoRef());
							mRoomWebrtcStacks.get(streamId + "_pub").add(lRoomWebrtcStack);
						}
					}
					catch (Exception e){
						Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::publishStream)" + "stream id=" + streamId + " | subscribersListCb.onChildAdded)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}
				}
				@Override 
				public void onChildRemoved(DataSnapshot dataSnapshot) {
					try {
						Subscriber subscriber = new Subscriber(dataSnapshot);
						if (subscriber != null && subscriber.getSubscriberId() != null) {
							Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::publishStream)" + "stream id=" + streamId + ",subscriber=" + subscriber.getSubscriberId() + " has quit"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$ //$NON-NLS-4$
	
							// peerco section
							if (mRoomWebrtcStacks != null && mRoomWebrtcStacks.containsKey(streamId + "_pub")) {
					    		// The list is copy-on-write, so removing inside this loop is
					    		// allowed and the loop continues over its snapshot. Subscriber ids
					    		// are matched ignoring case.
					    		for (RoomWebrtcStack lRoomWebrtcStack : mRoomWebrtcStacks.get(streamId + "_pub")) {
					    			// close corresponding webrtc stack
					    			if (lRoomWebrtcStack.getSubscriberId().compareToIgnoreCase(subscriber.getSubscriberId()) == 0) {
					    				Webrtcmng.closeWebrtc(lRoomWebrtcStack.getStackId(), true, null);
										mRoomWebrtcStacks.get(streamId + "_pub").remove(lRoomWebrtcStack);
					    			}
					    		}
							}
						}
					}
					catch (Exception e){
						Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::publishStream)" + "stream id=" + streamId + " | subscribersListCb.onChildRemoved)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}
				}
			};
			if (mStreams == null){
				mStreams = new ConcurrentHashMap<String, ChildEventListener>();
			}
			// mStreams is also the set of streams published by this object. subscribeToStream
			// checks it to detect self-preview, and close() unpublishes every key.
			mStreams.put(streamId, subscribersListCb);
			remoteDataRef.addChildEventListener(subscribersListCb);
		} catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::publishStream)" + "stream id=" + p_streamId + ",exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}
	
	/**
	 * Set callback to catch onPublishedStream event in this room.<br />
	 * <br />
	 * User has to provide an OnPublishedStreamCallback callback to do something when it received a new published stream. <br />
	 * <br />
	 * <p><strong>Example</strong></p>
	 *	<p><code>final Room lRoom = this;</code></p>
	 *	<p><code>mOnPublishedStreamCb = new OnPublishedStreamCallback() {</code></p>
	 *	<p><code>	public void onPublishedStream(Stream p_stream) {</code></p>
	 *	<p><code>		if(USE_SUBSCRIBE_WITH_NEW_VIEW) {</code></p>
	 *	<p><code>			NotificationViewGroup.add(p_stream.getStreamId(), "");</code></p>
	 *	<p><code>		}</code></p>
	 *	<p><code>		// automatically subscribe to remote stream with a local preview container</code></p>
	 *	<p><code>		if(USE_SUBSCRIBE_WITH_LOCAL_VIEW) {</code></p>
	 *	<p><code>			try {</code></p>
	 *	<p><code>				// user has to provide what kind of view he needs (WebrtcSurfaceRenderView or WebrtcTextureView)</code></p>
	 *	<p><code>				WebrtcTextureView lRemoteVid = NotificationViewGroup.getWebrtcTextureView(mContext, "");</code></p>
	 *	<p><code>				// subscribe to this stream</code></p>
	 *	<p><code>				if (lRemoteVid != null &&  p_stream != null &&  p_stream.getRoomId() != null) {</code></p>
	 *	<p><code>					lRoom.subscribeToStream(p_stream, lRemoteVid);</code></p>
	 *	<p><code>				}</code></p>
	 *	<p><code>			}</code></p>
	 *	<p><code>			catch (Exception e) {</code></p>
	 *	<p><code>			// do something here in case of exception</code></p>
	 *	<p><code>			}</code></p>
	 *	<p><code>		}</code></p>
	 *	<p><code>	}</code></p>
	 *	<p><code>};</code></p>
	 *	<p><code>mRoom1.setOnPublishedStream(mOnPublishedStreamCb);</code></p>
	 * 
	 * @param p_onPublishedStreamCallback is the callback which will be called with the onPublishedStream callback information
	 * @see OnPublishedStreamCallback
	 * @see #setOnUnPublishedStream(OnUnpublishedStreamCallback)
	 */
	public void setOnPublishedStream(OnPublishedStreamCallback p_onPublishedStreamCallback) {
		_setOnPublishedStream(p_onPublishedStreamCallback);
	}
	private void _setOnPublishedStream(final OnPublishedStreamCallback onPublishedStreamCallback) 
	{
		try {
			if (mMediaListPublishedCb != null) {
				mDataRef.child("publishedMediaList").removeEventListener(mMediaListPublishedCb);
				mMediaListPublishedCb = null;
			}
	    	if (onPublishedStreamCallback != null) {
	    		mMediaListPublishedCb = new ChildEventListener() {
	    			@Override public void onCancelled(FirebaseError error) {}
					@Override public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) { }
	    			@Override public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) { }
	    			@Override
	    			public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) { 
	    				try {
		    				Stream stream = new Stream(dataSnapshot);
							if (stream != null && stream.getStreamId() != null && stream.getStreamId().length() > 0 && 
									stream.getRoomId() != null && stream.getRoomId().length() > 0 &&
									stream.getAppInstanceId() != null && stream.getAppInstanceId().length() > 0
									) {
								// Uses the same validity filter as the available-streams list, so
								// callers get only streams that would also appear there.
								onPublishedStreamCallback.onPublishedStream(stream);
							}	    				
	    				}
	    				catch (Exception e){
	    					Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_setOnPublishedStream)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    				}
	    			}
					@Override public void onChildRemoved(DataSnapshot dataSnapshot) { }
	    		};
	    		mDataRef.child("publishedMediaList").addChildEventListener(mMediaListPublishedCb);
	    	}
		} catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_setOnPublishedStream)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
	
	/**
	 * Stop stream published. <br />
	 * <br />
	 * 
	 * <p><strong>Example</strong></p>
	 * <p><code>mRoom1.unPublishStream(mMyStream.getStreamId());</code></p>
	 * 
	 * @param p_streamId is publish stream identifier
	 * @see #publishStream(String, WebrtcView, Constants.ActionType)
	 * @see #setOnUnPublishedStream(OnUnpublishedStreamCallback)
	 * @see #setOnPublishedStream(OnPublishedStreamCallback)
	 */
	public void unPublishStream(String p_streamId) {
		_unPublishStream(p_streamId, null);
	}
	
	/**
	 * Stop stream published. <br />
	 * <br />
	 * The provided callback allow the user to receive an event when the stream is really closed.
	 * This callback is useful to recycle the local web views used to preview the local stream
	 * to use it with another stream.<br />
	 * <br />
	 * <p><strong>Example</strong></p>
	 * <p><code>mRoom1.unPublishStream(mMyStream.getStreamId(), new WebrtcCloseCallback() {</code></p>
	 * <p><code>@Override</code></p>
	 * <p><code>public void onClose() {</code></p>
	 * <p><code>MainActivity.this.runOnUiThread(new Runnable() {</code></p>
	 * <p><code>@Override</code></p>
	 * <p><code>public void run() {</code></p>
	 * <p><code>// when you remove the local web view, you can reuse it to broadcast an other stream</code></p>
	 * <p><code>localVideoContainer.removeAllViews();</code></p>
	 * <p><code>mBroadcastStreams.remove(mMyStream.getStreamId());</code></p>
	 * <p><code>theNextOutgoingStream = mBroadcastStreams.remove(mMyStream.getStreamId());</code></p>
	 * <p><code>WebrtcTextureView localRoomVid = (WebrtcTextureView)findViewById(R.id.local_video);</code></p>
	 * <p><code>if (localRoomVid != null)</code></p>
	 * <p><code>localVideoContainer.addView(localRoomVid);</code></p>
	 * <p><code>else</code></p>
	 * <p><code>Toast.makeText(getApplicationContext(), "localRoomVid is null", Toast.LENGTH_SHORT).show();</code></p>
	 * <p><code>}</code></p>
	 * <p><code>});</code></p>
	 * <p><code>}</code></p>
	 * <p><code>});</code></p>
	 * 
	 * @param p_streamId is publish stream identifier
	 * @param p_webrtcCloseCallback is the callback
	 * @see #publishStream(String, WebrtcView, Constants.ActionType)
	 * @see #setOnUnPublishedStream(OnUnpublishedStreamCallback)
	 * @see #setOnPublishedStream(OnPublishedStreamCallback)
	 */
	public void unPublishStream(String p_streamId, Webrtc.WebrtcCloseCallback p_webrtcCloseCallback) {
		_unPublishStream(p_streamId, p_webrtcCloseCallback);
	}
	private void _unPublishStream(String p_streamId, final Webrtc.WebrtcCloseCallback webrtcCloseCallback)
	{
		// sanity
		if (p_streamId == null || p_streamId.length() <= 0)
			throw new IllegalArgumentException("(webcomSDK::Room[" + getRoomId() + "]::unPublishStream)" + "stream id is not valid"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		try {
			Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::unPublishStream)" + "stream id=" + p_streamId); //$NON-NLS-1$ //$NON-NLS-2$
			Webcombase localDataRef = mDataRef.child("publishedMediaList").child(p_streamId);
			// Removing the node fires onChildRemoved on every publishedMediaList listener, here
			// and on other clients. That is how subscribers learn the stream is gone.
			localDataRef.removeValue();
			Webcombase remoteDataRef = localDataRef.child("subscribersList");
			if (mStreams != null && mStreams.containsKey(p_streamId)) {
				remoteDataRef.removeEventListener(mStreams.get(p_streamId));
				mStreams.remove(p_streamId);
			}
			if (mMutedStreams != null && mMutedStreams.containsKey(p_streamId)) {
				mMutedStreams.remove(p_streamId);
			}
			// peerco section
			// The caller's callback runs once, in one of three cases: when the last publish stack
			// finishes closing, at once when there are no publish stacks, or from the catch when
			// anything throws. The key is dropped at once; the closes empty the list taken from it.
			final CopyOnWriteArrayList<RoomWebrtcStack> lPubStacks = mRoomWebrtcStacks != null ? mRoomWebrtcStacks.remove(p_streamId + "_pub") : null;
			if (lPubStacks != null && lPubStacks.isEmpty() == false) {
	    		for (final RoomWebrtcStack lRoomWebrtcStack : lPubStacks) {
	    			// close corresponding webrtc stack
	    			Webrtcmng.closeWebrtc(lRoomWebrtcStack.getStackId(), true, new Webrtc.WebrtcCloseCallback() {
						@Override
						public void onClose() {
				    		// reset peerco variables
							synchronized (lPubStacks) {
								if (lPubStacks.remove(lRoomWebrtcStack) && lPubStacks.isEmpty() == true && webrtcCloseCallback != null){
									webrtcCloseCallback.onClose();
								}
							}
						}
					});
	    		}
			}
			else {
				if (webrtcCloseCallback != null) {
					webrtcCloseCallback.onClose();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::unPublishStream)" + "stream id=" + p_streamId + "| exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			if (webrtcCloseCallback != null) {
				webrtcCloseCallback.onClose();
			}
		}
	}
	
	/**
	 * Set callback to catch onUnPublishedStream event in this room.<br />
	 * <br />
	 * User has to provide an OnUnpublishedStreamCallback callback to do something when it received an unpublished stream. <br />
	 * <br />
	 * <p><strong>Example</strong></p>
	 * <p><code>final Room lRoom = this;</code></p>
	 * <p><code>mOnUnPublishedStreamCb = new OnUnpublishedStreamCallback() {</code></p>
	 * <p><code>public void onUnpublishedStream(String p_streamId) {</code></p>
	 * <p><code>lRoom.unSubscribeFromStream(p_streamId);</code></p>
	 * <p><code>NotificationViewGroup.remove(p_streamId);</code></p>
	 * <p><code>}</code></p>
	 * <p><code>};</code></p>
	 * 
	 * @param p_onUnPublishedStreamCallback is the callback which will be called with the onUnPublishedStream callback information
	 * @see OnPublishedStreamCallback
	 * @see #setOnPublishedStream(OnPublishedStreamCallback)
	 */
	public void setOnUnPublishedStream(OnUnpublishedStreamCallback p_onUnPublishedStreamCallback) {
		_setOnUnPublishedStream(p_onUnPublishedStreamCallback);
	}
	private void _setOnUnPublishedStream(final OnUnpublishedStreamCallback onUnpublishedStreamCallback) {
		try {
			if (mMediaListUnpublishedCb != null) {
				mDataRef.child("publishedMediaList").removeEventListener(mMediaListUnpublishedCb);
				mMediaListUnpublishedCb = null;
			}
	    	if (onUnpublishedStreamCallback != null) {
	    		mMediaListUnpublishedCb = new ChildEventListener() {
	    			@Override public void onCancelled(FirebaseError error) {}
					@Override public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) { }
	    			@Override public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) { }
	    			@Override public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) { }
	    			@Override
					public void onChildRemoved(DataSnapshot dataSnapshot) { 
	    				try {
		    				Stream stream = new Stream(dataSnapshot);
							// Fires for every removed stream, including ones this client
							// published, with no id check.
							onUnpublishedStreamCallback.onUnpublishedStream(stream.getStreamId());
	    				}
	    				catch (Exception e) {
	    					Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_setOnUnPublishedStream)" + "Exception=" + e);
	    				}
	    			}
	    		};
	    		mDataRef.child("publishedMediaList").addChildEventListener(mMediaListUnpublishedCb);
	    	}
		} catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_setOnUnPublishedStream)" + "Exception=" + e);
		}
	}
		
	/**
	 * Subscribe to a published stream.<br />
	 * <br />
	 * 
	 * <p><strong>Example</strong></p>
	 * <p><code>String streamId = main_room.subscribeToStream(stream, remoteVid);</code></p>
	 * 
	 * @param p_stream is the stream description
	 * @param p_remoteVid is the view used to render the remote stream
	 * @return the stream id
	 * @see #unSubscribeFromStream(String)
	 * @see #setOnUnPublishedStream(OnUnpublishedStreamCallback)
	 * @see #setOnPublishedStream(OnPublishedStreamCallback)
	 */
	public String subscribeToStream(final Stream p_stream, WebrtcView p_remoteVid)
	{
		return _subscribeToStream(p_stream, p_remoteVid);
	}
	private String _subscribeToStream(final Stream p_stream, WebrtcView p_remoteVid)
	{
		// sanity
		if (p_stream == null || p_stream.getStreamId() == null || p_stream.getStreamId().length() <= 0)
			throw new IllegalArgumentException("(webcomSDK::Room[" + getRoomId() + "]::subscribeToStream)" + "stream is not valid"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			
		String streamId = null;
		try {
			Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::subscribeToStream)" + "stream id=" + p_stream.getStreamId()); //$NON-NLS-1$ //$NON-NLS-2$
			
			// test if user is trying to subscribe with the same stream id and provide a remote webview
			if (mStreams != null && mStreams.containsKey(p_stream.getStreamId()) && p_remoteVid != null) {
				LocalMediaStreamMng.connectLocalVideo(mContext, p_remoteVid);
				return p_stream.getStreamId();
			}
			else {			
				Webcombase localDataRef = mDataRef.child("publishedMediaList").child(p_stream.getStreamId());
				Webcombase remoteDataRef = localDataRef.child("subscribersList");

				// retrieve subscriber peerco id and peerco ref
				String lPeercoId = null;
				String lPeercoRef = null;
				
				if (mRoomWebrtcStacks == null) {
					mRoomWebrtcStacks = new ConcurrentHashMap<String, CopyOnWriteArrayList<RoomWebrtcStack>>();
				}
				// The first subscription to a stream creates its "_sub" list. Later subscriptions
				// reuse the peerco id of the first stack, so all subscribe stacks for one stream
				// share it. peercoRef is still new on every call.
				if (mRoomWebrtcStacks.containsKey(p_stream.getStreamId() + "_sub") == false) {
					mRoomWebrtcStacks.put(p_stream.getStreamId() + "_sub", new CopyOnWriteArrayList<RoomWebrtcStack>());
				}
				else {
					// reuse same information about peerco id and peerco ref from the first subscription...
					if (mRoomWebrtcStacks.get(p_stream.getStreamId() + "_sub") != null
						&& mRoomWebrtcStacks.get(p_stream.getStreamId() + "_sub").get(0) != null
						&& mRoomWebrtcStacks.get(p_stream.getStreamId() + "_sub").get(0).getPeercoId() != null) {
						lPeercoId = mRoomWebrtcStacks.get(p_stream.getStreamId() + "_sub").get(0).getPeercoId();
					}
				}
				lPeercoRef = Datarefs.getInstance(mContext).getWebrtc().push().getName(); // new path in webrtc node
				if (lPeercoId == null) { // first use
					// The fresh push id is unique, so subscriptions made in the same second get calls of their own.
					lPeercoId = lPeercoRef;
				}

				Map<String, Object> data = new HashMap<String, Object>();
				// firebase timestamp
				data.put("ts", ServerValue.TIMESTAMP);
				data.put("userId", mMe);
				data.put("peercoId", lPeercoId);
				data.put("peercoRef", lPeercoRef);

				// The entry is keyed by this app instance id. The publisher's subscribersList
				// listener turns it into a new publish stack, using the peercoId and peercoRef
				// written here.
				remoteDataRef.child(Utils.appInstanceId()).setValue(data);

				boolean isAudioMute = false;
				boolean isVideoMute = false;
				if (mMutedStreams != null && mMutedStreams.containsKey(p_stream.getStreamId()) && mMutedStreams.get(p_stream.getStreamId()) != null){
					isAudioMute = mMutedStreams.get(p_stream.getStreamId()).isAudioMuted();
					isVideoMute = mMutedStreams.get(p_stream.getStreamId()).isVideoMuted();
				}

				Webrtcmng.VirtualWebrtcStack lStackId = Webrtcmng.createWebrtc(mContext, p_remoteVid, p_stream.getAppInstanceId(), 
						new Webrtc.WebrtcCloseCallback() {
					@Override
					public void onClose() {
						Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::subscribeToStream[" + p_stream.getStreamId() + "] Disconnected"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}, false, p_stream.getActionType(), lPeercoId, lPeercoRef, isAudioMute, isVideoMute);

				// close the subscribed webrtc stacks when the remote stream is unpublished
				if (mRemoteUnpublishedCb == null){
					mRemoteUnpublishedCb = new ChildEventListener() {
						@Override public void onCancelled(FirebaseError error) {}
						@Override public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {}
						@Override public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {}
						@Override public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {}
						@Override
						public void onChildRemoved(DataSnapshot dataSnapshot) {
							// Any removed stream closes every subscribe stack for that id and
							// drops its "_sub" key, so a later subscribe starts with a fresh
							// peerco id.
							Stream stream = new Stream(dataSnapshot);
							try {
								if (stream != null && stream.getStreamId() != null && mRoomWebrtcStacks != null && mRoomWebrtcStacks.containsKey(stream.getStreamId() + "_sub")) {
									for (RoomWebrtcStack lRoomWebrtcStack : mRoomWebrtcStacks.get(stream.getStreamId() + "_sub")) {
										Webrtcmng.closeWebrtc(lRoomWebrtcStack.getStackId(), false, null);
									}
									mRoomWebrtcStacks.remove(stream.getStreamId() + "_sub");
								}
							}
							catch (Exception e) {
								Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::subscribeToStream[" + p_stream.getStreamId() + "]::mRemoteUnpublishedtCb::onChildRemoved)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
						}
					};
					Webcombase firebaserefmedia = mDataRef.child("publishedMediaList");
					firebaserefmedia.addChildEventListener(mRemoteUnpublishedCb);
				}

				// peerco section
				RoomWebrtcStack lRoomWebrtcStack = new RoomWebrtcStack(lStackId, null, false, lPeercoId, lPeercoRef);

				mRoomWebrtcStacks.get(p_stream.getStreamId() + "_sub").add(lRoomWebrtcStack);

				// set stream id for return
				streamId = p_stream.getStreamId();
			}
		} catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::subscribeToStream[" + "stream id=" + p_stream.getStreamId() + "])" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		// null when the subscribe threw; the exception has already been logged.
		return streamId;
	}

	/**
	 * Unsubscribe from a published stream.
	 * 
	 * @param p_streamId is not allowed to be null in current version.
	 */
	public void unSubscribeFromStream(String p_streamId)
	{
		_unSubscribeFromStream(p_streamId);
	}
	private void _unSubscribeFromStream(String p_streamId)
	{
		// sanity
		if (p_streamId == null || p_streamId.length() <= 0)
			throw new IllegalArgumentException("(webcomSDK::Room[" + getRoomId() + "]::unSubscribeFromStream)" + "stream is not valid"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		try {
			Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::unSubscribeFromStream)" + "stream id=" + p_streamId); //$NON-NLS-1$ //$NON-NLS-2$
		
			Webcombase localDataRef = mDataRef.child("publishedMediaList").child(p_streamId);
			Webcombase remoteDataRef = localDataRef.child("subscribersList");
			remoteDataRef.child(Utils.appInstanceId()).removeValue();
			
			if (mMutedStreams != null && mMutedStreams.containsKey(p_streamId)) {
				mMutedStreams.remove(p_streamId);
			}

			// peerco section
			if (mRoomWebrtcStacks != null && mRoomWebrtcStacks.containsKey(p_streamId + "_sub")) {
	    		// Closes every subscribe stack for the stream, however many subscribeToStream
	    		// calls created them.
	    		for (RoomWebrtcStack lRoomWebrtcStack : mRoomWebrtcStacks.get(p_streamId + "_sub")) {
	    			// close corresponding subscribe webrtc stack
	    			Webrtcmng.closeWebrtc(lRoomWebrtcStack.getStackId(), false, null);
	    		}
				mRoomWebrtcStacks.remove(p_streamId + "_sub");
			}
		} catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::unSubscribeFromStream)" + "stream id=" + p_streamId + ")" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * Returns the list of published streams. <br />
	 * 
	 * <p><strong>Example</strong></p>
	 * <p><code>CopyOnWriteArrayList<Stream> availableStreams = mRoom1.getAvailableStreams();</code></p>
	 * 
	 * @return the list of available stream
	 * @see #publishStream(String, WebrtcView, Constants.ActionType)
	 * @see #subscribeToStream(Stream, WebrtcView)
	 * @see #setOnPublishedStream(OnPublishedStreamCallback)
	 */
	public CopyOnWriteArrayList<Stream> getAvailableStreams()
	{
		return _getAvailableStreams();
	}
	/**
	 * Returns null until the first stream is added, and an empty list after close().
	 */
	private synchronized CopyOnWriteArrayList<Stream> _getAvailableStreams()
	{
		return mAvailableStreams;
	}
	
	/**
	 * Return stream which correspond to the provided id.
	 * 
	 * <p><strong>Example</strong></p>
	 * <p><code>// Get the remote stream to subscribe</code></p>
	 * <p><code>Stream lRemoteStream = mRoom1.getAvailableStream(lRemoteStreamId);</code></p>
	 * 
	 * @return the available stream with this id, or null if none
	 * @see #publishStream(String, WebrtcView, Constants.ActionType)
	 * @see #subscribeToStream(Stream, WebrtcView)
	 * @see #setOnPublishedStream(OnPublishedStreamCallback)
	 */
	public Stream getAvailableStream(String p_streamId)
	{
		return _getAvailableStream(p_streamId);
	}
	private synchronized Stream _getAvailableStream(String p_streamId)
	{
		Stream foundStream = null;
		if (mAvailableStreams != null && p_streamId != null && p_streamId.length() > 0) {
			for (Stream stream : mAvailableStreams) {
				// Ids are compared ignoring case, and the first match wins.
				if (stream.getStreamId() != null && stream.getStreamId().compareToIgnoreCase(p_streamId) == 0) {
					foundStream = stream;
					break;
				}
			}
		}
		return foundStream;
	}
	private synchronized void addAvailableStream(Stream p_stream) {
		try {
			if (p_stream != null && p_stream.getStreamId() != null) {
				// Removing any entry with the same id first, ignoring case, keeps at most one
				// Stream per id: the latest snapshot.
				removeAvailableStream(p_stream.getStreamId());
				if (mAvailableStreams == null) {
					mAvailableStreams = new CopyOnWriteArrayList<Stream>();
				}
				mAvailableStreams.add(p_stream);
			}
		} catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::addAvailableStream)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
	private synchronized void removeAvailableStream(Stream p_stream) {
		try {
			if (p_stream != null && mAvailableStreams != null) {
				// List.remove matches by Stream.equals.
				mAvailableStreams.remove(p_stream);
			}
		} catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::removeAvailableStream)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}		
	}
	private synchronized void removeAvailableStream(String p_streamId) {
		try {
			if (mAvailableStreams != null && p_streamId != null && p_streamId.length() > 0) {
				for (Stream stream : mAvailableStreams) {
					if (stream.getStreamId() != null && stream.getStreamId().compareToIgnoreCase(p_streamId) == 0) {
						// Calling the other synchronized overload is allowed because the same
						// thread already holds the lock.
						removeAvailableStream(stream);
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::removeAvailableStream)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}		
	}
	private synchronized void removeAllAvailableStreams() {
		// A new list replaces the old one, so a list already returned by getAvailableStreams keeps
		// its old contents.
		mAvailableStreams = new CopyOnWriteArrayList<Stream>();
	}

	/**
	 * Mute audio on the specified streamId.<br />
	 * <br />
	 * <strong>Remarks</strong>:
	 * <ul>
	 * <li>Use this method after a call to either the {@link #subscribeToStream(Stream, WebrtcView)} or {@link #publishStream(String, WebrtcView, Constants.ActionType)} method</li>
	 * <li>The audio will be muted until you call {@link #unmuteAudioStream(String)}</li>
	 * <li>This method will not delete the communication channels with receivers, but just mute the audio</li>
	 * </ul>
	 * <br />
	 * <p><strong>Example</strong></p>
	 * <p><code>mRoom1.muteAudioStream(mStream.getStreamId());</code></p>
	 * 
	 * @param p_streamId is the stream identifier
	 * @see #unmuteAudioStream
	 */
	public void muteAudioStream(String p_streamId) {
		_muteAudioStream(p_streamId);
	}
	private void _muteAudioStream(String p_streamId){
		try {
			Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_muteAudioStream)" + "stream id=" + p_streamId); //$NON-NLS-1$ //$NON-NLS-2$
			
			if (p_streamId == null || p_streamId.isEmpty()) {
				Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_muteAudioStream)" + "stream id is null or empty"); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}

			if (mMutedStreams == null){
				mMutedStreams = new ConcurrentHashMap<String, MutedStream>();
			}

			// Mute state is recorded even when no stack exists yet, so stacks created later start
			// muted.
			if (!mMutedStreams.containsKey(p_streamId)){
				MutedStream lMutedStream = new MutedStream(p_streamId);
				lMutedStream.setAudioMuted(true);
				mMutedStreams.put(p_streamId, lMutedStream);
			} else {
				MutedStream lMutedStream = mMutedStreams.get(p_streamId);
				lMutedStream.setAudioMuted(true);
			}
			
			if (mRoomWebrtcStacks != null) {
				// Publish stacks take precedence. When an id is both published and subscribed
				// here, only the publish stacks are changed.
				if(mRoomWebrtcStacks.containsKey(p_streamId + "_pub") && mRoomWebrtcStacks.get(p_streamId + "_pub") != null && mRoomWebrtcStacks.get(p_streamId + "_pub").size() > 0) {
					for (RoomWebrtcStack lRoomWebrtcStack : mRoomWebrtcStacks.get(p_streamId + "_pub")) {
						if (lRoomWebrtcStack.getStackId() != null)
							Webrtcmng._muteAudioWebrtcStack(lRoomWebrtcStack.getStackId());
					}
				}
				else if(mRoomWebrtcStacks.containsKey(p_streamId + "_sub") && mRoomWebrtcStacks.get(p_streamId + "_sub") != null && mRoomWebrtcStacks.get(p_streamId + "_sub").size() > 0) {
					for (RoomWebrtcStack lRoomWebrtcStack : mRoomWebrtcStacks.get(p_streamId + "_sub")) {
						if (lRoomWebrtcStack.getStackId() != null)
							Webrtcmng._muteAudioWebrtcStack(lRoomWebrtcStack.getStackId());
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_muteAudioStream)" + "stream id=" + p_streamId + ")" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
	
	/**
	 * Unmute audio on the specified streamId. <br />
	 * <br />
	 * <strong>Remarks</strong>:
	 * <ul>
	 * <li>Use this method after a call to either the {@link #subscribeToStream(Stream, WebrtcView)} or {@link #publishStream(String, WebrtcView, Constants.ActionType)} method</li>
	 * <li>This method will not delete the communication channels,it will just unmute peer audio</li>
	 * </ul>
	 * <br />
	 * <p><strong>Example</strong></p>
	 * <p><code>mRoom1.unmuteAudioStream(mStream.getStreamId());</code></p>
	 * 
	 * @param p_streamId is publish stream identifier
	 * @see #muteAudioStream
	 */
	public void unmuteAudioStream(String p_streamId) {
		_unmuteAudioStream(p_streamId);
	}
	private void _unmuteAudioStream(String p_streamId) {
		try {
			Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_unmuteAudioStream)" + "stream id=" + p_streamId); //$NON-NLS-1$ //$NON-NLS-2$
	
			if(p_streamId == null || p_streamId.isEmpty()) {
				Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_unmuteAudioStream)" + "stream id is null or empty"); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			
			// Unmute never creates an entry. With no entry, the stacks are still unmuted but
			// nothing is recorded.
			if (mMutedStreams != null && mMutedStreams.containsKey(p_streamId) && mMutedStreams.get(p_streamId) != null){
				MutedStream lMutedStream = mMutedStreams.get(p_streamId);
				lMutedStream.setAudioMuted(false);
			}

			if (mRoomWebrtcStacks != null){
				if(mRoomWebrtcStacks.containsKey(p_streamId + "_pub") && mRoomWebrtcStacks.get(p_streamId + "_pub") != null && mRoomWebrtcStacks.get(p_streamId + "_pub").size() > 0) {
					for (RoomWebrtcStack lRoomWebrtcStack : mRoomWebrtcStacks.get(p_streamId + "_pub")) {
						if (lRoomWebrtcStack.getStackId() != null)
							Webrtcmng._unmuteAudioWebrtcStack(lRoomWebrtcStack.getStackId());
					}
				}
				else if(mRoomWebrtcStacks.containsKey(p_streamId + "_sub") && mRoomWebrtcStacks.get(p_streamId + "_sub") != null && mRoomWebrtcStacks.get(p_streamId + "_sub").size() > 0) {
					for (RoomWebrtcStack lRoomWebrtcStack : mRoomWebrtcStacks.get(p_streamId + "_sub")) {
						if (lRoomWebrtcStack.getStackId() != null)
							Webrtcmng._unmuteAudioWebrtcStack(lRoomWebrtcStack.getStackId());
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_unmuteAudioStream)" + "stream id=" + p_streamId + ")" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
	
	/**
	 * Disable stream video. <br />
	 * <br />
	 * <strong>Remarks</strong>:
	 * <ul>
	 * <li>Use this method after a call to either the {@link #subscribeToStream(Stream, WebrtcView)} or {@link #publishStream(String, WebrtcView, Constants.ActionType)} method</li>
	 * <li>This method will not delete the communication channels with receivers, just deactivates the video.</li>
	 * </ul>
	 * <br />
	 * <p><strong>Example</strong></p>
	 * <p><code>mRoom1.muteVideoStream(mStream.getStreamId());</code></p>
	 * 
	 * @param p_streamId is publish stream identifier
	 * @see #unmuteVideoStream
	 */
	public void muteVideoStream(String p_streamId) {
		_muteVideoStream(p_streamId);
	}
	private void _muteVideoStream(String p_streamId){
		try {
			Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_muteVideoStream)" + "stream id=" + p_streamId); //$NON-NLS-1$ //$NON-NLS-2$

			if (p_streamId == null || p_streamId.isEmpty()) {
				Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_muteVideoStream)" + "stream id is null or empty"); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			
			if (mMutedStreams == null){
				mMutedStreams = new ConcurrentHashMap<String, MutedStream>();
			}
				
			// Audio and video flags are independent fields of the same entry, so muting video
			// keeps the audio flag as it was.
			if (!mMutedStreams.containsKey(p_streamId)){
				MutedStream lMutedStream = new MutedStream(p_streamId);
				lMutedStream.setVideoMuted(true);
				mMutedStreams.put(p_streamId, lMutedStream);
			} else {
				MutedStream lMutedStream = mMutedStreams.get(p_streamId);
				lMutedStream.setVideoMuted(true);
			}
			
			if (mRoomWebrtcStacks != null){
				if(mRoomWebrtcStacks.containsKey(p_streamId + "_pub") && mRoomWebrtcStacks.get(p_streamId + "_pub") != null && mRoomWebrtcStacks.get(p_streamId + "_pub").size() > 0) {
					for (RoomWebrtcStack lRoomWebrtcStack : mRoomWebrtcStacks.get(p_streamId + "_pub")) {
						if (lRoomWebrtcStack.getStackId() != null)
							Webrtcmng._muteVideoWebrtcStack(lRoomWebrtcStack.getStackId());
					}
				}
				else if(mRoomWebrtcStacks.containsKey(p_streamId + "_sub") && mRoomWebrtcStacks.get(p_streamId + "_sub") != null && mRoomWebrtcStacks.get(p_streamId + "_sub").size() > 0) {
					for (RoomWebrtcStack lRoomWebrtcStack : mRoomWebrtcStacks.get(p_streamId + "_sub")) {
						if (lRoomWebrtcStack.getStackId() != null)
							Webrtcmng._muteVideoWebrtcStack(lRoomWebrtcStack.getStackId());
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_muteVideoStream)" + "stream id=" + p_streamId + ")" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
	
	/**
	 * Enable stream video. <br />
	 * <br />
	 * <strong>Remarks</strong>:
	 * <ul>
	 * <li>Use this method after a call to either the {@link #subscribeToStream(Stream, WebrtcView)} or {@link #publishStream(String, WebrtcView, Constants.ActionType)} method</li>
	 * <li>This method will not delete the communication channels,it will just activates the video.</li>
	 * </ul>
	 * <br />
	 * <p><strong>Example</strong></p>
	 * <p><code>mRoom1.unmuteVideoStream(mStream.getStreamId());</code></p>
	 * 
	 * @param p_streamId is publish stream identifier
	 * @see #muteVideoStream
	 */
	public void unmuteVideoStream(String p_streamId){
		_unmuteVideoStream(p_streamId);
	}
	private void _unmuteVideoStream(String p_streamId){
		try {
			Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_unmuteVideoStream)" + "stream id=" + p_streamId); //$NON-NLS-1$ //$NON-NLS-2$
			
			if(p_streamId == null || p_streamId.isEmpty()) {
				Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_unmuteVideoStream)" + "stream id is null or empty"); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			
			if (mMutedStreams != null && mMutedStreams.containsKey(p_streamId) && mMutedStreams.get(p_streamId) != null){
				MutedStream lMutedStream = mMutedStreams.get(p_streamId);
				lMutedStream.setVideoMuted(false);
			}

			if (mRoomWebrtcStacks != null){
				if(mRoomWebrtcStacks.containsKey(p_streamId + "_pub") && mRoomWebrtcStacks.get(p_streamId + "_pub") != null && mRoomWebrtcStacks.get(p_streamId + "_pub").size() > 0) {
					for (RoomWebrtcStack lRoomWebrtcStack : mRoomWebrtcStacks.get(p_streamId + "_pub")) {
						if (lRoomWebrtcStack.getStackId() != null)
							Webrtcmng._unmuteVideoWebrtcStack(lRoomWebrtcStack.getStackId());
					}
				}
				else if(mRoomWebrtcStacks.containsKey(p_streamId + "_sub") && mRoomWebrtcStacks.get(p_streamId + "_sub") != null && mRoomWebrtcStacks.get(p_streamId + "_sub").size() > 0) {
					for (RoomWebrtcStack lRoomWebrtcStack : mRoomWebrtcStacks.get(p_streamId + "_sub")) {
						if (lRoomWebrtcStack.getStackId() != null)
							Webrtcmng._unmuteVideoWebrtcStack(lRoomWebrtcStack.getStackId());
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::_unmuteVideoStream)" + "stream id=" + p_streamId + ")" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
	
	private void destroyFirebaseListener()
	{
		try {
			// Removes only the room-level listeners. The per-stream subscribersList listeners in
			// mStreams and mRemoteUnpublishedCb are detached in unPublishStream and close.
			if (mDataRef != null){
				if (mInstantMessagesListCb != null) {
					mDataRef.child("instantMessageList").removeEventListener(mInstantMessagesListCb);
			    	mInstantMessagesListCb = null;
				}
				if (mParticipantListJoinCb != null){
		    		mDataRef.child("participantList").removeEventListener(mParticipantListJoinCb);
		    		mParticipantListJoinCb = null;
				}
				if (mParticipantListLeaveCb != null){
		    		mDataRef.child("participantList").removeEventListener(mParticipantListLeaveCb);
		    		mParticipantListLeaveCb = null;
				}    	
				
				if (mMediasListCb != null) {
					mDataRef.child("publishedMediaList").removeEventListener(mMediasListCb);
					mMediasListCb = null;
				}
				if (mMediaListPublishedCb != null) {
					mDataRef.child("publishedMediaList").removeEventListener(mMediaListPublishedCb);
					mMediaListPublishedCb = null;
				}
				if (mMediaListUnpublishedCb != null) {
					mDataRef.child("publishedMediaList").removeEventListener(mMediaListUnpublishedCb);
					mMediaListUnpublishedCb = null;
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::destroyFirebaseListener)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Close room communications.<br />
	 * <br />
	 * 
	 * <p><strong>Example</strong></p>
	 * <p><code>this.mRoom1.close(true);</code></p>
	 *
	 * @param p_updateRoomStatusToClose (true or false). When true, the room status is set to closed.
	 */
	public void close(boolean p_updateRoomStatusToClose) {
		_close(p_updateRoomStatusToClose);
	}
	private void _close(boolean p_updateRoomStatusToClose)
	{
		try {
			Log.d(TAG, "(webcomSDK::Room[" + getRoomId() + "]::close)"); //$NON-NLS-1$ //$NON-NLS-2$
			
			Webcombase localDataRef = mDataRef.child("participantList").child(mMe);
			Webcombase remoteDataRef = localDataRef.child("connected");
			// Setting connected to false triggers other clients' leave listeners, just as the
			// disconnect hook set in init does.
			remoteDataRef.setValue(false);
		
			// unpublish all stream published
			if (mStreams != null) {
				// unPublishStream removes entries from mStreams during this loop, and
				// ConcurrentHashMap iteration tolerates that.
				for (Map.Entry<String, ChildEventListener> stream : mStreams.entrySet()) {
					unPublishStream(stream.getKey());
				}
			}
			// Cleared after the unpublish loop, because unPublishStream also removes entries from
			// this map.
			mMutedStreams = null;
			
			// free firebase listener
			destroyFirebaseListener();
			
			// mark the room as closed
			if (p_updateRoomStatusToClose == true){
				localDataRef = mDataRef.child("commonDataList").child("status");
				localDataRef.setValue(Constants.StatusRoom.CLOSE);
			}
	    	
			if (mRemoteUnpublishedCb != null){
	    		mDataRef.child("publishedMediaList").removeEventListener(mRemoteUnpublishedCb);
	    		mRemoteUnpublishedCb = null;
			}
			
			// PEERCO CLOSURE ---------------
			if (mRoomWebrtcStacks != null) {
				// Stacks left here are subscribe stacks plus any publish stacks whose key
				// unPublishStream did not clear. isPublish selects the close mode.
				for (Map.Entry<String, CopyOnWriteArrayList<RoomWebrtcStack>> lRoomWebrtcStackList : mRoomWebrtcStacks.entrySet()) {
		    		for (RoomWebrtcStack lRoomWebrtcStack : lRoomWebrtcStackList.getValue()) {
		    			if (lRoomWebrtcStack.isPublish() == true) {
			    			// close corresponding publish webrtc stack
			    			Webrtcmng.closeWebrtc(lRoomWebrtcStack.getStackId(), true, null);
		    			} else {
			    			// close corresponding subscribe webrtc stack
				    		Webrtcmng.closeWebrtc(lRoomWebrtcStack.getStackId(), false, null);
		    			}
		    		}
				}
				// Replaced with an empty map rather than null, so the field stays non-null for
				// later calls on this object.
				mRoomWebrtcStacks = new ConcurrentHashMap<String, CopyOnWriteArrayList<RoomWebrtcStack>>();
			}
			// --------------------- PEERCO CLOSURE
			
			// reset available streams
			removeAllAvailableStreams();
		}
		catch (Exception e) {
			Log.e(TAG, "(webcomSDK::Room[" + getRoomId() + "]::close)" + "Exception=" + e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
