/*
 * Stand-in for the WebRTC media engine (org.webrtc): a peer connection that writes an SDP text
 * from the tracks it was given, gives host candidates on the loopback address, and reports ICE
 * connected once both descriptions and a remote candidate are set. No media flows.
 */
package org.webrtc;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.LinkedList;

public class PeerConnection {

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    /**
     * The real Observer also has callbacks for signaling, ICE gathering, removed streams, data
     * channels and renegotiation; this stub's has only these three.
     */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    private final Observer observer;
    private final LinkedList<MediaStream> localStreams = new LinkedList<MediaStream>();
    private final DatagramSocket socket;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private int remoteCandidates;
    private IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
        try {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /**
     * Calls back before returning and ignores the constraints, unlike the real connection, which
     * answers asynchronously from the engine's thread.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = header();
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                section(sdp, "audio", stream, track);
            }
            for (VideoTrack track : stream.videoTracks) {
                section(sdp, "video", stream, track);
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer to answer");
            return;
        }
        // one section for each of the offer's, sending a local track of that kind when there is one
        StringBuilder sdp = header();
        for (String line : remoteDescription.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                String kind = line.substring(2, line.indexOf(' '));
                MediaStream sender = null;
                MediaStreamTrack track = null;
                for (MediaStream stream : localStreams) {
                    LinkedList<? extends MediaStreamTrack> tracks = kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
                    if (track == null && !tracks.isEmpty()) {
                        sender = stream;
                        track = tracks.getFirst();
                    }
                }
                section(sdp, kind, sender, track);
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        // Candidates are handed out at once, one loopback host candidate per mid, whereas the real
        // connection gathers them asynchronously using the configured ICE servers.
        int index = 0;
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("a=mid:")) {
                observer.onIceCandidate(new IceCandidate(line.substring(6), index++,
                        "candidate:1 1 udp 2122260223 127.0.0.1 " + socket.getLocalPort() + " typ host"));
            }
        }
        checkConnected();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        // the remote stream is made of the tracks that the description sends
        MediaStream stream = null;
        String kind = null;
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=msid:")) {
                String[] msid = line.substring(7).split(" ");
                if (stream == null) {
                    stream = new MediaStream(msid[0]);
                }
                if (kind.equals("audio")) {
                    stream.addTrack(new AudioTrack(msid[1]));
                } else {
                    stream.addTrack(new VideoTrack(msid[1]));
                }
            }
        }
        if (stream != null) {
            observer.onAddStream(stream);
        }
        checkConnected();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || !remoteDescription.description.contains("a=mid:" + candidate.sdpMid + "\r\n")
                || !candidate.sdp.contains(" typ ")) {
            return false;
        }
        remoteCandidates++;
        checkConnected();
        return true;
    }

    public void dispose() {
        iceState = IceConnectionState.CLOSED;
        socket.close();
    }

    private void checkConnected() {
        // Goes straight from NEW to CONNECTED once the three conditions hold; the real connection
        // passes through CHECKING and needs its connectivity checks to succeed.
        if (iceState == IceConnectionState.NEW && localDescription != null && remoteDescription != null && remoteCandidates > 0) {
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceState);
        }
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    private static void section(StringBuilder sdp, String kind, MediaStream stream, MediaStreamTrack track) {
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(kind.equals("audio") ? "111" : "100").append("\r\n");
        sdp.append("c=IN IP4 127.0.0.1\r\na=mid:").append(kind).append("\r\n");
        if (track == null) {
            sdp.append("a=recvonly\r\n");
        } else {
            sdp.append("a=sendrecv\r\na=msid:").append(stream.label()).append(' ').append(track.id()).append("\r\n");
        }
    }
}
