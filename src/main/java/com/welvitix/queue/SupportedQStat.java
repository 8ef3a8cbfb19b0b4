package com.welvitix.queue;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Describes one scheduler's qstat output: the line pattern, the state codes for each Job.State,
 * and, for GRID_ENGINE only, a date format.
 */
public class SupportedQStat
{
	/**
	 * Parses group 7 of OGE_STAT_PATTERN, which is two tokens joined by one space.
	 */
	private static final SimpleDateFormat GRID_ENGINE_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");	
    //Regular expression for matching TORQUE q job status info. Should match information about all jobs associated with the current user
    //Group 1 is the job ID, group 2 is the name, group 3 is the user, group 5 is the state, group 6 is the queue
    private static final Pattern TORQUE_STAT_PATTERN = Pattern.compile("^\\s*(\\d+)\\S+\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*$");
    //Regular expression for matching OGE q job status info. Should match information about all jobs associated with the current user
    //Group 1 is the job ID, group 2 is the priority, group 3 is the name, group 4 is the user, group 5 is the error flag, group 6 is the state,
    //group 7 is the date, group 8 is the queue, group 9 is the number of slots
    private static final Pattern OGE_STAT_PATTERN = Pattern.compile("^\\s*(\\d+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+([E]?)(\\S+)\\s+(\\S+\\s\\S+)\\s+(\\S*)\\s+(\\d+).*$");
    //Regular expression for matching PBSPro q job status info. Should match information about all jobs associated with the current user
    //Group 1 is the job ID, group 2 is the user, group 3 is the state, group 4 are hours and minutes of elas. time
    private static final Pattern PBSPRO_LONG_STAT_PATTERN = Pattern.compile("^\\s*(\\d+)\\.\\S+\\s+(\\S+)\\s+\\S+\\s+\\S+\\s+\\S+\\s+\\S+\\s+\\S+\\s+\\S+\\s+\\S+\\s+(\\S)\\s+([\\d:\\-]+)\\s*$");
    //Regular expression for matching HPC Cloud q job status info. Should match information about all jobs associated with the current user
    //Group 1 is the job ID, group 2 is the name, group 3 is the state, group 4 is the user
    private static final Pattern HPC_CLOUD_STAT_PATTERN = Pattern.compile("^\\s*(\\d+)\\s+(\\S+)\\s+\\S+\\s+([A-Z]{3})\\s+(\\S+)\\s+.*$");
    //Regular expression for matching SLURM q job status info. Should match information about all jobs associated with the current user
    //Group 1 is the job ID, group 2 is the queue, group 3 is the name, group 4 is the user, group 5 is the state, group 6 is the time, group 7 is the number of slots
    private static final Pattern SLURM_STAT_PATTERN = Pattern.compile("^\\s+(\\d+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+([A-Z]{1,3})\\s+([0-9:\\-]+)\\s+(\\d+)\\s+\\S+$");
    
	/**
	 * In the patterns above, the PBS state group is one character, so only single-letter codes
	 * reach getState. The HPC_CLOUD state is exactly three capitals and the SLURM state one to
	 * three, which covers "OOM". SLURM lines must begin with whitespace.
	 */
	public static enum Scheduler
	{
		PBS,
		TORQUE,
		GRID_ENGINE,
		HPC_CLOUD,
		SLURM;
	}
	private static SupportedQStat[] supportedSchedulers;

	private SimpleDateFormat dateFormat;
	private Scheduler scheduler;
	private Pattern qstatPattern;
	private Map<Job.State, String[]> knownStates;
	
