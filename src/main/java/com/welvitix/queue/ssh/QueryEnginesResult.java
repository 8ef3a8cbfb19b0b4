/*
 * Collects an EngineInfo for each stdout line of a copied exec result that EngineInfo.isEngineInfo
 * accepts, keeping output order and skipping all other lines.
 */
package com.welvitix.queue.ssh;

import com.commonplatform.plugin.EngineInfo;

import java.util.ArrayList;

public class QueryEnginesResult extends ExecResult {
  private ArrayList<EngineInfo> engines = new ArrayList<>();

  public QueryEnginesResult(ExecResult baseResult) {
    super(baseResult);
    for (String outLine : baseResult.getOutput()) {
      if (EngineInfo.isEngineInfo(outLine)) {
        engines.add(EngineInfo.fromString(outLine));
      }
    }
  }

  public EngineInfo[] getEnginesInfo() {
    // Builds a new array on each call.
    return engines.toArray(new EngineInfo[engines.size()]);
  }

}
