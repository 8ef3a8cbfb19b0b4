/*
 * Checks the two variants of the genetic optimiser on a two-variable test function. Sequential
 * evaluates one chromosome at a time. Hybrid evaluates a whole population at once and adds simplex
 * refinement. Populations are random two-gene chromosomes; each test calls setup, then either run
 * or the single evaluation and selection steps, and compares stored fits with z recomputed from
 * the genes. Further tests cover the fit classes, the debug writer that writes output.txt in the
 * working folder, and the demo window.
 */
package com.welvitix.evolution;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EvolutionTest {

	/** The demo's landscape: many local minima, the global one 0 at the origin. */
	static double z(Chromosome c) {
		double x = ((SimpleGene) c.getGene(0)).getValue();
		double y = ((SimpleGene) c.getGene(1)).getValue();
		// At the origin both cosines are 1 and the distance term is 0, so z = 2 − 1 − 1 + 0 = 0.
		// Elsewhere the cosine dips make local minima, and the distance term lifts them more the
		// further out they lie.
		return 2 - Math.cos(x + .25 * y) - Math.cos(y + .25 * x) + Math.sqrt(x * x + y * y) / 30;
	}

	static Chromosome[] population(int size) {
		Chromosome[] population = new Chromosome[size];
		for (int i = 0; i < size; i++) {
			// Each gene is built with the bounds -10 and 10, and randomize then gives it a
			// starting value, so the population differs between runs.
			population[i] = new Chromosome(new SimpleGene[] { new SimpleGene(-10, 10), new SimpleGene(-10, 10) });
			population[i].randomize();
		}
		return population;
	}

	static class Sequential extends SequentialAdaptingEvolution {
		protected double calculateDifference(Chromosome c) {
			return z(c);
		}

		protected boolean isStopRequested() {
			return false;
		}
	}

	static class Hybrid extends ParallelAdaptingEvolution {
		final List<Double> bestFits = new ArrayList<>();

		Hybrid() {
			super(false);
			// Each action event appends the current best fit, so the list holds one entry per
			// event. The tests expect one entry per generation.
			addActionListener(e -> bestFits.add(getBestChromosome().getFit()));
		}

		/**
		 * Every chromosome's fit is set to z of its own genes, so a stored fit can always be
		 * checked against z recomputed.
		 */
		protected void calculateDifferences(Chromosome[] chromosomes) {
			for (Chromosome c : chromosomes)
				c.setFit(z(c));
		}

		protected boolean isStopRequested() {
			return false;
		}

		public void event(OptEvent event) {
		}

		public int getMaxSteps() {
			return 20;
		}

		public double getOptTreshold() {
			return 0;
		}

		public double getPreProcessSearchRange() {
			return 10;
		}
	}

	@Test
	void geneticAlgorithmMinimises() {
		Sequential evolution = new Sequential();
		Chromosome[] population = population(30);
		// With random starting genes, the 0.5 threshold below only needs the search to reach the
		// basin around the origin, where z is 0.
		evolution.setup(population, 150, 10, 5);
		evolution.run();

		Chromosome best = evolution.getBestChromosome();
		assertEquals(z(best), best.getFit(), 1e-12);
		assertTrue(best.getFit() < 0.5, "best " + best.getFit());
		// Progress reads 100 once run has returned.
		assertEquals(100, evolution.getProgress());
	}

	@Test
	void hybridNeverReplacesItsBestWithAWorseMember() {
		// Runs alternate between the two orders, three with a refinement before setup and three
		// without, and each starts from a new random population.
		for (int run = 0; run < 6; run++) {
			Hybrid evolution = new Hybrid();
			Chromosome[] population = population(10);
			if (run % 2 == 1) // the demo's order: the template refined before setup
				evolution.optimize(population[0].clone());
			evolution.setup(population, 60, 1, 5);
			evolution.run();

			List<Double> fits = evolution.bestFits;
			// With 60 passed to setup, the listener must have fired 60 times.
			assertEquals(60, fits.size());
			for (int i = 1; i < fits.size(); i++)
				assertTrue(fits.get(i) <= fits.get(i - 1), "generation " + i + ": " + fits);
			Chromosome best = evolution.getBestChromosome();
			assertEquals(z(best), best.getFit(), 1e-12);
			// The best fit the optimiser reports must agree with the fit stored on its best
			// chromosome.
			assertEquals(evolution.getBestFit(), best.getFit(), 1e-12);
		}
	}

	@Test
	void aPerfectMemberFallsInTheTopFitClass() {
		Sequential evolution = new Sequential();
		Chromosome[] population = population(5);
		((SimpleGene) population[0].getGene(0)).setValue(0);
		((SimpleGene) population[0].getGene(1)).setValue(0);
		// evalPopulation is called directly instead of run, so the classes reflect exactly this
		// population, including the member at the origin whose z is 0.
		evolution.setup(population, 1, 1, 5);
		evolution.evalPopulation(population, new double[5]);
		double[] classes = new double[4];
		evolution.getPopulationFit(classes);
		// The four class counts add up to the population size of 5, so every member is counted
		// exactly once.
		assertEquals(5, classes[0] + classes[1] + classes[2] + classes[3]);
		assertTrue(classes[3] >= 1);
	}

	@Test
	void hybridPutsTheSimplexImprovementIntoThePopulation() {
		Hybrid evolution = new Hybrid();
		Chromosome[] population = population(10);
		double[] eval = new double[10];
		evolution.setup(population, 1, 1, 5);
		evolution.evalPopulation(population, eval);
		double before = java.util.Arrays.stream(population).mapToDouble(Chromosome::getFit).min().getAsDouble();
		// findBest runs the simplex refinement. The test expects its gain to show both in the
		// reported best fit and in some member of the population.
		evolution.findBest(population, eval);
		assertTrue(evolution.getBestFit() < before);
		double after = java.util.Arrays.stream(population).mapToDouble(Chromosome::getFit).min().getAsDouble();
		assertTrue(after < before, "before " + before + ", after " + after);
	}

	@Test
	void simplexRefinementWritesItsBestPointIntoTheChromosome() {
		Hybrid evolution = new Hybrid();
		Chromosome c = population(1)[0];
		double start = z(c);
		evolution.optimize(c);
		// Refinement overwrites the genes and leaves the chromosome marked as needing evaluation.
		assertTrue(c.needsEvaluation());
		assertTrue(z(c) <= start);
		assertEquals(evolution.getBestFit(), z(c), 1e-12);
	}

	@Test
	void debugToolWritesThePopulation() throws Exception {
		Chromosome[] population = population(3);
		((SimpleGene) population[0].getGene(0)).setValue(0.5);
		EvolDebugTool tool = new EvolDebugTool();
		tool.write(population);
		tool.close();

		List<String> lines = Files.readAllLines(new File("output.txt").toPath());
		// Three chromosomes give one line each plus a trailing empty line. The gene set to 0.5
		// prints as 0.500 followed by spaces.
		assertEquals(4, lines.size());
		assertTrue(lines.get(0).startsWith("0.500   "), lines.get(0));
		assertEquals(2, lines.get(1).trim().split("\\s+").length);
		assertEquals("", lines.get(3));
	}

	@Test
	void demoOpensItsWindow() throws Exception {
		TestEvolution.main(new String[0]);
		Frame shown = null;
		// Polls for up to about five seconds, 50 tries 100 ms apart, because the frame may show
		// only after main returns.
		for (int i = 0; i < 50 && shown == null; i++) {
			for (Frame f : Frame.getFrames())
				if ("solutions".equals(f.getTitle()) && f.isShowing())
					shown = f;
			Thread.sleep(100);
		}
		assertNotNull(shown);
		assertTrue(shown.getWidth() >= 640 && shown.getHeight() >= 640);
		shown.dispose();
	}
}
