package com.jalvilix.androidsdk.data.api;

import android.content.Context;
import android.util.Log;

import com.jalvilix.androidsdk.JalvilixConfig;
import com.jalvilix.androidsdk.JalvilixSDKException;
import com.jalvilix.androidsdk.data.tp.UserObject;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.Duple;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Client for the Jalvilix v2 API, including TVE authentication.
 */
public class ApiV2Client {
    private static final String logTag = "JalvilixApiV2";

    private JalvilixConfig config;
    /**
     * The API parameters used for authenticating calls to the API endpoint.
     */
    private ApiParams params;

    /**
     * The offset time in seconds between the server time and the current device time.
     * Added to current device time to synchronize with the server.
     */
    private int timeOffset;


    /**
     * Common constructor.
     *
     * @param context     The Context, passed on to the API parameters.
     */
    private ApiV2Client(Context context, JalvilixConfig config, String jalvilixApiKey, String jalvilixAppId) {
        this.config = config;


        try {
            // Any failure here becomes an JalvilixSDKException, and create turns that into a null
            // result.
            params = new ApiParams(context, jalvilixApiKey, jalvilixAppId, config);
        } catch (Exception e) {
            throw new JalvilixSDKException("Unable to initialize jalvilixObject: " + e.getMessage());
        }

        // This is the same placeholder value that syncTime resets to before it asks the server.
        timeOffset = 1;
    }


    /** Safely creates the ApiV2Client by catching exceptions  */
    public static ApiV2Client create (Context context, JalvilixConfig config, String jalvilixApiKey, String jalvilixAppId) {
        ApiV2Client api2Client = null;

        try {
            // Only JalvilixSDKException is caught. Any other runtime exception still reaches the
            // caller.
            api2Client = new ApiV2Client(context, config, jalvilixApiKey, jalvilixAppId);
        } catch (JalvilixSDKException e){
            AnvtLog.e(logTag, "Error while creating 'Jalvilix Api(v2)' object");
        }

        return api2Client;
    }

    /** Requests a token for the user, then returns the
     *              UserObject created w/ details of user from the getSelf response
     * */
    public static UserObject updateUserObject2(UserObject signInUser, String getSelfUrl, ApiV2Client api2Client) {
        if(signInUser==null || getSelfUrl==null||api2Client==null){
            AnvtLog.e(logTag, "updateUserObject() has null arguments. "+(signInUser==null)+"|"+(api2Client==null));
            return null;
        }

        JSONObject jsonObject = null;
        UserObject user = null;

        AnvtLog.d(logTag, "Posting the user object: "+signInUser.toString());

        String tokenString = api2Client.requestToken(signInUser);
        if (tokenString == null) {
            AnvtLog.e(logTag, "Unable to get token from tpi v2. ");
            return null;
        } else {
            try {
                jsonObject = new JSONObject(tokenString);
            } catch (JSONException e) {
                AnvtLog.e(logTag, "Unable to cast token object to json"+e.getMessage());
                return null;
            }

            try {
                // The caller's signInUser is changed here and stays changed even if the getSelf steps
                // below fail.
                signInUser.setTokenJSON(jsonObject.getJSONObject("signInResponse"));
            } catch (JSONException e) {
                AnvtLog.e(logTag, "Unable to get token object using the response from TPI "+e.getMessage());
                return null;
            }

            // The token is substituted into the {{MPX_TOKEN}} placeholder of the given template.
            String getSelfUrlWithToken = getSelfUrl.replace("{{MPX_TOKEN}}",
                    signInUser.getTokenString());

            String gsResponse = JalvilixNetwork.wgetText(getSelfUrlWithToken, 3);

            if (gsResponse != null) {
                try {
                    JSONObject getSelfJson = new JSONObject(gsResponse);
                    if (getSelfJson.has("getSelfResponse")) {
                        user = UserObject.createNewDefaultUserObject(getSelfJson.getJSONObject("getSelfResponse"));

                        AnvtLog.d(logTag, "Getself success : " + user.toString());
                        // The token itself is not written to the log
                        AnvtLog.d(logTag, "Attaching tokenJSON");

                        // The new user object gets the same signInResponse, so the returned object
                        // carries the token, not only signInUser.
                        user.setTokenJSON(jsonObject.getJSONObject("signInResponse"));
                        return user;
                    }
                    AnvtLog.e(logTag, "Response don't have getSelfResponse field.");
                } catch (JSONException e) {
                    AnvtLog.e(logTag, "JSON error " + e.getMessage());
                }
                // The result is null both when the getSelfResponse field is missing and when the
                // JSON is malformed.
                return null;

            } else {
                // The url template is logged, not the url carrying the token
                AnvtLog.e(logTag, "Getself has failed for: " + getSelfUrl);
                return null;
            }

        }
    }

