package com.welvitix.chemicalsample;

/**
 * An axis of a map, such as time: ticks spaced evenly from start to end. With an initial
 * configuration offset, tick 0 holds the initial configuration and the axis begins at tick 1.
 */
public class MapIndependentVariable {

	private final String name;
	private final String unit;
	private final double start;
	private final double spacing;
	private final int firstTick;

	public MapIndependentVariable(String name, String unit, double start, double end, int ticks, boolean initialConfOffset) {
		this.name = name;
		this.unit = unit;
		this.start = start;
		this.firstTick = initialConfOffset ? 1 : 0;
		int intervals = ticks - 1 - firstTick;
		this.spacing = intervals > 0 ? (end - start) / intervals : 0;
	}

	/** The value at a tick; the spacing carries on past the last tick. */
	public double getValueOfTick(int tick) {
		return start + (tick - firstTick) * spacing;
	}

	@Override
	public String toString() {
		return name + " [" + unit + "]";
	}
}
