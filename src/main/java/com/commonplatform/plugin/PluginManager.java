package com.commonplatform.plugin;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.commonplatform.iplugin.IComputeEngine;

/**
 * Finds the compute engine plug-ins on the class path (java.util.ServiceLoader, service
 * com.commonplatform.iplugin.IComputeEngine) and the procedures they bring.
 */
public class PluginManager {

	private static final Logger m_log = LogManager.getLogger(PluginManager.class);

	/** Where a plug-in jar keeps the index of its own procedures, index.xml or index&lt;N&gt;.xml. */
	private static final String PLUGIN_INDEX_FOLDER = "META-INF/welvitix/Procedures/";

	private static PluginManager instance;

	private final Map<String, ServiceLoader.Provider<IComputeEngine>> engines = new TreeMap<String, ServiceLoader.Provider<IComputeEngine>>();

	private PluginManager() {
		ServiceLoader.load(IComputeEngine.class).stream().forEach(provider -> engines.put(provider.get().getName(), provider));
		m_log.info("Compute engines found: " + engines.keySet());
	}

	public static synchronized PluginManager getInstance() {
		if (instance == null) {
			instance = new PluginManager();
		}
		return instance;
	}

	/**
	 * The engines found, each with the processes a step may use; in demo mode at most one. Every
	 * engine found is available, so raw lists the same engines.
	 */
	public EngineInfo[] getEnginesInfo(boolean raw, boolean demoMode) {
		List<EngineInfo> infos = new ArrayList<EngineInfo>();
		for (Map.Entry<String, ServiceLoader.Provider<IComputeEngine>> engine : engines.entrySet()) {
			int processes = engine.getValue().get().getMaxProcesses();
			infos.add(new EngineInfo(engine.getKey(), demoMode ? Math.min(1, processes) : processes));
		}
		return infos.toArray(new EngineInfo[infos.size()]);
	}

	/** A new instance of the named engine, or null if no plug-in offers it. */
	public IComputeEngine getEngine(String name) {
		ServiceLoader.Provider<IComputeEngine> provider = engines.get(name);
		return provider == null ? null : provider.get();
	}

	/** Adds the categories of the plug-ins' own procedure indexes for the subsystem to the index. */
	public void loadPluginProcedures(int subSystem, Document index) throws IOException, DocumentException {
		String name = PLUGIN_INDEX_FOLDER + (subSystem == 0 ? "index.xml" : "index" + subSystem + ".xml");
		Enumeration<URL> fragments = getClass().getClassLoader().getResources(name);
		while (fragments.hasMoreElements()) {
			for (Element category : new SAXReader().read(fragments.nextElement()).getRootElement().elements()) {
				index.getRootElement().add(category.createCopy());
			}
		}
	}
}
