/*
 * Tests of Reach, the per-user presence and invitation layer. Several Reach objects for different
 * users run in one process, share one Datarefs connection and so share one app instance id. setUp
 * connects under the "reach" namespace and keeps the reach root; the tests then watch paths under
 * userList, invitationList and invitationListHistory. Some reads go through TestRefs.onServer,
 * built from a ref's URL string, rather than through the library's own ref. Results from callbacks
 * are gathered into lists or maps that await polls.
 */
package com.orange.webcomsdk.reach;

import static com.orange.webcomsdk.TestUtils.await;
import static com.orange.webcomsdk.TestUtils.read;
import static com.orange.webcomsdk.TestUtils.readUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import com.firebase.client.DataSnapshot;
import com.firebase.client.TestRefs;
import com.firebase.client.Webcombase;
import com.orange.webcomsdk.Constants;
import com.orange.webcomsdk.Datarefs;
import com.orange.webcomsdk.TestUtils;
import com.orange.webcomsdk.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReachTest {

    private Application app;
    private Webcombase reach;

    @Before
    public void setUp() {
        app = TestUtils.connect("reach");
        reach = Datarefs.getInstance().getReach();
    }

    /**
     * The names are copied into an ArrayList, because Arrays.asList returns a fixed-size list that
     * is not an ArrayList.
     */
    private static ArrayList<String> guests(String... names) {
        return new ArrayList<>(Arrays.asList(names));
    }

    @Test
    public void presenceOfTheDevice() {
        Reach alice = new Reach(app, "alice");
        // Each device gets an entry keyed by its app instance id under the user's connectedList.
        Webcombase device = reach.child("userList/alice/connectedList/" + Utils.appInstanceId());
        Webcombase deviceOnServer = TestRefs.onServer(device.toString());
        // Creating the Reach is enough to register the device; the test waits until the server
        // shows it CONNECTED.
        readUntil(deviceOnServer, s -> "CONNECTED".equals(s.child("status").getValue()));

        Map<String, Boolean> answers = new HashMap<>();
        // Two users times two questions gives four answers. "nobody" never registered, so both of
        // its answers must be false.
        for (String user : new String[] {"alice", "nobody"}) {
            alice.isConnected(user, connected -> answers.put("connected " + user, connected));
            alice.isRegistered(user, registered -> answers.put("registered " + user, registered));
        }
        await(() -> answers.size() == 4);
        assertEquals(true, answers.get("connected alice"));
        assertEquals(true, answers.get("registered alice"));
        assertEquals(false, answers.get("connected nobody"));
        assertEquals(false, answers.get("registered nobody"));

        alice.setConnectedStatus(Constants.StatusDevice.SLEEPING);
        readUntil(deviceOnServer, s -> "SLEEPING".equals(s.child("status").getValue()));
        // Closing removes the device entry altogether (its value becomes null) instead of setting
        // a status.
        alice.close();
        readUntil(deviceOnServer, s -> s.getValue() == null);

        // a device whose connection drops is removed by the server
        new Reach(app, "carol");
        Webcombase carol = TestRefs.onServer(reach.child("userList/carol/connectedList").toString());
        // Waiting for carol's entry to appear first keeps the null check below from passing at
        // once.
        readUntil(carol, s -> s.getValue() != null);
        Webcombase.goOffline();
        readUntil(carol, s -> s.getValue() == null);
        // goOffline and goOnline act on the whole process, so going back online is needed before
        // later tests run.
        Webcombase.goOnline();
    }

    @Test
    public void userListEvents() {
        Reach alice = new Reach(app, "alice");
        List<String> events = new CopyOnWriteArrayList<>();
        // Events are logged as strings so await can match them by content. The added line also
        // records whether the user was connected.
        alice.setOnUserAdded(user -> events.add("added " + user.getUserId() + " " + user.isConnected()));
        alice.setOnUserChanged(user -> events.add("changed " + user.getUserId()));
        alice.setOnUserRemoved(user -> events.add("removed " + user.getUserId()));

        Reach bob = new Reach(app, "bob");
        await(() -> events.contains("added bob true"));
        bob.setConnectedStatus(Constants.StatusDevice.SLEEPING);
        await(() -> events.contains("changed bob"));
        // Deleting bob's whole user node directly is what produces the removed event, while a
        // status change only produces changed.
        reach.child("userList/bob").removeValue();
        await(() -> events.contains("removed bob"));
    }

    @Test
    public void invitingHearsTheGuestsAnswers() {
        Reach alice = new Reach(app, "alice");
        Reach bob = new Reach(app, "bob");
        // Bob answers by room id: he accepts room1 and rejects room2 with "busy".
        bob.setOnNewRoomInvitation(invitation -> {
            if (invitation.getRoomId().equals("room1")) {
                bob.acceptInvitation(invitation);
            } else if (invitation.getRoomId().equals("room2")) {
                bob.rejectInvitation(invitation, "busy");
            }
        });
        List<String> answers = new CopyOnWriteArrayList<>();
        // A null info prints as "null", which is why the expected strings end in it.
        Reach.InviteToRoomCallback callback = (roomId, guestId, status, info) -> answers.add(roomId + " " + guestId + " " + status + " " + info);

        alice.inviteToRoom("room1", guests("bob"), "topic", callback);
        await(() -> answers.contains("room1 bob ACCEPTED null"));
        DataSnapshot room = read(Datarefs.getInstance().getRooms().child("room1"));
        assertEquals("OPEN", room.child("commonDataList/status").getValue());
        assertEquals("alice", room.child("commonDataList/owner").getValue());
        // Accepting creates bob's participant entry in the room, but with wasInsideRoom false,
        // since he hasn't entered.
        assertEquals(false, room.child("participantList/bob/wasInsideRoom").getValue());

        // A null topic is allowed.
        alice.inviteToRoom("room2", guests("bob"), null, callback);
        await(() -> answers.contains("room2 bob REJECTED busy"));

        // cancelling all of a room's invitations, then inviting guests who are invited already
        alice.inviteToRoom("room3", guests("ben", "cid"), "later", callback);
        // Waiting for cid's invitation to be written ensures the cancel has invitations to act on.
        readUntil(reach.child("invitationList/cid"), s -> s.getChildrenCount() == 1);
        // A null guest cancels the invitation of every guest of room3, and each cancelled guest is
        // reported to the callback.
        alice.cancelInvitation("room3", null);
        await(() -> answers.contains("room3 ben CANCELED null") && answers.contains("room3 cid CANCELED null"));
        // Inviting the same guests to room4 twice leaves each guest with three invitations:
        // room3's cancelled one, the first room4 one cancelled by the repeat, and the second still
        // ongoing, which gives "CANCELED CANCELED ONGOING".
        alice.inviteToRoom("room4", guests("ben", "cid"), null, callback);
        alice.inviteToRoom("room4", guests("ben", "cid"), null, callback);
        for (String guest : guests("ben", "cid")) {
            readUntil(TestRefs.onServer(reach.child("invitationList/" + guest).toString()),
                s -> "CANCELED CANCELED ONGOING".equals(statuses(s)));
        }
    }

    /** The statuses of the invitations, in order. */
    private static String statuses(DataSnapshot invitations) {
        // String.valueOf turns a missing status into "null" rather than failing. Children come in
        // the snapshot's key order.
        List<String> statuses = new ArrayList<>();
        for (DataSnapshot invitation : invitations.getChildren()) {
            statuses.add(String.valueOf(invitation.child("status").getValue()));
        }
        return String.join(" ", statuses);
    }

    @Test
    public void beingInvited() {
        Reach alice = new Reach(app, "alice");
        Reach bob = new Reach(app, "bob");
        List<Invitation> received = new CopyOnWriteArrayList<>();
        List<Invitation> changed = new CopyOnWriteArrayList<>();
        // received collects new invitations, and changed collects updates to them.
        bob.setOnNewRoomInvitation(received::add);
        bob.setOnRoomInvitationChanged(changed::add);

        alice.inviteToRoom("room1", guests("bob"), "topic");
        await(() -> received.size() == 1);
        assertEquals("alice", received.get(0).getFrom());
        assertEquals("topic", received.get(0).gettopic());
        assertEquals(Constants.StatusInvitation.ONGOING, received.get(0).getStatusInvitation());
        bob.acceptInvitation(received.get(0));
        // Bob's own acceptance comes back to him through the changed listener.
        await(() -> changed.size() == 1);
        assertEquals(Constants.StatusInvitation.ACCEPTED, changed.get(0).getStatusInvitation());

        alice.inviteToRoom("room2", guests("bob"), "topic");
        await(() -> received.size() == 2);
        bob.rejectInvitation(received.get(1), "busy");
        await(() -> changed.size() == 2);
        assertEquals(Constants.StatusInvitation.REJECTED, changed.get(1).getStatusInvitation());
        assertEquals("busy", changed.get(1).getStatusInfo());

        // unanswered, an invitation is rejected by itself
        bob.setNewRoomInvitationTimeout(500, "no answer");
        alice.inviteToRoom("room3", guests("bob"), "topic");
        await(() -> changed.size() == 3);
        assertEquals(Constants.StatusInvitation.REJECTED, changed.get(2).getStatusInvitation());
        assertEquals("no answer", changed.get(2).getStatusInfo());

        try {
            // A null invitation is refused with IllegalArgumentException.
            bob.acceptInvitation(null);
            fail("a null invitation was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void archivingMovesFinishedInvitations() {
        Webcombase rooms = Datarefs.getInstance().getRooms();
        // The rooms' statuses are what archiving compares each invitation against.
        rooms.child("open/commonDataList/status").setValue("OPEN");
        rooms.child("closed/commonDataList/status").setValue("CLOSE");
        Webcombase mine = reach.child("invitationList/bob");
        // Each row holds a key, a room and a status. Only the ongoing invitation in an open room
        // should stay; the other five move to history.
        String[][] invitations = {{"rejected", "open", "REJECTED"}, {"canceled", "open", "CANCELED"},
            {"ongoing", "open", "ONGOING"}, {"accepted", "closed", "ACCEPTED"}, {"stale", "closed", "ONGOING"},
            {"unknown", "closed", "LOST"}};
        for (String[] invitation : invitations) {
            Map<String, Object> value = new HashMap<>();
            value.put("from", "alice");
            value.put("room", invitation[1]);
            value.put("timestamp_creation", 1L);
            value.put("status", invitation[2]);
            // Writing through TestUtils.write confirms each invitation is on the server before
            // bob's Reach exists.
            TestUtils.write(mine.child(invitation[0]), value);
        }
        Reach bob = new Reach(app, "bob");
        AtomicBoolean archived = new AtomicBoolean();
        bob.archiveMyInvitations(() -> archived.set(true));
        await(archived::get);

        DataSnapshot left = readUntil(mine, s -> s.getChildrenCount() == 1);
        assertTrue(left.hasChild("ongoing"));
        DataSnapshot history = readUntil(reach.child("invitationListHistory/bob"), s -> s.getChildrenCount() == 5);
        assertEquals("REJECTED", history.child("rejected/status").getValue());
        assertEquals("ACCEPTED", history.child("accepted/status").getValue());
        // The ongoing invitation whose room is closed is archived with status CANCELED, while the
        // one with the unknown status LOST keeps its room when moved.
        assertEquals("CANCELED", history.child("stale/status").getValue());
        assertEquals("closed", history.child("unknown/room").getValue());
    }

    @Test
    public void invitationThroughAParcel() {
        // Fields are written in the order createFromParcel reads them: id, from, room, creation
        // and end timestamps, topic, status and status info.
        Parcel in = Parcel.obtain();
        for (String field : new String[] {"id1", "alice", "room1"}) {
            in.writeString(field);
        }
        in.writeLong(10L);
        in.writeLong(-1L);
        // The text "null" in the topic slot comes back as a null topic, and getVal then has no
        // topic key at all.
        in.writeString("null");
        in.writeString("REJECTED");
        in.writeString("busy");
        // Rewinds the parcel so reading starts at the first field.
        in.setDataPosition(0);
        Invitation invitation = Invitation.CREATOR.createFromParcel(in);

        Parcel out = Parcel.obtain();
        // A second round trip through writeToParcel proves that the write order matches the read
        // order.
        invitation.writeToParcel(out, 0);
        out.setDataPosition(0);
        Invitation copy = Invitation.CREATOR.createFromParcel(out);
        assertEquals("id1", copy.getInvitationId());
        assertEquals("alice", copy.getFrom());
        assertEquals("room1", copy.getRoomId());
        assertEquals(10L, copy.getTimestampCreation());
        assertEquals(-1L, copy.getTimestampEnd());
        assertNull(copy.gettopic());
        assertEquals(Constants.StatusInvitation.REJECTED, copy.getStatusInvitation());
        assertEquals("busy", copy.getStatusInfo());
        assertEquals(2, Invitation.CREATOR.newArray(2).length);
        assertFalse(copy.getVal().containsKey("topic"));
    }
}
