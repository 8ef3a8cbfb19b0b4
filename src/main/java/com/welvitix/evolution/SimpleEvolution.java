package com.welvitix.evolution;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Base for a generational search run on its own thread: evaluate, select in proportion to
 * evaluation, mutate and cross with the best, then repeat. Progress is reported through one
 * ActionListener.
 */
public abstract class SimpleEvolution extends Thread {

	
	/**
	 * Chromosome population
	 */
	protected Chromosome[] population;
	
	/**
	 * Best chromosome found so far
	 */
	protected volatile Chromosome bestChromosome;
	/**
	 * Guards bestChromosome, which is replaced while it is read from other threads.
	 */
	protected final Object bestLock = new Object();
	/**
	 * Starts at 0, so only a chromosome evaluated above zero can replace bestChromosome.
	 */
	protected double everMaxEval = 0;
	
	/**
	 * buffer for evaluation of the population
	 */
	private double[] eval; 
	
	/**
	 * selection probability of each chromosome
	 */
	private double[] probability; 
	private double[] distribuant; 
	private int popSize;
	private int noOfGenerations;
	private int resultStep;
	private int t = 0;
	
	public SimpleEvolution()
	{
		
		// Runs at minimum priority, and run() also yields once per generation.
		setPriority(Thread.MIN_PRIORITY);
	}
	
	/**
	 * The population must hold at least one chromosome, since element 0 is cloned. This gives
	 * getBestChromosome() a value before the first generation.
	 */
	protected void setup(Chromosome[] population, int noOfGenerations, int resultStep)
	{
		this.population = population;
		popSize = population.length;
		eval = new double[population.length]; 
		this.noOfGenerations = noOfGenerations;
		this.resultStep = resultStep;
		bestChromosome = population[0].clone();
		probability = new double[popSize];
		distribuant = new double[popSize];
	}
	
	public static final String EVOLUTION_PROGRESSED = "progress";
	public static final String EVOLUTION_FINISHED = "finished";
	public static final String BAD_POPULATION = "bad population";
	protected ActionListener listener;
	
	private void resetPopulation()
	{
	}
	
	/**Evaluates each chromosome in the population and places the result into the array
	 * that is passed to this method.
	 * @param population
	 * @param eval
	 * @return failure message, or null on success
	 */
	abstract protected String evalPopulation(Chromosome[] population, double[] eval);

	protected void findBest(Chromosome[] population, double[] eval)
	{
		for (int i=0; i<popSize; i++)
		{
			if (eval[i]> everMaxEval)
			{
				everMaxEval = eval[i];
				synchronized(bestLock)
				{
					bestChromosome = population[i].clone();
				}
			}
		}
	}
	
	
	
	/**
	 * Replaces population by (possibly with duplications) of recent population
	 * offspring
	 */
	private void selectNewPopulation()
	{
		// Roulette-wheel selection. It needs non-negative evaluations with a non-zero total, which
		// run() checks before the first generation.
		double totalMatch = 0;
		Chromosome[] tempStorage;
		
		//sum matches
		for (int i=0; i<popSize; i++)
		{
			totalMatch += eval[i];
		}

		//create probability density function pd
		for (int i=0; i<popSize; i++)
		{
			probability[i] = eval[i] / totalMatch;
		}

		//create cummulative distribution from pd
		for (int i=0; i<popSize; i++)
		{
			distribuant[i]=0;
			// Running sum, e.g. evals 1 and 3 give probabilities 0.25, 0.75 and distribuant 0.25,
			// 1.0.
			for (int j=0; j<=i; j++)
			{
				distribuant[i] += probability[j];
			}	
		}
		
		// Picks go into a separate array so that sampling still reads the old population. Each
		// pick is a clone, so duplicates are independent objects.
		tempStorage = new Chromosome[population.length];
		
		//Create solution candidate using random sampling from the distribuant
		for (int i=0; i<popSize; i++)
		{
			int j = 0;
			double r = Math.random();
			// The j bound keeps the index in range even when rounding leaves the last sum slightly
			// below r. With the example above, r = 0.6 picks index 1.
			while ((j<popSize-1) && (distribuant[j] < r)) 
				j++;
			
			tempStorage[i] = population[j].clone();
		}
				
		System.arraycopy(tempStorage, 0, population, 0, popSize);
	}	
	