    /** Synchronizes time with the API */
    private void syncTime() {
        // This resets to 1 before asking the server. On the early returns below, params is not
        // updated and keeps its earlier offset. After a JSON error, 1 is still passed on.
        timeOffset = 1;
        String tSyncUrl = config.getUrl(JalvilixConfig.UrlKey.time);

        if (tSyncUrl==null) {
            AnvtLog.e(logTag, "Unable to synchronized time with the sync-api, sync server url is not set!");
            return;
        }

        tSyncUrl= tSyncUrl.replace("{{ANVACK}}", params.getAnvack());

        String timeSyncResponse = JalvilixNetwork.wgetText(tSyncUrl, 3);
        if (timeSyncResponse == null) {
            AnvtLog.e(logTag, "Unable to synchronized time with the sync-api, unable to connect.");
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(timeSyncResponse);
            // Whole seconds are used. Example: server_time 5000 and device time 4990 s give 10.
            timeOffset = Integer.parseInt(jsonObj.getString("server_time")) - (int)(System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            AnvtLog.e(logTag, "Unable to synchronized time with the sync-api, unable parse response.");
        }

        // This is reached after a successful parse or a JSON error, but not after the early
        // returns.
        params.setTimeOffset(timeOffset);
    }

    private String parsePlayUrl(String xmlString) {
        AnvtLog.d(logTag, "getPlayURLFromResult " + xmlString);
        final String SRC_ATTRIBUTE = "src";
        String playURL = null;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Keep external entities out of the parsed response where the parser allows it
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException unsupported) {
                // The parser does not support these features and is used as it is.
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(xmlString));
            Document document = builder.parse(inputSource);

            NodeList refNodes = document.getElementsByTagName("ref");

            // Any ref element makes the whole result null, before the video element is looked at.
            if (refNodes != null && refNodes.getLength() > 0) {
                Log.e(logTag, "getPlayURLFromResult: ref tag is found in result xml");
                return null;
            }

            NodeList textstreams = document.getElementsByTagName("textstream");
            if (textstreams != null && textstreams.getLength() > 0){

                Element e = (Element)textstreams.item(0);
                String ccURL = e.getAttribute(SRC_ATTRIBUTE);
            }

            NodeList videoStream = document.getElementsByTagName("video");
            Element videoItem = (Element)videoStream.item(0);
            // Only the src of the first video element is used; without one the result is null.
            if (videoItem != null)
                playURL = videoItem.getAttribute(SRC_ATTRIBUTE);

        } catch (ParserConfigurationException e) {
            Log.e(logTag, "getPlayURLFromResult: " + e.toString());
        } catch (SAXException e) {
            Log.e(logTag, "getPlayURLFromResult: " + e.toString());
        } catch (IOException e) {
            Log.e(logTag, "getPlayURLFromResult: " + e.toString());
        }
        return playURL;
    }

    /**
     * Requests an authorization from the TVE authentication server.
     *
     * @return The authorization state and the response.
     */
    public Duple getTveAuthorization() {
        // Each API call here syncs time first when params reports that it is unsynchronized.
        if (params.isSynchronized() == false) {
            syncTime();
        }

        String tveUrl = config.getUrl(JalvilixConfig.UrlKey.tve);
        tveUrl = tveUrl.replace("{{ANVACK}}", params.getAnvack());

        boolean isAuthorized = false;

        String mvpd = params.getAuthParam(ApiParams.AuthParam.MVPD);
        // Empty values are left off the URL. They are appended with "&", so the tve URL template
        // must already contain a query string.
        if (mvpd.length() > 0) {
            tveUrl += "&mvpd=" + mvpd;
        }

        String serviceZip = params.getServiceParam(ApiParams.ServiceParam.HZIP);
        if (serviceZip.length()>0){
            tveUrl += "&serviceZip=" + serviceZip;
        }

        String response = JalvilixNetwork.wpostString(tveUrl, params.toString());

        if (response == null) {
            // A network failure gives (false, null), and a parse failure gives (false, message).
            // So the second value is null only when there was no response.
            return new Duple(isAuthorized, null);
        }
        //It's a response object, let's try parse it to a json object..
        JSONObject responseObject = null;
        try {
            responseObject = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return new Duple(false, "Unable to parse response: " + e.getMessage());
        }
        try {
            // A missing user object or a missing tve-authorized field counts as not authorized.
            isAuthorized = responseObject.getJSONObject("user").getBoolean("tve-authorized");
        } catch (Exception e) {
            //  The field is not  set that means it's not authorized
        }

        return new Duple(isAuthorized, responseObject.toString());
    }
    public String fetchSecureKey(String endpointId) {
        if (params.isSynchronized() == false) {
            syncTime();
        }

        String secKeyUrl = config.getUrl(JalvilixConfig.UrlKey.seckey);

        try {
            // The id is encoded before substitution so that reserved characters cannot break the
            // URL. URLEncoder turns a space into "+".
            endpointId = URLEncoder.encode(endpointId, "UTF-8");
            secKeyUrl = secKeyUrl.replace("{{KEYREF}}", endpointId);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // {{ANVACK}} is replaced after {{KEYREF}}, so an encoded id is never scanned for this
        // placeholder.
        secKeyUrl = secKeyUrl.replace("{{ANVACK}}", params.getAnvack());

        String response = JalvilixNetwork.wpostString(secKeyUrl, params.toString());


        return response;
    }


    /**
     * Requests a new Token
     *
     * @return The response of the token request, or null on failure.
     */
    public String requestToken(JSONObject userJson) {

        String response = null;
        try {
            if (params.isSynchronized() == false) {
                syncTime();
            }

            String tpiUrl = config.getUrl(JalvilixConfig.UrlKey.tpi);
            tpiUrl = tpiUrl.replace("{{ANVACK}}", params.getAnvack());

            String userObjectString = null;

            // This adds an "api" field to the caller's JSON object.
            userJson.put("api", params.getApi());
            userObjectString = userJson.toString();

            response = JalvilixNetwork.wpostString(tpiUrl, userObjectString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result is null on a JSON error or a failed post.
        return response;
    }

    /** Builds the event metadata url and returns its response as string */
    public String fetchEventMetadata(boolean mcpEventId, int eventId) {
        if (params.isSynchronized() == false) {
            syncTime();
        }

        String metadataUrl;
        //If using event id.
        if(mcpEventId){
            // The id goes into both the params body and the URL. The flag chooses the URL key and
            // its placeholder.
            params.setMcpParam(ApiParams.McpParam.mcp_event_id, eventId+"");
            metadataUrl = config.getUrl(JalvilixConfig.UrlKey.event_metadata_by_mcpeventid);
            metadataUrl = metadataUrl.replace("{{MCP_EVENT_ID}}", eventId+"");

        //If using upid
        }else{
            params.setMcpParam(ApiParams.McpParam.mcp_upid, eventId+"");
            metadataUrl = config.getUrl(JalvilixConfig.UrlKey.event_metadata_by_upid);
            metadataUrl = metadataUrl.replace("{{UPID}}", eventId+"");
        }

        metadataUrl = metadataUrl.replace("{{ANVACK}}", params.getAnvack());

        String response = JalvilixNetwork.wpostString(metadataUrl, params.toString());

        return response;
    }


    /**
     * Returns the offset in seconds between the server time and the device time.
     *
     * @return The offset.
     */
    public int getTimeOffset() {
        return timeOffset;
    }

    /**
     * Sets the value of a user parameter.
     *
     * @param key   The key/name of the parameter.
     * @param value The value of the parameter.
     */
    public void setAuthParam(ApiParams.AuthParam key, String value) {
        params.setAuthParam(key, value);
    }


    public void setServiceParam(ApiParams.ServiceParam key, String value){
        params.setServiceParam(key, value);
    }


    /**
     * Fetches the JSON object of a media parameters set.
     *
     * @param videoId The video ID to use.
     * @return A JSONObject with the video data, or null on failure.
     */
    public JSONObject getVideoJson(String videoId) {
        if (params.isSynchronized() == false) {
            syncTime();
        }

        // The id is set before params.toString() below, so the posted body includes it.
        params.setMcpParam(ApiParams.McpParam.mcp_video_id, videoId);

        String url = config.getUrl(JalvilixConfig.UrlKey.video);

        url = url.replace("{{VIDEO_ID}}", videoId);
        url = url.replace("{{ANVACK}}", params.getAnvack());

        String result = JalvilixNetwork.wpostString(url, params.toString());
        if (result != null) {
            final String jsonp = "jalvilixVideoJSONLoaded(";
            if (result.startsWith(jsonp)) {
                // The JSONP wrapper is removed. Example: "jalvilixVideoJSONLoaded({...})" becomes
                // "{...}". The last character is dropped on the assumption that it is ")".
                result = result.substring(jsonp.length(), result.length() - 1);
            }
            try {
                return new JSONObject(result);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }
    /**
     * Fetches the Media Service playlist feed.
     *
     * @param url The url of the media service feed
     */
    public String getFeed(String url) {
        AnvtLog.d(logTag, "Getting feed: "+url);
        String mediaServicesJsonFeed = JalvilixNetwork.wgetText(url, 2, 10000, 10000);

        if (mediaServicesJsonFeed == null) {
            AnvtLog.d(logTag, "Get feed failed: ");
        } else {
            // Only the first 100 characters are logged, and Math.min keeps substring in range for
            // shorter feeds.
            AnvtLog.d(logTag, "Get feed success: "+mediaServicesJsonFeed.substring(0, Math.min(mediaServicesJsonFeed.length(), 100)));
        }
        return mediaServicesJsonFeed;
    }

    public String getPlayUrl(String url) {
        String playUrl = null;

        AnvtLog.d(logTag, "Get Play URL: "+url);

        String playObjectXml = JalvilixNetwork.wgetText(url,3, 10000, 10000);

        AnvtLog.d(logTag, "Result: "+playObjectXml);


        if (playObjectXml == null) {
            AnvtLog.e(logTag, "play URL response is null");
            return null;
        } else {
            // The response is parsed as XML by parsePlayUrl, and null comes back if no play URL is
            // found.
            return parsePlayUrl(playObjectXml);
        }
    }
}
