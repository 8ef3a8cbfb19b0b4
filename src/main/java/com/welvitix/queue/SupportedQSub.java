package com.welvitix.queue;

import java.util.regex.Pattern;

public class SupportedQSub
{
    //this regular expression has No Named Group (simple 'NNG' style)
    //the match must contain a rule for determining the queue job ID
    // in its first group number 1 (='\\1')
    //OGE (template: Your job 2139435 ("HIS_U_Ortho") has been submitted)
	private static final Pattern OGE_SUBMIT_PATTERN = Pattern.compile("^Your job (\\d+) .* has been submitted$");
    //Torque (template: 2332969.hostname)
    private static final Pattern TORQUE_SUBMIT_PATTERN = Pattern.compile("^(\\d+)\\.\\S+$");
    //HPC Cloud (template: Job 187030667 submitted.)
    private static final Pattern HPC_SUBMIT_PATTERN = Pattern.compile("^.*Job (\\d+) submitted\\.$");
    //SLURM (template: Submitted batch job 28374)
    private static final Pattern SLURM_SUBMIT_PATTERN = Pattern.compile("^Submitted batch job (\\d+)$");
    
    /**
     * Each pattern captures the job ID in group 1, e.g. 2332969 from "2332969.hostname". The
     * leading ".*" of the HPC pattern lets other text precede "Job".
     */
    public static final Pattern[] SUBMIT_PATTERNS =
    {
    	OGE_SUBMIT_PATTERN, 
    	TORQUE_SUBMIT_PATTERN,
    	HPC_SUBMIT_PATTERN,
    	SLURM_SUBMIT_PATTERN
    };
}
