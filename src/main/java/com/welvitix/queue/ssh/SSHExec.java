package com.welvitix.queue.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SSHExec {
  private Session session;

  public SSHExec(Session session) {
    this.session = session;
  }

  /**
   * Execute a command on the remote host and return its result.
   *
   * @param commandLine the full command string to execute
   * @return ExecResult object holding the result of remote execution
   */
  public ExecResult execute(String commandLine) throws JSchException, IOException {
    return execute(commandLine, null);
  }

  /**
   * Execute a command on the remote host and return its result.
   *
   * @param commandLine the full command string to execute
   * @param is the input stream to feed to the command
   * @return ExecResult object holding the result of remote execution
   */
  public ExecResult execute(String commandLine, InputStream is) throws JSchException, IOException {
    Channel channel = session.openChannel("exec");
    ((ChannelExec) channel).setCommand(commandLine);

    // Streams setup
    channel.setInputStream(is);

    ByteArrayOutputStream errBAOS = new ByteArrayOutputStream(512);
    ((ChannelExec) channel).setErrStream(errBAOS);
    InputStream in = channel.getInputStream();

    channel.connect();

    String output = ""; // we assume that the output is not so long for this to become a problem
    int exitStatus = 0;
    byte[] tmp = new byte[1024];
    while (true) {
      while (in.available() > 0) {
        int i = in.read(tmp, 0, 1024);
        if (i < 0) break;
        output += new String(tmp, 0, i);
      }
      if (channel.isClosed()) {
        // output that arrived with the close is read before leaving
        if (in.available() > 0) continue;
        exitStatus = channel.getExitStatus();
        break;
      }
      try {
        Thread.sleep(500);
      } catch (InterruptedException ee) {
      }
    }
    channel.disconnect();
    String err="";
    if( errBAOS.size() > 0 ){
      err = errBAOS.toString("UTF-8");
    }
    return new ExecResult(exitStatus, output, err);
  }
}
