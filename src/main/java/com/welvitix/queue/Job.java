/*
 * Turns one line of a scheduler's queue-status listing into a job record, after that scheduler's
 * pattern has already matched the line. The constructor reads capturing groups by position, and
 * the positions differ per scheduler, so it must get the SupportedQStat whose pattern produced the
 * matcher. Status codes map to the shared State enum through that SupportedQStat's table. An
 * unknown code leaves state null and is logged. Fields that a scheduler's listing lacks keep Java
 * defaults: 0, null or false.
 */
package com.welvitix.queue;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Job
{
    //the set of recognized states shared by all supported schedulers
    public static enum State
    {
        ACCEPTED("task has been accepted"),
        PREP_RESOURCES("preparing resources for the task"),
        BEING_DELETED("task is being deleted"),
        EXITING("task is just exiting"),
        HELD("task is held"),
        SUSPENDED("task is suspended"),
        CANCELLED("task is cancelled"),
        QUEUE_WAITING("tasks is awaiting in queue"),
        MOVED("task is being moved to new location"),
        TRANSFERRING("task is about to be executed"),
        RUNNING("task is being calculated"),
        ERROR("task error"),
        COMPLETED("task is completed");

        private String description;

        private State(String description)
        {
            this.description = description;
        }

        /**
         * True for states in which the job has been taken up by the scheduler, including held,
         * suspended and exiting. ACCEPTED, QUEUE_WAITING, MOVED, BEING_DELETED, CANCELLED, ERROR
         * and COMPLETED return false.
         */
        public boolean isBeingProcessed()
        {
            return this == Job.State.PREP_RESOURCES || this == Job.State.TRANSFERRING || this == Job.State.RUNNING 
            	|| this == Job.State.SUSPENDED || this == Job.State.HELD || this == Job.State.EXITING;
        }
        public String getDescription()
        {
        	return description;
        }
    }

    private static final Logger jobLogger = LogManager.getLogger(Job.class);
    private int jobID;
    private double priority;
    private String name;
    private String user;
    private State state;
    private Date date;
    private String queue;
    private int slots;
    private boolean error;
    /**
     * Tells callers which group layout was used, and so which fields carry data.
     */
    private SupportedQStat.Scheduler recognizedScheduler;

    public Job(Matcher matcher, SupportedQStat qstat)
    {
    	recognizedScheduler = qstat.getScheduler();
    	// For "123.srv job1 alice 00:05 R batch", the groups are 123, job1, alice, 00:05, R and
    	// batch. Group 4 is skipped, and R maps to RUNNING.
    	if (qstat.getScheduler() == SupportedQStat.Scheduler.TORQUE)
    	{
            jobID = Integer.parseInt(matcher.group(1));
            name = matcher.group(2);
            user = matcher.group(3);
            state = qstat.getState(matcher.group(5));
            if (state == null)
            {
                // Parsing goes on with a null state, and toString then prints NOT RECOGNIZED.
                jobLogger.error("Cannot parse state in '" + matcher.group(0) + "'");
            }
            queue = matcher.group(6);
    	}
    	else if (qstat.getScheduler() == SupportedQStat.Scheduler.GRID_ENGINE)
    	{
            jobID = Integer.parseInt(matcher.group(1));
            try
            {
                // The US locale makes '.' the decimal separator whatever the JVM default is. A
                // failed parse leaves priority at 0.
                priority = NumberFormat.getNumberInstance(Locale.US).parse(matcher.group(2)).doubleValue();
            }
            catch (ParseException e)
            {
                jobLogger.warn("Cannot parse value in '" + matcher.group(0) + "'");
            }
            name = matcher.group(3);
            user = matcher.group(4);
            // The pattern allows an optional 'E' just before the state code. So "Eqw" sets error
            // and leaves "qw", which maps to QUEUE_WAITING.
            error = matcher.group(5).equals("E");
            state = qstat.getState(matcher.group(6));
            if (state == null)
            {
                jobLogger.error("Cannot parse state in '" + matcher.group(0) + "'");
            }
            String dateString = matcher.group(7);
            queue = matcher.group(8);
            slots = Integer.parseInt(matcher.group(9));
            try
            {
                // Uses the Grid Engine format MM/dd/yyyy HH:mm:ss from SupportedQStat. On failure,
                // date stays null.
                date = qstat.getDateFormat().parse(dateString);
            }
            catch (ParseException ope)
            {
                jobLogger.warn("Cannot parse date in '" + matcher.group(0) + "'");
            }
    	}
    	else if (qstat.getScheduler() == SupportedQStat.Scheduler.PBS)
    	{
            // PBS lines yield only the id, the user and a one-letter state, so name and queue stay
            // null.
            jobID = Integer.parseInt(matcher.group(1));
            user = matcher.group(2);
            state = qstat.getState(matcher.group(3));
            if (state == null)
            {
                jobLogger.error("Cannot parse state in '" + matcher.group(0) + "'");
            }    		
    	}
    	else if (qstat.getScheduler() == SupportedQStat.Scheduler.HPC_CLOUD)
    	{
    		// Group order differs from field order here: group 3 is the three-letter state and
    		// group 4 is the user.
    		jobID = Integer.parseInt(matcher.group(1));
    		name = matcher.group(2);
    		user = matcher.group(4);
            state = qstat.getState(matcher.group(3));
            if (state == null)
            {
                jobLogger.error("Cannot parse state in '" + matcher.group(0) + "'");
            }
    	}
    	else if (qstat.getScheduler() == SupportedQStat.Scheduler.SLURM)
    	{
    		jobID = Integer.parseInt(matcher.group(1));
    		queue = matcher.group(2);
    		name = matcher.group(3);
    		user = matcher.group(4);
    		state = qstat.getState(matcher.group(5));
            if (state == null)
            {
                jobLogger.error("Cannot parse state in '" + matcher.group(0) + "'");
            }
            // Group 6, the elapsed time, is skipped.
            slots = Integer.parseInt(matcher.group(7));
    	}
    }
    public int getJobID()
    {
        return jobID;
    }
    public double getPriority()
    {
        return priority;
    }
    public String getName()
    {
        return name;
    }
    public String getUser()
    {
        return user;
    }
    public State getState()
    {
        return state;
    }
    public Date getDate()
    {
        return date;
    }
    public String getQueue()
    {
        return queue;
    }
    public int getSlots()
    {
        return slots;
    }
    public boolean isError()
    {
        return error;
    }
    public SupportedQStat.Scheduler getRecognizedScheduler()
    {
		return recognizedScheduler;
	}
	@Override
	public String toString()
	{
		return String.format("jobID %d, state %s", jobID, state != null ? state.toString() : "NOT RECOGNIZED");
	}

	/**
	 * Tries the schedulers in the order getSupportedSchedulers returns them: PBS, Torque, HPC
	 * Cloud, SLURM, Grid Engine. It builds a Job from the first pattern that matches the whole
	 * line.
	 */
	public static void main(String[] argv)
	{
		// PBS needs a dot after the id and Torque needs exactly six fields, so both fail. HPC
		// Cloud then matches with id 4010 and state RNA, which prints "preparing resources for the
		// task".
		String testedLine = "4010       j166303055 NM RNA testuser (09/13 09:56)   0012:00:00            1               -      -    -           ";
		for (SupportedQStat qstat : SupportedQStat.getSupportedSchedulers())
		{
			System.out.println("Trying: " + qstat.getScheduler().name());
	        Matcher statMatcher = qstat.getQstatPattern().matcher(testedLine);   
	        if (statMatcher.matches())
	        {
				Job job = new Job(statMatcher, qstat);

				System.out.println(String.format("Job %d has the following status: %s", 
						job.getJobID(), job.getState().getDescription()));
				break;
	        }
	        else
	        {
	        	// Printed once for each scheduler whose pattern fails before a match is found.
	        	System.out.println("Cannot match: " + testedLine);
	        }
		}
	}
}
