package com.welvitix;

import com.welvitix.chemicalsample.ChemicalSample;

import java.io.File;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

/**This is the interface to be used for plugging in users own file
 * adaptors.
 */
public abstract class FileAdaptorPlugin {

    private String m_description;
    private String m_extensions;    


    public String getFileDescription(){
        return m_description;
    }

    public String getExtensions(){
        return m_extensions;
    }

	/**
	 * init must run first; a null extension list makes accept throw NullPointerException from
	 * StringTokenizer.
	 */
	public FileFilter getFileFilter() {
		return new FileFilter() {

			public boolean accept(File f) {
            	// Directories always pass, so the chooser can still navigate.
            	if (f.isDirectory()) {
                	return true;
            	} else {
                	StringTokenizer tok = new StringTokenizer(m_extensions,",");
                	while (tok.hasMoreTokens()) {
                		// Suffix test per comma-separated entry, trimmed and ignoring case.
                		// Example: with "csf, mol", "A.MOL" matches.
                		if (f.getName().toLowerCase().endsWith(tok.nextToken().trim().toLowerCase())) {
                    		return true;
                		}
                	}
            	}

            	return false;
        	}

        	public String getDescription() {
            	return m_description;
        	}
		};

	}
	

    public void init(String description, String extensions){
        // Example: ("Sample files", "csf,mol") gives the description "Sample files (csf,mol)".
        m_description = description + " (" +extensions+ ")";
        m_extensions = extensions;
    }

    /**Open File and read all the molecules in a file */
    abstract public void openFile(File[] files);

    /**Read all the molecules in a file*/
    abstract public ChemicalSample[] readFile(File[] files);

}
