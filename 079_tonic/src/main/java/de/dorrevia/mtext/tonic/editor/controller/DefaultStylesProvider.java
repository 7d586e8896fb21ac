/*
 * Supplies default style collections in one of two modes, chosen by the constructor: a fixed
 * iterable handed in, or styles read afresh from the controller's current document on each call.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;

/**
 * Default implementation that dynamically fetches the default styles from the document.
 * 
 */
public class DefaultStylesProvider 
{
	private Controller mController;
	
	private Iterable<StyleCollection> mOriginalDefaultStyles;
		
	public DefaultStylesProvider(Controller controller)
	{
		mController = controller;
	}
		
	public DefaultStylesProvider(Iterable<StyleCollection> originalDefaultStyles)
	{
		mOriginalDefaultStyles = originalDefaultStyles;
	}
		
	public Iterable<StyleCollection> getDefaultStyles()
	{
		// Without a controller, the stored iterable is returned as given, even if it is null.
		if (mController == null)
		{
			return mOriginalDefaultStyles;
		}
		
		// always fetch from document
		Document document = mController.getDocument();
		if (document != null)
		{
			return document.getRoot().getRootPart().getDefaultStyles();
		}
		
		// With a controller but no current document, callers get null.
		return null;
	}
}
