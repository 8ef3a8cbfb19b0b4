/*
 * Keeps one parsed procedure index XML document per subsystem in a static cache, and gives each
 * instance its own clone that drives three linked Swing lists: categories, properties and
 * procedures. Each instance strips its clone to procedures whose licensedProducts engines are all
 * available and allowed by a ProcedureFilter, then to the filter's single category or property and
 * its hidden setting. Selecting a category rebuilds the property model, and that selection
 * rebuilds the procedure model. The chosen procedure is remembered per subsystem in a static map
 * that every instance shares, so a new copy reselects it. Adding or deleting a procedure edits the
 * instance's clone and drops the cached copy, so the next strip reads it again from its source.
 */
package com.welvitix.procedure;

import com.commonplatform.plugin.EngineInfo;
import com.commonplatform.plugin.PluginManager;
import com.commonplatform.plugin.Procedures;
import com.welvitix.WELVITIXPreferences;
import com.welvitix.Util;
import com.welvitix.install.KnownEngines;
import com.welvitix.install.WELVITIXLicense;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * This class contains the libraries of procedures and information on them
 */
public class ProcedureLibrary {
	private static Logger m_log = LogManager.getLogger(ProcedureLibrary.class);

	/**
	 * Fallback names for the initial property and procedure list models when the filter names no
	 * single category or property.
	 */
	private static final String DEFAULT_CATEGORY_NAME = "chemical sample";
	private static final String DEFAULT_PROPERTY_NAME = "optimized geometry";
	/**
	 * Subsystem number to pristine index document, shared by every instance and filled lazily by
	 * getCopy; instances only clone from it.
	 */
	private static Map<Integer, Document> m_staticDoc;
	/**
	 * Subsystem number to the procedure last selected in any instance's procedure list, read by
	 * the setSelected* methods to restore a selection.
	 */
	private static Map<Integer, IndexElement> m_selectedProcedure;

	private int m_subSystem = 0;
	/**
	 * This instance's stripped clone; dom4j element lists are backed by their parent, so removals
	 * made through list models and iterators change this document directly.
	 */
	private Document m_doc;
	/**
	 * Engines reported by the plugin manager, keyed by engine name; only the key set matters for
	 * stripping and for isSameSet.
	 */
	private Map<String, EngineInfo> availableEngines;
	private ProcedureFilter procedureFilter;

	private XMLJList m_categoryList;
	private XMLJList m_propertyList;
	private XMLJList m_procedureList;

	/**
	 * Callers reach this only through getCopy, which has already put a document for this subsystem
	 * into the cache, so the get below is not null.
	 */
	private ProcedureLibrary(int subSystem, boolean raw, ProcedureFilter procedureFilter) {
		m_subSystem = subSystem;

		// Clone so that stripping and edits never touch the cached document; stripDocument clones
		// again at the end of this constructor.
		m_doc = (Document) m_staticDoc.get(subSystem).clone();

		availableEngines = new HashMap<String, EngineInfo>();
		// With duplicate engine names, the later EngineInfo replaces the earlier one in the map.
		for (EngineInfo item : PluginManager.getInstance().getEnginesInfo(raw, WELVITIXLicense.isDemoMode())) {
			availableEngines.put(item.getEngineName(), item);
		}

		// The lists must exist before stripDocument replaces their models, and the category list
		// must come first because ProcedureListModel reads its selection.
		createCategoryList();
		createPropertyList();
		createProcedureList();

		// if procedure filter isn't explicitly provided, use available engines as filter
		if (procedureFilter != null) {
			this.procedureFilter = procedureFilter;
		} else {
			// Names that KnownEngines does not recognise are logged and dropped, so procedures
			// that need them are stripped later.
			ArrayList<KnownEngines> availableKnownEngines = new ArrayList<KnownEngines>();
			for (String engineName : availableEngines.keySet()) {
				if (KnownEngines.getEngine(engineName) != null) {
					availableKnownEngines.add(KnownEngines.getEngine(engineName));
				} else {
					m_log.warn("This engine is not handled: " + engineName);
				}
			}
			// The default filter has no single category or property, so only engines restrict the
			// document.
			this.procedureFilter = new ProcedureFilter(null, null,
					availableKnownEngines.toArray(new KnownEngines[availableKnownEngines.size()]));
		}
		stripDocument();
	}

