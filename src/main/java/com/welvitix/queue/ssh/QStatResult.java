/*
 * Turns the stdout of a copied qstat exec result into Job objects keyed by job ID. Each output
 * line is tried against the qstat pattern of every supported scheduler, in the order
 * getSupportedSchedulers returns them. The first full match builds the Job, and lines that match
 * no pattern are ignored. A later line with the same job ID replaces the earlier Job, because the
 * map is keyed by ID. The main method sends sample lines through this same path and prints the
 * scheduler and state it recognized.
 */
package com.welvitix.queue.ssh;

import com.welvitix.queue.Job;
import com.welvitix.queue.SupportedQStat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Extract information about jobs from the result of a qstat command.
 */
public class QStatResult extends ExecResult {
  /**
   * A HashMap, so getJobs iterates in no fixed order rather than in output order.
   */
  private Map<Integer, Job> jobs = new HashMap<>();

  public QStatResult(ExecResult baseResult) {
    super(baseResult);
    for (String outLine : baseResult.getOutput()) {
      // The first scheduler whose pattern matches the line wins.
      for (SupportedQStat qstat : SupportedQStat.getSupportedSchedulers()) {
        Matcher statMatcher = qstat.getQstatPattern().matcher(outLine);
        if (statMatcher.matches()) {
          // Known qstat line
          Job job = new Job(statMatcher, qstat);
          jobs.put(job.getJobID(), job);
          break;
        }
      }
    }
  }

  public Iterable<Job> getJobs() {
    return jobs.values();
  }

  public Job getJob(int jobID) {
    return jobs.get(jobID);
  }

  public int getJobCount() {
    return jobs.size();
  }

  // For testing purposes.
  public static void main(String[] argv) {
    // Each sample is parsed on its own, as one line of stdout with exit status zero and empty
    // stderr.
    String[] testResults = new String[]{
        "     2 0.55500 SGqsub_tes testuser  t     01/14/2021 13:41:57 all.q@node01.example                    1    ",
        "495.node01.example   testuser workq    1637051273    --    1   4    --    --  Q   -- ",
        "4010       j166303055 NM RNA demouser (09/13 09:56)   0012:00:00            1               -      -    -           ",
        "4006       exec.sh    NM RUN demouser 09/13 09:14:29  0012:00:00            1               -      -    -           ",
        "                3     batch     test testuser  R       0:20      1 node01.example"

    };
    for (String testLine : testResults) {
      ExecResult fakedResult = new ExecResult(0, testLine, "");
      QStatResult statResult = new QStatResult(fakedResult);
      for (Iterator<Job> jobIter = statResult.getJobs().iterator(); jobIter.hasNext(); ) {
        Job job = jobIter.next();
        // A line can match a scheduler's pattern and still give no state, so that case is printed
        // with the raw line.
        if (job.getState() != null) {
          System.out.println(String.format("Identified job %d -> %s, recognized as %s",
                                           job.getJobID(), job.getState().getDescription(),
                                           job.getRecognizedScheduler().name()));
        } else {
          System.out.println(String.format("Recognized as %s but state is NOT known in '%s'",
                                           job.getRecognizedScheduler().name(), testLine));
        }
      }
    }
  }
}
