/*
 * Turns timed metadata from the stream into player updates. onVideoUpdate takes each
 * EVENT_NEW_METADATA bundle, stores its timestamp and hands the bytes to parseMetadata.
 * parseMetadata first publishes the timestamp as a live offset, then splits the bytes into
 * URL-encoded name/value pairs and acts on their type: captions, ad cues, content-ID cues and JSON
 * beacons. Content-ID and beacon event ids go through notifyEvent, which keeps a last id and last
 * time for each source plus one shared last-change time, so that repeats and rapid switches are
 * suppressed. reset clears that state, and close resets before closing.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.JalvilixCoreSDK.VideoUpdate;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.TimedEvent;
import com.jalvilix.androidsdk.util.TimedEvent.MetadataType;
import com.jalvilix.androidsdk.util.UriParser;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Receive and process timed metadata sent along with the stream
 */
public class MetadataHandler extends BaseComponent {

	private static String TAG = "MetadataManager";
	
	//Set when new metadata arrives
	private long timestamp;
	
	//Event tracking for when to notify the publisher
	private long lastBeaconTime = 0;
	/**
	 * Sentinel meaning no beacon id has been seen yet, so the first real id counts as a change.
	 */
	private int lastBeaconEventId = Integer.MIN_VALUE; 
	
	private long lastUpidTime = 0;
	private int lastUpidEventId = Integer.MIN_VALUE; 
	
	/**
	 * Shared by both sources: the time of the last dispatched event, used to veto any new event
	 * that comes within 20 seconds of it.
	 */
	private long lastEventChangeTime = 0;

	public MetadataHandler() {
		super();
		reset();
	}
	
	/**
	 * Case-insensitive lookup that returns the value of the first pair whose name matches, or null
	 * when none does; later duplicates are ignored.
	 */
	private String getParamValue(List<NameValuePair> params, String name) {
		for (NameValuePair param : params) {
			if (param.getName().equalsIgnoreCase(name)) {
				return param.getValue();
			}
		}
		return null;
	}

	/**
	 * Notify publisher of new event
	 */
	private synchronized void notifyEvent(int eventId, boolean beacon) {
		boolean newEvent = false;
		AnvtLog.d(TAG, "Event : " + eventId + " type beacon: " + beacon);
		
		if (beacon) {
			// An event counts as new when its id differs from the source's last id, or when the
			// same id was last seen over 180 seconds ago; either way it is vetoed if any event was
			// dispatched in the last 20 seconds. Example: beacon id 42 last seen 100 s ago gives
			// false, and 200 s ago gives true; id 43 gives true unless an event fired within 20 s.
			newEvent = (System.currentTimeMillis() - lastBeaconTime) > 180000;
			
			newEvent = lastBeaconEventId == eventId ? newEvent : true;
			if ( (System.currentTimeMillis() - lastEventChangeTime < 20000) ) {
				AnvtLog.d(TAG, "rapid event change has been revoked.");
				newEvent = false;
			}
			
			// Updated on every call, even a suppressed one, so an id that keeps arriving more
			// often than every 180 seconds is reported only once.
			lastBeaconEventId = eventId;
			lastBeaconTime = System.currentTimeMillis();
			

		} else {
			newEvent = (System.currentTimeMillis() - lastUpidTime) > 180000;
			
			newEvent = lastUpidEventId == eventId ? newEvent: true;
			if ( (System.currentTimeMillis() - lastEventChangeTime < 20000) ) {
				AnvtLog.d(TAG, "rapid event change has been revoked.");
				newEvent = false;
			}
			
			lastUpidEventId = eventId;
			lastUpidTime = System.currentTimeMillis();
		}
		
		if (newEvent) {
			Bundle bundle = new Bundle();
			bundle.putInt("id", eventId);
			if (beacon)
				bundle.putString("type", "mcpid");
			else {
				bundle.putString("type", "upid");
			}
			
			// Starts the 20-second window that suppresses the next event from either source.
			lastEventChangeTime = System.currentTimeMillis();
			AnvtLog.e(TAG, " <<<  <<< <<< NEW EVENT >>> >>> >>>  " + bundle.getString("type") + " " + eventId);
			VideoPlayer.dispatchUpdate(VideoUpdate.EVENT_NEW_EVENT, bundle);
		}
	}

