package com.orange.webcomsdk;

/**
 * It's a Listener interface to get the completion of an asynchronous event.
 */
public interface OnCompleteCallback {
    /**
     * Callback invoked on successful completion of an asynchronous event.
     */
    public void onComplete();
}
