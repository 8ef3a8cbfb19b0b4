/*
 * Supplies Simplex with the function to minimise, the start point whose length fixes the parameter
 * count, run settings, and a callback for the outcome.
 */
package com.welvitix.simplex;

public interface ISimplexEvaluate {

	public static enum OptEvent {
		PARAM_OPT_SIMPLEX_PREPROCESS_FAILED,
		PARAM_OPT_SIMPLEX_SOLUTION_REACHED,
		PARAM_OPT_SIMPLEX_MAX_STEPS_REACHED;
	}
	
	public abstract double evaluate(double[] parameters);
	
	public abstract double[] getInitParameters();
	
	public abstract double getPreProcessSearchRange();
	
	public abstract int getMaxSteps();
	
	public abstract double getOptTreshold();
	
	public abstract void event(OptEvent optEvent);
}
