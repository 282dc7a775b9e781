/*
 * Tracks the local user's presence and room invitations in a realtime database tree. The
 * constructor registers this app instance under userList/<me>/connectedList and sets it to be
 * removed on disconnect; isConnected and isRegistered read that tree once. Outgoing invitations
 * are pushed under invitationList/<guest>, kept in mOutgoingInvites by room and guest, and watched
 * until their status child changes, which fires the caller's InviteToRoomCallback and drops the
 * entry. Incoming invitations arrive through a listener on invitationList/<me>, can be rejected
 * automatically by a Handler timeout, and are reported again through onRoomInviteChangedCb when
 * their status changes. archiveMyInvitations moves finished invitations into
 * invitationListHistory, and close removes listeners, pending timeouts and the device node.
 */
package com.orange.webcomsdk.reach;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;
import com.firebase.client.Webcombase;
import com.orange.webcomsdk.Constants;
import com.orange.webcomsdk.Datarefs;
import com.orange.webcomsdk.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This SDK allow user to invite other peer in a room <BR/>
 *    In addition, is provides informations on all user which are connected and registered <BR/>
 *
 */
public class Reach implements Cloneable {
  private static final String TAG = "Reach";

  /**
   * Root for the userList, invitationList and invitationListHistory children. It stays null if
   * Datarefs gives no reference; _init then only logs, and every later method fails inside its own
   * try block and logs.
   */
  private Webcombase mReachDataRef;
  /**
   * Root of the rooms tree; each room id holds commonDataList (status, owner) and participantList.
   */
  private Webcombase mRoomDataRef;
  /**
   * Non-empty user id, checked in _init; it is the key under both userList and invitationList.
   */
  private String mMe;

  /**
   * Delay in milliseconds passed to Handler.postDelayed for the automatic reject. -1 means off,
   * and only values above 1 schedule a reject, so a value of 1 also does nothing.
   */
  private int automaticRejectTimeOut = -1;
  /**
   * Written as status_info on an automatic reject; null means no status_info is written.
   */
  private String automaticRejectReason = null;
  /**
   * The listeners on invitationList/<me> and userList are kept so that a replacing setter or
   * destroyFirebaseListener can detach exactly the instance that was added.
   */
  private ChildEventListener mNewInviteCb;
  private ChildEventListener mUserAddedCb;
  private ChildEventListener mUserChangedCb;
  private ChildEventListener mUserRemovedCb;
  /**
   * The application callback itself, not a database listener; it is read each time an incoming
   * invitation's status changes, so it can be set before or after setOnNewRoomInvitation.
   */
  private OnRoomInvitationChangedCallback onRoomInviteChangedCb;
  private ChildEventListener mTimeoutOnNewInviteOrInviteChangedCb = null;
  /**
   * Created on the first scheduled timeout, on the thread that delivers the invitation event;
   * destroyFirebaseListener clears its pending runnables and sets it back to null.
   */
  private Handler mTimeoutHandler = null;

  /**
   * Room id to guest id to holder. Created on the first invite; a guest's entry leaves when its
   * status change is reported or when the invitation is cancelled, which frees the slot for a new
   * invite.
   */
  private ConcurrentHashMap<String, ConcurrentHashMap<String, OutgoingInvitationHolder>> mOutgoingInvites;
  /**
   * Invitation id to the holder of its pending auto-reject runnable; created on the first ONGOING
   * invitation received.
   */
  private ConcurrentHashMap<String, IncomingInvitationHolder> mIncomingInvites;
  /**
   * Node userList/<me>/connectedList/<appInstanceId>. It stays null until initMe builds it, so
   * _setConnectedStatus and destroyMe do nothing before that.
   */
  private Webcombase mDeviceId = null;

  /**
   * Holds an invitation sent to a guest, its dataref, its change listener and its callback
   *
   */
  private class OutgoingInvitationHolder {
    /**
     * One holder per invited guest. The dataref is the pushed invitation node, and the listener is
     * kept so a repeat invite or a cancel can detach it before the invitation is dropped.
     */
    String mGuest = null;
    Webcombase mInviteDataref = null;
    ChildEventListener mInviteChangeCb = null;
    InviteToRoomCallback mInviteToRoomCallback = null;

    /**
     * The listener and InviteToRoomCallback are set through the setters afterwards, before the
     * holder is put into mOutgoingInvites.
     */
    OutgoingInvitationHolder(String p_guest, Webcombase p_inviteDataref)
    {
      mGuest = p_guest;
      mInviteDataref = p_inviteDataref;

    }

    String getGuest()
    {
      return mGuest;
    }

    Webcombase getInviteDataref()
    {
      return mInviteDataref;
    }

    void setInviteChangeCb(ChildEventListener p_InviteChangeCb)
    {
      mInviteChangeCb = p_InviteChangeCb;
    }

    void setInviteToRoomCallback(InviteToRoomCallback p_InviteToRoomCallback)
    {
      mInviteToRoomCallback = p_InviteToRoomCallback;
    }

    ChildEventListener getInviteChangeCb()
    {
      return mInviteChangeCb;
    }

    InviteToRoomCallback getInviteToRoomCallback()
    {
      return mInviteToRoomCallback;
    }
  }

  /**
   * Holds the automatic reject runnable of a received invitation
   *
   */
  private class  IncomingInvitationHolder {
    /**
     * Null when no timeout was set when the invitation arrived; callers check for null before
     * removeCallbacks.
     */
    Runnable mRunnable;

    void setTimeoutRunnable(Runnable p_runnable){
      mRunnable = p_runnable;
    }

    Runnable getTimeoutRunnable(){
      return mRunnable;
    }
  }

