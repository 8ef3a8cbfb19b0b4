/*
 * Parses the stdout lines of a copied exec result into RemoteFile entries, in output order. Only
 * lines that fully match RemoteExecutionToolbox.LS_PATTERN become entries. Name lookups use exact
 * equality, and the first match wins. isStatusFilesPresent reports whether both SSHToolbox status
 * file names appear among the entries.
 */
package com.welvitix.queue.ssh;

import com.welvitix.queue.RemoteExecutionToolbox;
import com.welvitix.queue.RemoteFile;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class ListDirResult extends ExecResult {
  private ArrayList<RemoteFile> items = new ArrayList<>();

  public ListDirResult(ExecResult baseResult) {
    super(baseResult);
    for (String outLine : baseResult.getOutput()) {
      Matcher lsMatcher = RemoteExecutionToolbox.LS_PATTERN.matcher(outLine);
      if (lsMatcher.matches()) {
        items.add(new RemoteFile(lsMatcher));
      }
    }
  }

  public Iterable<RemoteFile> getItems() {
    return items;
  }

  public RemoteFile getItem(String fileName) {
    for (RemoteFile item : items) {
      if (item.getName().equals(fileName)) {
        return item;
      }
    }
    // Returned when no entry has exactly this name.
    return null;
  }

  public int getItemCount() {
    return items.size();
  }

  public boolean isStatusFilesPresent() {
    boolean stdoutPresent = false;
    boolean stderrPresent = false;
    for (RemoteFile item : items) {
      stderrPresent |= item.getName().equals(SSHToolbox.STATUS_ERR_FILE);
      stdoutPresent |= item.getName().equals(SSHToolbox.STATUS_OUT_FILE);
    }
    // Both names must be present: one alone gives false, and an empty listing gives false.
    return stdoutPresent && stderrPresent;
  }
}
