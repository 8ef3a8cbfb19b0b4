/*
 * Uploads a single file or a whole directory tree over an SSH exec channel by running scp in sink
 * mode and writing its protocol directly. Each control line is followed by an ack read through
 * SSHToolbox.checkAck: T for timestamps, C for a file header, D to start a directory and E to end
 * one. Each file's closing zero byte is also followed by an ack. A nonzero ack stops the upload.
 * uploadFile reports failure by returning that ack value, while the recursive directory walk
 * throws IOException to the caller of uploadWorkdir. Files are sent with mode 0644 and directories
 * with 0755.
 */
package com.welvitix.queue.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SCP client from local machine to Remote.
 */
public class SCPTo {
  private Session session;
  private SSHUploadProgressListener listener;
  /**
   * Nothing in this class changes it, so -p is passed and a T line comes before every file.
   */
  private boolean ptimestamp = true;

  public SCPTo(Session session) {
    this.session = session;
  }

  public SCPTo(Session session, SSHUploadProgressListener listener) {
    this.session = session;
    this.listener = listener;
  }

  /**
   * @param file       the local file
   * @param remotePath the remote absolute path of the file upon upload
   */
  public int uploadFile(File file, String remotePath) throws JSchException, IOException {
    if (!file.isFile()) {
      throw new IllegalArgumentException("uploadFile() requires a regular file.");
    }
    // For example, with ptimestamp true and remotePath /data/in.txt, this builds 'scp -p -t
    // /data/in.txt'.
    String command = "scp " + (ptimestamp ? "-p" : "") + " -t " + remotePath;
    Channel channel = session.openChannel("exec");
    ((ChannelExec) channel).setCommand(command);

    // get I/O streams for remote scp
    OutputStream out = channel.getOutputStream();
    InputStream in = channel.getInputStream();

    channel.connect();

    // The remote scp sends an initial ack once it is ready; a nonzero value is returned to the
    // caller after the channel is disconnected.
    int ack = SSHToolbox.checkAck(in);
    if (ack != 0) {
      channel.disconnect();
      return ack;
    }

    if (ptimestamp) {
      // Times are in whole seconds, and the modification time also stands in for the access time;
      // for example, lastModified 5500 ms gives 'T5 0 5 0'.
      command = "T" + (file.lastModified() / 1000) + " 0";
      // The access time should be sent here,
      // but it is not accessible with JavaAPI ;-<
      command += (" " + (file.lastModified() / 1000) + " 0\n");
      out.write(command.getBytes());
      out.flush();
      ack = SSHToolbox.checkAck(in);
      if (ack != 0) {
        channel.disconnect();
        return ack;
      }
    }

    // send "C0644 filesize filename", where filename should not include '/'
    long filesize = file.length();
    // Only the base name is sent, and the size must equal the number of data bytes that follow.
    command = "C0644 " + filesize + " " + file.getName() + "\n";
    out.write(command.getBytes());
    out.flush();
    ack = SSHToolbox.checkAck(in);
    if (ack != 0) {
      channel.disconnect();
      return ack;
    }

    // send the content of the file
    FileInputStream fis = new FileInputStream(file);
    byte[] buf = new byte[1024];
    int len;
    // Streams the whole file before the terminating byte; no progress listener is called on this
    // path.
    while ((len = fis.read(buf)) > 0) {
      out.write(buf, 0, len);
    }
    fis.close();
    // send '\0'
    buf[0] = 0;
    // The zero byte marks the end of the file data, and the remote side confirms it with an ack.
    out.write(buf, 0, 1);
    out.flush();
    ack = SSHToolbox.checkAck(in);
    if (ack != 0) {
      channel.disconnect();
      return ack;
    }
    out.close();

    channel.disconnect();
    return 0;
  }

