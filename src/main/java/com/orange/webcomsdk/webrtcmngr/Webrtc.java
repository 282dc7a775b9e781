/*
 * Runs one side of a WebRTC call, using a Webcombase tree for signaling. The constructor fetches
 * ICE servers and then builds a PeerConnectionClient. A publishing instance creates an offer and
 * waits for an answer, while a non-publishing instance waits for an offer and answers it. Local
 * SDP and candidates are written under the local ref, and the remote SDP and candidates are read
 * from the remote ref through child listeners. Calls that need the client before it exists are
 * queued by waitForPeerConnectionClient and drained in createPeerConnection. Closing runs close,
 * then processClose, then onPeerConnectionClosed, which sets the flags and fires the queued close
 * callbacks.
 */
package com.orange.webcomsdk.webrtcmngr;

import android.content.Context;
import android.util.Log;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.Webcombase;
import com.orange.webcomsdk.webrtcmngr.localmediastream.LocalMediaStreamMng;
import com.orange.webcomsdk.webrtcmngr.view.WebrtcView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * Passes itself to the PeerConnectionClient it creates, which is how the onLocalDescription,
 * onIceCandidate and other event methods below get invoked.
 */
public class Webrtc implements PeerConnectionClient.PeerConnectionEvents {
    /**
     * constants definition
     */
    private static final String TAG = "Webrtc";


    /**
     * variables definition
     */

    // webrtc access
    private Context mContext = null;

    // is local stream
    private boolean mIsPublish = false;

    // local signaling ref (own sdp and ice candidates are written here)
    private Webcombase mLocalDataRef = null;

    // ref of the ice servers
    private LinkedList<PeerConnection.IceServer> mIceServers = null;

    // remote signaling ref (remote sdp and ice candidates are read here)
    private Webcombase mRemoteDataRef = null;

    // webrtc call id
    private String mWebrtcStackId = "";

    // webrtc peer connection client
    private PeerConnectionClient peerConnectionClient = null;
    /**
     * Actions waiting for peerConnectionClient to exist. The list is created on the first queued
     * wait and emptied by createPeerConnection. After that, new waits run at once instead of being
     * queued.
     */
    private CopyOnWriteArrayList<OnReady> mPeerConnectionClientOnReadys = null;

    // events
    private ChildEventListener mRemoteDataRefCb = null;
    /**
     * Built by initSdpCallbacks but attached to the remote "iceCandidatesList" child only by
     * startListeningToRemoteIceCandidate. That happens after a remote offer or answer has been
     * applied.
     */
    private ChildEventListener mIceCandidatesListCb = null;

    // is call terminated
    private boolean mCloseInProgress = false;
    /**
     * Set only by onPeerConnectionClosed. Once true, close calls its callback at once and
     * createPeerConnection returns without building a client. Both flags are read and written
     * through the synchronized accessors below.
     */
    private boolean mIsClosed = false;
    /**
     * These hold the wanted mute state, not the applied state. Queued actions read the field when
     * they run, so mute then unmute before the client exists runs two queued actions that both
     * apply false.
     */
    private boolean isAudioMute = false;
    private boolean isVideoMute = false;

    /**
     * Stored only so it can be handed unchanged to the PeerConnectionClient constructor.
     */
    private com.orange.webcomsdk.Constants.ActionType mActionType;

    /**
     * Views that processClose empties with removeAllViews and then drops by setting the list to
     * null. The connect methods recreate the lists on demand.
     */
    private CopyOnWriteArrayList<WebrtcView> mLocalViews;
    private CopyOnWriteArrayList<WebrtcView> mRemoteViews;
    /**
     * Callbacks that onPeerConnectionClosed runs once each before setting the list to null.
     */
    private CopyOnWriteArrayList<WebrtcCloseCallback> mWebrtcCloseCallbacksList;

