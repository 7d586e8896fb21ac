/*
 * Creates metadata instances during reading. A request without a parent yields a new root for the
 * model root, a request under a node instance asks that parent to create the named child, and the
 * generic factory handles everything else.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.GenericDataProvider;
import de.dorrevia.mtext.api.databinding.WritableDataProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNode;

/**
 * Factory for {@link MetadataNodeInstance} instances.
 */
public class MetadataNodeInstanceFactory extends DataModelNodeInstanceFactory {
	/**
	 * Constructs a new factory.
	 * 
	 * @param rootNode
	 *            the root node of the data model
	 */
   public MetadataNodeInstanceFactory(DataModelNode rootNode) {
	   super(rootNode);
   }
   @Override
	public WritableDataProvider createDataProvider(String name, WritableDataProvider parent) {
		if (parent == null && mRootNode != null) {
			return new MetadataNodeInstance(mRootNode, null);
		}		
		GenericDataProvider result = null;
		if (parent instanceof DataModelNodeInstance) {
			result =  ((DataModelNodeInstance) parent).createChild(name);
		}
		// Also reached when a null parent meets a null root model node, or when the parent cannot
		// create the named child.
		if (result == null) {
			return super.createDataProvider(name, parent);
		} else {
			return result;
		}
	}
}