  /**
   * Upload an entire local directory to a remote location.
   *
   * @param localDir  the local directory to upload
   * @param remoteDir the absolute remote path where the directory should be created
   * @return exit status of the operation (0 for success)
   */
  public int uploadWorkdir(File localDir, String remoteDir) throws JSchException, IOException {
    if (!localDir.isDirectory()) {
      throw new IllegalArgumentException("uploadWorkdir() requires a local directory.");
    }

    // Splits the target into parent and last segment. For example, /home/u/job1 gives parent
    // /home/u and name job1, and /job1 gives an empty parent.
    int lastSlash = remoteDir.lastIndexOf('/');
    if (lastSlash < 0) {
      throw new IllegalArgumentException("Remote directory path must be absolute.");
    }
    String remoteParent = remoteDir.substring(0, lastSlash);
    String remoteDirName = remoteDir.substring(lastSlash + 1);

    // Recursive sink mode in the parent; the D line below names the directory to create there.
    String command = "scp -r -t " + remoteParent;
    Channel channel = session.openChannel("exec");
    ((ChannelExec) channel).setCommand(command);

    // get I/O streams for remote scp
    OutputStream out = channel.getOutputStream();
    InputStream in = channel.getInputStream();

    channel.connect();

    int ack = SSHToolbox.checkAck(in);
    if (ack != 0) {
      channel.disconnect();
      return ack;
    }

    // Send the directory start command
    command = "D0755 0 " + remoteDirName + "\n";
    out.write(command.getBytes());
    out.flush();
    ack = SSHToolbox.checkAck(in);
    if (ack != 0) {
      channel.disconnect();
      return ack;
    }

    // Send contents of the local directory
    File[] files = localDir.listFiles();
    if (files != null) {
      // A one-element array, so all recursive calls share one running byte total for the listener.
      long[] uploadedBytes = new long[]{0};
      for (File file : files) {
        sendRecursive(file, out, in, uploadedBytes, ptimestamp);
      }
    }

    // Send directory end command
    command = "E\n";
    out.write(command.getBytes());
    out.flush();
    ack = SSHToolbox.checkAck(in);
    if (ack != 0) {
      channel.disconnect();
      return ack;
    }

    out.close();
    channel.disconnect();
    return 0;
  }

  /**
   * Sends one entry. A directory goes as a D line, then its children, then E. A regular file goes
   * as an optional T line, a C header, its data and a zero byte. Each step waits for an ack and
   * throws IOException if it is nonzero.
   */
  private void sendRecursive(File file, OutputStream out, InputStream in, long[] uploadedBytes,
                             boolean ptimestamp) throws IOException {
    if (file.isDirectory()) {
      String command = "D0755 0 " + file.getName() + "\n";
      out.write(command.getBytes());
      out.flush();
      int ack = SSHToolbox.checkAck(in);
      if (ack != 0) {
        throw new IOException("Failed to send directory start command, ack: " + ack);
      }

      File[] files = file.listFiles();
      if (files != null) {
        for (File child : files) {
          sendRecursive(child, out, in, uploadedBytes, ptimestamp);
        }
      }

      command = "E\n";
      out.write(command.getBytes());
      out.flush();
      ack = SSHToolbox.checkAck(in);
      if (ack != 0) {
        throw new IOException("Failed to send directory end command, ack: " + ack);
      }
    } else {
      if (ptimestamp) {
        String command = "T" + (file.lastModified() / 1000) + " 0 " + (file.lastModified() / 1000) + " 0\n";
        out.write(command.getBytes());
        out.flush();
        int ack = SSHToolbox.checkAck(in);
        if (ack != 0) {
          throw new IOException("Failed to send timestamp command, ack: " + ack);
        }
      }

      long filesize = file.length();
      String command = "C0644 " + filesize + " " + file.getName() + "\n";
      out.write(command.getBytes());
      out.flush();
      int ack = SSHToolbox.checkAck(in);
      if (ack != 0) {
        throw new IOException("Failed to send file command, ack: " + ack);
      }

      FileInputStream fis = new FileInputStream(file);
      byte[] buffer = new byte[1024];
      int len;
      while ((len = fis.read(buffer)) > 0) {
        out.write(buffer, 0, len);
        uploadedBytes[0] += len;
        // The listener sees the total across the whole upload; returning false closes the file and
        // aborts with IOException.
        if (listener != null && !listener.transferred(uploadedBytes[0])) {
          fis.close();
          throw new IOException("Transfer cancelled by listener");
        }
      }
      fis.close();

      // A single zero byte ends this file's data, just as in uploadFile.
      out.write(0);
      out.flush();
      ack = SSHToolbox.checkAck(in);
      if (ack != 0) {
        throw new IOException("Failed to complete file transfer, ack: " + ack);
      }
    }
  }

  /**
   * Only the directory upload calls this listener; uploadFile never does.
   */
  public interface SSHUploadProgressListener {
    public boolean transferred(long uploadedBytes);
  }
}
