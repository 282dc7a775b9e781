/*
 * Holds one subscriber entry read from a Firebase DataSnapshot. The node key is the app instance
 * id, and optional children give the user id, a timestamp and two peerco values. There is no other
 * constructor and no setter, so the fields are set only during construction.
 */
package com.orange.webcomsdk.room;

import android.util.Log;

import com.firebase.client.DataSnapshot;

import java.util.Map;

public class Subscriber {

    private final static String TAG = "Subscriber";

    private String mSubscriberId;
    private long mTimestamp;
    private String mAppInstanceId;
    private String mPeercoId;
    private String mPeercoRef;


	public Subscriber(DataSnapshot snapshot) {
        Log.d(TAG, "(webcomSDK::Subscriber)constructor from DataSnapshot");
        // A null snapshot throws. Other read errors are logged and leave the unread fields at
        // their defaults: null for strings and 0 for the timestamp.
        if (snapshot != null) {
            try {
                // The subscriber id is not this key; it comes from the "userId" child.
                this.mAppInstanceId = snapshot.getName();
                Object value = snapshot.getValue();
                // The keys are checked in this order inside one try. An absent key is skipped, but
                // a value of the wrong type throws and stops the rest. For example, a "ts" stored
                // as a String raises ClassCastException, so the user id and both peerco fields
                // stay null. A value that is not a Map leaves only mAppInstanceId set.
                if (((Map) value).containsKey("ts")) {
                    this.mTimestamp = (Long) ((Map) value).get("ts");
                }
                if (((Map) value).containsKey("userId")) {
                    this.mSubscriberId = (String) ((Map) value).get("userId");
                }
                if (((Map) value).containsKey("peercoId")) {
                    this.mPeercoId = (String) ((Map) value).get("peercoId");
                }
                if (((Map) value).containsKey("peercoRef")) {
                    this.mPeercoRef = (String) ((Map) value).get("peercoRef");
                }
            } catch (Exception e) {
                Log.e(TAG, "Subscriber::Constructor:: exception = ", e);
            }
        } else {
            throw new IllegalArgumentException("The snapshot is null");
        }
    }

    @Override
    public String toString() {
        String result = null;
        try {
            StringBuilder mStringBuilder = new StringBuilder();
            mStringBuilder.append("[SubscriberId]=" + mSubscriberId + "_");
            mStringBuilder.append("[mTimeStamp]=" + mTimestamp + "_");
            mStringBuilder.append("[mAppInstanceId]=" + mAppInstanceId + "_");
            mStringBuilder.append("[mPeercoId]=" + mPeercoId + "_");
            mStringBuilder.append("[mPeercoRef]=" + mPeercoRef);
            result = mStringBuilder.toString();
        } catch (Exception e) {
            Log.e(TAG, "Subscriber::toString():: exception = ", e);
        }
        return result;
    }

    public String getSubscriberId() {
        return mSubscriberId;
    }

    public long getTimeStamp() {
        return mTimestamp;
    }

    public String getAppInstanceId() {
        return mAppInstanceId;
    }

    public String getPeercoId() {
        return mPeercoId;
    }

    public String getPeercoRef() {
        return mPeercoRef;
    }
}
