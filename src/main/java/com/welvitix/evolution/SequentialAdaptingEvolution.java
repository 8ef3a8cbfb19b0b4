package com.welvitix.evolution;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is abstract class for using evolution optimization for systems in which
 * the final error (value that is minimized) deppends on parameters.
 */

public abstract class SequentialAdaptingEvolution extends AdaptingEvolution
{
  private static Logger _logger = Logger.getLogger( "com.welvitix.evolution.SequentialAdaptingEvolution" );
  
  public static final String POPULATION_FAILED = "Evolution cannot recreate failed chromosome";
  
  /**
   * Calculates how good are found solutions.The returned string is for communication with 
   * classes using this engine.  
   * 
   * @param population Population to evaluate (estimate ferror minimization).
   * @param eval Collection for the calculated fit values.
   * @return POPULATION_FAILED if a failed chromosome could not be recreated, null otherwise
   */
  final protected String evalPopulation( Chromosome []population, double []eval)
  {
    assert stepCount > 0 || stepCount == 0 && maxError > 0 || 
           stepCount == 0 && adaptingMaxError > 0;

    int popSize = population.length;

    if (difference == null)
    {
      difference = new double[popSize];
      _adError = new double[popSize];
    }
    
    int iFailedCount = 0;

    for (int i=0; i<popSize; i++)
    {
      if ( population[i].needsEvaluation() )
      {
        // Only chromosomes with a NaN fit are evaluated; others reuse their stored fit.
        double dDifference = calculateDifference(population[i]);
        
        if(Double.isNaN(dDifference) )
        {
          // In some cases a chromosome may fail (for example, the HMM error calculation
          // function may fail for certain values of tranziotion (a,b) probabilities).
          // We need to recreate this chromosome somehow. The recreated chromosome replaces the failed
          // one in the population array. We then try again to estimate the fitness.
        
          iFailedCount++;
          
          int iRecreationCount = 0;
          
          // Each recreation replaces population[i] with a new object built from other members; up
          // to _iRecreationLimit tries (default 50).
          do
          {
            Chromosome.recreateFailedChromosome(population, i, _dProgress);
            dDifference = calculateDifference(population[i]);
            iRecreationCount++;
          } while (Double.isNaN(dDifference) && iRecreationCount<_iRecreationLimit);
          
          // On giving up, eval entries after i keep their previous values.
          if (Double.isNaN(dDifference) && iRecreationCount == _iRecreationLimit)
            return POPULATION_FAILED;
        }

        difference[i] = dDifference;
        // Stored on the current (possibly recreated) chromosome so it is not evaluated again next
        // generation.
        population[i].setFit(dDifference);
      }
      else
        difference[i] = population[i].getFit();
      
      
      eval[i] = adaptingMaxError - difference[i];
      if (eval[i] < 0)
        eval[i] = 0;
    }

    if (iFailedCount>0)
    {
      _logger.logp(Level.FINER, "net.example.analysis.evolution.AdaptingEvolution", "evalP", 
                "Failed chromosomes: "+(((double)iFailedCount / popSize)*100)+"% of population");
    }
    double totalDifference = 0.0;

    for (int i=0; i<popSize; i++)
    {
      totalDifference += difference[i];
    }

    // If the scale is below 2.5 times the mean error and not capped, it is reset to 5 times the
    // mean (at most maxError) and eval is recomputed. Example: mean 4 and scale 8 give 20.
    if (adaptingMaxError < 2.5*(totalDifference/popSize)
         && adaptingMaxError != maxError)
    {
      _logger.logp(Level.FINEST, "net.example.analysis.evolution.AdaptingEvolution", "evalP", "wrong adaptingMaxError");

      adaptingMaxError = 5.0*(totalDifference/popSize);
      if (adaptingMaxError > maxError)
        adaptingMaxError = maxError;

      for (int i=0; i<popSize; i++)
      {
        eval[i] = adaptingMaxError - difference[i];
        if (eval[i] < 0)
          eval[i] = 0;
      }
    }

    // The scale is always re-derived for the next generation. Example: mean 4 and maxError 15 give
    // 15.
    adaptingMaxError = 5.0*(totalDifference/popSize);

    if (adaptingMaxError > maxError)
      adaptingMaxError = maxError;
    
    return null;
  }
  
  protected abstract double calculateDifference( Chromosome population );

}
