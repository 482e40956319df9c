package com.welvotia.vertosdk.android.shared.threading;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

/**
 * Runs its tasks on its own thread; the shared main-thread queue instead posts to the main looper
 * and is never started.
 */
public class DispatchQueue extends HandlerThread {
    private static final String TAG = "VAAndroidService";
    private static DispatchQueue gMainThreadQueue;

    private Object lock = new Object();
    private boolean mHasSyncTask = false;

    private Handler mHandler;

    /**
     * Lazily created without locking, so two threads calling this at once could each build a
     * queue.
     */
    protected static DispatchQueue getMainThreadQueue() {
        if (gMainThreadQueue == null) {
            gMainThreadQueue = new DispatchQueue("mainQueue");
            gMainThreadQueue.mHandler = new Handler(Looper.getMainLooper());
        }
        return gMainThreadQueue;
    }

    /**
     * Creates a dispatch queue with a given name
     * @param name Name of the queue (this for example will be the thread name)
     */
    public DispatchQueue(String name) {
        super(name);
    }


    /**
     * Schedules an async dispatch to the thread represented by this queue
     * @param task Task to be dispatched
     */
    public void dispatchAsync(DispatchTask task) {
        // getLooper() blocks until the thread has started, so dispatching before start() waits or
        // fails.
        initHandler();

        // Must precede post so the wakelock is held and the queue is set before the task can run.
        task.initializeTaskWithQueue(this);
        mHandler.post(task);
    }


    /**
     * Schedules an sync dispatch to the thread represented by this queue. This function
     * will block until the dispatch is complete
     * @param task Task to be dispatched
     */
    public void dispatchSync(DispatchTask task) {
        // Calling this from the queue's own thread deadlocks until interrupted: the task cannot
        // run while the caller waits.
        initHandler();

        synchronized (lock) {
            task.initializeTaskWithQueue(this);

            // Only one flag is kept, so another sync task finishing also clears it and ends this
            // wait.
            mHasSyncTask = true;
            mHandler.post(task);

            try {
                while (mHasSyncTask) {
                    // Wakes every 500 ms to recheck the flag in case a notify was missed.
                    lock.wait(500);  // If 500 milliseconds passes and mHasSyncTask still true,
                    // will go through the loop again.
                }
            } catch (InterruptedException exc) {
                Log.e(TAG, "Interrupted exception for queue " + getName(), exc);
                // Clearing the flag here lets a later sync dispatch start without a stale pending
                // state.
                mHasSyncTask = false;
            }
        }
    }


    /**
     * Called by a finishing task; clears the sync flag even for async tasks.
     */
    protected void taskFinished() {
        synchronized (lock) {
            mHasSyncTask = false;
            lock.notify();
        }
    }


    /**
     * Not synchronized; concurrent first dispatches may each create a handler.
     */
    private void initHandler() {
        if (mHandler == null) {
            mHandler = new Handler(getLooper());
        }
    }

}
