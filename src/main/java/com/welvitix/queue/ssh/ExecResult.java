package com.welvitix.queue.ssh;

/**
 * Class for holding the result of a ssh exec command.
 */
public class ExecResult {
  /**
   * Exit status indicating an error when the actual exit code reported by the
   * server is zero, stdout is empty and the content of stderr is not empty.
   */
  public static final int ERROR_EXIT_STATUS_BY_CONTENT = -17523929;
  private int exitStatus;
  private String[] output;
  private String[] err;
  private String libraryErrorMessage;

  /**
   * Create an instance of ExecResult from the raw output of a ssh exec command.
   *
   * @param exitStatus       the remote command exit status
   * @param singleLineOutput the stdout output of the remote command
   * @param singleLineErr    the stderr output of the remote command
   */
  public ExecResult(int exitStatus, String singleLineOutput, String singleLineErr) {
    this.exitStatus = exitStatus;
    if (singleLineOutput.length() > 0) {
      this.output = singleLineOutput.split("\n");
    } else {
      this.output = new String[0];
    }
    if (singleLineErr.length() > 0) {
      this.err = singleLineErr.split("\n");
    } else {
      this.err = new String[0];
    }
  }

  /**
   * Copy constructor.
   */
  public ExecResult(ExecResult source) {
    this.exitStatus = source.exitStatus;
    this.output = new String[source.output.length];
    System.arraycopy(source.output, 0, this.output, 0, source.output.length);
    this.err = new String[source.err.length];
    System.arraycopy(source.err, 0, this.err, 0, source.err.length);
    if (exitStatus == 0 && output.length == 0 && err.length > 0) {
      this.exitStatus = ERROR_EXIT_STATUS_BY_CONTENT;
    }
  }

  /**
   * Return the remote command exit status.
   *
   * @return remote command exit status
   */
  public int getExitStatus() {
    return exitStatus;
  }

  /**
   * @return lines of stdout
   */
  public String[] getOutput() {
    return output;
  }

  /**
   * @return lines of stderr
   */
  public String[] getErr() {
    return err;
  }

  /**
   * Return if there is some output, either on stdout or stderr.
   *
   * @return true if either stdout or stderr is non-empty
   */
  public boolean isAnyOutput() {
    return err.length > 0 || output.length > 0;
  }

  public void setLibraryErrorMessage(String libraryErrorMessage) {
    this.libraryErrorMessage = libraryErrorMessage;
  }

  public String getLibraryErrorMessage() {
    return libraryErrorMessage;
  }
}
