/*
 * Minimises evaluate over n parameters with a simplex of n+1 vertices, stored as columns 0..n of
 * para, one row per parameter. Columns n+1 and n+2 hold trial points, merit holds the value of
 * every column, and sumPara holds each row's sum over the vertices. optimize runs preprocess,
 * which builds the start simplex, and then runSimplex. Each step reflects the worst vertex, then
 * stretches further, takes a shorter step or shrinks towards the best vertex. findMeritOrder must
 * run after any vertex change that later steps rank by.
 */
package com.welvitix.simplex;

import com.welvitix.PrintfFormat;

/**
 * Nelder-Mead simplex optimizer minimizing the values returned by an
 * ISimplexEvaluate implementation.
 */
public class Simplex {
	// --------------------------------------------------------------------------------------------------
	// Data
	// --------------------------------------------------------------------------------------------------
	private ISimplexEvaluate evalSource;
	/**
	 * When true, reaching the threshold does not stop the run: all steps are taken and the best
	 * vertex is reported.
	 */
	private boolean runAllSteps;

	/**
	 * para[p][v] is parameter p of column v; columns 0..n are vertices, n+1 the reflected point,
	 * n+2 the stretched or shorter-step point.
	 */
	private double[][] para;
	/**
	 * Every overwrite of a vertex column adds (new - old) here so the sums stay equal to the
	 * vertex columns without re-summing.
	 */
	private double[] sumPara;
	/**
	 * Holds the last point passed to evaluate: the point that reached the threshold when the run
	 * stops on it, else, once the run ends, the best vertex. getOptimizedParameters returns it.
	 */
	private double[] parametersOut;
	/**
	 * Indexed like the columns of para, so it needs n+3 entries.
	 */
	private double[] merit;

	/**
	 * Value returned by the latest step, compared with the threshold in preprocess and runSimplex.
	 */
	private double refMerit;
	private double best;
	private double worse;
	private double secWorse;

	/**
	 * Column indices of the lowest, highest and second-highest vertex values, set by
	 * findMeritOrder.
	 */
	private int iBest;
	private int iWorse;
	private int iSecWorse;
	private double optTreshold;

	private int numParameters;

	/**
	 * False when the start simplex gave no usable order, which ends optimize with
	 * PREPROCESS_FAILED.
	 */
	private boolean acceptPreProcess;
	private boolean calcConverged;
	private boolean preCalcConvReached;

	// --------------------------------------------------------------------------------------------------
	// Construction / Interface
	// --------------------------------------------------------------------------------------------------
	public Simplex(ISimplexEvaluate evalSource, boolean runAllSteps) {
		this.evalSource = evalSource;
		this.runAllSteps = runAllSteps;

		// Read once; a value strictly below it counts as reaching it.
		this.optTreshold = evalSource.getOptTreshold();

		// The start point's length fixes n, and preprocess reads getInitParameters again, so it
		// must keep returning that length.
		this.numParameters = evalSource.getInitParameters().length;
		this.parametersOut = new double[this.numParameters];
	}

	/**
	 * Calculation engine for optimization with the Nelder-Mead simplex algorithm.
	 * preprocess() builds the initial simplex from the initial parameters and
	 * evaluates it; runSimplex(), the main part of the optimization algorithm,
	 * then iterates until the threshold or the maximum number of steps is reached.
	 * The resulting event is also passed to the evaluation source.
	 *
	 * @return the resulting optimization event
	 */
	public ISimplexEvaluate.OptEvent optimize() {
		preprocess();

		// Preprocessing already reached the threshold, so the simplex loop is skipped; that vertex
		// is the one in parametersOut.
		if (this.preCalcConvReached && !this.runAllSteps) {
			this.best = this.refMerit;
			this.evalSource.event(ISimplexEvaluate.OptEvent.PARAM_OPT_SIMPLEX_SOLUTION_REACHED);
			return ISimplexEvaluate.OptEvent.PARAM_OPT_SIMPLEX_SOLUTION_REACHED;
		}

		if (this.acceptPreProcess) {
			ISimplexEvaluate.OptEvent event = runSimplex();

			// Here parametersOut holds the last trial point, which need not be the best, so the
			// best vertex is copied over it.
			if (event == ISimplexEvaluate.OptEvent.PARAM_OPT_SIMPLEX_MAX_STEPS_REACHED || this.runAllSteps) {
				for (int iOpt = 0; iOpt < this.numParameters; iOpt++) {
					this.parametersOut[iOpt] = this.para[iOpt][this.iBest];
				}

				this.best = this.merit[this.iBest];
			} else {
				// The run stopped on the point that reached the threshold, left in parametersOut.
				this.best = this.refMerit;
			}

			this.evalSource.event(event);
			return event;
		}

		this.evalSource.event(ISimplexEvaluate.OptEvent.PARAM_OPT_SIMPLEX_PREPROCESS_FAILED);
		return ISimplexEvaluate.OptEvent.PARAM_OPT_SIMPLEX_PREPROCESS_FAILED;
	}