    /**
     * Any exception here is only logged, so a failed construction leaves a partly set-up object
     * instead of throwing to the caller. The asynchronous setup started below keeps running after
     * the constructor returns.
     */
    public Webrtc(final Context context, boolean isPublish, Webcombase localDataRef,
                  Webcombase remoteDataRef, String webrtcStackId,
                  com.orange.webcomsdk.Constants.ActionType actionType, boolean muteAudio, boolean muteVideo,
                  final WebrtcView videoView) {

        try {

            mWebrtcStackId = webrtcStackId;

            Log.d(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::constructor)");

            mIsPublish = isPublish;

            mLocalDataRef = localDataRef;
            mRemoteDataRef = remoteDataRef;
            mContext = context;

            isAudioMute = muteAudio;
            isVideoMute = muteVideo;

            mActionType = actionType;

            // The same view is registered as local when publishing and as remote otherwise. A null
            // view is not stored but is still passed to createPeerConnection.
            if (mIsPublish) {
                if (mLocalViews == null) {
                    mLocalViews = new CopyOnWriteArrayList<WebrtcView>();
                }
                if (videoView != null) {
                    mLocalViews.add(videoView);
                }
            } else {
                if (mRemoteViews == null) {
                    mRemoteViews = new CopyOnWriteArrayList<WebrtcView>();
                }
                if (videoView != null) {
                    mRemoteViews.add(videoView);
                }
            }

            // peer connection wait
            waitForPeerConnectionClient(new OnReady() {
                @Override
                public void onReady() {
                    // peerConnectionClient is still null at this point, so this action is queued.
                    // It runs in createPeerConnection right after the client's own
                    // createPeerConnection has been started.
                    peerConnectionClient._muteAudio(isAudioMute);
                    peerConnectionClient._muteVideo(isVideoMute);
                }
            });

            // The peer connection is built only inside this callback so that mIceServers is filled
            // first. If fetching throws, onDone still runs and the connection is built with
            // mIceServers left null.
            initIceServers(new DoneCallback() {
                @Override
                public void onDone() {

                    // while we have ice servers, create peer connection
                    if (mIsPublish) {

                        // The publisher creates its offer once the client reports done, and only
                        // then listens for the remote answer.
                        createPeerConnection(videoView, new PeerConnectionClient.DoneCallback() {
                            @Override
                            public void onDone() {

                                createOffer();
                                initSdpCallbacks();
                            }
                        });
                    } else {

                        // The non-publisher only listens here. Its answer is created when an offer
                        // arrives in the listener set up by initSdpCallbacks.
                        createPeerConnection(videoView, new PeerConnectionClient.DoneCallback() {
                            @Override
                            public void onDone() {

                                initSdpCallbacks();
                            }
                        });
                    }
                }
            });

        } catch (Exception e) {

            Log.e(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::constructor)Exception=" + e);
        }
    }


