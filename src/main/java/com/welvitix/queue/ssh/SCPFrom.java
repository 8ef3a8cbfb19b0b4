/*
 * Downloads remote files over an SSH exec channel by running scp in source mode and handling the
 * scp protocol byte by byte. It sends a zero byte, then for each 'C' header reads the size and
 * name, acknowledges, and copies exactly that many bytes to the local file or the given stream. It
 * then checks the trailing ack. Progress is reported after every chunk to the optional procedure
 * listener and SSH listener, and a false from either stops copying the current file.
 * downloadedSize keeps growing across calls on the same instance.
 */
package com.welvitix.queue.ssh;

import com.commonplatform.plugin.RemoteProcedureListener;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

/**
 * SCP client from Remote to local machine. Download a remote file to the local
 * file system.
 */
public class SCPFrom {
  private Session session;
  private RemoteProcedureListener procListener;
  private SSHDownloadProgressListener sshListener;
  /**
   * Passed unchanged to the procedure listener as the overall expected byte count; only the
   * five-argument constructor sets it.
   */
  private long totalSize;
  private long downloadedSize;
  private String procedureID;

  public SCPFrom(Session session) {
    this.session = session;
  }

  public SCPFrom(Session session, SSHDownloadProgressListener listener) {
    this.session = session;
    this.sshListener = listener;
  }

  public SCPFrom(Session session, RemoteProcedureListener procListener,
                 SSHDownloadProgressListener sshListener,
                 long totalSize, String procedureID) {
    this.session = session;
    this.procListener = procListener;
    this.sshListener = sshListener;
    this.totalSize = totalSize;
    this.procedureID = procedureID;
  }

  public void download(String remoteFile, File localFile) throws JSchException, IOException {
    download(remoteFile, localFile, null);
  }

  public void download(String remoteFile, OutputStream os) throws JSchException, IOException {
    download(remoteFile, null, os);
  }

  /**
   * The public overloads pass either localFile or fos, with the other one null.
   */
  private void download(String remoteFile, File localFile, OutputStream fos)
      throws JSchException, IOException {
    try {
      // exec 'scp -f remoteFile' remotely
      String command = "scp -f \"" + remoteFile + "\"";
      Channel channel = session.openChannel("exec");
      ((ChannelExec) channel).setCommand(command);

      // get I/O streams for remote scp
      OutputStream out = channel.getOutputStream();
      InputStream in = channel.getInputStream();

      channel.connect();

      byte[] buf = new byte[1024];
      // send '\0'
      buf[0] = 0;
      out.write(buf, 0, 1);
      out.flush();
      while (true) {
        int c = SSHToolbox.checkAck(in);
        // Any reply other than a 'C' file header ends the download quietly, without an exception.
        if (c != 'C') {
          return;
        }

        // read '0644 '
        in.read(buf, 0, 5);

        // The size is parsed as ASCII decimal digits up to the space; for example, '1234 ' gives
        // ((1*10+2)*10+3)*10+4 = 1234.
        long filesize=0L;
        while (true) {
          if (in.read(buf, 0, 1) < 0) {
            // error
            break;
          }
          if (buf[0] == ' ') {
            break;
          }
          filesize = filesize * 10l + (long) (buf[0] - '0');
        }

        String fileName = null;
        // The name is read one byte at a time into buf until the newline byte.
        for (int i = 0; ; i++) {
          in.read(buf, i, 1);
          if (buf[i] == (byte) 0x0a) {
            fileName = new String(buf, 0, i);
            break;
          }
        }

        // send '\0'
        buf[0] = 0;
        out.write(buf, 0, 1);
        out.flush();

        // read the content of the file
        if (fos == null) {
          // With a directory target, the name sent by the remote side is resolved inside that
          // directory, and resolveInDirectory rejects names that would leave it.
          if (localFile.isDirectory()) { // download file into selected folder
            localFile = resolveInDirectory(localFile, fileName);
          }
          fos = new FileOutputStream(localFile);
        }
        int chunkSize;
        do {
          // Reads no more than the bytes left for this file, so data after it is not consumed; for
          // example, 2500 bytes are read as 1024, 1024 and then 452.
          if (buf.length < filesize) {
            chunkSize = buf.length;
          } else {
            chunkSize = (int) filesize;
          }
          chunkSize = in.read(buf, 0, chunkSize);
          if (chunkSize < 0) {
            // error
            break;
          }
          fos.write(buf, 0, chunkSize);
          downloadedSize += chunkSize;
          boolean canContinue = true;
          if (procListener != null) {
            // Per-file offsets are not tracked here, so a null name, zero lengths and attempt 1
            // are passed with the running totals.
            canContinue &= procListener.downloaded(procedureID, null,
                                                   0L, 0L, 1, downloadedSize, totalSize);
          }
          if (sshListener != null) {
            canContinue &= sshListener.transferred(downloadedSize);
          }
          // After a cancel the file is left partly written; the stream is still closed and the
          // trailing ack is read next.
          if (!canContinue) {
            break;
          }
          filesize -= chunkSize;
          if (filesize == 0L) {
            break;
          }
        } while (true);
        fos.close();
        // Nulled so that the finally block does not close the same stream a second time.
        fos = null;

        if (SSHToolbox.checkAck(in) != 0) {
          return;
        }

        // send '\0'
        buf[0] = 0;
        out.write(buf, 0, 1);
        out.flush();
      }
    } finally {
      try {
        if (fos != null) {
          fos.close();
        }
      } catch (Exception ee) {
      }
    }
  }

  /**
   * Accepts fileName only if its normalized absolute path sits directly inside dir. For example,
   * in /tmp/d the name 'a.txt' gives /tmp/d/a.txt. The names '../x', 'sub/a.txt' and the empty
   * name all throw IOException.
   */
  private static File resolveInDirectory(File dir, String fileName) throws IOException {
    Path base = dir.toPath().toAbsolutePath().normalize();
    Path target = base.resolve(fileName).normalize();
    if (fileName.isEmpty() || !base.equals(target.getParent())) {
      throw new IOException("Invalid file name received: " + fileName);
    }
    return target.toFile();
  }

  /**
   * Gets the running byte total of the SCPFrom instance; returning false stops the copy of the
   * current file.
   */
  public interface SSHDownloadProgressListener {
    public boolean transferred(long downloadedSize);
  }
}
