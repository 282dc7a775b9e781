/*
 * Robolectric tests of the Webcombase client against a server. Each test writes through the app's
 * datastore root and checks the result through a reference on a separate connection, so the
 * assertions see the server's copy rather than the writer's. The tests cover writes, transactions,
 * disconnect handlers, authentication and the default-config rules. complete and into turn
 * completion listeners into values that a test can wait for.
 */
package com.firebase.client;

import static com.orange.webcomsdk.TestUtils.await;
import static com.orange.webcomsdk.TestUtils.read;
import static com.orange.webcomsdk.TestUtils.readUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.orange.webcomsdk.Datarefs;
import com.orange.webcomsdk.TestUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebcombaseTest {

    private Webcombase root;

    @Before
    public void setUp() {
        // Connects through TestUtils and takes the datastore of the resulting Datarefs as the root
        // of every test.
        TestUtils.connect("webcombase");
        root = Datarefs.getInstance().getDatastore();
    }

    /** A reference on a connection of its own, which sees what the server holds. */
    private Webcombase onServer(String path) {
        return TestRefs.onServer(root.toString() + "/" + path);
    }

    /** Waits for a write's completion and returns its error. */
    private static FirebaseError complete(AtomicReference<FirebaseError[]> done) {
        await(() -> done.get() != null);
        return done.get()[0];
    }

    private static Firebase.CompletionListener into(AtomicReference<FirebaseError[]> done) {
        return (error, ref) -> done.set(new FirebaseError[] {error});
    }

    @Test
    public void writesReachTheServerAndTheListeners() {
        Webcombase list = root.child("list");
        List<String> added = new ArrayList<>();
        list.addChildEventListener(new ChildEventListener() {
            @Override public void onChildAdded(DataSnapshot snapshot, String previous) { added.add(snapshot.getName()); }
            @Override public void onChildChanged(DataSnapshot snapshot, String previous) { }
            @Override public void onChildRemoved(DataSnapshot snapshot) { }
            @Override public void onChildMoved(DataSnapshot snapshot, String previous) { }
            @Override public void onCancelled(FirebaseError error) { }
        });
        AtomicReference<FirebaseError[]> pushed = new AtomicReference<>();
        Webcombase item = list.push();
        // Priority 2 is given as an int, and the assertion below expects it back as the double
        // 2.0.
        item.setValue(Collections.singletonMap("name", "a"), 2, into(pushed));
        assertNull(complete(pushed));
        // updateChildren adds age next to name instead of replacing the item; the number comes
        // back as the Long 3L.
        item.updateChildren(Collections.singletonMap("age", (Object) 3));
        list.child("b").setValue("x");
        list.child("b").setPriority("p");
        list.child("c").setValue("gone");
        AtomicReference<FirebaseError[]> removed = new AtomicReference<>();
        list.child("c").removeValue(into(removed));
        // The earlier writes have no listeners, so the test relies on this last completion before
        // reading the list from the server.
        assertNull(complete(removed));

        // Read on a separate connection, so these checks see the server's copy.
        DataSnapshot held = read(onServer("list"));
        assertEquals("a", held.child(item.getName() + "/name").getValue());
        assertEquals(3L, held.child(item.getName() + "/age").getValue());
        assertEquals(2.0, held.child(item.getName()).getPriority());
        assertEquals("x", held.child("b").getValue());
        assertEquals("p", held.child("b").getPriority());
        assertFalse(held.hasChild("c"));
        assertTrue(added.contains(item.getName()));

        assertEquals(root.toString() + "/list/" + item.getName(), item.toString());
        assertEquals(list, item.getParent());
        assertEquals(root, item.getRoot());
        assertNull(root.getParent());
        assertEquals("list", list.getName());
        // References compare by location: a new Webcombase on the same URL equals list.
        assertEquals(new Webcombase(list.toString()), list);
        assertNotEquals(list, item);
    }

    @Test
    public void concurrentTransactionsBothCommit() {
        AtomicInteger committed = new AtomicInteger();
        Transaction.Handler increment = new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData data) {
                Long value = (Long) data.getValue();
                // A missing counter reads as null and starts at 1.
                data.setValue(value == null ? 1 : value + 1);
                return Transaction.success(data);
            }

            @Override
            public void onComplete(FirebaseError error, boolean done, DataSnapshot snapshot) {
                if (done) {
                    committed.incrementAndGet();
                }
            }
        };
        root.child("counter").runTransaction(increment);
        onServer("counter").runTransaction(increment);
        await(() -> committed.get() == 2);
        assertEquals(2L, read(onServer("counter")).getValue());
    }

    @Test
    public void disconnectWritesRunWhenTheConnectionDrops() {
        Webcombase mine = root.child("presence");
        mine.child("set").onDisconnect().setValue("offline");
        mine.child("update").onDisconnect().updateChildren(Collections.singletonMap("state", (Object) "away"));
        mine.child("remove").setValue("here");
        mine.child("remove").onDisconnect().removeValue();
        mine.child("cancelled").onDisconnect().setValue("never");
        AtomicReference<FirebaseError[]> cancelled = new AtomicReference<>();
        mine.child("cancelled").onDisconnect().cancel(into(cancelled));
        // The cancel's completion is awaited before going offline.
        assertNull(complete(cancelled));
        assertEquals("here", read(onServer("presence/remove")).getValue());

        Webcombase.goOffline();
        // Waits until the snapshot shows the effects of all three armed handlers, which can only
        // appear after the connection is dropped.
        DataSnapshot held = readUntil(onServer("presence"),
            snapshot -> snapshot.hasChild("set") && snapshot.hasChild("update") && !snapshot.hasChild("remove"));
        assertEquals("offline", held.child("set").getValue());
        assertEquals("away", held.child("update/state").getValue());
        assertFalse(held.hasChild("remove"));
        // The cancelled handler left no value behind.
        assertFalse(held.hasChild("cancelled"));

        Webcombase.goOnline();
        AtomicReference<FirebaseError[]> back = new AtomicReference<>();
        mine.child("back").setValue(true, into(back));
        assertNull(complete(back));
        assertEquals(true, read(onServer("presence/back")).getValue());
    }

    @Test
    public void authAcceptsASignedTokenAndRefusesOthers() {
        AtomicReference<Object> success = new AtomicReference<>();
        List<Integer> errors = new CopyOnWriteArrayList<>();
        Firebase.AuthListener listener = new Firebase.AuthListener() {
            @Override public void onAuthError(FirebaseError error) { errors.add(error.getCode()); }
            @Override public void onAuthSuccess(Object authData) { success.set(authData); }
            @Override public void onAuthRevoked(FirebaseError error) { }
        };
        // TestUtils.token signs the given claims. The success value is a map whose auth entry
        // holds the claims' d data, here uid alice.
        root.auth(TestUtils.token("{\"v\":0,\"d\":{\"uid\":\"alice\"}}"), listener);
        await(() -> success.get() != null);
        assertEquals("alice", ((Map<?, ?>) ((Map<?, ?>) success.get()).get("auth")).get("uid"));

        // a token that the secret did not sign
        root.auth(TestUtils.token("{\"d\":{}}") + "x", listener);
        // The rejection is matched by its error code.
        await(() -> errors.contains(FirebaseError.INVALID_TOKEN));

        AtomicReference<FirebaseError[]> out = new AtomicReference<>();
        root.unauth(into(out));
        assertNull(complete(out));
    }

    @Test
    public void defaultConfigIsFixedOnceUsedAndRenewedByClose() {
        Config used = Webcombase.getDefaultConfig();
        try {
            Webcombase.setDefaultConfig(new Config());
            fail("a config in use was replaced");
        } catch (FirebaseException expected) {
        }
        // the connection of the dropped config closes
        AtomicReference<FirebaseError[]> armed = new AtomicReference<>();
        root.child("dropped").onDisconnect().setValue("closed", into(armed));
        assertNull(complete(armed));
        // Closing drops the connection, so the server runs the armed write; readUntil waits for
        // it.
        root.close();
        readUntil(onServer("dropped"), s -> "closed".equals(s.getValue()));
        Config mine = new Config();
        // Accepted now because close released the config that was in use.
        Webcombase.setDefaultConfig(mine);
        assertSame(mine, Webcombase.getDefaultConfig());

        AtomicReference<FirebaseError[]> written = new AtomicReference<>();
        new Webcombase(root.toString()).child("again").setValue(1, into(written));
        assertNull(complete(written));
        assertEquals(1L, read(onServer("again")).getValue());
        // Using the config through a reference froze it.
        assertTrue(mine.isFrozen());
        root.close();
        // After close the default is a new Config, not the one just used.
        assertNotSame(mine, Webcombase.getDefaultConfig());
    }
}
