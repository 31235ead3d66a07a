/*
 * Runs a loopback HTTP server that sits between the video player and a remote HLS origin. The
 * player gets a rewritten URL pointing here. Manifest requests are fetched, narrowed to one
 * variant when the playlist is a master, and handed to the single current ProxySession, which
 * produces the playlist actually served. Segment requests are answered from that session's cache
 * or by direct download, and their bytes are scanned for in-stream metadata. Stream and ad state
 * reach the app as Bundle events through VideoPlayer. The static SessionHolder keeps one session
 * keyed by an increasing integer id: requests with an older id are refused and a newer id replaces
 * the session.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.jalvilix.androidsdk.JalvilixCoreSDK;
import com.jalvilix.androidsdk.DebugMode;
import com.jalvilix.androidsdk.Constants.MetaKey;
import com.jalvilix.androidsdk.Constants.PlaybackKeys;
import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.NanoHTTPD;
import com.jalvilix.androidsdk.util.UtilityFunctions;
import com.jalvilix.androidsdk.util.m3u8.M3U8MasterManifest;
import com.jalvilix.androidsdk.util.m3u8.M3U8MpegTS;
import com.jalvilix.androidsdk.util.m3u8.ProxySession;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NanoHTTPD subclass whose serve entry point routes each request by its request-type parameter,
 * and which receives TS metadata callbacks from its own tsParser while segments are served.
 */
public class ProxyServer extends NanoHTTPD implements M3U8MpegTS.MetadataCallback {

    /**
     * Gates the per-request parameter dump in serve and the extra diagnostic network calls in the
     * handlers.
     */
    private boolean debugEnabled = false;
    private static final String TAG = "ProxyServer";
    /**
     * Static, so every constructed instance overwrites it and getPort reports the last bound port;
     * it is -1 until the first instance is built.
     */
    private static int port = -1;    // Port of the local proxy.
    /**
     * Target in bits per second, passed to the master manifest's getIndex when a variant is
     * chosen; setTargetBitrate changes it for later master parses only.
     */
    private int targetBitrate;
    // Manifest requests are served on separate connection threads, so these two are synchronized.
    private Map masterCache;
    /**
     * Maps a VOD play URL to the session that already parsed its full manifest, so the manifest is
     * fetched and parsed once; it is cleared before each insert.
     */
    private Map vodSessionCache;
    /**
     * Maps a VAST meta URL to its parsed JSON array; it is not synchronized and clearCaches does
     * not empty it, so entries last for the server's lifetime.
     */
    private HashMap vastCache;
    /**
     * Last announced ad id; EVENT_INCOMING_VAST_AD is sent only when a different id arrives
     * (compared case-insensitively).
     */
    private String currentAdId;
    /**
     * Last dispatched ad session id, shared by the live and VOD paths, so each new id is announced
     * once.
     */
    private String adSessionId;
    /**
     * Held weakly so the server does not keep the Context alive; it is read only when segments are
     * saved, and get() may then return null.
     */
    private WeakReference<Context> contextRef;
    /**
     * One parser shared by all segment requests; it reports metadata back through newMetadata and
     * newMetadata608 on this object.
     */
    private M3U8MpegTS tsParser;
    private boolean saveSegments = false;

    // Resolved ad data keys, by key reference.
    private static HashMap keyCache;
    /**
     * Set only by the one-argument constructor; it is passed to every new ProxySession and stays
     * null when the explicit-port constructor is used.
     */
    private File cacheDir;


