/*
 * Holds one invitation read from a Firebase DataSnapshot and carries it between Android components
 * as a Parcelable. The snapshot constructor fills the fields from the child map, and getVal builds
 * a map to write back under the same keys. writeToParcel and the Parcel constructor move the same
 * eight fields in one fixed order. Null strings and a null status travel through the parcel as the
 * literal text "null", and both timestamps use -1 for unset. Only the status can change after
 * construction, through setStatusInvitation.
 */
package com.orange.webcomsdk.reach;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.orange.webcomsdk.Constants;

import java.util.HashMap;
import java.util.Map;

public class Invitation implements Parcelable {

    private final static String TAG = "Invitation";
    private String mInvitationId;   // it is the Key of Invitation
    private String mFrom;
    private String mRoomId;
    /**
     * -1 marks a creation time that was missing or unreadable in the snapshot, because a failed
     * read leaves this initial value in place.
     */
    private long mTimestampCreation = -1;
    /**
     * Stays -1 when the snapshot has no "timestamp_end" key.
     */
    private long mTimestampEnd = -1;
    private String mTopic;   // String, may be null
    private Constants.StatusInvitation mStatusInvitation;
    private String mStatusInfo = null;

    // creates Invitation from DataSnapshot
    public Invitation(DataSnapshot snapshot) {

        // A null snapshot is rejected with IllegalArgumentException. Errors inside a non-null
        // snapshot are only logged, so the object may come out partly filled.
        if (snapshot != null) {
            try {
                this.mInvitationId = snapshot.getName();
                Object value = snapshot.getValue();
                // Each key is read in its own try, so a missing or mistyped value leaves only that
                // field at its default. If the value is not a Map, every cast throws and all
                // fields except mInvitationId keep their defaults.
                try {
                    this.mFrom = (String) ((Map) value).get("from");
                } catch (Exception e) {
                    Log.e(TAG, "Invitation::Constructor::getFrom() exception = ", e);
                }
                try {
                    this.mRoomId = (String) ((Map) value).get("room");
                } catch (Exception e) {
                    Log.e(TAG, "Invitation::Constructor::getRoom() exception = ", e);
                }
                try {
                    // A missing key makes get return null, and unboxing it into the long throws,
                    // so mTimestampCreation stays -1. A value stored as a non-Long number throws
                    // ClassCastException with the same result.
                    this.mTimestampCreation = (Long) ((Map) value).get("timestamp_creation");
                } catch (Exception e) {
                    Log.e(TAG, "Invitation::Constructor::mTimestampCreation() exception = ", e);
                }
                try {
                    // The containsKey guard means an absent end time keeps -1 without logging an
                    // error.
                    if (((Map) value).containsKey("timestamp_end"))
                        this.mTimestampEnd = (Long) ((Map) value).get("timestamp_end");
                } catch (Exception e) {
                    Log.e(TAG, "Invitation::Constructor::getTiemstampEnd() exception = ", e);
                }
                try {
                    this.mTopic = (String) ((Map) value).get("topic");
                } catch (Exception e) {
                    Log.e(TAG, "Invitation::Constructor::gettopic() exception = ", e);
                }
                try {
                    // Any exception while reading or converting the status leaves it null, and
                    // nothing is logged.
                    this.mStatusInvitation = Constants.StatusInvitation.fromString((String) ((Map) value).get("status"));
                } catch (Exception e) {
                    // missing or unknown status
                    this.mStatusInvitation = null;
                }
                try {
                    // The key is optional; without it mStatusInfo stays null.
                    if (((Map) value).containsKey("status_info")) {
                        this.mStatusInfo = (String) ((Map) value).get("status_info");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Invitation::Constructor::getStatusInfo() exception = ", e);
                }
            } catch (Exception e) {
                Log.e(TAG, "Invitation::Constructor::getAccepted() exception = ", e);
            }
        } else {
            throw new IllegalArgumentException("The data snapshot is null");
        }
    }

    /**
     * Must read in exactly the order writeToParcel writes: three strings, two longs, then three
     * strings. Any string equal to "null" ignoring case is read back as null, including a real
     * value spelled that way.
     */
    public Invitation(Parcel in) {
        String tmpString = in.readString();
        if (0 == (tmpString.compareToIgnoreCase("null"))) {
            mInvitationId = null;
        } else {
            mInvitationId = tmpString;
        }
        tmpString = in.readString();
        if (0 == (tmpString.compareToIgnoreCase("null"))) {
            mFrom = null;
        } else {
            mFrom = tmpString;
        }
        tmpString = in.readString();
        if (0 == (tmpString.compareToIgnoreCase("null"))) {
            mRoomId = null;
        } else {
            mRoomId = tmpString;
        }
        mTimestampCreation = in.readLong();
        mTimestampEnd = in.readLong();
        tmpString = in.readString();
        if (0 == (tmpString.compareToIgnoreCase("null"))) {
            mTopic = null;
        } else {
            mTopic = tmpString;
        }
        tmpString = in.readString();
        if (0 == (tmpString.compareToIgnoreCase("null"))) {
            mStatusInvitation = null;
        } else {
            // The status was written with toString and is rebuilt here by fromString.
            mStatusInvitation = Constants.StatusInvitation.fromString(tmpString);
        }
        tmpString = in.readString();
        if (0 == (tmpString.compareToIgnoreCase("null"))) {
            mStatusInfo = null;
        } else {
            mStatusInfo = tmpString;
        }

        Log.d(TAG, "Invitation::Constructor(Parcel) = "+toString());
    }


    @Override
    public String toString() {
        // Stays null only if building the string throws.
        String result = null;

        try {
            StringBuilder mStringBuilder = new StringBuilder();

            mStringBuilder.append("[InvitationId]=" + mInvitationId + "_");
            mStringBuilder.append("[From]=" + mFrom + "_");
            mStringBuilder.append("[RoomId]=" + mRoomId + "_");
            mStringBuilder.append("[Timestamp_Creation]=" + mTimestampCreation + "_");
            mStringBuilder.append("[Timestamp_End]=" + mTimestampEnd + "_");
            mStringBuilder.append("[topic]=" + mTopic + "_");
            mStringBuilder.append("[Status]=" + mStatusInvitation + "_");
            mStringBuilder.append("[StatusInfo]=" + mStatusInfo);
            result = mStringBuilder.toString();
        } catch (Exception e) {
            Log.e(TAG, "Invitation::toString() exception = ", e);
        }
        return result;
    }

    /**
     * Builds the child map under the keys the snapshot constructor reads. The invitation id is
     * left out because it is the node key. "timestamp_end" is always written, as -1 when unset.
     * "topic" and "status" are written only when present, and "status_info" is never written.
     */
    public Map<String, Object> getVal() {
        Map<String, Object> toSet = new HashMap<String, Object>();
        toSet.put("from", getFrom());
        toSet.put("room", getRoomId());
        toSet.put("timestamp_creation", getTimestampCreation());
        toSet.put("timestamp_end", getTimestampEnd());
        if (gettopic() != null) {
            toSet.put("topic", gettopic());
        }
        if (getStatusInvitation() != null) {
            // Stored in its text form, which is the form the snapshot constructor passes to
            // fromString.
            toSet.put("status", getStatusInvitation().toString());
        }

        return toSet;
    }

    public String getInvitationId() {
        return mInvitationId;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getRoomId() {
        return mRoomId;
    }


    public long getTimestampCreation() {
        return mTimestampCreation;
    }


    public long getTimestampEnd() {
        return mTimestampEnd;
    }


    public String gettopic() {
        return mTopic;
    }


    public Constants.StatusInvitation getStatusInvitation() {
        return mStatusInvitation;
    }

    public String getStatusInfo() {
        return mStatusInfo;
    }


    public void setStatusInvitation(Constants.StatusInvitation statusInvitation) {
        this.mStatusInvitation = statusInvitation;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Log.d(TAG, "[writeToParcel]=" + toString());
        // Every null is written as the text "null" so that each slot always holds a string, and
        // the Parcel constructor turns that text back into null.
        if (null != mInvitationId) {

            dest.writeString(mInvitationId);
        } else {
            dest.writeString("null");
        }
        if (null != mFrom) {
            dest.writeString(mFrom);
        } else {
            dest.writeString("null");
        }
        if (null != mRoomId) {
            dest.writeString(mRoomId);
        } else {
            dest.writeString("null");
        }
        // The longs sit between the third and fourth strings. Any change to this order needs the
        // same change in the Parcel constructor.
        dest.writeLong(mTimestampCreation);
        dest.writeLong(mTimestampEnd);
        if (null != mTopic) {
            dest.writeString(mTopic);
        } else {
            dest.writeString("null");
        }
        if (null != mStatusInvitation) {
            dest.writeString(mStatusInvitation.toString());
        } else {
            dest.writeString("null");
        }
        if (null != mStatusInfo) {
            dest.writeString(mStatusInfo);
        } else {
            dest.writeString("null");
        }

    }

    /**
     * Android looks up this public static field by name to rebuild Invitation objects and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<Invitation> CREATOR
            = new Parcelable.Creator<Invitation>() {
        public Invitation createFromParcel(Parcel in) {
            return new Invitation(in);
        }

        public Invitation[] newArray(int size) {
            return new Invitation[size];
        }
    };
}
