/*
 * Callback a MediaSet invokes on the main thread after a change in the store table it watches.
 */
package com.gartalin.data;

/**
 * Told when the media store content behind a media set has changed.
 */
public interface ContentListener {
    void onContentDirty();
}
