/*
 * Draws a vertical color bar from a table of RGB float triples and labels it with evenly spaced
 * tick values between a low and a high threshold. paintComponent first asks getDelta for a rounded
 * tick step sized to the font, then uses getDecimalDigits to choose the label precision. It
 * measures the widest label to size the bar, then paints the bar rows, an outline and the ticks.
 */
package com.welvitix.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class ColorScale extends JPanel
{

	private static final long serialVersionUID = 1L;
	private final static int BORDER = 10;
	private float[][] continuousColors;
	private double lowTreshold;
	private double highTreshold;

	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		// Discretized scale
		double delta = getDelta();
		int decimalDigits = getDecimalDigits(delta);

		// Calculate width for text
		int maxTextWidth = 0;
		// Tick values are whole multiples of delta, walked from the largest one not above
		// highTreshold down to lowTreshold.
		int mult = (int) Math.floor(highTreshold / delta);
		while (mult * delta >= lowTreshold)
		{
			String y = String.format("%." + decimalDigits + "f", mult * delta);
			int textWidth = (int) Math.round(getFontMetrics(getFont())
					.getStringBounds(y, g).getWidth());
			maxTextWidth = Math.max(textWidth, maxTextWidth);
			mult--;
		}

		int tickerLength = (int) Math
				.round(getFontMetrics(getFont()).getHeight() * 0.33);
		int barWidth = getWidth() - 2 * BORDER - maxTextWidth - 2 * tickerLength;

		// Draw bar
		for (int y = BORDER; y < getHeight() - BORDER; y++)
		{
			// Rows map top to bottom onto the color table; fraction stays below 1 because y stops
			// short of the lower border, so colorIndex stays in range.
			double fraction = (y - BORDER) / (double) (getHeight() - 2 * BORDER);
			int colorIndex = (int) Math
					.floor(fraction * continuousColors.length);
			g.setColor(new Color(continuousColors[colorIndex][0],
					continuousColors[colorIndex][1],
					continuousColors[colorIndex][2]));

			g.drawLine(BORDER, y, BORDER + barWidth, y);
		}
		g.setColor(Color.BLACK);
		g.drawRect(BORDER, BORDER, barWidth, getHeight() - 2 * BORDER);

		// Ticks and tick-values
		mult = (int) Math.floor(highTreshold / delta);
		while (mult * delta >= lowTreshold)
		{
			double value = mult * delta;
			// The low threshold lands at the top edge and the high one at the bottom, matching the
			// order of the color table.
			double fraction = (value - lowTreshold)
					/ (highTreshold - lowTreshold);
			int yPos = (int) Math.round(fraction * (getHeight() - 2 * BORDER))
					+ BORDER;
			String yText = String.format("%." + decimalDigits + "f", value);

			g.drawLine(BORDER + barWidth, yPos, BORDER + barWidth + tickerLength,
					yPos);
			g.drawString(yText, BORDER + barWidth + 2 * tickerLength,
					yPos + tickerLength - 1);

			mult--;
		}
	}

	private double getDelta()
	{
		double delta = 0;

		int minTickDistance = 2
				* getFontMetrics(getFont()).getHeight();
		// Example: a height of 480 and a font height of 16 give a minimum spacing of 32 and 15
		// rows, so a range of 1000 to 2000 gives a raw delta of about 66.7.
		int maxRowCount = getHeight() / minTickDistance;
		delta = (highTreshold - lowTreshold) / maxRowCount;

		// Nicer delta, one of {10,5,2}*10^n
		double x = Math.floor(Math.log10(delta));
		double y = Math.pow(10, x);
		double z = delta / y;

		// Continuing the example, 66.7 gives y = 10 and z of about 6.67, which is nearer 5 than 10
		// or 2, so delta becomes 50 and the ticks run 2000, 1950 and on down to 1000.
		if (Math.abs(10 - z) < Math.abs(5 - z))
		{
			delta = 10 * y;
		}
		else if (Math.abs(5 - z) < Math.abs(2 - z))
		{
			delta = 5 * y;
		}
		else
		{
			delta = 2 * y;
		}
		return delta;
	}

	private int getDecimalDigits(double delta)
	{
		// This is the number of digits needed to show one step: a delta of 50 gives -1, which is
		// clamped to 0, and a delta of 0.05 gives 2.
		int digits = (int) Math.ceil(-Math.log10(delta));
		if (digits < 0)
		{
			digits = 0;
		}
		return digits;
	}

	public ColorScale(float[][] continuousColors, double lowTreshold,
			double highTreshold)
	{
		this.continuousColors = continuousColors;
		this.lowTreshold = lowTreshold;
		this.highTreshold = highTreshold;
		setBorder(new EmptyBorder(BORDER, BORDER, BORDER, BORDER));
	}

	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				createAndShowGUI();
			}
		});
	}

	/**
	 * Create the GUI and show it. For thread safety, this method should be
	 * invoked from the event dispatching thread.
	 */
	private static void createAndShowGUI()
	{
		float[][] continuousColors = new float[256][3];
		for (int i = 0; i < continuousColors.length; i++)
		{
			continuousColors[i][0] = 1f - i / 255f;
			continuousColors[i][1] = 0;
			continuousColors[i][2] = i / 255f;
		}

		// Create and set up the window.
		System.out.println(
				"Created GUI on EDT? " + SwingUtilities.isEventDispatchThread());
		JFrame f = new JFrame("Swing Paint Demo");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		ColorScale scale = new ColorScale(continuousColors, 1000, 2000);
		// The scale has no size of its own to pack to.
		scale.setPreferredSize(new Dimension(200, 480));
		f.add(scale);

		// Display the window.
		f.pack();
		f.setVisible(true);
	}

}
