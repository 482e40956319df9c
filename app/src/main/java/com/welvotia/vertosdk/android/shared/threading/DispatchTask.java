package com.welvotia.vertosdk.android.shared.threading;

import android.content.Context;

import com.welvotia.vertosdk.android.shared.WakelockManager;

/**
 * A unit of work run on a dispatch queue. A wakelock is held from the moment the task is
 * queued until it has finished.
 */
public abstract class DispatchTask implements Runnable {

    private DispatchQueue queue;
    private Context context;


    /**
     * Instantiates a new DispatchTask
     * @param context Android context
     */
    public DispatchTask(Context context) {
        this.context = context;
    }

    /**
     * The finally block signals the queue and releases the wakelock even when execute() throws.
     */
    @Override
    public void run() {
        try {
            execute();

        } finally {
            // Null when run without being dispatched through a queue.
            if (queue != null) {
                queue.taskFinished(this);
            }

            // Release wakelock
            WakelockManager.getWakelockManager(context).releaseWakelock();
        }
    }


    /**
     * Each dispatch acquires once and each run releases once, so dispatching the same task twice
     * needs two runs to balance.
     */
    protected void initializeTaskWithQueue(DispatchQueue queue) {
        // Initialize wakelock, make sure it is held by the time
        // we release
        WakelockManager.getWakelockManager(context).acquireWakelock();

        // Set the queue
        this.queue = queue;
    }


    /**
     * Subclasses implement this method to execute their work.
     */
    public abstract void execute();
}
