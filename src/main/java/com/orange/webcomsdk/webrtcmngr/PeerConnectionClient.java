/*
 * Drives one WebRTC peer connection for either the sending or the receiving side of a call. The
 * constructor starts a LooperExecutor thread. createPeerConnection then waits for the shared
 * factory and, when publishing, for the shared local stream from LocalMediaStreamMng, and builds
 * the connection on that thread. Offers, answers, remote descriptions and ICE candidates are
 * posted to the same thread afterwards and run in call order. Callbacks from the WebRTC library
 * arrive on its own threads and are posted to the executor before they touch mPeerConnection or
 * mStream, so those fields are only used there. close() posts the teardown and then stops the
 * executor, so any later call is dropped.
 */
package com.orange.webcomsdk.webrtcmngr;

import android.content.Context;
import android.util.Log;

import com.orange.webcomsdk.webrtcmngr.localmediastream.LocalMediaStreamMng;
import com.orange.webcomsdk.webrtcmngr.utils.LooperExecutor;
import com.orange.webcomsdk.webrtcmngr.view.WebrtcVideoRenderer;
import com.orange.webcomsdk.webrtcmngr.view.WebrtcView;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;

/**
 * The peer connection of one side of a call. The publishing side sends the local stream with the
 * tracks of its action type; the subscribing side renders the remote stream in its views. Every
 * operation runs in order on the client's own thread, and the results go to PeerConnectionEvents.
 */
public class PeerConnectionClient {
    private static final String TAG = "PeerConnectionClient";

    /**
     * The factory that every peer connection and the local stream share.
     */
    private static final WebrtcPeerConnectionFactory sFactory = new WebrtcPeerConnectionFactory();

