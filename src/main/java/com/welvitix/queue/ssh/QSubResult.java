/*
 * Extracts the submitted job ID from a copied qsub exec result. Each stdout line is tried against
 * every entry of SUBMIT_PATTERNS, and group 1 of the first full match is parsed as the ID.
 */
package com.welvitix.queue.ssh;

import com.welvitix.queue.SupportedQSub;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QSubResult extends ExecResult {
  /**
   * Stays 0 when no line matches, and isValidJobID treats that as invalid.
   */
  private int jobID;

  public QSubResult(ExecResult baseResult) {
    super(baseResult);
    for (String outLine : baseResult.getOutput()) {
      for (Pattern pattern : SupportedQSub.SUBMIT_PATTERNS) {
        Matcher qsubMatcher = pattern.matcher(outLine);
        if (qsubMatcher.matches()) {
          jobID = Integer.parseInt(qsubMatcher.group(1));
          // Stops at the first match, so later lines are never examined.
          return;
        }
      }
    }
  }

  public int getJobID() {
    return jobID;
  }

  public boolean isValidJobID() {
    return jobID > 0;
  }

  public static void main(String[] argv) {
    String[] testCases = new String[]{
        "5596682.hpc0.local",
        "[INFO] PJM 0000 pjsub Job 4684 submitted."
    };
    for (String testCase : testCases) {
      ExecResult fakedResult = new ExecResult(0, testCase, "");
      QSubResult result = new QSubResult(fakedResult);
      System.out.println("Job ID: " + result.getJobID());
    }
  }
}
