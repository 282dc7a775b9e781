/*
 * Exercises the call machinery of this package against the PeerConnection in org.webrtc, with each
 * test starting from an app returned by TestUtils.connect("webrtc"). Progress inside the stacks is
 * observed through Robolectric's ShadowLog: a stack counts as connected, or as having heard an
 * offer, once it has logged a line with the matching prefix. The call test brings up a publisher
 * through Webrtcmng and a subscriber built directly, and checks what they signal under one
 * datastore node and how shared stacks close. The other tests cover where the ICE servers come
 * from and the readiness callbacks of the peer connection factory.
 */
package com.orange.webcomsdk.webrtcmngr;

import static com.orange.webcomsdk.TestUtils.await;
import static com.orange.webcomsdk.TestUtils.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Webcombase;
import com.orange.webcomsdk.Constants;
import com.orange.webcomsdk.Datarefs;
import com.orange.webcomsdk.TestUtils;
import com.orange.webcomsdk.Utils;
import com.orange.webcomsdk.webrtcmngr.view.WebrtcView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.PeerConnection;

@RunWith(RobolectricTestRunner.class)
public class WebrtcTest {

    private Application app;

    @Before
    public void setUp() {
        app = TestUtils.connect("webrtc");
    }

    /**
     * The stack id sits in the brackets, so "pub" matches
     * "(webcomSDK::Webrtc[pub]::onIceConnected)" and not the subscriber's line.
     */
    private static boolean iceConnected(String stackId) {
        return logged("Webrtc", "(webcomSDK::Webrtc[" + stackId + "]::onIceConnected)") > 0;
    }

    /** How many messages of the tag start with the text. */
    private static int logged(String tag, String start) {
        int count = 0;
        // Matching is by prefix, so messages that go on with details after the given text still
        // count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void callIsSignalledThroughTheDatastore() {
        // Signalling nodes are keyed by device: this device's offer and candidates go under
        // call/<me>, while the peer's answer goes under call/peer.
        String me = Utils.appInstanceId();
        Webcombase call = Datarefs.getInstance().getWebrtc().child("call");
        List<String> closed = new CopyOnWriteArrayList<>();
        // closed while its ICE servers are read, a call closes without a peer connection
        Webrtc early = new Webrtc(app, true, call.child("early"), call.child("none"), "early",
            Constants.ActionType.AUDIO_VIDEO, false, false, null);
        early.close(() -> closed.add("early"));
        await(() -> closed.contains("early"));
        // Even after a separate read of the ICE servers completes, the early close has kept any
        // createPeerConnection line from being logged.
        AtomicReference<LinkedList<PeerConnection.IceServer>> servers = new AtomicReference<>();
        IceServersMng.getIceServers(app, servers::set);
        await(() -> servers.get() != null);
        assertEquals(0, logged("PeerConnectionClient", "(webcomSDK::PeerConnectionClient::createPeerConnection)"));
        // Closing a call that is already closed still runs the callback, and at once, because the
        // list is compared without awaiting.
        early.close(() -> closed.add("early again"));
        assertEquals(Arrays.asList("early", "early again"), closed);
        // Clearing the list lets the later checks compare exact lists.
        closed.clear();

        // this device publishes to the device "peer"
        Webrtcmng.VirtualWebrtcStack publisher = Webrtcmng.createWebrtc(app, null, "peer", () -> closed.add("publisher"),
            true, Constants.ActionType.AUDIO_VIDEO, "pub", "call", false, false);
        // the subscribing side, as the device "peer" runs it
        WebrtcView view = new WebrtcView(app);
        // The subscriber gets call/peer and then call/<me>, the reverse of the publisher's pair,
        // so the two sides meet through the datastore.
        Webrtc subscriber = new Webrtc(app, false, call.child("peer"), call.child(me), "sub",
            Constants.ActionType.AUDIO_VIDEO, false, false, view);
        subscriber.setOnClose(() -> closed.add("subscriber"));

        // The PeerConnection used here reports ICE connected only after both descriptions and a
        // remote candidate are set, so both stacks connecting means the offer, the answer and the
        // candidates all crossed the datastore.
        await(() -> iceConnected("pub") && iceConnected("sub"));
        DataSnapshot signalled = read(call);
        assertEquals("offer", signalled.child(me + "/sdpOffer/type").getValue());
        String offer = (String) signalled.child(me + "/sdpOffer/sdp").getValue();
        // The offer gets one m= section for each local track, so audio and video lines show that
        // both kinds of track were sent for AUDIO_VIDEO.
        assertTrue(offer.contains("m=audio") && offer.contains("m=video"));
        assertEquals("answer", signalled.child("peer/sdpAnswer/type").getValue());
        assertTrue(signalled.child(me + "/iceCandidatesList").hasChildren());
        assertTrue(signalled.child("peer/iceCandidatesList").hasChildren());
        // The view holds one child while the call is up and none after close, as checked further
        // down.
        assertEquals(1, view.getChildCount());

        // a second stack with the same id shares the real one, which outlives it
        Webrtcmng.VirtualWebrtcStack second = Webrtcmng.createWebrtc(app, null, "peer", null,
            true, Constants.ActionType.AUDIO_VIDEO, "pub", "call", false, false);
        // closeWebrtc gives true for a registered handle and runs its callback at once; the
        // publisher's onClose did not run, since the list holds only "second".
        assertTrue(Webrtcmng.closeWebrtc(second, true, () -> closed.add("second")));
        assertEquals(Arrays.asList("second"), closed);
        assertTrue(Webrtcmng.mWebrtcStacks.containsKey("pub"));

        // Closing the last handle runs both this callback and the onClose given at creation, and
        // removes "pub" from the map.
        Webrtcmng.closeWebrtc(publisher, true, () -> closed.add("publisher closed"));
        await(() -> closed.containsAll(Arrays.asList("publisher", "publisher closed")));
        assertFalse(Webrtcmng.mWebrtcStacks.containsKey("pub"));
        // A handle no longer registered gives false, yet its callback still runs, and at once.
        assertFalse(Webrtcmng.closeWebrtc(publisher, true, () -> closed.add("unknown")));
        assertTrue(closed.contains("unknown"));

        // A null callback still fires the onClose set through setOnClose.
        subscriber.close(null);
        await(() -> closed.contains("subscriber"));
        assertEquals(0, view.getChildCount());
        // a closed call hears no more offers
        String offerHeard = "(webcomSDK::Webrtc[sub]::initSdpCallbacks::mLocalDataRefCb::mRemoteDataRef)receive sdp offer=";
        assertEquals(1, logged("Webrtc", offerHeard));
        // Writing null first makes the rewrite a real change, so a listener still attached would
        // log a second offer; the count staying at one shows it was removed.
        TestUtils.write(call.child(me + "/sdpOffer"), null);
        TestUtils.write(call.child(me + "/sdpOffer"), signalled.child(me + "/sdpOffer").getValue());
        assertEquals(1, logged("Webrtc", offerHeard));
    }

