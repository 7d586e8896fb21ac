/*
 * Lets a model dialog fill a list box from a resource and resolve a variable name to its
 * data-model node instance.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.ui.ListBox;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;

public interface DataProviderResolver
{
	public void loadValues(ModelDialogSetupBuilder setup, ListBox listBox,
		IResourceProvider resource);
	
	public DataModelNodeInstance getProviderInstance(VariableName variableName);
}
