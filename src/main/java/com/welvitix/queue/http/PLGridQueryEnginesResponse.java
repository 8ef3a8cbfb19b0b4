/*
 * Collects engine descriptions from the standard-output lines that EngineInfo recognises, in
 * output order, and returns them as an array.
 */
package com.welvitix.queue.http;

import com.commonplatform.plugin.EngineInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PLGridQueryEnginesResponse extends PLGridResponse {
    
    private ArrayList<EngineInfo> engines;
    
    public PLGridQueryEnginesResponse(int statusCode, String responseBody, Map<String, List<String>> headerFields) {
        super(statusCode, responseBody, headerFields);
        parseStandardOutput();
    }
    
    private void parseStandardOutput() {
        // An empty or unparsed body gives an empty list, so getEnginesInfo returns an empty array
        // rather than null.
        engines = new ArrayList<EngineInfo>();
        for(String outLine : getStandardOutput()) {
            if (EngineInfo.isEngineInfo(outLine)) {
                engines.add(EngineInfo.fromString(outLine));
            }
        }
    }
    
    /**
     * Builds a new array on every call, so changing it does not alter the stored list.
     */
    public EngineInfo[] getEnginesInfo() {
        return engines.toArray(new EngineInfo[engines.size()]);
    }

}
