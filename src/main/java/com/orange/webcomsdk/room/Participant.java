/*
 * Describes a room participant by name, with one flag for being connected and one for having been
 * in the room. It is built from explicit values or from a Firebase DataSnapshot. Both flags
 * default to false, and nothing changes them after construction.
 */
package com.orange.webcomsdk.room;

import android.util.Log;

import com.firebase.client.DataSnapshot;

import java.util.Map;

public class Participant {

    private static final String TAG = "Participant";
    private String mName;
    private boolean mConnected = false;
    private boolean mWasInRoom = false;
    
    public Participant(String name, boolean isConnected, boolean wasInRoom){
        try {
            this.mName = name;
            this.mConnected = isConnected;
            this.mWasInRoom = wasInRoom;
        }
        catch (Exception e){
            Log.e(TAG, "Participant[::Constructor:: exception = ", e);
        }
    }
    
	/**
	 * The snapshot key is the participant name. Connection state is the value of its "connected"
	 * child, as Room writes it.
	 */
	public Participant(DataSnapshot snapshot){

        if (snapshot != null){
            try {
                Object value =  snapshot.getValue();
                this.mName = snapshot.getName();
                // Boolean.TRUE.equals yields false for a missing, null or non-Boolean child
                // instead of throwing.
                this.mConnected = Boolean.TRUE.equals(snapshot.child("connected").getValue());
                // This is read last, so a missing "wasInsideRoom" throws while unboxing null only
                // after the name and connection state are set, and mWasInRoom keeps false. A value
                // that is not a Map fails at the same point.
                this.mWasInRoom = (Boolean) ((Map) value).get("wasInsideRoom");
            }
            catch (Exception e){
                Log.e(TAG, "Participant::Constructor:: exception = ", e);
            }
        }
        else {
            throw new IllegalArgumentException("The snapshot is null");
        }
	}

    @Override
    public String toString() {
        String result = null;

        try {
            StringBuilder mStringBuilder = new StringBuilder();
            mStringBuilder.append("[Name]=" + mName + "_");
            mStringBuilder.append("[Connected]=" + mConnected+"_");
            mStringBuilder.append("[WasInRoom]=" + mWasInRoom);
            result = mStringBuilder.toString();
        }

        catch (Exception e){
            Log.e(TAG, "Participant::toString():: exception = ", e);
        }
        return result;
    }


    public String getName() {
        return mName;
    }

    public boolean isConnected() {
        return mConnected;
    }
    
    public boolean wasInRoom(){
        return mWasInRoom;
    }
}
