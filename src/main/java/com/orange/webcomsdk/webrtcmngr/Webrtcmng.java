package com.orange.webcomsdk.webrtcmngr;

import android.content.Context;
import android.util.Log;

import com.firebase.client.Webcombase;
import com.orange.webcomsdk.Datarefs;
import com.orange.webcomsdk.Utils;
import com.orange.webcomsdk.webrtcmngr.view.WebrtcView;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is used to manage a list of Webrtc instances:
 * It's a global point to create and close Webrtc instances.
 */
public class Webrtcmng {
    private static final String    TAG = "Webrtcmng";

    /**
     * to build a virtual webrtc stack
     */
    private static CopyOnWriteArrayList<VirtualWebrtcStack> mVirtualWebrtcStacks;

    /**
     * Real webrtc stacks, keyed by webrtc stack id.
     */
    static ConcurrentHashMap<String,WebrtcStack> mWebrtcStacks;

    /**
     * Associates a real Webrtc instance with its Published/Subscribed instances number
     */
    private static class WebrtcStack {
        /**
         * A reference count of callers using one real Webrtc. The real stack is closed only when
         * both counts are below one.
         */
        Webrtc mWebrtcStack;
        int    mPublishedCount;
        int    mSubscribedCount;
        WebrtcStack(Webrtc stack, int publishedCount, int subscribedCount) {
            mWebrtcStack = stack;
            mPublishedCount = publishedCount;
            mSubscribedCount = subscribedCount;
        }
        Webrtc getWebrtcStack() {
            return mWebrtcStack;
        }
        int getPublishedCount() {
            return mPublishedCount;
        }
        int getSubscribedCount() {
            return mSubscribedCount;
        }
        void incrementPublishedCount() {
            mPublishedCount++;
        }
        void incrementSubscribedCount() {
            mSubscribedCount++;
        }
        void decrementPublishedCount() {
            mPublishedCount--;
        }
        void decrementSubscribedCount() {
            mSubscribedCount--;
        }
    }

    /**
     * "Virtual" Webrtc instance. Multiple WebrtcView (ls/rs) can be associated to a real
     * webrtc stack.
     */
    public static class VirtualWebrtcStack {
        /**
         * Object identity, not the id, tells handles apart, because equals is not overridden. Two
         * handles with the same id are separate list entries.
         */
        String mWebRtcStackId;
        WebrtcView mLocalVid;
        WebrtcView mRemoteVid;
        /**
         * A publisher handle keeps its view as local and a subscriber handle keeps it as remote.
         * The other view is always null.
         */
        VirtualWebrtcStack(String webRtcStackId, WebrtcView localVid, WebrtcView remoteVid) {
            mWebRtcStackId = webRtcStackId;
            mLocalVid = localVid;
            mRemoteVid = remoteVid;
        }
        String getWebRtcStackId() {
            return mWebRtcStackId;
        }
        WebrtcView getLocalVid() {
            return mLocalVid;
        }
        WebrtcView getRemoteVid() {
            return mRemoteVid;
        }
    }

