package com.welvitix.evolution;

/**
 * <P>This is abstract class for using evolution optimization for systems in which
 * the final error (value that is minimized) deppends on parameters.</P>
 */

public abstract class AdaptingEvolution extends SimpleEvolution
{
  /**
   * Both arrays are created in evalPopulation with the population size. difference holds raw
   * errors, and _adError holds percent fits.
   */
  protected double []_adError;

  protected double []difference;

  private int _iExtinctionStep = 50;
  private int _iExtinctionTreshold = 50;

  /**
   * Stay NaN until setup(); changePopulation refuses to run until then.
   */
  protected double adaptingMaxError = Double.NaN;
  protected double maxError = Double.NaN;
  protected int stepCount = 0;

  protected boolean debug;
  
  /**
   * Specifies how many times it should try to recreate a failed chromosome (a chromosome for which
   * error calculation function generates a NaN)
   */
  protected int _iRecreationLimit = 50;
  protected double _dProgress = 0.0;

  protected void setup(Chromosome []population,
                       int noOfGenerations, int resultStep, double maxError)
  {
    super.setup(population, noOfGenerations, resultStep);
    this.maxError = maxError;
    adaptingMaxError = maxError;
  }

  protected void changePopulation(Chromosome []population, double progress)
  {
    if (Double.isNaN(maxError) || Double.isNaN(adaptingMaxError))
      throw new IllegalArgumentException("max error not initialized!");

    _dProgress = progress;
    
    // stepCount advances in findBest. With the defaults 50/50, the first extinction is at step 100
    // and then every 50 steps. Extinction replaces the normal operators for that step.
    if (stepCount % _iExtinctionStep == 0 && stepCount>_iExtinctionTreshold)
    {
      Chromosome.extinct(population, bestChromosome, progress);
      if (debug)
        System.out.println("\nExtinction");
    }
    else
      super.changePopulation(population, progress);
  }

  protected void findBest(Chromosome [] population, double []eval)
  {
    stepCount++;
    int popSize = population.length;
    boolean bBetterFound = false;

    synchronized(bestLock)
    {
      for (int i=0; i<popSize; i++)
      {
        // The fit is an error to minimize, so a smaller error gives a larger realEval.
        double realEval = maxError - population[i].getFit();

        if (everMaxEval < realEval)
        {
          everMaxEval = realEval;
          // Cloned so that later operators on the population do not change the stored best.
          bestChromosome = population[i].clone();
          
          bBetterFound = true;

          // Debug prints one letter per improvement, naming the operator that produced it; '.'
          // means no improvement this step.
          if (debug)
          {
            if (bestChromosome.getWhoModified() == Chromosome.CROSSOVER)
              System.out.print("C");
            else if (bestChromosome.getWhoModified() == Chromosome.MUTATION)
              System.out.print("M");
            else if (bestChromosome.getWhoModified() == Chromosome.EXTINCTION)
              System.out.print("E");
            else
              System.out.print("O");
          }
        }
      }
    }
    
    if (!bBetterFound && debug)
      System.out.print(".");
  }

  /**
   * Calculate population fit
   * @param adTarget
   * @return Returns lowest found fit (in percent)
   */
  public int getPopulationFit(double[] adTarget)
  {
    // Percent fit = (maxError - error)/maxError*100. Example: maxError 10, error 2.5 gives 75.
    // Requires difference and _adError filled by evalPopulation.
    double dLowerLimit = (maxError - difference[0])/maxError * 100;

    for (int i=0; i<difference.length; i++)
    {
      _adError[i] = (maxError - difference[i])/maxError * 100;
      dLowerLimit = Math.min(dLowerLimit, _adError[i]);
    }

    dLowerLimit = Math.floor(dLowerLimit); //24.3  ->  24.0
    
    // Histogram of fits from the floored lowest fit up to 100. Example: lowest 24 and 4 buckets
    // give width 19, so a fit of 62 goes into bucket (62-24)/19 = 2; a fit of 100 goes into the
    // last bucket.
    double dDelta = (100-dLowerLimit)/adTarget.length;

    for (int i=0; i<difference.length; i++)
    {
      int iErrorClass = (int)((_adError[i]-dLowerLimit) / dDelta);
      adTarget[Math.min(iErrorClass, adTarget.length - 1)]++;
    }

    return (int)dLowerLimit;
  }
  
  /**
   * Get average population fit
   * @return average fit (in percent)
   */
  public double getAverageFit()
  {
    double dTotalFit = 0.0;

    for (int i=0; i<difference.length; i++)
    {
      dTotalFit += (maxError - difference[i])/maxError * 100;
    }

    return dTotalFit/(double)difference.length;
  }

  /**
   * Get average population error.
   * @return average error
   */
  public double getAverageDifference()
  {
    double dTotalDiff = 0.0;

    for (int i=0; i<difference.length; i++)
    {
      dTotalDiff += difference[i];
    }

    return dTotalDiff/(double)difference.length;
  }

  /**
   * Sets the frequency (after how many steps) of a population extinction. Every Nth 
   * step (where N=_iExtinctionStep), the best chromosome is taken and used to generate  
   * new members of the population (the old chromosomes are discarded).
   * <P>Note: Use this method if you want to change default value of the _iExtinctionStep
   * variable. The default value is usually suitable, but can be changed if you expect
   * that the evolution will be stuck very often and use a small population size.</P>
   * <P>Default value is 50.</P>
   * 
   * @param iExtinctionStep Number of steps between the consecutive extinctions 
   */
  protected void setExtinctionStep(int iExtinctionStep)
  {
    _iExtinctionStep = iExtinctionStep;
  }

  /**
   * Sets the extinction treshold. Extinction taking place only after <VAR>_iExtinctionTreshold</VAR>
   * steps.
   * <P>Note: Use this method if you want to change default value of the <VAR>_iExtinctionTreshold</VAR>
   * variable. The default value should be suitable for vast majority of cases.</P>
   * <P>Default value is 50.</P>
   *
   * @param iExtinctionTreshold Number of steps before first extinction takes place.
   */
  protected void setExtinctionTreshold(int iExtinctionTreshold)
  {
    _iExtinctionTreshold = iExtinctionTreshold;
  }

  /**
   * Set limit for number of recreations of failed chromosomes (chromosomes that make error 
   * function return NaN).
   * 
   * @param iLimit
   */
  protected void setRecreationLimit(int iLimit)
  {
    _iRecreationLimit = iLimit;
  }    
  
  /**
   * Tells the class if it should to print progress with debug information.
   * @param debug If true the info will be sent to stdout.
   */
  public void setDebug(boolean debug)
  {
    this.debug = debug;
  }

}
