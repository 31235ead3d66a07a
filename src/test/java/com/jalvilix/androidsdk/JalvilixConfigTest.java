/*
 * Checks how JalvilixConfig.create layers URL templates and how JalvilixCoreSDK.loadConfiguration
 * reports failure. Each test gets a fresh ApiTestServer whose /cfg answer supplies a tve template
 * pointing back at that server and a video template. setUp registers this answer before any test
 * fetches, and tearDown stops the server. The tests assert that caller values override fetched
 * ones. They also assert that a missing or non-JSON configuration gives null from create and an
 * exception from the SDK, and that a missing API key stops the client from being built.
 */
package com.jalvilix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalvilix.androidsdk.JalvilixConfig.UrlKey;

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
public class JalvilixConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ApiTestServer server;

    @Before
    public void setUp() throws Exception {
        server = new ApiTestServer();
        // The tve URL carries this server's own port, so the expected value in the first test is
        // built through server.url in the same way rather than written out.
        server.answer("/cfg", "{\"tve\":\"" + server.url("/tve?anvack={{ANVACK}}")
                + "\",\"video\":\"http://fetched.example/{{VIDEO_ID}}?anvack={{ANVACK}}\"}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Base defaults, the fetched configuration over them, the caller's values over both; the SDK builds its client from it. */
    @Test
    public void loadsConfigurationWithCallerValuesOver() throws Exception {
        JalvilixConfig config = JalvilixConfig.create(context, server.url("/cfg"),
                new JSONObject().put("video", "http://caller.example/{{VIDEO_ID}}?anvack={{ANVACK}}"));

        assertEquals(server.url("/tve?anvack={{ANVACK}}"), config.getUrl(UrlKey.tve));
        assertEquals("http://caller.example/{{VIDEO_ID}}?anvack={{ANVACK}}", config.getUrl(UrlKey.video));
        // The other templates come from R.raw.basecfgs.
        for (UrlKey key : UrlKey.values()) {
            // Every key must hold the {{ANVACK}} placeholder, whether it came from the base,
            // fetched or caller layer.
            assertTrue(key.name(), config.getUrl(key).contains("{{ANVACK}}"));
        }
        assertTrue(config.getUrl(UrlKey.seckey).contains("{{KEYREF}}"));
        assertTrue(config.getUrl(UrlKey.event_metadata_by_upid).contains("{{UPID}}"));

        JalvilixCoreSDK sdk = new JalvilixCoreSDK();
        sdk.loadConfiguration(context, server.url("/cfg"), "key1", null);
        // Here video is expected to come from the fetched configuration, not from the caller value
        // used in the create call above.
        assertEquals("http://fetched.example/{{VIDEO_ID}}?anvack={{ANVACK}}", sdk.getConfig().getUrl(UrlKey.video));
        assertNotNull(sdk.getApiClient());
    }

    @Test
    public void failedConfigurationOrClientThrows() {
        assertNull(JalvilixConfig.create(context, server.url("/missing"), null));
        server.answer("/bad", "<html>not json</html>");
        assertNull(JalvilixConfig.create(context, server.url("/bad"), null));

        JalvilixCoreSDK sdk = new JalvilixCoreSDK();
        JalvilixSDKException e = assertThrows(JalvilixSDKException.class,
                () -> sdk.loadConfiguration(context, server.url("/missing"), "key1", null));
        assertEquals("Unable to load configuration", e.getMessage());
        // The failed load leaves no configuration on the SDK.
        assertNull(sdk.getConfig());

        // Without an API key the parameters, and so the client, cannot be built.
        e = assertThrows(JalvilixSDKException.class,
                () -> sdk.loadConfiguration(context, server.url("/cfg"), null, null));
        assertEquals("Unable to initialize Post Object", e.getMessage());
        assertNull(sdk.getApiClient());
        // Without initPlayer there is no player: mute fails as unmute does, without throwing.
        assertFalse(sdk.mute());
    }
}
