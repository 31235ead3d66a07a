package com.jalvilix.androidsdk.util.m3u8;

import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.Duple;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * VOD playlist split into blocks at each #EXT-X-DISCONT. Only one block is published at a time,
 * and ad blocks add nothing to content time.
 */
public class M3U8IndexVODManifest extends M3U8IndexBase {
	
    private final static String TAG = "M3U8IndexManifestVOD";

	private static final long	serialVersionUID	= -425216688241229121L;
	ArrayList<M3U8Block>		blocks;
	private int					currentBlockId;
	private int					seekBlockIndex;
	private int					seekOffsetSec;
	private double seekedTsOffset;
	private long seekedTsRemainder;
	
	// The time between ads with preroll.
	private int adCooldownMs = 30000;

	// Ad cooldown timer functionality.
	private long lastAdTimeMillis = 0;

	// #EXT-X-VERSION and #EXT-X-PROGRAM-DATE-TIME lines
	ArrayList<String> headerLines;

	public M3U8IndexVODManifest(int httpSessionId, String manifest, String baseurl) {
		super();

		// Create the first block before parsing, because addSegment and lastBlock() assume at
		// least one block exists.
		addBlock();
		
		seekBlockIndex = -1;
		headerLines = new ArrayList<>();

		if (!parseManifest(httpSessionId, manifest, baseurl)) {
			throw new IllegalArgumentException("Provided arguments are not valid.");
		}
		
		if (blocks.size() == 0) {
			AnvtLog.d("M3U8Manifest", "New M3U8 has no segments.");
		}
	}


	@Override
    public boolean isAd() {
		// Calls "is block ad."
		if (currentBlockId < blocks.size()) {
			return getBlock(currentBlockId).isAd();
		} 
		
		return false;
	}


	/**
	 * Returns the block that starts the last run of watchable ads between the current content
	 * block and the seek target. Returns -1 when the seek is not forward.
	 */
	private int findAdIndexForSeek(int currentAbsolutePositionMs, int seekToPositionMs) {
		int currentAbsolutePositionBlock = -1;
		int blockIndexToPrerollFrom = -1;
		double contentDuration = 0;
		// A seek before the first timestamp (-1) counts from the start.
		currentAbsolutePositionMs = Math.max(0, currentAbsolutePositionMs);
		
		// First determine the block we are currently on.
		for (int i = 0; i < blocks.size() && contentDuration * 1000 <= currentAbsolutePositionMs; i++) {
			M3U8Block block = blocks.get(i);
			if (block.isAd()) {
				continue;
			}
			
			contentDuration += block.getContentDuration();			
			currentAbsolutePositionBlock = i;
		}		
	
		// Next determine the block we intend to seek to.
		int seekBlock = -1;
		contentDuration = 0;
		for (int i = 0; i < blocks.size() && contentDuration * 1000 <= seekToPositionMs; i++) {	
			M3U8Block block = blocks.get(i);
			if (block.isAd()) {
				continue;
			}
			
			contentDuration += block.getContentDuration();			
			seekBlock = i;
		}
		
		AnvtLog.d(TAG, "Seek from " + currentAbsolutePositionBlock + " -> " + seekBlock);
		
		// If the seek point is not ahead of the block we are currently on stop.
		if (seekBlock <= currentAbsolutePositionBlock || seekBlock <= 0) {
			return -1;
		}

		// Log when either end of the seek lands on an ad block.
		if (blocks.get(currentAbsolutePositionBlock).isAd() || blocks.get(seekBlock).isAd()) {
			AnvtLog.e(TAG, "Proxy seek problem??? " + currentAbsolutePositionBlock + " -> " + seekBlock);
		}
			
		// Determine if the immediate block after a content block is an ad - this is where we would like to start.
		boolean previousBlockAd = false;
		// previousBlockAd starts false, so an ad at the current block can start a run. Later runs
		// overwrite earlier ones.
		for (int i = currentAbsolutePositionBlock; i < seekBlock; i++) {
			M3U8Block block = blocks.get(i); 			
			if (!previousBlockAd && block.isWatchableAd()) {
				blockIndexToPrerollFrom = i;
			}
			previousBlockAd = block.isWatchableAd();
		}

		return blockIndexToPrerollFrom;
	}

