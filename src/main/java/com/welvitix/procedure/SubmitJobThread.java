package com.welvitix.procedure;

import com.commonplatform.iplugin.IRemoteCalculationManager;
import com.commonplatform.plugin.ProcedureEvent;
import com.commonplatform.plugin.ProcedureEventType;
import com.commonplatform.plugin.ProcedureState;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Submits queued jobs using the remote calculation manager passed in the constructor.
 * 
 * Thread terminates once the stop flag is set and the thread is interrupted.
 */
public class SubmitJobThread extends Thread
{
	volatile boolean stop = false;
    private IRemoteCalculationManager rcm;
    private CACheProcedureManager cpm;
    private LinkedBlockingQueue<CACheProcedure> jobQueue;

    public SubmitJobThread(final IRemoteCalculationManager rcm, final CACheProcedureManager cpm)
    { // Constructor; requires remote calculation manager
        super("submit job thread for " + rcm.getServiceURI().toString());
        this.rcm = rcm;
        this.cpm = cpm;
        jobQueue = new LinkedBlockingQueue<CACheProcedure>();
    }
    public void submit(final CACheProcedure job)
    { // Adds job to queue for submission
        // The queue is unbounded, so this never blocks. A null job throws NullPointerException.
        jobQueue.add(job);
    }
    @Override
	public void run()
    {
        // Setting stop is not enough while take() is waiting: the thread must also be interrupted.
        // An interrupt without stop only resumes waiting.
        while (!stop)
        {
        	CACheProcedure job = null;
            try
            {
                job = jobQueue.take();
                // submitJob runs first, so the manager marks a job submitted only after the remote
                // call returned. An IOException skips that step.
                rcm.submitJob(job);
                cpm.submit(job); // mark job as submitted
            }
            catch (InterruptedException ie)
            {
                if (!stop)
                    continue;
                else
                    break;
            }
            catch (IOException ioe)
            {
            	// job is set here, because take() throws no IOException.
            	ProcedureEvent info = new ProcedureEvent(job.getID(), null, ProcedureEventType.CE_COMMUNICATION_ERROR);
            	info.put("Exception", ioe);
            	job.setState(ProcedureState.FAILED); // set job as failed
            	try
            	{
                    job.propagateToGUI(info, CACheProcedureManager.MESSAGE_PIPELINE_MAX_WAIT, false); // report error to user
            	}
                catch (InterruptedException ie)
                {
                    if (!stop)
                        continue;
                    else
                        break;
                }
            }
        }
    }
}
