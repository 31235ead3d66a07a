/*
 * Prefetches playlist segments into a "proxy" folder under the given directory so a local proxy
 * can hand them out as files. updateDownloadList trims and refills the requests list from the
 * index around currentSeqNo. A SegmentDownloader thread takes IDLE requests from that list and
 * fetches each to a temp file, while getSegment waits on the request's monitor until that download
 * ends. The manager thread itself wakes every 200 ms to delete cached files behind the current
 * segment. closeDL stops both loops, and shutdown then joins the downloader and deletes what is
 * left.
 */
package com.jalvilix.androidsdk.util.m3u8;

import android.net.Uri;

import com.jalvilix.androidsdk.JalvilixConstants;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class DownloadManager extends Thread {
    private static String logTag = "DownloadManager";
    /**
     * Requests in the current download window, in the order they were queued; the list also serves
     * as the lock and the wait/notify object between updateDownloadList and the downloader.
     */
    private ArrayList requests;
    private ArrayList downloaders;
    /**
     * Requests whose file is on disk, added by the downloader on success; the manager thread
     * deletes their files once they fall behind currentSeqNo.
     */
    private ArrayList cachedRequests;
    /**
     * Read by the manager loop, the downloader loop and waitForRequest on different threads, hence
     * volatile; closeDL clears it.
     */
    private volatile boolean running;
    private int sessionId;
    /**
     * Segment last asked for through getSegment, or -1 after reset; it anchors both the download
     * window and the cleanup.
     */
    private int currentSeqNo;
    private int downloaderCount = 0;
    private M3U8IndexBase index;
    /**
     * Width of the prefetch window: queueSegments takes segments strictly between currentSeqNo and
     * currentSeqNo + 6, and the buffer ratio divides by it.
     */
    private static final int windowSize = 6;

    enum DLState {IDLE, DOWNLOADING, DOWNLOADED, FORWARDED, ERROR, DELETED};

    /**
     * Rolling record of download speeds; its fields are static, so every manager in the process
     * shares it.
     */
    static class DownloadStatistics {
        final static int MB = 1048576;
        final static int MS_PER_SECOND = 1000;
        static int count = 0;
        /**
         * Ring buffer of the last 10 rates, written at index count modulo 10.
         */
        static double[] rates = new double[10];

        static String getRateSummary() {
            double sum = 0.0;
            // Averages only the slots filled so far: with count 3 only rates[0..2] are read, and
            // once count reaches 10 all ten are.
            int len = Math.min(rates.length, count);
            for (int i = 0; i < len; i++) {
                sum += rates[i];
            }
            double avg = sum / len;
            return "DL rate: " + String.format(Locale.US, "%.2f", avg) + " Mbps";
        }
        static void reset() {
            count = 0;
        }
        static void recordRate(long tMillis, long sizeBytes) {
            // A zero duration is dropped, so the division below never runs with a zero divisor.
            if (tMillis != 0) {
                // Converts to megabits per second with MB as 2^20: 2,097,152 bytes in 2000 ms
                // gives 2097152 * 8 / 1048576 / 2.0 = 8.0.
                double rate = sizeBytes * 8.0 / MB / (tMillis / (double) MS_PER_SECOND);
                rates[count % rates.length] = rate;
                count++;
                //Print stats every 4 items
                if ((count % 4) == 0) {
                    AnvtLog.d(logTag, getRateSummary());
                }
            }
        }
    }

    public DownloadManager(int sid, File tmp) {
        super("M3U8 ProxyDownload Manager: [" + sid + "]");
        sessionId = sid;
        requests = new ArrayList();
        cachedRequests = new ArrayList();
        downloaders = new ArrayList();
        //Create path for proxy-segment
        File path = new File(tmp.getPath(), "proxy");
        //Cleanup previous files!!!
        if (path.exists()) {
            // A directory is removed depth-first, and a plain file of the same name is deleted
            // directly, so mkdir below can create the folder.
            if (!path.isFile()) {
                try {
                    deleteRecursive(path);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                path.delete();
            }
        }

        // Failure is only logged: the downloader is still built with this path, and createTempFile
        // will then fail for each segment, marking each request ERROR.
        boolean created = path.mkdir();
        if (!created) {
            AnvtLog.e(logTag, "Unable to create ps folder under cache.");
        }
        // Set before the downloader thread starts, which stops at once while it is clear.
        running = true;
        downloaders.add(new SegmentDownloader(path));
        // Sets currentSeqNo to -1 so the first queueSegments call uses its start-up rule.
        reset();
        start();
    }

    /**
     * Deletes children before their folder, because File.delete fails on a non-empty directory;
     * the first failure throws and stops the walk, leaving later entries in place.
     */
    void deleteRecursive(File fileOrDirectory) throws FileNotFoundException {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        if (!fileOrDirectory.delete()) {
            throw new FileNotFoundException("Failed to delete file: " + fileOrDirectory);
        }
    }

    /**
     * Only clears the flag: run notices within about 200 ms and calls shutdown, the downloader
     * leaves its loop after its current fetch, and a getSegment wait returns null at its next 100
     * ms tick.
     */
    public void closeDL() {
        running = false;
    }

    /**
     * Returns the share of the window not taken by pending (IDLE or DOWNLOADING) requests: with 2
     * pending it gives 4 / 6 = 0.67, and with none pending it gives 1.0.
     */
    public double getBufferStatus() {
        synchronized (requests) {
            int inBuffer = 0;
            for (Object req : requests) {
                DownloadRequest dr = (DownloadRequest) req;
                if ((dr.state == DLState.IDLE) || (dr.state == DLState.DOWNLOADING)) {
                    inBuffer++;
                }
            }
            return (double) (windowSize - inBuffer) / (double) (windowSize);
        }
    }

    /**
     * Finds the first request for segNo whose download has started or finished and returns the
     * origURL query parameter of its proxy URI; IDLE, ERROR and DELETED requests and unknown
     * numbers give null.
     */
    public synchronized String getOSegmentURL(int segNo) {
        DownloadRequest r = null;
        synchronized (requests) {
            Iterator i = requests.iterator();
            while (i.hasNext()) {
                r = (DownloadRequest) i.next();
                if (r.seqNo == segNo) {
                    if ((r.state == DLState.DOWNLOADING) || (r.state == DLState.DOWNLOADED) || (r.state == DLState.FORWARDED)) {
                        break;
                    }
                }
                // Cleared on each pass, so r is non-null after the loop only when the break was
                // taken.
                r = null;
            }
        }
        if (r != null) {
            Uri uri = Uri.parse(r.uri);
            return uri.getQueryParameter(JalvilixConstants.PlaybackKeys.origURL.key());
        }
        return null;
    }

    /**
     * Moves the window to segNo and re-queues from the last index. It then returns the file at
     * once if the segment is on disk, or waits for a running download. The lock on this object is
     * held for the whole wait, so updateDownloadList and getOSegmentURL on other threads block
     * until it returns; r.wait releases only the request's monitor.
     */
    public synchronized File getSegment(int segNo) {
        DownloadRequest r = null;
        AnvtLog.d(logTag, "Get segment: " + segNo + " from session: " + sessionId);
        currentSeqNo = segNo;
        // Trims requests behind segNo and queues the next ones before the lookup, so the
        // downloader can move ahead while this call waits.
        updateDownloadList(index);
        synchronized (requests) {
            Iterator i = requests.iterator();
            while (i.hasNext()) {
                r = (DownloadRequest) i.next();
                if (r.seqNo == segNo) {
                    if ((r.state == DLState.DOWNLOADING) || (r.state == DLState.DOWNLOADED) || (r.state == DLState.FORWARDED)) {
                        break;
                    }
                }
                r = null;
            }
        }

        if (r == null) {
            return null;
        }

        if ((r.state == DLState.DOWNLOADED) || (r.state == DLState.FORWARDED)) {
            return forwardRequest(r);
        }


        // At this point r can only be DOWNLOADING, or ERROR if the downloader failed after the
        // lookup.
        if (r.state != DLState.ERROR) {
            synchronized (r) {
                int slept = 0;
                AnvtLog.d(logTag, "Waiting for download to complete for dur: " + r.duration + " \t " + r.state + " \t Dur: " + r.duration);
                //Each wait lasts 100 ms; the limit is compared in whole seconds
                while ((r.state == DLState.DOWNLOADING) && ((slept / 10) < (r.duration * 2 + 5))) {
                    try {
                        if (running) {
                            if (slept % 10 == 0) {
                                AnvtLog.d(logTag, "Waiting for segment to complete. " + slept + "/ " + (r.duration * 2) + "5\t" + r.seqNo);
                            }
                            r.wait(100);
                            slept++;
                        } else {
                            AnvtLog.e(logTag, "Terminating segment request!!!");
                            return null;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt neither counts as a tick nor ends the loop; the state test
                        // decides on the next pass.
                        if (r.state == DLState.DOWNLOADED) {
                            AnvtLog.d(logTag, "Recevied upon INTERRUPT !!!!!. " + r);
                        }
                    }
                }
                if ((r.state == DLState.DOWNLOADED) || (r.state == DLState.FORWARDED)) {
                    AnvtLog.d(logTag, "Waiting paid off in " + slept + " seconds.");
                    return forwardRequest(r);
                } else {
                    AnvtLog.e(logTag, "Waiting timed out after " + slept + " seconds");
                    // Wakes any other thread waiting on this request; the request stays in the
                    // list and can still finish and be served by a later call.
                    r.notifyAll();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Polls every 100 ms while nothing is IDLE, and the notify in updateDownloadList cuts the wait
     * short. After running is cleared it returns any IDLE request still left, or null, which ends
     * the downloader loop. The request stays IDLE until the caller marks it DOWNLOADING.
     */
    private DownloadRequest waitForRequest(SegmentDownloader downloader) {
        synchronized (requests) {
            while ((nextIdleRequest() == null) && running) {
                try {
                    requests.wait(100);
                } catch (InterruptedException e) {
                    //NA
                }
            }
            return nextIdleRequest();
        }
    }

    /**
     * Also called by the constructor; the downloader keeps running, and files already in
     * cachedRequests stay until run deletes them.
     */
    public void reset() {
        currentSeqNo = -1;
        synchronized (requests) {
            requests.clear();
        }
    }

    /**
     * Marks the request FORWARDED and stamps forwardedAt only while the file is still readable; a
     * file already deleted by run gives null instead.
     */
    private File forwardRequest(DownloadRequest r) {
        File f = new File(r.localPath);
        if (f.exists() && f.canRead()) {
            r.setState(DLState.FORWARDED);
            r.forwardedAt = (new Date()).getTime();
        } else {
            AnvtLog.e(this.getClass().getName(), "Cannot create a valid file for downloaded segment");
            return null;
        }
        return f;
    }

    @Override
    public void run() {
        // Cleanup pass every 200 ms; currentSeqNo is read without a lock, so a pass may see a
        // value that getSegment has just changed.
        while (running) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ArrayList r2Delete = new ArrayList();
            long now = (new Date()).getTime();
            //Add all timed out segments for deletion, now
            synchronized (cachedRequests) {
                for (Iterator i = cachedRequests.iterator(); i.hasNext(); ) {
                    DownloadRequest r = (DownloadRequest) i.next();
                    // cachedAt and forwardedAt stay -1 until set, so the > 0 tests keep unset
                    // stamps from matching.
                    if (((now - r.cachedAt) > 8 * 60 * 1000) && (r.cachedAt > 0) && (r.seqNo < currentSeqNo)) {
                        AnvtLog.d(logTag, "Delete " + r.seqNo + " for 8 min timeout.");
                        r2Delete.add(r);
                    } else if (((now - r.forwardedAt) > 3 * 60 * 1000) && (r.forwardedAt > 0) && (r.seqNo < currentSeqNo)) {
                        r2Delete.add(r);
                        AnvtLog.d(logTag, "Delete " + r.seqNo + " for 3 min timeout.");
                    }
                    // This test alone adds every request behind currentSeqNo, so a cached request
                    // is dropped on the first pass after playback moves past it. The same request
                    // can enter r2Delete twice, which delete absorbs by returning early on
                    // DELETED.
                    if (r.seqNo < currentSeqNo) {
                        r2Delete.add(r);
                        AnvtLog.d(logTag, "Delete " + r.seqNo + " for already served.");
                    }
                }
                //Remove all items, in one shot
                cachedRequests.removeAll(r2Delete);
            }
            //Delete items, after removing them from cache list => i.e. cachedRequests list
            for (Iterator i = r2Delete.iterator(); i.hasNext(); ) {
                DownloadRequest r = (DownloadRequest) i.next();
                // delete takes the request's own lock, so it runs here, after the cachedRequests
                // lock is released.
                r.delete();
            }
        }
        shutdown();
    }

    /**
     * Waits up to one second for each downloader; a downloader still inside a network fetch stays
     * alive and is only logged.
     */
    private void shutdown() {
        this.running = false;
        AnvtLog.d(logTag, "Closing download manager: " + sessionId);
        for (Iterator it = downloaders.iterator(); it.hasNext(); ) {
            SegmentDownloader sd = (SegmentDownloader) it.next();
            if (sd.isAlive()) {
                try {
                    sd.join(1000);
                } catch (InterruptedException e) {
                    //NA
                }
            }
            if (sd.isAlive()) {
                AnvtLog.e(logTag, "Unable to close " + sd);
            } else {
                AnvtLog.d(logTag, "Successfully closed " + sd);
            }
        }
        //Clean up all remaining files.
        AnvtLog.d(logTag, "Closing cached segments.");
        // Deletes every file still listed as cached, including ones never forwarded; the list
        // itself is not cleared.
        synchronized (cachedRequests) {
            for (Iterator i = cachedRequests.iterator(); i.hasNext(); ) {
                DownloadRequest r = (DownloadRequest) i.next();
                r.delete();
            }
        }
        AnvtLog.d(logTag, "M3U8 Proxy download manager [" + sessionId + "] is closed.");
    }

    public String toString() {
        String dLog = "Downloader threads: " + downloaders.size() + "\n";
        synchronized (requests) {
            for (Object o : requests) {
                DownloadRequest d = (DownloadRequest) o;
                dLog = dLog + d + "\n";
            }
            return dLog;
        }
    }

    /**
     * Stores the index for later getSegment calls and, when it has segments, trims and then
     * refills the window under the requests lock. Returns true only when both steps ran;
     * trimRequests returning false on an empty cache list skips queueSegments by short-circuit.
     */
    public synchronized boolean updateDownloadList(M3U8IndexBase rawList) {
        index = rawList;
        boolean ret = false;
        if (rawList.size() < 1) {
            //No point in updating the list
            return ret;
        }
        synchronized (requests) {
            if (trimRequests() && queueSegments()) {
                ret = true;
            }
            // Wakes a downloader blocked in waitForRequest, so new IDLE requests start without
            // waiting out the 100 ms poll.
            requests.notify();
        }
        return ret;
    }

    /**
     * Keeps requests that lie in the span from the first to the last entry of getSegmentsToCache
     * and are not behind currentSeqNo. With a cache list of 10..15 and currentSeqNo 12, requests 9
     * and 11 go while 12 to 15 stay. Requests are dropped whatever their state, so a running
     * download carries on but leaves the list.
     */
    private boolean trimRequests() {
        //Remove requets that are NOT in the rawList
        ArrayList indexList = this.index.getSegmentsToCache();
        if (indexList.size() == 0) {
            AnvtLog.w(logTag, "Cache list empty???");
            // An empty cache list empties the window and tells the caller not to queue.
            this.requests.clear();
            return false;
        }

        int fSegNo = ((M3U8Segment) indexList.get(0)).seqNo;
        int lSegNo = ((M3U8Segment) indexList.get(indexList.size() - 1)).seqNo;

        //Build RM List
        Vector rmList = new Vector();
        String rmStr = "";
        for (Iterator i = requests.iterator(); i.hasNext(); ) {
            DownloadRequest r = (DownloadRequest) i.next();
            // Only the first and last entries set the span, so the check relies on the cache list
            // being ordered by sequence number.
            if (((r.seqNo < fSegNo) || (r.seqNo > lSegNo)) || (r.seqNo < currentSeqNo)) {
                rmList.add(r);
            }
        }
        for (Iterator i = rmList.iterator(); i.hasNext(); ) {
            DownloadRequest r = (DownloadRequest) i.next();
            rmStr = rmStr + "-" + r.seqNo + " ";
        }
        AnvtLog.d(logTag, "RM from Download list: " + rmStr);
        //Remove requests that are no longer in the index
        requests.removeAll(rmList);
        return true;
    }

    /**
     * Queues a DownloadRequest for each cache-list segment inside the window. Once playback has
     * started, the window is the five numbers after currentSeqNo: with 20 it is 21 to 25. On the
     * first call, with currentSeqNo -1, VOD takes the first four list entries (i 0 to 3) and live
     * takes the last three (with 10 entries, i 7, 8 and 9).
     */
    private boolean queueSegments() {
        ArrayList segList = index.getSegmentsToCache();
        int[] segNos = new int[segList.size()];
        //Add ALL segment numbers
        for (int i = 0; i < segNos.length; i++) {
            M3U8Segment s = (M3U8Segment) segList.get(i);
            segNos[i] = s.seqNo;
        }
        for (int i = 0; i < segNos.length; i++) {
            int segNo = segNos[i];
            boolean inList = false;
            if (index.isVOD()) {
                if (currentSeqNo > -1) {
                    inList = (segNo > currentSeqNo && segNo < (currentSeqNo + windowSize));
                } else if (currentSeqNo == -1) { //Special case, first call with currentSeqNo=-1
                    if (i <= 3) {
                        inList = true;
                    }
                }
            } else {
                if (currentSeqNo > -1) {
                    inList = (segNo > currentSeqNo && segNo < (currentSeqNo + windowSize));
                } else if (currentSeqNo == -1) { //Special case, first call with currentSeqNo=-1
                    //Cache the last segments of the list
                    int seqNoDiff = segNos.length - i;
                    if (seqNoDiff <= 3) {
                        inList = true;
                    }
                }
            }

            if (inList) {
                DownloadRequest dr = new DownloadRequest(segNo, ((M3U8Segment) segList.get(i)).getDur(), ((M3U8Segment) segList.get(i)).getURI());
                // contains relies on equals, which compares seqNo alone, so a segment already
                // queued in any state is not queued again, even if its URI changed.
                if (!requests.contains(dr)) {
                    // Once playback has started the window test already ensures this; at start-up
                    // it rejects only negative sequence numbers.
                    if (segNo > currentSeqNo) {
                        AnvtLog.d(logTag, "Download list: + " + segNo);
                        requests.add(dr);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Caller must hold the requests lock; returns the earliest-queued IDLE request, so downloads
     * run in queue order.
     */
    private DownloadRequest nextIdleRequest() {
        DownloadRequest r;
        for (Iterator i = requests.iterator(); i.hasNext(); ) {
            r = (DownloadRequest) i.next();
            if (r.state == DLState.IDLE) {
                return r;
            }
        }
        return null;
    }

    /**
     * One segment's download job, identified by seqNo alone in equals and compareTo. Its state
     * goes from IDLE to DOWNLOADING and then to DOWNLOADED or ERROR; downloaded ones may become
     * FORWARDED, and cached ones end as DELETED.
     */
    private class DownloadRequest implements Comparable {
        private double duration;
        private int seqNo;
        private String uri;
        private DLState state;
        private String localPath;
        /**
         * Wall-clock times in ms at which the file was saved and first served, each -1 until then.
         */
        private long cachedAt;
        private long forwardedAt;

        private DownloadRequest(int id, double dur, String uri) {
            duration = dur;
            seqNo = id;
            this.uri = uri;
            // Placeholder until a download succeeds; delete checks that the file exists before
            // removing it.
            localPath = "NA";
            state = DLState.IDLE;
            cachedAt = -1;
            forwardedAt = -1;
            if (uri == null || uri.length() < 1) AnvtLog.d(logTag, "URL is null");
        }

        private synchronized void setState(DLState s) {
            state = s;
        }

        @SuppressWarnings("unused")
        public int compareTo(DownloadRequest request) {
            // Orders by ascending seqNo: 5 compared with 8 gives -3.
            return this.seqNo - request.seqNo;
        }


        public int compareTo(Object object) {
            return compareTo((DownloadRequest) object);
        }

        /**
         * Matches on seqNo only, which lets queueSegments skip duplicates and lets removeAll drop
         * requests by number.
         */
        public boolean equals(Object o) {
            if ((o instanceof DownloadRequest) && (((DownloadRequest) o).seqNo == this.seqNo)) {
                return true;
            } else {
                return false;
            }
        }

        public String toString() {
            return "[" + seqNo + "] " + state + " URL:" + uri;
        }

        /**
         * A second call returns at once, so a request listed twice for deletion is handled once.
         * The state becomes DELETED before the file is removed, so the request stays marked even
         * when the file delete fails.
         */
        private synchronized void delete() {
            if (state == DLState.DELETED) {
                return;
            }

            if (state == DLState.DOWNLOADED) {
                AnvtLog.d(logTag, "WARNING DELETING UNFORWARDED Segment: " + seqNo + " -> " + localPath);
            }

            state = DLState.DELETED;
            File f = new File(localPath);
            if (f.exists()) {
                if (!f.delete()) {
                    AnvtLog.e(logTag, "Unable to delete segment: " + seqNo + " -> " + localPath);
                } else {
                    AnvtLog.d(logTag, "Deleted segment [special-marker]" + seqNo + " -> " + localPath);
                }
            }
        }
    }

    /**
     * Worker that turns IDLE requests into files in the proxy folder; it starts itself in its
     * constructor, so the manager must set running first.
     */
    private class SegmentDownloader extends Thread {
        private DownloadRequest myR;
        private int id = downloaderCount;
        private File directory;

        private SegmentDownloader(File path) {
            super("M3U8 Proxy Downloader [" + downloaderCount++ + "]");
            directory = path;
            start();
        }

        @Override
        public void run() {
            while (running) {
                myR = waitForRequest(this);
                if (myR == null) {
                    break;
                }
                // Claimed outside the requests lock; the constructor creates a single downloader,
                // so no other worker can take the same request in the meantime.
                myR.setState(DLState.DOWNLOADING);
                Uri uri = Uri.parse(myR.uri);
                // The proxy URI carries the real segment address in its origURL query parameter,
                // and that address is what gets fetched.
                String oURI = uri.getQueryParameter(JalvilixConstants.PlaybackKeys.origURL.key());
                boolean success;
                File tmpFile;
                long T0;
                try {
                    // Names the file seg_<session>_<seq>_<random>.mpeg in the proxy folder;
                    // createTempFile makes a new file on each call, so sessions and repeated
                    // segments don't overwrite each other.
                    tmpFile = File.createTempFile("seg_" + sessionId + "_" + myR.seqNo + "_", ".mpeg", directory);
                    // Backup cleanup at VM exit for files that delete never reaches.
                    tmpFile.deleteOnExit();
                    AnvtLog.d(logTag, "Saving to [special-marker] " + tmpFile.getName());
                } catch (IOException e) {
                    AnvtLog.e(logTag, "M3U8ProxyDownloader() Unable to create tmp file.");
                    // Failed like a download, which ends the waiting loop in getSegment.
                    myR.setState(DLState.ERROR);
                    continue;
                }
                T0 = System.currentTimeMillis();
                AnvtLog.d(logTag, "Downloading segment: " + myR.seqNo + " from :" + oURI);
                success = JalvilixNetwork.wgetDataToFile(oURI, tmpFile);

                // State changes and notifyAll happen under the request's monitor, so a getSegment
                // waiting on it sees the final state when it wakes.
                synchronized (myR) {
                	if (success) {
	                    long T1 =   System.currentTimeMillis();
	                    AnvtLog.d(logTag, "Downloaded segment: " + myR.seqNo + " in " + (T1 - T0) / 1000.0 + " sec. size:" + tmpFile.length());
	                    myR.localPath = tmpFile.getAbsolutePath();
	                    myR.setState(DLState.DOWNLOADED);
	                    int inBuffer = 0;
	                    synchronized (requests) {
	                        for (Iterator i = requests.iterator(); i.hasNext(); ) {
	                            DownloadRequest dr = (DownloadRequest) i.next();
	                            if ((dr.state == DLState.IDLE) || (dr.state == DLState.DOWNLOADING)) {
	                                inBuffer++;
	                            }
	                        }
	                    }
	                    AnvtLog.d(logTag, "Proxy buffer: " + String.format("%.2f", (double) (windowSize - inBuffer) / (double) (windowSize)));
	                    // Timed from just before the fetch until now, so the buffer count above is
	                    // included in the measured time.
	                    DownloadStatistics.recordRate(System.currentTimeMillis() - T0, tmpFile.length());
	                    myR.cachedAt = (new Date()).getTime();
	                    synchronized (cachedRequests) {
	                        // Only successful downloads enter cachedRequests, which is how run and
	                        // shutdown later find their files.
	                        cachedRequests.add(myR);
	                    }
                	}
                    else {
	                    myR.setState(DLState.ERROR);
	                    // A failed fetch removes its partial file; the request stays in the list
	                    // as ERROR and is not retried, since only IDLE requests are picked.
	                    tmpFile.delete();
	                    AnvtLog.e(logTag, "DL finished ERROR Segment: " + myR.seqNo);
                    }
                    myR.notifyAll();
                }
            }
            AnvtLog.d(logTag, "M3U8 proxy downloader thread: " + id + " has closed.");
        }
    }

}