	/**
	 * dateFormat is null for every scheduler except GRID_ENGINE.
	 */
	private SupportedQStat(Scheduler scheduler, Pattern qstatPattern, SimpleDateFormat dateFormat)
	{
		this.scheduler = scheduler;
		this.qstatPattern = qstatPattern;
		this.dateFormat = dateFormat;
		knownStates = new HashMap<Job.State, String[]>();
	}
	public Scheduler getScheduler()
	{
		return scheduler;
	}
	/**
	 * A second call for the same state replaces its earlier codes instead of adding to them.
	 */
	private void addKnownState(Job.State state, String... codes)
	{
		knownStates.put(state, codes);
	}
	/**
	 * Comparison is exact and case sensitive: Grid Engine "qw" and PBS "QW" are different codes.
	 * Returns null for an unknown or null code. If a code were listed under two states, HashMap
	 * order would decide, so keep codes unique per scheduler.
	 */
	public Job.State getState(String code)
	{
		for (Job.State state : knownStates.keySet())
			for (String stateCode : knownStates.get(state))
				if (stateCode.equals(code))
					return state;
		return null;
	}
	/**
	 * Built on the first call; later calls return the same array. Callers that try patterns in
	 * order take the first match, so the order below decides how a line that fits several patterns
	 * is read.
	 */
	public static SupportedQStat[] getSupportedSchedulers()
	{
		if (supportedSchedulers == null)
		{
			SupportedQStat pbs = new SupportedQStat(Scheduler.PBS, PBSPRO_LONG_STAT_PATTERN, null);
			pbs.addKnownState(Job.State.BEING_DELETED, "D");
			pbs.addKnownState(Job.State.EXITING, "E");
			pbs.addKnownState(Job.State.HELD, "H");
			pbs.addKnownState(Job.State.SUSPENDED, "S");
			pbs.addKnownState(Job.State.QUEUE_WAITING, "QW", "Q", "W");
			pbs.addKnownState(Job.State.MOVED, "T");
			pbs.addKnownState(Job.State.RUNNING, "R");
			
			SupportedQStat torque = new SupportedQStat(Scheduler.TORQUE, TORQUE_STAT_PATTERN, null);
			torque.addKnownState(Job.State.COMPLETED, "C");
			torque.addKnownState(Job.State.EXITING, "E");
			torque.addKnownState(Job.State.HELD, "H");
			torque.addKnownState(Job.State.SUSPENDED,"S");
			torque.addKnownState(Job.State.QUEUE_WAITING, "QW", "Q", "W");
			torque.addKnownState(Job.State.MOVED, "T");
			torque.addKnownState(Job.State.RUNNING, "R");
			
			SupportedQStat hpcCloud = new SupportedQStat(Scheduler.HPC_CLOUD, HPC_CLOUD_STAT_PATTERN, null);
			hpcCloud.addKnownState(Job.State.ACCEPTED, "ACC");
			hpcCloud.addKnownState(Job.State.PREP_RESOURCES, "RNA");
			hpcCloud.addKnownState(Job.State.CANCELLED, "CCL");
			hpcCloud.addKnownState(Job.State.QUEUE_WAITING, "QUE");
			hpcCloud.addKnownState(Job.State.RUNNING, "RUN");
			hpcCloud.addKnownState(Job.State.HELD, "HLD");
			hpcCloud.addKnownState(Job.State.ERROR, "ERR");
			hpcCloud.addKnownState(Job.State.COMPLETED, "EXT");
			
			SupportedQStat slurm = new SupportedQStat(Scheduler.SLURM, SLURM_STAT_PATTERN, null);
			slurm.addKnownState(Job.State.QUEUE_WAITING, "PD");
			slurm.addKnownState(Job.State.PREP_RESOURCES, "CF");
			slurm.addKnownState(Job.State.RUNNING, "R", "CG", "RQ", "SO");
			slurm.addKnownState(Job.State.HELD, "RD", "RH");
			slurm.addKnownState(Job.State.COMPLETED, "CD");
			slurm.addKnownState(Job.State.CANCELLED, "CA");
			slurm.addKnownState(Job.State.SUSPENDED, "S");
			slurm.addKnownState(Job.State.ERROR, "F", "OOM", "DL", "BF", "NF", "PR", "TO");
			
			SupportedQStat gridEngine = new SupportedQStat(Scheduler.GRID_ENGINE, OGE_STAT_PATTERN, GRID_ENGINE_DATE_FORMAT);
			gridEngine.addKnownState(Job.State.BEING_DELETED, "d");
			gridEngine.addKnownState(Job.State.HELD, "h");
			gridEngine.addKnownState(Job.State.SUSPENDED, "s", "S", "T");
			gridEngine.addKnownState(Job.State.QUEUE_WAITING, "qw", "w");
			gridEngine.addKnownState(Job.State.TRANSFERRING, "t");
			gridEngine.addKnownState(Job.State.RUNNING, "r");

			supportedSchedulers = new SupportedQStat[]{pbs, torque, hpcCloud, slurm, gridEngine};
		}
		return supportedSchedulers;
	}
	public Pattern getQstatPattern()
	{
		return qstatPattern;
	}
	public SimpleDateFormat getDateFormat()
	{
		return dateFormat;
	}
}
