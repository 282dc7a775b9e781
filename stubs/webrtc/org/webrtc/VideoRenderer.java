/*
 * Stand-in for the WebRTC media engine (org.webrtc): its served builds are native Android
 * libraries that don't load here. Only the members the library calls; an app brings the real one.
 */
package org.webrtc;

public class VideoRenderer {

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    /** A decoded frame: the stand-in delivers none. */
    public static class I420Frame {
    }

    /**
     * callbacks never receives a frame here, unlike with a real renderer.
     */
    private final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