    /**
     * To create a Webrtcstack
     * @param context Context
     * @param webrtcView The View where the webcom stream should be displayed
     * @param remoteAppInstanceId Other party's application instance id
     * @param webrtcCloseCallback callback called to finish the deletion of this instance.
     *                            Accepts an optional WebrtcCloseCallback as a parameter. This callback is triggered when the
     *                            final webrtc closing phase is finished. APP Customer should use this callback to unbind the
     *                            webrtc from the stream. This is NOT mandatory. Triggering deletion can be asynchronous.
     * @param isPublish set to true for Publisher application
     * @param actionType action type passed to the Webrtc instance
     * @param peercoID id used for the webrtc stack
     * @param peercoRef peerco path
     * @param mutedAudio set to true to send mute_audio ccs message to the received application
     * @param mutedVideo set to true to send mute_video ccs message to the received application
     * @return VirtualWebrtcStack instance
     */
    public static VirtualWebrtcStack createWebrtc(final Context context, final WebrtcView webrtcView,
                                          final String remoteAppInstanceId,
                                          final Webrtc.WebrtcCloseCallback webrtcCloseCallback,
                                          final boolean isPublish,
                                          final com.orange.webcomsdk.Constants.ActionType actionType,
                                          final String peercoID,
                                          final String peercoRef,
                                          final boolean mutedAudio,
                                          final boolean mutedVideo) {

        VirtualWebrtcStack vWebrtcStack = null;
        // Every createWebrtc call with the same peercoID shares one real Webrtc.
        String webrtcStackId = peercoID; // peercoID is also used as id for webrtc stack
        try {

            // Exceptions thrown here are caught below, so the method logs them and returns null
            // instead of throwing.
            if (remoteAppInstanceId == null || remoteAppInstanceId.length() == 0) {
                throw new IllegalArgumentException("remoteAppInstId cannot be null or empty");
            }

            // A null view is accepted. It is only logged here, and the view is later passed on as
            // null.
            if (webrtcView == null) {
                Log.d(TAG, "(webcomSDK::Webrtcmng[" + webrtcStackId + "]::createWebrtcStack)");
            }

            // webrtc data references of both parties
            Webcombase mDataRef = Datarefs.getInstance().getWebrtc().child(peercoRef);
            // Both references sit under the webrtc node at peercoRef. The local one is keyed by
            // this app instance and the remote one by the other party.
            Webcombase mLocalDataRef = mDataRef.child(Utils.appInstanceId());
            Webcombase mRemoteDataRef = mDataRef.child(remoteAppInstanceId);

            if (isPublish) {
                vWebrtcStack = new VirtualWebrtcStack(webrtcStackId, webrtcView, null);
            } else {
                vWebrtcStack = new VirtualWebrtcStack(webrtcStackId, null, webrtcView);
            }

            // CopyOnWriteArrayList constructor
            if (mVirtualWebrtcStacks == null) {
                mVirtualWebrtcStacks = new CopyOnWriteArrayList<>();
            }
            // add vWebrtcStack to list
            mVirtualWebrtcStacks.add(vWebrtcStack);

            if (mWebrtcStacks == null) {
                mWebrtcStacks = new ConcurrentHashMap<>();
            }
            // Only the first caller for an id builds the real Webrtc, and later callers just raise
            // a count. Example: a publish and then a subscribe on the same peercoID give one
            // Webrtc with counts 1/1.
            if (!mWebrtcStacks.containsKey(webrtcStackId)) {
                Log.d(TAG, "webcomSDK::Webrtcmng[" + webrtcStackId + "]::createWebrtcStack->create a new real webrtcStack");
                // create a real WebrtcStack
                Webrtc mWebrtc = new Webrtc(context, isPublish, mLocalDataRef, mRemoteDataRef, webrtcStackId, actionType, mutedAudio, mutedVideo, webrtcView);
                // Only the first creator's close callback is attached to the real Webrtc.
                mWebrtc.setOnClose(webrtcCloseCallback);
                // add webrtc to hashmap
                WebrtcStack mWebrtcStack;
                if (isPublish) mWebrtcStack = new WebrtcStack(mWebrtc, 1, 0);
                else mWebrtcStack = new WebrtcStack(mWebrtc, 0, 1);
                mWebrtcStacks.put(webrtcStackId, mWebrtcStack);

            } else {
                Log.d(TAG, "webcomSDK::Webrtcmng[" + webrtcStackId + "]::createWebrtcStack->use existing real webrtcStack");
                /**
                 * if there is currently an existing webrtc (with same stack id) increment isPublished or isSubscribed
                 * and add localstream or remotestream if needed
                 */
                if (isPublish) {
                    mWebrtcStacks.get(webrtcStackId).incrementPublishedCount();
                    // A later caller's view is attached to the existing stack: as the local stream
                    // for publish, as the remote stream for subscribe.
                    if (webrtcView != null) {
                        mWebrtcStacks.get(webrtcStackId).getWebrtcStack().connectLocalStream(webrtcView);
                    }
                } else {
                    mWebrtcStacks.get(webrtcStackId).incrementSubscribedCount();
                    if (webrtcView != null) {
                        mWebrtcStacks.get(webrtcStackId).getWebrtcStack().connectRemoteStream(webrtcView);
                    }
                }
            }
            Log.d(TAG, "webcomSDK::Webrtcmng[" + webrtcStackId + "]::createWebrtcStack->new isPublished count=" + mWebrtcStacks.get(webrtcStackId).getPublishedCount() + "]|new isSubscribed count=" + mWebrtcStacks.get(webrtcStackId).getSubscribedCount());


        } catch (Exception e) {
            Log.e(TAG, "webcomSDK::Webrtcmng[" + webrtcStackId + "]::createWebrtcStack->Exception=" + e);
            // a handle without a real stack is not handed out
            if (vWebrtcStack != null && mVirtualWebrtcStacks != null) {
                mVirtualWebrtcStacks.remove(vWebrtcStack);
            }
            vWebrtcStack = null;
        }

        return vWebrtcStack;
    }

