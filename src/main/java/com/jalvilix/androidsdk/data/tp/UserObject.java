/*
 * Builds a JSON user document: a random UUID under "userName" and an "attributes" object whose
 * keys depend on which static factory is used. The factories cover an unauthenticated user, an
 * authenticated user before or after preflight, an MVPD user with an optional token, and a copy of
 * a JSON object received from elsewhere. Each factory catches JSONException and returns null
 * instead. A token object can be attached separately; it is kept in a field rather than in the
 * JSON content, so toString leaves it out.
 */
package com.jalvilix.androidsdk.data.tp;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UserObject extends JSONObject {

    /**
     * Held outside the JSON content; set by setTokenJSON and read through getTokenString, which
     * expects a "token" key.
     */
    private JSONObject tokenJSON;

    /**
     * Mirrors the "userName" value put by the building constructors; the copy constructor leaves
     * it unset.
     */
    private String userName;

    private UserObject(String device, String geoZip, String homeZip, String maxRating) throws JSONException {
        // generate unique user name
        userName = UUID.randomUUID().toString();

        // set JSON attributes object
        JSONObject attributesJSON = new JSONObject();

        // device media rights
        attributesJSON.put("device", device);
        // live/vod flag
        attributesJSON.put("VOD", 0);
        // This variant always reports VOD 0, afterPreflight 1 and subscriber 0.
        attributesJSON.put("afterPreflight", 1);

        // optional max rating param
        if (maxRating != null)
            attributesJSON.put("maxrating", maxRating);

        // no authentication
        attributesJSON.put("subscriber", 0);
        attributesJSON.put("version", "2");

        if (geoZip != null)
            attributesJSON.put("geoZip", geoZip);

        if (homeZip != null)
            attributesJSON.put("homeZip", homeZip);

        // set JSON object params
        put("userName", userName);
        put("attributes", attributesJSON);
    }

    /**
     * Builds an authenticated user with subscriber 1. device and serviceZip are written without
     * null checks, and org.json's put with a null value stores nothing for that key, so a null
     * leaves the key absent.
     */
    private UserObject(String adobePassMVPDID, String serviceZip, String maxRating, boolean isAssetFree, boolean beforeAuth, String assetID, String device) throws JSONException {
        // generate unique user name
        userName = UUID.randomUUID().toString();

        // Example: isAssetFree true stores VOD 1, and false stores 0.
        int isVOD = isAssetFree ? 1 : 0;

        // set JSON attributes object
        JSONObject attributesJSON = new JSONObject();

        if (adobePassMVPDID != null)
            attributesJSON.put("adobeMvpdId", adobePassMVPDID);

        // device media rights
        attributesJSON.put("device", device);
        // live/vod flag
        attributesJSON.put("VOD", isVOD);
        // service zip code
        attributesJSON.put("serviceZip", serviceZip);

        // beforeAuth selects exactly one of beforePreflight or afterPreflight; among the
        // factories, only createBeforePreflightObject passes true.
        if (beforeAuth)
            attributesJSON.put("beforePreflight", 1);
        else
            attributesJSON.put("afterPreflight", 1);

        // optional max rating param
        if (maxRating != null)
            attributesJSON.put("maxrating", maxRating);

        // Empty IDs are skipped as well as null, which is how createBeforePreflightObject, passing
        // "", omits authorizedResources.
        if (assetID != null && assetID.length() > 0)
            attributesJSON.put("authorizedResources", assetID);

        // have to authenticate
        attributesJSON.put("subscriber", 1);
        attributesJSON.put("version", "2");

        // set JSON object params
        put("userName", userName);
        put("attributes", attributesJSON);
    }

    /**
     * Sets the same attributes as the authenticated constructor, plus geoZip and mvpdToken when
     * they are non-null. Only createMvpdUserObject calls it, always with beforeAuth false.
     */
    private UserObject(String adobePassMVPDID, String geoZip, String serviceZip, String maxRating, boolean isAssetFree, boolean beforeAuth, String assetID, String device, String mvpdToken) throws JSONException {
        // generate unique user name
        userName = UUID.randomUUID().toString();

        int isVOD = isAssetFree ? 1 : 0;

        // set JSON attributes object
        JSONObject attributesJSON = new JSONObject();

        if (adobePassMVPDID != null)
            attributesJSON.put("adobeMvpdId", adobePassMVPDID);

        // device media rights
        attributesJSON.put("device", device);
        // live/vod flag
        attributesJSON.put("VOD", isVOD);
        // service zip code
        attributesJSON.put("serviceZip", serviceZip);

        if (beforeAuth)
            attributesJSON.put("beforePreflight", 1);
        else
            attributesJSON.put("afterPreflight", 1);

        // optional max rating param
        if (maxRating != null)
            attributesJSON.put("maxrating", maxRating);

        if (assetID != null && assetID.length() > 0)
            attributesJSON.put("authorizedResources", assetID);

        // have to authenticate
        attributesJSON.put("subscriber", 1);
        attributesJSON.put("version", "2");

        // set JSON object params
        put("userName", userName);

        if (geoZip != null)
            // optional geo zip param
            attributesJSON.put("geoZip", geoZip);

        if (mvpdToken != null)
            attributesJSON.put("mvpdToken", mvpdToken);

        put("attributes", attributesJSON);
    }

    /**
     * Copies by serializing and reparsing, so later changes to the source object do not reach this
     * one.
     */
    private UserObject(JSONObject userJSONObject) throws JSONException{
        super(userJSONObject.toString());
    }

    /**
     * Builds an authenticated user after preflight; like every factory here, it returns null
     * rather than throwing when a JSONException occurs.
     */
    public static UserObject createAfterPreflightObject(String adobePassMVPDID, String serviceZip, String maxRating, boolean isAssetFree, String assetID, String device) {
        UserObject newUser = null;
        try {
            newUser = new UserObject(adobePassMVPDID, serviceZip, maxRating, isAssetFree, false, assetID, device);
        } catch (JSONException e) {
            // could not create JSON object
        }
        return newUser;
    }

    public static UserObject createBeforePreflightObject(String adobePassMVPDID, String serviceZip, String maxRating, boolean isAssetFree, String device) {
        UserObject newUser = null;
        try {
            newUser = new UserObject(adobePassMVPDID, serviceZip, maxRating, isAssetFree, true, "", device);
        } catch (JSONException e) {
            // could not create JSON object
        }
        return newUser;
    }

    public static UserObject createMvpdUserObject(String adobePassMVPDID, String geoZip, String serviceZip, String maxRating, boolean isAssetFree, String assetID, String device, String mvpdToken) {
        UserObject newUser = null;
        try {
            newUser = new UserObject(adobePassMVPDID, geoZip, serviceZip, maxRating, isAssetFree, false, assetID, device, mvpdToken);
        } catch (JSONException e) {
            // could not create JSON object
        }
        return newUser;
    }


    public static UserObject createNewDefaultUserObject(JSONObject tpJSONObject) {
        UserObject newUser = null;
        // A null input, or one carrying an "error" key, gives null. The copy's userName field
        // stays unset because only the JSON content is copied.
        if (tpJSONObject != null && !tpJSONObject.has("error")) {
            // create a copy that has no relation with the given object
            try {
                newUser = new UserObject(tpJSONObject);
            } catch (JSONException e) {
                // could not create JSON object
            }
        }
        return newUser;
    }

    /**
     * Builds a user with no authentication, marked by subscriber 0.
     */
    public static UserObject createUnauthenticatedUserObject(String device, String geoZip, String homeZip, String maxRating) {
        UserObject newUser = null;
        try {
            newUser = new UserObject(device, geoZip, homeZip, maxRating);
        } catch (JSONException e) {
            // could not create JSON object
        }
        return newUser;
    }

    @Override
    public UserObject clone() {
        UserObject outObject = null;
        try {
            // Makes a deep copy through a string round trip, for both the JSON content and the
            // token object.
            outObject = new UserObject(new JSONObject(this.toString()));
            if (this.tokenJSON != null) {
                outObject.setTokenJSON(new JSONObject(this.tokenJSON.toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Set here because the JSON-copy constructor does not assign the field, though the
        // "userName" key is copied with the content.
        outObject.userName = this.userName;
        return outObject;
    }

    public JSONObject getTokenJSON() {
        return tokenJSON;
    }

    /**
     * Returns null when no token object is set or it lacks a "token" key; in that case the
     * JSONException is printed, not thrown.
     */
    public String getTokenString() {
        String outToken = null;
        if (tokenJSON != null) {
            try {
                outToken = tokenJSON.getString("token");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return outToken;
    }

    public void setTokenJSON(JSONObject tokenJSON) {
        this.tokenJSON = tokenJSON;
    }

    /**
     * Serializes only the JSON content, so tokenJSON is never included.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
