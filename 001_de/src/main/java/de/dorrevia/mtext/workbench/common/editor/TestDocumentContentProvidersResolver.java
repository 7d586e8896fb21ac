/*
 * Reads each contribution to the test document content extension point into a
 * TestDocumentContentProvider, keyed by its raw fileExtensions attribute.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.AbstractExtensionResolver;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class TestDocumentContentProvidersResolver
    extends AbstractExtensionResolver<String, TestDocumentContentProvider>
{
	public static final String EXTENSION_POINT_ID = "de.dorrevia.mtext.common.testDocumentContentProviders";
	
	public static final String ATTRIBUTE_EXTENSION = "fileExtensions";
	public static final String ATTRIBUTE_CLASS = "testDocumentContentFactory";
	
	@Override
	protected TestDocumentContentProvider createExtensionElement(IConfigurationElement configurationElement)
	{
		final String extensions = configurationElement.getAttribute(ATTRIBUTE_EXTENSION);
		TestDocumentContentFactory factory;
		try
		{
			// Instantiates the class named in the testDocumentContentFactory attribute; the cast
			// assumes it implements TestDocumentContentFactory.
			factory = (TestDocumentContentFactory) configurationElement.createExecutableExtension(ATTRIBUTE_CLASS);
		}
		catch (final CoreException e)
		{
			CommonPlugin.logError(getClass(), "Unable to resolve test document content provider", e);
			// A contribution whose factory cannot be created is logged and yields null instead of
			// a provider.
			return null;
		}
		return new TestDocumentContentProvider(extensions, factory);
	}
	
	@Override
	protected String getExtensionPointID()
	{
		return EXTENSION_POINT_ID;
	}
	
	@Override
	protected String getExtensionKey(IConfigurationElement aConfigurationElement)
	{
		// The key is the unsplit attribute text, so "xml,txt" and "txt,xml" are different keys.
		return aConfigurationElement.getAttribute(ATTRIBUTE_EXTENSION);
	}
}
