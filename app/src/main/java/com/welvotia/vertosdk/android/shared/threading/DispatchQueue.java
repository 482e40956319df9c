package com.welvotia.vertosdk.android.shared.threading;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs its tasks on its own thread; the shared main-thread queue instead posts to the main looper
 * and is never started.
 */
public class DispatchQueue extends HandlerThread {
    private static final String TAG = "VAAndroidService";
    private static DispatchQueue gMainThreadQueue;

    private Object lock = new Object();
    /** The sync tasks whose callers still wait for them to run. */
    private final Set<DispatchTask> mSyncTasks = new HashSet<>();

    private Handler mHandler;

    /**
     * Lazily created under the class lock, so every caller gets the one queue with its handler set.
     */
    protected static synchronized DispatchQueue getMainThreadQueue() {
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

            // Kept until this task itself has run, so other tasks finishing do not end this wait.
            mSyncTasks.add(task);
            mHandler.post(task);

            try {
                while (mSyncTasks.contains(task)) {
                    // Wakes every 500 ms to recheck the task in case a notify was missed.
                    lock.wait(500);  // If 500 milliseconds passes and the task is still waited
                    // for, will go through the loop again.
                }
            } catch (InterruptedException exc) {
                Log.e(TAG, "Interrupted exception for queue " + getName(), exc);
                // No longer waited for; the caller's thread keeps its interrupt.
                mSyncTasks.remove(task);
                Thread.currentThread().interrupt();
            }
        }
    }


    /**
     * Called by a finishing task; ends the wait of the caller that dispatched it sync.
     */
    protected void taskFinished(DispatchTask task) {
        synchronized (lock) {
            if (mSyncTasks.remove(task)) {
                lock.notifyAll();
            }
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
