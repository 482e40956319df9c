/*
 * Hands out named DispatchQueue threads from one process-wide manager. A name gets its queue
 * created and started on first request, and later requests for that name return the same started
 * queue. The main-thread queue is passed straight through from DispatchQueue.
 */
package com.welvotia.vertosdk.android.shared.threading;

import java.util.HashMap;
import java.util.Map;

/**
 * This class manages creation of dispatch queues.
 */
public class DispatchQueueManager {
    public static final String VA_DISPATCH_QUEUE = "com.welvotia.dispatch_queue";

    private Map<String, DispatchQueue> queues = new HashMap<>();

    private static DispatchQueueManager mManager;


    private DispatchQueueManager() {

    }

    public static synchronized DispatchQueueManager getInstance() {
        if (mManager == null) {
            mManager = new DispatchQueueManager();
        }

        return mManager;
    }


    /**
     * Lookup, creation, storing and start all happen under the map's lock. Two callers asking for
     * a new name at once therefore get one queue, and its thread is started once.
     */
    public DispatchQueue getDispatchQueue(String name) {
        synchronized(queues) {
            DispatchQueue q = queues.get(name);

            if (q == null) {
                q = createDispatchQueue(name);
                queues.put(name, q);

                q.start();
            }

            return q;
        }
    }

    protected DispatchQueue createDispatchQueue(String name) {
        return new DispatchQueue(name);
    }

    public static DispatchQueue getMainThreadQueue() {
        return DispatchQueue.getMainThreadQueue();
    }
}
