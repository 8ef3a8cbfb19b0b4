/*
 * Loads Swing icons from classpath resources under one fixed images folder, logging a missing
 * resource at error level unless told not to.
 */
package com.welvitix.images;

import java.net.URL;

import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A set of utility methods for dealing with Java Swing icons.
 */
public class IconUtil {
	  
	private static Logger log = LogManager.getLogger(IconUtil.class);

	private static final String IMAGES_PATH = "/com/welvitix/workspace/images/";
	
	public static ImageIcon loadImage(String imageName) {
		return loadImage(imageName, null);
	}
	public static ImageIcon loadImage(String imageName, String description) {
		return loadImage(imageName, description, true);
	}
	
	/**
	 * Returns null when imageName is null or the resource is absent; the two shorter overloads
	 * pass a null description and logError true.
	 */
	public static ImageIcon loadImage(String imageName, String description, boolean logError) {

		if (imageName == null) {
			return null;
		}

		ImageIcon theImage = null;

		String fullPath = IMAGES_PATH + imageName;
		URL url = IconUtil.class.getResource(fullPath);
		// A null description picks the ImageIcon constructor that sets none.
		if (url == null) {
			if (logError)
				log.error("Could not find image: " + fullPath);
		} else if (description != null) {
			theImage = new ImageIcon(url, description);
		} else {
			theImage = new ImageIcon(url);
		}
		return theImage;
	}
}
