/*
 * Turns a remote directory-listing reply into a list of RemoteFile entries, which callers can then
 * look up by name, count, or check for both status files. The constructor used decides how the
 * reply is parsed: the int-first form matches each standard-output line of a JSON-object body
 * against the ls pattern, and the string-first form reads each element of a JSON-array body.
 */
package com.welvitix.queue.http;

import com.welvitix.queue.RemoteExecutionToolbox;
import com.welvitix.queue.RemoteFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class PLGridListDirResponse extends PLGridResponse {
    
    private ArrayList<RemoteFile> items = new ArrayList<RemoteFile>();
    
    public PLGridListDirResponse(int statusCode, String responseBody, Map<String, List<String>> headerFields) {
        super(statusCode, responseBody, headerFields);
        
        // Lines that do not match LS_PATTERN are skipped, so output with no matching lines leaves
        // the list empty.
        for(String outLine : getStandardOutput()) {
            Matcher lsMatcher = RemoteExecutionToolbox.LS_PATTERN.matcher(outLine);
            if (lsMatcher.matches()) {
                items.add(new RemoteFile(lsMatcher));
            }
        }
    }
    
    public PLGridListDirResponse(String responseBody, int statusCode, Map<String, List<String>> headerFields) {
        super(responseBody, statusCode, headerFields);
        
        // jsonArray stays null when the body is not a JSON array, because the superclass only logs
        // that failure; the list then stays empty.
        if (jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
                items.add(new RemoteFile(jsonArray.getJSONObject(i)));
            }
        }
    }
    
    public Iterable<RemoteFile> getItems() {
        return items;
    }
    
    /**
     * Scans in listing order and returns the first entry whose name is exactly equal, or null when
     * none matches.
     */
    public RemoteFile getItem(String fileName) {
        for(RemoteFile item : items) {
            if (item.getName().equals(fileName)) {
                return item;
            }
        }
        return null;
    }
    
    public int getItemCount() {
        return items.size();
    }
    
    /**
     * Both the status output file and the status error file must be listed, so either one alone
     * gives false.
     */
    public boolean isStatusFilesPresent() {
        boolean stdoutPresent = false;
        boolean stderrPresent = false;
        for(RemoteFile item : items) {
            stderrPresent |= item.getName().equals(PLGridToolbox.STATUS_ERR_FILE);
            stdoutPresent |= item.getName().equals(PLGridToolbox.STATUS_OUT_FILE);
        }
        return stdoutPresent && stderrPresent;
    }
}
