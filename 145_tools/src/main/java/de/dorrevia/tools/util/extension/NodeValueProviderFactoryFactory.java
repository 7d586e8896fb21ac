/*
 * Maps an editor id from the node-editor extension point to the factory class named in that
 * editor's valueProviderFactoryClass attribute. The inherited singleton map caches one object per
 * id. Any id that resolves to nothing yields DEFAULT_FACTORY.
 */
package de.dorrevia.tools.util.extension;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProviderFactory;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProviderFactoryFactory;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.DefaultNodeValueProviderFactory;

/**
 * Eine Factory-Erzeuger für Editor-Registration.
 * 
 */
public class NodeValueProviderFactoryFactory extends AbstractExtensionSingletonObjectFactory<INodeValueProviderFactory> implements INodeValueProviderFactoryFactory {

	/** 
	 * The ID des Extension Points, der in plugin.xml angegeben werden muss, um einen Node-Editor zu registrieren.
	 */
	public static final String EXTENSION_POINT_ID = "de.dorrevia.tools.xml.config.ui.nodeEditors"; //$NON-NLS-1$

	private static final INodeValueProviderFactory DEFAULT_FACTORY = DefaultNodeValueProviderFactory.getInstance();
	
	private static NodeValueProviderFactoryFactory INSTANCE = new NodeValueProviderFactoryFactory(); 
	
	public static INodeValueProviderFactoryFactory getInstance() {
		return INSTANCE;
	}
	
	@Override
	protected String getExtensionPointID() {
		return EXTENSION_POINT_ID;
	}

	@Override
	public String getAttributeKeyName() {
		return "id";
	}
	
	@Override
	public String getAttributeClassName() {
		return "valueProviderFactoryClass";
	}
	
	
	/**
	 * A null id returns the default at once and never reaches the cache. Any other id goes through
	 * getObject, which may already fall back to getDefaultObject. The null check after it still
	 * guarantees a non-null result.
	 */
	@Override
	public INodeValueProviderFactory getFactory(String editorId) {
		INodeValueProviderFactory result;
		if (editorId == null) {
			result = DEFAULT_FACTORY;
		}
		else {
			result = getObject(editorId);
			if (result == null) {
				result = DEFAULT_FACTORY;
			}
		}
		
		return result;
	}
	
	/**
	 * The base internalGetObject uses this when resolveObject finds nothing. It then caches the
	 * class of DEFAULT_FACTORY for that id and returns this shared instance.
	 */
	@Override
	protected INodeValueProviderFactory getDefaultObject() {
		return DEFAULT_FACTORY;
	}

}
