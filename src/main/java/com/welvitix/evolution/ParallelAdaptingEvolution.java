package com.welvitix.evolution;

import com.welvitix.simplex.ISimplexEvaluate;
import com.welvitix.simplex.Simplex;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class evaluates the objective function for all chromosomes that need evaluation
 * at once (see calculateDifferences()), and refines the best chromosome found with the
 * simplex method.
 * Extinction of the less fit members of the population involves a hybrid 
 * steady-state/generation model. This algorithm is applied every specified number of 
 * generations.
 */
public abstract class ParallelAdaptingEvolution extends AdaptingEvolution 
                                                 implements ISimplexEvaluate
{
  private static Logger _logger = Logger.getLogger( "com.welvitix.evolution.ParallelAdaptingEvolution" );
  
  public static final String POPULATION_FAILED = "Evolution cannot recreate failed chromosome";

  private boolean         runAllSimplexSteps;
  private Chromosome      _engineOptimizedChromosome;
  private double          _bestFit;
  /** The best point the simplex found, which setup() must not take from the hybrid's best. */
  private Chromosome      _simplexBestChromosome;

  public ParallelAdaptingEvolution( boolean runAllSimplexSteps )
  {
    this.runAllSimplexSteps = runAllSimplexSteps;
    // Starts at MAX_VALUE so the first real fit counts as an improvement.
    _bestFit = Double.MAX_VALUE;
  }

  public ISimplexEvaluate.OptEvent optimize( Chromosome chromosome )
  {
    // evaluate() and getInitParameters() work on this field, so it must be set before the simplex
    // runs.
    _engineOptimizedChromosome = chromosome;

    Simplex simplex = new Simplex( this, runAllSimplexSteps );

    ISimplexEvaluate.OptEvent result = simplex.optimize();

    // On other outcomes, the simplex result is written back and the fit cleared so the chromosome
    // is re-evaluated.
    if ( result != ISimplexEvaluate.OptEvent.PARAM_OPT_SIMPLEX_PREPROCESS_FAILED )
    {
      doubleToChromo( simplex.getOptimizedParameters(), chromosome );
      chromosome.setModified( Chromosome.OTHER );
    }

    return result;
  }

  /**
   * Calculates how good are found solutions.The returned string is for communication with 
   * classes using this engine.  
   * 
   * @param population Population to evaluate (estimate ferror minimization).
   * @param eval Collection for the calculated fit values.
   * @return POPULATION_FAILED if a chromosome failed, null otherwise
   */
  protected String evalPopulation( Chromosome []population, double []eval)
  {
    assert stepCount > 0 || stepCount == 0 && maxError > 0 || stepCount == 0 && adaptingMaxError > 0;

    int popSize = population.length;

    if (difference == null)
    {
      difference = new double[popSize];
      _adError = new double[popSize];
    }
    
    //During evolution, some chromosomes that are not different, can appear to long time
    //(during optimization they can be not usable by optimization algorithm, or be eliminated).
    //To save time only calculate a chromosome that is different.
    //Every chromosome that is not different will have a flag that will tell the calculation
    //algorithm to use the last calculated value for this one.
    
    List<Chromosome> toBeEvaluated = new ArrayList<Chromosome>( popSize );
    
    // Calculate which are different.
    for ( int i = 0; i < popSize; ++i )
    {
      // A chromosome equal to one that already has a fit is skipped, and duplicates within the
      // batch are added once. calculateDifferences must set the fit of every chromosome passed to
      // it.
      if ( population[i].needsEvaluation() )
      {
        boolean lastSame = false;

        for ( int j = 0; j < popSize; ++j )
          if ( i != j && !population[j].needsEvaluation() )
            if ( population[i].equals( population[j] ) )
            {
              lastSame = true;
              break;
            }

        if ( !lastSame )
        {
          // Did we see an equal chromosome in the "to be evaluated" list? 
          boolean seenEqualChromosome = false;

          for ( Chromosome c : toBeEvaluated )
            if ( population[i].equals( c ) )
            {
              seenEqualChromosome = true;
              break;
            }

          if ( !seenEqualChromosome )
            toBeEvaluated.add( population[i] );
        }
      }
    }

    Chromosome[] subPopulation = toBeEvaluated.toArray( new Chromosome[toBeEvaluated.size()] );

    // Here the error calculation is called for the distinct chromosomes.
    calculateDifferences( subPopulation );

    // If a stop was requested, fits are not propagated and eval is left unchanged; null is still
    // returned.
    if( !isStopRequested() )
    {
      // Copy the fit to the chromosomes equal to an evaluated one.
      for ( int i = 0; i < popSize; ++i )
        if ( population[i].needsEvaluation() )
        {
          // Copies the fit from an equal chromosome, including batch duplicates whose twin was
          // just evaluated.
          for ( int j = 0; j < popSize; ++j )
            if ( i != j && !population[j].needsEvaluation() )
              if ( population[i].equals( population[j] ) )
              {
                population[i].setFit( population[j].getFit() );
                break;
              }
        }

      
      for (int i=0; i<popSize; i++)
      {
        difference[i] = population[i].getFit();

        // Returns at the first NaN, leaving later eval entries unchanged; no recreation is tried
        // here.
        if(Double.isNaN(difference[i]) )
        {
          // In some cases a chromosome may fail (for example, the HMM error calculation
          // function may fail for certain values of tranziotion (a,b) probabilities).
          return POPULATION_FAILED;
        }
        
        // eval is the margin below adaptingMaxError, clamped to 0, so members with larger errors
        // all score 0.
        eval[i] = adaptingMaxError - difference[i];
        if (eval[i] < 0)
          eval[i] = 0;
      }

      double totalDifference = 0.0;

      for (int i=0; i<popSize; i++)
      {
        totalDifference += difference[i];
      }

      // If the scale is below 2.5 times the mean error and not already capped, it is reset to 5
      // times the mean (capped at maxError) and eval is recomputed. Example: mean 4 and scale 8 <
      // 10 give 20, if maxError >= 20.
      if (adaptingMaxError < 2.5*(totalDifference/popSize) && adaptingMaxError != maxError)
      {
        _logger.logp(Level.FINEST, "com.welvitix.evolution.ParallelAdaptingEvolution", "evalPopulation", "wrong adaptingMaxError");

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

      // The scale is reset for the next generation regardless. Example: mean 4 and maxError 15
      // give 15.
      adaptingMaxError = 5.0*(totalDifference/popSize);

      if (adaptingMaxError > maxError)
        adaptingMaxError = maxError;
    }

    return null;
  }

  protected abstract void calculateDifferences( Chromosome []population );

  /**
   * Writes the simplex parameters into the shared chromosome's SimpleGene genes; params must not
   * be longer than its gene count.
   */
  @Override
  public double evaluate( double [] params )
  {
    for ( int i = 0; i < params.length; ++i )
      ((SimpleGene)_engineOptimizedChromosome.getGene( i )).setValue( params[i] );

    calculateDifferences( new Chromosome[] {_engineOptimizedChromosome} );

    if ( _engineOptimizedChromosome.getFit() < _bestFit )
    {
      _bestFit = _engineOptimizedChromosome.getFit();
      // Cloned because later simplex steps keep overwriting _engineOptimizedChromosome.
      bestChromosome = _simplexBestChromosome = _engineOptimizedChromosome.clone();
    }

    return _engineOptimizedChromosome.getFit();
  }

  @Override
  public double[] getInitParameters()
  {
    double []params = new double[_engineOptimizedChromosome.getNoOfGenes()];
    chromoToDouble( _engineOptimizedChromosome, params );
    return params;
  }

  protected void findBest(Chromosome [] population, double []eval)
  {
    // AdaptingEvolution.findBest compares against everMaxEval, so it must know of the simplex best.
    everMaxEval = Math.max( everMaxEval, maxError - _bestFit );
    // A simplex run before setup() leaves its best behind setup's unevaluated clone.
    if ( _simplexBestChromosome != null && !( bestChromosome.getFit() <= _bestFit ) )
      bestChromosome = _simplexBestChromosome.clone();
    super.findBest( population, eval );

    if ( bestChromosome.getFit() < _bestFit )
    {
      if (debug)
        System.out.print("x");
      
      _bestFit = bestChromosome.getFit();
      // evaluate() lowers _bestFit as the simplex improves, so its result is judged against this.
      double fitBeforeSimplex = _bestFit;
      // Cloned, so simplex evaluations of worse points do not overwrite the best.
      _engineOptimizedChromosome = bestChromosome.clone();

      Simplex simplex = new Simplex( this, runAllSimplexSteps );

      ISimplexEvaluate.OptEvent optResult = simplex.optimize();
      
      // Only a simplex result better than the best fit replaces the worst member. The population
      // is then re-evaluated and findBest runs again, which also advances stepCount a second time.
      if ( optResult != ISimplexEvaluate.OptEvent.PARAM_OPT_SIMPLEX_PREPROCESS_FAILED &&
           simplex.getBestEval() < fitBeforeSimplex )
      {
        // Replace the worst chromosome with the simplex result.
        Chromosome worstChromosome = findWorst(population);
        
        doubleToChromo( simplex.getOptimizedParameters(), worstChromosome );
        worstChromosome.setModified( Chromosome.OTHER );

        evalPopulation( population, eval);
        super.findBest( population, eval );
      }
    }
  }

  /**
   * Precondition: at least one fit above 0.0; otherwise iIndex stays -1 and the array access
   * throws.
   */
  private Chromosome findWorst(Chromosome [] population)
  {
    double dHighestDiff = 0.0;
    int iIndex = -1;
    
    for (int i=0; i<population.length; i++)
    {
      if ( dHighestDiff < population[i].getFit() )
      {
        dHighestDiff = population[i].getFit();
        iIndex = i;
      }

    }
    return population[iIndex];
  }

  /**
   * Lengths must match and every gene must be a SimpleGene.
   */
  protected static void chromoToDouble( Chromosome chromosome, double []adValues )
  {
    if ( chromosome.getNoOfGenes() != adValues.length )
      throw new IllegalArgumentException( "argument length mismatch" );

    for ( int i = 0; i < adValues.length; ++i )
      adValues[i] = ((SimpleGene)chromosome.getGene( i )).getValue();
  }

  protected static void doubleToChromo( double []adValues, Chromosome chromosome )
  {
    if ( chromosome.getNoOfGenes() != adValues.length )
      throw new IllegalArgumentException( "argument length mismatch" );

    for ( int i = 0; i < adValues.length; ++i )
      ((SimpleGene)chromosome.getGene( i )).setValue( adValues[i] );
  }

  public double getBestFit()
  {
    return _bestFit;
  }
}
