/*
 * Resolves the details of a data model node for a validation failure. It loads the data model
 * named by a resource through the held MTextImpl, finds the node by a slash-separated path, and
 * wraps that node as the API's node type.
 */
package de.dorrevia.mtext.client;

import de.dorrevia.mtext.api.DataModelNodeValidationFailedException;
import de.dorrevia.mtext.api.databinding.DataModelNode;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeImpl;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;

public class DataModelNodeProviderImpl implements DataModelNodeValidationFailedException.DataModelNodeProvider {

    private MTextImpl mTextImpl;

    public DataModelNodeProviderImpl(MTextImpl mtext) {
        this.mTextImpl = mtext;
    }


    public DataModelNode getDataModelNode(String dataModelResource, String dataModelNodePath) {
        DataModel dataModel;
        try {
            dataModel = mTextImpl.loadDataModel(dataModelResource);
        } catch (ProviderException e) {
            // Both load failures are reported at level 4 and give a null result rather than
            // propagating, so callers must handle null.
            Debug.reportException("Failed to load details of a data model node validation exception, data model " +
                    dataModelResource, e, 4);
            return null;
        } catch (IOException e) {
            Debug.reportException("Failed to load details of a data model node validation exception, data model " +
                    dataModelResource, e, 4);
            return null;
        }
        
        // Path segments are split on '/', so a path such as "customer/address" is resolved step by
        // step below the model's root.
        de.dorrevia.mtext.format.datamapping.DataModelNode node =
                                    dataModel.findChildNode(dataModelNodePath, String.valueOf('/'), true);
        // A path that matches no node also gives null.
        return node == null? null : new DataModelNodeImpl(node);
    }

}
