/*
 * Reads contributions to the supported-file-types extension point and turns each into a
 * SupportedFileType. Each one is keyed by the resource type that its fileExtension attribute maps
 * to in WorkbenchResourceType.TYPE_BY_EXTENSION. The class supplies the extension point id, the
 * key and the element hooks for AbstractExtensionResolver.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.util.AbstractExtensionResolver;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class SupportedFileTypesResolver extends AbstractExtensionResolver<WorkbenchResourceType, SupportedFileType>
{
	public static final String EXTENSION_POINT_ID = "de.dorrevia.mtext.workbench.datamapping.supportedFileTypes";

	public static final String ATTRIBUTE_EXTENSION = "fileExtension";
	public static final String ATTRIBUTE_CLASS = "dataSourceFactory";

	@Override
	protected SupportedFileType createExtensionElement(IConfigurationElement configurationElement)
	{			
		String extension = configurationElement.getAttribute(ATTRIBUTE_EXTENSION);

		try
		{	
			// Instantiates the class named in the dataSourceFactory attribute; if that class is
			// not an IFileDataSourceFactory, the cast throws ClassCastException, which the catch
			// below does not handle.
			IFileDataSourceFactory factory = (IFileDataSourceFactory) configurationElement.createExecutableExtension(ATTRIBUTE_CLASS);
			return new SupportedFileType(getExtensionKey(configurationElement), extension, factory);
		}
		catch (CoreException e)
		{
			// A contribution whose factory cannot be created is logged and yields null instead of
			// aborting the whole resolution.
			CommonPlugin.logError(getClass(), "Unable to resolve file data source factory", e);
			return null;
		}
	}

	protected String getExtensionPointID()
	{
		return EXTENSION_POINT_ID;
	}

	@Override
	protected WorkbenchResourceType getExtensionKey(IConfigurationElement aConfigurationElement)
	{
		String extension = aConfigurationElement.getAttribute(ATTRIBUTE_EXTENSION);		
		// An extension missing from the map gives a null key.
		return WorkbenchResourceType.TYPE_BY_EXTENSION.get(extension);
	}
}
