/*
 * Stand-in for the WebRTC media engine (org.webrtc): its served builds are native Android
 * libraries that don't load here. Only the members the library calls; an app brings the real one.
 */
package org.webrtc;

import java.util.LinkedList;

public class VideoTrack extends MediaStreamTrack {
    private final LinkedList<VideoRenderer> renderers = new LinkedList<VideoRenderer>();

    VideoTrack(String id) {
        super(id);
    }

    /**
     * Only stores the renderer; no frame ever reaches it.
     */
    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }
}
