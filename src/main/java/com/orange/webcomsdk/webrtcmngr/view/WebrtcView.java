/*
 * A FrameLayout into which the library adds one full-size WebrtcVideoRenderer child for each video
 * connection that uses the view.
 */
package com.orange.webcomsdk.webrtcmngr.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The view an app gives to publish or subscribe to a stream. The library adds the video's
 * renderer into it, and empties it with removeAllViews() when the stream closes.
 */
public class WebrtcView extends FrameLayout {

    public WebrtcView(Context context) {
        super(context);
    }

    public WebrtcView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a new renderer filling this view.
     * @return the renderer, to attach to a video track
     */
    public WebrtcVideoRenderer addRenderer() {
        // Each call adds a new child; when there are several, the FrameLayout stacks them with the
        // latest on top.
        WebrtcVideoRenderer renderer = new WebrtcVideoRenderer(getContext());
        addView(renderer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return renderer;
    }
}
