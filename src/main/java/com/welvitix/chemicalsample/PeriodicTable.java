package com.welvitix.chemicalsample;

/**
 * The elements: symbols and names by atomic number, 1 to 118, and the bead 200.
 */
public class PeriodicTable {

	/** The atomic number of the coarse-grained bead. */
	public static final int BEAD = 200;

	private static final String[] SYMBOLS = { "",
		"H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne", "Na", "Mg", "Al", "Si", "P", "S", "Cl",
		"Ar", "K", "Ca", "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn", "Ga", "Ge", "As",
		"Se", "Br", "Kr", "Rb", "Sr", "Y", "Zr", "Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd", "In",
		"Sn", "Sb", "Te", "I", "Xe", "Cs", "Ba", "La", "Ce", "Pr", "Nd", "Pm", "Sm", "Eu", "Gd", "Tb",
		"Dy", "Ho", "Er", "Tm", "Yb", "Lu", "Hf", "Ta", "W", "Re", "Os", "Ir", "Pt", "Au", "Hg", "Tl",
		"Pb", "Bi", "Po", "At", "Rn", "Fr", "Ra", "Ac", "Th", "Pa", "U", "Np", "Pu", "Am", "Cm", "Bk",
		"Cf", "Es", "Fm", "Md", "No", "Lr", "Rf", "Db", "Sg", "Bh", "Hs", "Mt", "Ds", "Rg", "Cn", "Nh",
		"Fl", "Mc", "Lv", "Ts", "Og" };

	private static final String[] NAMES = { "",
		"Hydrogen", "Helium", "Lithium", "Beryllium", "Boron", "Carbon", "Nitrogen", "Oxygen",
		"Fluorine", "Neon", "Sodium", "Magnesium", "Aluminium", "Silicon", "Phosphorus", "Sulfur",
		"Chlorine", "Argon", "Potassium", "Calcium", "Scandium", "Titanium", "Vanadium", "Chromium",
		"Manganese", "Iron", "Cobalt", "Nickel", "Copper", "Zinc", "Gallium", "Germanium", "Arsenic",
		"Selenium", "Bromine", "Krypton", "Rubidium", "Strontium", "Yttrium", "Zirconium", "Niobium",
		"Molybdenum", "Technetium", "Ruthenium", "Rhodium", "Palladium", "Silver", "Cadmium", "Indium",
		"Tin", "Antimony", "Tellurium", "Iodine", "Xenon", "Caesium", "Barium", "Lanthanum", "Cerium",
		"Praseodymium", "Neodymium", "Promethium", "Samarium", "Europium", "Gadolinium", "Terbium",
		"Dysprosium", "Holmium", "Erbium", "Thulium", "Ytterbium", "Lutetium", "Hafnium", "Tantalum",
		"Tungsten", "Rhenium", "Osmium", "Iridium", "Platinum", "Gold", "Mercury", "Thallium", "Lead",
		"Bismuth", "Polonium", "Astatine", "Radon", "Francium", "Radium", "Actinium", "Thorium",
		"Protactinium", "Uranium", "Neptunium", "Plutonium", "Americium", "Curium", "Berkelium",
		"Californium", "Einsteinium", "Fermium", "Mendelevium", "Nobelium", "Lawrencium",
		"Rutherfordium", "Dubnium", "Seaborgium", "Bohrium", "Hassium", "Meitnerium", "Darmstadtium",
		"Roentgenium", "Copernicium", "Nihonium", "Flerovium", "Moscovium", "Livermorium", "Tennessine",
		"Oganesson" };

	/** The symbol of an element or the bead; null for other numbers. */
	public static String getSymbol(int atomicNumber) {
		if (atomicNumber == BEAD) {
			return "KG";
		}
		return atomicNumber > 0 && atomicNumber < SYMBOLS.length ? SYMBOLS[atomicNumber] : null;
	}

	/** The name of an element or the bead; an empty name for other numbers. */
	public static String getElementName(int atomicNumber) {
		if (atomicNumber == BEAD) {
			return "Bead";
		}
		return atomicNumber > 0 && atomicNumber < NAMES.length ? NAMES[atomicNumber] : "";
	}

	/** The atomic number of a symbol written exactly as the table writes it; 0 if none. */
	public static int getAtomicNumberCaseSensitive(String symbol) {
		for (int i = 1; i < SYMBOLS.length; i++) {
			if (SYMBOLS[i].equals(symbol)) {
				return i;
			}
		}
		return 0;
	}
}
