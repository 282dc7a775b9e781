/*
 * Stand-in for the WebRTC media engine (org.webrtc): its served builds are native Android
 * libraries that don't load here. Only the members the library calls; an app brings the real one.
 */
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Always gives true here; the real track returns the engine's result.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
