/*
 * Test helpers that build Webcombase references outside the app's default setup: onServer gives a
 * reference on a fresh Config, and offline gives a Config whose RunLoop discards every task.
 */
package com.firebase.client;

import java.util.concurrent.ScheduledFuture;

/**
 * References on connections of their own, which see what the server holds.
 */
public final class TestRefs {

    private TestRefs() {
    }

    public static Webcombase onServer(String url) {
        // A new Config on each call gives the reference a connection of its own rather than the
        // default one.
        return new Webcombase(url, new Config());
    }

    /** A config whose repos run none of their work, so they never connect. */
    public static Config offline() {
        Config config = new Config();
        config.setRunLoop(new RunLoop() {
            @Override
            public void scheduleNow(Runnable runnable) {
            }

            @Override
            public ScheduledFuture schedule(Runnable runnable, long delay) {
                return null;
            }
        });
        return config;
    }
}
