package com.welvitix.chemicalsample;

import java.util.Objects;

/**
 * An entry of an element list: an element, a user-defined atom (an element number with a symbol
 * of its own), or one of the entries that open a dialog, -1 for the periodic table and -2 for a
 * user-defined atom.
 */
public class ElementChoice {

	public static final int PERIODIC_TABLE = -1;
	public static final int USER_DEFINED = -2;

	private final int atomicNumber;
	private final String symbol;

	public ElementChoice(int atomicNumber) {
		this(atomicNumber, PeriodicTable.getSymbol(atomicNumber));
	}

	public ElementChoice(int atomicNumber, String symbol) {
		this.atomicNumber = atomicNumber;
		this.symbol = symbol;
	}

	public int getAtomicNumber() {
		return atomicNumber;
	}

	public String getSymbol() {
		return symbol;
	}

	/** False for the entries that open a dialog. */
	public boolean isRegularAtom() {
		return atomicNumber != PERIODIC_TABLE && atomicNumber != USER_DEFINED;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ElementChoice && ((ElementChoice) other).atomicNumber == atomicNumber
				&& Objects.equals(((ElementChoice) other).symbol, symbol);
	}

	@Override
	public int hashCode() {
		return Objects.hash(atomicNumber, symbol);
	}

	@Override
	public String toString() {
		if (atomicNumber == PERIODIC_TABLE) {
			return "Periodic Table...";
		}
		if (atomicNumber == USER_DEFINED) {
			return "User Defined...";
		}
		return symbol;
	}
}
