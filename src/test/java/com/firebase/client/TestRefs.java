package com.firebase.client;

/**
 * References on connections of their own, which see what the server holds.
 */
public final class TestRefs {

    private TestRefs() {
    }

    public static Webcombase onServer(String url) {
        return new Webcombase(url, new Config());
    }
}
