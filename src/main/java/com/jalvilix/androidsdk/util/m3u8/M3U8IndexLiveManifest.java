package com.jalvilix.androidsdk.util.m3u8;

import com.jalvilix.androidsdk.util.AnvtLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds the index of a live M3U8 playlist; callers can poll "getSegmentsToCache" for the segments to cache.
 *
 */

public class M3U8IndexLiveManifest extends M3U8IndexBase{

    private static final long serialVersionUID = -5397649276002575104L;
    /**
     * ADD puts segments into this index and records cue data. SKIM still builds segments for
     * segmentsToCache but leaves the index and cue data alone.
     */
    enum ParseMode{ADD, SKIM};

    private static final String TAG = "M3U8IndexManifest";

    /**
     * update does not clear this list, so it keeps every segment built by every parse, including
     * ones held back from the index.
     */
    private ArrayList<M3U8Segment> segmentsToCache;
    private int blockID;
    private int lastKnownID;
    private boolean moreBlocks = false; // To support Blocks
    private ArrayList<String> rawLines; // Lines of strings as they should appear in a file;
    private int minBlockForJumpCheck = 2;

    public M3U8IndexLiveManifest(int sessionID, int blockID, String m3u8ResponseString, int startSeq, int lastKnownSeq, String baseUrl){

        rawLines = new ArrayList<String>();
        segmentsToCache = new ArrayList<M3U8Segment>();
        // Both lists must exist first because update clears rawLines and adds to both.
        update(sessionID, blockID, m3u8ResponseString, startSeq, lastKnownSeq, baseUrl);
    }


    @Override
    public String toString(){
        if(size() == 0) {
            AnvtLog.d(TAG, "No elements to publish.");
        }

        StringBuffer sb = new StringBuffer();

        sb.append("#EXTM3U\n");
        // Rendered from the parsed segments, which is why the source #EXTM3U and
        // #EXT-X-TARGETDURATION lines are dropped while parsing.
        sb.append("#EXT-X-TARGETDURATION:" + this.getMaxSegmentDuration() + "\n");
        sb.append("#EXT-X-MEDIA-SEQUENCE:" + this.getFirstSegmentID() + "\n");
        for (String s : rawLines){
            sb.append(s + "\n");
        }
        sb.append(super.toString() + "\n"); // Renders the rest

        return sb.toString();
    }

    /**
     * The maximum duration rounded to the nearest int, as a target duration must be. For 6.006 and
     * 4.9 it gives 6. An empty index gives -1.
     */
    private int getMaxSegmentDuration(){
        if(this.size() == 0){
            return -1;
        }
        double max = 0;
        Iterator<M3U8Segment> it = this.iterator();
        while(it.hasNext()){
            M3U8Segment seg = it.next();
            if(seg.getDur() > max)
                max = seg.getDur();
        }
        return (int)Math.round(max);
    }