    @Test
    public void iceServersFromTheDatastoreElseTheDefault() {
        AtomicReference<LinkedList<PeerConnection.IceServer>> got = new AtomicReference<>();
        IceServersMng.getIceServers(app, got::set);
        await(() -> got.get() != null);
        // With no config/iceServers written yet, three servers come back, the first being the
        // turns relay with the user admin.
        assertEquals(3, got.get().size());
        assertEquals("turns:turn1.relay.example:443", got.get().get(0).uri);
        assertEquals("admin", got.get().get(0).username);

        Map<String, Object> turn = new HashMap<>();
        turn.put("url", "turn:localhost:3478");
        turn.put("username", "user");
        turn.put("credential", "secret");
        Map<String, Object> servers = new HashMap<>();
        servers.put("a", java.util.Collections.singletonMap("url", "stun:localhost:3478"));
        servers.put("b", turn);
        // Entry c has no url and is dropped, so three entries give two servers.
        servers.put("c", java.util.Collections.singletonMap("username", "no url"));
        TestUtils.write(Datarefs.getInstance().getDatastore().child("config/iceServers"), servers);
        got.set(null);
        IceServersMng.getIceServers(app, got::set);
        await(() -> got.get() != null);
        assertEquals(2, got.get().size());
        // a comes before b in the result, matching key order.
        assertEquals("stun:localhost:3478", got.get().get(0).uri);
        // A url-only entry gets an empty password, as the one-argument IceServer constructor
        // gives.
        assertEquals("", got.get().get(0).password);
        assertEquals("user", got.get().get(1).username);
        assertEquals("secret", got.get().get(1).password);
    }

    @Test
    public void factoryIsReadyThenClosed() {
        WebrtcPeerConnectionFactory factory = new WebrtcPeerConnectionFactory();
        AtomicInteger ready = new AtomicInteger();
        // The last argument runs once the factory is ready, which the first await waits for.
        factory.createPeerConnectionFactory(app, null, ready::incrementAndGet);
        await(() -> ready.get() == 1);
        assertTrue(factory.isReady());
        assertNotNull(factory.getPeerConnectionFactory());
        // Once the factory is ready, waitForReady and a repeated create both run their callbacks
        // at once, so the count is 3 without awaiting: one from the first create, then one for
        // each call.
        factory.waitForReady(ready::incrementAndGet);
        factory.createPeerConnectionFactory(app, null, ready::incrementAndGet);
        assertEquals(3, ready.get());

        // The factory is only seen as cleared after close, so its null is awaited.
        factory.close();
        await(() -> factory.getPeerConnectionFactory() == null);
    }
}
