/*
 * Stand-in for the WebRTC media engine (org.webrtc): its served builds are native Android
 * libraries that don't load here. Only the members the library calls; an app brings the real one.
 */
package org.webrtc;

import java.util.LinkedList;

public class MediaConstraints {

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * The real class also keeps an optional list; this one has only mandatory.
     */
    public final LinkedList<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
}
