/*
 * Collects default-language labels for translatable metadata values into an
 * InternationalLabelList. A recursive walk from the root holder adds one label for each top-level
 * metadata leaf that has an instance description and a non-empty default-language value. Each
 * label uses the helper's free translation resource key, and its text is the value formatted as
 * to-be-translated. After the walk, the inherited collection runs on the same list, so the
 * metadata labels come first.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.datamapping.MetadataNodeInstanceDescriptionHelper;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;
import de.dorrevia.mtext.workbench.datamapping.editors.metadata.MetadataValueResourceBundleHelper;

import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;

public class MetadataTranslationCollector extends DataModelTranslationCollector
{
	public MetadataTranslationCollector(final IDataModelNodeHolder rootNode)
	{
		super(rootNode);
	}
	
	/**
	 * Depth-first walk: tests the current holder, then recurses into each child that is a
	 * DataModelNodeInstance. Children of other DataProvider types are skipped along with their
	 * subtrees, and a holder that is not a DataModelNodeInstance ends the recursion there.
	 */
	private void getDefaultLabelListInternal(final IDataModelNodeHolder root, final InternationalLabelList list)
	{
		// Only top level metadata leaf nodes with an instance description provide a label
		if(root.getNode().isLeaf() && MetadataNodeInstanceDescriptionHelper.hasInstanceDescription(root)
				&& root instanceof MetadataNodeInstance && ((MetadataNodeInstance)root).isTopLevel())
		{
			final MetadataValueResourceBundleHelper metadataValueResourceBundleHelper = new MetadataValueResourceBundleHelper(root, null);
			final String defaultLanguageValue = metadataValueResourceBundleHelper.getDefaultLanguageValue();
			// Null or empty default values add no label, so values without text get no translation
			// entry.
			if(!StringUtilities.isEmpty(defaultLanguageValue))
			{
				list.add(new InternationalLabel(metadataValueResourceBundleHelper.getFreeTranslationResourceKey(), CommonPlugin.formatToBeTranslatedLabel(defaultLanguageValue)));
			}
		}
		
		if(root instanceof DataModelNodeInstance)
		{
			for(final Iterator<DataProvider> childIt = ((DataModelNodeInstance)root).iterator(); childIt.hasNext(); /**/)
			{
				final DataProvider child = childIt.next();
				if(child instanceof DataModelNodeInstance)
					getDefaultLabelListInternal((DataModelNodeInstance) child, list);
			}
		}		
	}	

	public void getDefaultLabelList(final InternationalLabelList list) throws CoreException
	{
		// Metadata labels are added before the base class adds its own, using the inherited root
		// holder.
		getDefaultLabelListInternal(mRoot, list);
		super.getDefaultLabelList(list);
	}	
}
