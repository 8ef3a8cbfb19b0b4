/*
 * Extracts the job ID that a submit command printed to standard output, trying every supported
 * submit pattern on each line. When no ID is found, it logs a warning that lists all the output
 * lines.
 */
package com.welvitix.queue.http;

import com.welvitix.queue.SupportedQSub;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PLGridQSubResponse extends PLGridResponse {
    
    private static final Logger logger = LogManager.getLogger(PLGridQSubResponse.class);
    
    /**
     * Stays 0 unless a line matches; any value of 0 or below counts as invalid.
     */
    private int jobID;

    public PLGridQSubResponse(int statusCode, String responseBody, Map<String, List<String>> headerFields) {
        super(statusCode, responseBody, headerFields);
        
        // stop at the first output line matching any submit pattern
        outputLoop:
        for(String outLine : getStandardOutput()) {
            // Group 1 of each pattern is read as the ID, and Integer.parseInt throws
            // NumberFormatException out of the constructor if that text is not an int.
            for(Pattern qsubPattern : SupportedQSub.SUBMIT_PATTERNS) {
                Matcher qsubMatcher = qsubPattern.matcher(outLine);
                if (qsubMatcher.matches()) {
                    jobID = Integer.parseInt(qsubMatcher.group(1));
                    break outputLoop;
                }
            }
        }
        
        // For example, empty output leaves jobID at 0, so the warning is logged with no lines
        // after its heading.
        if (!isValidJobID()) {
            String message = "job ID could not be identified within the following output lines:";
            for(String outLine : getStandardOutput()) {
                message = message + "\n" + outLine;
            }
            logger.warn(message);
        }
    }
    
    public int getJobID() {
        return jobID;
    }
    
    public boolean isValidJobID() {
        return jobID > 0;
    }
    
}