	public double[] getOptimizedParameters() {
		return this.parametersOut.clone();
	}

	public double getBestEval() {
		return this.best;
	}

	/**
	 * Calculation of start matrix and merit vector
	 */
	private void preprocess() {
		this.preCalcConvReached = false;
		this.acceptPreProcess = true;

		// n+1 vertex columns plus the two trial columns.
		this.para = new double[this.numParameters][this.numParameters + 3];
		this.sumPara = new double[this.numParameters];
		this.merit = new double[this.numParameters + 3];

		for (int i = 0; i < this.numParameters; i++) {
			this.sumPara[i] = 0;
		}

		for (int iOpt = 0; iOpt < this.numParameters; iOpt++) {
			this.para[iOpt][0] = this.evalSource.getInitParameters()[iOpt];
		}

		this.refMerit = 0;

		// Vertex 0 is the start point; vertex i scales parameter i-1 by 1 + range/100. With range
		// 10 and start (1.3, -0.5), vertex 1 is (1.43, -0.5) and vertex 2 is (1.3, -0.55). A
		// parameter of 0, which scaling would not move, is set to range/100.
		for (int i = 0; i < this.numParameters + 1; i++) {
			if (!this.preCalcConvReached || this.runAllSteps) {
				for (int iOpt = 0; iOpt < this.numParameters; iOpt++) {
					double fvalue = this.para[iOpt][0];

					if (iOpt == i - 1) {
						fvalue = fvalue == 0 ? this.evalSource.getPreProcessSearchRange() * 0.01
								: fvalue * (1 + this.evalSource.getPreProcessSearchRange() * 0.01);
					}

					// parametersOut is the buffer handed to evaluate, so it carries this vertex
					// now and each later trial point.
					this.parametersOut[iOpt] = fvalue;
					this.para[iOpt][i] = fvalue;
					this.sumPara[iOpt] += fvalue;
				}

				this.refMerit = this.evalSource.evaluate(this.parametersOut);

				if (this.refMerit < this.optTreshold) {
					this.preCalcConvReached = true;

					// The break leaves the remaining merit entries at zero, but optimize checks
					// preCalcConvReached first and returns before they are read.
					if (!this.runAllSteps) {
						break;
					}
				}

				this.merit[i] = this.refMerit;

			}
		}

		findMeritOrder();

		// Rejects an order where two roles share a column; with n=2 and all three values 1.0, best
		// and worse are both column 0, so the run ends as PREPROCESS_FAILED.
		if (this.secWorse < this.best || this.worse < this.best || this.worse < this.secWorse
				|| this.iBest == this.iSecWorse || this.iSecWorse == this.iWorse || this.iBest == this.iWorse) {
			this.acceptPreProcess = false;
		}
	}

	/**
	 * Search for best, worse and second worse result
	 */
	private void findMeritOrder() {
		// find the minimum value
		double tempBest = this.merit[0];
		int iTempBest = 0;

		// Strict comparisons keep the lowest index on ties.
		for (int i = 1; i < this.numParameters + 1; i++) {
			if (tempBest > this.merit[i]) {
				tempBest = this.merit[i];
				iTempBest = i;
			}
		}

		this.best = tempBest;
		this.iBest = iTempBest;

		// find the maximum value
		double tempWorse = this.merit[0];
		int iTempWorse = 0;

		for (int i = 1; i < this.numParameters + 1; i++) {
			if (tempWorse < this.merit[i]) {
				tempWorse = this.merit[i];
				iTempWorse = i;
			}
		}

		this.worse = tempWorse;
		this.iWorse = iTempWorse;

		double[] tempMerit = new double[this.numParameters + 3];

		for (int i = 0; i < this.numParameters + 1; i++) {
			tempMerit[i] = this.merit[i];
		}

		// Zeroing the worst in a copy and taking the maximum again gives the second worst; for
		// values 3, 1, 2 the copy is 0, 1, 2, so column 2 with value 2 is chosen.
		tempMerit[this.iWorse] = 0;

		// find the maximum value in temp_merit
		tempWorse = tempMerit[0];
		iTempWorse = 0;

		for (int i = 1; i < this.numParameters + 1; i++) {
			if (tempWorse < tempMerit[i]) {
				tempWorse = tempMerit[i];
				iTempWorse = i;
			}
		}

		this.secWorse = tempWorse;
		this.iSecWorse = iTempWorse;
	}

