package de.dorrevia.mtext.api;

import de.dorrevia.mtext.api.databinding.DataModelNode;

import java.io.IOException;

/**
 * Representation of a data model that is used in model lines
 */
public interface DataModelResourceInformation extends ResourceInformation {

    /**
     * Loads the tree representation of the data model
     * @return Tree representation wwith root of this data model
     * @throws IOException
     */
    public DataModelNode loadDataModel() throws IOException;
}
