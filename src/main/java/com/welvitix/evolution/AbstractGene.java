package com.welvitix.evolution;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Base class for all gene classes (used with standard GA).
 */

public abstract class AbstractGene implements Cloneable, Serializable
{
  private static final long serialVersionUID = 7642100550331376547L;
  
  /**
   * Initial standard deviation for normal distribution, relative to the range of values.
   */
  protected final static double INITIAL_SIGMA = 0.35;
  
  /**
   * Multiplier used to adjust _dSigma when randomizing genes around their target values
   * (_dSigma=INITIAL_SIGMA*exp(-_dSigmaDecaySpeed*progress).
   */
  private double _dSigmaDecaySpeed = 1.0;

  protected final static double ALMOST_ONE = 0.99999999;
  
  /**
   * Randomize the gene (aka creates new gene).
   */
  public abstract void randomize();
  
  /**
   * Modifies the gene.
   * @param progress Progress of evolution, use in calculation of amount of changes.
   */
  public abstract void mutate(double progress);
  
  /**
   * Changes the gene to new random value that is close to value specified by 
   * the argument. Is used as a "random hill climbing" operator during
   * population's extinction.
   * @param pattern Reference argument (destination value).
   * @param progress Progress of evolution, use in calculation of amount of changes.
   */
  public abstract void randomizeAround(AbstractGene pattern, double progress);
  
  /**
   * Copies value of the argument into this gene.
   * @param source Gene containing desired value.
   */
  public abstract void copy(AbstractGene source);

 /**
  * Checks if two genes are same (have same values). 
  * @param pattern Gene to compare with.
  * @return true if genes are same, false otherwise.
  */
  public abstract boolean equals(AbstractGene pattern);
  
  /**
   * Returns normal distribution.
   * @param x Point at which distribution value is needed.
   * @return Value of normal distribution at given point.
   */
  public double normalDistribution(double x)
  {
    return normalDistribution(x, INITIAL_SIGMA);
  }

  /**
   * Returns normal distribution.
   * @param x Point at which distribution value is needed.
   * @param dSigma Standard deviation.
   * @return Value of normal distribution at given point.
   */
  public static double normalDistribution(double x, double dSigma)
  {
    return normalDistribution(x, 0.0, dSigma);
  }

  /**
   * Returns normal distribution.
   * @param x Point at which distribution value is needed.
   * @param dMi Expected value (shift).
   * @param dSigma Standard deviation.
   * @return Value of normal distribution at given point.
   */
  public static double normalDistribution(double x, double dMi, double dSigma)
  {
    double dShift = x - dMi;
    return Math.exp(-(dShift*dShift) / (2*dSigma*dSigma)) / (dSigma*Math.sqrt(2*Math.PI));
  }
  
 /**
  * Returns new value to use in numeric field. The new value is created by randomizing 
  * old value within the absolute limits.
  * @param dValue Value to be randomized
  * @param dAbsLowLimit Absolute low limit to fit in.
  * @param dAbsHighLimit Absolute high limit to fit in.
  * @param dPopValue Value that defines strictness of the constraints.
  * @return Randomized value.
  */
  protected double randomizeAround(double dValue, 
                                   double dAbsLowLimit, double dAbsHighLimit, 
                                   double dPopValue)
  {
    // Sigma shrinks with progress, scaled by the limit range. Example: limits 0..1, decay speed 1,
    // progress 0 gives 0.35; progress 1 gives 0.35*e^-1, about 0.129.
    double dAdaptingSigma = INITIAL_SIGMA * (dAbsHighLimit-dAbsLowLimit)
                                          * Math.exp(-dPopValue*_dSigmaDecaySpeed);

    // The sampling window is at most two sigmas either side of dValue and is clipped to the
    // absolute limits, so the result always lies in [dAbsLowLimit, dAbsHighLimit].
    double dLowLimit  = Math.max(dValue-2*dAdaptingSigma, dAbsLowLimit);
    double dHighLimit = Math.min(dValue+2*dAdaptingSigma, dAbsHighLimit); 
    
    // get maximum of the normal distribution within given limits.
    double normalDistrMax = normalDistribution(0.0, dAdaptingSigma);

    double x=0.0, y=0.0;
    
    // get random point and check if it is under the normal distribution curve,
    // if not then get next point.
    do
    {
      // Rejection sampling: x is uniform in the window and is kept with probability proportional
      // to the normal density around dValue, so values near dValue are more likely.
      x = Math.random()*(dHighLimit-dLowLimit) + dLowLimit;
      y = Math.random()*normalDistrMax;
    } while (normalDistribution(x-dValue, dAdaptingSigma)<y);
    
    return x;
  } 

