package com.welvitix;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**This interface describes the needed methods for plugins to CAChe.
 */
public interface CAChePlugin {

    /**
     * Returns the key this plugin is identified by.
     */
    public abstract String getKey();
    public abstract String getLabelText();
    /**
     * Receives the host component; the interface fixes no call order with doAction.
     */
    public abstract void init(Component comp);
    public abstract void doAction(ActionEvent evt);
    
}
