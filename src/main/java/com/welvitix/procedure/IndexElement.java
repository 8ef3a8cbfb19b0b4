/*
 * Holds one entry of a procedure index: its identity, display text, evaluation class, folder,
 * category, property, element type, source and licensed products. Entries are read from and
 * written back to XML elements, where a procedure element's parent and grandparent supply its
 * property and category names. Equality and hashing cover every field, including the licensed
 * products in order. getBasePath can rewrite the stored folder when it no longer exists on disk.
 */
package com.welvitix.procedure;

import com.welvitix.WELVITIXPreferences;
import com.welvitix.Util;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class IndexElement implements Serializable {

	private static final long serialVersionUID = -2429057065422407123L;

	private String id;
	private String name;
	private String description;
	private String evalClass;
	private String basePath; 	// path to the procedure folder
	private String categoryName;
	private String propertyName;
	private String type;
	private String source; 		// procedureLibrary or plugin
	private String[] licensedProducts;

	/**
	 * Uses the ID for name and description too; type stays null, so toElement throws until setType
	 * is called.
	 */
	public IndexElement(String pId) {
		id = pId;
		name = pId;
		description = pId;
	}

	public IndexElement(String pId, String pName, String pDescription) {
		id = pId;
		name = pName;
		description = pDescription;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof IndexElement))
			return false;

		IndexElement indexElement = (IndexElement) o;

		// Each field is compared with null equal only to null; licensed product arrays must match
		// in length and element by element in order, so the same products in another order make
		// two entries unequal.
		if (basePath != null ? !basePath.equals(indexElement.basePath) : indexElement.basePath != null)
			return false;
		if (categoryName != null ? !categoryName.equals(indexElement.categoryName)
				: indexElement.categoryName != null)
			return false;
		if (description != null ? !description.equals(indexElement.description) : indexElement.description != null)
			return false;
		if (evalClass != null ? !evalClass.equals(indexElement.evalClass) : indexElement.evalClass != null)
			return false;
		if (id != null ? !id.equals(indexElement.id) : indexElement.id != null)
			return false;
		if (name != null ? !name.equals(indexElement.name) : indexElement.name != null)
			return false;
		if (propertyName != null ? !propertyName.equals(indexElement.propertyName) : indexElement.propertyName != null)
			return false;
		if (type != null ? !type.equals(indexElement.type) : indexElement.type != null)
			return false;
		if (source != null ? !source.equals(indexElement.source) : indexElement.source != null)
			return false;
		if (licensedProducts != null) {
			if (indexElement.licensedProducts == null || licensedProducts.length != indexElement.licensedProducts.length) {
				return false;
			}
			for (int i = 0; i < licensedProducts.length; i++) {
				if (!licensedProducts[i].equals(indexElement.licensedProducts[i])) {
					return false;
				}
			}
		} else {
			if (indexElement.licensedProducts != null) {
				return false;
			}
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the fields in the same order as equals with multiplier 29, null counting as 0 and
		// int overflow wrapping; for example id "a" with all else null gives 97 times 29 to the
		// eighth power.
		int result = (id != null ? id.hashCode() : 0);
		result = 29 * result + (name != null ? name.hashCode() : 0);
		result = 29 * result + (description != null ? description.hashCode() : 0);
		result = 29 * result + (evalClass != null ? evalClass.hashCode() : 0);
		result = 29 * result + (basePath != null ? basePath.hashCode() : 0);
		result = 29 * result + (categoryName != null ? categoryName.hashCode() : 0);
		result = 29 * result + (propertyName != null ? propertyName.hashCode() : 0);
		result = 29 * result + (type != null ? type.hashCode() : 0);
		result = 29 * result + (source != null ? source.hashCode() : 0);
		if (licensedProducts != null) {
			for (String licensedProduct : licensedProducts) {
				result = 29 * result + licensedProduct.hashCode();
			}
		}
		return result;
	}

	public IndexElement(String basePath, String categoryName, String description, String evalClass, String id,
			String name, String propertyName, String type, String source) {
		super();
		this.basePath = basePath;
		this.categoryName = categoryName;
		this.description = description;
		this.evalClass = evalClass;
		this.id = id;
		this.name = name;
		this.propertyName = propertyName;
		this.type = type;
		this.source = source;
	}

	/**
	 * The tag name becomes the type, and the id and name attributes are required, since getText is
	 * called on them without a null check.
	 */
	public IndexElement(Element index) {
		this.type = index.getName();
		this.id = index.attribute("id").getText();
		this.name = index.attribute("name").getText();
		// A missing description child falls back to the name.
		Element desc = index.element("description");
		if (desc != null)
			this.description = desc.getText();
		else
			this.description = this.name;
		if (index.attribute("evalClass") != null)
			this.evalClass = index.attribute("evalClass").getText();
		if (index.attribute("basePath") != null)
			this.basePath = index.attribute("basePath").getText();
		// source defaults to procedureLibrary when the attribute is absent, so an entry read from
		// XML never has a null source.
		this.source = "procedureLibrary";
		if (index.attribute("source") != null)
			this.source = index.attribute("source").getText();
		if (index.attribute("licensedProducts") != null) {
			// Split on commas without trimming, so "A, B" yields "A" and " B"; toElement joins
			// with bare commas, so the text survives a round trip.
			licensedProducts = index.attribute("licensedProducts").getText().split(",");
		}
		// Only procedure elements take property and category names, from the name attributes of
		// the parent and grandparent; either stays null when that ancestor is missing.
		if (type.equals("procedure")) {
			Element property = index.getParent();
			if (property != null) {
				this.propertyName = property.attributeValue("name");
				Element category = property.getParent();
				if (category != null)
					this.categoryName = category.attributeValue("name");
			}
		}

	}

	public Element toElement() {
		Element result = null;
		// Any other type yields null; property and category names are not written, as the
		// constructor recovers them from the ancestors.
		if (this.type.equals("procedure")) {
			result = DocumentHelper.createElement(this.type);
			result.addAttribute("id", this.id);
			result.addAttribute("name", this.name);
			// The description is always written as a child element, where the constructor reads
			// it.
			result.addElement("description").setText(this.description);
			if (this.evalClass != null)
				result.addAttribute("evalClass", this.evalClass);
			if (this.basePath != null)
				result.addAttribute("basePath", this.basePath);
			if (this.source != null)
				result.addAttribute("source", this.source);
			if (licensedProducts != null) {
				String text="";
				for (int i=0;i<licensedProducts.length;i++) {
					if (i>0)
						text+=",";
					text+=licensedProducts[i];
				}
				result.addAttribute("licensedProducts", text);
			}
		}
		return result;
	}

	/**
	 * Returns the base path of this procedure, or null if none is set. A stored
	 * path that does not exist is rebuilt under the user procedures folder,
	 * unless the source is a plugin.
	 * 
	 * @return the base path, or null
	 */
	public String getBasePath() {

		// Null or empty paths give null before the file system is touched.
		if (StringUtils.isEmpty(basePath))
			return null;

		// if the stored folder exists, return it
		File testFile = new File(basePath);
		if (testFile.exists())
			return basePath;
		else {
			// the stored path is not valid on this system: re-create it
			// under the user procedures folder
			String name = testFile.getName();
			// For any source but plugin, the missing folder's last segment is moved under the user
			// procedures folder, e.g. a path ending in MyProc becomes the user path,
			// ExpEnvironment, Procedures, MyProc. The field is replaced without checking the new
			// path exists; a plugin source returns the stored path unchanged.
			if (!"plugin".equals(source)) {
				String newPath = WELVITIXPreferences.getCACheUserPath() + Util.FILE_SEPARATOR + "ExpEnvironment"
						+ Util.FILE_SEPARATOR + "Procedures" + Util.FILE_SEPARATOR + name;
				File newFile = new File(newPath);
				basePath = newFile.getPath();
			}
			return basePath;
		}
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public String getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	public String getEvalClass() {
		return evalClass;
	}

	public void setEvalClass(String evalClass) {
		this.evalClass = evalClass;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String type) {
		this.source = type;
	}

	public String[] getLicensedProducts() {
		return licensedProducts;
	}

	public void setLicensedProducts(String[] licensedProducts) {
		this.licensedProducts = licensedProducts;
	}

	public IndexElement copy() {
		IndexElement copy = new IndexElement(this.basePath, this.categoryName, this.description, this.evalClass,
				this.id, this.name, this.propertyName, this.type, this.source);
		// The copy shares this entry's licensedProducts array, so changing an element of either
		// changes both.
		copy.licensedProducts = this.licensedProducts;
		return copy;
	}
}
