/*
 * A single worker thread. addReq appends under the thread's lock and wakes run, which takes the
 * first request, records it as running and executes it outside the lock, so callers can add,
 * search or cancel meanwhile. The queue and the running request are the shared state, always
 * touched under the same monitor. Nothing runs until start() is called.
 */
package com.gartalin.util;

import java.util.LinkedList;

/**
 * Runs the requests added to it one at a time, in the order they were added, until exit().
 */
public class WorkThread extends Thread {

    private static final String TAG = "WorkThread";

    private final LinkedList<WorkReq> mQueue = new LinkedList<WorkReq>();
    private WorkReq mRunning;
    private boolean mExit = false;

    public WorkThread() {
        super(TAG);
    }

    @Override
    public void run() {
        while (true) {
            WorkReq req;
            synchronized (this) {
                while (!mExit && mQueue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // an interrupt only wakes the loop; exit() ends it
                    }
                }
                // Exit is checked before the queue, so once exit() is called any requests still
                // queued are neither run nor cancelled.
                if (mExit) {
                    return;
                }
                req = mQueue.removeFirst();
                mRunning = req;
            }
            try {
                req.execute();
            } catch (Throwable t) {
                Log.e(TAG, "request " + req + " failed: " + android.util.Log.getStackTraceString(t));
            }
            synchronized (this) {
                mRunning = null;
            }
        }
    }

    public synchronized void addReq(WorkReq req) {
        mQueue.addLast(req);
        notifyAll();
    }

    /**
     * The newest queued request that m matches, else the running one if it matches, else null.
     * Newest first, so a caller that cancels the match cancels the one still in force.
     */
    public synchronized WorkReq getDuplicateWorkReq(Match4Req m) {
        for (int i = mQueue.size() - 1; i >= 0; i--) {
            WorkReq r = mQueue.get(i);
            if (m.matchs(r)) {
                return r;
            }
        }
        // mRunning is null between requests and after one returns, so only a request whose execute
        // is in progress can match here.
        if (mRunning != null && m.matchs(mRunning)) {
            return mRunning;
        }
        return null;
    }

    public boolean isDuplicateWorking(Match4Req m) {
        return getDuplicateWorkReq(m) != null;
    }

    /**
     * Cancels and drops every queued request; the running one goes on.
     */
    public synchronized void cancelReqsList() {
        for (WorkReq r : mQueue) {
            r.cancel();
        }
        mQueue.clear();
    }

    /**
     * Ends the loop once the running request, if any, has returned.
     */
    public synchronized void exit() {
        mExit = true;
        notifyAll();
    }
}
