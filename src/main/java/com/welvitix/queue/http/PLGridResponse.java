/*
 * Wraps a reply from the remote execution HTTP service: it stores the status code and headers and
 * parses the body into a JSON object or a JSON array, depending on the constructor. Exit code,
 * status, messages and output lines are all read from that object's fields. Each constructor ends
 * with debug(), which logs the combined output when the reply is not OK. Subclasses parse their
 * own data only after super returns, so debug sees just the base state. A missing or unparsed body
 * makes the accessors fall back to null, 0, empty arrays or UNKNOWN.
 */
package com.welvitix.queue.http;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PLGridResponse {
    
    /**
     * A status string must match one of these names exactly, including case; anything else becomes
     * UNKNOWN.
     */
    public enum Status {
        OK, ERROR, UNKNOWN
    };
    
    public static final int HTTP_STATUS_OK = 200;
    
    private static final Logger logger = LogManager.getLogger(PLGridResponse.class);
    
    private int statusCode;
    /**
     * Only the int-first constructor or a subclass sets json, and only the string-first
     * constructor sets jsonArray, so the other field stays null.
     */
    protected JSONObject json;
    protected JSONArray jsonArray;
    private Map<String, List<String>> headerFields;
    
    /**
     * If the body is not a JSON object, the error is logged and json stays null, so the accessors
     * return their defaults.
     */
    public PLGridResponse(int statusCode, String responseBody, Map<String, List<String>> headerFields) {
        this.statusCode = statusCode;
        this.headerFields = headerFields;
        try {
            json = new JSONObject(responseBody);
        } catch (JSONException je) {
            logger.warn("Failed to parse response body: " + responseBody, je);
        }
        debug();
    }
    
    /**
     * Only the argument order separates this array-parsing constructor from the object-parsing
     * one.
     */
    public PLGridResponse(String responseBody, int statusCode, Map<String, List<String>> headerFields) {
        this.statusCode = statusCode;
        this.headerFields = headerFields;
        try {
            jsonArray = new JSONArray(responseBody);
        } catch (JSONException je) {
            logger.warn("Failed to parse response body: " + responseBody, je);
        }
        debug();
    }
    
    /**
     * Parses no body; a subclass may assign json itself afterwards.
     */
    public PLGridResponse(int statusCode, Map<String, List<String>> headerFields) {
        this.statusCode = statusCode;
        this.headerFields = headerFields;
        debug();
    }
    
    public int getStatusCode() {
        return statusCode;
    }
    
    public Map<String, List<String>> getHeaderFields() {
        return headerFields;
    }
    
    /**
     * A missing exit_code counts as 0 and a missing status as UNKNOWN, so an empty body with HTTP
     * 200 still counts as OK.
     */
    public boolean isResponseOK() {
        return isStatusCodeOK() && getExitCode() == 0 && getStatus() != Status.ERROR;
    }
    
    /**
     * All output arrives as one string split on newlines, and split drops trailing empty strings,
     * so "a\nb\n" gives two lines.
     */
    public String[] getStandardOutput() {
        String singleLine = json != null ? json.optString("standard_output", null) : null;
        return singleLine != null ? singleLine.split("\n") : new String[0];
    }
    
    public String[] getStandardError() {
        String singleLine = json != null ? json.optString("error_output", null) : null;
        return singleLine != null ? singleLine.split("\n") : new String[0];
    }
    
    public String getErrorMessage() {
        return json != null ? json.optString("error_message", null) : null;
    }
    
    public int getExitCode() {
        return json != null ? json.optInt("exit_code", 0) : 0;
    }
    
    public String getProcessID() {
        return json != null ? json.optString("process_id", null) : null;
    }
    
    /**
     * Returns null when the "finished" key is absent, otherwise its boolean value, or false if
     * that value is not boolean.
     */
    public Boolean isFinished() {
        return json != null && json.keySet().contains("finished") ? json.optBoolean("finished", false) : null;
    }
    
    /**
     * Reads the last standard-output line as an integer, so output "done\n3" yields 3. It returns
     * null when there is no output or the last line is not a plain integer.
     */
    public Integer getInteractiveExitCode() {
        Integer interactiveExitCode = null;
        String[] stdout = getStandardOutput();
        if (stdout.length > 0) {
            String line = stdout[stdout.length - 1];
            try {
                interactiveExitCode = Integer.parseInt(line);
            } catch(NumberFormatException e) {
            }
        }
        return interactiveExitCode;
    }
    
    /**
     * Because valueOf is case-sensitive, "ok" becomes UNKNOWN and is logged as unexpected.
     */
    public Status getStatus() {
        Status status = Status.UNKNOWN;
        String actualStatusString = json != null ? json.optString("status", null) : null;
        if (actualStatusString != null) {
            try {
                status = Status.valueOf(actualStatusString);
            } catch (IllegalArgumentException e) {
                status = Status.UNKNOWN;
                logger.warn("Unexpected status: " + actualStatusString);
            }
        }
        return status;
    }
    
    /**
     * Lines come in this order: HTTP problem, ERROR status, non-zero exit code, error message,
     * stderr lines, then stdout lines. For example, HTTP 500 with exit_code 2 starts with "HTTP
     * status code: 500" and then "Exit code: 2".
     */
    public String[] getCombinedOutputArray() {
        ArrayList<String> output = new ArrayList<String>();
        
        if (!isStatusCodeOK()) {
            output.add("HTTP status code: " + statusCode);
        }
        
        Status status = getStatus();
        if (status == Status.ERROR) {
            output.add("Status: ERROR");
        }
        
        if (getExitCode() != 0) {
            output.add("Exit code: " + getExitCode());
        }
        
        String errMsg = getErrorMessage();
        if (errMsg != null && errMsg.length() > 0) {
            output.add(errMsg);
        }
        
        for (String line : getStandardError()) {
            output.add(line);
        }
        
        for (String line : getStandardOutput()) {
            output.add(line);
        }

        return output.toArray(new String[output.size()]);
    }
    
    /**
     * Joins the lines with newlines and no trailing newline; an empty array gives "".
     */
    public String getCombinedOutput() {
        String output = "";
        for(String line : getCombinedOutputArray()) {
            if (output.length() > 0) {
                output += "\n";
            }
            output += line;
        }
        return output;
    }
    
    /**
     * Runs during construction, before any subclass field has been set.
     */
    private void debug() {
        if (!isResponseOK()) {
            String[] debugData = getCombinedOutputArray();
            for (String line : debugData) {
                logger.warn("Response issue: " + line);
            }
        }
    }
    
    /**
     * Accepts only 200 and 201 (HTTP_CREATED); any other 2xx code is treated as a failure.
     */
    private boolean isStatusCodeOK() {
        return statusCode == HTTP_STATUS_OK || statusCode == HttpURLConnection.HTTP_CREATED;
    }

}
