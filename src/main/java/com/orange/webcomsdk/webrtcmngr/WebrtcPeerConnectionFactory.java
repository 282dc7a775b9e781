/*
 * Builds one WebRTC PeerConnectionFactory on its own LooperExecutor thread and notifies OnReady
 * listeners when the build ends. createPeerConnectionFactory registers the caller's listener
 * through waitForReady, then starts the executor and posts the build. The posted task sets isReady
 * under the object lock, calls the queued listeners and drops the list. close posts disposal to
 * the same executor and then asks it to stop.
 */
package com.orange.webcomsdk.webrtcmngr;

import android.content.Context;
import android.opengl.EGLContext;
import android.util.Log;

import com.orange.webcomsdk.webrtcmngr.utils.LooperExecutor;
import com.orange.webcomsdk.webrtcmngr.view.WebrtcVideoRenderer;

import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.PeerConnectionFactory;

public class WebrtcPeerConnectionFactory {
    private static final String    TAG = "WebrtcPeerConnectionFactory";

    private PeerConnectionFactory factory = null;
    private LooperExecutor executor = null;

    /**
     * some stuff to wait for webrtc instance to be "ready"
     */
    public interface OnReady {
        public void onReady();
    }
    private boolean isReady = false;
    /**
     * Listeners waiting for the build; waitForReady creates the list lazily, and the build task
     * sets it to null after notifying them.
     */
    private CopyOnWriteArrayList<OnReady> mOnReadys;

    private boolean initInProgress = false;

    /**
     * Returns null if any step throws. A false result from initializeAndroidGlobals is only
     * logged, and the factory is still constructed.
     */
    private PeerConnectionFactory buildPeerConnectionFactory(Context context, EGLContext renderEGLContext) {
        PeerConnectionFactory factory= null;
        try {
            Log.d(TAG, "(webcomSDK::WebrtcPeerConnectionFactory::createPeerConnectionFactoryInternal)" + "EGLContext="+ renderEGLContext);
            PeerConnectionFactory.initializeFieldTrials(null);
            if (!PeerConnectionFactory.initializeAndroidGlobals(context, true, true, true, renderEGLContext)) {
                Log.e(TAG, "(webcomSDK::WebrtcPeerConnectionFactory::createPeerConnectionFactoryInternal)" + "Exception=" + "Failed to initializeAndroidGlobals");
            }
            factory = new PeerConnectionFactory();
            Log.d(TAG, "(webcomSDK::WebrtcPeerConnectionFactory::createPeerConnectionFactoryInternal)" + "Peer connection factory created");
        }
        catch (Exception e) {
            Log.e(TAG, "(webcomSDK::WebrtcPeerConnectionFactory::createPeerConnectionFactoryInternal)" + "Exception=" + e);
        }
        return factory;
    }

    private void createPeerConnectionFactoryInternal(final Context context, final WebrtcVideoRenderer webrtcVideoRenderer) {
        try {
            Log.d(TAG, "(webcomSDK::WebrtcPeerConnectionFactory::createPeerConnectionFactoryInternal)");

            // initInProgress is never cleared here. A second create call while the build runs
            // (factory still null) therefore returns at this point, and its listener, already
            // queued by waitForReady, is called by the first task.
            if (initInProgress)
                return;

            initInProgress = true;
            executor = new LooperExecutor();
            executor.requestStart();
            executor.execute(new Runnable() {
                public void run() {
                    if (webrtcVideoRenderer != null) {
                        // The renderer's EGL context goes to initializeAndroidGlobals; without a
                        // renderer, null is passed.
                        factory = buildPeerConnectionFactory(context, webrtcVideoRenderer.getEGLContext());
                    } else {
                        factory = buildPeerConnectionFactory(context, null);
                    }

                    synchronized (WebrtcPeerConnectionFactory.this) {
                        isReady = true;
                    }
                    // Listeners run even when the build returned null, so they must check
                    // getPeerConnectionFactory themselves.
                    if (mOnReadys != null && !mOnReadys.isEmpty()) {
                        for (OnReady onReady : mOnReadys) {
                            onReady.onReady();
                        }
                    }
                    // Listeners are not kept after notification; waitForReady only creates a new
                    // list while isReady is false.
                    mOnReadys = null;
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "(webcomSDK::WebrtcPeerConnectionFactory::createPeerConnectionFactory)" + "Exception=" + e);
        }
    }

    /**
     * Runs on the executor thread through close, the same thread that built the factory;
     * afterwards getPeerConnectionFactory returns null.
     */
    private void closeInternal() {
        try {
            Log.d(TAG, "(webcomSDK::WebrtcPeerConnectionFactory::closeInternal)");

            Log.d(TAG, "(webcomSDK::WebrtcPeerConnectionFactory::closeInternal)" + "Closing peer connection factory");

            // check webrtc peer connection factory
            if (factory != null) {
                factory.dispose();
                factory = null;
            }
            Log.d(TAG, "(webcomSDK::WebrtcPeerConnectionFactory::closeInternal)" + "done");
        } catch (Exception e) {
            Log.e(TAG, "(webcomSDK::WebrtcPeerConnectionFactory::closeInternal)" + "Exception=" + e);
        }
    }

    public boolean isReady() {
        return isReady;
    }

    public synchronized void waitForReady(OnReady onReady) {
        try {
            Log.d(TAG, "(webcomSDK::WebrtcPeerConnectionFactory::waitForReady)");

            if (onReady == null)
                return;

            // Queued listeners are called on the executor thread. A listener added after ready is
            // called on the caller's thread. The lock keeps ready from being set between the check
            // and the add.
            if (!isReady) {
                if (mOnReadys == null) {
                    mOnReadys = new CopyOnWriteArrayList<>();
                }
                mOnReadys.add(onReady);
            } else {
                onReady.onReady();
            }

        } catch (Exception e) {
            Log.e(TAG, "(webcomSDK::WebrtcPeerConnectionFactory::waitForReady)" + "Exception=" + e);
        }
    }

    /**
     * Null until the posted build finishes, if the build failed, and after closeInternal.
     */
    public PeerConnectionFactory getPeerConnectionFactory() {
        Log.d(TAG, "(webcomSDK::WebrtcPeerConnectionFactory::getPeerConnectionFactory)");
        return factory;
    }

    public void createPeerConnectionFactory(final Context context, final WebrtcVideoRenderer webrtcVideoRenderer, final OnReady onReady) {
        try {
            Log.d(TAG, "(webcomSDK::WebrtcPeerConnectionFactory::createPeerConnectionFactory)");

            // don't create again an existing factory
            if (factory != null) {
                // The factory already exists, so the listener runs at once on the caller's thread.
                if (onReady != null) {
                    onReady.onReady();
                }
                return;
            }

            // Registering before posting the build means a listener for a fresh factory is queued
            // and then called from the executor thread.
            waitForReady(onReady);
            createPeerConnectionFactoryInternal(context, webrtcVideoRenderer);

        } catch (Exception e) {
            Log.e(TAG, "(webcomSDK::WebrtcPeerConnectionFactory::createPeerConnectionFactory)" + "Exception=" + e);
        }
    }

    /**
     * The executor is only created in createPeerConnectionFactoryInternal, so close needs an
     * earlier create call. The dispose task is queued before the stop request.
     */
    public void close() {
        executor.execute(new Runnable() {
            public void run() {
                closeInternal();
            }
        });
        executor.requestStop();
    }
}
