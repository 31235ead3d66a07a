/*
 * Buffers timed metadata (caption text, 608 caption bytes and ad markers) in one list and releases
 * it as playback time advances. onVideoUpdate wraps incoming data as TimedEvent entries and feeds
 * each media-player timestamp to processEvents, which dispatches due entries through
 * VideoPlayer.dispatchUpdate; captions go through printDueCaptions for live and seekTo for VOD.
 * The list is shared state, locked on itself, and holdCaptions, raised when 608 data arrives,
 * makes addEvent and addEvents drop input until reset.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.JalvilixCoreSDK;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.TimedEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClosedCaptionManager extends BaseComponent implements
		JalvilixCoreSDK.JalvilixVideoEventListener {

	private static final String TAG = ClosedCaptionManager.class
			.getSimpleName();
	/**
	 * Wall-clock milliseconds of the last print or clear; it stays -1 until the first print, so
	 * the 3-second clear in processEvents cannot fire before then.
	 */
	private long lastPrintTime = -1L;

	/**
	 * seekTime of the previous seekTo call; it starts at 0, so the first call past 500 ms is
	 * treated as a jump.
	 */
	private long lastSeekTime = 0L;
	private int cueIndex = 0;

	private boolean holdCaptions = false;
	private ArrayList events;

	protected ClosedCaptionManager() {
		events = new ArrayList();
	}

	/**
	 * Checks only the head entry, so the list must be non-empty; it is called while the list lock
	 * is held. E.g. with the head at 5000, ts 5200 prints and removes it, while ts 5000 leaves it
	 * because the test is strictly greater.
	 */
	private void printDueCaptions(long ts) {
		boolean removeEvent = false;
		TimedEvent evt = (TimedEvent) events.get(0);
		if (evt != null) {
			// Print if the playback has passed the CC timestamp
			if (ts > evt.getTime()) {
				removeEvent = true;
				Bundle b = new Bundle();
				b.putString("caption", evt.getString("caption"));
				b.putLong("time", evt.getTime());
				VideoPlayer.dispatchUpdate(
						JalvilixCoreSDK.VideoUpdate.REQUEST_CC_PRINT_TO_TEXTBOX, b);
				lastPrintTime = new Date().getTime();
			}

			if (removeEvent)
				events.remove(0);

		}
	}

	/**
	 * Events are consumed starting at curIdx until the first event later than curTS or the end of
	 * the list. CC events are left in the list: printDueCaptions removes a live one once printed,
	 * VOD ones stay for seekTo, and during an ad they are skipped.
	 */
	private void processEvents(long curTS, boolean isVOD, boolean isInAd) {
		TimedEvent evt;
		int curIdx = 0;

		for (;;) {

			synchronized (events) {
				evt = events.size() <= curIdx ? null : (TimedEvent) events
						.get(curIdx);

				if (evt == null || curTS < evt.getTime()) {
					break;
				}

				// Other events are removed under the lock and dispatched outside it. CC events stay:
				// printDueCaptions and seekTo read them from the list, and the pass steps over them.
				if (evt.getType() == TimedEvent.MetadataType.EVENT_CC)
					curIdx += 1;
				else
					events.remove(curIdx);

			}

			TimedEvent.MetadataType type = evt.getType();
			// An ad marker is announced as a pod of one ad: the pod update goes first, then the ad
			// update, both using the marker's 'dur'.
			if (type == TimedEvent.MetadataType.EVENT_AD) {

				Bundle b = new Bundle();
				b.putInt("podDur", evt.getInteger("dur"));
				b.putInt("numAds", 1);
				VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_AD_POD, b);

				Bundle b2 = new Bundle();

				b2.putInt("seq", 1);
				b2.putInt("dur", evt.getInteger("dur"));
				b2.putInt("podDur", evt.getInteger("dur"));
				b2.putInt("numAds", 1);

				VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_AD, b2);

			} else if (type == TimedEvent.MetadataType.EVENT_AD_FINISHED) {
				Bundle b = new Bundle();
				VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_INCOMING_VIDEO_PERIOD, b);

			} else if (type == TimedEvent.MetadataType.EVENT_608) {
				Bundle b = new Bundle();
				b.putByteArray("caption", evt.getBundle().getByteArray(
						"metadata"));
				b.putLong("time", evt.getTime());
				b.putBoolean("is608", true);
				VideoPlayer.dispatchUpdate(
						JalvilixCoreSDK.VideoUpdate.REQUEST_CC_PRINT_TO_TEXTBOX, b);
			} else if (type == TimedEvent.MetadataType.EVENT_CC) {
				if (!isInAd) {
					// A clear is sent once more than 3000 ms of wall-clock time have passed since
					// the last print, and sending it restarts that timer.
					if (lastPrintTime > 0
							&& (new Date().getTime() - lastPrintTime) > 3000) {
						// 3 seconds
						VideoPlayer.dispatchUpdate(
								JalvilixCoreSDK.VideoUpdate.REQUEST_CC_CLEAR_FROM_TEXTBOX, null);
						lastPrintTime = new Date().getTime();
					}

					synchronized (events) {
						if (events.size() > 0 && !isInAd) {
							if (isVOD) {
								seekTo(curTS);
							} else {
								printDueCaptions(curTS);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A gap of over 500 ms from the last call rescans: cueIndex restarts at 0 and steps by two
	 * until the entry there is at or after seekTime, or the end is passed. A smaller gap steps one
	 * entry at a time while the next entry is before seekTime, printing each entry reached. E.g.
	 * last 10000, seek 10300, next entries at 10100 and 10200: both are printed in order.
	 */
	private void seekTo(long seekTime) {
		TimedEvent closestEV;

		if (Math.abs(lastSeekTime - seekTime) > 500) {
			System.out.println("CC seek jump: " + seekTime);
			cueIndex = 0;
			while ((cueIndex < events.size() && ((TimedEvent) events
					.get(cueIndex)).getTime() < seekTime)) {
				cueIndex += 2;
			}
		} else {
			if (cueIndex < events.size() - 1)
				while (cueIndex < events.size() - 1
						&& seekTime > ((TimedEvent) events.get(cueIndex + 1))
						.getTime()) {
					cueIndex += 1;

					closestEV = (TimedEvent) events.get(cueIndex);
					Bundle b = new Bundle();
					b.putString("caption", closestEV.getString("caption"));
					b.putLong("time", closestEV.getTime());
					b.putBoolean("is608", false);
					VideoPlayer.dispatchUpdate(
							JalvilixCoreSDK.VideoUpdate.REQUEST_CC_PRINT_TO_TEXTBOX, b);
				}

		}

		lastSeekTime = seekTime;
	}

	/**
	 * The lock is reentrant, so setPendingEvent and addAdEvent can call this while they already
	 * hold it.
	 */
	private void clearEvents() {
		synchronized (events) {
			events.clear();
		}
		VideoPlayer
				.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.REQUEST_CC_CLEAR_FROM_TEXTBOX, null);
	}

	@Override
	protected synchronized void shutdown() {
		reset();
		super.shutdown();
	}

	protected void addEvent(TimedEvent event) {

		if (isClosed()) {
			AnvtLog.e(TAG, this.getClass().toString()
					+ " is called after being closed.");
		} else if (!holdCaptions) {
			synchronized (events) {
				events.add(event);
				// Keeps at most 80 entries by dropping the head after an add, so the 81st add
				// removes index 0.
				if (events.size() > 80) {
					System.out.println("Media player CC removed "
							+ events.size());
					events.remove(0);
				}
			}
		}

	}

	protected void addEvents(List list) {

		if (isClosed()) {
			AnvtLog.e(TAG, this.getClass().toString()
					+ " is called after being closed.");
			return;
		}

		if (!holdCaptions) {
			synchronized (events) {
				events.addAll(list);
			}
		}

	}

	/**
	 * The first 608 event since reset empties the list and raises holdCaptions. Later ones keep
	 * the list unless the new event is earlier than the head; e.g. with the head at 9000, a new
	 * event at 8000 clears the list before 8000 is added.
	 */
	protected void setPendingEvent(TimedEvent evt) {
		if (!holdCaptions) {
			synchronized (events) {
				clearEvents();
			}
		}

		holdCaptions = true;

		synchronized (events) {

			if (events.size() > 0) {
				if (((TimedEvent) events.get(0)).getTime() > evt.getTime()) {
					clearEvents();
				}
			}

			events.add(evt);
		}
	}

	@Override
	protected void reset() {

		if (isClosed()) {
			AnvtLog.e(TAG, this.getClass().toString()
					+ " is called after being closed.");
			return;
		}

		holdCaptions = false;
		clearEvents();
	}

	/**
	 * Applies the same earlier-than-head clearing as setPendingEvent, but ignores holdCaptions and
	 * the closed state.
	 */
	protected void addAdEvent(TimedEvent event) {

		synchronized (events) {
			System.out.println("We see ad Timed event for levent add: "
					+ event.getTime());
			if (events.size() > 0) {
				if (((TimedEvent) events.get(0)).getTime() > event.getTime()) {
					clearEvents();
				}
			}

			events.add(event);
		}
	}

	@Override
	public boolean onVideoEvent(JalvilixCoreSDK.VideoEvent event, Bundle extra) {

		// Completion or stop empties the buffer; false is returned in every case.
		if (isClosed()) {
			AnvtLog.e(TAG, this.getClass().toString()
					+ " is called after being closed.");
		} else if (event == JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_COMPLETED
				|| event == JalvilixCoreSDK.VideoEvent.EVENT_VIDEO_STOPPED)
			clearEvents();

		return false;
	}

	@Override
	public boolean onVideoUpdate(JalvilixCoreSDK.VideoUpdate update, Bundle extra) {
		if (isClosed()) {
			AnvtLog.e(TAG, this.getClass().toString()
					+ " is called after being closed.");
		} else {

			// Missing flags read as false; a null extra throws here.
			boolean curIsVod = extra.getBoolean("curIsVod");
			boolean curIsAd = extra.getBoolean("curIsAd");

			if (update == JalvilixCoreSDK.VideoUpdate.EVENT_MEDIA_PLAYER_TS) {
				if (curIsVod)
					processEvents(extra.getLong("ots"), curIsVod, curIsAd);
				else
					processEvents(extra.getLong("ts"), curIsVod, curIsAd);
			} else if (update == JalvilixCoreSDK.VideoUpdate.EVENT_NEW_METADATA_608) {

				if (!holdCaptions)
					AnvtLog.d(TAG, "Incoming 608 data");

				setPendingEvent(new TimedEvent(extra.getLong("timestamp"),
						TimedEvent.MetadataType.EVENT_608, extra));

			} else if (update == JalvilixCoreSDK.VideoUpdate.EVENT_NEW_BROADCAST_AD) {

				// 'nad' and 'lad' become ad starts and 'ret' becomes an ad return, all timed by
				// 'ts'. Other types are ignored, and a missing type throws.
				if (extra.getString("type").equalsIgnoreCase("nad")
						|| extra.getString("type").equalsIgnoreCase("lad")) {

					System.out.println("We see add ad insertion: "
							+ extra.getLong("ts"));
					addAdEvent(new TimedEvent(extra.getLong("ts"),
							TimedEvent.MetadataType.EVENT_AD, extra));

				} else if (extra.getString("type").equalsIgnoreCase("ret")) {

					System.out.println("We see add ad return: "
							+ extra.getLong("ts"));
					addAdEvent(new TimedEvent(extra.getLong("ts"),
							TimedEvent.MetadataType.EVENT_AD_FINISHED, extra));

				}
			} else if (update == JalvilixCoreSDK.VideoUpdate.EVENT_INCOMING_CC_TEXT) {
				// The nested bundle is the payload whose 'caption' key is printed later.
				addEvent(new TimedEvent(extra.getLong("ts"),
						TimedEvent.MetadataType.EVENT_CC, extra.getBundle("bundle")));
			}
		}
		return false;
	}
}
