/*
 * Builds and keeps the single local camera-and-microphone stream that publishing
 * PeerConnectionClients take their tracks from. initLocalStream waits for the shared peer
 * connection factory, then createLocalStream builds the stream once; later calls find it already
 * made and only run their callback. connectLocalVideo goes the same way and then attaches a view's
 * renderer to the stream's video track.
 */
package com.orange.webcomsdk.webrtcmngr.localmediastream;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import com.orange.webcomsdk.settings.SettingsUtils;
import com.orange.webcomsdk.webrtcmngr.PeerConnectionClient;
import com.orange.webcomsdk.webrtcmngr.WebrtcPeerConnectionFactory;
import com.orange.webcomsdk.webrtcmngr.view.WebrtcVideoRenderer;
import com.orange.webcomsdk.webrtcmngr.view.WebrtcView;

import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;

/**
 * Holds the one local stream (camera and microphone) that every published stream shares. It is
 * made once, with the camera of the settings, and with the microphone muted when the settings say
 * so.
 */
public class LocalMediaStreamMng {
    private static final String TAG = "LocalMediaStreamMng";

    /**
     * Set once by createLocalStream and never cleared in this class.
     */
    private static MediaStream sLocalStream = null;

    /**
     * Makes the local stream unless it exists.
     * @param context Context
     * @param onReady called once the stream exists, or could not be made; may be null
     */
    public static void initLocalStream(final Context context, final WebrtcPeerConnectionFactory.OnReady onReady) {
        Log.d(TAG, "(webcomSDK::LocalMediaStreamMng::initLocalStream)");
        // No renderer is given, so on this path the factory gets no view EGL context to share.
        PeerConnectionClient.waitForFactory(context, null, new WebrtcPeerConnectionFactory.OnReady() {
            @Override
            public void onReady() {
                // Runs on every call. It returns early when the stream exists or the factory could
                // not be made, so onReady fires in both cases and callers must check
                // getLocalStream for null.
                createLocalStream(context);
                if (onReady != null) {
                    onReady.onReady();
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    private static synchronized void createLocalStream(Context context) {
        PeerConnectionFactory factory = PeerConnectionClient.getFactory();
        if (sLocalStream != null || factory == null) {
            return;
        }
        // Only CAMERA_FACING_BACK selects the back camera; any other settings value selects the
        // front one.
        String camera = SettingsUtils.getCameraFacing(context) == Camera.CameraInfo.CAMERA_FACING_BACK
                ? VideoCapturerAndroid.getNameOfBackFacingDevice() : VideoCapturerAndroid.getNameOfFrontFacingDevice();
        Log.d(TAG, "(webcomSDK::LocalMediaStreamMng::createLocalStream)camera=" + camera);
        MediaStream stream = factory.createLocalMediaStream("ARDAMS");
        stream.addTrack(factory.createVideoTrack("ARDAMSv0",
                factory.createVideoSource(VideoCapturerAndroid.create(camera), new MediaConstraints())));
        AudioTrack audioTrack = factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(new MediaConstraints()));
        audioTrack.setEnabled(!SettingsUtils.isMute(context));
        stream.addTrack(audioTrack);
        // Set only after both tracks are added, so a non-null stream always holds one video and
        // one audio track, which PeerConnectionClient reads with get(0).
        sLocalStream = stream;
    }

    /**
     * @return the local stream, null until initLocalStream has made it
     */
    public static MediaStream getLocalStream() {
        return sLocalStream;
    }

    /**
     * Shows the local video in the view.
     */
    public static void connectLocalVideo(Context context, WebrtcView view) {
        Log.d(TAG, "(webcomSDK::LocalMediaStreamMng::connectLocalVideo)");
        // The renderer enters the view at once, possibly before the stream exists, and gets frames
        // once the callback attaches it.
        final WebrtcVideoRenderer renderer = view.addRenderer();
        initLocalStream(context, new WebrtcPeerConnectionFactory.OnReady() {
            @Override
            public void onReady() {
                // Null when the factory could not be made; the renderer then stays in the view
                // without frames.
                if (sLocalStream != null) {
                    sLocalStream.videoTracks.get(0).addRenderer(new VideoRenderer(renderer));
                }
            }
        });
    }
}