  /**
   * The IllegalArgumentException for an empty id is thrown before the try, so it reaches the
   * constructor's caller. Connection failures are only logged, which leaves the object built but
   * with null data references.
   */
  private void _init(final Context p_context, final String p_me) {
    if (p_me == null || p_me.length() <= 0) {
      throw new IllegalArgumentException("me is null or empty");
    }

    mMe = p_me;
    try {
      Log.d(TAG, "(webcomSDK::_Reach[" + mMe + "]");
      mReachDataRef = Datarefs.getInstance(p_context).getReach();
      mRoomDataRef = Datarefs.getInstance(p_context).getRooms();

      // Both roots are needed: presence and invitations use the reach root, room status and
      // participants use the rooms root.
      if (mReachDataRef != null && mRoomDataRef != null) {
        initMe();
      } else {
        // Thrown only to reach the catch below, so a missing reference is logged and the device is
        // never registered.
        throw new NullPointerException("Cannot connect to server");
      }
    } catch (Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_Reach)Exception=" + e);
    }
  }

  /**
   * Publishes this app instance as a connected device of mMe, with a description of the platform,
   * system properties and environment, and marks the user as having used reach.
   */
  private void initMe() {
    try {
      Log.d(TAG, "(webcomSDK::Reach[" + mMe + "]::initMe)");
      mDeviceId = mReachDataRef.child("userList")
          .child(mMe)
          .child("connectedList")
          .child(Utils.appInstanceId());

      // The server-side removal is queued before the writes, so that a connection lost right after
      // them still deletes the device node and isConnected stops reporting true.
      mDeviceId.onDisconnect().removeValue();
      mDeviceId.child("status").setValue(Constants.StatusDevice.CONNECTED.toString());

      mDeviceId.child("description").child("appInstanceId").setValue(Utils.appInstanceId());

      // Each build field is written only when present; SDK_INT is stored as a string, like the
      // other values.
      if(android.os.Build.VERSION.CODENAME != null)
        mDeviceId.child("description").child("android").child("os").child("Build").child("Version").child("CODENAME").setValue(android.os.Build.VERSION.CODENAME);

      if(android.os.Build.VERSION.INCREMENTAL != null)
        mDeviceId.child("description").child("android").child("os").child("Build").child("Version").child("INCREMENTAL").setValue(android.os.Build.VERSION.INCREMENTAL);

      if(android.os.Build.VERSION.RELEASE != null)
        mDeviceId.child("description").child("android").child("os").child("Build").child("Version").child("RELEASE").setValue(android.os.Build.VERSION.RELEASE);

      if(android.os.Build.VERSION.SDK_INT > 0)
        mDeviceId.child("description").child("android").child("os").child("Build").child("Version").child("SDK_INT").setValue(String.valueOf(android.os.Build.VERSION.SDK_INT));

      // The system properties and environment are uploaded on a separate thread so the constructor
      // does not wait for them. Each key passes through Utils.escapeChildPath before it is used as
      // a child name, since such names may hold characters a child path cannot take.
      new Thread(new Runnable() {
        public void run() {
          Properties p = System.getProperties();
          Enumeration enuProp = p.propertyNames();

          while (enuProp.hasMoreElements()) {
            String propertyName = (String) enuProp.nextElement();
            String propertyValue = p.getProperty(propertyName);

            // Keys or values that are null are skipped, since they cannot be written.
            if(propertyName != null && propertyValue != null)
              mDeviceId.child("description").child("android").child("System").child("Properties").child(Utils.escapeChildPath(propertyName)).setValue(propertyValue);
          }

          Map map = System.getenv();
          Set keys = map.keySet();
          Iterator iterator = keys.iterator();
          while (iterator.hasNext()) {
            String key = (String) iterator.next();
            String value = (String) map.get(key);

            if(key != null && value != null)
              mDeviceId.child("description").child("android").child("System").child("Environment").child(Utils.escapeChildPath(key)).setValue(value);
          }
        }
      }).start();

      // This is the flag _isRegistered reads. Only the device node has an on-disconnect removal,
      // so the flag remains after the user leaves and the user still counts as registered.
      mReachDataRef.child("userList")
          .child(mMe).child("wasInsideReach").setValue(true);

    } catch (Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::initMe)Exception=" + e);
    }
  }

  public void isConnected(final String p_userId,
                          final IsConnectedCallback p_isConnectedCallback) {
    _isConnected(p_userId, p_isConnectedCallback);
  }

  /**
   * Reads userList/<id>/connectedList once; any stored value (at least one device node) gives
   * true, absence gives false. With a null id or callback nothing is read and the callback is
   * never called; a cancelled read also calls nothing.
   */
  private void _isConnected(final String p_userId,
                            final IsConnectedCallback p_isConnectedCallback) {
    Log.d(TAG, "(webcomSDK::Reach[" + mMe + "]::_isConnected)userId=" + p_userId);

    try {
      if (p_userId != null && p_isConnectedCallback != null) {
        ValueEventListener mOnUserConnectedCb = new ValueEventListener() {
          @Override
          public void onDataChange(final DataSnapshot snapshot) {
            if (snapshot != null && snapshot.getValue() != null) {
              p_isConnectedCallback.isConnected(true);
            } else {
              p_isConnectedCallback.isConnected(false);
            }
          }

          @Override
          public void onCancelled(final FirebaseError error) {
          }
        };

        mReachDataRef
            .child("userList")
            .child(p_userId)
            .child("connectedList")
            .addListenerForSingleValueEvent(mOnUserConnectedCb);
      }
    } catch (Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_isConnected)Exception=" + e);
    }
  }

  public void isRegistered(final String p_userId,
                           final IsRegisteredCallback p_isRegisteredCallback) {
    _isRegistered(p_userId, p_isRegisteredCallback);
  }

  /**
   * Reads userList/<id>/wasInsideReach once. Any stored value counts as registered and only
   * absence gives false. A null id or callback, or a cancelled read, leaves the callback uncalled.
   */
  private void _isRegistered(final String p_userId,
                             final IsRegisteredCallback p_isRegisteredCallback) {
    Log.d(TAG, "(webcomSDK::Reach[" + mMe + "]::_isRegistered)userId=" + p_userId);

    try {
      if (p_userId != null && p_isRegisteredCallback != null) {
        ValueEventListener mOnUserRegisteredCb = new ValueEventListener() {
          @Override
          public void onDataChange(final DataSnapshot snapshot) {
            if (snapshot != null && snapshot.getValue() != null) {
              p_isRegisteredCallback.isRegistered(true);
            } else {
              p_isRegisteredCallback.isRegistered(false);
            }
          }

          @Override
          public void onCancelled(final FirebaseError error) {
          }
        };

        mReachDataRef
            .child("userList")
            .child(p_userId)
            .child("wasInsideReach")
            .addListenerForSingleValueEvent(mOnUserRegisteredCb);
      }
    } catch (Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_isRegistered)Exception=" + e);
    }
  }

  public String getMe() {
    return mMe;
  }

  public void setConnectedStatus(final Constants.StatusDevice p_statusDevice) {
    _setConnectedStatus(p_statusDevice);
  }

  /**
   * Writes the status child of this device's node. Before initMe has set mDeviceId nothing is
   * written, and a null status throws in the log line and is caught, so nothing is written then
   * either.
   */
  private void _setConnectedStatus(final Constants.StatusDevice p_statusDevice) {
    try {
      Log.d(TAG, "(webcomSDK::Reach[" + mMe + "]::_setConnectedStatus)statusDevice=" + p_statusDevice.toString());
        if (mDeviceId != null)
          mDeviceId.child("status").setValue(p_statusDevice.toString());
    } catch (Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_setConnectedStatus)Exception=" + e);
    }
  }

  public void setOnUserAdded(final OnUserAddedCallback p_onUserAddedCallback) {
    _setOnUserAdded(p_onUserAddedCallback);
  }

  /**
   * Replaces any earlier user-added listener; passing null only removes it. A child listener also
   * gets onChildAdded for every user already under userList when attached, so the callback first
   * sees all existing users and then new ones.
   */
  private void _setOnUserAdded(final OnUserAddedCallback p_onUserCallback) {
    try {
      if (mUserAddedCb != null) {
        mReachDataRef.child("userList").removeEventListener(mUserAddedCb);
        mUserAddedCb = null;
      }

      if (p_onUserCallback != null) {
        mUserAddedCb = new ChildEventListener() {
          @Override
          public void onChildAdded(final DataSnapshot snapshot,
              final String previousChildName) {
            try {
              // A snapshot that User cannot parse is logged and skipped, and the listener stays
              // attached for later users.
              User mUser = new User(snapshot);
              Log.d(TAG, "(webcomSDK::Reach[" + mMe + "]::_setOnUserAdded)new user added=" + mUser.toString());
              p_onUserCallback.onUserAdded(mUser);
            } catch (Exception e) {
              Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_setOnUserAdded)Exception=" + e);
            }
          }

          @Override
          public void onChildChanged(final DataSnapshot snapshot,
              final String previousChildName) {
          }

          @Override
          public void onChildRemoved(final DataSnapshot snapshot) {
          }

          @Override
          public void onChildMoved(final DataSnapshot snapshot,
              final String previousChildName) {
          }

          @Override
          public void onCancelled(final FirebaseError error) {
          }
        };

        mReachDataRef.child("userList").addChildEventListener(mUserAddedCb);
      }
    } catch (Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_setOnUserAdded)Exception=" + e);
    }
  }

  public void setOnUserChanged(final OnUserChangedCallback p_onUserChangedCallback) {
    _setOnUserChanged(p_onUserChangedCallback);
  }

  /**
   * Same replace-then-attach pattern. onChildChanged fires when anything below a user changes, for
   * example a device status write or a device joining connectedList.
   */
  private void _setOnUserChanged(final OnUserChangedCallback p_onUserCallback) {
    try {
      if (mUserChangedCb != null) {
        mReachDataRef.child("userList").removeEventListener(mUserChangedCb);
        mUserChangedCb = null;
      }

      if (p_onUserCallback != null) {
        mUserChangedCb = new ChildEventListener() {
          @Override
          public void onChildAdded(final DataSnapshot snapshot,
              final String previousChildName) {
          }

          @Override
          public void onChildChanged(final DataSnapshot snapshot,
              final String previousChildName) {
            try {
              User mUser = new User(snapshot);
              Log.d(TAG, "(webcomSDK::Reach[" + mMe + "]::_setOnUserChanged)user changed=" + mUser.toString());
              p_onUserCallback.onUserChanged(mUser);
            } catch (Exception e) {
              Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_setOnUserChanged)Exception=" + e);
            }
          }

          @Override
          public void onChildRemoved(final DataSnapshot snapshot) {
          }

          @Override
          public void onChildMoved(final DataSnapshot snapshot,
              final String previousChildName) {
          }

          @Override
          public void onCancelled(final FirebaseError error) {
          }
        };

        mReachDataRef.child("userList").addChildEventListener(mUserChangedCb);
      }
    } catch (Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_setOnUserChanged)Exception=" + e);
    }
  }

  public void setOnUserRemoved(final OnUserRemovedCallback p_onUserRemovedCallback) {
    _setOnUserRemoved(p_onUserRemovedCallback);
  }

  /**
   * Same replace-then-attach pattern. Removing a device node does not delete the user, because
   * wasInsideReach stays under it, so this fires only when a whole userList/<id> node is deleted.
   */
  private void _setOnUserRemoved(final OnUserRemovedCallback p_onUserRemovalCallback) {
    try {
      if (mUserRemovedCb != null) {
        mReachDataRef.child("userList").removeEventListener(mUserRemovedCb);
        mUserRemovedCb = null;
      }

      if (p_onUserRemovalCallback != null) {
        mUserRemovedCb = new ChildEventListener() {
          @Override
          public void onChildAdded(final DataSnapshot snapshot,
              final String previousChildName) {
          }

          @Override
          public void onChildChanged(final DataSnapshot snapshot,
              final String previousChildName) {
          }

          @Override
          public void onChildRemoved(final DataSnapshot snapshot) {
            try {
              User mUser = new User(snapshot);
              Log.d(TAG, "(webcomSDK::Reach[" + mMe + "]::_setOnUserRemoved)user removed=" + mUser.toString());
              p_onUserRemovalCallback.onUserRemoved(mUser);
            } catch (Exception e) {
              Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_setOnUserRemoved)Exception=" + e);
            }
          }

          @Override
          public void onChildMoved(final DataSnapshot snapshot,
              final String previousChildName) {
          }

          @Override
          public void onCancelled(final FirebaseError error) {
          }
        };

        mReachDataRef.child("userList").addChildEventListener(mUserRemovedCb);
      }
    } catch (Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_setOnUserRemoved)Exception=" + e);
    }
  }

  /**
   * Same as the four-argument form with no callback, so status changes of these invitations are
   * still tracked but reported to no one.
   */
  public void inviteToRoom(String p_roomId, ArrayList<String> p_guestIds,
                           String p_topic) {
    _inviteToRoom(p_roomId, p_guestIds, p_topic, null);
  }

  public void inviteToRoom(String p_roomId, ArrayList<String> p_guestIds,
                           String p_topic,
                           InviteToRoomCallback p_InviteToRoomCallback) {
    _inviteToRoom(p_roomId, p_guestIds, p_topic, p_InviteToRoomCallback);
  }


  /**
   * Reads rooms/<room>/participantList/<user>/wasInsideRoom once and reports whether any value is
   * stored. The room id is not checked here; its only caller, _inviteToRoom, has already checked
   * it.
   */
  private void _isUserPresentInRoom(final String p_roomId,
                                    final String p_userId,
                                   final IsUserPresentInRoomCallback p_isUserPresentInRoomCallback) {
    try {
      Log.d(TAG, "(webcomSDK::Reach[" + mMe + "]::_isUserPresentInRoom)roomId=" + p_roomId + " userId=" + p_userId);

      if(p_userId != null && p_isUserPresentInRoomCallback != null) {
        ValueEventListener isUserAlreadyPresentCB = new ValueEventListener() {
          @Override
          public void onDataChange(final DataSnapshot snapshot) {
            if (snapshot != null && snapshot.getValue() != null) {
              p_isUserPresentInRoomCallback.isPresent(true, p_roomId, p_userId);
            } else {
              p_isUserPresentInRoomCallback.isPresent(false, p_roomId, p_userId);
            }
          }

          @Override
          public void onCancelled(final FirebaseError firebaseError) {
          }
        };

        mRoomDataRef.child(p_roomId).child("participantList").child(p_userId).child("wasInsideRoom")
            .addListenerForSingleValueEvent(isUserAlreadyPresentCB);
      }
    } catch (Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_isUserPresentInRoom)exception=" + e);
    }
  }

    /**
     * The two argument checks throw before the try; every later failure is only logged. The room
     * is marked OPEN with mMe as owner, then for each guest the invitation is pushed, watched and
     * recorded, unless one already exists for that guest, in which case it is cancelled first and
     * this method runs again for that guest alone.
     */
    private void _inviteToRoom(final String p_roomId,
                             final ArrayList<String> p_guestIds,
                             final String p_topic,
                             final InviteToRoomCallback p_InviteToRoomCallback) {
    if (p_roomId == null || p_roomId.length() == 0) {
      throw new IllegalArgumentException("roomId is null or empty");
    }

    if (p_guestIds == null || p_guestIds.size() <= 0) {
      throw new IllegalArgumentException("p_guestIds is null or empty");
    }

    try {
      // firstly set room as open
      Map<String, Object> commonData = new HashMap<>();
      commonData.put("status", Constants.StatusRoom.OPEN.toString());
      commonData.put("owner", mMe);
      // setValue replaces the whole commonDataList, so each invite resets it to exactly status and
      // owner.
      mRoomDataRef.child(p_roomId).child("commonDataList").setValue(commonData);

      // Seeds a participant entry {connected:false, wasInsideRoom:false} only for a guest with no
      // wasInsideRoom value, so a guest who was in the room keeps its entry; once seeded, a false
      // value counts as present and is not rewritten.
      final IsUserPresentInRoomCallback mIsUserPresentInRoomCallback = new IsUserPresentInRoomCallback() {
        @Override
        public void isPresent(boolean p_isPresent, String p_roomId, String p_userId) {
          if (p_isPresent == false) {
            Map<String, Object> toSet = new HashMap<>();
            toSet.put("connected", false);
            toSet.put("wasInsideRoom", false);
            mRoomDataRef.child(p_roomId).child("participantList").child(p_userId).setValue(toSet);
          }
        }
      };

      // One listener shared by every guest of this call. Only a change of the child named status
      // matters; other children are ignored. It then reads the whole invitation once to report it.
      final ChildEventListener _InviteChangeCb = new ChildEventListener() {
        public void onChildAdded(final DataSnapshot snapshot,
                                 final String previousChildName) {
        }

        public void onChildRemoved(final DataSnapshot snapshot) {
        }

        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        }

        public void onChildChanged(final DataSnapshot snapshot,
                                   final String previousChildName) {
          try {
            if (snapshot != null) {
              if (snapshot.getName() != null &&
                    snapshot.getName().compareToIgnoreCase("status") == 0){

                snapshot.getRef().removeEventListener(this);
                // The parent of the status child is the invitation node itself, read once to build
                // a full Invitation.
                snapshot.getRef().getParent().addListenerForSingleValueEvent(new ValueEventListener() {
                  @Override
                  public void onCancelled(FirebaseError firebaseError) {
                  }

                  @Override
                  public void onDataChange(final DataSnapshot snapshot) {
                    try {
                      if (snapshot != null) {
                        final Invitation mInvitation = new Invitation(snapshot);
                        if (mInvitation != null) {
                          // The invitation path is invitationList/<guest>/<push id>, so the parent
                          // of the invitation node is named after the guest.
                          String guestId = snapshot.getRef().getParent().getName();
                          Log.d(TAG, "(webcomSDK::Reach[" + mMe + "]::inviteToRoom::_InviteChangeCb::onChildChanged::onDataChange)invitation has changed=" + mInvitation.toString());
                          // If the entry is gone, for example after a cancel, nothing is reported.
                          // A room with no map at all throws here, and the throw is caught and
                          // logged below.
                          if (mOutgoingInvites.get(mInvitation.getRoomId()).get(guestId) != null) {
                            if (mOutgoingInvites.get(mInvitation.getRoomId()).get(guestId).getInviteDataref() != null) {
                              mOutgoingInvites.get(mInvitation.getRoomId()).get(guestId).getInviteDataref().removeEventListener(this);
                              mOutgoingInvites.get(mInvitation.getRoomId()).get(guestId).getInviteDataref().child("timestamp_end").onDisconnect().cancel();
                              mOutgoingInvites.get(mInvitation.getRoomId()).get(guestId).getInviteDataref().child("status").onDisconnect().cancel();
                              if (mOutgoingInvites.get(mInvitation.getRoomId()).get(guestId).getInviteChangeCb() != null)
                                mOutgoingInvites.get(mInvitation.getRoomId()).get(guestId).getInviteDataref().removeEventListener(mOutgoingInvites.get(mInvitation.getRoomId()).get(guestId).getInviteChangeCb());
                            }

                            // Reports the room, the guest, the new status and its status info, as
                            // read from the database.
                            if (mOutgoingInvites.get(mInvitation.getRoomId()).get(guestId).getInviteToRoomCallback() != null) {
                              mOutgoingInvites.get(mInvitation.getRoomId()).get(guestId).getInviteToRoomCallback().onInviteToRoomChange(mInvitation.getRoomId(), guestId, mInvitation.getStatusInvitation(), mInvitation.getStatusInfo());
                            }

                            // Dropped after reporting, so a later invite to the same guest pushes
                            // a fresh invitation instead of cancelling this one.
                            mOutgoingInvites.get(mInvitation.getRoomId()).remove(guestId);
                          }
                        }
                      }
                    } catch (Exception e) {
                      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::inviteToRoom::_InviteChangeCb::onChildChanged::onDataChange)roomId=" + p_roomId + ",Exception=" + e);
                    }
                  }//onDataChange
                });
              }
            }
          } catch (Exception e) {
            Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::inviteToRoom::_InviteChangeCb::onChildChanged)roomId=" + p_roomId + " Exception=" + e);
          }
        }

        public void onCancelled(final FirebaseError error) {
        }
      };


      for (String guest : p_guestIds) {
        Log.d(TAG, "(webcomSDK::Reach[" + mMe + "]::inviteToRoom)roomId=" + p_roomId + " guest=" + guest);

        // A second invite to the same room and guest: the old listener is detached, the old
        // invitation is cancelled, and the guest is invited again from the cancel callback;
        // continue keeps this pass from also inviting that guest.
        if (mOutgoingInvites != null &&
                mOutgoingInvites.containsKey(p_roomId) &&
                mOutgoingInvites.get(p_roomId).containsKey(guest)) {
          Log.w(TAG, "(webcomSDK::Reach[" + mMe + "]::inviteToRoom)roomId=" + p_roomId + " guest=" + guest +
                  "invitation is already existing -> cancel it");

          if (mOutgoingInvites.get(p_roomId).get(guest).getInviteDataref() != null &&
                  mOutgoingInvites.get(p_roomId).get(guest).getInviteChangeCb() != null)
            mOutgoingInvites.get(p_roomId).get(guest).getInviteDataref().removeEventListener(
                    mOutgoingInvites.get(p_roomId).get(guest).getInviteChangeCb());

          _cancelInvitation(p_roomId, new ArrayList(Arrays.asList(guest)), new CancelInvitationCallback() {
            @Override
            public void onComplete(String p_guestId) {
              // _cancelInvitation hands back the same String element it was given in the one-item
              // list, so this identity test matches the guest cancelled here.
              if (p_guestId != null && p_guestId == guest) {
                _inviteToRoom(p_roomId, new ArrayList(Arrays.asList(guest)), p_topic, p_InviteToRoomCallback);
              }
              }
          });

          continue;
        }

        // Both map levels are created on demand; the map is concurrent because the database
        // callbacks read and remove entries.
        if (mOutgoingInvites == null) {
          mOutgoingInvites = new ConcurrentHashMap<String, ConcurrentHashMap<String, OutgoingInvitationHolder>>();
        }

        if (mOutgoingInvites.containsKey(p_roomId) == false) {
          mOutgoingInvites.put(p_roomId, new ConcurrentHashMap<String, OutgoingInvitationHolder>());
        }

        // Runs asynchronously, so the participant entry may be written after the invitation below.
        _isUserPresentInRoom(p_roomId, guest, mIsUserPresentInRoomCallback);

        // Invitation payload: sender, room, server creation time, optional topic and status
        // ONGOING; the guest's listener only treats ONGOING entries as new.
        Map<String, Object> toSet = new HashMap<>();
        toSet.put("from", mMe);
        toSet.put("room", p_roomId);
        // ServerValue.TIMESTAMP is replaced with the server's clock when the write lands, so
        // creation times do not depend on the device clock.
        toSet.put("timestamp_creation", ServerValue.TIMESTAMP);

        if (p_topic != null) {
          toSet.put("topic", p_topic);
        }

        toSet.put("status", Constants.StatusInvitation.ONGOING.toString());

          // push() creates a unique, time-ordered key under the guest's list; that key is the
          // invitation id the guest sees.
          Webcombase _InviteDataref = mReachDataRef.child("invitationList").child(guest).push();

          _InviteDataref.setValue(toSet);
          final OutgoingInvitationHolder mInvitationHolder = new OutgoingInvitationHolder(guest, _InviteDataref);
          mInvitationHolder.setInviteChangeCb(_InviteChangeCb);
          mInvitationHolder.setInviteToRoomCallback(p_InviteToRoomCallback);
          // The listener is attached after the write. Children already present arrive as
          // onChildAdded, which is ignored, so only later changes, such as the guest setting
          // status, reach onChildChanged.
          _InviteDataref.addChildEventListener(_InviteChangeCb);

          // If this client loses its connection while the invitation is pending, the server marks
          // it CANCELED with its end time; cancel and status handling try to clear this queued
          // update.
          toSet = new HashMap<>();
          toSet.put("timestamp_end", ServerValue.TIMESTAMP);
          toSet.put("status", Constants.StatusInvitation.CANCELED.toString());
          _InviteDataref.onDisconnect().updateChildren(toSet);

          // Recorded last; the status listener looks the holder up here, and its full read is
          // asynchronous, so the entry is normally present by then.
          mOutgoingInvites.get(p_roomId).put(guest, mInvitationHolder);
      }
    } catch (Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::inviteToRoom)Exception=" + e);
    }
  }

  /**
   * With a null guest list, every pending invitation of the room is cancelled.
   */
  public void cancelInvitation(String p_roomId, ArrayList<String> p_guestIds) {
    _cancelInvitation(p_roomId, p_guestIds, null);
  }

  /**
   * An empty room id returns silently, and an unknown room only logs, so the callback is not
   * called then. For each known guest the listener and on-disconnect update are dropped, and the
   * invitation is read once: if still ONGOING it is set to CANCELED and reported; in every case
   * the entry is removed and onComplete gets the guest.
   */
  private void _cancelInvitation(final String p_roomId, final ArrayList<String> p_guestIds,
                                 final CancelInvitationCallback cancelInvitationCallback) {
    try {
      if (p_roomId == null || p_roomId.length() <= 0) { return; }

      if (mOutgoingInvites != null && mOutgoingInvites.containsKey(p_roomId)) {
        if (p_guestIds != null) {
          for (final String guest : p_guestIds) {
            if (mOutgoingInvites.get(p_roomId).containsKey(guest)) {
              if (mOutgoingInvites.get(p_roomId).get(guest).getInviteDataref() != null) {
                // Drops the CANCELED-on-disconnect update queued in _inviteToRoom, since this call
                // now decides the final state.
                mOutgoingInvites.get(p_roomId).get(guest).getInviteDataref().onDisconnect().cancel();
                if (mOutgoingInvites.get(p_roomId).get(guest).getInviteChangeCb() != null)
                  mOutgoingInvites.get(p_roomId).get(guest).getInviteDataref().removeEventListener(mOutgoingInvites.get(p_roomId).get(guest).getInviteChangeCb());

                // The current status is read first so that an invitation already accepted or
                // rejected by the guest is left as it is.
                mOutgoingInvites.get(p_roomId).get(guest).getInviteDataref().addListenerForSingleValueEvent(new ValueEventListener() {
                  @Override
                  public void onCancelled(FirebaseError firebaseError) {

                  }
                  @Override
                  public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                      if (dataSnapshot != null) {
                        final Invitation mInvitation = new Invitation(dataSnapshot);
                        if (mInvitation != null) {
                          String cb_guestId = dataSnapshot.getRef().getParent().getName();

                          // Only ONGOING invitations are cancelled, e.g. a guest who already wrote
                          // ACCEPTED keeps ACCEPTED and only the warning below is logged.
                          if (mInvitation.getStatusInvitation() == Constants.StatusInvitation.ONGOING){
                            Map<String, Object> toSet = new HashMap<>();
                            toSet.put("timestamp_end", ServerValue.TIMESTAMP);
                            toSet.put("status", Constants.StatusInvitation.CANCELED.toString());

                            mOutgoingInvites.get(mInvitation.getRoomId()).get(cb_guestId).getInviteDataref().updateChildren(toSet);

                            if (mOutgoingInvites.get(mInvitation.getRoomId()).get(cb_guestId).getInviteToRoomCallback() != null) {
                              mOutgoingInvites.get(mInvitation.getRoomId()).get(cb_guestId).getInviteToRoomCallback().onInviteToRoomChange(mInvitation.getRoomId(), cb_guestId, Constants.StatusInvitation.CANCELED, null);
                            }

                            Log.d(TAG, "(webcomSDK::Reach[" + mMe + "]::cancelInvitation::status)p_roomId=" + mInvitation.getRoomId() + ",guestId=" + cb_guestId + ", invitation canceled");
                          }
                          else {
                            Log.w(TAG, "(webcomSDK::Reach[" + mMe + "]::cancelInvitation::status)p_roomId=" + mInvitation.getRoomId() + ",guestId=" + cb_guestId + ", invitation cannot be canceled. it has been removed or accepted/rejected");
                          }
                        }
                      }

                      // Runs whether or not the status was changed. If building the Invitation
                      // throws, the catch skips both lines, so the entry stays and onComplete is
                      // not called.
                      mOutgoingInvites.get(p_roomId).remove(guest);
                      if (cancelInvitationCallback != null)
                        cancelInvitationCallback.onComplete(guest);
                    } catch (Exception e){
                      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::cancelInvitation::status)p_roomId=" + p_roomId + ",guestId=" + guest + ", invitation cannot be canceled. it has been removed/accepted/rejected");
                    }
                  }
                });
              } else {
                // With no dataref there is nothing to update remotely, so the entry is dropped and
                // completion is signalled at once.
                mOutgoingInvites.get(p_roomId).remove(guest);
                if (cancelInvitationCallback != null)
                  cancelInvitationCallback.onComplete(guest);
                }
            } else {
              // An unknown guest still completes, which lets a caller waiting on onComplete go on.
              Log.w(TAG, "(webcomSDK::Reach[" + mMe + "]::cancelInvitation)p_roomId=" + p_roomId + ",guestId=" + guest + ", invitation not found");
              if (cancelInvitationCallback != null)
                cancelInvitationCallback.onComplete(guest);
            }
          }
        } else {
          // Recurses with a one-item list per guest; a ConcurrentHashMap key set iterates without
          // throwing while the async callbacks remove entries.
          for (String guestId : mOutgoingInvites.get(p_roomId).keySet()) {
            _cancelInvitation(p_roomId, new ArrayList(Arrays.asList(guestId)), cancelInvitationCallback);
          }
        }
      } else {
        Log.w(TAG, "(webcomSDK::Reach[" + mMe + "]::cancelInvitation)p_roomId=" + p_roomId + ", invitation not found");
      }
    } catch (Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::cancelInvitation)Exception=" + e);
    }
  }

  public void setOnNewRoomInvitation(final OnNewRoomInvitationCallback p_onNewRoomInviteCallback) {
    _setOnNewRoomInvitation(p_onNewRoomInviteCallback);
  }

  /**
   * Replaces any earlier listener on invitationList/<me>; null only removes it. onChildAdded also
   * fires for invitations already stored when the listener is attached, so pending ONGOING ones
   * are reported again, while any other status is ignored.
   */
  private void _setOnNewRoomInvitation(final OnNewRoomInvitationCallback p_onNewRoomInviteCallback) {
    try {
      Log.d(TAG, "(webcomSDK::Reach[" + mMe + "]::_setOnNewRoomInvitation");

      if (mNewInviteCb != null) {
        mReachDataRef.child("invitationList").child(mMe).removeEventListener(mNewInviteCb);
        mNewInviteCb = null;
      }

      if (p_onNewRoomInviteCallback != null) {
        mNewInviteCb = new ChildEventListener() {
          @Override
          public void onChildAdded(final DataSnapshot snapshot,
              final String previousChildName) {
            try {
              Invitation mInvitation = new Invitation(snapshot);

              // if it is a ongoing invitation, we considere it as a new invite
              if(mInvitation != null && mInvitation.getStatusInvitation() ==  Constants.StatusInvitation.ONGOING) {

                Log.d(TAG, "(webcomSDK::Reach[" + mMe + "]::_setOnNewRoomInvitation)new invitation received=" + mInvitation.toString());

                if (mIncomingInvites == null)
                  mIncomingInvites = new ConcurrentHashMap<String, IncomingInvitationHolder>();

                // The same invitation seen again, for example after the listener is set a second
                // time: its old timeout is removed so only one automatic reject can run.
                if (mIncomingInvites.containsKey(mInvitation.getInvitationId())) {
                  if (mIncomingInvites.get(mInvitation.getInvitationId()) != null &&
                          mIncomingInvites.get(mInvitation.getInvitationId()).getTimeoutRunnable() != null) {
                    if (mTimeoutHandler != null)
                      mTimeoutHandler.removeCallbacks(mIncomingInvites.get(mInvitation.getInvitationId()).getTimeoutRunnable());
                  }

                  mIncomingInvites.remove(mInvitation.getInvitationId());
                }

                // The application is told before the timeout is scheduled, so it has the whole
                // delay to accept or reject.
                p_onNewRoomInviteCallback.onNewRoomInvitation(mInvitation);

                final IncomingInvitationHolder mIncomingInvitationHolder = new IncomingInvitationHolder();

                // e.g. after setNewRoomInvitationTimeout(30000), the reject runs 30 seconds after
                // the invitation is received unless its status changes first.
                if (automaticRejectTimeOut > 1) {
                  Runnable mRunnable = new Runnable() {
                    public void run() {
                      // Checked again when it runs, so turning the timeout off with a value of
                      // zero or less stops runnables already queued.
                      if (automaticRejectTimeOut > 1) {
                        Log.d(TAG, "(webcomSDK::Reach[" + mMe + "]::_setOnNewRoomInvitation)automatic reject of new Invitation received=" + mInvitation.toString());
                        mReachDataRef.child("invitationList").child(mMe).child(mInvitation.getInvitationId()).onDisconnect().cancel();
                        Map<String, Object> toSet = new HashMap<String, Object>();
                        // Writes REJECTED with the server end time and the optional reason; the
                        // inviter's status listener then reports it to the inviter.
                        toSet.put("status", Constants.StatusInvitation.REJECTED.toString());
                        toSet.put("timestamp_end", ServerValue.TIMESTAMP);

                        if (automaticRejectReason != null)
                          toSet.put("status_info", automaticRejectReason);

                        mReachDataRef.child("invitationList").child(mMe)
                                .child(mInvitation.getInvitationId()).updateChildren(toSet);
                      }
                    }
                  };

                  // new Handler() binds to the Looper of the thread delivering this event, so the
                  // reject runs on that thread.
                  if (mTimeoutHandler == null)
                    mTimeoutHandler = new Handler();

                  mTimeoutHandler.postDelayed(mRunnable, automaticRejectTimeOut);
                  mIncomingInvitationHolder.setTimeoutRunnable(mRunnable);
                }

                // Stored even without a runnable, so the change listener below can find and remove
                // the id.
                mIncomingInvites.put(mInvitation.getInvitationId(), mIncomingInvitationHolder);

                // Watches this one invitation node; on a change of its status child it detaches
                // itself, reads the invitation once, cancels any pending automatic reject, reports
                // to onRoomInviteChangedCb and forgets the id.
                ChildEventListener onInvitationChangeCb = new ChildEventListener() {
                  @Override
                  public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                  }
                  @Override
                  public void onChildChanged(final DataSnapshot snapshot,
                                             final String previousChildName) {
                    try {
                      if (snapshot != null) {
                        if (snapshot.getName() != null &&
                                snapshot.getName().compareToIgnoreCase("status") == 0){

                          // The parent of the status child is the invitation node this listener
                          // was added to, so it fires at most once per invitation.
                          snapshot.getRef().getParent().removeEventListener(this);
                          snapshot.getRef().getParent().addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onCancelled(FirebaseError firebaseError) {

                            }

                            @Override
                            public void onDataChange(final DataSnapshot snapshot) {
                              try {
                                if (snapshot != null) {
                                    final Invitation mInvitation = new Invitation(snapshot);
                                    if (mInvitation != null) {
                                      Log.d(TAG, "(webcomSDK::Reach[" + mMe + "]::_setOnNewRoomInvitation::onInvitationChangeCb::onChildChanged::onDataChange)invitation has changed=" + mInvitation.toString());

                                      // The auto-reject is cancelled on any status change, whether
                                      // the user accepted, rejected or the inviter cancelled.
                                      if (mIncomingInvites.containsKey(mInvitation.getInvitationId()) &&
                                              mIncomingInvites.get(mInvitation.getInvitationId()) != null &&
                                              mIncomingInvites.get(mInvitation.getInvitationId()).getTimeoutRunnable() != null) {
                                        if (mTimeoutHandler != null)
                                          mTimeoutHandler.removeCallbacks(mIncomingInvites.get(mInvitation.getInvitationId()).getTimeoutRunnable());
                                      }

                                      if (onRoomInviteChangedCb != null)
                                        onRoomInviteChangedCb.onRoomInvitationChanged(mInvitation);

                                      mIncomingInvites.remove(mInvitation.getInvitationId());
                                    }
                                  }
                              } catch (Exception e) {
                                Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_setOnNewRoomInvitation::onInvitationChangeCb::onChildChanged::onDataChange)Exception=" + e);
                              }
                            }
                          });
                        }
                      }
                    } catch (Exception e) {
                      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_setOnNewRoomInvitation::onInvitationChangeCb::onChildChanged)Exception=" + e);
                    }
                  }

                  @Override
                  public void onChildRemoved(DataSnapshot dataSnapshot) {

                  }

                  @Override
                  public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                  }

                  @Override
                  public void onCancelled(FirebaseError firebaseError) {

                  }


                };


                // Attached after the holder is stored, so a status change always finds the id in
                // mIncomingInvites.
                mReachDataRef.child("invitationList").child(mMe).child(mInvitation.getInvitationId()).addChildEventListener(onInvitationChangeCb);

              }
            } catch (Exception e) {
              Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_setOnNewRoomInvitation)Exception=" + e);
            }
          }

          @Override
          public void onChildChanged(final DataSnapshot snapshot,
              final String previousChildName) {
          }

          @Override
          public void onChildRemoved(final DataSnapshot snapshot) {
          }

          @Override
          public void onChildMoved(final DataSnapshot snapshot,
              final String previousChildName) {
          }

          @Override
          public void onCancelled(final FirebaseError error) {
          }
        };

        mReachDataRef.child("invitationList").child(mMe).addChildEventListener(mNewInviteCb);
      }
    } catch (Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_setOnNewRoomInvitation)Exception=" + e);
    }
  }


  public void setOnRoomInvitationChanged(final OnRoomInvitationChangedCallback p_onRoomInviteChangedCallback) {
    _setOnRoomInvitationChanged(p_onRoomInviteChangedCallback);
  }

  /**
   * Setting null clears the callback; otherwise the new one replaces the old one.
   */
  private void _setOnRoomInvitationChanged(final OnRoomInvitationChangedCallback p_onRoomInviteChangedCallback) {
    try {
      if (onRoomInviteChangedCb != null) {
        onRoomInviteChangedCb = null;
      }

      if (p_onRoomInviteChangedCallback != null) {
        onRoomInviteChangedCb = p_onRoomInviteChangedCallback;
      }
    } catch (Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_setOnRoomInvitationChanged)Exception=" + e);
    }
  }

  public void setNewRoomInvitationTimeout(final int p_timeout) {
    _setNewRoomInvitationTimeout(p_timeout, null);
  }

  public void setNewRoomInvitationTimeout(final int p_timeout, final String p_reason) {
    _setNewRoomInvitationTimeout(p_timeout, p_reason);
  }

  /**
   * Both settings are reset before the new ones are applied, so each call replaces both. For
   * example (5000, "busy") followed by (5000) leaves no reason, and a timeout of zero or less
   * turns automatic reject off.
   */
  private void _setNewRoomInvitationTimeout(final int p_timeout, final String p_reason) {
    try {
      if (automaticRejectTimeOut > 0)
        automaticRejectTimeOut = -1;

      if (automaticRejectReason != null)
        automaticRejectReason = null;

      if (p_timeout > 0) {
        automaticRejectTimeOut = p_timeout;
        Log.d(TAG, "(webcomSDK::Reach[" + mMe + "]::_setNewRoomInvitationTimeout)timeout=" + p_timeout);
      }

      if (p_reason != null && p_reason.length() > 0) {
        automaticRejectReason = p_reason;
      }
    } catch (Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_setNewRoomInvitationTimeout)exception=" + e);
    }
  }

  public void archiveMyInvitations(ArchiveInvitationsCallback p_archiveInvitesCallback) {
    _archiveInvitations(mMe, p_archiveInvitesCallback);
  }

  /**
   * Reads invitationList/<me> once; the user id only selects the history path. REJECTED and
   * CANCELED invitations are moved at once; others are checked against their room status and moved
   * only if the room is no longer OPEN. onArchivingComplete fires when the number processed
   * reaches the number of children.
   */
  private void _archiveInvitations(String p_userId, final ArchiveInvitationsCallback p_archiveInvitesCallback) {
    try {
      Log.d(TAG, "(webcomSDK::Reach[" + mMe + "]::_archiveInvitations)userId=" + p_userId);
      mReachDataRef.child("invitationList").child(mMe).addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(final DataSnapshot snapshot) {
          if (snapshot != null && snapshot.hasChildren()) {
            // e.g. three invitations, one REJECTED and two ONGOING in closed rooms: the count is 1
            // after the loop, then 2 and 3 as the room checks answer, and the callback fires at 3.
            final long nbChildren = snapshot.getChildrenCount();
            // number of invitations already processed
            final CopyOnWriteArrayList<Long> mCounter = new CopyOnWriteArrayList<Long>();
            mCounter.add(0L);

            for (final DataSnapshot inviteSnapshot : snapshot.getChildren()) {
              final Invitation mInvitation = new Invitation(inviteSnapshot);
              if (mInvitation != null) {
                // rejected or canceled invitations are archived at once, the others only when their room is not open
                if (mInvitation.getStatusInvitation() == Constants.StatusInvitation.REJECTED ||
                        mInvitation.getStatusInvitation() == Constants.StatusInvitation.CANCELED) {
                  // The raw stored value is copied before the node is removed, so the history
                  // keeps every field as written.
                  mReachDataRef.child("invitationListHistory").child(p_userId).child(inviteSnapshot.getName()).setValue(inviteSnapshot.getValue());
                  inviteSnapshot.getRef().removeValue();

                  mCounter.set(0, mCounter.get(0) + 1);

                  if (mCounter.get(0) >= nbChildren) {
                    if (p_archiveInvitesCallback != null) {
                      p_archiveInvitesCallback.onArchivingComplete();
                    }
                  }
                } else {
                  _isRoomActive(mInvitation, new IsRoomActiveCallback() {
                    @Override
                    public void isRoomActive(boolean p_isRoomActive) {
                      // An invitation whose room is still OPEN stays in place but still counts as
                      // processed.
                      if (p_isRoomActive == true) {
                        mCounter.set(0, mCounter.get(0) + 1);

                        if (mCounter.get(0) >= nbChildren) {
                          if (p_archiveInvitesCallback != null) {
                            p_archiveInvitesCallback.onArchivingComplete();
                          }
                        }
                      } else {
                        // A pending invitation to a closed room is archived as CANCELED; the
                        // history copy comes from mInvitation.getVal() after this change.
                        if (mInvitation.getStatusInvitation() == Constants.StatusInvitation.ONGOING) {
                          mInvitation.setStatusInvitation(Constants.StatusInvitation.CANCELED);
                        }

                        mReachDataRef.child("invitationListHistory").child(p_userId).child(mInvitation.getInvitationId()).
                            setValue( mInvitation.getVal());

                        inviteSnapshot.getRef().removeValue();

                        mCounter.set(0, mCounter.get(0) + 1);

                        if (mCounter.get(0) >= nbChildren) {
                          if (p_archiveInvitesCallback != null) {
                            p_archiveInvitesCallback.onArchivingComplete();
                          }
                        }
                      }
                    }
                  });
                }
              }
            }
          } else {
            // With no invitations the callback fires at once.
            if (p_archiveInvitesCallback != null) {
              p_archiveInvitesCallback.onArchivingComplete();
            }
          }
        }

        @Override
        public void onCancelled(final FirebaseError firebaseError) {
        }
      });
    } catch (Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_archiveInvitations)Exception=" + e);
    }
  }

  public void acceptInvitation(Invitation p_invitation) {
    _acceptInvitation(p_invitation);
  }

  /**
   * A null invitation throws before the try. The stored invitation is read again, and only an
   * ONGOING one is set to ACCEPTED with the server end time; any other status is only logged. The
   * parent key of the node is mMe here.
   */
  private void _acceptInvitation(Invitation p_invitation) {
    if (p_invitation == null) {
      throw new IllegalArgumentException("invitation is null");
    }

    try {
      mReachDataRef.child("invitationList").child(mMe).child(p_invitation.getInvitationId()).addListenerForSingleValueEvent(new ValueEventListener() {

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
          try {
            if (dataSnapshot != null) {
              Invitation mInvitation = new Invitation(dataSnapshot);
              if (mInvitation != null) {
                String cb_guestId = dataSnapshot.getRef().getParent().getName();

                if (mInvitation.getStatusInvitation() == Constants.StatusInvitation.ONGOING){
                  Map<String, Object> toSet = new HashMap<>();
                  toSet.put("timestamp_end", ServerValue.TIMESTAMP);
                  toSet.put("status", Constants.StatusInvitation.ACCEPTED.toString());

                  mReachDataRef.child("invitationList").child(cb_guestId).child(mInvitation.getInvitationId()).updateChildren(toSet);
                }
                else {
                  Log.w(TAG, "(webcomSDK::Reach[" + mMe + "]::_acceptInvitation)invitation=" + mInvitation.toString() + ", cannot be accepted. It has been removed or canceled");
                }
              }
            }
          } catch (Exception e) {
            Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_acceptInvitation)Exception=" + e);
          }
        }
      });
    } catch(Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_acceptInvitation)Exception=" + e);
    }
  }


  public void rejectInvitation(Invitation p_invitation) {
    _rejectInvitation(p_invitation, null);
  }

  public void rejectInvitation(Invitation p_invitation, String p_reason) {
    _rejectInvitation(p_invitation, p_reason);
  }

  /**
   * Same flow as _acceptInvitation, writing REJECTED instead; status_info is added only for a
   * non-empty reason.
   */
  private void _rejectInvitation(Invitation p_invitation, final String p_reason) {
    if (p_invitation == null) {
      throw new IllegalArgumentException("invitation is null");
    }

    try {
      mReachDataRef.child("invitationList").child(mMe).child(p_invitation.getInvitationId()).addListenerForSingleValueEvent(new ValueEventListener() {

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
          try {
            if (dataSnapshot != null) {
              Invitation mInvitation = new Invitation(dataSnapshot);
              if (mInvitation != null) {
                String cb_guestId = dataSnapshot.getRef().getParent().getName();

                if (mInvitation.getStatusInvitation() == Constants.StatusInvitation.ONGOING){
                  Map<String, Object> toSet = new HashMap<>();
                  toSet.put("timestamp_end", ServerValue.TIMESTAMP);
                  toSet.put("status", Constants.StatusInvitation.REJECTED.toString());

                  if (p_reason != null && p_reason.length() > 0)
                    toSet.put("status_info", p_reason);

                  mReachDataRef.child("invitationList").child(cb_guestId).child(mInvitation.getInvitationId()).updateChildren(toSet);
                }
                else {
                  Log.w(TAG, "(webcomSDK::Reach[" + mMe + "]::_rejectInvitation)invitation=" + mInvitation.toString() + ", cannot be rejected. It has been removed or canceled");
                }
              }
            }
          } catch (Exception e) {
            Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_rejectInvitation)Exception=" + e);
          }
        }
      });
    } catch(Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_rejectInvitation)Exception=" + e);
    }
  }

  /**
   * Reads rooms/<room>/commonDataList/status once; true only when it equals OPEN ignoring case,
   * and a missing status gives false. A null invitation or callback reads nothing.
   */
  private void _isRoomActive(Invitation p_invitation,
                             final IsRoomActiveCallback p_isRoomActiveCallback) {
    try {
      if (p_invitation != null && p_isRoomActiveCallback != null) {
        Log.d(TAG, "(webcomSDK::Reach[" + mMe + "]::_isRoomActive)invitation=" + p_invitation.toString());

        ValueEventListener mIsActiveCb = new ValueEventListener() {
          @Override
          public void onDataChange(final DataSnapshot snapshot) {
            if (snapshot != null
                && snapshot.getValue() != null
                && ((String)snapshot.getValue()).compareToIgnoreCase(Constants.StatusRoom.OPEN.toString()) == 0) {
              p_isRoomActiveCallback.isRoomActive(true);
            } else {
              p_isRoomActiveCallback.isRoomActive(false);
            }
          }

          @Override
          public void onCancelled(final FirebaseError error) {
          }
        };

        mRoomDataRef.child(p_invitation.getRoomId()).child("commonDataList").child("status")
            .addListenerForSingleValueEvent(mIsActiveCb);
      }
    } catch (Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_isRoomActive)Exception=" + e);
    }
  }

  /**
   * Detaches the listeners this class keeps in fields and drops all pending automatic rejects;
   * each field is nulled so a second call does nothing.
   */
  private void destroyFirebaseListener() {
    try {
      // remove listener on reach
      if (mReachDataRef != null) {
        if (mNewInviteCb != null) {
          mReachDataRef.child("invitationList").child(mMe).removeEventListener(mNewInviteCb);
          mNewInviteCb = null;
        }

        if (mUserAddedCb != null) {
          mReachDataRef.child("userList").removeEventListener(mUserAddedCb);
          mUserAddedCb = null;
        }

        if (mUserChangedCb != null) {
          mReachDataRef.child("userList").removeEventListener(mUserChangedCb);
          mUserChangedCb = null;
        }

        if (mUserRemovedCb != null) {
          mReachDataRef.child("userList").removeEventListener(mUserRemovedCb);
          mUserRemovedCb = null;
        }

        if (mTimeoutOnNewInviteOrInviteChangedCb != null) {
          mReachDataRef.child("invitationList").child(mMe).removeEventListener(mTimeoutOnNewInviteOrInviteChangedCb);
          mTimeoutOnNewInviteOrInviteChangedCb = null;
        }

        if (mTimeoutHandler != null) {
          // A null token removes every pending runnable and message on this Handler, i.e. all
          // scheduled automatic rejects.
          mTimeoutHandler.removeCallbacksAndMessages(null);
          mTimeoutHandler = null;
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::destroyFirebaseListener)Exception=" + e);
    }
  }

  /**
   * Deletes the device node now instead of waiting for the on-disconnect removal; wasInsideReach
   * stays, so the user still counts as registered.
   */
  private void destroyMe() {
    try {
      Log.d(TAG, "(webcomSDK::Reach[" + mMe + "]::destroyMe)");
      if (mDeviceId != null) {
        mDeviceId.removeValue();
      }
    } catch (Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::destroyMe)Exception=" + e);
    }
  }

  public void close() {
    _close();
  }

  /**
   * Listeners go first, so the device removal is not delivered back to this instance's own user
   * callbacks.
   */
  private void _close() {
    try {
      Log.d(TAG, "(webcomSDK::Reach[" + mMe + "]::_close)");
      destroyFirebaseListener();
      destroyMe();
    } catch (Exception e) {
      Log.e(TAG, "(webcomSDK::Reach[" + mMe + "]::_close)Exception=" + e);
    }
  }

  /**
   * All setup happens in _init; only an empty or null user id throws from here.
   */
  public Reach(final Context p_context, final String p_me) {
    _init(p_context, p_me);
  }

  public interface IsConnectedCallback {
    void isConnected(boolean p_connected);
  }

  public interface IsRegisteredCallback {
    void isRegistered(boolean p_registered);
  }

  public interface OnUserAddedCallback {
    void onUserAdded(User p_user);
  }

  public interface OnUserChangedCallback {
    void onUserChanged(User p_user);
  }

  public interface OnComplete {
    void onComplete();
  }

  /**
   * Called once per guest handled by _cancelInvitation, with the same String it was given, whether
   * or not the invitation was found or changed.
   */
  private interface  CancelInvitationCallback {
    void onComplete(String guestId);
  }

  /**
   * True only when the room status equals OPEN.
   */
  private interface  IsRoomActiveCallback {
    void isRoomActive(boolean p_isRoomActive);
  }

  /**
   * Receives the room and user queried, so one callback instance can serve several guests.
   */
  private interface IsUserPresentInRoomCallback {
    void isPresent(boolean isPresent, String roomId, String userId);
  }

  public interface OnUserRemovedCallback {
    void onUserRemoved(User p_user);
  }

  /**
   * Gets the final status of an outgoing invitation: the guest's ACCEPTED or REJECTED with its
   * info, or CANCELED with null info when cancelInvitation changed it.
   */
  public interface InviteToRoomCallback {
    void onInviteToRoomChange(String p_roomId, String p_guestId,
                              Constants.StatusInvitation p_status,
                              String p_statusInfo);
  }

  public interface OnNewRoomInvitationCallback {
    void onNewRoomInvitation(final Invitation p_invitation);
  }

  public interface OnRoomInvitationChangedCallback {
    void onRoomInvitationChanged(final Invitation p_invitation);
  }

  /**
   * Called once, when every invitation read has been either kept or moved to history.
   */
  public interface ArchiveInvitationsCallback {
    void onArchivingComplete();
  }
}
