/*
 * Exercises ApiV2Client against a local ApiTestServer. setUp serves a config whose endpoint URLs
 * carry placeholders such as {{ANVACK}} and {{KEYREF}}, then creates the client from that config
 * with key key1 and app app1. Each test scripts answers per path and then reads back what the
 * server saw: the query, the body, the method, and how many times a path was hit. Time sync is
 * state the calls share: a call that needs a timestamp first fetches /time, and the offset it
 * stores is reused for the ts sent by later calls.
 */
package com.jalvilix.androidsdk.data.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalvilix.androidsdk.ApiTestServer;
import com.jalvilix.androidsdk.JalvilixConfig;
import com.jalvilix.androidsdk.data.tp.UserObject;
import com.jalvilix.androidsdk.util.Duple;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ApiV2ClientTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ApiTestServer server;
    private ApiV2Client client;

    @Before
    public void setUp() throws Exception {
        server = new ApiTestServer();
        // The client fills the placeholders; the /tve query asserted below shows {{ANVACK}}
        // replaced by key1.
        JSONObject cfg = new JSONObject()
                .put("time", server.url("/time?anvack={{ANVACK}}"))
                .put("tve", server.url("/tve?anvack={{ANVACK}}"))
                .put("seckey", server.url("/seckey/{{KEYREF}}?anvack={{ANVACK}}"))
                .put("tpi", server.url("/tpi?anvack={{ANVACK}}"))
                .put("event_metadata_by_mcpeventid", server.url("/mcp/{{MCP_EVENT_ID}}?anvack={{ANVACK}}"))
                .put("event_metadata_by_upid", server.url("/upid/{{UPID}}?anvack={{ANVACK}}"))
                .put("video", server.url("/video/{{VIDEO_ID}}?anvack={{ANVACK}}"));
        server.answer("/cfg", cfg.toString());
        // Only /cfg is answered here, so every other path fails until a test scripts it; the
        // failure tests rely on this.
        client = ApiV2Client.create(context, JalvilixConfig.create(context, server.url("/cfg"), null), "key1", "app1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Each call syncs time once, sends what its code sends and returns what the answer holds. */
    @Test
    public void callsSendAndReturn() throws Exception {
        // The server clock is set 1000 seconds ahead of the device, so the expected offset is
        // 1000, and the ts in the body should be within 2 seconds of serverTime to allow for the
        // clock ticking during the test.
        long serverTime = System.currentTimeMillis() / 1000 + 1000;
        server.answer("/time", "{\"server_time\":\"" + serverTime + "\"}");
        server.answer("/tve", "{\"user\":{\"tve-authorized\":true}}");
        server.answer("/tpi", "{\"signInResponse\":{\"token\":\"tok1\"}}");
        server.answer("/self", "{\"getSelfResponse\":{\"userName\":\"u1\"}}");
        server.answer("/video/v1", "jalvilixVideoJSONLoaded({\"title\":\"T\"})");
        server.answer("/seckey/k+1", "SECRET");
        server.answer("/mcp/42", "M");
        server.answer("/upid/7", "U");
        server.answer("/feed", "F");
        server.answer("/smil", "<smil><body><video src=\"http://media.example/a.m3u8\"/></body></smil>");

        client.setAuthParam(ApiParams.AuthParam.MVPD, "mv1");
        client.setServiceParam(ApiParams.ServiceParam.HZIP, "10001");
        Duple auth = client.getTveAuthorization();
        assertEquals(true, auth.f1);
        assertEquals("{\"user\":{\"tve-authorized\":true}}", auth.f2);
        // The expected query order is anvack, then the auth parameters, then the service
        // parameters, with HZIP sent under the name serviceZip.
        assertEquals("anvack=key1&mvpd=mv1&serviceZip=10001", server.last("/tve").query);
        String body = server.last("/tve").body;
        // The same parameters are also posted in the body, together with a ts taken from the
        // synced clock.
        assertTrue(body, body.contains("anvack=key1") && body.contains("mvpd=mv1") && body.contains("serviceZip=10001"));
        Matcher ts = Pattern.compile("ts=(\\d+)").matcher(body);
        assertTrue(ts.find());
        assertEquals(serverTime, Long.parseLong(ts.group(1)), 2);
        assertEquals(1000, client.getTimeOffset(), 2);

        // requestToken posts the user with "api"; the getSelf answer becomes the returned user.
        UserObject user = UserObject.createUnauthenticatedUserObject("android", null, null, null);
        // updateUserObject2 chains two requests: it POSTs the user to /tpi, then GETs the self URL
        // with {{MPX_TOKEN}} replaced by the token from signInResponse.
        UserObject self = ApiV2Client.updateUserObject2(user, server.url("/self?token={{MPX_TOKEN}}"), client);
        JSONObject posted = new JSONObject(server.last("/tpi").body);
        assertEquals("POST", server.last("/tpi").method);
        assertEquals("key1", posted.getJSONObject("api").getString("anvack"));
        assertEquals("android", posted.getJSONObject("attributes").getString("device"));
        assertEquals("token=tok1", server.last("/self").query);
        assertEquals("u1", self.getString("userName"));
        assertEquals("tok1", self.getTokenString());

        // The video answer is wrapped as jalvilixVideoJSONLoaded(...), and the client must take
        // the JSON out of the wrapper before parsing it.
        assertEquals("T", client.getVideoJson("v1").getString("title"));
        assertTrue(server.last("/video/v1").body.contains("mcp_video_id=v1"));
        // The key ref "k 1" reaches the path as k+1, so the space is form-encoded; plain-text
        // answers come back with a trailing newline.
        assertEquals("SECRET\n", client.fetchSecureKey("k 1"));
        // true selects the MCP event id template and false selects the UPID template, and each
        // sends its id in the body.
        assertEquals("M\n", client.fetchEventMetadata(true, 42));
        assertTrue(server.last("/mcp/42").body.contains("mcp_event_id=42"));
        assertEquals("U\n", client.fetchEventMetadata(false, 7));
        assertTrue(server.last("/upid/7").body.contains("mcp_upid=7"));
        assertEquals("F\n", client.getFeed(server.url("/feed")));
        // The returned URL is the src of the video element in the SMIL body.
        assertEquals("http://media.example/a.m3u8", client.getPlayUrl(server.url("/smil")));
        // All of the calls above cause only one /time request, because once synced, later calls
        // reuse the stored offset.
        assertEquals(1, server.count("/time"));
    }

    @Test
    public void failedSyncIsRetriedAndMissingServerTimeCountsAsSynced() {
        // /time is not answered yet, so sync fails, and each of the two calls tries again; that
        // gives two hits.
        client.getTveAuthorization();
        client.getVideoJson("v1");
        assertEquals(2, server.count("/time"));

        // {} is a successful answer without server_time, and it still counts as synced: the second
        // call does not fetch again, so the total is 3, not 4.
        server.answer("/time", "{}");
        client.getTveAuthorization();
        client.getVideoJson("v1");
        assertEquals(3, server.count("/time"));
        assertEquals(1, client.getTimeOffset());
    }

    @Test
    public void failedOrIncompleteAnswers() throws Exception {
        // Time now syncs but /tve is still unanswered, and that failure gives (false, null).
        server.answer("/time", "{\"server_time\":\"1700000000\"}");
        Duple auth = client.getTveAuthorization();
        assertEquals(false, auth.f1);
        assertNull(auth.f2);
        // An answer that lacks tve-authorized gives false but still returns the raw body.
        server.answer("/tve", "{\"user\":{}}");
        auth = client.getTveAuthorization();
        assertEquals(false, auth.f1);
        assertEquals("{\"user\":{}}", auth.f2);

        UserObject user = UserObject.createUnauthenticatedUserObject("android", null, null, null);
        String selfUrl = server.url("/self?token={{MPX_TOKEN}}");
        // /tpi is not answered, so requestToken gives null and the whole chain returns null.
        assertNull(client.requestToken(user));
        assertNull(ApiV2Client.updateUserObject2(user, selfUrl, client));
        // An answer without signInResponse fails; the next answer has a token but /self is still
        // unanswered; after that, an error answer from /self fails as well.
        server.answer("/tpi", "{\"other\":1}");
        assertNull(ApiV2Client.updateUserObject2(user, selfUrl, client));
        server.answer("/tpi", "{\"signInResponse\":{\"token\":\"tok1\"}}");
        assertNull(ApiV2Client.updateUserObject2(user, selfUrl, client));
        server.answer("/self", "{\"error\":\"expired\"}");
        assertNull(ApiV2Client.updateUserObject2(user, selfUrl, client));
        // The caller's object keeps the token even though getSelf failed.
        assertEquals("tok1", user.getTokenString());
        // A null argument is a failure too: null, and no request.
        int posts = server.count("/tpi");
        assertNull(ApiV2Client.updateUserObject2(null, selfUrl, client));
        assertNull(ApiV2Client.updateUserObject2(user, null, client));
        // With a null user or a null URL, the call returns before any POST, so the /tpi count is
        // unchanged.
        assertEquals(posts, server.count("/tpi"));

        assertNull(client.getVideoJson("v1"));
        // An answer that is not wrapped JSON gives null, just as no answer does.
        server.answer("/video/v1", "<html/>");
        assertNull(client.getVideoJson("v1"));
        assertNull(client.fetchSecureKey("k1"));
        assertNull(client.getFeed(server.url("/feed")));
        assertNull(client.getPlayUrl(server.url("/smil")));
        // The test expects null when a ref element comes before the video element, and also when
        // the body holds only audio.
        server.answer("/smil", "<smil><body><ref src=\"http://media.example/r\"/><video src=\"http://media.example/a.m3u8\"/></body></smil>");
        assertNull(client.getPlayUrl(server.url("/smil")));
        server.answer("/smil", "<smil><body><audio src=\"http://media.example/a.aac\"/></body></smil>");
        assertNull(client.getPlayUrl(server.url("/smil")));
    }
}
