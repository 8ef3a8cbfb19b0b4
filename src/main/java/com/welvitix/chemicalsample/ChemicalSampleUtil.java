package com.welvitix.chemicalsample;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.welvitix.chemicalsample.datadictionary.DataDictionary;

/**
 * Helpers over a sample's table, whose columns are named by sample property: the structure is
 * held in the system properties' columns, calculation results in the others.
 */
public class ChemicalSampleUtil {

	/** A digest of the sample's structure; it changes when the structure changes. */
	public static String getDigest(ChemicalSample sample) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (int column = 0; column < sample.getColumnCount(); column++) {
				if (isStructure(sample.getColumnName(column))) {
					digest.update((sample.getColumnName(column) + "\n").getBytes(StandardCharsets.UTF_8));
					for (int row = 0; row < sample.getRowCount(); row++) {
						digest.update((sample.getValueAt(row, column) + "\t").getBytes(StandardCharsets.UTF_8));
					}
				}
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Empties the calculated properties' cells, which no longer fit a changed structure. No table
	 * event is fired: the caller is the one listening to the sample's changes.
	 */
	public static void clearCalculationResults(ChemicalSample sample) {
		for (int column = 0; column < sample.getColumnCount(); column++) {
			if (!isStructure(sample.getColumnName(column))) {
				for (int row = 0; row < sample.getRowCount(); row++) {
					sample.getDataVector().get(row).set(column, null);
				}
			}
		}
	}

	private static boolean isStructure(String property) {
		SamplePropertyHeader header = DataDictionary.getInstance().getSamplePropertyHeader(property);
		return header != null && header.isSystemProperty();
	}
}
