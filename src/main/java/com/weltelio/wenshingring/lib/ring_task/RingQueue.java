/*
 * Holds process-wide static state shared by all callers: a concurrent map from long keys to
 * RingAction, and a busy flag.
 */
package com.weltelio.wenshingring.lib.ring_task;

import java.util.concurrent.ConcurrentHashMap;

public class RingQueue {
    private static ConcurrentHashMap<Long , RingAction> actionMapper =  new ConcurrentHashMap<Long , RingAction>();
    private static boolean isBusy = false;

    /**
     * Returns the live map itself, so callers change the shared state directly.
     */
    public static ConcurrentHashMap<Long, RingAction> getActionMapper() {
        return actionMapper;
    }

    public static boolean isBusy() {
        return isBusy;
    }

    public static void setIsBusy(boolean isBusy) {
        RingQueue.isBusy = isBusy;
    }


}