	private ISimplexEvaluate.OptEvent runSimplex() {
		this.calcConverged = false;

		// Each pass reflects once and then makes at most one follow-up move; with zero max steps
		// the loop does not run and the result is MAX_STEPS_REACHED.
		for (int i = 0; i < this.evalSource.getMaxSteps(); i++) {
			this.refMerit = reflection();

			if (this.refMerit < this.optTreshold) {
				this.calcConverged = true;

				if (!this.runAllSteps) {
					break;
				}
			}

			// Better than the best vertex leads to expansion; worse than the second worst leads to
			// a shorter step; otherwise the reflected point replaces the worst vertex.
			if (this.refMerit < this.merit[this.iBest]) {
				// expansion and less return the simplex's best value, not the trial point's value,
				// and that is what is compared with the threshold.
				this.refMerit = expansion();

				if (this.refMerit < this.optTreshold) {
					this.calcConverged = true;

					if (!this.runAllSteps) {
						break;
					}
				}
			} else if (this.refMerit > this.merit[this.iSecWorse]) {
				this.refMerit = less();

				if (this.refMerit < this.optTreshold) {
					this.calcConverged = true;

					if (!this.runAllSteps) {
						break;
					}
				}
			} else {
				for (int iOpt = 0; iOpt < this.numParameters; iOpt++) {
					this.sumPara[iOpt] += this.para[iOpt][this.numParameters + 1] - this.para[iOpt][this.iWorse];
					this.para[iOpt][this.iWorse] = this.para[iOpt][this.numParameters + 1];
				}

				this.merit[this.iWorse] = this.merit[this.numParameters + 1];

				findMeritOrder();
			}
		}

		// calcConverged stays set once any step reached the threshold, even with runAllSteps.
		return this.calcConverged ? ISimplexEvaluate.OptEvent.PARAM_OPT_SIMPLEX_SOLUTION_REACHED : ISimplexEvaluate.OptEvent.PARAM_OPT_SIMPLEX_MAX_STEPS_REACHED;
	}

	private double reflection() {
		for (int iOpt = 0; iOpt < this.numParameters; iOpt++) {
			// Gives 2c - w, with c the mean of the other vertices and w the worst; for vertices
			// (0,0), (1,0), (0,1) and worst (0,1), sums (1,1) give (1,-1).
			double fac1 = 2.0 / this.numParameters;
			double fac2 = fac1 + 1;

			double fvalue = this.sumPara[iOpt] * fac1 - this.para[iOpt][this.iWorse] * fac2;

			this.parametersOut[iOpt] = fvalue;
			this.para[iOpt][this.numParameters + 1] = fvalue;
		}

		double currentMerit = this.evalSource.evaluate(this.parametersOut);

		this.merit[this.numParameters + 1] = currentMerit;

		return currentMerit;
	}

