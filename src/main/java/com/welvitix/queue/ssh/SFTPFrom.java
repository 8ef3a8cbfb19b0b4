/*
 * Downloads one remote file over SFTP, appending to whatever the local file already holds so that
 * an interrupted transfer resumes at the local length. The remote size is read once with lstat.
 * Bytes are then streamed from that offset while both listeners receive progress. An SftpException
 * or IOException leads to reconnect tries through the session manager, each after a
 * RETRY_WAIT_TIME pause. The loop ends when the local length reaches the remote size, a listener
 * returns false, or attempts run out; the last case throws JSchException.
 */
package com.welvitix.queue.ssh;

import com.commonplatform.plugin.RemoteProcedureListener;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SFTP client from Remote to local machine. Download a remote file to the local
 * file system.
 */
public class SFTPFrom {
  private static final Logger log = LogManager.getLogger(SFTPFrom.class);
  /**
   * Upper bound for attempt, which counts the first try as attempt 1.
   */
  private static final int MAX_RETRY = 3;
  private static final int RETRY_WAIT_TIME = 10; // in seconds

  private SSHSessionManager sessionManager;
  private Session session;
  private RemoteProcedureListener procListener;
  private SSHDownloadProgressListener sshListener;
  private long totalSize;
  /**
   * Running total reported to listeners; it starts from the bytes already on disk and keeps
   * growing if the same instance downloads again.
   */
  private long downloadedSize;
  private String procedureID;

  public SFTPFrom(SSHSessionManager sessionManager) {
    this.sessionManager = sessionManager;
  }

  public SFTPFrom(SSHSessionManager sessionManager, SSHDownloadProgressListener sshListener) {
    this.sessionManager = sessionManager;
    this.sshListener = sshListener;
  }

  public SFTPFrom(SSHSessionManager sessionManager, RemoteProcedureListener procListener,
                 SSHDownloadProgressListener sshListener,
                 long totalSize, String procedureID) {
    this.sessionManager = sessionManager;
    this.procListener = procListener;
    this.sshListener = sshListener;
    this.totalSize = totalSize;
    this.procedureID = procedureID;
  }

  public void download(String remoteFile, File localFile) throws JSchException, IOException {
    // The local length becomes the resume offset; for example, a 4096-byte partial file starts the
    // remote read at 4096, and those bytes count as already downloaded.
    long localLength = localFile.exists() ? localFile.length() : 0;
    downloadedSize += localLength;
    Long remoteLength = null;
    int attempt = 1;
    String fileName = localFile.getName();

    session = sessionManager.getSession();
    com.jcraft.jsch.Channel channel;
    ChannelSftp sftpChannel;
    boolean canContinue = true;

    // Resume into the existing local file, retrying on failures
    try (FileOutputStream fos = new FileOutputStream(localFile, true)) {
      while (canContinue && (remoteLength == null || localLength < remoteLength) && attempt <= MAX_RETRY) {
        sftpChannel = null;
        try {
          channel = session.openChannel("sftp");
          channel.connect();
          sftpChannel = ((ChannelSftp) channel);
          if (remoteLength == null) {
            // Fetched on the first successful channel and reused by later attempts.
            remoteLength = sftpChannel.lstat(remoteFile).getSize();
          }
          if (localLength < remoteLength) {
            // Starts the remote read at localLength, so bytes written by an earlier attempt are
            // not fetched again.
            InputStream stream = sftpChannel.get(remoteFile, null, localLength);
            byte[] buffer = new byte[32768];
            int count = 0;
            do {
              // Stops on cancellation or at end of stream.
              if (!canContinue || (count = stream.read(buffer)) <= -1) {
                break;
              }
              fos.write(buffer, 0, count);
              downloadedSize += count;
              localLength += count;
              if (procListener != null) {
                canContinue &= procListener.downloaded(procedureID, fileName, localLength, remoteLength,
                                                       attempt, downloadedSize, totalSize);
              }
              if (sshListener != null) {
                canContinue &= sshListener.transferred(downloadedSize);
              }
            } while (localLength < remoteLength);
          }
          sftpChannel.exit();
        } catch (SftpException | IOException se) {
          // attempt is shared with the outer loop and compared before it is incremented, so the
          // values 1, 2 and 3 pass. At most MAX_RETRY reconnects are tried over the whole download
          // before both loops end.
          while (canContinue && attempt++ <= MAX_RETRY) {
            // A non-null channel means reconnecting worked, so the outer loop tries again from
            // localLength.
            if ((sftpChannel = recreateChannel(sftpChannel, RETRY_WAIT_TIME)) != null) {
              break;
            }
            // The listener hears about each failed reconnect and can cancel further tries by
            // returning false.
            if (procListener != null) {
              canContinue &= procListener.downloaded(procedureID, fileName, localLength, remoteLength,
                                                     attempt, downloadedSize, totalSize);
            }
          }
        }
      }
    }
    // A cancel leaves canContinue false, so a stopped download returns without an exception even
    // when the file is incomplete.
    if (canContinue && (remoteLength == null || localLength < remoteLength)) {
      throw new JSchException("Failed to download " + remoteFile);
    }
  }

  /**
   * Closes the old channel, sleeps waitTime seconds and asks the session manager for a session
   * before opening and connecting a new SFTP channel. It returns null when any of these steps
   * throws JSchException, and an interrupted sleep is ignored.
   */
  private ChannelSftp recreateChannel(ChannelSftp sftpChannel, int waitTime) {
    if (sftpChannel != null) {
      sftpChannel.exit();
    }
    try {
      Thread.sleep(waitTime * 1000);
    } catch (InterruptedException e) {
    }
    try {
      session = sessionManager.getSession();
      com.jcraft.jsch.Channel channel = session.openChannel("sftp");
      sftpChannel = ((ChannelSftp) channel);
      sftpChannel.connect();
      log.info("Recreated SFTP channel");
    } catch (JSchException se) {
      log.info("Failed to reconnect: " + se.getMessage());
      if (sftpChannel != null) {
        sftpChannel.exit();
        sftpChannel = null;
      }
    }
    return sftpChannel;
  }

  public interface SSHDownloadProgressListener {
    public boolean transferred(long downloadedSize);
  }
}
