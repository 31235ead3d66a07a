/*
 * Checks the UserObject factories and token handling on plain JSON, with no network involved. The
 * factories take an MVPD, zip codes, a rating, a VOD flag, a resource and a device, and the test
 * pins the attributes object each one builds, including its key order and the fixed version "2". A
 * token set on a user is copied by clone but never appears in toString. createNewDefaultUserObject
 * returns null for an answer that carries error.
 */
package com.jalvilix.androidsdk.data.tp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UserObjectTest {

    /** The factories build the request bodies; a copy keeps the token received beside the body. */
    @Test
    public void factoriesBuildRequestBodies() throws Exception {
        // Passing a null rating leaves out maxrating, and true becomes VOD 1.
        UserObject after = UserObject.createAfterPreflightObject("mvpd1", "10001", null, true, "asset1", "android");
        JSONObject a = after.getJSONObject("attributes");
        // The whole object is compared as a string, so both key insertion order and
        // int-versus-string values matter; reordering the puts breaks this test.
        assertEquals("{\"adobeMvpdId\":\"mvpd1\",\"device\":\"android\",\"VOD\":1,\"serviceZip\":\"10001\","
                + "\"afterPreflight\":1,\"authorizedResources\":\"asset1\",\"subscriber\":1,\"version\":\"2\"}", a.toString());

        JSONObject before = UserObject.createBeforePreflightObject("mvpd1", "10001", "TV-14", false, "android").getJSONObject("attributes");
        assertEquals(1, before.getInt("beforePreflight"));
        assertEquals("TV-14", before.getString("maxrating"));
        assertFalse(before.has("authorizedResources") || before.has("afterPreflight"));

        // The geo zip (20002) is passed separately from the service zip (10001), and the last
        // argument becomes mvpdToken.
        JSONObject mvpd = UserObject.createMvpdUserObject("mvpd1", "20002", "10001", null, false, "", "android", "mt1").getJSONObject("attributes");
        assertEquals("20002", mvpd.getString("geoZip"));
        assertEquals("mt1", mvpd.getString("mvpdToken"));

        UserObject anon = UserObject.createUnauthenticatedUserObject("android", null, "30003", null);
        assertEquals("{\"device\":\"android\",\"VOD\":0,\"afterPreflight\":1,\"subscriber\":0,\"version\":\"2\",\"homeZip\":\"30003\"}",
                anon.getJSONObject("attributes").toString());
        // Every factory call gives its own userName, so two users never share one.
        assertNotEquals(anon.getString("userName"), after.getString("userName"));

        anon.setTokenJSON(new JSONObject("{\"token\":\"tok1\"}"));
        UserObject copy = anon.clone();
        assertEquals("tok1", copy.getTokenString());
        assertEquals(anon.toString(), copy.toString());
        // clone carries the token across, yet neither object's toString shows it.
        assertFalse(copy.toString().contains("tok1"));
    }

    @Test
    public void errorAnswerOrTokenWithoutTokenGivesNull() throws Exception {
        assertNull(UserObject.createNewDefaultUserObject(new JSONObject("{\"error\":\"denied\"}")));
        UserObject user = UserObject.createNewDefaultUserObject(new JSONObject("{\"userName\":\"u1\"}"));
        assertNull(user.getTokenString());
        // Token JSON without a token key reads back as null.
        user.setTokenJSON(new JSONObject("{\"other\":\"x\"}"));
        assertNull(user.getTokenString());
    }
}
