/*
 * Keeps per-session playlist state for the proxy: each incoming M3U8 string becomes either a VOD
 * manifest, rebuilt on every call, or a live manifest that is renewed or rebuilt depending on its
 * block ID. The resulting manifest is then handed to this session's DownloadManager. Segment
 * requests go through that download manager and record the player's latest segment ID, which later
 * live manifests receive. Call setIsVOD before parsing, because isVod chooses the branch and
 * starts as false, meaning live. Closing sets CLOSED and waits briefly for the download thread;
 * the methods that check the closed state only log it and then carry on.
 */
package com.jalvilix.androidsdk.util.m3u8;

import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.Duple;

import java.io.File;

import org.json.JSONObject;

/*
 * Session maintain state info for each VOD/Live playlist request.
 * 1. For VOD - parse M3U8 and split into blocks
 * 2. For Live - pass M3U8 segment list downward after filtering (M3U8IndexLiveManifest handle filtering)
 */
public class ProxySession {
  private static final String TAG = "ProxySession";

  /**
   * Only closeProxySession sets CLOSED, and the other methods read it just to log an error or
   * answer isClosed.
   */
  private enum ProxyState {RUNNING, CLOSED}

  private DownloadManager downloadManager;
  private int sessionID;
  private ProxyState state;
  private boolean isVod;
  private boolean newBlock;
  private int blockID = -1;         // Live block ID
  /**
   * Set to skipID - 1 when the player supplies one; for example, skipID 10 gives 9, so segment 10
   * onward is kept.
   */
  private int segmentSkipID = -1;   // Live segment ID, skip segments with IDs <= this ID. reset on new live session.
  private int currentSegmentID = -1;// last segment being fetch by player

  private M3U8IndexVODManifest vodManifest;
  private M3U8IndexLiveManifest liveManifest;

  public ProxySession(int sessionID, File cacheDir) {
    this.sessionID = sessionID;
    this.newBlock = false;
    this.state = ProxyState.RUNNING;
    this.downloadManager = new DownloadManager(sessionID, cacheDir);
  }

  /*
   * @param blockID: block ID of the passed manifest; a different ID than the prior one starts a new block
   * @param skipID: segments with ID < skipID will be ignored. passed from player, player know about what ID its prior request
   */
  private void updateLive(String liveM3U8, int blockID, int skipID, String originalURL) {
    if (state == ProxyState.CLOSED) {
      AnvtLog.e(TAG, "updateLive() in closed state. " + getSessionID());
    }

    // Stays true unless the manifest renews the current block, and isNewBlock reports it to
    // callers.
    this.newBlock = true;
    if (liveManifest == null) {
      // no need to worry about blockID
      if (skipID > -1) {
        // Force out the first segment passed
        segmentSkipID = skipID - 1;
      } else {
        segmentSkipID = -1;
      }
      liveManifest = new M3U8IndexLiveManifest(getSessionID(), blockID, liveM3U8, segmentSkipID, currentSegmentID, originalURL);
    } else if (this.blockID == blockID) {
      // renew on current session
      this.newBlock = false;
      liveManifest.update(getSessionID(), blockID, liveM3U8, segmentSkipID, currentSegmentID, originalURL);
    } else {
      // new session
      if (skipID > -1) {
        // Force out the first segment passed
        segmentSkipID = skipID - 1;
      } else {
        // new block, ignore all segments from prior manifest
        segmentSkipID = liveManifest.getLastSegmentID();
      }
      liveManifest = new M3U8IndexLiveManifest(getSessionID(), blockID, liveM3U8, segmentSkipID, currentSegmentID, originalURL);
    }
    // Stored only after the comparison above, so that comparison always sees the previous block's
    // ID.
    this.blockID = blockID;

    AnvtLog.d(TAG, "Passing: " + liveManifest.summary() + " ignore: " + segmentSkipID +
        "\t blockID: " + blockID +
        "\tisAd: " + isAd());
  }