    /**
     * to close an existing WebrtcStack and remove it from mVirtualWebrtcStacks
     */
    public static boolean closeWebrtc(final VirtualWebrtcStack virtualWebrtcStack,
                                   final boolean isUnpublish,
                                   final Webrtc.WebrtcCloseCallback webrtcCloseCallback) {
        try {

            // Each path that returns normally either calls webrtcCloseCallback or passes it on to
            // Webrtc.close. This holds even when the handle is unknown and false is returned.
            if (virtualWebrtcStack == null || virtualWebrtcStack.getWebRtcStackId() == null) {
                throw new IllegalArgumentException("webcomSDK::Webrtcmng::closeWebrtc->virtualWebrtcStack cannot be null or empty");
            }

            Log.d(TAG, "webcomSDK::Webrtcmng[" + virtualWebrtcStack.getWebRtcStackId() + "]::closeWebrtc");

            if ((mVirtualWebrtcStacks == null) ||
                    (mVirtualWebrtcStacks != null && !mVirtualWebrtcStacks.contains(virtualWebrtcStack)) ) {
                Log.w(TAG, "webcomSDK::Webrtcmng[" + virtualWebrtcStack.getWebRtcStackId() + "]::closeWebrtc->virtualstack not found");
                if (webrtcCloseCallback != null) {
                    webrtcCloseCallback.onClose();
                }
                return false;
            }

            // remove WebrtcStack from hashmap
            String webrtcStackId = virtualWebrtcStack.getWebRtcStackId();
            if (webrtcStackId != null && mWebrtcStacks != null && mWebrtcStacks.containsKey(webrtcStackId)) {

                // isUnpublish picks which count to lower. A count already at zero is left
                // unchanged, so counts never go negative.
                if (isUnpublish && mWebrtcStacks.get(webrtcStackId).getPublishedCount() > 0) {
                    mWebrtcStacks.get(webrtcStackId).decrementPublishedCount();
                } else if (!isUnpublish && mWebrtcStacks.get(webrtcStackId).getSubscribedCount() > 0) {
                    mWebrtcStacks.get(webrtcStackId).decrementSubscribedCount();
                }

                // Example: from counts 1/1, an unpublish leaves 0/1, which keeps the stack and
                // calls back at once. A following unsubscribe leaves 0/0, which closes the stack.
                if (mWebrtcStacks.get(webrtcStackId).getPublishedCount() < 1 && mWebrtcStacks.get(webrtcStackId).getSubscribedCount() < 1) {
                    Log.d(TAG, "webcomSDK::Webrtcmng[" + virtualWebrtcStack.getWebRtcStackId() + "]::closeWebrtc->destroy  real webrtcStack");
                    // The callback is passed to close, so the caller is told when the real stack
                    // finishes closing rather than now.
                    mWebrtcStacks.get(webrtcStackId).getWebrtcStack().close(webrtcCloseCallback);
                    mWebrtcStacks.remove(webrtcStackId);
                } else {
                    Log.d(TAG, "webcomSDK::Webrtcmng[" + virtualWebrtcStack.getWebRtcStackId() + "]::closeWebrtc->decrement  real webrtcStack. new Published count ="
                        + mWebrtcStacks.get(webrtcStackId).getPublishedCount() + "new Subscribed count =" + mWebrtcStacks.get(webrtcStackId).getSubscribedCount());
                    if (webrtcCloseCallback != null) {
                        webrtcCloseCallback.onClose();
                    }
                }

            } else {

                // A handle can outlive its real stack, for example after clearWebrtcStacks. In
                // that case only the callback is run.
                Log.w(TAG, "webcomSDK::Webrtcmng[" + virtualWebrtcStack.getWebRtcStackId() + "]::closeWebrtc->cannot found real stack");
                if (webrtcCloseCallback != null) {
                    webrtcCloseCallback.onClose();
                }

            }

            // remove virtualWebrtcStack
            mVirtualWebrtcStacks.remove(virtualWebrtcStack);

        } catch (Exception e) {
            Log.e(TAG, "webcomSDK::Webrtcmng[" + (virtualWebrtcStack != null ? virtualWebrtcStack.getWebRtcStackId() : "UNKNOWN") + "]::closeWebrtc->Exception=" + e);
            return false;
        }

        return true;
    }

