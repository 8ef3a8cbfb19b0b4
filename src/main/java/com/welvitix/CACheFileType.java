/*
 * Maps each known file kind to the suffix that identifies it. The two kinds with the bare in
 * suffix also carry a fixed full name. Static helpers test names against the chemical sample
 * suffix and the plain-text suffixes, ignoring case.
 */
package com.welvitix;

/**
 * Files the program knows by suffix, or by a fixed name.
 */
public enum CACheFileType {
	CSF("csf", null),
	LAMMPS_LDT("ldt", null),
	LAMMPS_LIN("lin", null),
	SIM("sim", null),
	QE_ANY_OUT("qe.out", null),
	LOG("log", null),
	QE_BAND_GNU("bands.gnu", null),
	QE_DOS("dos", null),
	QE_SCF_IN("scf.in", null),
	QE_BANDS_IN("bands.in", null),
	QE_NSCF_IN("nscf.in", null),
	QE_RELAX_IN("relax.in", null),
	QE_MD_IN("md.in", null),
	QE_NEB_IN("neb.in", null),
	/**
	 * Both fixed-name kinds share the suffix in, so only getFixedName tells ph.in from dynmat.in.
	 */
	QE_PH_IN_FIXED("in", "ph.in"),
	QE_DYNMAT_IN_FIXED("in", "dynmat.in"),
	QE_EPS_IN("eps.in", null),
	QE_EPS_OUT("eps.dat", null),
	QE_CP_GS_IN("cp-gs.in", null),
	QE_CP_RELAX_IN("cp-relax.in", null),
	QE_CP_MD_IN("cp-md.in", null),
	GAMESS_TRJ("trj", null);

	/** Suffixes of files shown as plain text. */
	private static final String[] TEXT_VIEWABLE_SUFFIXES = { ".txt", ".log", ".out", ".in", ".inp", ".dat", ".lst", ".err" };

	private final String suffix;
	private final String fixedName;

	private CACheFileType(String suffix, String fixedName) {
		this.suffix = suffix;
		this.fixedName = fixedName;
	}

	public String getSuffix() {
		return suffix;
	}

	public String getDotSuffix() {
		// Suffixes are stored without the dot, so QE_ANY_OUT gives .qe.out here.
		return "." + suffix;
	}

	public boolean isFixedName() {
		return fixedName != null;
	}

	public String getFixedName() {
		return fixedName;
	}

	public static boolean endsWithTextViewableSuffix(String name) {
		// Every listed suffix is lower case, so lowering the name makes the check
		// case-insensitive: RUN.LOG matches .log.
		String lower = name.toLowerCase();
		for (String suffix : TEXT_VIEWABLE_SUFFIXES) {
			if (lower.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}

	/** True for chemical sample file names, whatever their case. */
	public static boolean endsWithCSF(String name) {
		return name.toLowerCase().endsWith(CSF.getDotSuffix());
	}

	/** The name without its chemical sample suffix. */
	public static String trimCSFType(String name) {
		// The name is cut by the suffix length, so water.CSF becomes water; other names come back
		// unchanged.
		return endsWithCSF(name) ? name.substring(0, name.length() - CSF.getDotSuffix().length()) : name;
	}
}
