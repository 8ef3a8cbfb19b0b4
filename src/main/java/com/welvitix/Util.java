package com.welvitix;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Static helpers for files, names and the procedure index.
 */
@SuppressWarnings("deprecation")
public class Util {

	public static final String FILE_SEPARATOR = File.separator;

	/** The user's experiment environment: managed procedures, batches and scripts. */
	public static final String EXP_ENV_PATH = WELVITIXPreferences.getCACheUserPath() + FILE_SEPARATOR + "ExpEnvironment";

	private static final String INDEX_NAME = "index";
	private static final Pattern TRAILING_INDEX = Pattern.compile("(\\d+)$");
	private static final int TOOLTIP_WIDTH = 60;

	/** A server address without a scheme (localhost, or none at all) is this machine. */
	public static boolean isLocalAddress(String server) {
		return server == null || !server.contains("://");
	}

	/**
	 * A file beside near, named after it with the given suffix, that does not exist yet: mol.csf
	 * gives mol.tmp, or mol1.tmp, mol2.tmp, ... when that is taken.
	 */
	public static File createUniqueFile(File near, String suffix) {
		String base = FilenameUtils.getBaseName(near.getName());
		File file = new File(near.getAbsoluteFile().getParentFile(), base + "." + suffix);
		for (int i = 1; file.exists(); i++) {
			file = new File(near.getAbsoluteFile().getParentFile(), base + i + "." + suffix);
		}
		return file;
	}

	/** The first free name prefix1.ext, prefix2.ext, ... in dir. */
	public static File createUniqueFile(File dir, String prefix, String extension) {
		File file;
		int i = 0;
		do {
			i++;
			file = new File(dir, prefix + i + "." + extension);
		}
		while (file.exists());
		return file;
	}

	public static File appendSufix(File file, String suffix) {
		return new File(file.getParentFile(), file.getName() + suffix);
	}

	/** Moves a file or folder, replacing what is at the target. */
	public static void moveFile(File source, File target) throws IOException {
		FileUtils.deleteQuietly(target);
		if (source.isDirectory()) {
			FileUtils.moveDirectory(source, target);
		} else {
			FileUtils.moveFile(source, target);
		}
	}

	/** The number a name ends with before its extension: Dynamics3.map gives 3, none gives 0. */
	public static int getIndexFromName(File file) {
		Matcher matcher = TRAILING_INDEX.matcher(FilenameUtils.getBaseName(file.getName()));
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
	}

	/**
	 * The newest dynamics map of a chemical sample: the highest-numbered Dynamics map in the
	 * sample's .map folder, or null.
	 */
	public static File getPreviousMap(File chemicalSample) {
		File mapDir = new File(chemicalSample.getAbsoluteFile().getParentFile(), FilenameUtils.getBaseName(chemicalSample.getName()) + ".map");
		File previous = null;
		File[] maps = mapDir.listFiles((dir, name) -> name.startsWith("Dynamics") && name.endsWith(".map"));
		if (maps != null) {
			for (File map : maps) {
				if (previous == null || getIndexFromName(map) > getIndexFromName(previous)) {
					previous = map;
				}
			}
		}
		return previous;
	}

	public static double parseDouble(String text) {
		return Double.parseDouble(text.trim());
	}

	public static String escapeJava(String text) {
		return StringEscapeUtils.escapeJava(text);
	}

	/** The text as an HTML tooltip wrapped into lines of about sixty characters. */
	public static String getWrappedTooltip(String text) {
		return "<html>" + WordUtils.wrap(text, TOOLTIP_WIDTH, "<br>", true) + "</html>";
	}

	public static void deleteDirectory(File dir) {
		FileUtils.deleteQuietly(dir);
	}

	/** The procedure index of a subsystem in the install folder: Procedures/index.xml, or index<N>.xml. */
	public static File loadIndex(int subSystem) {
		String name = subSystem == 0 ? INDEX_NAME : INDEX_NAME + subSystem;
		return new File(WELVITIXPreferences.getCAChePath() + FILE_SEPARATOR + "Procedures", name + ".xml");
	}

	/**
	 * Adds the categories of the user's own index (ExpEnvironment/Procedures, named like the
	 * installed one) to the document.
	 */
	public static void addUserProcs(int subSystem, Document document) throws DocumentException {
		File userIndex = new File(EXP_ENV_PATH + FILE_SEPARATOR + "Procedures", loadIndex(subSystem).getName());
		if (userIndex.exists()) {
			Document userDocument = new SAXReader().read(userIndex);
			for (Element category : userDocument.getRootElement().elements()) {
				document.getRootElement().add(category.createCopy());
			}
		}
	}
}