	/**
	 * Expects text such as type=cue&payload=...; any failure inside the outer try, such as bad
	 * JSON or a non-numeric duration, is logged and the rest of the message is dropped.
	 */
	private void parseMetadata(byte[] bytes, long timestamp) {
		if (isClosed()) {
			AnvtLog.e(TAG, this.getClass() + " is called after being closed.");
			return;
		}
		Bundle timeBundle = new Bundle();
		timeBundle.putLong("ts", timestamp);
		// Sent before parsing, so the offset is published even for metadata that later fails to
		// parse.
		VideoPlayer.dispatchUpdate(VideoUpdate.EVENT_STREAM_LIVE_TS_OFFSET, timeBundle);
		
		
		// Decoded with the platform default charset.
		String metadataStr = new String(bytes);
		AnvtLog.d(TAG, "Metadata: ts -> " + timestamp + " string -> " + metadataStr);
		
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String[] nvps = metadataStr.split("&");
			if (nvps == null || nvps.length == 0) {
				AnvtLog.e(TAG, "Unable to parse metadata " + metadataStr);
				return;
			}
			for (String nvp: nvps) {
				// Pieces without exactly two parts are skipped, such as a=, a or a=b=c, so a value
				// holding a raw '=' must arrive URL-encoded.
				String[] parts = nvp.split("=");
				if (parts == null || parts.length != 2) 
					continue;
				params.add(new BasicNameValuePair(parts[0], URLDecoder.decode(parts[1])));
			}
			final String type = getParamValue(params, "type");
			final String payload = getParamValue(params, "payload");
			

			if(type == null || !type.equalsIgnoreCase("caption")){
				AnvtLog.d(TAG, "metadata: " + type + "/" + payload);
			}
			
			if (type != null && payload != null && type.equalsIgnoreCase("caption")) {
				
				
				// The payload is itself parsed as a URL-style map, and the caption text comes from
				// its text key.
				Map<String, String> bundle = UriParser.parsingUrl2Map(payload);
				String text = bundle.get("text");
				
				// Uses the timestamp field, which onVideoUpdate set to this same message's
				// timestamp.
				TimedEvent tevent = new TimedEvent(this.timestamp, MetadataType.EVENT_CC);
				tevent.addString("caption", text);
				
				Bundle ccBundle = new Bundle();
				ccBundle.putLong("ts", tevent.getTime());
				ccBundle.putBundle("bundle", tevent.getBundle());
				
				VideoPlayer.dispatchUpdate(VideoUpdate.EVENT_INCOMING_CC_TEXT, ccBundle);
			} else if (type != null && payload != null && type.equalsIgnoreCase("cue")) {
				
				Map<String, String> bundle = UriParser.parsingUrl2Map(payload);
				
				if (bundle.get("type") == null) {
					AnvtLog.e(TAG, "Metadata type is not set??? " + payload + " ts:" + timestamp);
					return;
				}

				// ret, lad and nad are matched case-sensitively, while cid below ignores case.
				if ("ret".equals(bundle.get("type"))) {
					Bundle adBundle = new Bundle();
					adBundle.putString("type", "ret");
					adBundle.putLong("ts", timestamp);
					VideoPlayer.dispatchUpdate(VideoUpdate.EVENT_NEW_BROADCAST_AD, adBundle);
				}
				else if ("lad".equals(bundle.get("type"))) {
					// A missing or non-numeric dur throws and ends processing in the outer catch;
					// dur fills both dur and podDur, with seq and numAds fixed at 1, describing a
					// one-ad pod.
					int dur = Integer.parseInt(bundle.get("dur"));
					Bundle adBundle = new Bundle();
					adBundle.putString("type", "lad");
					adBundle.putInt("seq", 1);
					adBundle.putInt("dur", dur);
					adBundle.putInt("podDur", dur);
					adBundle.putInt("numAds", 1);
					adBundle.putLong("ts", timestamp);
					
					VideoPlayer.dispatchUpdate(VideoUpdate.EVENT_NEW_BROADCAST_AD, adBundle);
				}
				else if ("nad".equals(bundle.get("type"))) {
					int dur = Integer.parseInt(bundle.get("dur"));
					Bundle adBundle = new Bundle();
					adBundle.putString("type", "nad");
					adBundle.putInt("seq", 1);
					adBundle.putInt("dur", dur);
					adBundle.putInt("podDur", dur);
					adBundle.putInt("numAds", 1);
					adBundle.putLong("ts", timestamp);
					
					VideoPlayer.dispatchUpdate(VideoUpdate.EVENT_NEW_BROADCAST_AD, adBundle);
				}
				else if (bundle.get("type").equalsIgnoreCase("cid")) { // Content ID
					AnvtLog.d(TAG, "CID tag: " + bundle.toString());
					boolean valid = false;
					int eventId = 0;
					// upid wins over dtmf when both are present.
					if (bundle.containsKey("upid")) {
						eventId = Integer.parseInt(bundle.get("upid"));
						valid = true;
					}
					else if (bundle.containsKey("dtmf")) {
						eventId = Integer.parseInt(bundle.get("dtmf"));
						valid = true;				
					}
					else {
						valid = false;
						AnvtLog.e(TAG, "Unknown CID tag: " + bundle.toString());
					}
					
					// Ids of 10 or less are ignored, as is a CID cue that has neither key.
					if (valid && eventId > 10) {
						notifyEvent(eventId, false);
					}
				}
				
				
				
			} else if (type != null && payload != null && type.equalsIgnoreCase("scte")) {
				// no action for scte metadata
			} else if (type != null && type.equalsIgnoreCase("cue_end")) {
				// no action for cue_end metadata
			} else if (type != null && type.equalsIgnoreCase("beacon")) {
				
				AnvtLog.d(TAG, "Beacon payload: " + payload);
				// Bad JSON throws here, outside the inner try, so it lands in the outer catch.
				JSONObject json = new JSONObject(payload);
				
				try{
					Bundle bundle = new Bundle();
					bundle.putString("json", payload);
					
					int eventId;
					if (! json.has("event_id")) {
						// Without event_id the beacon is still dispatched, but notifyEvent is
						// skipped.
						bundle.putInt("event_id", -1);
					} else {
						eventId = json.getInt("event_id");
						
						// Compared before notifyEvent runs, because notifyEvent overwrites
						// lastBeaconEventId; when the id has changed, the flag is set only if the
						// previous id is not -1 and is otherwise left unset.
						if(eventId != lastBeaconEventId){
							if(lastBeaconEventId != -1){
								bundle.putBoolean("newEvent", true);
								System.out.println("EVENT HAS CHANGED!!!");
							}
						}else {
							bundle.putBoolean("newEvent", false);
						}
						notifyEvent(eventId, true);
						bundle.putInt("event_id", eventId);
					}
					if (json.has("external_id")) {
						bundle.putString("external_id", json.getString("external_id"));
					}
					if (json.has("title")) {
						bundle.putString("title", json.getString("title"));
					}
					VideoPlayer.dispatchUpdate(VideoUpdate.EVENT_STREAM_BEACON, bundle);
				} catch(Exception e){
					e.printStackTrace();
					AnvtLog.e(TAG, "Exception while parsing metadata");
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
			AnvtLog.e("Exception", "Metadataexception: " + e.getMessage());
		}
	}
	
	@Override
	public void close() {
		// reset runs before super.close because reset returns early once isClosed() is true.
		reset();
		super.close();
	}
	
	/**
	 * Only EVENT_NEW_METADATA is handled; it needs a metadata byte array and a timestamp, and a
	 * missing one only logs an error.
	 */
	public void onVideoUpdate(VideoUpdate command, Bundle update) {
		if (isClosed()) return;
		
		if (command == VideoUpdate.EVENT_NEW_METADATA) {
			byte [] metadataContainer = update.getByteArray("metadata");
			if (metadataContainer == null) {
				AnvtLog.e(TAG, "Null received in metadata");
			}
			else if (!update.containsKey("timestamp")) {
				AnvtLog.e(TAG, "No timestamp in the metadata.");
			}
			else {
				// Stored in the field because the caption branch reads it from there.
				timestamp = update.getLong("timestamp");
				parseMetadata(metadataContainer, timestamp);
			}
		}
	}
	
	@Override
	public void reset() {
		if (isClosed()) {
			AnvtLog.e(TAG, this.getClass() + " is called after being closed.");
			return;
		}
		
		lastBeaconTime = 0;
		lastBeaconEventId = Integer.MIN_VALUE; 
		lastUpidTime = 0;
		lastUpidEventId = Integer.MIN_VALUE; 
		lastEventChangeTime = 0;
		timestamp = 0;
	}
}
