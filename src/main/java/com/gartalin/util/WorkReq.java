/*
 * WorkThread calls execute on its own thread; cancelReqsList calls cancel on queued ones.
 */
package com.gartalin.util;

/**
 * A unit of work run by a WorkThread.
 */
public interface WorkReq {
    void execute();

    void cancel();
}
