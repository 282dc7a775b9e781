/*
 * Tests of Room covering participants, chat, publishing, subscribing and muting. Two Room objects
 * for different users join the same room "room", sharing one Datarefs connection and one app
 * instance id. setUp connects under the "room" namespace and keeps the room's publishedMediaList.
 * subscribeFromAnotherDevice writes a subscriber entry for a user carol by hand. The publisher's
 * response, an sdpOffer under the webrtc tree at the entry's peercoRef, shows the publisher has
 * built a connection for that subscriber.
 */
package com.orange.webcomsdk.room;

import static com.orange.webcomsdk.TestUtils.await;
import static com.orange.webcomsdk.TestUtils.read;
import static com.orange.webcomsdk.TestUtils.readUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.firebase.client.DataSnapshot;
import com.firebase.client.ServerValue;
import com.firebase.client.Webcombase;
import com.orange.webcomsdk.Constants;
import com.orange.webcomsdk.Datarefs;
import com.orange.webcomsdk.TestUtils;
import com.orange.webcomsdk.Utils;
import com.orange.webcomsdk.webrtcmngr.localmediastream.LocalMediaStreamMng;
import com.orange.webcomsdk.webrtcmngr.view.WebrtcView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.MediaStream;

@RunWith(RobolectricTestRunner.class)
public class RoomTest {

    private Application app;
    private Webcombase media;

    @Before
    public void setUp() {
        app = TestUtils.connect("room");
        media = Datarefs.getInstance().getRooms().child("room/publishedMediaList");
    }

    /** Writes the entry that a subscriber on another device writes for the stream. */
    private void subscribeFromAnotherDevice(String streamId, String peercoId) {
        Map<String, Object> entry = new HashMap<>();
        // ServerValue.TIMESTAMP has the server fill in its own time.
        entry.put("ts", ServerValue.TIMESTAMP);
        entry.put("userId", "carol");
        entry.put("peercoId", peercoId);
        entry.put("peercoRef", "ref-" + peercoId);
        // The key "device-" plus the id differs from this device's own subscriber key, which is
        // its app instance id, so the entry never clashes with bob's subscriptions. The offer
        // appears under "ref-" plus the id.
        media.child(streamId + "/subscribersList/device-" + peercoId).setValue(entry);
    }

    @Test
    public void participantsJoinAndLeave() {
        Room alice = new Room(app, "alice", "room");
        List<String> events = new CopyOnWriteArrayList<>();
        alice.setOnParticipantJoin(participant -> events.add("join " + participant.getName()));
        alice.setOnParticipantLeave(participant -> events.add("leave " + participant.getName()));

        Room bob = new Room(app, "bob", "room");
        // Bob's join is reported to alice, and no leave is reported yet.
        await(() -> events.contains("join bob"));
        assertFalse(events.contains("leave bob"));
        // close(false) leaves only bob, while alice's close(true) also closes the room. The room
        // ends up with status CLOSE and alice marked disconnected but recorded as having been
        // inside.
        bob.close(false);
        await(() -> events.contains("leave bob"));

        alice.close(true);
        DataSnapshot room = readUntil(Datarefs.getInstance().getRooms().child("room"),
            s -> "CLOSE".equals(s.child("commonDataList/status").getValue()));
        assertEquals(false, room.child("participantList/alice/connected").getValue());
        assertEquals(true, room.child("participantList/alice/wasInsideRoom").getValue());
    }

    @Test
    public void chatReachesTheOtherParticipant() {
        Room alice = new Room(app, "alice", "room");
        Room bob = new Room(app, "bob", "room");
        List<Message> heard = new CopyOnWriteArrayList<>();
        bob.setOnInstantMessage(heard::add);
        alice.sendInstantMessage("hello bob");
        // The test also waits for a positive timestamp, so the message only counts once its time
        // is set.
        await(() -> heard.size() == 1 && heard.get(0).getTimestamp() > 0);
        assertEquals("alice", heard.get(0).getFrom());
        assertEquals("hello bob", heard.get(0).getBody());
    }

