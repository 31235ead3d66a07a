package com.jalvilix.androidsdk.util;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for parsing key-pair based JSON objects using a defined array of rules.
 * Each rule is an array of 4 strings: "m" if the field is mandatory, the JSON key,
 * the Bundle key and the value type (String, Int, Double, Long, Boolean or ArrayList).
 */
public class JalvilixJSONParser {

    private static final String LOG_TAG = "JalvilixJSONParser";
    /**
     * Shared by every call: parsedBundle and parseStatus describe only the latest parseJSON run.
     */
    static Bundle parsedBundle;

    public static enum JSONParseStatus {
        OK_ALL,
        OK_MANDATORY,
        ERROR_MANDATORY_MISSING,
        ERROR_MANDATORY_BAD_TYPE,
        ERROR_CLASS_NO_SUCH_FIELD,
        ERROR_BAD_RULE_SET,
        ERROR_BAD_RULE,
        ERROR_UNDEFINED,
        ERROR_UNKNOWN_TYPE,
        UNINITIALIZED
    }

    static JSONParseStatus parseStatus = JSONParseStatus.UNINITIALIZED;


    public static JSONParseStatus getParseStatus() {
        return parseStatus;
    }


    /**
     * Iterate through each of the provided fieldRules and populate a Bundle from a JSON object
     * according to the rules properties.
     *
     * @param jobject JSON object to read from
     * @param fieldRules rules describing the fields to extract
     * @return Bundle populated with fields extracted from the JSON object, or null on error.
     */
    public static Bundle parseJSON(JSONObject jobject, String[][] fieldRules) {
        parseStatus = JSONParseStatus.OK_ALL;
        parsedBundle = new Bundle();

        // An empty rule set never enters the loop, so this status stands and null is returned.
        if (fieldRules.length < 1) {
            parseStatus = JSONParseStatus.ERROR_BAD_RULE_SET;
        }
        // execute each fieldRule
        for (String[] rule : fieldRules) {

            // The length is checked first so the index reads below stay in bounds. Only the exact
            // value "m" in rule[0] makes a field mandatory.
            if ((rule.length != 4) || (rule[1].length() < 1) || (rule[2].length() < 1) || (rule[3].length() < 1)) {
                parseStatus = JSONParseStatus.ERROR_BAD_RULE;
                break;
            }
            boolean mandatory = false;
            if (rule[0].equals("m"))
                mandatory = true;
            String jsonKey = rule[1];
            String bundleKey = rule[2];
            String fieldType = rule[3];

            if (!jobject.has(jsonKey)) {
                if (mandatory) {
                    Log.e(LOG_TAG, "JSON parser ERROR: Mandatory field missing. " + jsonKey);
                    parseStatus = JSONParseStatus.ERROR_MANDATORY_MISSING;
                    break;
                } else {
                    Log.e(LOG_TAG, "JSON parser WARNING: Optional field missing. " + jsonKey);
                    // Once set, OK_MANDATORY is never reset by later fields, so one missing
                    // optional field downgrades the whole result.
                    parseStatus = JSONParseStatus.OK_MANDATORY;
                    continue;
                }
            }

            try {
                // Type names match regardless of case, e.g. "string" or "INT".
                if (fieldType.equalsIgnoreCase("String")) {
                    parsedBundle.putString(bundleKey, jobject.getString(jsonKey));
                } else if (fieldType.equalsIgnoreCase("Int")) {
                    parsedBundle.putInt(bundleKey, jobject.getInt(jsonKey));
                } else if (fieldType.equalsIgnoreCase("Double")) {
                    parsedBundle.putDouble(bundleKey, jobject.getDouble(jsonKey));
                } else if (fieldType.equalsIgnoreCase("Long")) {
                    parsedBundle.putLong(bundleKey, jobject.getLong(jsonKey));
                } else if (fieldType.equalsIgnoreCase("Boolean")) {
                    parsedBundle.putBoolean(bundleKey, jobject.getBoolean(jsonKey));
                } else if (fieldType.equalsIgnoreCase("ArrayList")) {
                    ArrayList<String> str = new ArrayList<String>();
                    JSONArray jsonArray = jobject.getJSONArray(jsonKey);
                    int arrayLength = jsonArray.length();
                    for (int i = 0; i < arrayLength; i++) {
                        // Each element is read as a string, so numbers in the array are stored in
                        // their text form.
                        str.add(jsonArray.getString(i));
                    }
                    parsedBundle.putStringArrayList(bundleKey,str);
                } else {
                    parseStatus = JSONParseStatus.ERROR_UNKNOWN_TYPE;
                    break;
                }
            } catch (JSONException e0) {
                if (mandatory) {
                    parseStatus = JSONParseStatus.ERROR_MANDATORY_BAD_TYPE;
                    break;
                } else {
                    // An optional field of the wrong type is skipped and parsing goes on. A partly
                    // read array is dropped.
                    parseStatus = JSONParseStatus.OK_MANDATORY;
                }

            } catch (Exception e) {
               parseStatus = JSONParseStatus.ERROR_UNDEFINED;
                break;
            }
        }
        // On any error, fields stored before the failing rule are discarded with the bundle.
        // Callers get null and must call getParseStatus for the cause.
        if ((parseStatus != JSONParseStatus.OK_ALL) && (parseStatus != JSONParseStatus.OK_MANDATORY)) {
            Log.e(LOG_TAG, "JSON parser ERROR: " + parseStatus);
            return null;
        }
        return parsedBundle;
    }

}
