package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.serialize.context.Context;

/**
 * Context that is responsible for a style collection loaded from resources. When loading a tree of style references,
 * the operation {@link #loadStarted()} will be invoked initially first. Subsequently, each style collection that
 * will be loaded will be reported via {@link #styleCollectionLoaded(StyleCollection, Resource, DocumentName)}.
 * After the loading operation has finished, {@link #loadFinished()} is invoked.  
 * 
 *
 */
public interface StyleCollectionLoadHandlerContext extends Context
{
	/**
	 * Invokes this operation when a style collection has been loaded.
	 * @param styleCollection The loaded style collection.
	 * @param resource The concrete resource (usually a file) that has been loaded, resulting in the style collection.
	 * @param documentName The resolved document name of the resource. 
	 */
	public void styleCollectionLoaded (StyleCollection styleCollection, Resource resource, DocumentName documentName);
	
	/**
	 * Notifies the context when a new (tree of) loading of style collections starts. This call may result in resolving
	 * parent style references within style collections.  
	 */
	public void loadStarted();
	
	/**
	 * Notifies the context when the loading operation has finished.
	 * 
	 */
	public void loadFinished();
}