  /**
   * Returns new value to use in fields that have range <0,1>. The new value is 
   * created by randomizing old value.
   * @param dValue Value to be randomized
   * @param dPopValue Value that defines strictness of the constraints.
   */
  public double primitiveRandomizeAround(double dValue, double dPopValue)
  {
    // The upper bound is kept just below 1, so the result stays in [0, ALMOST_ONE].
    return randomizeAround(dValue, 0.0, ALMOST_ONE, dPopValue);
  }
  
  /**
   * Return small random number to be added to old value.
   * @param progress Progress of evolution, used in calculation of amount of changes.
   * @param max High limit of values.
   * @param min Low limit of values.
   * @param decayConst Value that affects how much the extinction operator can move values.
   * @param value Current value.
   * @return Returns delta of value.
   */
  protected double delta(double progress, double max, double min, double decayConst, double value)
  {
    // The step is at most half the range, shrinking with progress. Example: min 0, max 1, decay 1,
    // progress 0 allows up to 0.5. The sign is random, and the step is then clamped so
    // value+change stays within [min, max].
    double change = (max - min) / 2 * Math.random() * Math.exp(- decayConst * progress);
    if (Math.random()<0.5)
      change = -change;
    if (value + change < min)
      change = min - value;
    if (value + change > max)
      change = max - value;
    return change;
  }

  /**
   * Return small random number to be added to old value.
   * @param value Current value.
   * @param progress Progress of evolution, used in calculation of amount of changes.
   * @param decayConst Value that affects how much the extinction operator can move values.
   * @return Returns delta of value.
   */
  protected double primitiveDelta(double value, double progress, double decayConst)
  {
    return delta(progress, ALMOST_ONE, 0.0, decayConst, value);
  }

  /**
   * Sets <VAR>_dSigmaDecaySpeed</VAR> variable.
   * 
   * @param dSigmaDecaySpeed is used to change velocity of gene values convergence to 
   *                         best found so far. The larger the value, thes fast deacy of
   *                         convergence.
   */
  public void setSigmaDecaySpeed(double dSigmaDecaySpeed)
  {
    // Read in the exponent of randomizeAround(double, ...); 0 makes sigma independent of progress.
    _dSigmaDecaySpeed = dSigmaDecaySpeed;
  }

  /**
   * Clones the object (does shallow clone).
   * @return cloned object.
   */
  public AbstractGene clone()
  {
    AbstractGene o = null;

    try
    {
      // The class implements Cloneable, so this is not expected to throw; if it did, callers would
      // get null. Subclass fields holding objects are shared with the clone.
      o = (AbstractGene)super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      System.err.println("Cannot clone Gene class");
    }
    
    return o;
  }
  
  /**
   * Sets _dSigmaDecaySpeed to a default value if it is 0 after deserialization.
   */
  private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException
  {
    // perform the default de-serialization first
    in.defaultReadObject();

    // A stream lacking this field leaves it at 0.0, which would stop sigma from shrinking with
    // progress. Any stored 0.0 is also replaced by the default 1.0.
    if (_dSigmaDecaySpeed == 0.0)
    {
      _dSigmaDecaySpeed = 1.0;
    }
  }
}
