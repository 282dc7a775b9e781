package com.orange.webcomsdk.webrtcmngr.view;

import android.content.Context;
import android.opengl.EGLContext;
import android.view.View;

import org.webrtc.VideoRenderer;

/**
 * Renderer of a video track inside a WebrtcView: each frame the track delivers redraws the view.
 * It draws without a GL context of its own, so it has none to share with the peer connection
 * factory: getEGLContext() gives null, and the factory then uses its own.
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
        postInvalidate();
    }
}