    /**
     * Binds the port through NanoHTTPD, initializes the caches, and calls start() last, so
     * requests can arrive as soon as the constructor finishes.
     */
    protected ProxyServer(Context context, int port) throws IOException {
        super(port);
        keyCache = new HashMap<String, String>();
        contextRef = new WeakReference<>(context);
        // Writes the static field, which is why getPort reflects the most recently created server.
        this.port = port;
        vastCache = new HashMap<String, JSONArray>();
        masterCache = Collections.synchronizedMap(new HashMap<String, String>());
        vodSessionCache = Collections.synchronizedMap(new HashMap<String, ProxySession>());
        targetBitrate = 1240000;
        tsParser = new M3U8MpegTS();

        // Forces both debug switches off unless DebugMode is enabled.
        if (!DebugMode.isEnabled()){
            debugEnabled = false;
            saveSegments = false;
        }
        start();
    }
    protected ProxyServer(Context context) throws IOException {
        // Picks a port in 10000..11999: Math.random() returns a value in [0,1), times 2000
        // truncates to 0..1999, and 10000 is added; for example, 0.5 gives 11000.
        this(context, (int) (Math.random() * 2000 )+ 10000);
        cacheDir = context.getCacheDir();
    }
    /**
     * Wraps an origin URL as a manifest request to this server, URL-encoding the original as the
     * play-URL parameter. The result carries no session id, and serve answers any request lacking
     * one with an error.
     */
    protected String buildProxyUrl(String origUrl) {
        if (isClosed()) {AnvtLog.e(TAG, getClass() + " is called after being closed.");}
        String playURL;
        try {
            playURL = "http://127.0.0.1:" + port +
                    "/indx.m3u8?"+
                    PlaybackKeys.requestType.key() + "=" + PlaybackKeys.manifest.key() + "&" +
                    PlaybackKeys.playURL.key() + "=" + URLEncoder.encode(origUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so the null result is not expected in practice.
            e.printStackTrace();
            playURL = null;
        }

        return playURL;
    }
    /**
     * This function will serve every inbound content (m3u8 manifest and TS content).
     */
    @Override
    public Response serve(IHTTPSession session) {
        Response resp = null;
        if (isClosed()) {
            // drop all the inbound request just before proxy is closing.
            AnvtLog.e(TAG, this.getClass() + " is called after being closed.");
            resp = errorResponse("Server closed");
        }
        else {
            // This parameter map is later mutated by handleManifest, which uses it to pass the
            // chosen URL and fetched playlist text to the next handler.
            Map<String, String> parms = session.getParms();
            Set<String> strings = parms.keySet();
            if (debugEnabled) {
                String keysDump = "";
                for (String key : strings) {
                    String val = parms.get(key);
                    keysDump += " {" + key + " -> " + val + "} ";
                }

                Log.d(TAG, "Got Request, " + session.getUri() + " params: " + keysDump);
            }
            int sid;
            try {
                // parseInt(null) also throws NumberFormatException, so a missing id and a
                // malformed id both end in the error response.
                sid = Integer.parseInt(parms.get(PlaybackKeys.sessionID.key()));
            } catch (NumberFormatException e) {
                return errorResponse("No session id, " + PlaybackKeys.sessionID.key());
            }

            // Returns null for an id older than the current session; a newer id closes the current
            // session and creates a fresh one.
            ProxySession psession = SessionHolder.openSession(sid, cacheDir);
            // A session closed after a stream restart is still returned for its own id, so this
            // check makes such requests fail until a newer id arrives.
            if (psession != null && !psession.isClosed()) {
                String requestTypeStr = parms.get(PlaybackKeys.requestType.key());
                if (requestTypeStr == null) {
                    return errorResponse("Required field missing" + PlaybackKeys.requestType.key());
                } else if (requestTypeStr.equalsIgnoreCase(PlaybackKeys.segment.key())) {
                    // It's segment fetching request
                    return handleSegmentRequest(parms, psession);
                } else if (requestTypeStr.equalsIgnoreCase(PlaybackKeys.manifest.key())) {
                    // It's m3u8 request
                    return handleManifest(parms, psession);
                } else {
                    return errorResponse("Unknown request type" + requestTypeStr);
                }
            } else {
                return errorResponse("Unable to get psession. Closed?");
            }

        }
        return resp;
    }

    /**
     * Resolves the requested URL to a media playlist. The text comes from masterCache or the
     * network. Only the first 4000 characters are used to classify it as master or media. A master
     * yields a variant URL chosen by target bitrate, while a media playlist's text is passed along
     * so it is not fetched again. The isVod parameter then selects the VOD or live handler.
     */
    private Response handleManifest(Map<String, String> parms, ProxySession psession) {
        String origManifestURLStr = parms.get(PlaybackKeys.playURL.key());
        Boolean isVOD;
        if (origManifestURLStr == null) {
            return errorResponse(PlaybackKeys.playURL.key());
        } else {
            boolean isCached = false;
            // Only master playlists are ever stored here, so media playlists are fetched on every
            // request.
            String cachedContent = (String) masterCache.get(origManifestURLStr);
            if (cachedContent == null) {
                isCached = false;
                // Fetch the master m3u8 here so that we can decide if we need to get different variant
                cachedContent = JalvilixNetwork.wgetText(origManifestURLStr, 1, 20000, 20000);
            } else {
                isCached = true;
                AnvtLog.d(TAG, "Serving master m3u8 from cache");
            }


            if (cachedContent == null) {
                return errorResponse("Unable to fetch m3u8 string from " + origManifestURLStr);
            }
            boolean isMaster;
            try {
                // isMasterPlaylist throws for text that has neither a stream-inf tag nor a segment
                // tag; that becomes an error response here.
                isMaster = isMasterPlaylist(cachedContent.substring(0, Math.min(cachedContent.length(), 4000)));
            } catch (RuntimeException e) {
                return errorResponse("Invalid request: Bad request:\nError Message: " + e.getMessage() +
                        "\nResponse: " + origManifestURLStr);
            }
            if (isMaster) {
                // Master playlist
                if (!isCached) {
                    // Clearing first keeps only the newest master, so switching streams cannot
                    // grow the cache.
                    masterCache.clear();
                    masterCache.put(origManifestURLStr, cachedContent);
                }
                String selectURL = selectVariantUrl(cachedContent,
                        UtilityFunctions.getURLParent(origManifestURLStr));
                if (selectURL == null) {
                    return errorResponse("Bad master m3u8");
                }
                // The selected variant replaces the play URL, and no playlist text is attached, so
                // the next handler fetches the variant itself.
                parms.put(PlaybackKeys.playURL.key(), selectURL);
            } else {
                // Media playlist
                parms.put(PlaybackKeys.playURL.key(), origManifestURLStr);
                // The media text is attached so handleBlockRequest or handleVodManifest can skip a
                // second download.
                parms.put(PlaybackKeys.m3u8.key(), cachedContent);
            }
            // VOD and live streams are handled separately
            isVOD = (Boolean.parseBoolean(parms.get(MetaKey.isVod.key())));
            if (isVOD) {
                return handleVodManifest(parms, psession);
            } else {
                return handleBlockRequest(parms, psession);
            }
        }
    }

    /**
     * Downloads into a new file in the default temp directory. On a failed download the file is
     * deleted but its File object is still returned; the caller's exists() check then turns that
     * into an error response. Null is returned only when the temp file cannot be created.
     */
    private static File downloadSegmentWithoutCache(int seqNum, String origSegURLStr) {
        AnvtLog.d(TAG, "Segment " + seqNum + " is to be downloaded without cache.");
        File tmpFile;
        try {
            tmpFile = File.createTempFile("seg", "mpeg.ts");
        } catch (IOException e) {
            AnvtLog.d(TAG, "Unable to create tmp file.");
            return null;
        }
        if (!JalvilixNetwork.wgetDataToFile(origSegURLStr, tmpFile)) {
            tmpFile.delete();
        }
        return tmpFile;
    }

    /**
     * Returns a file named after the sequence number inside a segments4 directory under the app's
     * external files directory. mkdir also reports false when the directory already exists, and
     * createNewFile leaves an existing file in place. The output is only written to System.out.
     */
    public static File createSegmentFile(Context context, int seqNum) {
        File segmentFile = null;
        System.out.println("Ext dir writable: " + isExternalStorageMounted());
        File file = new File(context.getExternalFilesDir(null) + "/segments4/");
        if(file.mkdir()){
            System.out.println("Dir created. " + file );
        } else {
            System.out.println("Dir failed. " + file );
        }
        segmentFile = new File(file, "segment" +  seqNum);
        try {
            segmentFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("Ext file writable: " + segmentFile.canWrite());
        return segmentFile;
    }

    /**
     * Appends an encrypted, time limited auth token to the given URL.
     */
    private static String updateM3U8URL(String url, int validitySec) {
        if (url == null) {
            AnvtLog.e("updateM3U8URL", "URL is null. Unable to update");
            return null;
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            AnvtLog.e("updateM3U8URL", "Unable to find md5 algorithm");
            // Without MD5 the URL is returned unchanged; a null encryption result likewise leaves
            // it unchanged.
            return url;
        }
        String urlHash = new String(md.digest(url.getBytes()));
        // Expiry time, URL hash and separator, padded to the cipher block size
        String token = (new Date().getTime() / 1000L + validitySec + 126L) + urlHash + '~';
        // Pads to the next multiple of 16. A 45-character token gets 16 - 45 % 16 = 3 characters
        // and becomes 48. A token already at 32 gets a full 16, giving 48.
        String paddedToken = token + UtilityFunctions.getRandomString(16 - token.length() % 16);
        if (paddedToken.length() % 16 != 0) {
            System.out.println("Error in padding. ");
        }
        byte[] encrypted = UtilityFunctions.encryptData(paddedToken.getBytes(), "REPLACE_WITH_KEY");
        if (encrypted != null) {
            String authParam = new String(Base64.encode(encrypted, Base64.DEFAULT));
            // Uses '&' when the URL already has a query and '?' otherwise.
            if (url.indexOf("?") >= 0) {
                url += "&X-Jalvilix-Adst-Auth=" + authParam;
            } else {
                url += "?X-Jalvilix-Adst-Auth=" + authParam;
            }
        }
        return url;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or absent storage reports false.
     */
    public static boolean isExternalStorageMounted(){
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)){
            return true;
        }

        return false;
    }

    /**
     * Serves one TS segment. For live content it first sends the seconds remaining before the next
     * ad, then tries the session's cache. On a miss it probes the origin; for live content a
     * missing segment may trigger a stream restart, otherwise the segment is downloaded directly.
     * The bytes are read into memory, scanned by tsParser, and returned as video/MP2T.
     */
    private Response handleSegmentRequest(Map<String, String> parms, ProxySession psession) {
        int seqNum;
        if (!psession.isReady()) {
            return errorResponse("session closed.");
        } else {
            seqNum = Integer.parseInt(parms.get(PlaybackKeys.segmentID.key()));
            if (debugEnabled) {
                JalvilixNetwork.wpostString("http://203.0.113.10/dev/debugTest/index3.php" +
                        "?ls=" + seqNum, psession.toString());
            }
        }
        Response retVal = null;
        boolean isVOD = Boolean.parseBoolean(parms.get(MetaKey.isVod.key()));
        Bundle bundle = null;
        File segFile;

        // Holding the session's monitor serializes segment lookups across connection threads;
        // getSegment may block, and other segment requests for this session wait meanwhile.
        synchronized (psession) {
            // The countdown is only meaningful for live content that is currently in a non-ad
            // block.
            if (!isVOD && !psession.isAd()) {
                bundle = new Bundle();
                double secLeft = -1.0D;
                if (psession.hasMoreBlocks()) {
                    // When no further blocks are expected, Double.MAX_VALUE is sent to mean that
                    // no ad is coming.
                    secLeft = psession.calcDurAfterID(seqNum);
                } else {
                    // set to max
                    secLeft = Double.MAX_VALUE;
                }
                bundle.putDouble(MetaKey.secondsToNextAd.key(), secLeft);
            }

            // this is a Blocking call, uses cached stuff
            segFile = psession.getSegment(seqNum); // could return null
        }

        // Dispatched after the lock is released, so listeners never run while the session is held.
        if (bundle != null) VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_NEXT_AD, bundle);

        String origSegURLStr = parms.get(PlaybackKeys.origURL.key());

        // A cached file counts as a hit only if it exists and is non-empty.
        if (segFile != null && segFile.exists() && segFile.length() != 0) {
            AnvtLog.d(TAG, "Passing Segment " + seqNum + " from cache.");
        } else {
            /* If session is not vod and  head response is not 200, we know the sequence will
            * break, therefore we are going to reset the connections. */
            Integer headResp = JalvilixNetwork.getHead(origSegURLStr);

            // For live content, a 403, 404 or -1 answer probes up to three following segments. The
            // first one answering 200 closes the session and asks the player to restart there. For
            // example, if segment 50 is missing and 51 fails but 52 answers 200, playback restarts
            // at 52.
            if ((headResp == 403 || headResp == 404 || headResp == -1) && !isVOD) {

                for (int i = 1; i < 4; i++) {
                    String tmpURL = psession.getSegmentURL(seqNum + i);
                    if (tmpURL != null && JalvilixNetwork.getHead(tmpURL) == 200) {
                        // After closing, serve rejects further requests with this session id, so
                        // only a restarted stream with a newer id is served.
                        psession.closeProxySession();
                        Bundle data = new Bundle();
                        data.putInt(PlaybackKeys.startSegment.toString(), seqNum + i);

                        VideoPlayer.dispatchEvent(JalvilixCoreSDK.VideoEvent.EVENT_RESTART_STREAM, data);
                        AnvtLog.e(TAG, "We have detected missing segment. Restarting from seg:" + (seqNum + i));
                        return errorResponse("Error failure");
                    }
                }
            }

            // Also reached for VOD, and for live content when none of the next three segments
            // answered 200.
            AnvtLog.d(TAG, "Passing Segment " + seqNum + " using direct download.");
            segFile = downloadSegmentWithoutCache(seqNum, origSegURLStr);
        }

        if (segFile != null && segFile.exists()) {
            if (debugEnabled) {
                String str = JalvilixNetwork.wgetText("http://203.0.113.10/dev/debugTest/a", 1);
                if (str != null && str.startsWith("0")) {
                    return errorResponse("Error failure");
                }
            }

            // Read segment to ByteArray and delete the file. We don't need file anymore
            boolean deliveryStatus = true;

            // The buffer is sized to the whole file, so the file's length must fit in an int.
            byte[] dataArray = new byte[(int) segFile.length()];
            DataInputStream dis = null;
            int byteRead = 0;
            try {
                dis = new DataInputStream(new FileInputStream(segFile));
                // A single read call is used; fewer bytes than the file length marks delivery as
                // failed and keeps the file on disk.
                byteRead = dis.read(dataArray);
                if (byteRead != segFile.length()) {
                    AnvtLog.e(TAG, "Unable to read a file into buffer.");
                    deliveryStatus = false;
                } else {
                    //Delete the file, we don't need it anymore.
                    segFile.delete();
                }
                // TS handling starts from here.
                tsParser.parseTSPacket(dataArray, byteRead, this);

                // Keeps a copy of each served segment in external storage; write failures land in
                // the IOException handler and fail the delivery.
                if (saveSegments) {
                    File segment = createSegmentFile(contextRef.get(), seqNum);
                    if (segment.canWrite()) {
                        FileOutputStream fos = new FileOutputStream(segment);
                        fos.write(dataArray);
                        fos.close();
                        System.out.println("Writing segment to: " + segment.getAbsolutePath());
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                deliveryStatus = false;
            } catch (IOException e) {
                e.printStackTrace();
                deliveryStatus = false;
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The response streams from the in-memory array, because the source file may already
            // be deleted.
            if (deliveryStatus) {
                ByteArrayInputStream bain = new ByteArrayInputStream(dataArray);
                retVal = new Response(Response.Status.OK, "video/MP2T", bain);
            } else {
                return errorResponse("Unable to handle byte array");
            }
        } else {
            return errorResponse("Unable to pass the content to file: " + (segFile == null ? null : segFile.getName()) + " " +
            " not passing");
        }
        return retVal;
    }

    /**
     * Synchronized on the server, so only one live playlist request is processed at a time. It
     * requires a block id and optionally a start segment, and feeds the playlist to the session.
     * It then announces more blocks, entry into an ad or content period, and a changed ad session
     * id, and serves the session's rendered playlist.
     */
    private synchronized Response handleBlockRequest(Map<String, String> parms, ProxySession psession) {
        if (psession == null) {
            AnvtLog.e(TAG, "Session null closing");
            System.exit(0);
        }
        int blockID = -1;
        int startFromSegment = -1;
        // If Request type is Manifest, then retrieve manifest, give it to psession for parsing
        try {
            blockID = Integer.parseInt(parms.get(PlaybackKeys.blockID.key()));
        } catch (NumberFormatException e) {
            return errorResponse("No block ID?");
        }
        try {
            // A missing or malformed start segment leaves -1.
            startFromSegment = Integer.parseInt(parms.get(PlaybackKeys.startSegment.key()));
        } catch (NumberFormatException e) {

        }

        String manifestURLStr = parms.get(PlaybackKeys.playURL.key());
        // The parent is taken before the cache-busting parameter is added, so relative segment
        // URIs resolve against the original location.
        String parentURL = UtilityFunctions.getURLParent(manifestURLStr);
        try {
            // Appends t=<current millis> to defeat caches: "?t=" when the URL has no query and
            // "&t=" when it already has one.
            if (new URL(manifestURLStr).getQuery() == null) {
                manifestURLStr += "?t=" + System.currentTimeMillis();
            } else
                manifestURLStr += "&t=" + System.currentTimeMillis();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return errorResponse("Malformed playURL");
        }

        String manifestString = null;


        // Text attached by handleManifest for a media playlist is reused; after a master, the
        // variant URL is fetched here with retries.
        if ((manifestString = parms.get(PlaybackKeys.m3u8.key())) == null) {
            manifestString = fetchManifestWithRetry(manifestURLStr);
        }

        if (manifestString == null) {
            AnvtLog.e(TAG, "Unable to fetch m3u8???");
            return errorResponse("Unable to get m3u8 manifest!!!");
        }

        // The session turns the raw playlist into its own block-based state; whether it can be
        // served is known only through isReady().
        psession.parseM3U8String(manifestString, blockID, startFromSegment, parentURL);

        if (!psession.isReady()) {
            AnvtLog.e(TAG, "New m3u8 is not ready to be served yet!");
            manifestString = null;
        }
        if (!psession.isReady()) return errorResponse("Unable to get m3u8 manifest!!!");

        if (debugEnabled) {
            JalvilixNetwork.wpostString("http://203.0.113.10/dev/debugTest/index.php",
                    manifestString);
        }

        if (psession.hasMoreBlocks()) {
            // Inform Stream for the block request
            Bundle bundle = new Bundle();
            bundle.putInt(PlaybackKeys.blockID.key(), blockID);
            VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_STREAM_HAS_MORE_BLOCKS, bundle);
        }

        // Events fire only on block transitions. For an ad block, the encrypted ad cue is decoded,
        // and -1 ads tells handleAdInfo to count the ads from the VAST list.
        if (psession.isNewBlock()) {
            if (psession.isAd()) {
                // Inform that Stream is going into ad period
                VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_AD_PERIOD, null);
                // Inform that the Stream is in ad period
                JSONObject adInfo = decodeAdInfo(psession.getSecAdInfo());
                if (adInfo != null)
                    handleAdInfo(adInfo, psession.getAdSeqNum(), -1);
            } else {
                Bundle bundle = new Bundle();
                VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_INCOMING_VIDEO_PERIOD, bundle);
            }
        }

        String adSessionID = psession.getAdSessionID();
        // Announced only when the id differs case-insensitively from the last one sent.
        if (adSessionID != null && (adSessionId == null ||
                !adSessionId.equalsIgnoreCase(adSessionID))) {
            adSessionId = adSessionID;

            Bundle b = new Bundle();
            b.putString("adSessionID", adSessionID);
            VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_AD_SESSION_ID, b);
        }
        if (debugEnabled) JalvilixNetwork.wpostString(
                "http://203.0.113.10/dev/debugTest/index2.php", psession.toString());
        // The served playlist is the session's rendering, not the fetched text.
        return new Response(Response.Status.OK, "application/vnd.apple.mpegurl", psession.toString());
    }


    /**
     * Parses the master manifest, announces the available bitrates and returns the URL of the
     * variant chosen for the target bitrate, or {@code null} if the manifest can't be parsed.
     */
    private String selectVariantUrl(String cachedContent, String rootURL) {
        if (cachedContent == null) return null;

        // The bitrate list is dispatched on every successful parse, including parses of cached
        // masters.
        M3U8MasterManifest masterManifest = new M3U8MasterManifest(rootURL);
        if (masterManifest.parseM3U8(cachedContent)) {
            int[] bitrates = masterManifest.getBitrates();
            Bundle b = new Bundle();
            b.putIntArray("bitrates", bitrates);
            // Inform Player for the new bitrates available
            VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_BITRATES_AVAILABLE, b);

            return masterManifest.getIndex(this.targetBitrate).getURL();
        } else return null;
    }

    /**
     * Requires "keyref" and "data" in the cue. The hex key comes from keyCache or from a
     * SYNC_REQUIRED event, and the data is decrypted into a JSON object. Any missing field,
     * unresolved key, failed decryption or invalid JSON returns null.
     */
    private JSONObject decodeAdInfo(JSONObject adJSON) {
        if (adJSON == null) return null;
        String keyRef = null;
        String adData = null;

        try {
            keyRef = adJSON.getString("keyref");
            adData = adJSON.getString("data");
        } catch (JSONException e) {
            AnvtLog.e(TAG, "Keyref not found. ");
            return null;
        }

        String keyHex = (String) keyCache.get(keyRef);

        if (keyHex == null) {
            Bundle b = new Bundle();
            b.putString("keyref", keyRef);
            b.putBoolean("resolved", false);

            // The listener must answer synchronously by setting "resolved" and "key" in this same
            // bundle before dispatchEvent returns; the bundle is read right afterwards.
            VideoPlayer.dispatchEvent(JalvilixCoreSDK.VideoEvent.SYNC_REQUIRED, b);

            if (!b.getBoolean("resolved")) {
                AnvtLog.e(TAG, "Unable to resolve key");
                return null;
            } else {
                keyHex = b.getString("key");
                if (keyHex == null) {
                    AnvtLog.e(TAG, "Unable to resolve key-2");
                    return null;
                } else {
                    // We have the key. Store it in cache.
                    keyCache.put(keyRef, keyHex);
                }
            }

        }
        // Will be executed regardless.
        String adInfoString = UtilityFunctions.decryptCue(keyHex, adData);
        if (adInfoString == null) {
            AnvtLog.e(TAG, "Unable to decode data");
            return null;
        }

        JSONObject adInfo = null;
        try {
            adInfo = new JSONObject(adInfoString);
        } catch (JSONException e) {
            AnvtLog.e(TAG, "Unable to create decoded json.");
            return null;
        }
        return adInfo;
    }

    /**
     * Turns a decoded ad cue into player events. It fetches or reuses the VAST meta list for the
     * cue's URL and forwards its tracking entries. It picks the list element for the cue's 1-based
     * sequence and adds duration, pod duration and sequence to it. It then dispatches the
     * incoming-ad, pod and ad events. Any JSON error is logged instead of dispatching.
     */
    private void handleAdInfo(JSONObject adInfo, int seqNum, int numAds) {
        if (adInfo == null) return;
        int adSQ = -1;
        int adDur = -1;
        // Stays -1 when the cue has no pod_duration.
        int podDur = -1;
        JSONObject targetVastJSON = null;
        String errorMsg = null;
        // Set when the vast info is fetched rather than taken from the cache
        boolean podExists = false;
        if (adInfo != null) {
            try {
                String vastURLStr = adInfo.getString("vast_meta_url");
                adSQ = adInfo.getInt("sequence");
                adDur = adInfo.getInt("duration");
                if (adInfo.has("pod_duration")) {
                    podDur = adInfo.getInt("pod_duration");
                }

                AnvtLog.e(TAG, "Ad info= dur:" + adDur + " /seq:" + adSQ + "/podDur:" +
                        podDur + " \t" + adInfo);
                if (vastURLStr != null) {
                    AnvtLog.i(TAG, "Vast URL: " + vastURLStr);
                    JSONArray jsonArray = (JSONArray) vastCache.get(vastURLStr);
                    if (jsonArray == null) {
                        // there is no vast_meta in cache
                        podExists = true;
                        String fetchResp = JalvilixNetwork.wgetText(vastURLStr, 3);
                        if (fetchResp != null) {
                            jsonArray = new JSONArray(fetchResp);
                            vastCache.put(vastURLStr, jsonArray);
                        } else {
                            errorMsg = "Unable to fetch vast info from " + vastURLStr;
                        }
                    }
                    if (jsonArray != null) {
                        jsonArray = (JSONArray) vastCache.get(vastURLStr);
                        if (numAds == -1) {
                            // With -1 passed in (the live path), the count is one less than the
                            // list length; the VOD path passes the session's total instead.
                            numAds = jsonArray.length() - 1;
                        }
                        JSONArray trackingArr = null;
                        try {
                            // Only the first vast_meta element with a tracking array is used; each
                            // tracking entry becomes its own EVENT_SMART_XML event.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obje = jsonArray.getJSONObject(i);
                                if (obje.has("type") &&
                                        obje.getString("type").equalsIgnoreCase("vast_meta")) {
                                    if (obje.has("tracking")) {
                                        try {
                                            AnvtLog.i(TAG, "RAW URL: " + obje.getString("raw_url"));
                                            AnvtLog.i(TAG, "URL: " + obje.getString("url"));
                                        } catch (JSONException e) {
                                            AnvtLog.i(TAG, "Unable to parse RAW URL and URL : " + e.getMessage());
                                        }
                                        trackingArr = obje.getJSONArray("tracking");
                                        break;
                                    }
                                }
                            }
                            if (trackingArr != null)
                                for (int i = 0; i < trackingArr.length(); i++) {
                                    JSONObject obje = trackingArr.getJSONObject(i);
                                    Bundle b = new Bundle();
                                    b.putString("type", obje.getString("type"));
                                    b.putString("url", obje.getString("url"));
                                    VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_SMART_XML, b);
                                }
                        } catch (JSONException e) {
                            AnvtLog.e(TAG, "SmartXML parsing has failed. Reason");
                        }

                        // Fails on an empty list before the sequence lookup
                        targetVastJSON = jsonArray.getJSONObject(jsonArray.length() - 1);
                        // The cue's sequence is 1-based: sequence 2 selects index 1. An index out
                        // of range throws JSONException, which becomes errorMsg, and no ad events
                        // are sent.
                        targetVastJSON = jsonArray.getJSONObject(adSQ - 1);
                        targetVastJSON.put("duration", adDur);
                        //Adding pod duration for the calculation
                        targetVastJSON.put("pod_duration", podDur);
                        targetVastJSON.put("seq", adSQ);
                    }
                } else {
                    errorMsg = "No vast url";
                }
            } catch (JSONException e) {
                errorMsg = e.getMessage();
            }
        }
        if (errorMsg == null) {
            if (targetVastJSON != null) {
                Bundle b = new Bundle();
                b.putString("vast", targetVastJSON.toString());
                //Breaking down stuff for VASTParser
                String adID = "";
                // If ad_id is absent, the exception is logged and adID stays "" and duration stays
                // 0.
                int duration = 0;
                try {
                    adID = targetVastJSON.getString("ad_id");
                    duration = targetVastJSON.getInt("duration");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AnvtLog.i(TAG, "New ad: " + duration + "/" + adID);
                b.putString("adid", adID);
                // Repeated cues for the same ad do not repeat the incoming-ad event, but EVENT_AD
                // below is sent every time.
                if (currentAdId == null ||
                        !currentAdId.equalsIgnoreCase(adID)) {
                    VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_INCOMING_VAST_AD, b);
                }
                currentAdId = adID;

                if (podExists) {
                    Bundle podBundle = new Bundle();
                    podBundle.putInt("podDur", podDur);
                    podBundle.putInt("numAds", numAds);
                    VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_AD_POD, podBundle);
                }


                // Adding companions into the vast bundle
                String companionStr = "[]";
                if(targetVastJSON.has("companions")){
                    try {
                        JSONArray companionArr  = targetVastJSON.getJSONArray("companions");
                        companionStr = companionArr.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Bundle adBundle = new Bundle();
                // Here "seq" is the session's ad sequence number passed in, while the VAST JSON
                // above carries the cue's sequence.
                adBundle.putInt("seq", seqNum);
                adBundle.putInt("dur", adDur);
                adBundle.putInt("podDur", podDur);
                adBundle.putInt("numAds", numAds);
                adBundle.putString("companions", companionStr);
                VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_AD, adBundle);


            }
        } else {
            AnvtLog.e(TAG, errorMsg);
        }
    }

    /**
     * Serves the VOD manifest of the requested block, or of the seek target when a proxy seek
     * is requested. The full manifest is fetched and parsed once per play URL.
     */
    private Response handleVodManifest(Map<String, String> parms, ProxySession psession) {
        // Keeps whichever VOD manifest text is served; it is replaced by the seek or next-block
        // rendering.
        String manifestStr = null;
        // Fetch request
        String origManifestURLStr = parms.get(PlaybackKeys.playURL.key());
        int blockID = 0;
        String adSessionID;
        String parentURL = UtilityFunctions.getURLParent(origManifestURLStr);

        // The cache only decides whether the full manifest still needs parsing; the psession
        // passed in is the one used afterwards either way.
        ProxySession tmpVODSess = (ProxySession) vodSessionCache.get(origManifestURLStr);
        psession.setIsVOD(true);
        if (tmpVODSess == null) {
            // Clearing first keeps only one VOD entry; stopStreaming clears it along with the
            // session.
            vodSessionCache.clear(); // clear the cache.

            if ((manifestStr = parms.get(PlaybackKeys.m3u8.key())) == null) {
                manifestStr = fetchManifestWithRetry(origManifestURLStr);
            }

            if (manifestStr == null) return errorResponse("Unable to get string");
            vodSessionCache.put(origManifestURLStr, psession);

            if (debugEnabled) {
                JalvilixNetwork.wpostString("http://203.0.113.10/dev/debugTest/index.php",
                        manifestStr);
            }
            // The whole manifest is parsed with no block or start segment, so the session can
            // report every ad position at once.
            psession.parseM3U8String(manifestStr, -1, -1, parentURL);
            double[] adlist = psession.getAdlist();
            Bundle bundle = new Bundle();
            bundle.putDoubleArray(MetaKey.adList.key(), adlist);
            VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_AD_LIST, bundle);
        }


        // start from beginning OR seek command
        if (Boolean.parseBoolean(parms.get(PlaybackKeys.proxySeek.key()))) {
            // this means there is seek request
            int segBlockID = 0;
            int toTs = 0;
            try {
                // If fromTs parses but toTs does not, toTs stays 0 while the block keeps its
                // parsed value; both default to 0.
                segBlockID = Integer.parseInt(parms.get(PlaybackKeys.fromTs.key()));
                toTs = Integer.parseInt(parms.get(PlaybackKeys.toTs.key()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            manifestStr = psession.proxySeek(segBlockID, toTs);
        } else {
            // Did it request with block ID?
            try {
                // A missing block id leaves 0.
                blockID = Integer.parseInt(parms.get(PlaybackKeys.blockID.key()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                AnvtLog.e(TAG, "Missing " + PlaybackKeys.blockID.key() + " in query?");
            }
            manifestStr = psession.playNextBlock(blockID);

        }


        if (psession.hasMoreBlocks()) {
            VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_VOD_HAS_MORE_BLOCKS, null);
        }
        if (psession.isAd()) {
            // Inform that Stream is going into ad period
            VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_AD_PERIOD, null);
            JSONObject adInfo = decodeAdInfo(psession.getSecAdInfo());
            // Inform that the Stream is in ad period
            if (adInfo != null) {
                handleAdInfo(adInfo, psession.getAdSeqNum(), psession.getNumTotalAds());
            }
        } else {
            Bundle bundle = new Bundle();
            VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_INCOMING_VIDEO_PERIOD, bundle);

            bundle = new Bundle();
            // Dispatch content duration
            int duration = (int)(psession.getContentDuration() * 1000);
            bundle.putInt(MetaKey.duration.key(), duration);
            VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_CONTENT_DURATION, bundle);


            bundle = new Bundle();
            // A negative first offset means no seek offset was measured, so the offset event is
            // skipped.
            if ((Long) psession.getSeekedTsOffset().f1 >= 0) {
                // Measured seek to block offset
                long blockOffsetTS = (Long) psession.getSeekedTsOffset().f1;
                // Measured seek to timestamp offset
                long timeStampOffset = (Long) psession.getSeekedTsOffset().f2;

                bundle.putLong("tsOffsetUpToBlock", blockOffsetTS);
                bundle.putLong("tsOffsetInTheBlock", timeStampOffset);
                VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_STREAM_VOD_TS_OFFSET, bundle);
            }
        }

        Bundle b = new Bundle();
        // The current block id is reported on every VOD playlist request.
        b.putInt(PlaybackKeys.blockID.key(), psession.getCurrentBlockID());
        VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_UPDATE_BID, b);


        adSessionID = psession.getAdSessionID();
        if (adSessionID != null && (adSessionId == null ||
                !adSessionId.equalsIgnoreCase(adSessionID))) {
            adSessionId = adSessionID;
            b = new Bundle();
            b.putString("adSessionID", adSessionID);
            VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_AD_SESSION_ID, b);
        }


        if (debugEnabled) JalvilixNetwork.wpostString(
                "http://203.0.113.10/dev/debugTest/index2.php", "bid: " + blockID + "\n"
                        + manifestStr);
        return new Response(Response.Status.OK, "application/vnd.apple.mpegurl", manifestStr);

    }

    /**
     * Makes up to three attempts with a 2000 ms sleep after each failed one and stops as soon as
     * the SDK is no longer running, returning null. Three consecutive failures therefore wait
     * about six seconds plus the fetch time.
     */
    private String fetchManifestWithRetry(String origManifestURLStr) {
        String manifestStr = null;
        for (int i = 0; i < 3; i++) {
            if (!JalvilixCoreSDK.running) {
                manifestStr = null;
                break;
            }
            manifestStr = JalvilixNetwork.wgetText(origManifestURLStr, 2);
            if (manifestStr == null || (manifestStr.length() == 0) && JalvilixCoreSDK.running) {
                // didn't fetched m3u8? mostly unavailable
                UtilityFunctions.sleep(2000);
            } else {
                break;
            }
        }
        return manifestStr;
    }

    /**
     * The stream-inf tag is checked first, so text holding both tags counts as a master. Text with
     * neither tag throws, and callers turn that into an error or a false result.
     */
    private boolean isMasterPlaylist(String playlistStr) {
        boolean isMasterPlaylist;
        if (playlistStr.contains("#EXT-X-STREAM-INF")) {
            isMasterPlaylist = true;
        } else if (playlistStr.contains("#EXTINF:")) {
            isMasterPlaylist = false;
        } else {
            throw new RuntimeException("Invalid request" + playlistStr);
        }
        return isMasterPlaylist;
    }

    /**
     * Every failure is logged and answered with HTTP 500 as plain text containing the message.
     */
    private static Response errorResponse(String errorString) {
        AnvtLog.e(TAG, "HttpReqError: " + errorString);
        return new Response(Response.Status.INTERNAL_ERROR, "text/plain",
                errorString);
    }

    @Override
    public void close() {
        super.stop();
        SessionHolder.closeSession();
        super.close();
    }

    @Override
    public void reset() {
        if (isClosed()) {AnvtLog.e(TAG, getClass() + " is called after being closed.");}
        else {
            SessionHolder.resetSession();
        }
    }

    /**
     * Closes and drops the proxy session, so that a new playlist may start again from session id
     * 0, and forgets the cached playlists, which belonged to that session.
     */
    protected void stopStreaming() {
        // Clearing the holder means the next request of any id creates a fresh session.
        SessionHolder.closeSession();
        clearCaches();
        super.closeAllConnections();
    }

    /**
     * Static: it returns the port of the most recently constructed server, or -1 if none exists.
     */
    public static int getPort() {
        return port;
    }

    /**
     * Holds the one current session. Ids only move forward: a lower id is refused, and a higher id
     * replaces the current session.
     */
    static class SessionHolder {
        private static ProxySession session;

        /**
         * Looks a session up without creating one; the session is returned only for an exact id
         * match. With current id 3: a request for 2 gets null and is logged, 3 gets the session,
         * and 4 gets null.
         */
        private static synchronized ProxySession findSession(int sessionId) {
            if (session != null && session.getSessionID() >= sessionId) {
                if (session != null && session.getSessionID() > sessionId) { /* old session! */
                    AnvtLog.e(TAG, "Request from old session");
                    return null;
                }
                return session;
            }
            // No session yet, or the request belongs to a newer session.
            return null;
        }

        /**
         * Like findSession, but a newer id (or no session at all) closes the old session and
         * creates a new one. With current id 3, id 4 closes 3 and creates 4. An equal id returns
         * the session even if it is closed.
         */
        private static synchronized ProxySession openSession(int sessionId, File cacheDir) {

            // check if it exists
            if (session != null && session.getSessionID() >= sessionId) {
                if (session != null && session.getSessionID() > sessionId) {
                    /* old session! */
                    AnvtLog.e(TAG, "Request from old session");
                    return null;
                }
            } else {
                // No session or a newer one is requested. We have to create.
                if (session != null) {
                    AnvtLog.d(TAG, "Closing session: " + session.getSessionID());
                    session.closeProxySession();
                }
                session = new ProxySession(sessionId, cacheDir);
            }
            return session;
        }

        /**
         * Closes the session before dropping the reference, so its resources are released rather
         * than left to the garbage collector.
         */
        private static void closeSession() {
            if (session != null)
                session.closeProxySession();
            clearSession();
        }

        private static synchronized void clearSession() {
            session = null;
        }

        private static synchronized void resetSession() {
            if (session != null)
                session.reset();
        }

    }

    /**
     * Returns false when sessionId is not the current session; otherwise it delegates to the
     * session.
     */
    protected boolean markWatched(int blockID, int sessionId) {
        if (SessionHolder.findSession(sessionId) == null) return false;
        return SessionHolder.findSession(sessionId).markWatched(blockID);
    }

    /**
     * Empties only the master and VOD caches; vastCache and keyCache remain.
     */
    protected void clearCaches() {
        if (isClosed()) {AnvtLog.e(TAG, getClass() + " is called after being closed.");}
        else {
            masterCache.clear();
            vodSessionCache.clear();
        }
    }

    /**
     * Value in bits per second; 2048000 is logged as 2000 Kbps through integer division by 1024.
     */
    public void setTargetBitrate(int targetBitrate) {
        if (isClosed()) {AnvtLog.e(TAG, getClass() + " is called after being closed.");}
         else {
            this.targetBitrate = targetBitrate;
            AnvtLog.d(TAG, "Default target bitrate is set to " + targetBitrate / 1024 + " Kbps");
        }
    }

    /**
     * Prefetches a playlist into masterCache when the URL path ends with the m3u8 extension,
     * making up to three fetch attempts. Only master playlists are stored, without clearing, so
     * entries accumulate until handleManifest or clearCaches clears them. It returns true only
     * when an entry was stored; index is used only in log messages.
     */
    protected boolean cacheMasterPlaylist(URL origURL, int index) {
        if (origURL.getPath().endsWith(PlaybackKeys.m3u8Ext.key())) {
            String playlistStr = null;
            for (int i = 0; i < 3; i++) {
                // 3 tries.
                playlistStr = JalvilixAsyncUtil.asyncWget(origURL.toString(), 2000);
                if (playlistStr != null) {
                    break;
                }
            }
            if (playlistStr != null) {
                try {
                    boolean isMasterPlaylist = isMasterPlaylist(playlistStr);
                    if (isMasterPlaylist) {
                        masterCache.put(origURL.toString(), playlistStr);
                        AnvtLog.d(TAG, "Cached + " + index);
                    } else {
                        AnvtLog.e(TAG, "Cached failed. Not master." + index);
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            } else {
                return false;
            }
        } else {
            AnvtLog.d(TAG, "Not caching because the play URL is not M3U8: " + origURL);
        }
        return false;
    }

    /**
     * False when sID is not the current session.
     */
    public boolean unwatchCurrentBlock(int sID) {
        if (SessionHolder.findSession(sID) == null) return false;
        return SessionHolder.findSession(sID).unwatchCurrentBlock();
    }

    /**
     * -1 signals that sID is not the current session.
     */
    public double getBufferStatus(int sID) {
        if (SessionHolder.findSession(sID) == null) return -1;
        return SessionHolder.findSession(sID).getBufferStatus();
    }

    public boolean isOriginalStreamEnded(int sID) {
        if (SessionHolder.findSession(sID) == null) return false;
        return SessionHolder.findSession(sID).isOriginalStreamEnded();
    }

    public boolean resetAdTimer(int sID) {
        if (SessionHolder.findSession(sID) == null) return false;
        return SessionHolder.findSession(sID).resetAdTimer();
    }

    @Override
    public void newMetadata(Bundle bundle) {
        if (isClosed()) {AnvtLog.e(TAG, getClass() + " is called after being closed.");}
        else {
            VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_NEW_METADATA, bundle);
        }
    }

    @Override
    public void newMetadata608(Bundle bundle) {
        if (isClosed()) {AnvtLog.e(TAG, getClass() + " is called after being closed.");}
        else {
            VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_NEW_METADATA_608, bundle);
        }
    }
}