	/**
	 * Subsystem 0, not raw, and the engine-derived default filter.
	 */
	public static ProcedureLibrary getCopy() {
		return getCopy(0, false, null);
	}

	public static ProcedureLibrary getRawCopy(int subSystem) {
		return getCopy(subSystem, true, null);
	}

	public static ProcedureLibrary getCopy(int subSystem) {
		return getCopy(subSystem, false, null);
	}

	public static ProcedureLibrary getCopy(int subSystem, boolean raw) {
		return getCopy(subSystem, raw, null);
	}

	/**
	 * Returns null when the index for the subsystem cannot be read, so callers must check the
	 * result before using it.
	 */
	public static ProcedureLibrary getCopy(int subSystem, boolean raw, ProcedureFilter procedureFilter) {
		if (m_staticDoc == null) {
			m_staticDoc = new HashMap<Integer, Document>();
		}

		if (m_selectedProcedure == null) {
			m_selectedProcedure = new HashMap<Integer, IndexElement>();
		}

		Document thisStaticDoc = m_staticDoc.get(subSystem);

		// A failed load leaves the cache empty for this subsystem, so the next call tries to parse
		// again.
		if (thisStaticDoc == null) {
			// Subsystem 9 has no index file; a one-procedure document is built in memory instead.
			if (subSystem == 9) {
				thisStaticDoc = createManualEntryDocument();
				m_staticDoc.put(subSystem, thisStaticDoc);
			} else {
				File index = Util.loadIndex(subSystem);

				try {
					thisStaticDoc = parse(index.toURI().toURL());
					// Plugin and user procedures are merged into the parsed document before
					// caching, so every later clone contains them.
					PluginManager.getInstance().loadPluginProcedures(subSystem, thisStaticDoc);
					Util.addUserProcs(subSystem, thisStaticDoc);

					m_staticDoc.put(subSystem, thisStaticDoc);
				} catch (Exception e) {
					m_log.error("Caught an exception trying to parse " + index.getPath(), e);
					return null; // no library to copy
				}
			}
		}

		return new ProcedureLibrary(subSystem, raw, procedureFilter);
	}

	public XMLJList getCategoryList() {
		return m_categoryList;
	}

	public XMLJList getPropertyList() {
		return m_propertyList;
	}

	public XMLJList getProcedureList() {
		return m_procedureList;
	}

	/**
	 * Compares engine names only, not EngineInfo values; returns false while no engines have been
	 * set.
	 */
	public boolean isSameSet(Map<String, EngineInfo> newEngines) {
		return (availableEngines != null) && newEngines.keySet().equals(availableEngines.keySet());
	}

	/**
	 * Strips again only when the set of names changes; the current filter is kept, so the allowed
	 * engines become the filter's engines that also appear in the new map.
	 */
	public void setAvailableEngines(Map<String, EngineInfo> availableEngines) {
		if (!isSameSet(availableEngines)) {
			this.availableEngines = availableEngines;
			stripDocument();
		}
	}

	public Map<String, EngineInfo> getAvailableEngines() {
		// Fresh map each call, so callers cannot change this instance's keys, although the
		// EngineInfo objects themselves are shared.
		Map<String, EngineInfo> copy = new HashMap<String, EngineInfo>();
		if (availableEngines != null) {
			copy.putAll(availableEngines);
		}
		return copy;
	}
	
