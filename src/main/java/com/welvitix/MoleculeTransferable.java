/*
 * Carries one molecule as both text and an image for clipboard or drag-and-drop transfer,
 * returning the text for the string flavor and the image for the image flavor.
 */
package com.welvitix;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * A Transferable to be used with a variety of components.
 */
public class MoleculeTransferable implements Transferable
{
	DataFlavor textFlavor;
	String m_text;
    
	DataFlavor jpegFlavor;
	Image m_image;

	public MoleculeTransferable(String text, Image image)
	{
		m_text = text;
		m_image = image;
	}

	public DataFlavor[] getTransferDataFlavors() 
	{
		// The flavor fields are assigned only here, each time the flavors are requested.
		textFlavor = DataFlavor.stringFlavor;
        jpegFlavor = DataFlavor.imageFlavor;

		return new DataFlavor[] {textFlavor, jpegFlavor};
	}

	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return (flavor.equals(DataFlavor.stringFlavor) || flavor.equals(DataFlavor.imageFlavor));
	}

	public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException
	{
		if(flavor.equals(DataFlavor.stringFlavor)){
			return m_text;
        }else if(flavor.equals(DataFlavor.imageFlavor)){
        	return m_image;
        }else{ 
			// Unknown flavors return null instead of throwing UnsupportedFlavorException.
			return null;
		}
	}
}
