package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;

import org.w3c.dom.Element;

/**
 * Listener that allows to monitor the loading of datamodel elements from
 * the w3c model.
 */
public interface IDatamodelLoaderListener {
    /**
     * Is called with the w3 model element and the datamodel node that
     * resulted from it.
     * 
     * @param element
     * @param node
     * @param resourceProvider
     */
    public void elementProcessed(Element element, DataModelNode node, IResourceProvider resourceProvider);

    /**
     * Is called with the instance that wraps the root node.
     * 
     * @param root
     */
    public void setModelInstanceRoot(DataModelNodeInstance root);
}