    /*
     ***************************************************************************************************
     *
     *                                    step 0 : initialization of the peerconnection
     *
     ***************************************************************************************************
     */
    private void initIceServers(final DoneCallback doneCallback) {

        try {

            Log.d(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::initIceServers)");

            // Results come back asynchronously. A null list is accepted: it logs an empty result
            // and is stored as null.
            IceServersMng.getIceServers(mContext, new IceServersMng.GetIceServersCallback() {
                @Override
                public void onIceServers(LinkedList<PeerConnection.IceServer> iceServers) {

                    StringBuilder mStringBuilder = new StringBuilder(
                            "(webcomSDK::Webrtc[" + mWebrtcStackId
                                    + "]::initIceServers)result=");

                    if (iceServers != null) {
                        for (PeerConnection.IceServer iceServer : iceServers) {
                            // Each server URI is logged followed by a comma, so two servers log as
                            // "uriA,uriB,".
                            mStringBuilder.append(iceServer.uri).append(",");
                        }
                    }

                    Log.d(TAG, mStringBuilder.toString());

                    // This must be stored before onDone so that createPeerConnection reads the
                    // fetched list.
                    mIceServers = iceServers;

                    if (doneCallback != null) {
                        doneCallback.onDone();
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::initIceServers)Exception=" + e);

            // Setup continues even when fetching fails, so the call is not left waiting forever
            // for servers.
            if (doneCallback != null) {
                doneCallback.onDone();
            }
        }
    }

    private void createPeerConnection(WebrtcView webrtcView, PeerConnectionClient.DoneCallback doneCallback) {
        try {

            Log.d(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::createPeerConnection)");

            // a call closed before its ICE servers arrived gets no peer connection
            if (isClosed()) {
                return;
            }

            // The client is assigned before the queue is drained so that queued actions calling
            // peerConnectionClient find it non-null.
            peerConnectionClient = new PeerConnectionClient(mContext, mIsPublish, mActionType, this);
            peerConnectionClient.createPeerConnection(webrtcView, mIceServers, doneCallback);

            if (mPeerConnectionClientOnReadys != null) {

                // CopyOnWriteArrayList iterates over a snapshot, so removing each entry during the
                // loop leaves the iteration unaffected. Any action whose onReady throws stops the
                // loop, and the remaining entries stay queued.
                for (OnReady onReady : mPeerConnectionClientOnReadys) {

                    onReady.onReady();
                    mPeerConnectionClientOnReadys.remove(onReady);
                }
            }

        } catch (Exception e) {

            Log.e(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::createPeerConnection)Exception="
                    + e);
        }
    }

    /*
     ***************************************************************************************************
     *
     *                          STEP 1 : peerconnection created, create offer
     *
     ***************************************************************************************************
     */
    private void createOffer() {

        try {
            Log.d(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::createOffer)");

            // The generated offer returns through onLocalDescription, which writes it under the
            // local "sdpOffer" child.
            peerConnectionClient.createOffer();

        } catch (Exception e) {
            Log.e(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::createOffer)Exception=" + e);
        }
    }

    /*
    *
    ***********************************************************************************************************
    **
    **                                STEP 2 INITIALISONS DES MESSAGES                  **
    **
    ************************************************************************************************************
    */

    // listen to REMOTE reception sdp offer/answer/ice candidates
    private void initSdpCallbacks() {

        Log.d(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::initSdpCallbacks)");

        try {// listen for answers or offer

            // Drops an earlier remote listener so that repeated calls do not stack duplicate SDP
            // handlers.
            if (mRemoteDataRefCb != null) {
                mRemoteDataRef.removeEventListener(mRemoteDataRefCb);
                mRemoteDataRefCb = null;
            }


            if (mIsPublish) {

                // listen for answer
                mRemoteDataRefCb = new ChildEventListener() {

                    @Override
                    public void onChildAdded(DataSnapshot snapshot, String previousChildName) {

                        try {

                            if (snapshot != null) {

                                // Only a child named "sdpAnswer" that holds an "sdp" child is
                                // handled. The name match ignores case, so "SDPAnswer" also
                                // matches, and any other child is ignored.
                                if (snapshot.getName().compareToIgnoreCase("sdpAnswer") == 0 && snapshot.hasChild("sdp")) {

                                    String mSDPAnswer = (String) snapshot.child("sdp")
                                            .getValue();

                                    Log.d(TAG,
                                            "(webcomSDK::Webrtc[" + mWebrtcStackId
                                                    + "]::initSdpCallbacks::mRemoteDataRefCb::onChildAdded)"
                                                    + "receive sdp answer=" + mSDPAnswer
                                    );

                                    // The answer text is wrapped with type "answer" taken from its
                                    // canonical form, matching the type written by
                                    // onLocalDescription.
                                    SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm("answer"), mSDPAnswer);

                                    peerConnectionClient.setRemoteDescription(sdp);

                                    // Remote candidates are listened for only after the remote
                                    // description is set, so candidates are applied to a
                                    // connection that already has it.
                                    startListeningToRemoteIceCandidate();
                                }

                            }

                        } catch (Exception e) {

                            Log.e(TAG,
                                    "(webcomSDK::Webrtc[" + mWebrtcStackId
                                            + "]::initSdpCallbacks::mRemoteDataRefCb::onChildAdded)Exception="
                                            + e);
                        }
                    }

                    @Override
                    public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot snapshot) {
                    }

                    @Override
                    public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                    }
                };

                mRemoteDataRef.addChildEventListener(mRemoteDataRefCb);


            } else {

                // listen for offer
                mRemoteDataRefCb = new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                        try {

                            // Unlike the answer branch, this branch checks the snapshot's name
                            // rather than the snapshot itself.
                            if (snapshot.getName() != null) {

                                if (snapshot.getName().compareToIgnoreCase("sdpOffer") == 0 && snapshot.hasChild("sdp")) {

                                    String mSDPOffer = (String) snapshot.child("sdp").getValue();


                                    Log.d(TAG,
                                            "(webcomSDK::Webrtc[" + mWebrtcStackId
                                                    + "]::initSdpCallbacks::mLocalDataRefCb::mRemoteDataRef)"
                                                    + "receive sdp offer=" + mSDPOffer
                                    );


                                    SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm("offer"), mSDPOffer);
                                    // The remote offer must be set before createAnswer. The answer
                                    // then returns through onLocalDescription and is written under
                                    // "sdpAnswer".
                                    peerConnectionClient.setRemoteDescription(sdp);

                                    peerConnectionClient.createAnswer();

                                    startListeningToRemoteIceCandidate();
                                }

                            }

                        } catch (Exception e) {

                            Log.e(TAG,
                                    "(webcomSDK::Webrtc[" + mWebrtcStackId
                                            + "]::initSdpCallbacks::mLocalDataRefCb::mRemoteDataRef)Exception="
                                            + e);
                        }
                    }

