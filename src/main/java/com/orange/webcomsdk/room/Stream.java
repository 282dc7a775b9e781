/*
 * Describes one media stream published in a room: its id, who sent it, from which app instance,
 * and the action type. It can be built from explicit values or from a Firebase DataSnapshot. In
 * the snapshot case the room id comes from the snapshot's place in the tree rather than from its
 * value. The room id is the only field that can change afterwards, through setRoomId, and clone
 * gives a shallow copy.
 */
package com.orange.webcomsdk.room;

import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.orange.webcomsdk.Constants;

import java.util.Map;

public class Stream implements Cloneable {

    private static final String TAG = "Stream";

    private String mStreamId;
    private String mFrom;
    private String mAppInstanceId;
    private String mRoomId;

    private Constants.ActionType mActionType;

	/**
	 * The room id comes first in the argument list, before the stream id.
	 */
	public Stream(String roomId, String streamId, String from, String appInstanceId, Constants.ActionType actionType) {
        try {
            this.mStreamId = streamId;
            this.mFrom = from;
            this.mAppInstanceId = appInstanceId;
            this.mRoomId = roomId;
            this.mActionType = actionType;
        }
        catch (Exception e){
            Log.e(TAG, "Stream::Constructor:: exception = ", e);
        }
	}

	public Stream(DataSnapshot snapshot) {
		if (snapshot != null) {
			try {
				// The node key is the stream id.
				this.mStreamId = snapshot.getName();
				Object value = snapshot.getValue();
				// One try covers all the reads, so the first failure leaves the remaining fields
				// null. If the value is not a Map, only mStreamId is set.
				this.mFrom = (String)((Map)value).get("from");
				this.mAppInstanceId = (String)((Map)value).get("appInstanceId");
                this.mActionType = Constants.ActionType.fromString((String) ((Map) value).get("actionType"));
                // the room id is the grandparent node of the stream
                this.mRoomId = snapshot.getRef().getParent().getParent().getName();
			} catch (Exception e) {
                Log.e(TAG, "Stream::Constructor:: exception = ", e);
            }
			
		} else {
			throw new IllegalArgumentException("snapshot is null");
		}
	}

    @Override
    public String toString() {
        String result = null;

        try {
            StringBuilder mStringBuilder = new StringBuilder();
            // Object's toString adds the class name and identity hash, which tells a stream apart
            // from its clones when their fields are equal.
            mStringBuilder.append("[this]=" + super.toString() + "_");
            mStringBuilder.append("[mStreamId]=" + mStreamId + "_");
            mStringBuilder.append("[mFrom]=" + mFrom + "_");
            mStringBuilder.append("[mRoomId]=" + mRoomId + "_");
            mStringBuilder.append("[mAppInstanceId]=" + mAppInstanceId + "_");
            mStringBuilder.append("[mActionType]=" + mActionType);
            result = mStringBuilder.toString();
        } catch (Exception e) {
            Log.e(TAG, "Stream::toString():: exception = ", e);
        }

        return result;
    }

    /**
     * Replaces the room id that was derived from the snapshot path or passed to the constructor.
     */
    public void setRoomId(String mRoomId) {

        this.mRoomId = mRoomId;
    }

    public String getStreamId() {
        return mStreamId;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getAppInstanceId() {
        return mAppInstanceId;
    }

    public Constants.ActionType getActionType() {
        return mActionType;
    }

    public String getRoomId() {
        return mRoomId;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone makes a field-by-field copy. The copy shares the same String and enum
        // references, and setRoomId on the copy only rebinds the copy's own field.
        return super.clone();
    }
}
