package com.welvitix.evolution;

import java.io.Serializable;

/**
 * Base class for chromosomes (used with standard GA).  Genetic operators such as mutate()
 * and crossover(), act on an array of chromosomes (a population).  COnsequently you can't
 * have chromosomes of different lengths in an array--they are all the same length but have
 * different gene types (doubles, integers, bits as double, etc.).
 */
public class Chromosome implements Cloneable, Serializable
{
  private static final long serialVersionUID = 4626631363131790503L;
  
  /** Controls how often a mutation occurs.  Default value is 0.2. */
  protected static double PM = 0.2;
  
  /**
   * Controls how many genes are mutated when mutation occur (e.g. mutations attempts to modify 
   * _iRepeatMut genes). Default value is equal to the initial number of genes in a chromosome.
   */
  protected static int _iRepeatMut = 1;
  
  /** Controls how often a crossover occurs.  Default value is 0.6. */
  protected static double PC = 0.6;
  
  /**
   * Controls how many genes are crossed when crossover occurs (e.g. mutations attempts to modify 
   * _iRepeatCross genes). Default value is equal to the initial number of genes in a chromosome.
   */
  protected static int _iRepeatCross = 1;
  /**
   * Controls the number of fitest chromosomes save in a step where a chromosome population
   * becomes extinct.  Default value is 0.25.
   */
  protected final static double FRACTION_SURVIVE = 0.25;

  /** Genes of chromosome. */
  protected AbstractGene[] genes;
  /** Length of chromosome (number of genes). */
  protected int noOfGenes;

  public static final int NONE = 0;
  public static final int EXTINCTION = 1;
  public static final int MUTATION = 2;
  public static final int CROSSOVER = 3;
  public static final int OTHER = 4;
  private int _iModifiedBy = NONE;
  /** Fit of the chromosome. */
  protected double _dFit = Double.NaN;

  /**
   * Constructor.
   * @param genes Genes of chromosome.
   */
  public Chromosome(AbstractGene[] genes)
  {
    this.genes = genes;
    this.noOfGenes = genes.length;

    // Each construction resets the shared repeat counts to this chromosome's length.
    _iRepeatMut = noOfGenes;  // Use sane default values.
    _iRepeatCross = noOfGenes;  // Use sane default values.
  }

  /**
   * Constructor that allows custom values for PC and PM.
   * @param genes Genes of chromosome.
   * @param pC Value for cross over probability.
   * @param pM Value for mutation probability.
   */
  public Chromosome(AbstractGene[] genes, double pC, double pM)
  {
    this(genes);
    PC = pC;
    PM = pM;
  }
  
  /**
   * Returns genes of the chromosome.
   * @return Genes of the chromosome.
   */
  public AbstractGene[] getGenes()
  {
    return genes;
  }
  
  /**
   * Returns gene of the chromosome.
   * @param index Index of the gene that is to be gotten.
   * @return Gene at given index.
   */
  public AbstractGene getGene(int index)
  {
    return genes[index];
  }
  
  /**
   * Sets the gene to a given value.
   * @param index Index of the gene that is to be changed.
   * @param gene Value to set to gene to.
   */
  protected void setGene(int index, AbstractGene gene)
  {
    genes[index] = gene;
  }

  /**
   * @return Returns the number of genes.
   */
  public int getNoOfGenes()
  {
    return noOfGenes;
  }

  /**
   * Randomizes all of the genes of the chromosome.
   */
  public void randomize()
  {
    for (int i=0; i<noOfGenes; i++)
      genes[i].randomize();
  }

  /**
   * Resets all the values of the genes in a chromsome so they
   * are randomized.
   */
  public void reset()
  {
    for (int i=0; i<noOfGenes; i++)
      genes[i].randomize();
  }
  