                    @Override
                    public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot snapshot) {
                    }

                    @Override
                    public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                    }
                };

                mRemoteDataRef.addChildEventListener(mRemoteDataRefCb);

            }

            // listen for remote ice candidates
            if (mIceCandidatesListCb != null) {
                // Detaches any previous candidate listener before a new one replaces it.
                mRemoteDataRef.child("iceCandidatesList").removeEventListener(mIceCandidatesListCb);
                mIceCandidatesListCb = null;
            }

            // This listener is only built here. Attaching it is left to
            // startListeningToRemoteIceCandidate once a remote SDP has been handled.
            mIceCandidatesListCb = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                    try {

                        if (snapshot != null) {
                            Object value = snapshot.getValue();

                            Log.d(TAG,
                                    "(webcomSDK::Webrtc[" + mWebrtcStackId
                                            + "]::initPeerConnection::mIceCandidatesListCb::onChildAdded)"
                                            + "remote candidate=" + value
                            );

                            // Each candidate is a map with keys "label", "id" and "candidate", the
                            // same layout onIceCandidate writes. The label must unbox as a Long
                            // before it is narrowed to int. A missing or differently typed label
                            // throws, which is only logged, and that candidate is dropped.
                            int sdpMLineIndex = (int) (long) ((Map) value).get("label");
                            String sdpMid = (String) ((Map) value).get("id");
                            String sdp = (String) ((Map) value).get("candidate");
                            IceCandidate mIceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
                            peerConnectionClient.addRemoteIceCandidate(mIceCandidate);
                        }

                    } catch (Exception e) {
                        Log.d(TAG,
                                "(webcomSDK::Webrtc[" + mWebrtcStackId
                                        + "]::initPeerConnection::mIceCandidatesListCb::onChildAdded)Exception="
                                        + e
                        );
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                }


                @Override
                public void onChildRemoved(DataSnapshot snapshot) {
                }

                @Override
                public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                }
            };

        } catch (Exception e) {

            Log.e(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::initSdpCallbacks)Exception=" + e);
        }

    }

    private void startListeningToRemoteIceCandidate() {
        // Called from the remote SDP handlers each time a matching offer or answer child is added.
        mRemoteDataRef.child("iceCandidatesList").addChildEventListener(mIceCandidatesListCb);
    }

    private void stopListeningToRemoteIceCandidate() {

        // Both refs may still be null when a call closes before initSdpCallbacks has run.
        if (mRemoteDataRef != null && mIceCandidatesListCb != null) {
            mRemoteDataRef.child("iceCandidatesList").removeEventListener(mIceCandidatesListCb);
        }
    }

    /*
     ***************************************************************************************************
     *
     *                               step 5 close the connection
     *
     ***************************************************************************************************
     */
    public void close(WebrtcCloseCallback webrtcCallback) {

        Log.d(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::close");

        // Created lazily, because onPeerConnectionClosed sets the list to null after firing it.
        if (mWebrtcCloseCallbacksList == null) {
            mWebrtcCloseCallbacksList = new CopyOnWriteArrayList<Webrtc.WebrtcCloseCallback>();
        }

        // A call that has closed already calls back at once.
        if (webrtcCallback != null) {
            if (isClosed()) {
                webrtcCallback.onClose();
            } else {
                mWebrtcCloseCallbacksList.add(webrtcCallback);
            }
        }

        // Only the first call that finds neither flag set starts processClose. Later calls only
        // register their callback or call it back at once.
        if (!isCloseInProgress() && !isClosed()) {

            setCloseInProgress(true);

            processClose();
        }
    }

    /**
     * Stops remote SDP and candidate delivery, closes the client and empties every attached view.
     * Without a client it completes the close itself. It does not check the close flags itself.
     */
    public void processClose() {

        // This method does not check the close flags, so a direct call repeats the teardown. close
        // is the guarded entry point.
        Log.d(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::ProcessClose)");

        // clear all callbacks
        try {

            // remote listeners
            stopListeningToRemoteIceCandidate();
            // Removes the offer or answer listener so that no further SDP reaches a closing
            // client.
            if (mRemoteDataRef != null && mRemoteDataRefCb != null) {
                mRemoteDataRef.removeEventListener(mRemoteDataRefCb);
            }

            // peer connection
            if (peerConnectionClient != null) {
                peerConnectionClient.close();
            }

            if (mLocalViews != null) {

                for (WebrtcView view : mLocalViews) {
                    view.removeAllViews();
                }
                // Setting the lists to null makes later connect calls start new lists instead of
                // reusing views that have been emptied.
                mLocalViews = null;
            }


            if (mRemoteViews != null) {

                for (WebrtcView view : mRemoteViews) {

                    view.removeAllViews();
                }
                mRemoteViews = null;
            }

            // Without a client there is nothing to wait for: the close completes here.
            if (peerConnectionClient == null) {
                // When a client exists, this method does not finish the close. Completion is left
                // to the onPeerConnectionClosed event.
                onPeerConnectionClosed();
            }

        } catch (Exception e) {

            Log.e(TAG,
                    "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::ProcessClose)Exception=" + e);
        }
    }

    public String getWebrtcStackId() {
        return mWebrtcStackId;
    }

    public Webcombase getLocalDataRef() {
        return mLocalDataRef;
    }

    public Webcombase getRemoteDataRef() {
        return mRemoteDataRef;
    }

    /**
     * Close state is read and written only through these synchronized accessors. Each accessor is
     * atomic by itself, but a check followed by a set is two separate steps.
     */
    private synchronized void setClosed(boolean isClose) {
        mIsClosed = isClose;
    }

    private synchronized boolean isClosed() {
        return mIsClosed;
    }

    private synchronized void setCloseInProgress(boolean isCloseInProgress) {
        mCloseInProgress = isCloseInProgress;
    }

    private synchronized boolean isCloseInProgress() {
        return mCloseInProgress;
    }

    /**
     * Records the wanted state first, then applies it now if the client exists, or queues it until
     * createPeerConnection runs.
     */
    void _muteAudio() {
        try {
            Log.d(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::_muteAudio)");

            isAudioMute = true;

            waitForPeerConnectionClient(new OnReady() {
                @Override
                public void onReady() {

                    peerConnectionClient._muteAudio(isAudioMute);
                }
            });



        } catch (Exception e) {
            Log.e(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::_muteAudio)Exception=" + e);
        }
    }

    /**
     * Same pattern as _muteAudio with false. A pending mute action will then also apply false,
     * because it reads the field when it runs.
     */
    void _unmuteAudio() {
        try {
            Log.d(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::_unmuteAudio)");

            isAudioMute = false;

            waitForPeerConnectionClient(new OnReady() {
                @Override
                public void onReady() {
                    peerConnectionClient._muteAudio(isAudioMute);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::_unmuteAudio)Exception=" + e);
        }
    }

    /**
     * Video counterpart of _muteAudio. The state is stored first and applied through the client
     * once it exists.
     */
    void _muteVideo() {
        try {
            Log.d(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::_muteVideo)");

            isVideoMute = true;

            waitForPeerConnectionClient(new OnReady() {
                @Override
                public void onReady() {
                    peerConnectionClient._muteVideo(isVideoMute);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::_muteVideo)Exception=" + e);
        }
    }

    /**
     * Clears the video mute state and applies it when the client is available.
     */
    void _unmuteVideo() {
        try {
            Log.d(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::_unmuteVideo)");

            isVideoMute = false;

            waitForPeerConnectionClient(new OnReady() {
                @Override
                public void onReady() {

                    peerConnectionClient._muteVideo(isVideoMute);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::_unmuteVideo)Exception=" + e);
        }
    }

    /**
     * The local view is registered and connected through LocalMediaStreamMng directly, without
     * waiting for peerConnectionClient. A null view only initializes the local stream, with no
     * view.
     */
    public void connectLocalStream(final WebrtcView localVid) {

        try {
            Log.d(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::connectLocalStream)");

            if (localVid != null) {

                if (mLocalViews == null) {
                    mLocalViews = new CopyOnWriteArrayList<WebrtcView>();
                }

                mLocalViews.add(localVid);
                LocalMediaStreamMng.connectLocalVideo(mContext, localVid);

            } else {
                LocalMediaStreamMng.initLocalStream(mContext, null);
            }

        } catch (Exception e) {

            Log.e(TAG,
                    "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::connectLocalStream)Exception=" + e);
        }
    }

    /**
     * The view is recorded immediately so that processClose can empty it, but it is attached to
     * the stream only once the client exists. A null view is ignored.
     */
    public void connectRemoteStream(final WebrtcView remoteVid) {

        try {
            Log.d(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::connectRemoteStream)");

            if (remoteVid != null) {

                if (mRemoteViews == null) {
                    mRemoteViews = new CopyOnWriteArrayList<WebrtcView>();
                }

                mRemoteViews.add(remoteVid);

                waitForPeerConnectionClient(new OnReady() {

                    @Override
                    public void onReady() {

                        peerConnectionClient.connectRemoteStream(remoteVid);
                    }
                });
            }

        } catch (Exception e) {

            Log.e(TAG,
                    "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::connectRemoteStream)Exception="
                            + e);
        }
    }


    /*
    * callbacks
    */
    public void setOnClose(WebrtcCloseCallback webrtcCloseCallback) {

        // Only registers the callback. It neither checks mIsClosed nor starts a close, unlike
        // close.
        if (mWebrtcCloseCallbacksList == null) {
            mWebrtcCloseCallbacksList = new CopyOnWriteArrayList<Webrtc.WebrtcCloseCallback>();
        }

        if (webrtcCloseCallback != null) {
            mWebrtcCloseCallbacksList.add(webrtcCloseCallback);
        }
    }


    /*
     **************************************************************************************************
     * 
     *                                      rtc events 
     * * 
     **************************************************************************************************
     */
    @Override
    public void onLocalDescription(SessionDescription sdp) {
        try {

            Log.d(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::onLocalDescription)type="
                    + sdp.type.toString() + ",description=" + sdp.description);

            // Any type other than OFFER, including an answer, is written as an answer under
            // "sdpAnswer". The map keys "sdp" and "type" match what the remote listeners read.
            if (sdp.type == SessionDescription.Type.OFFER) {

                // write sdp offer
                Map<String, Object> mMapSdp = new HashMap<String, Object>();
                mMapSdp.put("sdp", sdp.description);
                mMapSdp.put("type", "offer");

                // setValue replaces the whole "sdpOffer" child, so a second offer overwrites the
                // first instead of adding to it.
                mLocalDataRef.child("sdpOffer").setValue(mMapSdp);


            } else {


                Map<String, Object> mMapSdp = new HashMap<String, Object>();
                mMapSdp.put("sdp", sdp.description);
                mMapSdp.put("type", "answer");

                mLocalDataRef.child("sdpAnswer").setValue(mMapSdp);
            }


        } catch (Exception e) {

            Log.e(TAG,
                    "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::onLocalDescription)Exception="
                            + e);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {

        try {

            Log.d(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::onIceCandidate)type="
                    + candidate.toString());

            // Written with the same "label", "id" and "candidate" keys that mIceCandidatesListCb
            // parses on the other side.
            Map<String, Object> toSet = new HashMap<String, Object>();

            toSet.put("label", candidate.sdpMLineIndex);
            toSet.put("id", candidate.sdpMid);
            toSet.put("candidate", candidate.sdp);

            // push gives each candidate its own generated child, so candidates add up in the list
            // instead of replacing each other.
            mLocalDataRef.child("iceCandidatesList").push().setValue(toSet);

        } catch (Exception e) {

            Log.e(TAG,
                    "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::onIceCandidate)Exception=" + e);
        }
    }

    @Override
    public void onIceConnected() {

        Log.d(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::onIceConnected)");
    }

    @Override
    public void onIceDisconnected() {
        // Losing ICE ends the call with no callback of its own. Callbacks registered earlier still
        // fire on completion.
        Log.d(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::onIceDisconnected)");

        // close call
        close(null);

    }

    @Override
    public void onPeerConnectionClosed() {

        Log.d(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::onPeerConnectionClosed)");

        // Clears in-progress and then sets closed, so any close made after this point calls its
        // callback at once.
        setCloseInProgress(false);

        setClosed(true);

        // The stack id is passed on so the manager can clear its entry for this call.
        Webrtcmng.clearWebrtcStacks(mWebrtcStackId);

        if (mWebrtcCloseCallbacksList != null && mWebrtcCloseCallbacksList.size() > 0) {

            // Each registered callback fires once. Setting the list to null afterwards stops a
            // repeated onPeerConnectionClosed from firing them again.
            for (WebrtcCloseCallback webrtcCloseCallback : mWebrtcCloseCallbacksList) {

                webrtcCloseCallback.onClose();
            }

            mWebrtcCloseCallbacksList = null;
        }

    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {

        // Stats reports are received but only logged, and the array is not read.
        Log.d(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::onPeerConnectionStatsReady)");

    }

    @Override
    public void onPeerConnectionError(String description) {

        Log.d(TAG, "(webcomSDK::Webrtc[" + mWebrtcStackId + "]::onPeerConnectionError)"
                + "error=" + description);

        // Any peer connection error closes the call with no specific callback. The description is
        // only logged.
        close(null);
    }


    /**
     * waiters
     */
    private interface OnReady {

        /**
         * A deferred action that needs peerConnectionClient to be non-null when it runs.
         */
        void onReady();
    }

    /**
     * A non-null action runs at once if the client exists, or is added to the queue drained by
     * createPeerConnection. A null action is ignored. If the call closes before the ICE servers
     * arrive, no client is built and queued actions never run.
     */
    private void waitForPeerConnectionClient(OnReady onReady) {

        if (onReady != null) {

            if (peerConnectionClient != null) {

                onReady.onReady();
            } else {

                if (mPeerConnectionClientOnReadys == null) {
                    mPeerConnectionClientOnReadys = new CopyOnWriteArrayList<Webrtc.OnReady>();
                }

                mPeerConnectionClientOnReadys.add(onReady);
            }
        }
    }

    /**
     * Told once the peer connection has closed, or at once when close is called on an already
     * closed call.
     */
    public interface WebrtcCloseCallback {

        void onClose();
    }

    /**
     * interfaces
     */
    private interface DoneCallback {
        /**
         * Signals that the ICE server lookup has finished, whether it succeeded or not.
         */
        void onDone();
    }
}
