/*
 * Runs a demo evolution over a population of 10 two-gene chromosomes read as (x, y) points in the
 * square from -10 to 10. Each chromosome's fit is set to the height of a fixed surface function at
 * its point. The constructor first measures the function's range, then builds and seeds the
 * population and opens a window, and main starts the thread. After each reported step,
 * actionPerformed copies the gene values into a point array and asks the canvas to repaint.
 * Painting draws a cached grayscale map of the function, with the population in red and the best
 * chromosome in blue.
 */
package com.welvitix.evolution;

import com.welvitix.PrintfFormat;
import com.welvitix.simplex.ISimplexEvaluate;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

public class TestEvolution extends ParallelAdaptingEvolution implements ActionListener {

	private static final double LOW_X = -10;
	private static final double HIGH_X = 10;
	private static final double LOW_Y = -10;
	private static final double HIGH_Y = 10;
	private static final int IMAGE_WIDTH = 640;
	private static final int IMAGE_HEIGHT = 640;
	private PrintfFormat formatter = new PrintfFormat("%.4f");

	private Canvas canvas;
	private BufferedImage buffer;
	private Point[] points;
	private double lowZ = Double.MAX_VALUE;
	private double highZ = -Double.MAX_VALUE;


	public TestEvolution() {
		super(false);

		// This must run before setup, which receives highZ.
		calcZRange();

		SimpleGene x = new SimpleGene(LOW_X, HIGH_X);
		SimpleGene y = new SimpleGene(LOW_Y, HIGH_Y);

		//Create the first chromosome containing genes defined above
		Chromosome template = new Chromosome(new SimpleGene[] {x, y}, 0.1, 0.05);

		//randomize the template chromosome
		template.randomize();
		
		optimize(template);						
		
		//Create an array of chromosomes
		Chromosome population[] = new Chromosome[10];
		for (int i=0; i<population.length; i++)
		{
			//Copies of the template form the initial population
			population[i] = template.clone();
		}

		Chromosome.extinct( population, template, 0);

		setup(population, 100, 1, this.highZ);
		addActionListener(this);
		setExtinctionTreshold(40);
		setExtinctionStep(10);
		super.setDebug(false);
		JFrame frame = new JFrame("solutions");
		frame.getRootPane().setLayout(new BorderLayout());
		canvas = new Canvas() {
			private static final long serialVersionUID = 1L;

			@Override
			public void paint(Graphics g) 
			{
				drawFunction();
			}
		};
		
		canvas.setPreferredSize(new Dimension(IMAGE_WIDTH, IMAGE_HEIGHT));
		frame.getRootPane().add(canvas, BorderLayout.CENTER);
		frame.pack();
	
		canvas.createBufferStrategy(2);
		frame.setVisible(true);

	}

	/**
	 * Gene 0 is read as x and gene 1 as y. Each chromosome's fit is the surface height at that
	 * point.
	 */
	protected void calculateDifferences(Chromosome[] chromosomes)
	{
		System.err.println(chromosomes.length + " chromosomes to be evaulated");

		for (int i=0; i<chromosomes.length; i++)
		{
			double x = ((SimpleGene)chromosomes[i].getGene(0)).getValue();
			double y = ((SimpleGene)chromosomes[i].getGene(1)).getValue();

			double difference = getZ(x, y);
			chromosomes[i].setFit(difference);
		}
	}

	protected boolean isStopRequested()
	{
		return false;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		if (points == null) 
		{
			// Filled before it is published, so a paint never meets an empty slot.
			Point[] made = new Point[population.length];
			for (int i=0; i<population.length; i++)
				made[i] = new Point();
			points = made;
		}
		
		// Copies the current gene values so the next paint shows this step's population.
		for (int i=0; i<population.length; i++)
		{
			double x = ((SimpleGene)population[i].getGene(0)).getValue();
			double y = ((SimpleGene)population[i].getGene(1)).getValue();
			points[i].setLocation(x, y);
		}
		canvas.repaint();
		System.err.println("Best: " + formatter.sprintf(bestChromosome.getFit()) 
	        +", avg: "+ formatter.sprintf(getAverageDifference()));
		Thread.yield();
		// The 300 ms pause delays whichever thread delivered the event. An interrupt during the
		// pause is ignored.
		try
		{
			Thread.sleep(300);
		} catch (InterruptedException ie) {}
		
	}