  /***************** Wrapper for VOD/Live Class ***********************/
  public synchronized boolean parseM3U8String(String m3u8, int blockID, int skipID, String originalURL) {
    if (state == ProxyState.CLOSED) {
      AnvtLog.e(TAG, "parseM3U8String() in closed state. " + getSessionID());
    }

    M3U8IndexBase manifest;

    if (!isVod) {
      updateLive(m3u8, blockID, skipID, originalURL);
      AnvtLog.d(TAG, "Filtered M3U8: " + liveManifest.summary());
      // An empty filtered list is discarded, so the download list is left untouched, isReady
      // reports false and the caller gets false.
      if (liveManifest.size() == 0) {
        liveManifest = null;
        return false;
      }
      manifest = liveManifest;
    } else {
      // VOD builds a fresh manifest from the whole string; blockID and skipID are not used on this
      // path.
      vodManifest = new M3U8IndexVODManifest(getSessionID(), m3u8, originalURL);
      manifest = vodManifest;
    }

    downloadManager.updateDownloadList(manifest);
    return true;
  }

  /*
   *
   * public Section
   *
   */

  public synchronized double calcDurAfterID(int pastSegID) {
    // VOD answers with the largest double, so any duration compared against it is exceeded.
    return isVod ? Double.MAX_VALUE : liveManifest.calcDurAfterID(pastSegID);
  }

