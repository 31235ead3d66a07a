/*
 * Describes one media segment of an M3U8 playlist whose URI is rewritten to point at the local
 * proxy, with the real segment URL and playback keys carried in the query string. The constructor
 * resolves a relative segment URL against the playlist path, form-encodes it and builds the proxy
 * URI; compareTo orders segments by sequence number and toString renders the #EXTINF entry.
 */
package com.jalvilix.androidsdk.util.m3u8;

import com.jalvilix.androidsdk.JalvilixConstants;
import com.jalvilix.androidsdk.player.ProxyServer;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class M3U8Segment implements Comparable<M3U8Segment>{

    double duration;
    String title;
    private String uri;
    boolean discontinuous;
    boolean ad;
    int blockId;
    int seqNo;
    boolean encrypted;

    /**
     * M3U8 segment whose URL points to the segment file on the local proxy
     */

    public M3U8Segment(int sessionID, int blockId, int seqNum, double dur, String title,
                       String origUrlPath, String url, boolean isVod, boolean isAd){

        ad = isAd;

        String segName = "segment."+seqNum+".ts";


        this.blockId = blockId;

        // A negative sequence number is only logged; the segment is still built with it.
        if(seqNum<0)
        {
            AnvtLog.w(this.getClass().getName(), "Negative seq no???");
        }


        String useUrl;
        if(!url.startsWith("http"))
        {
            if(!origUrlPath.endsWith("/") && !url.startsWith("/"))
            {
                useUrl = origUrlPath+"/"+url;
            }else
            {
                useUrl = origUrlPath+url;
            }
        }else
        {
            useUrl = url;
        }

        try
        {
            // Form encoding escapes ':', '/', '?' and '&', so the whole URL stays a single origURL
            // query value; if encoding threw, the unencoded URL would be used.
            useUrl = URLEncoder.encode(useUrl, "UTF-8");
        }catch(UnsupportedEncodingException ueE)
        {
            ueE.printStackTrace();
        }

        StringBuilder uriBuilder = new StringBuilder();
        // The proxy is reached on the loopback address at ProxyServer.getPort(), and the path name
        // carries the sequence number.
        uriBuilder.append("http://127.0.0.1:").append(ProxyServer.getPort());
        uriBuilder.append("/").append(segName);
        uriBuilder.append("?"+JalvilixConstants.PlaybackKeys.origURL.getKey()).append("=").append(useUrl);
        uriBuilder.append("&"+JalvilixConstants.MetaKey.isVod).append("=").append(isVod);
        uriBuilder.append("&"+JalvilixConstants.PlaybackKeys.sessionID.toString()).append("=").append(sessionID);
        uriBuilder.append("&"+JalvilixConstants.PlaybackKeys.segmentID).append("=").append(seqNum);
        uriBuilder.append("&"+JalvilixConstants.PlaybackKeys.requestType).append("=").append(JalvilixConstants.PlaybackKeys.segment);
        uriBuilder.append("&"+JalvilixConstants.PlaybackKeys.blockID).append("=").append(blockId);

        discontinuous = false;
        this.seqNo = seqNum;
        this.duration = dur;
        this.title = title;
        this.uri = uriBuilder.toString();
        this.encrypted = false;
    }

    /**
     * Return segment seq no.
     */
    public int getSeqNo(){
        return seqNo;
    }

    /**
     * Ascending by seqNo; e.g. 5 against 3 gives 2, so 3 sorts first.
     */
    public int compareTo(M3U8Segment anotherSeg) {
        return this.seqNo - anotherSeg.seqNo;
    }

    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("#EXTINF:").append(duration).append(",")
                .append(title).append("_").append(ad)
                .append("\n")
                .append(uri);
        return sb.toString();
    }

    public double getDur() {
        return duration;
    }

    public String getURI(){
        return uri;
    }

    public boolean isAd(){
        return ad;
    }
}