    /*
     * Parses the given playlist into this index. Segments whose IDs are not above minSegmentID are ignored,
     * and segments that would cause a jump in the live stream are not added.
     * @return, true if the playlist was parsed, false otherwise.
     */
    private boolean parsePlaylist(int sessionID, String m3u8ResponseString, int minSegmentID, int maxSegID, String baseUrl){
        if(m3u8ResponseString == null || baseUrl == null)
            return false;

        if(minSegmentID < -1)
            minSegmentID = -1;

        // Checked at the first discontinuity. If a segment was held back, endList is not set
        // there.
        int noneHeldBack = 1; // Set to 0 once a segment is held back to avoid a live jump
        BufferedReader br = new BufferedReader(new StringReader(m3u8ResponseString));
        String sCurrentLine;

        int currSeqNum = 0;
        int expectedSeqNum = -1;

        int cueSecSeqNum = 0;

        ParseMode mode = ParseMode.ADD;
        boolean isAdSegment = false;

        try {
            while ((sCurrentLine = br.readLine()) != null) {
                if (sCurrentLine.startsWith("#EXTM3U")){
                    continue; // We'll insert custom ones
                } else if (sCurrentLine.startsWith("#EXT-X-TARGETDURATION")){
                    continue; // We'll insert custom ones
                } else if (sCurrentLine.startsWith("#EXT-X-VERSION")) {
                    rawLines.add(sCurrentLine);
                } else if (sCurrentLine.startsWith("#EXT-X-PROGRAM-DATE-TIME")){// It's the PROGRAM-DATE-TIME
                    rawLines.add(sCurrentLine);
                } else if ((sCurrentLine.startsWith("#EXT-X-MEDIA-SEQUENCE:"))) {// It's the MEDIA SEQ
                    currSeqNum = Integer.parseInt(sCurrentLine.split(":")[1].trim());
                } else if (sCurrentLine.startsWith("#EXT-X-ENDLIST")) {
                    AnvtLog.e(TAG, "Live stream is about to end gracefully.");
                    this.oStreamEnded = true;
                    this.endList = true;
                } else if (sCurrentLine.startsWith("#JALVILIX") || sCurrentLine.startsWith("#ANV")) {
                    if (mode == ParseMode.ADD && sCurrentLine.startsWith("#JALVILIX-STREAM-CUE: ")) {
                        cueData = sCurrentLine.substring("#JALVILIX-STREAM-CUE: ".length());
                    } else if (sCurrentLine.startsWith("#JALVILIX-STREAM-CUE-SEC: ")) {
                        // Counted in both modes. It is reset to 0 by a segment-info type other
                        // than "ad".
                        cueSecSeqNum++;
                        if (mode == ParseMode.ADD) {
                            secAdData = sCurrentLine.substring("#JALVILIX-STREAM-CUE-SEC: ".length());
                            setAdSeqNum(cueSecSeqNum);
                        }
                    } else if (sCurrentLine.startsWith("#JALVILIX-SESSION-ID: ")) {
                        this.adSessionId = sCurrentLine.substring("#JALVILIX-SESSION-ID: ".length());
                    } else if (sCurrentLine.startsWith("#JALVILIX-SEGMENT-INFO: ")) {
                        String segInfo = sCurrentLine.substring("#JALVILIX-SEGMENT-INFO: ".length());
                        if (segInfo.length() == 0) {
                            continue;
                        }
                        String[] segInfoArray = segInfo.split(" ");
                        for(String info : segInfoArray){
                            String[] keys = info.split("=");
                            // Only "key=value" pairs count. "a=b=c" and bare words are skipped.
                            if (keys.length != 2) {
                                continue;
                            }
                            String keyName = keys[0];
                            String keyValue = keys[1];

                            if (keyName.equals("type")) {
                                if (keyValue == null) {
                                    continue;
                                }
                                if (keyValue.equalsIgnoreCase("ad")) {
                                    // Applies to this and every later segment until another type
                                    // entry changes it.
                                    isAdSegment = true;
                                } else {
                                    isAdSegment = false;
                                    cueSecSeqNum = 0;
                                }
                            }
                        }
                    }
                } else if (sCurrentLine.startsWith("#EXTINF:")) {
                    // Split at the first ':' and ',' only, so a title may hold either.
                    String[] extinf_fields = sCurrentLine.split(":", 2)[1].split(",", 2);
                    if (extinf_fields.length == 1) {
                        // "#EXTINF:6.006" has no comma. It is padded to ["6.006", ""] so the title
                        // is empty.
                        extinf_fields = new String[]{extinf_fields[0], ""};
                    }else if(extinf_fields.length != 2){
                        AnvtLog.e(M3U8IndexLiveManifest.class.getName(), "Error while parsing #EXTINF tag: missing title and comma . Skipping" + sCurrentLine + " / " +extinf_fields.length);
                        continue; // for next, line
                    }

                    double segDuration = Double.parseDouble(extinf_fields[0].trim());
                    String title = extinf_fields[1];

                    String uri = br.readLine(); // Next line
                    if (uri == null) {
                        break; // A playlist cut after its last #EXTINF
                    }
                    if (uri.startsWith("#")) {
                        AnvtLog.e(M3U8IndexLiveManifest.class.getName(), "ERROR: #EXTINF is followed by another tag (skipping):(" + uri + ")");
                        continue;
                    }

                    // minSegmentID was clamped to -1, so any non-negative sequence number passes.
                    if (currSeqNum > minSegmentID) { // This segment could be part of a new seq
                        //Do not pass segment is duration is less than 2sec and list
                        if(segDuration < 2.0 && size() == 0){
                            AnvtLog.d(TAG, "Not passing due to 2sec rule");
                        }else{
                            M3U8Segment seg = new M3U8Segment(sessionID, this.getBlockID(), currSeqNum, segDuration, title, baseUrl, uri, false, isAdSegment);
                            if(mode == ParseMode.ADD) {
                                // Held back only when this is block 2 or later, the index already
                                // has 3 or more segments, and the last known ID is below the first
                                // ID in the index. The index does not change while this holds, so
                                // every later ADD segment in the same parse is held back too.
                                if (this.blockID >= minBlockForJumpCheck                // Skip jumpinto check for the first 2 first blocks
                                        && size() > 0                                       // not the first for obv
                                        &&  maxSegID < getFirstSegmentID()     // There's a jump in live
                                        && size() >= 3) {
                                    AnvtLog.d(TAG, "Not passing segment " + currSeqNum + " to avoid live jumps... ");
                                    noneHeldBack = 0;
                                } else {
                                    addSegment(seg);
                                    if (cueData != null) {
                                        this.setAd(true);
                                    }
                                    if (secAdData != null) {
                                        this.setAd(true);
                                    }
                                }
                            }

                            if (currSeqNum < expectedSeqNum) {
                                AnvtLog.e(TAG, "Next seqment ID is smaller than excepted. " + expectedSeqNum + " received:" + currSeqNum);
                            }
                            if(expectedSeqNum != currSeqNum && size() > 0 && expectedSeqNum != -1){
                                // There was a skip in manifest segments
                                AnvtLog.d(TAG, "Non consequtive sequence number??? expected: " + expectedSeqNum + " received:" + currSeqNum);
                            }

                            expectedSeqNum = currSeqNum+1;
                            // Segments held back above still land here.
                            segmentsToCache.add(seg); // Adds it to "We should cache this"
                        }
                    }else{
                        // Clears cue data read ahead of an old segment so it cannot mark this
                        // index as an ad.
                        if(mode == ParseMode.ADD) {
                            AnvtLog.d(TAG, "Segment ignored." + currSeqNum + "/" + minSegmentID);
                            cueData = null;
                            secAdData = null;
                        }
                    }
                    // Every #EXTINF that reaches here consumes one sequence number, whether added,
                    // held back or ignored.
                    currSeqNum++;
                } else if(sCurrentLine.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE")){
                    //Ignore this.
                } else if(sCurrentLine.equals("#EXT-X-DISCONTINUITY")) // Note String == String doesn't work
                {
                    //Note, we don't increase the seq counter here since we've already done this for tags starting with "#EXTINF"
                    if(mode == ParseMode.ADD && size() > 0){
                        this.moreBlocks = true;
                        mode = ParseMode.SKIM; // No need to keep extra URLs around
                        // Nothing was held back, so this block is complete
                        if(noneHeldBack != 0){
                            endList=true;
                        }
                    }
                }else {
                    AnvtLog.d(TAG, "WARNING: Unknown tag while parsing M3U8: ");
                    // Can't really know for sure at this point
                }

            }
            // Ends up in toString output as an extra line after the copied tags.
            rawLines.add("#DBG-GG: SES: "  + sessionID + "\tBCK: " + this.getBlockID() + "\tsize: " + this.size() + " isAD:" + isAd());

            br.close();
        } catch (NumberFormatException nfe){
            AnvtLog.e(M3U8IndexLiveManifest.class.getName(), "Number format exception while parsing m3u8.");
            nfe.printStackTrace();
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        } catch (IOException e) {
            try {
                br.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            AnvtLog.e(TAG, "IOException while parsing m3u8");
            e.printStackTrace();
            return false;
        }

        try {
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        parseCueInfo();

        return true;
    }

    public int getBlockID(){
        return this.blockID;
    }

    /*
     * Sums the durations of the segment with the given ID and all segments after it.
     */
    public double calcDurAfterID(int afterThisSeq){
        double dur=0;
        boolean started = false;
        for(M3U8Segment seg : (Iterable<M3U8Segment>) this) {
            if(started || seg.getSeqNo() == afterThisSeq) {
                started = true;
                dur += seg.getDur();
            }
        }
        return dur;
    }


    /*
     * Appends a segment, logging when its sequence number doesn't follow the last one.
     */
    @Override
    public boolean addSegment(M3U8Segment segment) {
        // A last ID of -1 is treated as no previous segment. A gap is only logged, and the segment
        // is always added.
        int firstID = getLastSegmentID();
        if(firstID != -1){
            firstID++;
            if(firstID != segment.getSeqNo()){
                AnvtLog.d(TAG, "Discontinuity is sequence???");
            }
        }
        this.add(segment);
        return true;
    }


    /*
     * Simply replace local data with the references of the new one
     */
    public void update(int sessionID, int blockID, String m3u8ResponseString, int minSegID, int maxSegID, String baseUrl){
        this.blockID = blockID;
        lastKnownID = maxSegID;

        rawLines.clear();
        clear();
        // The return value is ignored. A failed parse leaves whatever was added before the
        // failure, and moreBlocks and endList keep earlier values.
        parsePlaylist(sessionID, m3u8ResponseString, minSegID, maxSegID, baseUrl);
        if(size() == 0){
            AnvtLog.d("M3U8Manifest", "New M3U8 has no segments. Ignore Until:" + minSegID);
        }
    }

    // Parsed seg list that can be addable as is
    @Override
    public ArrayList<M3U8Segment> getSegmentsToCache(){
        return segmentsToCache;
    }

    @Override
    public boolean hasMoreBlocks(){
        return this.moreBlocks;
    }

    @Override
    public boolean isVOD() {
        return false;
    }

    @Override
    public String summary() {
        return "M3U8: [" + getFirstSegmentID() + "-" + getLastSegmentID() + "]"+ ((endList) ? "-fin": "");
    }
}
