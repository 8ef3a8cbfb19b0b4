/*
 * Stand-in for the calculation server's job status command (the server program cannot be had
 * here). For each procedure id it prints "<id> <STATE> <date>" from the state file the job runner
 * keeps in tmp/<id>; a procedure whose folder is gone prints nothing.
 */
package com.commonplatform.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;

public class DumpJobsStatus {

	public static void main(String[] ids) throws IOException {
		for (String id : ids) {
			File dir = new File("tmp", id);
			File state = new File(dir, ProcedureManagerRemoteControl.STATE_FILE);
			if (state.isFile()) {
				System.out.println(id + " " + Files.readString(state.toPath()).trim());
			} else if (dir.isDirectory()) {
				System.out.println(id + " " + ProcedureState.SUBMITTED + " " + StateDate.DATE_TRANSFER_FORMAT.format(new Date(dir.lastModified())));
			}
		}
	}
}
