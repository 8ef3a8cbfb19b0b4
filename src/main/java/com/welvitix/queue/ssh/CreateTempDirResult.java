/*
 * Wraps a copied exec result together with a temporary directory path string supplied by the
 * caller.
 */
package com.welvitix.queue.ssh;

public class CreateTempDirResult extends ExecResult {
  private String tempDirPath;

  public CreateTempDirResult(ExecResult baseResult, String tempDirPath) {
    super(baseResult);
    this.tempDirPath = tempDirPath;
  }

  public String getTempDirPath() {
    return tempDirPath;
  }
}
