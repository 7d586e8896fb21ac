package de.dorrevia.mtext.format.datamapping;

/**
 * Interface of an element visitor for the data model. 
 */
public interface IDataModelVisitor {
    /**
     * Starts the visit of data model node
     * 
     * @param modelNode
     *            the node to visit
     * @return {@link Boolean#TRUE} if the children nodes of the node should be visited.
     */
    public boolean startVisit(DataModelNode modelNode);

    /**
     * Ends the visit of data model node
     */
    public void endVisit(DataModelNode modelNode);
}