	private double expansion() {
		int iExp = 0;
		boolean doExpansion = true;

		while (doExpansion) {
			iExp++;

			// Pass k gives (k+2)c - (k+1)w, so each pass moves one more c - w beyond the last
			// point; in the example above the first pass gives (1.5,-2).
			double fac = iExp + 1.0;
			double fac1 = (fac + 1.0) / this.numParameters;

			double fac2 = fac + fac1;

			for (int iOpt = 0; iOpt < this.numParameters; iOpt++) {

				double fvalue = this.sumPara[iOpt] * fac1 - this.para[iOpt][this.iWorse] * fac2;

				this.parametersOut[iOpt] = fvalue;
				this.para[iOpt][this.numParameters + 2] = fvalue;
			}

			double currentMerit = this.evalSource.evaluate(this.parametersOut);

			this.merit[this.numParameters + 2] = currentMerit;

			// At the threshold the stretched point replaces the worst vertex at once, ending the
			// stretch.
			if (currentMerit < this.optTreshold && !this.runAllSteps) {
				for (int iOpt = 0; iOpt < this.numParameters; iOpt++) {
					this.sumPara[iOpt] += this.para[iOpt][this.numParameters + 2] - this.para[iOpt][this.iWorse];
					this.para[iOpt][this.iWorse] = this.para[iOpt][this.numParameters + 2];
				}

				this.merit[this.iWorse] = this.merit[this.numParameters + 2];

				findMeritOrder();

				break;
			}
			// While each stretch beats column n+1, it becomes the new column n+1 and the loop
			// stretches again; the first failure accepts column n+1 instead.
			if (currentMerit < this.merit[this.numParameters + 1]) {
				this.merit[this.numParameters + 1] = this.merit[this.numParameters + 2];

				for (int iOpt = 0; iOpt < this.numParameters; iOpt++) {
					this.para[iOpt][this.numParameters + 1] = this.para[iOpt][this.numParameters + 2];
				}

			} else {
				for (int iOpt = 0; iOpt < this.numParameters; iOpt++) {
					this.sumPara[iOpt] += this.para[iOpt][this.numParameters + 1] - this.para[iOpt][this.iWorse];
					this.para[iOpt][this.iWorse] = this.para[iOpt][this.numParameters + 1];
				}

				this.merit[this.iWorse] = this.merit[this.numParameters + 1];

				findMeritOrder();

				break;
			}
		}

		return this.best;
	}

	private double less() {
		for (int iOpt = 0; iOpt < this.numParameters; iOpt++) {
			// Gives 1.5c - 0.5w, halfway between c and the reflected point; in the example above,
			// (0.75,-0.5).
			double fac1 = 1.5 / this.numParameters;
			double fac2 = fac1 + 0.5;

			double fvalue = this.sumPara[iOpt] * fac1 - this.para[iOpt][this.iWorse] * fac2;

			this.parametersOut[iOpt] = fvalue;
			this.para[iOpt][this.numParameters + 2] = fvalue;
		}

		double meritLess = this.evalSource.evaluate(this.parametersOut);

		this.merit[this.numParameters + 2] = meritLess;

		// Column n+1 still holds the reflected point, so both trial points can be compared.
		double meritRef = this.merit[this.numParameters + 1];

		if (meritLess < this.optTreshold && !this.runAllSteps) {

			for (int iOpt = 0; iOpt < this.numParameters; iOpt++) {
				this.sumPara[iOpt] += this.para[iOpt][this.numParameters + 2] - this.para[iOpt][this.iWorse];
				this.para[iOpt][this.iWorse] = this.para[iOpt][this.numParameters + 2];
			}

			this.merit[this.iWorse] = this.merit[this.numParameters + 2];

			findMeritOrder();

		} else if (meritRef > this.worse && meritLess > this.worse) {
			// Both trial points are worse than the worst vertex, so the whole simplex shrinks
			// towards the best.
			double meritCon = contraction();

			if (meritCon < this.optTreshold) {
				return meritCon;
			}

		} else if (meritRef <= this.worse && meritLess > this.worse) {
			// Only the worst value is refreshed here; best and second-worst indices stay as they
			// were until the next findMeritOrder.
			for (int iOpt = 0; iOpt < this.numParameters; iOpt++) {
				this.sumPara[iOpt] += this.para[iOpt][this.numParameters + 1] - this.para[iOpt][this.iWorse];
				this.para[iOpt][this.iWorse] = this.para[iOpt][this.numParameters + 1];
			}

			this.merit[this.iWorse] = this.merit[this.numParameters + 1];
			this.worse = this.merit[this.iWorse];

		} else if (meritRef > this.worse && meritLess <= this.worse && meritLess > this.secWorse) {
			for (int iOpt = 0; iOpt < this.numParameters; iOpt++) {
				this.sumPara[iOpt] += this.para[iOpt][this.numParameters + 2] - this.para[iOpt][this.iWorse];
				this.para[iOpt][this.iWorse] = this.para[iOpt][this.numParameters + 2];
			}

			this.merit[this.iWorse] = this.merit[this.numParameters + 2];
			this.worse = this.merit[this.iWorse];

		} else if (meritRef <= this.worse && meritRef > this.secWorse && meritLess <= this.worse
				&& meritLess > this.secWorse) {

			// Take the better of the reflection and contraction points
			if (meritRef > meritLess) {
				for (int iOpt = 0; iOpt < this.numParameters; iOpt++) {
					this.sumPara[iOpt] += this.para[iOpt][this.numParameters + 2] - this.para[iOpt][this.iWorse];
					this.para[iOpt][this.iWorse] = this.para[iOpt][this.numParameters + 2];
				}

				this.merit[this.iWorse] = this.merit[this.numParameters + 2];
				this.worse = this.merit[this.iWorse];
			} else if (meritRef <= meritLess) {
				for (int iOpt = 0; iOpt < this.numParameters; iOpt++) {
					this.sumPara[iOpt] += this.para[iOpt][this.numParameters + 1] - this.para[iOpt][this.iWorse];
					this.para[iOpt][this.iWorse] = this.para[iOpt][this.numParameters + 1];
				}

				this.merit[this.iWorse] = this.merit[this.numParameters + 1];
				this.worse = this.merit[this.iWorse];
			}

		} else if (meritLess < this.secWorse) {
			// A shorter step below the second worst replaces the worst vertex and the order is
			// rebuilt.
			for (int iOpt = 0; iOpt < this.numParameters; iOpt++) {
				this.sumPara[iOpt] += this.para[iOpt][this.numParameters + 2] - this.para[iOpt][this.iWorse];
				this.para[iOpt][this.iWorse] = this.para[iOpt][this.numParameters + 2];
			}

			this.merit[this.iWorse] = this.merit[this.numParameters + 2];

			findMeritOrder();
		}

		return this.best;
	}