    /**
     * Every event this class sends is called from the executor thread, never directly from a
     * WebRTC library thread.
     */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);
    }

    /**
     * Called on the executor thread once the connection exists and, when publishing, its stream
     * has been added. It is never called if the factory or the local stream is missing.
     */
    public interface DoneCallback {
        void onDone();
    }

    private final Context mContext;
    private final boolean mIsPublish;
    private final com.orange.webcomsdk.Constants.ActionType mActionType;
    private final PeerConnectionEvents mEvents;
    private final LooperExecutor mExecutor = new LooperExecutor();
    /**
     * Shared by createOffer and createAnswer; the constructor fills it with the two receive flags.
     */
    private final MediaConstraints mSdpConstraints = new MediaConstraints();
    /**
     * Filled from the caller's thread by createPeerConnection and connectRemoteStream, but
     * iterated on the executor thread in onAddStream. A copy-on-write list can be iterated while
     * another thread adds to it.
     */
    private final CopyOnWriteArrayList<WebrtcVideoRenderer> mRemoteRenderers = new CopyOnWriteArrayList<WebrtcVideoRenderer>();

    // the connection and its stream (local when publishing, remote when subscribing): executor thread only
    private PeerConnection mPeerConnection = null;
    private MediaStream mStream = null;
    /**
     * The wanted mute states, kept even while mStream is null so that applyMutes can enforce them
     * once a stream is set.
     */
    private boolean mAudioMuted = false;
    private boolean mVideoMuted = false;

    /**
     * Used for every create and set of a description. Create success arrives on a library thread
     * and is posted, so the null check and setLocalDescription happen on the executor. Failures go
     * through reportError, which posts its event the same way.
     */
    private final SdpObserver mSdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Null once close() has run; a late offer or answer is then dropped and not
                    // sent.
                    if (mPeerConnection != null) {
                        mPeerConnection.setLocalDescription(mSdpObserver, sdp);
                        // The description is passed on as soon as it is created, without waiting
                        // for onSetSuccess; a failed set is reported later through onSetFailure.
                        mEvents.onLocalDescription(sdp);
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    };

    private final PeerConnection.Observer mPcObserver = new PeerConnection.Observer() {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mEvents.onIceCandidate(candidate);
                }
            });
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            // Logged on the library thread so every state change is recorded, though only three of
            // them become events.
            Log.d(TAG, "(webcomSDK::PeerConnectionClient::onIceConnectionChange)state=" + newState);
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Only CONNECTED, DISCONNECTED and FAILED map to events; other states, such as
                    // CHECKING or CLOSED, produce none.
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        mEvents.onIceConnected();
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        mEvents.onIceDisconnected();
                    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                        mEvents.onPeerConnectionError("ICE connection failed");
                    }
                }
            });
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // A stream arriving after close() is ignored, so no renderer is attached to a
                    // disposed connection.
                    if (mPeerConnection == null) {
                        return;
                    }
                    mStream = stream;
                    for (WebrtcVideoRenderer renderer : mRemoteRenderers) {
                        attachRenderer(renderer);
                    }
                    applyMutes();
                }
            });
        }
    };

    public PeerConnectionClient(Context context, boolean isPublish,
                                com.orange.webcomsdk.Constants.ActionType actionType, PeerConnectionEvents events) {
        mContext = context;
        mIsPublish = isPublish;
        mActionType = actionType;
        mEvents = events;
        // the subscribing side asks for the media that the publishing side sends
        mSdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", String.valueOf(!isPublish)));
        mSdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(!isPublish)));
        // Blocks until the executor thread has its Handler, so tasks posted right after
        // construction are not dropped.
        mExecutor.requestStart();
    }

    /**
     * Waits for the shared factory, made on the first call.
     * @param renderer a renderer whose EGL context the factory may share, or null
     * @param onReady called once the factory is made, or could not be made
     */
    public static void waitForFactory(Context context, WebrtcVideoRenderer renderer, WebrtcPeerConnectionFactory.OnReady onReady) {
        sFactory.createPeerConnectionFactory(context, renderer, onReady);
    }

    /**
     * @return the shared factory, null until waitForFactory has made it
     */
    public static PeerConnectionFactory getFactory() {
        return sFactory.getPeerConnectionFactory();
    }

    /**
     * Creates the peer connection with the given ICE servers, then calls doneCallback.
     * @param webrtcView the view showing the local video when publishing, the remote one when subscribing; may be null
     */
    public void createPeerConnection(WebrtcView webrtcView, final LinkedList<PeerConnection.IceServer> iceServers,
                                     final DoneCallback doneCallback) {
        Log.d(TAG, "(webcomSDK::PeerConnectionClient::createPeerConnection)isPublish=" + mIsPublish);
        // onReady may be called on whatever thread made the factory or stream, so the work is
        // posted to the executor. A createOffer made before that task has run finds
        // mPeerConnection null and is dropped, which is why the caller waits for doneCallback.
        WebrtcPeerConnectionFactory.OnReady onReady = new WebrtcPeerConnectionFactory.OnReady() {
            @Override
            public void onReady() {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        createPeerConnectionInternal(iceServers, doneCallback);
                    }
                });
            }
        };
        // Publishing: the view shows the local camera, and initLocalStream makes sure the shared
        // stream exists before the connection is built. connectLocalVideo starts its own
        // initLocalStream, which returns early once the stream exists.
        if (mIsPublish) {
            if (webrtcView != null) {
                LocalMediaStreamMng.connectLocalVideo(mContext, webrtcView);
            }
            LocalMediaStreamMng.initLocalStream(mContext, onReady);
        } else {
            // Subscribing: the view's renderer is kept for onAddStream and also offered to the
            // factory for its EGL context. With no view, null is passed.
            WebrtcVideoRenderer renderer = null;
            if (webrtcView != null) {
                renderer = webrtcView.addRenderer();
                mRemoteRenderers.add(renderer);
            }
            waitForFactory(mContext, renderer, onReady);
        }
    }

    /**
     * Runs on the executor. If the factory is missing, or the local stream is missing when
     * publishing, it reports an error and returns without calling doneCallback. mPeerConnection
     * then stays null and every later call does nothing.
     */
    private void createPeerConnectionInternal(List<PeerConnection.IceServer> iceServers, DoneCallback doneCallback) {
        PeerConnectionFactory factory = getFactory();
        MediaStream localStream = LocalMediaStreamMng.getLocalStream();
        if (factory == null || (mIsPublish && localStream == null)) {
            reportError("no peer connection factory or local stream");
            return;
        }
        // A null server list becomes an empty one; the connection constraints are empty.
        mPeerConnection = factory.createPeerConnection(iceServers != null ? iceServers : new LinkedList<PeerConnection.IceServer>(),
                new MediaConstraints(), mPcObserver);
        if (mIsPublish) {
            // audio unless the action is video only, video unless it is audio only
            mStream = factory.createLocalMediaStream("ARDAMS" + mActionType);
            // The tracks added are the shared local stream's own objects, so enabling or disabling
            // them here changes them for every stream that holds them. get(0) relies on
            // createLocalStream putting exactly one track of each kind in the local stream.
            if (mActionType != com.orange.webcomsdk.Constants.ActionType.VIDEO) {
                mStream.addTrack(localStream.audioTracks.get(0));
            }
            if (mActionType != com.orange.webcomsdk.Constants.ActionType.AUDIO) {
                mStream.addTrack(localStream.videoTracks.get(0));
            }
            mPeerConnection.addStream(mStream);
            // Mutes asked for before the connection existed are applied now that mStream is set.
            applyMutes();
        }
        if (doneCallback != null) {
            doneCallback.onDone();
        }
    }

    /**
     * The result comes back through mSdpObserver, which sets it as the local description and sends
     * it with onLocalDescription.
     */
    public void createOffer() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnection != null) {
                    mPeerConnection.createOffer(mSdpObserver, mSdpConstraints);
                }
            }
        });
    }

    /**
     * Meant to follow setRemoteDescription with an offer. Both are posted in call order, so the
     * answer is created only after the remote description has been requested.
     */
    public void createAnswer() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnection != null) {
                    mPeerConnection.createAnswer(mSdpObserver, mSdpConstraints);
                }
            }
        });
    }

    /**
     * A failure comes back through onSetFailure and is reported as a peer connection error.
     */
    public void setRemoteDescription(final SessionDescription sdp) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnection != null) {
                    mPeerConnection.setRemoteDescription(mSdpObserver, sdp);
                }
            }
        });
    }

    /**
     * Runs after any remote description given before it, so the candidate finds it set.
     */
    public void addRemoteIceCandidate(final IceCandidate candidate) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnection != null) {
                    mPeerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    /**
     * Renders the remote video in one more view.
     */
    public void connectRemoteStream(WebrtcView webrtcView) {
        // Created and registered on the caller's thread, so onAddStream also attaches this
        // renderer if the stream arrives later.
        final WebrtcVideoRenderer renderer = webrtcView.addRenderer();
        mRemoteRenderers.add(renderer);
        // If the remote stream is already set this attaches the renderer at once; otherwise
        // attachRenderer does nothing and onAddStream does the work.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                attachRenderer(renderer);
            }
        });
    }

    /**
     * The flag is updated even when mStream is null; the tracks are then left alone, and
     * applyMutes disables them once a stream is set. For example, _muteAudio(true) before the call
     * sets mAudioMuted, and the audio tracks are disabled later in createPeerConnectionInternal or
     * onAddStream.
     */
    public void _muteAudio(final boolean mute) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // a change only: a new stack keeps the microphone state of the settings
                if (mute != mAudioMuted) {
                    mAudioMuted = mute;
                    enableTracks(mStream != null ? mStream.audioTracks : null, !mute);
                }
            }
        });
    }

    /**
     * Follows the same rule as _muteAudio for the video tracks. A repeated value, such as two
     * calls with true, changes nothing the second time.
     */
    public void _muteVideo(final boolean mute) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mute != mVideoMuted) {
                    mVideoMuted = mute;
                    enableTracks(mStream != null ? mStream.videoTracks : null, !mute);
                }
            }
        });
    }

    /**
     * Releases the connection, then reports onPeerConnectionClosed; the shared local stream stays.
     */
    public void close() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "(webcomSDK::PeerConnectionClient::close)");
                if (mPeerConnection != null) {
                    // Only the publishing side added mStream itself; a subscriber's stream belongs
                    // to the connection.
                    if (mIsPublish && mStream != null) {
                        mPeerConnection.removeStream(mStream);
                    }
                    mPeerConnection.dispose();
                    mPeerConnection = null;
                }
                // Cleared on both sides, so the client holds no stream after closing.
                mStream = null;
                mEvents.onPeerConnectionClosed();
            }
        });
        // The quit is posted behind the close task, so the teardown and its event still run. Calls
        // to execute made after this point are dropped.
        mExecutor.requestStop();
    }

    /**
     * Only disables tracks; tracks that should play keep their current state, such as a microphone
     * that the settings muted. It needs mStream to be non-null, which both callers ensure.
     */
    private void applyMutes() {
        if (mAudioMuted) {
            enableTracks(mStream.audioTracks, false);
        }
        if (mVideoMuted) {
            enableTracks(mStream.videoTracks, false);
        }
    }

    /**
     * A null list, passed by the mute methods when no stream exists yet, is ignored.
     */
    private static void enableTracks(List<? extends MediaStreamTrack> tracks, boolean enable) {
        if (tracks != null) {
            for (MediaStreamTrack track : tracks) {
                track.setEnabled(enable);
            }
        }
    }

    /**
     * Only the first video track is rendered; a stream with no video tracks gets no renderer.
     */
    private void attachRenderer(WebrtcVideoRenderer renderer) {
        if (mStream != null && !mStream.videoTracks.isEmpty()) {
            mStream.videoTracks.get(0).addRenderer(new VideoRenderer(renderer));
        }
    }

    /**
     * May run on a library thread, so the message is logged at once and the event is posted to the
     * executor. After close the post is dropped and only the log remains.
     */
    private void reportError(final String description) {
        Log.e(TAG, "(webcomSDK::PeerConnectionClient)error=" + description);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mEvents.onPeerConnectionError(description);
            }
        });
    }
}
