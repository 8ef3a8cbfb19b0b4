/*
 * Serves as a base for the application's Swing actions, resolving label and tooltip keys through
 * com.welvitix.ResourceManager and loading icons through IconUtil. Each keyed constructor stores
 * the key, the resolved label, the tooltip and the icons in fields as well as in the Action
 * values. The icon constructors also derive a grayed disabled icon from the unselected one.
 * setLabel and setToolTip keep NAME and SHORT_DESCRIPTION in step with their fields, while the
 * icon setters change fields only. destroy clears every field but leaves the stored Action values.
 */
package com.welvitix.actions;

import com.jidesoft.icons.IconsFactory;
import com.welvitix.images.IconUtil;

import java.awt.Toolkit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * CACheAction is a base class for the CACheApplet's actions.
 *
 */
public abstract class CACheAction extends AbstractAction {
	/**
	 * Holds the unresolved resource key; setLabel leaves it unchanged, so it can differ from the
	 * label shown.
	 */
	private String m_labelKey;
	private String m_label;
	private Icon m_iconPressed =  null;
	/**
	 * The icon constructors also pass the unselected icon to AbstractAction as SMALL_ICON, using a
	 * separate loadImage call; setUnSelectedIcon changes only this field.
	 */
	private Icon m_icon =  null;
	private Icon m_iconDisabled =  null;
	private String m_toolTip;
	/**
	 * Only stored and returned here, and it defaults to false.
	 */
	private boolean disableWhenLocked;
	
	protected static final String ERROR_TITLE_KEY = "ERROR_TITLE";
	
	public CACheAction(String labelKey, String toolTipKey){
		super(com.welvitix.ResourceManager.getResource(labelKey));
		m_labelKey = labelKey;
		m_label = com.welvitix.ResourceManager.getResource(labelKey);
		m_toolTip = com.welvitix.ResourceManager.getResource(toolTipKey);
		putValue(Action.SHORT_DESCRIPTION, m_toolTip);
	}
	
	/**
	 * A null toolTip leaves SHORT_DESCRIPTION unset and m_toolTip null, and a null unselected
	 * image leaves the disabled icon null.
	 */
	public CACheAction(String name, String unSelectedIconName, String selectedIconName, String toolTip){
		super(com.welvitix.ResourceManager.getResource(name),
		      IconUtil.loadImage(unSelectedIconName));
		      m_labelKey = name;
		      m_label = com.welvitix.ResourceManager.getResource(name);
		      ImageIcon imageIcon = IconUtil.loadImage(unSelectedIconName);
		      m_iconPressed = IconUtil.loadImage(selectedIconName);
		      m_icon = imageIcon;
		      if (imageIcon != null) {
		      	//Disabled icon is the gray of unselected icon.
		      	m_iconDisabled = IconsFactory.createGrayImage(imageIcon.getImage());
		      }
		      if (toolTip != null) {
		      	m_toolTip = com.welvitix.ResourceManager.getResource(toolTip);
		      	putValue(Action.SHORT_DESCRIPTION, m_toolTip);
		      }
	}
	