  /**
   * Mutates the chromosomes.
   * @param population The population (a group of chromosomes).
   * @param progress Percent complete of evolution process (set by external object).
   */
  public static void mutate(Chromosome []population, double progress)
  {
    for (int i=0; i<population.length; i++)
      for (int j=0; j<_iRepeatMut; j++)
        if (Math.random() < PM)
        {
          // Index is in [0, n-1]; the same gene may be picked more than once in the repeat loop.
          int geneIndex = (int)Math.floor(population[i].getNoOfGenes()*Math.random());

          population[i].genes[geneIndex].mutate(progress);
          // Clears the fit to NaN so the chromosome is re-evaluated.
          population[i].setModified(MUTATION);
        }
  }

  /**
   * Uses simple single point uniform crossover: a gene of <VAR>bestChromosome</VAR> is
   * copied into the chromosome. The crossover point is looked for among the positions
   * where <VAR>population[i].genes[geneIndex]</VAR> equals
   * <VAR>bestChromosome.genes[geneIndex]</VAR>, for at most as many attempts as there are genes.
   * 
   * @param population The population (a group of chromosomes).
   * @param bestChromosome The best performing chromosome in the current population.
   */
  public static void crossOver(Chromosome []population,
                               Chromosome bestChromosome)
  {
    for (int i=0; i<population.length; i++)
      for (int j=0; j<_iRepeatCross; j++)
        if (Math.random() <= PC)
        {
          int geneIndex = -1;
          int attemptsCount = 0;

          do
          {
            geneIndex = (int)Math.floor(bestChromosome.getNoOfGenes()*Math.random());
          }
          // The loop stops at the first index where the genes differ, or after at most n+1
          // picks (n = gene count). Example: 3 genes allow up to 4 picks.
          while (attemptsCount++ < bestChromosome.genes.length &&
                population[i].genes[geneIndex].equals(bestChromosome.genes[geneIndex]));

          if (geneIndex>=0)
          {
            // Cloned so that the population member does not share a gene object with the best
            // chromosome.
            population[i].genes[geneIndex] = bestChromosome.genes[geneIndex].clone();
            population[i].setModified(CROSSOVER);
          }
        }
  }

  /**
   * In ome cases a chromosome may fail (for example, the HMM error calculation
   * function may fail for certain values of tranziotion (a,b) probabilities).
   * This method recreates failed chromosome by mutation or crossover. This ensures that
   * population size remains constant. 
   * 
   * @param population Population to work with.
   * @param iIndex Index of the failed chromosome.
   * @param progress Percent complete of evolution process (set by external object).
   */
  public static void recreateFailedChromosome(Chromosome []population, int iIndex, double progress)
  {
    // Mutation is chosen with probability PM/(PM+PC); the defaults 0.2 and 0.6 give 0.25.
    if (Math.random() < PM/(PM+PC))
      {
        int iSourceChromIndex = 0;
        
        // Needs at least 2 chromosomes to end; the crossover branch below needs at least 3.
        do
        {
          iSourceChromIndex = (int)Math.floor(population.length*Math.random());
        } while (iSourceChromIndex == iIndex);
        
        // The whole source is cloned before mutating, so the source chromosome is not changed.
        population[iIndex] = population[iSourceChromIndex].clone();

        int geneIndex = (int)Math.floor(population[iIndex].getNoOfGenes()*Math.random());

        population[iIndex].genes[geneIndex].mutate(progress);
        population[iIndex].setModified(MUTATION);
      }
      else
      {
        int iSourceChrom1Index = 0;
        int iSourceChrom2Index = 0;
        
        do
        {
          iSourceChrom1Index = (int)Math.floor(population.length*Math.random());
          iSourceChrom2Index = (int)Math.floor(population.length*Math.random());
        } while (iSourceChrom1Index == iIndex || 
                 iSourceChrom2Index == iIndex ||
                 iSourceChrom1Index == iSourceChrom2Index);
        
        population[iIndex] = population[iSourceChrom1Index].clone();

        int geneIndex = (int)Math.floor(population[iIndex].getNoOfGenes()*Math.random());

        population[iIndex].genes[geneIndex] = population[iSourceChrom2Index].genes[geneIndex].clone();
        population[iIndex].setModified(CROSSOVER);
      }
  }

