/*
 * Represents one real-valued gene bounded by a low and a high limit, kept in two linked forms: the
 * final value and its fraction of the way between the limits. Randomizing and mutating change the
 * fraction and then rederive the value. setValue and copy clamp the value into the limits and then
 * rederive the fraction, so the two forms stay in step.
 */
package com.welvitix.evolution;

import java.io.Serializable;

public class SimpleGene extends AbstractGene implements Cloneable, Serializable
{
	private static final long serialVersionUID = -3674049236391034892L;
	
	/**
	 * low limit
	 */
	private double _dMin=0;
	
	/**
	 * High limit
	 */
	private double _dMax=0;
	
	/**
	 * Final values of the gene
	 */
	private double _dValue=0;
	
	/**
	 * Value of the gene as a fraction between low and high limits
	 */
	private double _dPrimitiveValue=0;
	
	/**
	 * Default decay constant used for mutation
	 */
	private static final double DEFAULT_DECAY_CONST = 1;
	
	private double _dDecayConst =0;

	public SimpleGene(double dMin, double dMax)
	{
		this(dMin, dMax, DEFAULT_DECAY_CONST);
	}
	
	/**
	 * Averages the fractions of all patterns and takes the limits and decay constant from the
	 * first one. For example, fractions 0.2 and 0.6 with limits -10 and 10 give fraction 0.4 and
	 * value -2. An empty array fails at patterns[0].
	 */
	public SimpleGene(SimpleGene[] patterns)
	{
		for (int i=0; i<patterns.length; i++)
		{
			_dPrimitiveValue += (patterns[i])._dPrimitiveValue;
		}
		_dPrimitiveValue /= patterns.length;
		_dMin = patterns[0]._dMin;
		_dMax = patterns[0]._dMax;
		_dDecayConst = patterns[0]._dDecayConst;
		_dValue = _dPrimitiveValue*(_dMax-_dMin) +_dMin;
	}
	
	public SimpleGene(double dMin, double dMax, double dDecayConst)
	{
		_dMin = dMin;
		_dMax = dMax;
		_dDecayConst = dDecayConst;
	}

	public void randomize()
	{
		_dPrimitiveValue = Math.random();
		calculateFinalValues();
	}
	
	public boolean equals(AbstractGene pattern)
	{
		// Compares final values only and casts the argument, so a gene of another type throws
		// ClassCastException.
		return ((SimpleGene)pattern)._dValue == this._dValue;
	}

	public void randomizeAround(AbstractGene pattern, double dProgress)
	{
		_dPrimitiveValue = primitiveRandomizeAround(((SimpleGene)pattern)._dPrimitiveValue, dProgress);
		calculateFinalValues();
	}
	
	public void copy(AbstractGene pattern)
	{
	    // Going through setValue clamps the copied value to this gene's own limits and rederives
	    // the fraction from them.
	    setValue(((SimpleGene)pattern)._dValue); 
	}
	
	public void mutate(double dProgress) 
	{
		_dPrimitiveValue+= primitiveDelta(_dPrimitiveValue, dProgress, _dDecayConst);
		calculateFinalValues();
	}
	
	public double getValue()
	{
		return _dValue;
	}
	public void setValue(double dValue)
	{
		
		dValue = Math.max(dValue, _dMin);
		dValue = Math.min(dValue, _dMax);
		_dValue = dValue;
		calculatePrimitiveValue();
	}
	
	public double getLowLimit()
	{
		return _dMin;
	}
	
	public double getHighLimit()
	{
		return _dMax;
	}
	
	private void calculateFinalValues()
	{
		_dValue = _dMin+ _dPrimitiveValue*(_dMax-_dMin);
	}
	
	private void calculatePrimitiveValue()
	{
		_dPrimitiveValue = (_dValue-_dMin)/(_dMax-_dMin);
	}
}
