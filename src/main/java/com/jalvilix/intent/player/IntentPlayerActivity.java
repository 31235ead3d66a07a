/*
 * Plays a stream chosen from the launching intent's data, or from a system-property default when
 * the intent carries none. fetchPlayURL sorts the address: config-style addresses go to
 * JSONRetriever, which downloads a JSON config on a background thread, picks an embed URL and
 * plays it back on the UI thread, while direct m3u8 addresses are rebuilt by getNewURL and played
 * at once. playURL puts pre-roll ads from a VMAP ad list ahead of the content and hands the list
 * to the SDK. The SDK reports back through onVideoEvent and onVideoUpdate, and AdTrackerThread
 * polls the same SDK instance from its own thread. onCreate must set up jalvilixSDK and playerUI
 * before any fetch, since every play path uses them.
 */
package com.jalvilix.intent.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.jalvilix.androidsdk.JalvilixCoreSDK;
import com.jalvilix.androidsdk.JalvilixCoreSDK.JalvilixVideoEventListener;
import com.jalvilix.androidsdk.JalvilixCoreSDK.VideoEvent;
import com.jalvilix.androidsdk.JalvilixCoreSDK.VideoUpdate;
import com.jalvilix.androidsdk.player.JalvilixControlBarUI;
import com.jalvilix.androidsdk.player.JalvilixControlBarUI.ControlBarButtons;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI.SwipeEvent;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.player.playlist.VMAPPlayableList;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UtilityFunctions;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntentPlayerActivity extends Activity implements JalvilixVideoEventListener {

	/**
	 * Tag for the AnvtLog lines written in onVideoUpdate.
	 */
	private static final String TAG = "PlayerActivity";

	/**
	 * Created in onCreate and read both on the UI thread and by AdTrackerThread on its own thread.
	 */
	JalvilixCoreSDK jalvilixSDK;
	JalvilixPlayerUI playerUI;
	JalvilixControlBarUI controlBar;
	private AlertDialog.Builder alertDialogBuilder;
	private Dialog dialog;
	private RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	
	/**
	 * Returns every entry under the directory, descending into subdirectories, and prints each
	 * file's path. A directory's entries are added before any subdirectory is walked, so a folder
	 * holding a/ (with x.txt) and y.txt gives [a, y.txt, a/x.txt], in the order listFiles returns
	 * them.
	 */
	public static List<File> listf(String directoryName) {
		File directory = new File(directoryName);

		List<File> resultList = new ArrayList<File>();

		File[] fList = directory.listFiles();
		resultList.addAll(Arrays.asList(fList));
		for (File file : fList) {
			if (file.isFile()) {
				System.out.println(file.getAbsolutePath());
			} else if (file.isDirectory()) {
				resultList.addAll(listf(file.getAbsolutePath()));
			}
		}
		return resultList;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		playerUI = findViewById(R.id.jalvilixPlayer);
		playerUI.setAdFullScreenButtonVisibility(View.GONE);

		controlBar = findViewById(R.id.jalvilixControlBar);
		// Bitrate and fullscreen buttons are hidden but keep their space; captions are shown and
		// switched on.
		controlBar.setButtonVisibility(ControlBarButtons.BITRATE, View.INVISIBLE);
		controlBar.setButtonVisibility(ControlBarButtons.FULLSCREEN, View.INVISIBLE);
		controlBar.setButtonVisibility(ControlBarButtons.CC, View.VISIBLE);
		
		controlBar.setButtonActive(ControlBarButtons.CC, true);

		jalvilixSDK = new JalvilixCoreSDK();
		// The SDK is bound to the views before this activity registers as its listener and before
		// any play call.
		jalvilixSDK.initPlayer(getApplicationContext(), playerUI, controlBar);
		jalvilixSDK.registerListener(this);
		playerUI.setClosedCaptionVisibitility(View.VISIBLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The offline dialog is only shown here; startup carries on to playback whether or not a
		// connection exists.
		initializeAlertDialogBuilder("No Internet Connection ! ");
		if (!checkInternetConnection()) {
			// Create the Alert dialog
			dialog = alertDialogBuilder.create();
			// Show the Alert Dialog box
			dialog.show();
		}
		
		listf(getCacheDir().toString());
		
		Intent intent = getIntent();
		if(intent == null) {
			System.out.println("No itention???");
			System.exit(9);
		}
		else {
			// With no intent data, the stream address comes from the jalvilix.defaultStream system
			// property and is treated as VOD; intent data is treated as not VOD.
			if(intent.getDataString() == null) {
				fetchPlayURL(System.getProperty("jalvilix.defaultStream", "http://203.0.113.10/testContent/demo/vod/prog.m3u8"),true);
			}
			else {
				System.out.println("Data from intent: "+intent.getDataString());
				fetchPlayURL(intent.getDataString(),false);
			}
		}
	}

	/**
	 * Checks run in this order: host match, then prefix tests on the raw string, then a path
	 * ending in m3u8. The URI is parsed first, so every address must be valid URI syntax even for
	 * the prefix branches.
	 */
	private void fetchPlayURL(String url,boolean isVOD) {
		System.out.println("Trying to play "+url);
		// Each VOD call starts a new tracker thread; JSONRetriever retries don't come back here,
		// so they start none.
		if(isVOD)
			new AdTrackerThread().start();
		try {
			URI tmp = new URI(url);
			if (tmp.getHost() != null
					&& tmp.getHost().equalsIgnoreCase("andp.media.example")) {
				// Only the first parameter named config (any case) is fetched; a matching host
				// with no such parameter plays nothing.
				List<NameValuePair> qparams = URLEncodedUtils.parse(tmp, "UTF-8");
	
				for (NameValuePair p : qparams) {
					if (p.getName().equalsIgnoreCase("config")) {
						new JSONRetriever().execute(p.getValue());
						break;
					}
				}
	
			} else if (url.startsWith("qa.config.media.example")) {
				new JSONRetriever().execute(url);
			} else if (url.startsWith("anvplayer")) {
				// The anvplayer scheme is fetched over plain http
				String m = url.replace("anvplayer", "http");
				new JSONRetriever().execute(m);
			} else if (tmp.getPath() != null && tmp.getPath().endsWith("m3u8")) {
				try {
					String newURL = getNewURL(url);
					if (newURL != null)
						playURL(newURL,isVOD);
					else
						playerUI.addDebugMessage("Invalid play URL: " + url);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				playerUI.addDebugMessage("Invalid play URL: " + url);
			}
		} catch (IllegalArgumentException iae) {
			playerUI.showMessageDialog("Bad media input: " + iae.getMessage(), "Close", new Bundle());
		} catch (URISyntaxException urie) {
			playerUI.showMessageDialog("Bad media input: " + urie.getMessage(), "Close", new Bundle());
		}
	}
	
	/**
	 * Close ends the whole process with exit status 9; Retry only runs the connectivity check.
	 */
	private void initializeAlertDialogBuilder(String message) {
		// Initialize the Alert Dialog
		alertDialogBuilder = new AlertDialog.Builder(this);

		// Set the Alert Dialog Message
		alertDialogBuilder
				.setMessage(message)
				.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						checkInternetConnection();
					}
				})
				.setNegativeButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						System.exit(9);
					}
				});
	}

	@Override
	protected void onPause() {
		// Pauses the SDK before the framework pause runs.
		if (jalvilixSDK != null) {
			jalvilixSDK.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * A network that is still connecting counts as connected.
	 */
	private boolean checkInternetConnection() {
		// Get Connectivity Manager
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Details of the currently active default data network
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		// True if there is a network connection
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public static Bundle parseJSON(JSONObject json, String[][] ruleset) {
		return null;		
	}

	/**
	 * The ad request URL comes from the jalvilix.adServer system property, falling back to the
	 * built-in template, and is passed through Uri parse and rebuild before use.
	 */
	private boolean playURL(String url, boolean isVOD) {
		String vastURL = "http://YOUR-NETWORK-ID.s.fwmrm.net/ad/g/1?nw=YOUR_NETWORK_ID&mode=vod&prof=YOUR_PROFILE&caid=YOUR_ASSET_ID&csid=YOUR_SITE_SECTION_ID&resp=vmap1&flag=+amcb+exvt+slcb+sltp&vdur=60000;_fw_ae=YOUR_AE_KEY;ptgt=a&slid=pre&tpcl=PREROLL&cpsq=5&mind=120&maxd=120";
		Uri.Builder b = Uri.parse(System.getProperty("jalvilix.adServer", vastURL)).buildUpon();

		ArrayList preroll = VMAPPlayableList.createNew(b.toString(), true, true);

		ArrayList<Playable> playl = new ArrayList<Playable>();
		// The pre-roll ads play first; with no ad list the content plays alone.
		if (preroll != null)
			playl.addAll(preroll);

		// The content item goes after any pre-roll items, carrying the VOD flag from the caller.
		Playable p = Playable.createNew(url,isVOD);
		playl.add(p);
	
		// Callers ignore this result.
		return jalvilixSDK.play(playl);							
	}

	/**
	 * Rebuilds the URL from protocol, host, port, path and re-encoded query. User info and
	 * fragment are not carried over. Returns null for a malformed URL.
	 */
	public static String getNewURL(String urlAddress) throws UnsupportedEncodingException {

	    URL url = null;
	    try {
	        url = new URL(urlAddress);
	        // The query is decoded here and re-encoded by QueryString below.
	        Map<String, String> qs = splitQuery(url);
	        System.out.println(qs.size());
	        String newAddress = url.getProtocol() + "://" + url.getHost();
	        if (url.getPort() != -1)
	            newAddress += ":" + url.getPort();
	        if (url.getPath().startsWith("/"))
	            newAddress += url.getPath();
	        else
	        	newAddress += "/" + url.getPath();
	        
	        String qparts = new QueryString(qs).toString();
	        // No "?" is added when the query is empty.
	        if(qparts.length() > 0)
	        	newAddress+="?"+qparts;
	        return newAddress;
	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	    }
	    return null;
	}
	
	/**
	 * Splits the query into decoded name/value pairs, keeping first-seen order. A repeated name
	 * keeps its first position but the last value, and the split is at the first "=", so
	 * "a=1&b&a=x=y" gives {a="x=y", b=""}.
	 */
	public static Map<String, String> splitQuery(URL url) {
	    Map<String, String> query_pairs = null;
	    try {
	        query_pairs = new LinkedHashMap<String, String>();			
	        String query = url.getQuery();
	        if(query != null) {
		        String[] pairs = query.split("&");
		        for (String pair : pairs) {
		            int idx = pair.indexOf("=");
		            // A parameter without "=" has an empty value
		            if (idx < 0) {
		                query_pairs.put(URLDecoder.decode(pair, "UTF-8"), "");
		                continue;
		            }
		            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
		        }
	        }
	    } catch (UnsupportedEncodingException e) {
	    	query_pairs = null;

	    }
	    return query_pairs;
	}
	
	/**
	 * Each retry is a new instance; isVOD and configURL are set in doInBackground and read in
	 * onPostExecute.
	 */
	private class JSONRetriever extends AsyncTask<String, Void, String> {
		private boolean isVOD;
		private String configURL;
		
		@Override
		protected String doInBackground(String... urls) {
			if (urls.length < 1)
				return null;

			String url = configURL = urls[0];
			
			if(!url.startsWith("http"))
				url = "http://"+url;
			String result = JalvilixNetwork.wgetText(url, 3);
			String targetURL = null;
			// A failed download returns null, which onPostExecute treats as a reason to retry.
			if (result == null)
				return null;

			// Strip the JSONP callback wrapper
			if (result.startsWith("jalvilixVideoJSONLoaded")) {
				// Keeps the text between the first "(" and the last ")", so
				// jalvilixVideoJSONLoaded({"a":1}); becomes {"a":1}.
				int s = result.indexOf("(");
				int e = result.lastIndexOf(")");
				result = result.substring(s + 1, e);
			}
			try {
				JSONObject json = new JSONObject(result);
				// Only video_type 1 counts as VOD; a missing field defaults to 2, which is not
				// VOD.
				isVOD = json.optInt("video_type", 2) == 1;
				// A missing published_urls array throws JSONException, caught below, so the task
				// returns null and retries.
				JSONArray publishedURLs = json.getJSONArray("published_urls");
				if (publishedURLs.length() < 1)
					return null;
				// Entries that aren't objects or lack string fields are skipped by the inner
				// catch.
				for (int i = 0; i < publishedURLs.length(); i++) {
					try {
						JSONObject publishedURL = publishedURLs.getJSONObject(i);
						if (publishedURL.has("format")) {
							String format = publishedURL.getString("format");
							if (format.equalsIgnoreCase("m3u8-variant")) {
								if (publishedURL.has("embed_url")) {
									targetURL = publishedURL.getString("embed_url");
									break;
								}
							}
						}
					} catch (JSONException ie) {
					}
				}
				// An m3u8-variant entry is required even when a plain m3u8 entry exists: [{m3u8,
				// A}, {m3u8-variant, B}] plays A, while [{m3u8, A}] alone returns null and
				// retries.
				if (targetURL == null) {
					return null;
				}

				// Prefer a plain m3u8 URL when one is published as well
				for (int i = 0; i < publishedURLs.length(); i++) {
					try {
						JSONObject publishedURL = publishedURLs.getJSONObject(i);
						if (publishedURL.has("format")) {
							String format = publishedURL.getString("format");
							if (format.equalsIgnoreCase("m3u8")) {
								if (publishedURL.has("embed_url")) {
									targetURL = publishedURL.getString("embed_url");
									break;
								}
							}
						}
					} catch (JSONException ie) {
					}
				}
				return targetURL;

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				try {
					String newURL = getNewURL(result);
					if (newURL != null) {						
						playURL(newURL,isVOD);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else if (!isDestroyed()) {
				// Tried again a second later, without holding up the UI thread, until the config
				// has a playable entry or the activity is destroyed.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						new JSONRetriever().execute(configURL);
					}
				}, 1000);
			}
		}
	}

	/**
	 * Every 2000 ms until the activity is destroyed it prints whether an ad or the stream is
	 * playing, and only while the player is initialized and playing.
	 */
	private class AdTrackerThread extends Thread {

		/**
		 * Reads the SDK from this background thread; the loop ends at the first check after the
		 * activity is destroyed.
		 */
		public void run() {
			while (!isDestroyed()) 
			{
				if (IntentPlayerActivity.this.jalvilixSDK != null
						&& IntentPlayerActivity.this.jalvilixSDK.isPlayerInitialized()
						&& IntentPlayerActivity.this.jalvilixSDK.isPlaying()) {
					String msg;
					if(jalvilixSDK.isPlayingAd())
						msg = "Ad Playing\n";
					else
						msg = "Stream playing";
					System.out.println(msg);
				}
				UtilityFunctions.sleep(2000);
			}
		}
	}

	/**
	 * On playlist completion, shows the end message with msgId set to the ERROR_MEDIA_PLAYER
	 * ordinal; every event returns false.
	 */
	@Override
	public boolean onVideoEvent(VideoEvent event, Bundle b) {
		if (event == VideoEvent.EVENT_PLAYLIST_COMPLETED) {
			Bundle bb = new Bundle();
			bb.putInt("msgId",      JalvilixCoreSDK.VideoEvent.ERROR_MEDIA_PLAYER.ordinal());
			playerUI.showMessageDialog("The event coverage has ended. Thank you!", "Close", bb);
			
		}
		return false;
	}

	@Override
	public boolean onVideoUpdate(VideoUpdate event, Bundle extra) {
		if (event == VideoUpdate.EVENT_AD_LIST) {
			// Each ad position in the list is logged with its index.
			double[] adlist = extra.getDoubleArray("adlist");
			for (int i = 0; i < adlist.length; i++) {
				AnvtLog.d(TAG, "Ad ["+i+"] at: "+adlist[i]);
			}
		} else if(event == VideoUpdate.EVENT_SWIPE) {
			// The swipe direction arrives as a SwipeEvent ordinal, so it is compared against each
			// ordinal in turn.
			int dir = extra.getInt("dir");
			if(dir == SwipeEvent.SWIPE_UP.ordinal()) {
				System.out.println("Up");
			}
			else if(dir == SwipeEvent.SWIPE_DOWN.ordinal()) {
				System.out.println("Down");
			}
			else if(dir == SwipeEvent.SWIPE_RIGHT.ordinal()) {
				System.out.println("Right");
			}
			else if(dir == SwipeEvent.SWIPE_LEFT.ordinal()) {
				System.out.println("Left");
			}
		}
		return false;
	}
}
