package com.welvitix.procedure;

import com.welvitix.install.KnownEngines;

import java.util.ArrayList;

/**
 * This class is intended to specify what type of procedures'
 * descriptions should be displayed in the procedure selection window.
 * 
 */
public class ProcedureFilter
{
    public static final String HIDDEN_NAME = "hidden"; //$NON-NLS-1$
    private String singleCategoryName;
    private String singlePropertyName;
    private ArrayList<KnownEngines> allowedEngines;
    private boolean showHidden;

    /**
     * Sets up a filter so only a single category or property should be displayed,
     * as well as only know the engines whose procedures should be displayed.
     * 
     * @param singleCategoryName
     * @param singlePropertyName
     * @param allowedEngines
     */
    public ProcedureFilter(String singleCategoryName, String singlePropertyName,
            KnownEngines... allowedEngines)
    {
        // Hidden procedures are excluded by default.
        this(singleCategoryName, singlePropertyName, false, allowedEngines);
    }

    /**
     * Sets up a filter so only a single category or property should be displayed,
     * as well as only know the engines whose procedures should be displayed.
     * 
     * @param singleCategoryName
     * @param singlePropertyName
     * @param showHidden
     * @param allowedEngines
     */
    public ProcedureFilter(String singleCategoryName, String singlePropertyName,
            boolean showHidden, KnownEngines... allowedEngines)
    {
        this.singleCategoryName = singleCategoryName;
        this.singlePropertyName = singlePropertyName;
        this.showHidden = showHidden;
        // The varargs array is copied, so later changes to the caller's array do not affect the
        // filter. Passing no engines gives an empty list.
        this.allowedEngines = new ArrayList<KnownEngines>();
        for (KnownEngines allowedEngine : allowedEngines)
        {
            this.allowedEngines.add(allowedEngine);
        }
    }

    /**
     * Returns the name of category that is allowed to be displayed, or null if all
     * can be shown.
     * 
     * @return
     */
    public String getSingleCategoryName()
    {
        return singleCategoryName;
    }

    /**
     * Returns the name of property that is allowed to be displayed, or null if all
     * can be shown.
     * 
     * @return
     */
    public String getSinglePropertyName()
    {
        return singlePropertyName;
    }

    /**
     * Returns engines that are allowed to be displayed.
     * 
     * @return
     */
    public Iterable<KnownEngines> getAllowedEngines()
    {
        // Returns the internal list itself, not a copy.
        return allowedEngines;
    }

    /**
     * @return the showHidden
     */
    public boolean isShowHidden()
    {
        return showHidden;
    }
}
