/*
 * Checks Simplex against Bowl, a paraboloid in two parameters whose minimum, 0, lies at (3, -1),
 * started from (1, 1), where its value is 8. Simplex takes the start point, step limit, threshold
 * and search range from its ISimplexEvaluate, calls evaluate for each trial point, and reports the
 * outcome both to event and as optimize's return value. The tests check that getBestEval equals f
 * at getOptimizedParameters whether the run stops at a threshold, at the step limit or after all
 * steps. They also check that passing true runs all steps past the threshold, that a zero start
 * coordinate is moved, and that a flat function fails preprocessing.
 */
package com.welvitix.simplex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SimplexTest {

	/** (x - 3)^2 + (y + 1)^2 from (1, 1), recording every evaluated value. */
	static class Bowl implements ISimplexEvaluate {
		final int maxSteps;
		final double threshold;
		/**
		 * Every evaluation is logged in order, so a test can compare the best value with the last
		 * point evaluated.
		 */
		final List<Double> values = new ArrayList<>();
		OptEvent event;

		Bowl(int maxSteps, double threshold) {
			this.maxSteps = maxSteps;
			this.threshold = threshold;
		}

		static double f(double[] p) {
			// At the start point (1, 1) this is (1-3)^2 + (1+1)^2 = 4 + 4 = 8, the bound used by
			// stepLimitReportsTheBestVertexNotTheLastPoint.
			return (p[0] - 3) * (p[0] - 3) + (p[1] + 1) * (p[1] + 1);
		}

		public double evaluate(double[] p) {
			double v = f(p);
			values.add(v);
			return v;
		}

		public void event(OptEvent e) {
			event = e;
		}

		public double[] getInitParameters() {
			return new double[] { 1, 1 };
		}

		public int getMaxSteps() {
			return maxSteps;
		}

		public double getOptTreshold() {
			return threshold;
		}

		public double getPreProcessSearchRange() {
			return 10;
		}
	}

	@Test
	void minimisesToTheThreshold() {
		Bowl bowl = new Bowl(1000, 1e-6);
		// With false the run stops once the threshold is met;
		// runningAllStepsGoesOnPastTheThresholdToTheMinimum passes true.
		Simplex simplex = new Simplex(bowl, false);

		assertEquals(ISimplexEvaluate.OptEvent.PARAM_OPT_SIMPLEX_SOLUTION_REACHED, simplex.optimize());
		assertEquals(ISimplexEvaluate.OptEvent.PARAM_OPT_SIMPLEX_SOLUTION_REACHED, bowl.event);
		double[] p = simplex.getOptimizedParameters();
		assertEquals(3, p[0], 1e-2);
		assertEquals(-1, p[1], 1e-2);
	}

	@Test
	void stepLimitReportsTheBestVertexNotTheLastPoint() {
		// Two steps are far too few to reach 1e-9, so the run must end at the step limit.
		Bowl bowl = new Bowl(2, 1e-9);
		Simplex simplex = new Simplex(bowl, false);

		assertEquals(ISimplexEvaluate.OptEvent.PARAM_OPT_SIMPLEX_MAX_STEPS_REACHED, simplex.optimize());
		double[] p = simplex.getOptimizedParameters();
		double last = bowl.values.get(bowl.values.size() - 1);
		assertEquals(Bowl.f(p), simplex.getBestEval(), 1e-12);
		// The best value must be strictly below the last evaluated one, so the reported point is
		// the best vertex and not the final trial.
		assertTrue(simplex.getBestEval() < last, "best " + simplex.getBestEval() + " last " + last);
		assertTrue(simplex.getBestEval() < 8, "better than the start point");
	}

	@Test
	void bestValueIsThatOfTheReportedPointWhereverTheRunStops() {
		// Thresholds run from 9, above the start value of 8, down to 0.01; each run must end below
		// its own threshold.
		for (double threshold : new double[] { 9, 3, 1, 0.6, 0.3, 0.1, 0.01 }) {
			Simplex simplex = new Simplex(new Bowl(1000, threshold), false);
			assertEquals(ISimplexEvaluate.OptEvent.PARAM_OPT_SIMPLEX_SOLUTION_REACHED, simplex.optimize());
			double[] p = simplex.getOptimizedParameters();
			assertEquals(Bowl.f(p), simplex.getBestEval(), 1e-12, "threshold " + threshold);
			assertTrue(simplex.getBestEval() < threshold, "threshold " + threshold);
		}
	}

	@Test
	void aZeroStartParameterIsOptimisedToo() {
		Bowl bowl = new Bowl(1000, 1e-6) {
			@Override
			public double[] getInitParameters() {
				// The x coordinate starts at 0 and must still move to 3.
				return new double[] { 0, 1 };
			}
		};
		Simplex simplex = new Simplex(bowl, false);
		assertEquals(ISimplexEvaluate.OptEvent.PARAM_OPT_SIMPLEX_SOLUTION_REACHED, simplex.optimize());
		assertEquals(3, simplex.getOptimizedParameters()[0], 1e-2);
	}

	@Test
	void runningAllStepsGoesOnPastTheThresholdToTheMinimum() {
		for (double threshold : new double[] { 9, 3, 1, 0.95, 0.3, 0.01 }) {
			// Passing true with 300 steps must reach below 1e-6 whatever the threshold, so a met
			// threshold does not end the run.
			Simplex simplex = new Simplex(new Bowl(300, threshold), true);
			simplex.optimize();
			double[] p = simplex.getOptimizedParameters();
			assertEquals(Bowl.f(p), simplex.getBestEval(), 1e-12, "threshold " + threshold);
			assertTrue(simplex.getBestEval() < 1e-6, "threshold " + threshold + ": " + simplex.getBestEval());
		}
	}

	@Test
	void identicalMeritsFailThePreprocess() {
		ISimplexEvaluate flat = new Bowl(10, 0) {
			@Override
			public double evaluate(double[] p) {
				// Every point scores 1, so no vertex is better than another.
				return 1;
			}
		};
		assertEquals(ISimplexEvaluate.OptEvent.PARAM_OPT_SIMPLEX_PREPROCESS_FAILED, new Simplex(flat, false).optimize());
	}

	@Test
	void demoMainPrintsEvaluationsAndReachesTheSolution() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is captured with autoflush and restored in finally, so later tests print to the
		// console again.
		System.setOut(new PrintStream(out, true));
		try {
			Simplex.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String text = out.toString();
		// The first line shows the format of one evaluation, and the last must name the solution
		// event.
		assertTrue(text.startsWith("Evaluating for 1.300000 and -0.500000: 1.392839"), text);
		assertTrue(text.trim().endsWith("PARAM_OPT_SIMPLEX_SOLUTION_REACHED"), text);
	}
}
