/*
 * Gives callers one background thread on which posted Runnables run one at a time in posting
 * order. run() builds a Looper and a Handler on the thread. requestStart blocks until that Handler
 * exists, execute posts to it, and requestStop posts a quit behind the tasks already queued. mLock
 * guards mHandler and mRunning, so execute and requestStop cannot interleave.
 */
package com.orange.webcomsdk.webrtcmngr.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;

/**
 * Executor running its tasks in order on its own thread with a Looper. requestStart() waits until
 * the thread is ready; requestStop() ends it after the tasks already queued.
 */
public class LooperExecutor extends Thread implements Executor {
    private static final String TAG = "LooperExecutor";

    private final Object mLock = new Object();
    private Handler mHandler = null;
    private boolean mRunning = false;

    @Override
    public void run() {
        // Handler() binds to the current thread's Looper, so the Looper must be prepared first.
        Looper.prepare();
        synchronized (mLock) {
            mHandler = new Handler();
            // Wakes requestStart, which waits on the same lock until mHandler is set.
            mLock.notifyAll();
        }
        Looper.loop();
    }

    public void requestStart() {
        synchronized (mLock) {
            if (mRunning) {
                return;
            }
            mRunning = true;
            // start() is called while holding mLock; run() blocks at its synchronized block until
            // wait() below releases the lock.
            start();
            // The loop guards against spurious wakeups. An interrupt is logged and the wait goes
            // on until the Handler exists.
            while (mHandler == null) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "(webcomSDK::LooperExecutor::requestStart)Exception=" + e);
                }
            }
        }
    }

    public void requestStop() {
        synchronized (mLock) {
            if (mRunning) {
                // Cleared at once so every later execute is dropped, while the quit itself waits
                // its turn in the queue.
                mRunning = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Looper.myLooper().quit();
                    }
                });
            }
        }
    }

    @Override
    public void execute(Runnable command) {
        synchronized (mLock) {
            // Tasks posted before requestStart or after requestStop are dropped with a warning,
            // not queued.
            if (!mRunning) {
                Log.w(TAG, "(webcomSDK::LooperExecutor::execute)not running, task dropped");
                return;
            }
            mHandler.post(command);
        }
    }
}