	/**
	 * Returns false on null input, on a malformed number, or on a read error. isBlockAd carries
	 * over to every later segment until a SEGMENT-INFO gives a non-ad type.
	 */
	private boolean parseManifest(int httpSessionId, String manifest,
			String baseUrl) {
		
		boolean isBlockAd = false;

		int adSeqNum = 0;

		// Check inputs
		if (manifest == null || baseUrl == null) {
			return false;
		}

		BufferedReader br = new BufferedReader(new StringReader(manifest));
		String line;
		
		int counter = 0;

		try {
			while ((line = br.readLine()) != null) {
				if (line.startsWith("#EXTM3U")) {
					// do nothing
				} else if (line.startsWith("#EXT-X-TARGETDURATION")) {
					// do nothing
				} else if (line.startsWith("#EXT-X-VERSION")) {
					headerLines.add(line);
				} else if (line.startsWith("#EXT-X-PROGRAM-DATE-TIME")) {
					headerLines.add(line);
				} else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
					// Grab current media sequence number.
					String tokens[] = line.split(":");
					// Segment sequence numbers count up from this value, and only for segments
					// that are added.
					counter = Integer.parseInt(tokens[1].trim());
				} else if (line.startsWith("#JALVILIX") || line.startsWith("#ANV")) {
					if (line.startsWith("#JALVILIX-STREAM-CUE: ")) {					
						lastBlock().cueData = line.substring("#JALVILIX-STREAM-CUE: ".length());
					} else if (line.startsWith("#JALVILIX-STREAM-CUE-SEC: ")) {
						// Incremented before it is stored, so the first secondary cue in an ad run
						// gets 1. A non-ad type resets it to 0.
						adSeqNum++;
						lastBlock().secAdData = line.substring("#JALVILIX-STREAM-CUE-SEC: ".length());						
						lastBlock().setAdSeqNum(adSeqNum);
					} else if (line.startsWith("#JALVILIX-SESSION-ID: ")) {
						// Set the session ID if we have it.
						adSessionId = line.substring("#JALVILIX-SESSION-ID: ".length());
					} else if (line.startsWith("#JALVILIX-SEGMENT-INFO: ")) {		
						String value = line.substring("#JALVILIX-SEGMENT-INFO: ".length());						
						
						// If this is not just an empty list and it has stuff, parse it.
						if (value.length() != 0) {
							// Pairs are split on spaces. A value holding '=' gives more than two
							// parts and is ignored.
							String[] segInfo = value.split(" ");
							for (String segment : segInfo) {
								// Parse the segment information.
								String[] segSplit = segment.split("=");
								if (segSplit.length != 2) {
									// Not the format we are expecting.
									continue;
								}
								
								// Grab the type.
								String type = null;
								String key = segSplit[0];
								String vval = segSplit[1];
								if (key.equals("type") && vval != null) {
									type = vval;
									
									// We have an ad!
									if (type.equalsIgnoreCase("ad") || type.equalsIgnoreCase("slate")) {
										isBlockAd = true;
									} else {
										isBlockAd = false;
										adSeqNum = 0;
									}
								} 
							}
						}	
					}
				} else if (line.startsWith("#EXTINF:")) {
					// Grab the segment length and the segment title.
					// Split at the first ':' and ',' only, so a title may hold either.
					String tokens[] = line.split(":", 2)[1].split(",", 2);
					// Length is first.
					double segLength;
					// Title is last.
					String segTitle;

					// Sometimes title is missing and there is no comma.
					if (tokens.length == 1) {
						// A missing title becomes an empty string.
						tokens = new String[] { tokens[0], "" };
					} else if (tokens.length != 2) {
						// Error: no break
						AnvtLog.e(M3U8IndexVODManifest.class.getName(),
								"Error while parsing #EXTINF tag: missing title and comma . Skipping" + line + " / " + tokens.length);
						
						continue;
					}

					// A NumberFormatException here aborts the whole parse, which then returns
					// false.
					segLength = Double.parseDouble(tokens[0].trim());
					segTitle = tokens[1];

					// Next line is a URI - it is required to be there.
					String uri = br.readLine();
					if (uri == null) {
						break; // A playlist cut after its last #EXTINF
					}
						
					if (!uri.startsWith("#")) {
						// The segment records the index of the block it belongs to.
						addSegment(new M3U8Segment(httpSessionId, this.blocks.size() - 1,
                          	  counter,
                          	  segLength, segTitle, baseUrl,
                          	  uri, true, isBlockAd));
                  		counter++;
					} else {
						// Error: no break
						AnvtLog.e(M3U8IndexVODManifest.class.getName(),
							"ERROR: #EXTINF is followed by another tag (skipping):(" + uri + ")");
					}
				} else if (line.startsWith("#EXT-X-DISCONT")) {
					// Form new blocks on each EXT-X-DISCONT
					if (lastBlock().size() > 0) {	
						// To prevent the end CUE-IN from being at the end of the previous block (which results
						// in an extra ad) - when we parse the text we patch this to end cue-ins properly.
						lastBlock().setAd(false);
						
						addBlock();
						
						// Do not carry ad information between blocks - content block does not have an ad.
						lastBlock().cueData = null;
					}
				} else {
					// unknown tag - don't give an error - just print the line
					AnvtLog.d(M3U8IndexVODManifest.class.getName(),
							"WARNING: Unknown tag while parsing M3U8: " + line);
				}
			}

			// We can't carry past state onto the next block.
			if (lastBlock().size() > 0) {
				lastBlock().setAd(false);
				lastBlock().cueData = null;
			}

			br.close();
			
			// Print visual block information for debugging.
			AnvtLog.d(TAG, "--- --- ---");
			double t = 0;
			Iterator<M3U8Block> it = blocks.iterator();
			while (it.hasNext()) {
                M3U8Block b = it.next();
				// Cue data is parsed only after all lines are read. t is the content start time of
				// each block, and ad blocks do not advance it.
				b.parseCueInfo();
				AnvtLog.d(TAG, t + "\t" + b.isAd() + "\t" + b.getContentDuration());  
				
				if (!b.isAd()) {
					t += b.getContentDuration();
				}
			}
			
			AnvtLog.d(TAG, "--- --- ---");
			
		} catch (NumberFormatException e) {
			AnvtLog.e(M3U8IndexVODManifest.class.getName(), "Number format exception while parsing m3u8.");
			e.printStackTrace();
			try {
				br.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			return false;
		} catch (IOException e) {
			try {
				br.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			AnvtLog.e(M3U8IndexVODManifest.class.getName(), "IOException while parsing m3u8");
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private M3U8Block getBlock(int index) {
		return blocks.get(index);
	}

	private void addBlock() {
		if (blocks == null) {
			blocks = new ArrayList<>();
		}
		blocks.add(new M3U8Block());
	}
	
	private M3U8Block lastBlock() {
		return blocks.size() == 0 ? null : getBlock(blocks.size() - 1);
	}

	/* ---------- VOD Specific ------------- */
	private void setSeekPosition(int positionMs) {
		int i = 0;
		double untouchedContentDuration = 0;
		
		while (i < blocks.size() && (untouchedContentDuration + (blocks.get(i).isAd() ? 0 : blocks.get(i).getContentDuration())) * 1000 <= positionMs) {
			if (!blocks.get(i).isAd()) {
				untouchedContentDuration += blocks.get(i).getContentDuration();
			}
			
			i++;
		}		
		
		// positionMs is divided as an int first, so the fraction of a second is dropped.
		seekOffsetSec = (int) ((positionMs / 1000) - untouchedContentDuration);
		seekBlockIndex = i;
	}

	/* ---------- END VOD Specific ------------- */

	private int getTargetDuration() {
		return 10;
	}

	protected boolean markWatched(int blockIndex) {
		if (blockIndex >= 0 && blockIndex < blocks.size()) {
			blocks.get(blockIndex).setWatched(true);
			// The ad cooldown starts when the last ad of a run has been watched.
			if (blocks.get(blockIndex).isAd() && (blockIndex + 1 == blocks.size() || !blocks.get(blockIndex + 1).isAd())) {
				lastAdTimeMillis = System.currentTimeMillis();
			}
			
			return true;
		}

		return false;
	}

	/* Base function Override - for VOD the blocks contain the segments. */

	@Override
	public boolean addSegment(M3U8Segment segment) {
		/* lastBlock() is never null */
		lastBlock().add(segment);
		return true;
	}

    /**
     * Returns every segment in block order, ads included.
     */
    @Override
    public ArrayList getSegmentsToCache() {
		ArrayList arr;
		arr = new ArrayList();
        for (Iterator<M3U8Block> iterator = blocks.iterator(); iterator.hasNext(); ) {
            M3U8Block m3U8Block =  iterator.next();
            arr.addAll(m3U8Block);
        }
		return arr;
    }

	@Override
	public int size() { // Returns total number of segments.
		int len = 0;
		for (M3U8Block block : blocks)
			len += block.size();

		return len;
	}

	@Override
	public JSONObject getAdInfo(){
        if(currentBlockId < blocks.size()){
            return blocks.get(currentBlockId).getAdInfo();
        }
		return null;
	}

	@Override
	public JSONObject getSecAdInfo(){
        if(currentBlockId < blocks.size()){
            return blocks.get(currentBlockId).getSecAdInfo();
        }
		return null;
	}

	@Override
	public int getAdSeqNum(){
        if(currentBlockId<blocks.size()){
            return blocks.get(currentBlockId).getAdSeqNum();
        }
		return -1;
	}

	@Override
	public String summary() {
		String sm = "Advanced VOD M3U8 has " + blocks.size() + " partitions. \n";

		for (M3U8Block block : blocks)
			sm += block.summary() + "\n";

		return sm;
	}

	@Override
	public double getContentDuration() {
		double duration = 0;

		for (M3U8Block block : blocks) {
			if (!block.isAd()) {
				duration += block.getContentDuration();
			}
		}

		return duration;
	}

	/**
	 * Returns the content time of each ad position as a percent of total content. Example: 60 s
	 * content, ad, 60 s content, ad gives 50 and 100. With no content, each entry is 0/0 = NaN.
	 */
	public double[] getAdlist() {
		double contentDuration = getContentDuration();
		ArrayList adt = new ArrayList();

		double t;
		for (int i = 0; i < blocks.size(); i++) {
			if (blocks.get(i).isAd()) {

				t = 0;
				for (int j = 0; j < i; j++)
					if (!blocks.get(j).isAd())
						t += blocks.get(j).getContentDuration();

				// Adjacent ad blocks share the same t and give one entry.
				if (adt.size() == 0 || ((Double) adt.get(adt.size() - 1)).doubleValue() != t)
					adt.add(Double.valueOf(t));

			}
		}

		double[] p = new double[adt.size()];
		for (int i = 0; i < adt.size(); i++)
			p[i] = (((Double) adt.get(i)).doubleValue() / contentDuration) * 100;

		return p;
	}

	public int getCurrentBlockID() {
		return currentBlockId;
	}

	@Override
	public boolean isVOD() {
		return true;
	}

	/*
	 * Publishes the block containing the given content position (ms).
	 */
	public String playTimestamp(int pushTime) {

		if (blocks.size() == 0) {
			AnvtLog.d(TAG, "Jumped to stream: -1");
			return playNextBlock(Integer.MAX_VALUE);
		}

		double pushTimeSec = pushTime / 1000.0;
		double start = 0;
		M3U8Block block = blocks.get(0);
		for (int i = 0; i < blocks.size(); i++) {
			currentBlockId = i;
			block = blocks.get(i);
			
			if (block.isAd()) {
				continue;
			}

			// A position exactly at a block's end stays in that block: 60000 ms in a 60 s block
			// gives offset 60.
			if (start + block.getContentDuration() < pushTimeSec) {
				start += block.getContentDuration();
			} else {
				AnvtLog.d(TAG, "Jumped to stream: " + (i));
				seekBlockIndex = currentBlockId;
				seekOffsetSec = (int) (pushTimeSec - start);

				return printBlock();
			}
		}

		AnvtLog.d(TAG, "Jumped to stream: -1");

		// Past all content, Integer.MAX_VALUE makes playNextBlock emit only #EXT-X-ENDLIST.
		return playNextBlock(Integer.MAX_VALUE);
	}

	/**
	 * Ad blocks that are already watched, or fall within adCooldownMs (30000) of lastAdTimeMillis,
	 * are skipped. The loop stops at the first content block or at the end of the list.
	 */
	public String playNextBlock(int blockID) {
		currentBlockId = blockID;
		
		// Make sure we haven't exceeded the bounds of this ads or that we are
		// not still in this ad.
		while (currentBlockId >= 0
				&& currentBlockId < blocks.size()
				&& blocks.get(currentBlockId).isAd()) {

			// Advance if the block is watched (we don't want to see two or more
			// ads that are the same).
			if (blocks.get(currentBlockId).isWatched()) {
				AnvtLog.d(TAG, "Ad Block skipped (watched) " + currentBlockId);
				currentBlockId++;
				continue;
			}
			
			// Advance if we have not surpassed the ad cooldown period.
			if (System.currentTimeMillis() - lastAdTimeMillis < adCooldownMs) {
				AnvtLog.d(TAG, "Ad Block skipped (cooldown delay) " + currentBlockId);
				currentBlockId++;
				continue;
			}
			
			// We have reached an ad that should be played.
			break;
		}		

		return printBlock();
	}

	/* Builds the playlist for the current block, starting at the seek offset if it is the seek block. */
	public String printBlock() {

		int startTime = 0;

		// The seek offset applies only when publishing the block chosen by the last seek.
		if(currentBlockId == seekBlockIndex)
			startTime = seekOffsetSec;

		double segDuration = 0; /* Content duration of the published block. */

		int index = currentBlockId;
		StringBuffer buffer = new StringBuffer();

		buffer.append("#EXTM3U\n");
		buffer.append("#EXT-X-TARGETDURATION:" + getTargetDuration() + "\n");		
		
		seekedTsOffset = 0;
		seekedTsRemainder = 0;
		// Summed as a double, so blocks of 10.5 s and 10.5 s give 21, later 21000 ms. A block past
		// the end (Integer.MAX_VALUE from playTimestamp) sums every block.
		for (int i = 0; i < currentBlockId && i < blocks.size(); i++) {
			if (blocks.get(i).isAd()) continue;
			seekedTsOffset += blocks.get(i).getContentDuration();
		}

		// Build a single-block playlist.
		while (true) {
			if (blocks.size() == 0 || index >= blocks.size()) {
				AnvtLog.d(getClass().getName(), "No elements to publish.");						
				buffer.append("#EXT-X-ENDLIST\n\n");
				seekedTsOffset *= 1000; // In milliseconds, as below
				return buffer.toString();
			}			
			
			// Insert the beginning block header lines (header to the M3U8, actually).
			for (String headerLine : headerLines) {
				buffer.append(headerLine + "\n");	
			}

			currentBlockId = index;
			M3U8Block block = blocks.get(index);
			// The block is rendered between skip(startTime) and skip(-1), so the output reflects
			// the skip.
			double segmentSkippedDuration = block.skip(startTime);
			if (currentBlockId == seekBlockIndex) {
				seekedTsRemainder += segmentSkippedDuration;
			}
			
			buffer.append(block.toString());
			block.skip(-1);

			segDuration += block.getContentDuration();

			index++;
			break;
		}

		buffer.append("#EXT-X-ENDLIST\n");

		buffer.append("\n");

		// Both values leave here in milliseconds.
		seekedTsRemainder *= 1000;
		seekedTsOffset *= 1000;
		AnvtLog.d(TAG, "Advanced VOD returned  segments for " + segDuration);
		
		return buffer.toString();
	}
		 
	/**
	 * Values from the most recent printBlock: content before the block, plus the time skipped
	 * inside it.
	 */
	public Duple getSeekedTsOffset() {		
		long offset = Math.round(seekedTsOffset) + seekedTsRemainder;		
		AnvtLog.d(TAG, "Seeked to " + offset + " / " + (offset / 60000 + ":" + (offset%60000) / 1000));
				
		return new Duple(Math.round(seekedTsOffset), seekedTsRemainder);
	}
	
	public String proxySeek(int currentAbsolutePositionMs, int seekToPositionMs) {
		AnvtLog.d(TAG, "Seek req to " + seekToPositionMs + " / " + (seekToPositionMs / 60000 + ":" + (seekToPositionMs%60000) / 1000)); 
		
		int idx = -1;
		// An ad is inserted only once the cooldown has passed.
		if (System.currentTimeMillis() - lastAdTimeMillis > adCooldownMs) {
			idx = findAdIndexForSeek(currentAbsolutePositionMs, seekToPositionMs);
		} 

		// This must run before the assignment below. It also records the target, so that target
		// block later publishes with its offset.
		setSeekPosition(seekToPositionMs);
		if (idx > -1) {
			currentBlockId = idx;
			AnvtLog.d(TAG, "Jumped to AD: " + idx);
		} else {
			currentBlockId = seekBlockIndex;
		}

		return printBlock();
	}

    public int getNumAds() {
		int n = 0;
		// Counts the consecutive ad blocks starting at the current block.
		for (int i = currentBlockId; (i < blocks.size()) && blocks.get(i).isAd(); i++) {
			n++;
		}
		
		return n;
	}

    public boolean isWatched(int index) {
		boolean watched = true;
		// An index past the end counts as watched.
		if (index < blocks.size()) {
			watched = blocks.get(index).isWatched();
		}
		
		AnvtLog.d(TAG, "VOD block: " + index + " is watched:" + watched);

		return watched;
	}


	@Override
    public boolean hasMoreBlocks() {
		return currentBlockId < blocks.size() - 1;
	}
	
	public boolean resetAdTimer() {
		// With 0, the cooldown counts as already elapsed.
		lastAdTimeMillis = 0;
		
		return true;
	}
	
	// Marks the current block as unwatched so it can be played again.
    public boolean unwatchCurrentBlock() {
		if (currentBlockId < 0 || currentBlockId >= blocks.size()) {
			return false;
		}
		
		AnvtLog.d(TAG, "Marking block " + currentBlockId + " as unwatched.");
		
		M3U8Block block = blocks.get(currentBlockId);
		block.setWatched(false);
		
		return true;
	}

}
