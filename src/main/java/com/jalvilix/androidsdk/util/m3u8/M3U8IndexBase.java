/*
 * Abstract playlist index built on M3U8Block; DownloadManager reads its size, getSegmentsToCache
 * and isVOD to choose which segments to prefetch.
 */
package com.jalvilix.androidsdk.util.m3u8;

import java.util.ArrayList;

/**
 * Base class for M3U8 playlist indexes.
 */
public abstract class M3U8IndexBase extends M3U8Block {
    private static final long serialVersionUID = -5780552295001251002L;
    protected String adSessionId;

    public String getAdSessionID() {
        return adSessionId;
    }

    abstract public boolean addSegment(M3U8Segment segment);
    abstract public ArrayList getSegmentsToCache();
    abstract public boolean hasMoreBlocks();
    abstract public boolean isVOD();
}
