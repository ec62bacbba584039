/*
 * One method, called by WorkThread on each queued and running request.
 */
package com.gartalin.util;

/**
 * Tells whether a request is a duplicate of the one the caller is about to add.
 */
public interface Match4Req {
    boolean matchs(WorkReq r);
}