	public CACheAction(String labelKey, String toolTipKey, char acceleratorKey){
		super(com.welvitix.ResourceManager.getResource(labelKey));
		m_labelKey = labelKey;
		m_label = com.welvitix.ResourceManager.getResource(labelKey);
		m_toolTip = com.welvitix.ResourceManager.getResource(toolTipKey);
		
		putValue(Action.SHORT_DESCRIPTION, m_toolTip);
		
		// Uses the platform menu shortcut modifier, e.g. Ctrl on Windows and Command on macOS, so
		// 'S' becomes Ctrl+S or Command+S. The key code of a letter is its upper-case character,
		// so 's' gives the same.
		putValue(Action.ACCELERATOR_KEY,
		         KeyStroke.getKeyStroke(Character.toUpperCase(acceleratorKey),
		                                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	}
	
	/**
	 * Unlike the four-argument icon constructor, this one resolves toolTip without a null check.
	 */
	public CACheAction(String name,
	                   String unSelectedIconName,
	                   String selectedIconName,
	                   String toolTip,
	                   char acceleratorKey) {
		super(com.welvitix.ResourceManager.getResource(name),
		      IconUtil.loadImage(unSelectedIconName));
		      m_labelKey = name;
		      m_label = com.welvitix.ResourceManager.getResource(name);
		      ImageIcon imageIcon = IconUtil.loadImage(unSelectedIconName);
		      m_iconPressed = IconUtil.loadImage(selectedIconName);
		      m_icon = imageIcon;
		      if (imageIcon != null) {
		      	//Disabled icon is the gray of unselected icon.
		      	m_iconDisabled = IconsFactory.createGrayImage(imageIcon.getImage());
		      }
		      m_toolTip = com.welvitix.ResourceManager.getResource(toolTip);
		      putValue(Action.SHORT_DESCRIPTION, m_toolTip);
		      // Follows the same accelerator rule as the three-argument key constructor.
		      putValue(Action.ACCELERATOR_KEY,
		               KeyStroke.getKeyStroke(Character.toUpperCase(acceleratorKey),
		                                      Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	}
	
	/**
	 * Uses the name as given with no lookup and sets no fields, so getLabel, getLabelKey,
	 * getToolTip and the icon getters return null.
	 */
	public CACheAction(String nameAfterResourceManagerTranslation, Icon unSelectedIcon){
		super(nameAfterResourceManagerTranslation, unSelectedIcon);
	}
	
	/**
	 * Sets only NAME, so getLabel and getLabelKey return null after this constructor.
	 */
	public CACheAction(String key) {
		super(com.welvitix.ResourceManager.getResource(key));
	}
	
	public String getLabelKey() {
		return m_labelKey;
	}
	
	public void setLabelKey(String key) {
		m_labelKey = key;
	}
	
	public String getLabel() {
		return m_label;
	}
	
	/**
	 * Writing NAME makes AbstractAction fire a property change, so buttons built from this action
	 * show the new text.
	 */
	public void setLabel(String label) {
		m_label = label;
		super.putValue(Action.NAME, m_label);
	}
	
	public Icon getSelectedIcon() {
		return m_iconPressed;
	}
	
	public void setSelectedIcon(Icon selectedIcon) {
		m_iconPressed = selectedIcon;
	}
	
	public Icon getUnSelectedIcon() {
		return m_icon;
	}
	
	public void setUnSelectedIcon(Icon unSelectedIcon) {
		m_icon = unSelectedIcon;
	}
	
	public Icon getDisabledIcon() {
		return m_iconDisabled;
	}
	
	public void setDisabledIcon(Icon iconDisabled) {
		m_iconDisabled = iconDisabled;
	}
	
	public String getToolTip() {
		return m_toolTip;
	}
	
	public void setToolTip(String toolTip) {
		m_toolTip = toolTip;
		super.putValue(Action.SHORT_DESCRIPTION, m_toolTip);
	}
	
	public boolean isDisableWhenLocked() {
		return disableWhenLocked;
	}
	
	public void setDisableWhenLocked(boolean disable) {
		disableWhenLocked = disable;
	}
	
	/**
	 * Explicitly nullify any references here that may keep the CACheAction
	 * from being garbage collected.
	 */
	public void destroy() {
		destroyCACheAction();
	}
	
	/**
	 * Getters return null afterwards, while NAME, SHORT_DESCRIPTION, SMALL_ICON and
	 * ACCELERATOR_KEY set through putValue stay in the action.
	 */
	public void destroyCACheAction() {
		m_icon = null;
		m_iconPressed = null;
		m_iconDisabled = null;
		m_label = null;
		m_labelKey = null;
		m_toolTip = null;
	}
	
}