  /**
   * Extinction of the less fit members of the population.
   * @param population The population (a group of chromosomes).
   * @param bestChromosome The best performing chromosome in the current population.
   * @param progress Percent complete of evolution process (set by external object).
   */
  public static void extinct(Chromosome [] population,
                             Chromosome bestChromosome,
                             double progress)
  {
    int popSize = population.length;
    // Assumes every chromosome has the same length as population[0].
    int noOfGenes = population[0].getNoOfGenes();

    for (int i=0; i<popSize; i++)
    {
      // Each member independently gets, with probability 0.25, an exact copy of the best genes;
      // otherwise its genes are resampled near the best.
      if (Math.random() < FRACTION_SURVIVE)
      {
        // Only change the population by copying its best chromosome into the less fit population
        
        for (int gene=0; gene<noOfGenes; gene++)
          population[i].genes[gene].copy(bestChromosome.genes[gene]);

        population[i].setModified(EXTINCTION);
      }
      else
      {
        // Extinction randomizes the genes of the chromosome.
        
        for (int gene=0; gene<noOfGenes; gene++)
          population[i].genes[gene].randomizeAround(bestChromosome.genes[gene], progress);

        population[i].setModified(EXTINCTION);
      }
    }
  }

  /**
   * Checks if value of this chromosome is equal to the reference chromosome.
   * @param pattern Reference chromosome, which value is used in comparison.
   * @return True If this chromosome is equal to the reference one, false otherwise.
   */
  public boolean equals(Chromosome pattern)
  {
    // This overloads rather than overrides Object.equals, so code calling equals(Object) does not
    // use it. pattern must have at least noOfGenes genes.
    boolean result = true;

    for (int i=0; i<noOfGenes; i++)
    {
      if (!genes[i].equals(pattern.genes[i]))
      {
        result = false;
        break;
      }
    }

    return result;
  }

  /**
   * Getter and setter methods that let the population access the 
   * individual chromosome information.
   */
  
  /**
   * Returns the fit (distance to target for error minimization problems) of the Chromosome.
   * @return The Chromosome's fit.
   */
  public double getFit()
  {
    return _dFit;
  }

  /**
   * Sets the fit (distance to target for error minimization problems) for chromosome.
   * @param dFit The fit (distance from target) of the chromosome.
   */
  public void setFit(double dFit)
  {
    _dFit = dFit;
  }
  
  /**
   * a swtting tool which tells everyone that a given chromosome has been modified
   * (e.g. by one of genetic operators).
   * @param iModifedBy Who modified the chromosome.
   */
  public void setModified(int iModifedBy)
  {
    // A NaN fit is what needsEvaluation() tests, so any modification forces re-evaluation.
    _dFit = Double.NaN;
    _iModifiedBy = iModifedBy;
  }
  
  public int getWhoModified()
  {
    return _iModifiedBy;
  }

  public void resetWhoModified()
  {
    _iModifiedBy = NONE;
  }

  /**
   * Information if the chromosomeneeds to be evaluated (used by multithreaded optimization).
   * @return True if chromosome needs to be evaluated.
   */
  public boolean needsEvaluation()
  {
    return Double.isNaN(_dFit);
  }

  /**
  * Creates clone of the chromosome.
  */
  public Chromosome clone()
  {
    Chromosome chr = null;

    try
    {
      // The shallow copy carries over fit and modifier; the gene array is then deep-copied so the
      // clone shares no gene objects.
      chr = (Chromosome) super.clone();
    }
    catch (CloneNotSupportedException e)
    {
    }

    chr.genes = new AbstractGene[genes.length];

    for (int i=0; i<noOfGenes; i++)
      chr.genes[i] = genes[i].clone();

    return chr;
  }
}
