package de.dorrevia.mtext.tonic.dom.operation;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.element.Element;

import java.util.List;

/**
 * Interface for operations in the editor, which modify the metadata at the moment.
 */
public interface IEditorMetadataModifyingOperation
{
	/**
	 * Initializes the store operation to revert the desired metadata when undo is performed.
	 */
	public void initMetadataValueOperationIfNeeded();
	
	/**
	 * Returns the list of all DataNodes that can change his metavalue when this operation is executed.
	 */
	public List<DataNode> getChangedDataNodes(Element dom);
	
	
	/**
	 * Returns the MetadataValueOperation that has to be executed as part of this operation, if the desired metadata has a value.
	 */
	public static DataNodeValueChangeOperation getMetadataOperation(Metadata metadata)
	{
		// Returns null if no MetadataProviderContext is available or if the context provides no
		// operation for this metadata. Callers must handle null.
		DataNodeValueChangeOperation result = null;
		// obtain metavalue operation via MetadataProviderContext
		MetadataProviderContext metadataProviderContext = MetadataProviderContext.get();
		if (metadataProviderContext != null)
			result = metadataProviderContext.provideMetadataValueOperation(metadata);
		return result;
	}
}