  public boolean closeProxySession() {
    state = ProxyState.CLOSED;
    downloadManager.closeDL();
    if (downloadManager.isAlive()) {
      try {
        // The wait is capped at 1000 ms. If it is interrupted, the trace is printed and the return
        // value still reflects whether the thread is alive.
        downloadManager.join(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    return !downloadManager.isAlive();
  }

  public synchronized JSONObject getAdInfo() {
    return isVod ? vodManifest.getAdInfo(): liveManifest.getAdInfo();
  }

  public int getAdSeqNum() {
    // VOD with a manifest answers from VOD. Any other case falls to the live manifest if one
    // exists, otherwise -1.
    return isVod && vodManifest != null ? vodManifest.getAdSeqNum() : liveManifest != null ? liveManifest.getAdSeqNum() : -1;
  }

  public String getAdSessionID() {
    return isVod && vodManifest != null ? vodManifest.getAdSessionID() : liveManifest != null ? liveManifest.getAdSessionID() : null;
  }


  public double[] getAdlist() {
    double[] overAdlist = null;
    if (isVod) {
      overAdlist = vodManifest.getAdlist();
    } else {
      AnvtLog.e(TAG, "getAdlist() in live session???" + getSessionID());
    }
    return overAdlist;
  }

  public double getBufferStatus() {
    return downloadManager != null ? downloadManager.getBufferStatus() : -1;
  }

  public double getContentDuration() {
    double duration = -1;
    if (isVod) {
      duration = vodManifest.getContentDuration();

    } else {
      AnvtLog.e(TAG, "getContentDuration() in live session???" + getSessionID());
    }
    return duration;
  }

  // Returns the VOD block ID; not defined for live
  public int getCurrentBlockID() {
    int blockID = -1;
    if (isVod) {
      blockID = vodManifest.getCurrentBlockID();
    } else {
      AnvtLog.e(TAG, "getCurrentBlockID() in live session???" + getSessionID());
    }
    return blockID;
  }

  public int getNumTotalAds() {
    return isVod && vodManifest != null ? vodManifest.getNumAds() : -1;
  }

  public synchronized JSONObject getSecAdInfo() {
    return isVod ? vodManifest.getSecAdInfo() : liveManifest.getSecAdInfo();
  }

  public Duple getSeekedTsOffset() {
    Duple offset;
    if (isVod) {
      offset = vodManifest.getSeekedTsOffset();
    } else {
      AnvtLog.e(TAG, "getSeekedTsOffset() in live session???" + getSessionID());
      offset = new Duple(-1L, -1L);
    }
    return offset;
  }

  public synchronized File getSegment(int segmentID) {
    if (state == ProxyState.CLOSED) {
      AnvtLog.e(TAG, "getSegment() in closed state. " + getSessionID());
    }
    // Remembered so that the next live manifest build or update receives the player's latest
    // requested segment.
    currentSegmentID = segmentID;
    return downloadManager.getSegment(segmentID);
  }

  public synchronized String getSegmentURL(int segmentID) {
    if (state == ProxyState.CLOSED) {
      AnvtLog.e(TAG, "getSegment() in closed state. " + getSessionID());
    }
    // Same bookkeeping as getSegment, but returns the segment's URL string from the download
    // manager instead of a file.
    currentSegmentID = segmentID;
    return downloadManager.getOSegmentURL(segmentID);
  }

  public int getSessionID() {
    return sessionID;
  }

  public M3U8IndexVODManifest getVodManifest() {
    return vodManifest;
  }

  public synchronized boolean hasMoreBlocks() {
     return isVod ? vodManifest.hasMoreBlocks(): liveManifest.hasMoreBlocks();
  }

  public synchronized boolean isAd() {
    return isVod ? vodManifest.isAd(): liveManifest.isAd();
  }

  public boolean isClosed() {
    return state == ProxyState.CLOSED;
  }

  public synchronized boolean isNewBlock() {
    return newBlock;
  }

  //non-sense in VOD
  public boolean isOriginalStreamEnded() {
    boolean ended = false;
    if (isVod) {
      AnvtLog.e(TAG, "hasOriginalSteamEnded is not defined for VOD");
    } else {
      if (liveManifest != null){
        ended = liveManifest.isOStreamEnded();
      }
    }
    return ended;
  }

  /**
   * Ready means the manifest for the current mode exists. A live session becomes unready again
   * after an empty filtered list or a reset.
   */
  public boolean isReady() {
    boolean ready = true;
    if (isVod) {
      if (vodManifest == null) ready = false;
    } else {
      // live
      if (liveManifest == null) ready = false;
    }
    return ready;
  }

  public boolean markWatched(int blockID) {
    return vodManifest == null ? false : vodManifest.markWatched(blockID);
  }

  public String playNextBlock(int blockID) {
    if (isVod) {
      return vodManifest.playNextBlock(blockID);
    } else {
      AnvtLog.e(TAG, "playNextBlock() in live session???" + getSessionID());
      return null;
    }
  }

  public String proxySeek(int currentAbsolutePositionMs, int seekToPositionMs) {
    if (isVod) {
      return vodManifest.proxySeek(currentAbsolutePositionMs, seekToPositionMs);
    } else {
      AnvtLog.e(TAG, "proxySeek() in live session???" + getSessionID());
      return null;
    }
  }

  /**
   * Clears only the live state and the download manager; vodManifest is kept. With liveManifest
   * null, the next live parse takes the first-manifest path.
   */
  public void reset() {
    if (!isVod) {
      AnvtLog.e(TAG, "Settings live proxy session: " + getSessionID());
    } else {
      AnvtLog.d(TAG, "Reseting VOD proxy stream.");
    }
    liveManifest = null;
    blockID = -1;
    segmentSkipID = -1;
    downloadManager.reset();
  }

  public boolean resetAdTimer() {
    return vodManifest != null ? vodManifest.resetAdTimer() : false;
  }

  public synchronized void setIsVOD(boolean isVod) {
    this.isVod = isVod;
  }

  @Override
  public synchronized String toString() {
    // Falls through to the live manifest, then to a fixed error string when neither manifest
    // exists.
    return isVod && vodManifest != null ? vodManifest.toString() : liveManifest != null ? liveManifest.toString() : "ERROR_SESSION CLOSED?";
  }

  public boolean unwatchCurrentBlock() {
    return vodManifest != null ? vodManifest.unwatchCurrentBlock() : false;
  }
}
