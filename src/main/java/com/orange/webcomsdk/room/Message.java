/*
 * Represents one chat message as sender, body text and timestamp. It is built either from explicit
 * values or from a Firebase DataSnapshot whose children are "from", "message" and "timestamp". The
 * snapshot key is not kept, and the fields cannot change after construction.
 */
package com.orange.webcomsdk.room;

import android.util.Log;

import com.firebase.client.DataSnapshot;

import java.util.Map;

public class Message {

    private static final String TAG = "Message";
	private String mFrom;          		// Expediteur
	private String mBody; 			// message
	private long mTimestamp;    // timestamp du message


	/**
	 * Assigns the values as given with no checks, so a null sender or body is accepted.
	 */
	public Message(String from, String body, long timestamp) {
        try {
            Log.d(TAG, "Message[from]=" + from + "_" + "[body]=" + body + "_" + "[timestamp]=" + timestamp);
            this.mFrom = from;
            this.mBody = body;
            this.mTimestamp = timestamp;
        }
        catch (Exception e){
            Log.e(TAG, "Message::Constructor:: exception =", e);
        }
	}

	public Message(DataSnapshot snapshot) {
		// A null snapshot throws IllegalArgumentException. Any other failure is logged, and the
		// fields not yet read keep their defaults.
		if (snapshot != null) {
			try {
				Object value = snapshot.getValue();
                // Fields are read in order inside one try, so the first failure stops the rest.
                // For example, a missing "timestamp" unboxes null and throws after mFrom and mBody
                // are set, which leaves mTimestamp at 0. If the value is not a Map, all three
                // fields keep their defaults.
                this.mFrom = (String)((Map)value).get("from");
                this.mBody = (String)((Map)value).get("message");
                this.mTimestamp = (Long)((Map)value).get("timestamp");
			} catch (Exception e) {
				Log.e(TAG, "Message[Exception]=", e);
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
            mStringBuilder.append("[From]=" + mFrom + "_");
            mStringBuilder.append("[Body]=" + mBody + "_");
            mStringBuilder.append("[Timestamp]=" + mTimestamp);
            result = mStringBuilder.toString();
        }

        catch (Exception e){
            Log.e(TAG, "Message::toString():: exception = ", e);
        }
        return result;
    }


    public String getFrom() {
        return mFrom;
    }

    public String getBody() {
        return mBody;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
