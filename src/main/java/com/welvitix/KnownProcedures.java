package com.welvitix;

/**
 * Library procedures whose results need handling of their own, by procedure id.
 */
public class KnownProcedures {

	private static final String AUTODOCK_PREFIX = "AUTODOCK";
	private static final String LAMMPS_PREFIX = "LAMMPS_";
	private static final String QE_PREFIX = "QE_";

	public static boolean isAutoDock(String procedureID) {
		return procedureID != null && procedureID.startsWith(AUTODOCK_PREFIX);
	}

	public static boolean isLAMMPS(String procedureID) {
		return procedureID != null && procedureID.startsWith(LAMMPS_PREFIX);
	}

	public static boolean isQuantumESPRESSO(String procedureID) {
		return procedureID != null && procedureID.startsWith(QE_PREFIX);
	}

	/** MD-ME molecular dynamics procedures. */
	public static enum MDME {
		MD_RESTART("MDME_RESTART"), GENERAL_MD("MDME_GENERAL_MD"), RELAXATION_SIMULATON("MDME_RELAXATION");

		private final String procedureID;

		private MDME(String procedureID) {
			this.procedureID = procedureID;
		}

		public String getProcedureID() {
			return procedureID;
		}
	}

	/** LAMMPS procedures; the dynamics ones open their map when done. */
	public static enum LAMMPS {
		LAMMPS_MD(true), LAMMPS_MINIMIZATION(false);

		private final boolean openMap;

		private LAMMPS(boolean openMap) {
			this.openMap = openMap;
		}

		public boolean isOpenMap() {
			return openMap;
		}

		public static LAMMPS forProcID(String procedureID) {
			for (LAMMPS procedure : values()) {
				if (procedure.name().equals(procedureID)) {
					return procedure;
				}
			}
			return null;
		}
	}

	/** Calculation types of Quantum ESPRESSO steps; the procedure id QE_<type> runs one. */
	public static enum QECalcType {
		SCF, NSCF, BANDS, DOS, RELAX, VC_RELAX, MD, VC_MD, NEB, CP_MD, VC_CP_MD;

		public boolean isMD() {
			return this == MD || this == VC_MD;
		}
	}

	/** Quantum ESPRESSO procedures made of several steps. */
	public static enum MultiStepQE {
		SCF_BAND_DOS(QECalcType.SCF, QECalcType.BANDS, QECalcType.DOS);

		private final QECalcType[] steps;

		private MultiStepQE(QECalcType... steps) {
			this.steps = steps;
		}

		public static MultiStepQE forProcID(String procedureID) {
			for (MultiStepQE procedure : values()) {
				if ((QE_PREFIX + procedure.name()).equals(procedureID)) {
					return procedure;
				}
			}
			return null;
		}

		/** The steps a Quantum ESPRESSO procedure runs; none for an unknown id. */
		public static QECalcType[] getSteps(String procedureID) {
			MultiStepQE multiStep = forProcID(procedureID);
			if (multiStep != null) {
				return multiStep.steps.clone();
			}
			for (QECalcType type : QECalcType.values()) {
				if ((QE_PREFIX + type.name()).equals(procedureID)) {
					return new QECalcType[] { type };
				}
			}
			return new QECalcType[0];
		}
	}

	/** Names of the maps procedures produce. */
	public static class KnownMaps {

		/** The map's file name base, prefixed with the property it shows, if any. */
		public static String beautifyName(String property, String mapBase) {
			if (property == null || property.trim().isEmpty()) {
				return mapBase;
			}
			return property.trim().replaceAll("\\s+", "_") + "_" + mapBase;
		}
	}
}