    /**
     * to clear WebrtcStack from hashmap
     * @param targetId webrtc stack id
     */
    public static void clearWebrtcStacks(String targetId) {
        try {
            Log.d(TAG, "webcomSDK::Webrtcmng[" + targetId + "]::clearWebrtcStacks");

            if (mWebrtcStacks != null && mWebrtcStacks.containsKey(targetId)) {
                mWebrtcStacks.remove(targetId);
            }
        } catch (Exception e) {
            Log.d(TAG, "webcomSDK::Webrtcmng[" + targetId + "]::clearWebrtcStacks" + "->Exception=" + e);
        }
    }

    /**
     * mute audio of the real webrtc stack behind a virtual one
     * @param virtualWebrtcStack virtualWebrtcStack
     */
    public static void _muteAudioWebrtcStack(VirtualWebrtcStack virtualWebrtcStack) {
        // Acts on the shared real stack, so every handle with the same id is muted too. A null
        // handle, or a call before any createWebrtc, throws inside the try and is logged as
        // UNKNOWN or with its id.
        try {
            Log.d(TAG, "(webcomSDK::Webrtcmng[" + virtualWebrtcStack.getWebRtcStackId() + "]::_muteAudioWebrtcStack)");

            String webRtcStackId = virtualWebrtcStack.getWebRtcStackId();
            if ((webRtcStackId != null) && (mWebrtcStacks.containsKey(webRtcStackId))
                    && (mWebrtcStacks.get(webRtcStackId) != null) && (mWebrtcStacks.get(webRtcStackId).getWebrtcStack() != null) ) {

                mWebrtcStacks.get(webRtcStackId).getWebrtcStack()._muteAudio();

            } else {
                Log.w(TAG, "(webcomSDK::Webrtcmng[" + virtualWebrtcStack.getWebRtcStackId() + "]::_muteAudioWebrtcStack)" + "stack not found");
            }

        } catch (Exception e) {

            if (virtualWebrtcStack != null && virtualWebrtcStack.getWebRtcStackId() != null) {
                Log.e(TAG, "(webcomSDK::Webrtcmng[" + virtualWebrtcStack.getWebRtcStackId() + "]::_muteAudioWebrtcStack)" + "Exception=" + e);
            } else {
                Log.e(TAG, "(webcomSDK::Webrtcmng[" + "UNKNOWN" + "]::_muteAudioWebrtcStack)" + "Exception=" + e);
            }

        }
    }

    /**
     * unmute audio of the real webrtc stack behind a virtual one
     * @param virtualWebrtcStack virtualWebrtcStack
     */
    public static void _unmuteAudioWebrtcStack(VirtualWebrtcStack virtualWebrtcStack) {
        // Acts on the shared real stack, like the mute call. A missing stack is only logged.
        try {
            Log.d(TAG, "(webcomSDK::Webrtcmng[" + virtualWebrtcStack.getWebRtcStackId() + "]::_unmuteAudioWebrtcStack)");

            String webRtcStackId = virtualWebrtcStack.getWebRtcStackId();
            if ((webRtcStackId != null) && (mWebrtcStacks.containsKey(webRtcStackId))
                    && (mWebrtcStacks.get(webRtcStackId) != null) && (mWebrtcStacks.get(webRtcStackId).getWebrtcStack() != null) ) {

                mWebrtcStacks.get(webRtcStackId).getWebrtcStack()._unmuteAudio();

            } else {
                Log.w(TAG, "(webcomSDK::Webrtcmng[" + virtualWebrtcStack.getWebRtcStackId() + "]::_unmuteAudioWebrtcStack)" + "stack not found");
            }

        } catch (Exception e) {

            if (virtualWebrtcStack != null && virtualWebrtcStack.getWebRtcStackId() != null) {
                Log.e(TAG, "(webcomSDK::Webrtcmng[" + virtualWebrtcStack.getWebRtcStackId() + "]::_unmuteAudioWebrtcStack)" + "Exception=" + e);
            } else {
                Log.e(TAG, "(webcomSDK::Webrtcmng[" + "UNKNOWN" + "]::_unmuteAudioWebrtcStack)" + "Exception=" + e);
            }
        }
    }

