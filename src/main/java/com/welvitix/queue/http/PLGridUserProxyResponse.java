/*
 * Handles a reply that carries a user proxy. A body containing a certificate marker is kept
 * verbatim as the proxy; any other body is parsed as a JSON object so the base accessors can
 * report errors. The two-argument super constructor runs debug() before json is assigned, so its
 * log reflects only the HTTP status.
 */
package com.welvitix.queue.http;

import com.welvitix.util.Base64;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class PLGridUserProxyResponse extends PLGridResponse {
    
    private static final Logger logger = LogManager.getLogger(PLGridUserProxyResponse.class);
    
    private String userProxy;
    
    public PLGridUserProxyResponse(int statusCode, String responseBody, Map<String, List<String>> headerFields) {
        super(statusCode, headerFields);
        // responseBody must not be null here, since a null body throws NullPointerException.
        if (responseBody.contains("BEGIN CERTIFICATE")) {
            userProxy = responseBody;
        } else {
            try {
                json = new JSONObject(responseBody);
            } catch (JSONException je) {
                logger.warn("Failed to parse response body: " + responseBody, je);
            }
        }
    }
    
    public String getUserProxy() {
        return userProxy;
    }
    
    /**
     * @return The user proxy encoded in BASE64 format, if retrieved.
     */
    public String getUserProxyBASE64() {
        if (userProxy != null) {
            // Encodes the bytes in the platform default charset; returns null when no certificate
            // body was received.
            return Base64.encodeBytes(userProxy.getBytes(), 8);
        }
        else {
            return null;
        }
    }
}
