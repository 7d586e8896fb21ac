/*
 * Translation change for metadata files: instead of a data model, it loads the file as a
 * MetadataNodeInstance and lets a MetadataTranslationCollector gather its default labels.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;
import de.dorrevia.mtext.workbench.common.util.MetadataLoader;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

class MetadataTranslationChange extends DataModelTranslationChange
{
	public MetadataTranslationChange(IFile metadata)
	{
		super(metadata);
	}

	@Override
	protected void getDefaultLabelList(InternationalLabelList list) throws ProviderException,
			IOException, CoreException
	{
		// Loads from the inherited mFile through the workbench resource provider. Loading failures
		// surface as ProviderException or IOException.
		MetadataNodeInstance loadMetadata =
				MetadataLoader.loadMetadata(mFile, CommonPlugin.getWorkbenchResourceProvider(),
						true, false, true);
		// The collector appends to the caller's list.
		new MetadataTranslationCollector(loadMetadata).getDefaultLabelList(list);
	}
}
