/*
 * Holds the values sent with every API call and renders them in two forms. getApi builds a JSON
 * object with the access key, the app id and the timestamp. toString builds a form-encoded body
 * that also adds every set user, service and MCP parameter. Setters fill three EnumMaps. The
 * timestamp is device seconds plus an offset that setTimeOffset stores and isSynchronized reports,
 * and it is recomputed on each render, so two renders a second apart differ.
 */
package com.jalvilix.androidsdk.data.api;

import android.content.Context;

import com.jalvilix.androidsdk.JalvilixConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parameters sent with each call of the API: the access key, the app id, the timestamp
 * synchronized with the server, and the user, service and MCP values set by the caller.
 */
public class ApiParams {

    /** User authentication parameters, sent under their key. */
    public enum AuthParam {
        MVPD("mvpd");

        /**
         * The name sent on the wire, which differs from the constant name; for example, MVPD is
         * sent as "mvpd".
         */
        final String key;

        AuthParam(String key) {
            this.key = key;
        }
    }

    /** Service parameters, sent under their key. */
    public enum ServiceParam {
        HZIP("serviceZip");

        final String key;

        ServiceParam(String key) {
            this.key = key;
        }
    }

    /** MCP parameters, sent under their name. */
    public enum McpParam {
        /**
         * These are sent under the constant names themselves, for example mcp_upid.
         */
        mcp_event_id, mcp_upid, mcp_video_id
    }

    private final String anvack;
    private final String appId;

    /** Seconds added to the device time to get the server time. */
    private int timeOffset;
    /**
     * Stays false until setTimeOffset is first called; until then the offset is 0 and the device
     * clock is used as it is.
     */
    private boolean synchronizedTime = false;

    private final Map<AuthParam, String> authParams = new EnumMap<>(AuthParam.class);
    private final Map<ServiceParam, String> serviceParams = new EnumMap<>(ServiceParam.class);
    private final Map<McpParam, String> mcpParams = new EnumMap<>(McpParam.class);

    /**
     * The context and configuration are those of the client; the parameters read neither.
     *
     * @throws IllegalArgumentException if there is no API key, which every URL template needs.
     */
    public ApiParams(Context context, String apiKey, String appId, JalvilixConfig config) {
        // The context and config are accepted but never stored.
        if (apiKey == null || apiKey.length() == 0) {
            throw new IllegalArgumentException("No API key");
        }
        this.anvack = apiKey;
        // appId may be null, and toString then leaves it out of the body.
        this.appId = appId;
    }

    /** The access key that fills {{ANVACK}}. */
    public String getAnvack() {
        return anvack;
    }

    /** True once the offset to the server time has been set. */
    public boolean isSynchronized() {
        return synchronizedTime;
    }

    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
        synchronizedTime = true;
    }

    /** The value of the parameter, or "" if it is not set. */
    public String getAuthParam(AuthParam key) {
        String value = authParams.get(key);
        // Unset and null-valued parameters both read as "", and toString leaves both out.
        return value == null ? "" : value;
    }

    public void setAuthParam(AuthParam key, String value) {
        authParams.put(key, value);
    }

    /** The value of the parameter, or "" if it is not set. */
    public String getServiceParam(ServiceParam key) {
        String value = serviceParams.get(key);
        return value == null ? "" : value;
    }

    public void setServiceParam(ServiceParam key, String value) {
        serviceParams.put(key, value);
    }

    public void setMcpParam(McpParam key, String value) {
        mcpParams.put(key, value);
    }

    /**
     * The authentication object put under "api" in JSON requests: the access key, the app id (left
     * out when null) and the server-synchronized time in seconds.
     */
    public Object getApi() throws JSONException {
        JSONObject api = new JSONObject();
        api.put("anvack", anvack);
        api.put("appid", appId);
        api.put("ts", getTimestamp());
        return api;
    }

    private long getTimestamp() {
        // The result is in whole seconds: for example, 1000500 ms on the device with an offset of
        // -5 gives 1000 - 5 = 995.
        return System.currentTimeMillis() / 1000 + timeOffset;
    }

    /**
     * The form-encoded POST body: the authentication values, then every non-empty user, service
     * and MCP parameter.
     */
    @Override
    public String toString() {
        StringBuilder body = new StringBuilder();
        append(body, "anvack", anvack);
        append(body, "appid", appId);
        append(body, "ts", String.valueOf(getTimestamp()));
        // EnumMap iterates in declaration order, so the body order is fixed whatever order the
        // setters were called in.
        for (Map.Entry<AuthParam, String> param : authParams.entrySet()) {
            append(body, param.getKey().key, param.getValue());
        }
        for (Map.Entry<ServiceParam, String> param : serviceParams.entrySet()) {
            append(body, param.getKey().key, param.getValue());
        }
        for (Map.Entry<McpParam, String> param : mcpParams.entrySet()) {
            append(body, param.getKey().name(), param.getValue());
        }
        return body.toString();
    }

    private static void append(StringBuilder body, String key, String value) {
        // Null and empty values are dropped entirely, key included.
        if (value == null || value.length() == 0) {
            return;
        }
        if (body.length() > 0) {
            body.append('&');
        }
        try {
            // Only the value is encoded, with UTF-8 form encoding, so "a b&c" becomes "a+b%26c";
            // keys are written as given.
            body.append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }
}
