package de.dorrevia.mtext.data;

/**
 * An instance of a node of a data model, as a data provider of a document sees it.
 */
public interface Node {

    /**
     * @return the definition of the node, may be null
     */
    NodeDef getDef();

    /**
     * @return the key under which the node's value is stored as document metadata (its path)
     */
    String getMetadataKey();
}