    /**
     * mute video of the real webrtc stack behind a virtual one
     * @param virtualWebrtcStack virtualWebrtcStack
     */
    public static void _muteVideoWebrtcStack(VirtualWebrtcStack virtualWebrtcStack) {
        // Mutes video on the shared real stack, which every handle with this id uses.
        try {
            Log.d(TAG, "(webcomSDK::Webrtcmng[" + virtualWebrtcStack.getWebRtcStackId() + "]::_muteVideoWebrtcStack)");

            String webRtcStackId = virtualWebrtcStack.getWebRtcStackId();
            if ((webRtcStackId != null) && (mWebrtcStacks.containsKey(webRtcStackId))
                    && (mWebrtcStacks.get(webRtcStackId) != null) && (mWebrtcStacks.get(webRtcStackId).getWebrtcStack() != null) ) {

                mWebrtcStacks.get(webRtcStackId).getWebrtcStack()._muteVideo();

            } else {
                Log.w(TAG, "(webcomSDK::Webrtcmng[" + virtualWebrtcStack.getWebRtcStackId() + "]::_muteVideoWebrtcStack)" + "stack not found");
            }

        } catch (Exception e) {

            if (virtualWebrtcStack != null && virtualWebrtcStack.getWebRtcStackId() != null) {
                Log.e(TAG, "(webcomSDK::Webrtcmng[" + virtualWebrtcStack.getWebRtcStackId() + "]::_muteVideoWebrtcStack)" + "Exception=" + e);
            } else {
                Log.e(TAG, "(webcomSDK::Webrtcmng[" + "UNKNOWN" + "]::_muteVideoWebrtcStack)" + "Exception=" + e);
            }
        }
    }

    /**
     * unmute video of the real webrtc stack behind a virtual one
     * @param virtualWebrtcStack virtualWebrtcStack
     */
    public static void _unmuteVideoWebrtcStack(VirtualWebrtcStack virtualWebrtcStack) {
        // Unmutes video on the shared real stack. A null handle is caught and logged.
        try {
            Log.d(TAG, "(webcomSDK::Webrtcmng[" + virtualWebrtcStack.getWebRtcStackId() + "]::_unmuteVideoWebrtcStack)");

            String webRtcStackId = virtualWebrtcStack.getWebRtcStackId();
            if ((webRtcStackId != null) && (mWebrtcStacks.containsKey(webRtcStackId))
                    && (mWebrtcStacks.get(webRtcStackId) != null) && (mWebrtcStacks.get(webRtcStackId).getWebrtcStack() != null) ) {

                mWebrtcStacks.get(webRtcStackId).getWebrtcStack()._unmuteVideo();

            } else {
                Log.w(TAG, "(webcomSDK::Webrtcmng[" + virtualWebrtcStack.getWebRtcStackId() + "]::_unmuteVideoWebrtcStack)" + "stack not found");
            }

        } catch (Exception e) {
            if (virtualWebrtcStack != null && virtualWebrtcStack.getWebRtcStackId() != null) {
                Log.e(TAG, "(webcomSDK::Webrtcmng[" + virtualWebrtcStack.getWebRtcStackId() + "]::_unmuteVideoWebrtcStack)" + "Exception=" + e);
            } else {
                Log.e(TAG, "(webcomSDK::Webrtcmng[" + "UNKNOWN" + "]::_unmuteVideoWebrtcStack)" + "Exception=" + e);
            }
        }
    }

}
