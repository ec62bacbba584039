/*
 * Final, immutable wrapper around a path string; it works as a map key because equals and hashCode
 * both come from that string, and toString returns the string for splitting.
 */
package com.gartalin.data;

/**
 * Key of a media set or item, such as "/local/image" or "/sd/video/12"; compared by its string.
 */
public final class Path {

    private final String mPath;

    Path(String path) {
        mPath = path;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Path) && mPath.equals(((Path) o).mPath);
    }

    @Override
    public int hashCode() {
        return mPath.hashCode();
    }

    @Override
    public String toString() {
        return mPath;
    }
}
