/*
 * Parses scheduler status output into jobs keyed by job ID, trying each supported scheduler's line
 * pattern against every standard-output line and building a Job from each match. If two matching
 * lines carry the same ID, the later line replaces the earlier one.
 */
package com.welvitix.queue.http;

import com.welvitix.queue.Job;
import com.welvitix.queue.SupportedQStat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class PLGridQStatResponse extends PLGridResponse {

    private Map<Integer, Job> jobs = new HashMap<Integer, Job>();

    public PLGridQStatResponse(int statusCode, String responseBody, Map<String, List<String>> headerFields) {
        super(statusCode, responseBody, headerFields);

        // The order returned by getSupportedSchedulers decides which scheduler is used when lines
        // could match more than one pattern.
        for(SupportedQStat qstat : SupportedQStat.getSupportedSchedulers()) {
            for(String outLine : getStandardOutput()) {
                Matcher statMatcher = qstat.getQstatPattern().matcher(outLine);
                if (statMatcher.matches()) {
                    Job job = new Job(statMatcher, qstat);
                    jobs.put(job.getJobID(), job);
                }
            }
            // the first scheduler whose lines match reads them all
            if (jobs.size() > 0) {
                break;
            }
        }
    }

    public Iterable<Job> getJobs() {
        return jobs.values();
    }

    /**
     * Returns null when no parsed line carried this ID.
     */
    public Job getJob(int jobID) {
        return jobs.get(jobID);
    }

    public int getJobCount() {
        return jobs.size();
    }

}
