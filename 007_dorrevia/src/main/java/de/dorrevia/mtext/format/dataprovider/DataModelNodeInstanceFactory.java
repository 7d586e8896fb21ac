/*
 * Creates writable data providers, building DataModelNodeInstance trees from a root data-model
 * node when one is set and passing every other case to the generic factory it extends.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.GenericDataProvider;
import de.dorrevia.mtext.api.databinding.WritableDataProvider;
import de.dorrevia.mtext.api.databinding.WritableDataProviderFactory;
import de.dorrevia.mtext.format.datamapping.DataModelNode;

/**
 * Factory zum Erstellen von {@link DataModelNodeInstance} Objekten auf Basis einem gegebenen DataModelNode oder
 * anderen bereits existierenden Providern.
 */
public class DataModelNodeInstanceFactory extends GenericDataProvider.Factory implements WritableDataProviderFactory {

  public DataModelNodeInstanceFactory(DataModelNode rootNode) {
    this.mRootNode = rootNode;
  }

  public WritableDataProvider createDataProvider(String name, WritableDataProvider parent) {
    // A parentless request with a root node starts a new tree named after the request; with no
    // root node it falls through to the generic factory.
    if (parent == null && mRootNode != null) {
      DataModelNodeInstance result = new DataModelNodeInstance(mRootNode, null);
      result.setName(name);
      return result;
    } else if (parent instanceof DataModelNodeInstance) {
      // Children of a node instance are created by that instance itself.
      return ((DataModelNodeInstance) parent).createChild(name);
    } else
      return super.createDataProvider(name, parent);
  }

  protected DataModelNode mRootNode;

}
