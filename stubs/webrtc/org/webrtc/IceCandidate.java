/*
 * Stand-in for the WebRTC media engine (org.webrtc): its served builds are native Android
 * libraries that don't load here. Only the members the library calls; an app brings the real one.
 */
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