	/**
	 * A parser that rejects either feature only causes a warning, and reading goes on with that
	 * parser's defaults.
	 */
	public static Document parse(URL url) throws DocumentException {
		SAXReader reader = new SAXReader();
		// do not resolve external entities
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			m_log.warn("Could not disable external entities", e);
		}
		return reader.read(url);
	}

	private void createCategoryList() {
		m_categoryList = new XMLJList(new CategoryListModel());
		m_categoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		m_categoryList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Replacing a model clears the selection and fires an event with an empty
				// selection; such events, and adjusting ones, are ignored.
				if ((e.getValueIsAdjusting()) || (m_categoryList.isSelectionEmpty())) {
					return;
				}

				// The selected element's string form is used as the category name for the property
				// lookup.
				String newCategory = m_categoryList.getSelectedValue().toString();
				m_propertyList.setModel(new ProcedureLibrary.PropertyListModel(newCategory));
				// Selecting a property here fires the property listener, which rebuilds the
				// procedure list in turn.
				setSelectedProperty();
			}
		});
	}
	
	
	private void createPropertyList() {
		m_propertyList = new XMLJList(new PropertyListModel(DEFAULT_CATEGORY_NAME));
		m_propertyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		m_propertyList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) {
					return;
				}

				// Empty selections, such as right after setModel, leave the procedure list as it
				// is.
				if (!m_propertyList.isSelectionEmpty()) {
					String newProperty = m_propertyList.getSelectedValue().toString();
					m_procedureList.setModel(new ProcedureLibrary.ProcedureListModel(newProperty));
					setSelectedProcedure();
				}
			}
		});
	}

	private void createProcedureList() {
		m_procedureList = new XMLJList(new ProcedureListModel(DEFAULT_PROPERTY_NAME));
		m_procedureList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		m_procedureList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) {
					return;
				}

				// Only a real selection is remembered, so clearing the list keeps the previous
				// procedure for this subsystem.
				if (!m_procedureList.isSelectionEmpty()) {
					m_selectedProcedure.put(m_subSystem,
							m_procedureList.getSelectedValue());
				}
			}
		});
	}
	
	/**
	 * Lists the root's category children as they are in m_doc when the model is built, so a new
	 * model is needed after m_doc is cloned again.
	 */
	protected class CategoryListModel extends XMLListModel {
		private static final long serialVersionUID = 1L;

		public CategoryListModel() {
			this.elements = m_doc.getRootElement().elements("category");
		}
	}

	protected class PropertyListModel extends XMLListModel {
		private static final long serialVersionUID = 1L;

		/**
		 * Uses the first category of that name anywhere in the document; if none exists, elements
		 * stays null and the list shows nothing.
		 */
		public PropertyListModel(String category) {
			String xpath = "//category[@name='" + category + "']";

			init(xpath);
		}

		private void init(String xpath) {
			Element catElem = selectSingleNode(xpath);

			if (catElem != null) {
				this.elements = catElem.elements("property");
			}
		}
	}

	protected class ProcedureListModel extends XMLListModel {
		private static final long serialVersionUID = 1L;

		public ProcedureListModel(String property) {
			super();

			// The name is passed through Util.escapeJava before it goes into the double-quoted
			// XPath literal.
			property = Util.escapeJava(property);

			IndexElement category = ProcedureLibrary.this.m_categoryList.getSelectedValue();

			String xpath;
			if (category != null) {
				xpath = "//category[@name=\"" + category.getName() + "\"]/property[@name=\"" + property + "\"]";
			} else {
				xpath = "//property[@name=\"" + property + "\"]";
			}

			Element propElem = selectSingleNode(xpath);

			if (propElem != null) {
				this.elements = propElem.elements("procedure");
			}
		}
	}

	public class XMLJList extends JList<IndexElement> {
		private static final long serialVersionUID = 1L;

		public XMLJList(XMLListModel model) {
			super(model);
		}

		/**
		 * locationToIndex returns -1 on an empty list, and getElementAt returns null for that, so
		 * no tooltip is shown.
		 */
		public String getToolTipText(MouseEvent event) {
			IndexElement elem =  getModel().getElementAt(locationToIndex(event.getPoint()));
			String tttext = null;

			if (elem != null) {
				tttext = Util.getWrappedTooltip(elem.getDescription());
			}

			return tttext;
		}

		/**
		 * Gives the dom4j unique path of the selected element within this instance's clone, or
		 * null when nothing is selected (index -1).
		 */
		public String getSelectedXPath() {
			int selected = getSelectedIndex();
			return ((XMLListModel) getModel()).getXPathAt(selected);
		}

		public XMLListModel getContents() {
			return (XMLListModel) getModel();
		}
	}

	/**
	 * Not necessary to reference explicitly; Used by the 3 JLists in the Procedure
	 * Library
	 */
	public abstract class XMLListModel extends AbstractListModel<IndexElement> {
		private static final long serialVersionUID = 1L;
		/**
		 * Raw dom4j list of child elements, backed by their parent element, or null when the
		 * lookup found no parent.
		 */
		protected List elements;

		/**
		 * Builds a new IndexElement on each call; an out-of-range index or a null entry gives
		 * null.
		 */
		@Override
		public IndexElement getElementAt(int index) {
			if ((elements != null) && (index < elements.size()) && (index >= 0)) {
				Element current = (Element) elements.get(index);

				if (current != null) {

					return new IndexElement(current);
				}

				return null;
			}

			return null;
		}

		@Override
		public int getSize() {
			if (elements == null) {
				return 0;
			}
			return elements.size();
		}

		/**
		 * Same range rules as getElementAt, but returns the element's unique XPath instead of a
		 * wrapper.
		 */
		public String getXPathAt(int index) {
			if ((elements != null) && (index < elements.size()) && (index >= 0)) {
				Element current = (Element) elements.get(index);

				if (current != null) {
					return current.getUniquePath();
				}

				return null;
			}

			return null;
		}

		/**
		 * Removes the node from m_doc through the backed list without firing a list event, so
		 * callers repaint the list themselves.
		 */
		public void remove(int index) {
			elements.remove(index);
		}
	}

	/**
	 * A null category or property name places no restriction on that level; the engines are still
	 * intersected with the available ones.
	 */
	public void stripDocument(String singleCategoryName, String singlePropertyName, KnownEngines... allowedEngines) {
		procedureFilter = new ProcedureFilter(singleCategoryName, singlePropertyName, allowedEngines);
		stripDocument();
	}

	private void stripDocument() {
		// The document is rebuilt from the cached copy each time, so removals from an earlier
		// filter do not pile up. A copy dropped by an edit is first read again from its source.
		if (m_staticDoc.get(m_subSystem) == null) {
			// Called only for its side effect of reading the index into the cache again; the
			// library it returns is discarded.
			getCopy(m_subSystem, true, null);
		}
		m_doc = (Document) m_staticDoc.get(m_subSystem).clone();
		// Allowed names are the filter's engines that are also available, e.g. available {A, B}
		// and filter {B, C} give {B}.
		Set<String> availableEngineNames = availableEngines.keySet();
		Set<String> allowedEngineNames = new HashSet<String>();
		for (KnownEngines allowedEngine : procedureFilter.getAllowedEngines()) {
			if (availableEngineNames.contains(allowedEngine.getName())) {
				allowedEngineNames.add(allowedEngine.getName());
			}
		}
		
		// first selects only those procedures that are available based on the list of allowedEngineNames
		stripDocumentForAvailableEngines(allowedEngineNames);

		// second restrict the proc list further based on the category, property and hidden settings of the filter
		Element root = m_doc.getRootElement();
		// A filtered category is removed as a whole, so its properties are not checked; categories
		// left empty by property removal here are kept.
		List categories = root.elements("category");
		ListIterator categoryIter = categories.listIterator();
		while (categoryIter.hasNext()) {
			Element category = (Element) categoryIter.next();
			if (isCategoryFiltered(category, procedureFilter)) {
				categoryIter.remove();
				continue;
			}
			List properties = category.elements("property");
			ListIterator propertyIter = properties.listIterator();
			while (propertyIter.hasNext()) {
				Element property = (Element) propertyIter.next();
				if (isPropertyFiltered(property, procedureFilter)) {
					propertyIter.remove();
				}
			}
		}

		// set proc library accordingly
		m_categoryList.setModel(new CategoryListModel());
		// Setting the new category model cleared that list's selection, so the procedure model
		// built below uses the unscoped property path.
		if (procedureFilter.getSingleCategoryName() != null) {
			m_propertyList.setModel(new PropertyListModel(procedureFilter.getSingleCategoryName()));
		} else { 
			m_propertyList.setModel(new PropertyListModel(DEFAULT_CATEGORY_NAME));
		}
		if (procedureFilter.getSinglePropertyName() != null) {
			m_procedureList.setModel(new ProcedureListModel(procedureFilter.getSinglePropertyName()));
		} else {
			m_procedureList.setModel(new ProcedureListModel(DEFAULT_PROPERTY_NAME));
		}

		// The selection made here fires the category listener, which rebuilds the property and
		// procedure models under the chosen category.
		setSelectedCategory(procedureFilter.getSingleCategoryName());
	}

	/**
	 * A category is filtered if a single category name is specified and does not
	 * match it, or if hidden items are not shown and the category is "hidden".
	 */
	private boolean isCategoryFiltered(Element category, ProcedureFilter procedureFilter) {
		// Example: single category "chemical sample" removes every category with another name; a
		// category named HIDDEN_NAME is removed unless hidden items are shown.
		return (procedureFilter.getSingleCategoryName() != null && !category.attribute("name").getValue().equals(procedureFilter.getSingleCategoryName()))
				||
				(!procedureFilter.isShowHidden() && category.attribute("name").getValue().equals(ProcedureFilter.HIDDEN_NAME));
	}

	/**
	 * Same two tests as isCategoryFiltered, applied to the property's name attribute.
	 */
	private boolean isPropertyFiltered(Element property, ProcedureFilter procedureFilter) {
		return (procedureFilter.getSinglePropertyName() != null && !property.attribute("name").getValue().equals(procedureFilter.getSinglePropertyName()))
				||
				(!procedureFilter.isShowHidden() && property.attribute("name").getValue().equals(ProcedureFilter.HIDDEN_NAME));
	}

	/**
	 * A procedure stays only if every comma-separated name in licensedProducts is available; e.g.
	 * "A,B" with {A} is removed. Names are not trimmed, so "A, B" requires " B".
	 */
	private void stripDocumentForAvailableEngines(Set<String> availableEngineNames) {
		int procCount = 0;
		Element root = m_doc.getRootElement();
		List categories = root.elements("category");
		ListIterator categoryIter = categories.listIterator();
		while (categoryIter.hasNext()) {
			Element category = (Element) categoryIter.next();
			List properties = category.elements("property");
			int initialPropertyCount = properties.size();
			ListIterator propertyIter = properties.listIterator();
			while (propertyIter.hasNext()) {
				Element property = (Element) propertyIter.next();
				List procedures = property.elements("procedure");
				int initialProcedureCount = procedures.size();
				ListIterator procedureIter = procedures.listIterator();
				while (procedureIter.hasNext()) {
					Element procedure = (Element) procedureIter.next();
					Attribute licencedProductsAttr = procedure.attribute("licensedProducts");
					// Procedures without licensedProducts are always kept, but they are not
					// counted in procCount.
					if (licencedProductsAttr == null) {
						continue;
					}
					boolean procedureRemoved = false;
					String[] requiredEngines = licencedProductsAttr.getValue().split(",");
					for (String requiredEngine : requiredEngines) {
						if (!availableEngineNames.contains(requiredEngine)) {
							procedureIter.remove();
							procedureRemoved = true;
							break;
						}
					}
					if (!procedureRemoved) {
						procCount++;
					}
				}
				// Only properties emptied by this pass are removed; a property that started with
				// no procedures stays, and the same applies to categories.
				if (initialProcedureCount > 0 && procedures.size() == 0) {
					propertyIter.remove();
				}
			}
			if (initialPropertyCount > 0 && properties.size() == 0) {
				categoryIter.remove();
			}
		}
		m_log.debug(procCount + " procedures available in subsystem " + m_subSystem + " for " + availableEngineNames.size() + " engines");
	}

	/**
	 * Searches the stripped clone, so procedures removed by the filter are not found; the two
	 * generic procedure names are excluded.
	 */
	public IndexElement getIndexElement(String id) {
		String xpath = "//procedure[(@id=\"" + id + "\")"
				+ " and not(@name=\"standard procedure\")" 
				+ " and not(@name=\"preoptimization (fastest) procedure\")" 
				+ "]";
		Element propElem = selectSingleNode(xpath);

		return (propElem != null) ? new IndexElement(propElem) : null;
	}
	
	/**
	 * With a propertyID, matches are limited to that property's children; with includingDerived,
	 * ids of the form procedureID_n are added as well.
	 */
	public List<IndexElement> getIndexElements(String propertyID, String procedureID, boolean includingDerived) {
		String xpath = "//";
		if (propertyID != null) {
			xpath += "property[@id='" + propertyID + "']/"; 
		}
		
		xpath += "procedure[(@id=\"" + procedureID + "\")"
				+ " and not(@name=\"standard procedure\")" 
				+ " and not(@name=\"preoptimization (fastest) procedure\")" 
				+ "]";
		
		List propList = m_doc.selectNodes(xpath);
		ArrayList<IndexElement> indexElements = new ArrayList<IndexElement>();
		for (Object object : propList) {
			indexElements.add(new IndexElement((Element) object));
		}
		if (includingDerived) {
			xpath = "//procedure[(starts-with(@id,'" + procedureID + "_'))"
					+ " and not(@name=\"standard procedure\")" 
					+ " and not(@name=\"preoptimization (fastest) procedure\")" 
					+ "]";
			propList = m_doc.selectNodes(xpath);
			for (Object object : propList) {
				IndexElement derived = new IndexElement((Element) object);
				// Example: procedureID "P1" and id "P1_2" give suffix "2", which is added; "P1_x"
				// gives "x", which is only logged.
				String suffix = derived.getId().substring(procedureID.length() + 1);
				// only numerical suffixes denote derived procedures
				try {
					Integer.valueOf(suffix);
					indexElements.add(derived);
				} catch (NumberFormatException nfe) {
					m_log.warn("Unexpected, non-numerical suffix '" + suffix + "' for " + procedureID);
				}
				}
		}
				
		return indexElements;
	}

	public IndexElement getPropertyIndexElement(String procID) {
		String xpath = "//procedure[(@id=\"" + procID + "\")"
				+ " and not(@name=\"standard procedure\")" 
				+ " and not(@name=\"preoptimization (fastest) procedure\")" 
				+ "]";
		
		Element procElem = selectSingleNode(xpath);

		// Under the index layout, the parent of a procedure element is its property element.
		Element propElem = (procElem != null) ? procElem.getParent() : null;
		return (propElem != null) ? new IndexElement(propElem) : null;
	}

	/**
	 * @param id procedure ID
	 * @param name procedure name
	 * @return the matching procedure, or <code>null</code>
	 */
	public IndexElement getIndexElement(String id, String name) {
		// Needs both the id and the name to match, and no procedure names are excluded.
		String xpath = "//procedure[(@id=\"" + id + "\") and (@name=\"" + name + "\")]";
		Element propElem = selectSingleNode(xpath);

		return (propElem != null) ? new IndexElement(propElem) : null;
	}
	
	public IndexElement getIndexElement(String catName, String propName, String procName) {
		String xpath = String.format("//category[@name=\"%s\"]/property[@name=\"%s\"]/procedure[@name=\"%s\"]", catName, propName, procName);
		Element propElem = selectSingleNode(xpath);

		return (propElem != null) ? new IndexElement(propElem) : null;
	}

	public List<Element> getProceduresByBasePath(boolean withBasePath) {
		String not = withBasePath ? "" : "not";
		String xpath = "//procedure[" + not + "(@basePath)]";
		
		List rawList = m_doc.selectNodes(xpath);
		ArrayList<Element> propElemList = new ArrayList<Element>();
		for (Object obj : rawList) {
			propElemList.add((Element) obj);
		}
		
		return propElemList;
	}

	
	/**
	 * @param id procedure ID
	 * @return the engines listed in the procedure's licensedProducts attribute
	 */
	public String[] getEngineNames(String id) {
		// Uses the first procedure with the id, whatever its name; gives an empty array when there
		// is no such procedure or no licensedProducts.
		String[] engineNames = new String[0];
		String xpath = "//procedure[(@id=\"" + id + "\")]";
		Element propElem = selectSingleNode(xpath);
		if (propElem != null) {
			String engines = propElem.attributeValue("licensedProducts");
			if (engines != null) {
				engineNames = engines.split(",");
			}
		}
		return engineNames;
	}

	public IndexElement getSelectedProcedureInfo() {
		return m_procedureList.getSelectedValue();
	}

	/**
	 * Tries the filter's category first, otherwise the remembered procedure's category; index 0 is
	 * chosen when nothing is remembered or the remembered category is missing, but a missing
	 * filter category does not fall back while a procedure is remembered.
	 */
	private void setSelectedCategory(String singleCategoryName) {
		IndexElement selectedProcedure = m_selectedProcedure.get(m_subSystem);

		boolean previousSelectionFailed = false;
		if (singleCategoryName != null) {
			setValueByName(m_categoryList, singleCategoryName);
		} else if (selectedProcedure != null) {
			previousSelectionFailed = !setValueByName(m_categoryList, selectedProcedure.getCategoryName());
		}

		if ((selectedProcedure == null) || (previousSelectionFailed)) {
			m_categoryList.setSelectedIndex(0);
		}
	}

	/**
	 * Same order as setSelectedCategory, using the filter's single property name or the remembered
	 * procedure's property.
	 */
	private void setSelectedProperty() {
		IndexElement selectedProcedure = m_selectedProcedure.get(m_subSystem);

		boolean previousSelectionFailed = false;
		if (procedureFilter.getSinglePropertyName() != null) {
			setValueByName(m_propertyList, procedureFilter.getSinglePropertyName());
		} else if (selectedProcedure != null) {
			previousSelectionFailed = !setValueByName(m_propertyList, selectedProcedure.getPropertyName());
		}

		if ((selectedProcedure == null) || (previousSelectionFailed)) {
			m_propertyList.setSelectedIndex(0);
		}
	}

	/**
	 * Reselects the remembered procedure by name, or else the first entry.
	 */
	private void setSelectedProcedure() {
		boolean selectFirst = true;
		IndexElement selectedProcedure = m_selectedProcedure.get(m_subSystem);

		if (selectedProcedure != null) {
			selectFirst = !setValueByName(m_procedureList, selectedProcedure.getName());
		}

		if ((selectedProcedure == null) || (selectFirst)) {
			m_procedureList.setSelectedIndex(0);
		}
	}

	/**
	 * Returns the live stripped clone; changes to it affect this instance's lists and not the
	 * cache.
	 */
	public Document getGlobalIndex() {
		return m_doc;
	}

	/**
	 * Dropping the cached copy makes the next stripDocument or getCopy read the index again from
	 * its source.
	 */
	public void deleteStaticCopy() {
		m_staticDoc.remove(m_subSystem);

	}

	public void deleteSelectedProcedure() {
		if (m_procedureList.getSelectedValue() == null) {
			return;
		}

		// Removal works on this instance's clone through the backed list; the cache is dropped so
		// later copies are rebuilt.
		deleteStaticCopy();
		m_procedureList.getContents().remove(m_procedureList.getSelectedIndex());
		// Calls the procedure listener so the remembered procedure follows what the list selects
		// now.
		clickFirstProcedure();
		m_procedureList.repaint();
	}

	public void addProcedure(Element proc, String replaceProcName) {
		if (m_propertyList.getSelectedValue() == null) {
			m_log.error("Cannot add procedure, no selected property");
			return;
		}

		String propertyName = m_propertyList.getSelectedValue().toString();
		// As in ProcedureListModel, the property is looked up under the selected category.
		IndexElement category = m_categoryList.getSelectedValue();
		// With a selected category "c" and property "p" this gives
		// //category[@name="c"]/property[@name="p"]; with no category, "/" plus "/property..."
		// gives //property[@name="p"].
		String xpath = (category != null ? "//category[@name=\"" + category.getName() + "\"]" : "/") + "/property[@name=\"" + propertyName + "\"]";

		Element propElem = selectSingleNode(xpath);
		List procs = propElem.elements("procedure");
		if (replaceProcName != null) {
			xpath = "//procedure[@name=\"" + replaceProcName + "\"]";
			Element existing = selectSingleNode(xpath);
			// The first procedure of that name anywhere is found, but the list only changes if
			// that procedure sits under this property.
			if (existing != null) {
				procs.remove(existing);
			}
		}
		// New procedures go to the top of the property, so selecting index 0 below selects them
		// and the listener remembers them.
		procs.add(0, proc);

		deleteStaticCopy();
		m_procedureList.setModel(new ProcedureListModel(propertyName));
		m_procedureList.setSelectedIndex(0);
	}

	/**
	 * Locks the document that m_doc refers to at the moment of the call; stripDocument later
	 * replaces that reference with a new clone.
	 */
	private Element selectSingleNode(String xpath) {
		Element existing = null;
		synchronized (m_doc) {
			existing = (Element) m_doc.selectSingleNode(xpath);
		}
		return existing;
	}

	/**
	 * Calls the first listener registered through addListSelectionListener, here the one from
	 * createPropertyList, with a synthetic non-adjusting event, so the procedure list is rebuilt
	 * from the current property selection.
	 */
	public void clickFirstProperty() {
		ListSelectionListener[] listeners = m_propertyList.getListSelectionListeners();
		if ((listeners != null) && (listeners.length > 0)) {
			listeners[0].valueChanged(new ListSelectionEvent(this, 0, 0, false));
		}
	}

	private void clickFirstProcedure() {
		ListSelectionListener[] listeners = m_procedureList.getListSelectionListeners();
		if ((listeners != null) && (listeners.length > 0)) {
			listeners[0].valueChanged(new ListSelectionEvent(this, 0, 0, false));
		}
	}

	/**
	 * Linear scan for the first element with that name; selecting it scrolls to it and fires the
	 * list's listeners. Returns false and leaves the selection alone if the name is missing.
	 */
	private boolean setValueByName(XMLJList list, String name) {
		XMLListModel model = (XMLListModel) list.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			IndexElement el = model.getElementAt(i);
			if (el.getName().equals(name)) {
				list.setSelectedValue(el, true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Calls setValueByName on Category, Property, then Procedure Lists
	 * 
	 * @param categoryName
	 * @param propertyName
	 * @param procedureName
	 * @return <code>true</code> if selection operation is successful.
	 */
	public boolean setCurrentProcedure(String categoryName, String propertyName, String procedureName) {

		// Short-circuits at the first name not found; each selection fires its listener first, so
		// the property lookup sees the new category's properties.
		boolean selected = setValueByName(m_categoryList, categoryName)
				&& setValueByName(m_propertyList, propertyName) && setValueByName(m_procedureList, procedureName);

		return selected;
	}

	/**
	 * Calling this function will report on procedures that are present in the
	 * index, but for which no data are available on the local system.
	 * 
	 * @throws IOException
	 */
	private static void reportMissingProcedureData(Document doc) throws IOException {
		Element root = doc.getRootElement();
		List categories = root.elements("category");
		ListIterator categoryIter = categories.listIterator();
		while (categoryIter.hasNext()) {
			Element category = (Element) categoryIter.next();
			List properties = category.elements("property");
			int initialPropertyCount = properties.size();
			ListIterator propertyIter = properties.listIterator();
			while (propertyIter.hasNext()) {
				Element property = (Element) propertyIter.next();
				List procedures = property.elements("procedure");
				int initialProcedureCount = procedures.size();
				ListIterator procedureIter = procedures.listIterator();
				while (procedureIter.hasNext()) {
					Element procedure = (Element) procedureIter.next();
					String categoryName = category.attribute("name").getValue();
					String propertyName = property.attribute("name").getValue();
					String procedureName = procedure.attribute("name").getValue();
					String procID = procedure.attribute("id").getValue();

					if (procID.startsWith("PLeval") || procID.equals("ManualEntry")
							|| procID.equals("ExtractFromSample") || procID.contains("QSAR"))
						continue;

					String basePath = null;
					if (procedure.attribute("basePath") != null) {
						basePath = procedure.attribute("basePath").getText();
						File procDir = new File(basePath);
						if (!procDir.exists() || !procDir.isDirectory()) {
							System.out.println(String.format("Cannot locate path %s for %s -> %s -> %s (%s)", basePath,
									categoryName, propertyName, procedureName, procID));
							continue;
						}
					}

					File cacheFolder = new File(WELVITIXPreferences.getCAChePath());
					File tmpFolder = Procedures.retrieveProcedure(procID, basePath, cacheFolder, null);
					if (tmpFolder.listFiles().length == 0) {
						System.out.println(String.format("Cannot locate %s -> %s -> %s (%s)", categoryName, propertyName,
								procedureName, procID));
					}

					Util.deleteDirectory(tmpFolder);
				}

				if (initialProcedureCount > 0 && procedures.size() == 0) {
					propertyIter.remove();
				}
			}
			if (initialPropertyCount > 0 && properties.size() == 0) {
				categoryIter.remove();
			}
		}
	}

	/**
	 * The category is named like DEFAULT_CATEGORY_NAME, so the default property list finds it; its
	 * only property is "any property", with one procedure of id ManualEntry.
	 */
	private static Document createManualEntryDocument() {
		Document doc = DocumentHelper.createDocument();
		Element root = DocumentHelper.createElement("PropertyIndex");
		doc.setRootElement(root);
		Element category = DocumentHelper.createElement("category");
		category.addAttribute("id", "ChemicalSample");
		category.addAttribute("name", "chemical sample");
		root.add(category);
		Element property = DocumentHelper.createElement("property");
		property.addAttribute("id", "AnyProperty");
		property.addAttribute("name", "any property");
		property.addElement("description")
				.setText("You can provide values of any property. They can be used in analyses.");
		category.add(property);
		Element procedure = DocumentHelper.createElement("procedure");
		procedure.addAttribute("id", "ManualEntry");
		procedure.addAttribute("name", "manual entry");
		procedure.addElement("description").setText("Values for this property are ones you type into a cell.");
		property.add(procedure);
		return doc;
	}

}
