/*
 * Gives a WebrtcView a child View that a video track feeds frames to through
 * VideoRenderer.Callbacks; each frame only triggers a redraw of the view.
 */
package com.orange.webcomsdk.webrtcmngr.view;

import android.content.Context;
import android.opengl.EGLContext;
import android.view.View;

import org.webrtc.VideoRenderer;

/**
 * Renderer of a video track inside a WebrtcView. Drawing video is the media engine's renderer's
 * work, which is not rebuilt here: this plain stand-in takes the track's frames and redraws the
 * view without painting them. It has no GL context to share with the peer connection factory:
 * getEGLContext() gives null, and the factory then uses its own.
 */
public class WebrtcVideoRenderer extends View implements VideoRenderer.Callbacks {

    public WebrtcVideoRenderer(Context context) {
        super(context);
    }

    public EGLContext getEGLContext() {
        return null;
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        // renderFrame is called from a media thread, and postInvalidate is the View call that may
        // be made off the UI thread.
        postInvalidate();
    }
}