    @Test
    public void publishingListsTheStreamUntilUnpublished() {
        Room alice = new Room(app, "alice", "room");
        Room bob = new Room(app, "bob", "room");
        List<Stream> published = new CopyOnWriteArrayList<>();
        List<String> unpublished = new CopyOnWriteArrayList<>();
        bob.setOnPublishedStream(published::add);
        bob.setOnUnPublishedStream(unpublished::add);

        WebrtcView preview = new WebrtcView(app);
        alice.publishStream("cam", preview, Constants.ActionType.AUDIO_VIDEO);
        // Publishing with a view adds one child view to it before the call returns.
        assertEquals(1, preview.getChildCount());
        await(() -> published.size() == 1 && bob.getAvailableStream("cam") != null);
        Stream stream = published.get(0);
        assertEquals("alice", stream.getFrom());
        assertEquals("room", stream.getRoomId());
        // The stream records the publishing device's instance id.
        assertEquals(Utils.appInstanceId(), stream.getAppInstanceId());
        assertEquals(Constants.ActionType.AUDIO_VIDEO, stream.getActionType());
        assertEquals(1, bob.getAvailableStreams().size());

        // the close callback runs once, when the stacks of both subscribers have closed
        for (String call : new String[] {"p-cam", "p-cam2"}) {
            // The test waits for each subscriber's offer, so both publisher connections exist
            // before unpublishing.
            subscribeFromAnotherDevice("cam", call);
            readUntil(Datarefs.getInstance().getWebrtc().child("ref-" + call + "/" + Utils.appInstanceId() + "/sdpOffer"),
                s -> s.hasChild("sdp"));
        }
        AtomicInteger closed = new AtomicInteger();
        alice.unPublishStream("cam", closed::incrementAndGet);
        await(() -> closed.get() > 0);
        await(() -> unpublished.contains("cam") && bob.getAvailableStream("cam") == null);
        assertNull(read(media.child("cam")).getValue());
        // The callback was awaited above and then checked to be exactly 1, proving it doesn't run
        // once per subscriber.
        assertEquals(1, closed.get());

        // and at once when the only subscriber has left already
        alice.publishStream("voice", null, Constants.ActionType.AUDIO);
        await(() -> bob.getAvailableStream("voice") != null);
        subscribeFromAnotherDevice("voice", "p-voice");
        readUntil(Datarefs.getInstance().getWebrtc().child("ref-p-voice/" + Utils.appInstanceId() + "/sdpOffer"),
            s -> s.hasChild("sdp"));
        media.child("voice/subscribersList/device-p-voice").removeValue();
        // The subscriber is confirmed gone before unpublishing, so the callback runs inside
        // unPublishStream and is checked without await.
        readUntil(media.child("voice/subscribersList"), s -> s.getValue() == null);
        AtomicBoolean voiceClosed = new AtomicBoolean();
        alice.unPublishStream("voice", () -> voiceClosed.set(true));
        assertTrue(voiceClosed.get());
        await(() -> unpublished.contains("voice"));
        try {
            // An empty stream id is refused with IllegalArgumentException.
            alice.publishStream("", preview, Constants.ActionType.VIDEO);
            fail("an empty stream id was published");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void unsubscribingClosesThePublishersStack() {
        Room alice = new Room(app, "alice", "room");
        Room bob = new Room(app, "bob", "room");
        alice.publishStream("cam", null, Constants.ActionType.AUDIO_VIDEO);
        alice.publishStream("mic", null, Constants.ActionType.AUDIO);
        await(() -> bob.getAvailableStream("cam") != null && bob.getAvailableStream("mic") != null);

        // two streams subscribed in one second get a call each
        WebrtcView remote = new WebrtcView(app);
        // subscribeToStream returns the id of the subscribed stream.
        assertEquals("cam", bob.subscribeToStream(bob.getAvailableStream("cam"), remote));
        assertEquals("mic", bob.subscribeToStream(bob.getAvailableStream("mic"), new WebrtcView(app)));
        // The subscription entry is keyed by the subscriber's app instance id.
        Webcombase entry = media.child("cam/subscribersList/" + Utils.appInstanceId());
        DataSnapshot cam = readUntil(entry, s -> s.getValue() != null);
        assertEquals("bob", cam.child("userId").getValue());
        DataSnapshot mic = readUntil(media.child("mic/subscribersList/" + Utils.appInstanceId()), s -> s.getValue() != null);
        assertNotEquals(cam.child("peercoId").getValue(), mic.child("peercoId").getValue());
        // The remote view gets its child once the remote media arrives.
        await(() -> remote.getChildCount() == 1);

        bob.unSubscribeFromStream("cam");
        readUntil(entry, s -> s.getValue() == null);
        // the publisher's stack closes with the subscriber's, which empties the subscriber's view
        await(() -> remote.getChildCount() == 0);
    }

    @Test
    public void mutingReachesTheStreamsTracks() {
        Room alice = new Room(app, "alice", "room");
        alice.publishStream("cam", null, Constants.ActionType.AUDIO_VIDEO);
        // Muting happens before any subscriber exists, and the tests below check that the flags
        // reach the local stream's tracks once it is created.
        alice.muteAudioStream("cam");
        alice.muteVideoStream("cam");
        subscribeFromAnotherDevice("cam", "p-mute");
        // The local stream appears only after the subscriber entry leads the publisher to open a
        // connection.
        await(() -> LocalMediaStreamMng.getLocalStream() != null);
        MediaStream local = LocalMediaStreamMng.getLocalStream();
        readUntil(Datarefs.getInstance().getWebrtc().child("ref-p-mute/" + Utils.appInstanceId() + "/sdpOffer"),
            s -> s.hasChild("sdp"));
        await(() -> !local.audioTracks.get(0).enabled() && !local.videoTracks.get(0).enabled());

        alice.unmuteAudioStream("cam");
        await(() -> local.audioTracks.get(0).enabled());
        // Unmuting audio leaves video muted, because the two flags are independent.
        assertFalse(local.videoTracks.get(0).enabled());
        alice.unmuteVideoStream("cam");
        await(() -> local.videoTracks.get(0).enabled());
        alice.muteVideoStream("cam");
        await(() -> !local.videoTracks.get(0).enabled());
        assertTrue(local.audioTracks.get(0).enabled());
        // Toggling video once more checks that a track can be muted and unmuted repeatedly.
        alice.unmuteVideoStream("cam");
        await(() -> local.videoTracks.get(0).enabled());
    }
}
