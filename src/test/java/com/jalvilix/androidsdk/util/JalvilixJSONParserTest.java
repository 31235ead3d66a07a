/*
 * Tests JalvilixJSONParser.parseJSON, which copies fields of a JSONObject into a Bundle by rules
 * of four strings: a flag ("m" for mandatory, others optional), the JSON key, the Bundle key and a
 * type name in any letter case. After each call the static getParseStatus reports how the whole
 * parse went, so the status has to be read before the next parse replaces it.
 */
package com.jalvilix.androidsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.jalvilix.androidsdk.util.JalvilixJSONParser.JSONParseStatus;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class JalvilixJSONParserTest {

    /**
     * One field for each type the rules use; 5000000000 is beyond int range, so it tests the long
     * path, and arr mixes a number with a string.
     */
    private static final String JSON = "{\"s\":\"a\",\"i\":3,\"d\":1.5,\"l\":5000000000,\"b\":true,\"arr\":[1,\"x\"]}";

    /** The fields the rules name land in the Bundle under their Bundle keys. */
    @Test
    public void namedFieldsLandInBundle() throws Exception {
        Bundle b = JalvilixJSONParser.parseJSON(new JSONObject(JSON), new String[][] {
                {"m", "s", "title", "String"}, {"m", "i", "count", "int"}, {"", "d", "ratio", "Double"},
                {"m", "l", "big", "LONG"}, {"o", "b", "flag", "Boolean"}, {"m", "arr", "list", "ArrayList"}});
        assertEquals(JSONParseStatus.OK_ALL, JalvilixJSONParser.getParseStatus());
        assertEquals("a", b.getString("title"));
        assertEquals(3, b.getInt("count"));
        assertEquals(1.5, b.getDouble("ratio"), 0);
        assertEquals(5000000000L, b.getLong("big"));
        assertEquals(true, b.getBoolean("flag"));
        // Array elements come back as strings, so the number 1 reads as "1".
        assertEquals(Arrays.asList("1", "x"), b.getStringArrayList("list"));
        // Only the Bundle key is written; the JSON key is not copied across.
        assertFalse(b.containsKey("s"));
    }

    @Test
    public void optionalProblemsDowngradeStatus() throws Exception {
        Bundle b = JalvilixJSONParser.parseJSON(new JSONObject(JSON), new String[][] {
                {"o", "missing", "m", "String"}, {"o", "s", "n", "Int"}, {"m", "i", "count", "Int"}});
        assertEquals(JSONParseStatus.OK_MANDATORY, JalvilixJSONParser.getParseStatus());
        assertEquals(3, b.getInt("count"));
        assertFalse(b.containsKey("n"));
    }

    @Test
    public void errorsGiveNullAndTheirStatus() throws Exception {
        JSONObject json = new JSONObject(JSON);
        // Each case pairs a rule set with its expected status: a rule of three strings or with an
        // empty Bundle key is a bad rule, Float is not an accepted type name, and an empty rule
        // set fails as a whole; parseJSON gives null every time, even when an earlier rule had
        // matched, as in the first case.
        Object[][] cases = {
                {new String[][] {{"m", "s", "t", "String"}, {"m", "missing", "x", "String"}}, JSONParseStatus.ERROR_MANDATORY_MISSING},
                {new String[][] {{"m", "s", "x", "Int"}}, JSONParseStatus.ERROR_MANDATORY_BAD_TYPE},
                {new String[][] {{"m", "s", "x"}}, JSONParseStatus.ERROR_BAD_RULE},
                {new String[][] {{"m", "s", "", "String"}}, JSONParseStatus.ERROR_BAD_RULE},
                {new String[][] {{"m", "s", "x", "Float"}}, JSONParseStatus.ERROR_UNKNOWN_TYPE},
                {new String[0][], JSONParseStatus.ERROR_BAD_RULE_SET}};
        for (Object[] c : cases) {
            assertNull(JalvilixJSONParser.parseJSON(json, (String[][]) c[0]));
            assertEquals(c[1], JalvilixJSONParser.getParseStatus());
        }
    }
}