	/**
	 * Used after <code>selectNewPopulation()</code> to replace random chromosomes in the 
	 * population 
	 * @param progress progress of the evolution from 0 to 1
	 */
	protected void changePopulation(Chromosome[] population, double progress)
	{
		//mutate chromosomes and cross them over with the best one
		Chromosome.mutate(population, progress);
		Chromosome.crossOver(population, bestChromosome);
	}
	public void run()
	{
		boolean localEnoughCopy = false;
		String sFailure;
		
		t = 0;
		resetPopulation();

		sFailure = evalPopulation(population, eval);
		if (isStopRequested()) 
			return;
		
		// A failure with no listener registered is not returned here and goes on to the zero-total
		// check.
		if ((sFailure != null) && (listener != null)) 
		{
			listener.actionPerformed(
					new ActionEvent(this, 
							ActionEvent.ACTION_FIRST +1,
							sFailure));
			return;
		}
		
		// A zero total would divide by zero in selection, so the run ends with BAD_POPULATION.
		if (checkEval(eval))
		{
			if (listener != null) 
			{
				listener.actionPerformed(
						new ActionEvent(this, 
								ActionEvent.ACTION_FIRST +1,
								BAD_POPULATION));
			}
			return;
		}
		
		// The best is taken before the loop so the first crossover already has a reference.
		findBest(population, eval);
		do 
		{
			t++;
			selectNewPopulation();
			
			//progress
			double progress = ((double)t)/((double)noOfGenerations);
			changePopulation(population, progress);
			
			sFailure = evalPopulation(population, eval);
			if (isStopRequested())  
				return;

			if ((sFailure != null) && (listener != null))
			{
				listener.actionPerformed(
						new ActionEvent(this, 
								ActionEvent.ACTION_FIRST +1,
								sFailure));
				return;				
			}
			
			findBest(population, eval);	
			// resultStep must be non-zero. EVOLUTION_FINISHED is sent only when the last
			// generation falls on a multiple of resultStep.
			if ((t%resultStep) == 0) 
				if (listener != null) 
				{
					if (localEnoughCopy || (t >= noOfGenerations)) 
					{
						listener.actionPerformed(
								new ActionEvent(this, 
										ActionEvent.ACTION_FIRST +1,
										EVOLUTION_FINISHED));
					}
					else
					{
						listener.actionPerformed(
								new ActionEvent(this, 
										ActionEvent.ACTION_FIRST +1,
										EVOLUTION_PROGRESSED));
					}
				}

			Thread.yield();
		} while ((t< noOfGenerations) && !localEnoughCopy);
	}
	
	/**
	 * Used by classes that implement <code>SimpleEvolution</code> to stop the thread
	 */
	abstract protected boolean isStopRequested();
	
	public int getProgress()
	{
		// Truncated percentage, e.g. t = 37 of 200 gives 18.
		return (int)(((double)t)/((double)noOfGenerations) * 100.);
	}
	
	public Chromosome getBestChromosome()
	{
		synchronized (bestLock)
		{
			return bestChromosome.clone();
		}
	}
	
	public void addActionListener(ActionListener al)
	{
		listener = al;
	}
	public void removeActionListener(ActionListener al)
	{
		// Clears the single listener, whatever is passed.
		listener = null;
	}
	private boolean checkEval(double[] eval)
	{
		double total=0;
		for (int i=0; i<eval.length; i++)
		{
			total +=eval[i];
		}
		return (total == 0);
	}
}
