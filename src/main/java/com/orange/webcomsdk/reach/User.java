/*
 * Builds a read-only view of a user from a Firebase DataSnapshot. The node key becomes the user
 * id, and two optional children set the connection and reach flags, which otherwise stay false.
 */
package com.orange.webcomsdk.reach;

import android.util.Log;

import com.firebase.client.DataSnapshot;

import java.util.Map;

public class User  {

    private static final String TAG = "User";
    private String mUserId;
    private boolean mIsConnected;
    private boolean wasInsideReach;


    public User(DataSnapshot snapshot) {

        // A null snapshot throws, but read errors on a non-null one are only logged.
        if (snapshot != null) {
            try {
                this.mUserId = snapshot.getName();
                Object value = snapshot.getValue();
                if (value != null) {
                    // Only the presence of "connectedList" matters. Its value is never read, so
                    // any value under that key marks the user connected.
                    if (((Map) value).containsKey("connectedList")) {
                        this.mIsConnected = true;
                    }
                    if (((Map) value).containsKey("wasInsideReach")) {
                        // A non-Boolean value throws ClassCastException, which is caught.
                        // mIsConnected is already set by then, and wasInsideReach stays false.
                        this.wasInsideReach = (Boolean) ((Map) value).get("wasInsideReach");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "User::Constructor:: exception = ", e);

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
            mStringBuilder.append("[UserId]=" + mUserId + "_");
            mStringBuilder.append("[isConnected]=" + mIsConnected + "_");
            mStringBuilder.append("[wasInsideReach]=" + wasInsideReach);
            result = mStringBuilder.toString();
        } catch (Exception e) {
            Log.e(TAG, "User::toString():: exception =", e);
        }
        return result;
    }


    public String getUserId() {
        return mUserId;
    }


    public boolean isConnected() {
        return mIsConnected;
    }
}
