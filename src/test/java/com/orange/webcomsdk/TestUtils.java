/*
 * Helpers that let Robolectric tests drive the library against a local Node server from
 * stubs/server. connect makes sure something listens on localhost port 80, starting the server if
 * not, then rebuilds the Datarefs singleton on a fresh base URL. await is the shared wait loop,
 * and write, readUntil and startServer all depend on it. It pumps the main looper, because the
 * datastore's callbacks are posted there and would never run while the test thread only sleeps.
 * token builds signed credentials for the server's checks. Call connect before anything else,
 * since it starts the server and sets the URL that every ref points to.
 */
package com.orange.webcomsdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.orange.webcomsdk.settings.SettingsUtils;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.firebase.client.Webcombase;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;

/**
 * Runs the library against the stand-in server of stubs/server, started here unless it listens.
 */
public final class TestUtils {

    /**
     * Only static helpers, so no instances.
     */
    private TestUtils() {
    }

    /**
     * Grants INTERNET as Android does for an app that declares it, points the settings at the
     * stand-in server with a namespace of the test's own, and builds Datarefs from them.
     */
    public static Application connect(String namespace) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        startServer();
        // An instance left by an earlier test in the same JVM is closed before the URL changes, so
        // two tests never talk through one connection.
        if (Datarefs.getInstance() != null) {
            Datarefs.getInstance().close();
        }
        // The nanoTime suffix gives each call its own path, e.g. "reach" becomes base/reach
        // followed by a long number, so data left in the same namespace by earlier tests or runs
        // is never seen.
        SettingsUtils.setWebcombaseUrl(app, "http://localhost/base/" + namespace + System.nanoTime());
        Datarefs.getInstance(app);
        return app;
    }

    /**
     * Runs the main looper, where the datastore's events arrive, until the condition holds; its
     * clock moves on with it, so delayed tasks run too.
     */
    public static void await(BooleanSupplier condition) {
        // The deadline is 15 s of wall-clock time. It is checked before each pass, so a condition
        // that never holds fails with "timed out" instead of hanging the build.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor moves the paused looper clock on by 10 ms and runs whatever falls due, which
            // is how delayed tasks such as a 500 ms invitation timeout fire. The real sleep gives
            // the network threads time to deliver.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Writes the value and waits until the server has it. */
    public static void write(Webcombase ref, Object value) {
        // The error is wrapped in an array so that a null error still reads as done: a null
        // reference means no answer yet, and an array holding null means written without error.
        final AtomicReference<Object[]> done = new AtomicReference<>();
        ref.setValue(value, (error, written) -> done.set(new Object[] {error}));
        await(() -> done.get() != null);
        // Fails the test if the server reported an error for the write.
        assertNull(done.get()[0]);
    }

    /** Reads the location once, when its data arrives. */
    public static DataSnapshot read(Query ref) {
        // A predicate that accepts everything returns the first snapshot delivered.
        return readUntil(ref, snapshot -> true);
    }

    /** Listens to the location until its data passes the test. */
    public static DataSnapshot readUntil(Query ref, Predicate<DataSnapshot> test) {
        final AtomicReference<DataSnapshot> found = new AtomicReference<>();
        ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (test.test(snapshot)) {
                    // compareAndSet keeps the first passing snapshot, even if later events pass
                    // too before await notices.
                    found.compareAndSet(null, snapshot);
                }
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        await(() -> found.get() != null);
        // The listener is removed once a match is found so it stops firing into later steps.
        ref.removeEventListener(listener);
        return found.get();
    }

    /** A credential the stand-in server accepts: an HS256 token signed with its secret. */
    public static String token(String claims) {
        // Each JWT part uses URL-safe base64 without padding.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String body = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        try {
            // The key comes from STUB_SECRET, with a fixed default otherwise. It must match the
            // one the server checks with.
            String secret = System.getenv().getOrDefault("STUB_SECRET", "stub-secret");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The HMAC is taken over "header.payload" and appended as the third dot-separated
            // part.
            return body + "." + b64.encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Checked crypto exceptions become test failures.
            throw new AssertionError(e);
        }
    }

    /**
     * synchronized so that concurrent connect calls can't launch two servers.
     */
    private static synchronized void startServer() {
        if (listening()) {
            return;
        }
        try {
            // Runs node from the working directory, and inheritIO sends the server's output to the
            // test's console.
            Process server = new ProcessBuilder("node", "stubs/server/server.js").directory(new File(".")).inheritIO().start();
            // The hook stops the server when the JVM exits. A server that was already listening
            // was not started here and is left running.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Waits, with await's 15 s deadline, until the port accepts connections.
        await(TestUtils::listening);
    }

    private static boolean listening() {
        // Opening a TCP connection to port 80 is the probe, and any failure counts as not
        // listening.
        try (Socket socket = new Socket("localhost", 80)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
