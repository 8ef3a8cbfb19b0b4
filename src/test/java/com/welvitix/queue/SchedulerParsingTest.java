/*
 * Checks how queue-system text is parsed. QStatResult turns qstat lines into Job objects and
 * recognizes the scheduler from each line's layout, QSubResult extracts the job ID from a submit
 * reply, and three demo mains print fixed text. Each parse wraps its text in an ExecResult with
 * exit status 0 and empty error output unless a case needs otherwise.
 */
package com.welvitix.queue;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;

import com.welvitix.queue.ssh.ExecResult;
import com.welvitix.queue.ssh.QStatResult;
import com.welvitix.queue.ssh.QSubResult;

class SchedulerParsingTest {

	/**
	 * Restores System.out in finally even if main throws, and drops \r so expectations can use \n
	 * alone.
	 */
	static String capture(Runnable main) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return out.toString().replace("\r", "");
	}

	static Job parse(String line) {
		// Only the first job is taken. A line that yields no job makes next() throw
		// NoSuchElementException.
		Job job = new QStatResult(new ExecResult(0, line, "")).getJobs().iterator().next();
		return job;
	}

	@Test
	void qstatLinesOfEachScheduler() {
		// The PBS ID 495 is the number before the first dot, and Q maps to QUEUE_WAITING.
		Job pbs = parse("495.node01.example testuser workq 1637051273 -- 1 4 -- -- Q --");
		assertEquals(SupportedQStat.Scheduler.PBS, pbs.getRecognizedScheduler());
		assertEquals(495, pbs.getJobID());
		assertEquals(Job.State.QUEUE_WAITING, pbs.getState());
		assertEquals("testuser", pbs.getUser());

		Job torque = parse("2332970.host  start.sh  jdoe  00:00:00 R batch");
		assertEquals(SupportedQStat.Scheduler.TORQUE, torque.getRecognizedScheduler());
		assertEquals("start.sh", torque.getName());
		assertEquals(Job.State.RUNNING, torque.getState());
		assertEquals("batch", torque.getQueue());

		// PREP_RESOURCES counts as being processed, unlike SLURM's PD below.
		Job cloud = parse("4010       j166303055 NM RNA testuser (09/13 09:56)   0012:00:00            1");
		assertEquals(SupportedQStat.Scheduler.HPC_CLOUD, cloud.getRecognizedScheduler());
		assertEquals(Job.State.PREP_RESOURCES, cloud.getState());
		assertTrue(cloud.getState().isBeingProcessed());

		Job slurm = parse("  28374 debug start.sh jdoe PD 2:03 1 node01");
		assertEquals(SupportedQStat.Scheduler.SLURM, slurm.getRecognizedScheduler());
		assertEquals(28374, slurm.getJobID());
		assertEquals(Job.State.QUEUE_WAITING, slurm.getState());
		assertFalse(slurm.getState().isBeingProcessed());
		// A run time with a day prefix, 1-02:03:04, must still be read as SLURM.
		Job longRunning = parse("  28377 long start.sh jdoe R 1-02:03:04 1 node03");
		assertEquals(SupportedQStat.Scheduler.SLURM, longRunning.getRecognizedScheduler());
		assertEquals(Job.State.RUNNING, longRunning.getState());

		// Er marks an error while the state stays RUNNING. Priority 0.555 and a date are read from
		// their own fields.
		Job grid = parse("2 0.555 SGqsub_tes testuser Er 01/14/2021 13:41:57 all.q@node01 1");
		assertEquals(SupportedQStat.Scheduler.GRID_ENGINE, grid.getRecognizedScheduler());
		assertTrue(grid.isError());
		assertEquals(Job.State.RUNNING, grid.getState());
		assertEquals(0.555, grid.getPriority(), 1e-9);
		assertNotNull(grid.getDate());
	}

	@Test
	void unknownStateCodeAndUnknownLines() {
		// An unknown state code leaves the state null, yet the scheduler is still recognized.
		Job slurm = parse("  7 debug start.sh jdoe XX 0:01 1 node01");
		assertEquals(SupportedQStat.Scheduler.SLURM, slurm.getRecognizedScheduler());
		assertNull(slurm.getState());

		// A header and free text yield no jobs. Empty output with error text gives
		// ERROR_EXIT_STATUS_BY_CONTENT despite exit status 0.
		QStatResult none = new QStatResult(new ExecResult(0, "JOBID PARTITION NAME\nno jobs here", ""));
		assertEquals(0, none.getJobCount());
		assertEquals(ExecResult.ERROR_EXIT_STATUS_BY_CONTENT, new QStatResult(new ExecResult(0, "", "qstat: error")).getExitStatus());
	}

	@Test
	void qsubAnswersGiveTheJobId() {
		// The ID is found in the grid-engine phrase and on the last line after a banner. A nonzero
		// exit with error text gives no valid ID.
		assertEquals(2139435, new QSubResult(new ExecResult(0, "Your job 2139435 (\"HIS_U_Ortho\") has been submitted", "")).getJobID());
		assertEquals(28374, new QSubResult(new ExecResult(0, "some banner\nSubmitted batch job 28374", "")).getJobID());
		QSubResult refused = new QSubResult(new ExecResult(1, "", "sbatch: error: invalid partition"));
		assertFalse(refused.isValidJobID());
		// For each answer, at least one SUBMIT_PATTERN must match all of it and capture a
		// non-empty group 1.
		for (String answer : new String[] { "2332969.host", "Job 187030667 submitted." }) {
			boolean matched = false;
			for (java.util.regex.Pattern p : SupportedQSub.SUBMIT_PATTERNS) {
				Matcher m = p.matcher(answer);
				matched |= m.matches() && m.group(1).length() > 0;
			}
			assertTrue(matched, answer);
		}
	}

	@Test
	void demoMains() {
		// The demo's output must open with a failed try at PBS and end with the status of job
		// 4010.
		String job = capture(() -> Job.main(new String[0]));
		assertTrue(job.startsWith("Trying: PBS\nCannot match:"), job);
		assertTrue(job.trim().endsWith("Job 4010 has the following status: preparing resources for the task"), job);

		String stat = capture(() -> QStatResult.main(new String[0]));
		String[] lines = stat.trim().split("\n");
		// Exactly five lines. The first, second and last are fixed text naming job, state and
		// scheduler.
		assertEquals(5, lines.length, stat);
		assertEquals("Identified job 2 -> task is about to be executed, recognized as GRID_ENGINE", lines[0]);
		assertEquals("Identified job 495 -> tasks is awaiting in queue, recognized as PBS", lines[1]);
		assertEquals("Identified job 3 -> task is being calculated, recognized as SLURM", lines[4]);

		assertEquals("Job ID: 5596682\nJob ID: 4684\n", capture(() -> QSubResult.main(new String[0])));
	}
}
