/*
 * Classifies procedure input and output file names by edition: JP uses its own name and type lists
 * and every other edition uses the EU lists. A file counts as interesting by exact name or file
 * type, as text-viewable if it is interesting and not of four excluded types, and as an error file
 * by name.
 */
package com.welvitix.procedure;

import com.welvitix.CACheFileType;
import com.welvitix.Edition;

import java.io.File;

public class InterestingIOFiles {

	private static final String[] INTERESTING_IO_FILES_JP = new String[] { "MD-ME.lst", "MD-ME.err", "MO-G.out",
			"MO-G.dat", "MO-G.log", "mopac.aux", "gamess.log", "autodock.log", "stdout.txt", "stderr.txt",
			"lmp_control_sg" };

	private static final String[] INTERESTING_IO_FILES_EU = new String[] { "MD-ME.err", "mopac.aux", "autodock.log",
			"stdout.txt", "stderr.txt", "lmp_control_sg" };

	private static final CACheFileType[] INTERESTING_IO_FILE_TYPES_JP = new CACheFileType[] {
			CACheFileType.LAMMPS_LDT, CACheFileType.LAMMPS_LIN, CACheFileType.SIM, CACheFileType.QE_ANY_OUT,
			CACheFileType.LOG, CACheFileType.QE_BAND_GNU, CACheFileType.QE_DOS, CACheFileType.QE_SCF_IN,
			CACheFileType.QE_BANDS_IN, CACheFileType.QE_NSCF_IN, CACheFileType.QE_RELAX_IN, CACheFileType.QE_MD_IN,
			CACheFileType.QE_NEB_IN, CACheFileType.QE_PH_IN_FIXED, CACheFileType.QE_DYNMAT_IN_FIXED,
			CACheFileType.QE_EPS_IN, CACheFileType.QE_EPS_OUT, CACheFileType.QE_CP_GS_IN, CACheFileType.QE_CP_RELAX_IN,
			CACheFileType.QE_CP_MD_IN, 
			CACheFileType.GAMESS_TRJ };

	private static final CACheFileType[] INTERESTING_IO_FILE_TYPES_EU = new CACheFileType[] {
			CACheFileType.LAMMPS_LDT, CACheFileType.LAMMPS_LIN, CACheFileType.QE_BAND_GNU, CACheFileType.QE_DOS,
	        CACheFileType.QE_SCF_IN, CACheFileType.QE_BANDS_IN, CACheFileType.QE_NSCF_IN, CACheFileType.QE_RELAX_IN,
	        CACheFileType.QE_MD_IN, CACheFileType.QE_NEB_IN, CACheFileType.QE_PH_IN_FIXED,
	        CACheFileType.QE_DYNMAT_IN_FIXED, CACheFileType.QE_EPS_IN, CACheFileType.QE_EPS_OUT,
	        CACheFileType.QE_CP_GS_IN, CACheFileType.QE_CP_RELAX_IN, CACheFileType.QE_CP_MD_IN,
			CACheFileType.GAMESS_TRJ };

	private static final CACheFileType[] EDITABLE_FILE_TYPES = new CACheFileType[0];

	/**
	 * Maps an engine's display name in the first column to a file name in the second;
	 * getSCIGRESSIOName searches it in order.
	 */
	public static final String[][] IO_FILENAME_MAPPING = { 
		{ "MO-G Output", "MO-G.out" },
		{ "MO-G Input", "MO-G.dat" }, 
		{ "MO-G Log", "MO-G.log" } };
	
	private static final String[] ERROR_FILES = new String[] { "stderr.txt" };

	/**
	 * Matches are case-sensitive and combined with |=, so every entry is checked and one hit is
	 * enough; a type without a fixed name matches by its dot suffix at the end of the name, e.g. a
	 * name ending in the LOG type's dot suffix counts only for JP.
	 */
	public static boolean isInterestingIOFile(Edition edition,
			String name) {
		boolean isInterestingIO = false;
		String[] interestingIOFiles = edition == Edition.JP ? INTERESTING_IO_FILES_JP
				: INTERESTING_IO_FILES_EU;
		for (String interestingIOFile : interestingIOFiles) {
			isInterestingIO |= name.equals(interestingIOFile);
		}
		CACheFileType[] interestingIOFileTypes = edition == Edition.JP ? INTERESTING_IO_FILE_TYPES_JP
				: INTERESTING_IO_FILE_TYPES_EU;
		for (CACheFileType interestingIOFileType : interestingIOFileTypes) {
			if (!interestingIOFileType.isFixedName()) {
				isInterestingIO |= name.endsWith(interestingIOFileType
						.getDotSuffix());
			} else {
				isInterestingIO |= name.equals(interestingIOFileType
						.getFixedName());
			}
		}
		return isInterestingIO;
	}

	public static boolean isInterestingTextIOFile(Edition edition,
			String name) {
		// These exclusions use getSuffix, not getDotSuffix, and drop the four types even when they
		// are interesting.
		return isInterestingIOFile(edition, name)
				&& !name.endsWith(CACheFileType.SIM.getSuffix())
				&& !name.endsWith(CACheFileType.QE_BAND_GNU.getSuffix())
				&& !name.endsWith(CACheFileType.QE_DOS.getSuffix())
				&& !name.endsWith(CACheFileType.QE_EPS_OUT.getSuffix());
	}

	public static String getSCIGRESSIOName(String nameFromEngine) {
		for (int i = 0; i < IO_FILENAME_MAPPING.length; i++) {
			if (nameFromEngine.equals(IO_FILENAME_MAPPING[i][0])) {
				return IO_FILENAME_MAPPING[i][1];
			}
		}
		// Names not in the mapping are returned unchanged, e.g. MO-G.out passes through while MO-G
		// Output becomes MO-G.out.
		return nameFromEngine;
	}

	public static boolean isErrorFile(String name) {

		for (String candidate : ERROR_FILES) {
			if (candidate.equals(name)) {
				return true;
			}
		}
		return false;
	}

	public static boolean shouldOpenAsText(Edition edition, File file) {

		// Requires an existing regular file; a name with a text-viewable suffix opens as text even
		// if it is not interesting.
		return file.exists()
				&& file.isFile()
				&& (CACheFileType.endsWithTextViewableSuffix(file.getName()) || isInterestingTextIOFile(
						edition, file.getName()));
	}

	public static boolean isEditable(File file) {
		// Lower-cases the name before comparing; with EDITABLE_FILE_TYPES empty the loop never
		// runs, so every file gives false.
		String fileName = file.getName().toLowerCase();
		boolean editable = false;
		for (CACheFileType editableFileType : EDITABLE_FILE_TYPES) {
			if (editableFileType.isFixedName()) {
				editable |= fileName.equals(editableFileType.getFixedName());
			} else {
				editable |= fileName.endsWith(editableFileType.getDotSuffix());
			}
		}
		return editable;
	}

}