	private double contraction() {
		// Every role points at the best column so that findMeritOrder can rebuild the order after
		// the shrink.
		this.best = this.merit[this.iBest];
		this.secWorse = this.merit[this.iBest];
		this.iSecWorse = this.iBest;
		this.worse = this.merit[this.iBest];
		this.iWorse = this.iBest;

		for (int iOpt = 0; iOpt < this.numParameters + 1; iOpt++) {
			if (iOpt != this.iBest) {
				for (int jOpt = 0; jOpt < this.numParameters; jOpt++) {
					// Each non-best vertex moves halfway to the best one; with best (0,0), vertex
					// (1,-2) becomes (0.5,-1).
					double fvalue = (this.para[jOpt][iOpt] + this.para[jOpt][this.iBest]) * 0.5;
					this.parametersOut[jOpt] = fvalue;
					this.para[jOpt][iOpt] = fvalue;
				}

				double currentMerit = this.evalSource.evaluate(this.parametersOut);

				// With runAllSteps the contraction goes on, so the simplex stays whole.
				if (currentMerit < this.optTreshold && !this.runAllSteps) {
					// The run stops after this, so the unshrunk columns, stale sums and merits are
					// not read again.
					return currentMerit;
				}

				this.merit[iOpt] = currentMerit;

			}
		}

		// Recompute the parameter sums
		for (int iOpt = 0; iOpt < this.numParameters; iOpt++) {
			// Every non-best column moved, so the sums are rebuilt from scratch rather than
			// updated.
			this.sumPara[iOpt] = 0;

			for (int jOpt = 0; jOpt < this.numParameters + 1; jOpt++) {
				this.sumPara[iOpt] += this.para[iOpt][jOpt];
			}
		}

		findMeritOrder();

		return this.best;
	}

	public static void main(String[] argv) {
		// Demonstrates a run minimising distance from the origin, starting at (1.3, -0.5), where
		// the value is about 1.393, and stopping below 0.1.
		PrintfFormat pf = new PrintfFormat("%.6f");

		ISimplexEvaluate function = new ISimplexEvaluate() {
			@Override
			public double evaluate(double[] args) {
				double result = Math.sqrt(args[0] * args[0] + args[1] * args[1]);

				System.out.println("Evaluating for " + pf.sprintf(args[0]) + " and " + pf.sprintf(args[1]) + ": " + pf.sprintf(result));

				return result;

			}

			@Override
			public void event(ISimplexEvaluate.OptEvent optEvent) {
				System.out.println(optEvent);
			}

			@Override
			public double[] getInitParameters() {
				return new double[] { 1.3, -0.5 };
			}

			@Override
			public int getMaxSteps() {
				return 1000;
			}

			@Override
			public double getOptTreshold() {
				return 0.1;
			}

			@Override
			public double getPreProcessSearchRange() {
				return 10;
			}
		};

		Simplex simplex = new Simplex(function, false);

		simplex.optimize();
	}
}
