/*
 * Stand-in for the WebRTC media engine (org.webrtc): its served builds are native Android
 * libraries that don't load here. Only the members the library calls; an app brings the real one.
 */
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {

    public static void initializeFieldTrials(String fieldTrialsInitString) {
    }

    /**
     * Gives true for any non-null context; the real call reports whether the native engine
     * started.
     */
    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio,
            boolean initializeVideo, boolean videoCodecHwAcceleration, Object renderEGLContext) {
        return context != null;
    }

    /**
     * The ICE servers and constraints are ignored here; the real factory configures the connection
     * with them.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public void dispose() {
    }
}