	/**
	 * Since cos(180 degrees + a) equals -cos(a), this is 2 - cos(x + y/4) - cos(y + x/4) + r/30,
	 * where r is the distance from the origin. Each term keeps the result at or above 0, and it is
	 * exactly 0 at (0, 0).
	 */
	private double getZ(double x, double y)
	{
		return Math.cos(Math.toRadians(180) + x + .25*y) + Math.cos(Math.toRadians(180) + y + .25*x) +2 + Math.sqrt(x*x+y*y)/30;
	}
	
	/**
	 * Samples a 640 by 640 grid in steps of 20/640 = 0.03125. Index 320 lands on exactly 0, so
	 * lowZ comes out as 0.
	 */
	private void calcZRange()
	{		
		for (int i=0; i<IMAGE_WIDTH; i++)
		{
			for (int j=0; j<IMAGE_HEIGHT; j++)
			{
				double x = LOW_X+ i*((HIGH_X-LOW_X)/IMAGE_WIDTH); 
				double y = LOW_Y+ j*((HIGH_Y-LOW_Y)/IMAGE_HEIGHT); 
				
				double z = getZ(x, y);
				
				lowZ = Math.min(lowZ, z);
				highZ = Math.max(highZ, z);
			}
		}
	}

	private void drawFunction()
	{
		// The grayscale map is computed once, on the first paint, from the canvas size at that
		// moment, and reused on later paints.
		if (buffer == null) 
		{
			buffer =  new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_BGR);
			Graphics2D bufferG2d = (Graphics2D)buffer.getGraphics();
			

			for (int i=0; i<canvas.getWidth(); i++)
			{
				for (int j=0; j<canvas.getHeight(); j++)
				{
					double x = LOW_X+ i*((HIGH_X-LOW_X)/(canvas.getWidth())); 
					double y = LOW_Y+ j*((HIGH_Y-LOW_Y)/(canvas.getHeight())); 
					
					double z = getZ(x, y);
					
					// Maps lowZ to black (0) and highZ to white (255). Clamping covers heights
					// outside the sampled range when the canvas grid differs from the 640 by 640
					// one.
					int grayIndex = (int) Math.round((z - lowZ)/(highZ-lowZ)*255);
					grayIndex = Math.max(grayIndex, 0);
					grayIndex = Math.min(grayIndex, 255);
					
					bufferG2d.setColor(new Color(grayIndex, grayIndex, grayIndex));
					bufferG2d.fillRect(i, j, 1, 1);
				}
			}
		}		
		Graphics2D canvasG2d = (Graphics2D)canvas.getGraphics();
	
		canvasG2d.drawImage(buffer, 0, 0, null);
		
		if (points != null) 
		{
			canvasG2d.setColor(Color.RED);

			for (Point point: points)
			{
				// Converts a gene value to a pixel. For example, x = 0 on a 640-wide canvas gives
				// (0 + 10) / 20 * 640 = 320, and the 3 by 3 square is centered on that pixel.
				int x = (int)Math.round((point.x-LOW_X)/(HIGH_X-LOW_X)*canvas.getWidth());
				int y = (int)Math.round((point.y-LOW_Y)/(HIGH_Y-LOW_Y)*canvas.getHeight());
				canvasG2d.fillRect(x-1, y-1, 3, 3);
			}
		}
		if (bestChromosome != null) 
		{
			canvasG2d.setColor(Color.BLUE);
			double bestX = ((SimpleGene)bestChromosome.getGene(0)).getValue();
			double bestY = ((SimpleGene)bestChromosome.getGene(1)).getValue();
			int x = (int)Math.round((bestX-LOW_X)/(HIGH_X-LOW_X)*canvas.getWidth());
			int y = (int)Math.round((bestY-LOW_Y)/(HIGH_Y-LOW_Y)*canvas.getHeight());
			canvasG2d.fillRect(x-1, y-1, 3, 3);
		}
		// Releases the Graphics obtained from canvas.getGraphics.
		canvasG2d.dispose();
	}
	
	private class Point
	{
		private double x;
		private double y;
		private void setLocation(double x, double y)
		{
			this.x = x;
			this.y = y;
		}
	}
	public static void main(String[] argv)
	{
		// The constructor already shows the window, and start then runs the evolution on its own
		// thread.
		TestEvolution evolution = new TestEvolution();
		evolution.start();
	}
	@Override
	public void event(ISimplexEvaluate.OptEvent event) {
		System.out.println(event);
		
	}
	@Override
	public int getMaxSteps() {
		return 1000;
	}
	@Override
	public double getOptTreshold() {
		return 0;
	}
	@Override
	public double getPreProcessSearchRange() {
		return 0;
	}
}
