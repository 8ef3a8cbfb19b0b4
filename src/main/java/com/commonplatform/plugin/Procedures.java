package com.commonplatform.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.commonplatform.iplugin.IComputeEngine.TransferrableFiles;

/**
 * The procedure library on disk: each procedure is a folder Procedures/&lt;id&gt; in the install
 * folder holding its definition &lt;id&gt;.xml and the parameter files its steps name. A definition
 * reads
 * <pre>
 * &lt;procedure id="ID"&gt;
 *   &lt;step engine="GAMESS" settings="gamess.set" processes="1" nodes="1"/&gt;
 * &lt;/procedure&gt;
 * </pre>
 * where a step names its files by kind, the attribute being the TransferrableFiles name in lower
 * case.
 */
public class Procedures {

	private static final String LIBRARY_FOLDER = "Procedures";

	/** The first file in dir, by name, whose extension is ext; null if none. */
	public static File findFile(File dir, String ext) {
		File[] files = dir.listFiles((parent, name) -> name.endsWith("." + ext));
		if (files == null || files.length == 0) {
			return null;
		}
		Arrays.sort(files);
		return files[0];
	}

	/** Reads a definition; one that is missing or not well-formed is an IOException. */
	public static ProcedureData parseProcedure(File definition) throws IOException {
		if (definition == null || !definition.isFile()) {
			throw new IOException("No procedure definition " + definition);
		}
		Document document;
		try {
			document = new SAXReader().read(definition);
		} catch (DocumentException e) {
			throw new IOException("Cannot read the procedure definition " + definition, e);
		}
		Element root = document.getRootElement();
		String id = root.attributeValue("id", definition.getName().replaceFirst("\\.xml$", ""));
		List<Element> stepElements = root.elements("step");
		ProcedureStep[] steps = new ProcedureStep[stepElements.size()];
		for (int i = 0; i < steps.length; i++) {
			Element element = stepElements.get(i);
			steps[i] = new ProcedureStep(element.attributeValue("engine"), id);
			steps[i].setNumberOfRequestedProcesses(Integer.parseInt(element.attributeValue("processes", "1")));
			steps[i].setNumberOfRequestedNodes(Integer.parseInt(element.attributeValue("nodes", "1")));
			for (TransferrableFiles type : TransferrableFiles.values()) {
				String name = element.attributeValue(type.name().toLowerCase());
				if (name != null) {
					steps[i].setFile(type, name);
				}
			}
		}
		return new ProcedureData(steps, id);
	}

	/**
	 * Copies a procedure's folder, from basePath or else from the library in installDir, into
	 * dest, or into a new temporary folder when dest is null; returns the folder it was copied to.
	 */
	public static File retrieveProcedure(String id, String basePath, File installDir, File dest) throws IOException {
		File source = basePath != null ? new File(basePath) : new File(new File(installDir, LIBRARY_FOLDER), id);
		if (!source.isDirectory()) {
			throw new IOException("Procedure " + id + " is not in the library " + source.getParent());
		}
		File target = dest != null ? dest : Files.createTempDirectory("procedure").toFile();
		FileUtils.copyDirectory(source, target);
		return target;
	}

	/** Copies the parameter files the steps name from their library folders into dest. */
	public static void retrieveParametersFiles(ProcedureStep[] steps, File installDir, File dest) throws IOException {
		for (ProcedureStep step : steps) {
			File folder = new File(new File(installDir, LIBRARY_FOLDER), step.getProcedureID());
			for (String name : step.getFiles().values()) {
				File source = new File(folder, name);
				File target = new File(dest, name);
				if (source.isFile() && !target.exists()) {
					FileUtils.copyFile(source, target);
				}
			}
		}
	}

	/** Deletes a folder and all it holds; nothing happens if it is not there. */
	public static void deleteDirectory(File dir) {
		FileUtils.deleteQuietly(dir);
	}
}
