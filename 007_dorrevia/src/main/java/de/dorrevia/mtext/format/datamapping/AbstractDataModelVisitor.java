package de.dorrevia.mtext.format.datamapping;

/**
 * Implements the visitor interface with empty methods.
 * Allows to override only those methods actually required.
 *
 */
public class AbstractDataModelVisitor implements IDataModelVisitor {
    /**
     * Accepts every node by default. Subclasses override only what they need.
     */
    public boolean startVisit(DataModelNode node) {
        return true;
    }

    public void endVisit(DataModelNode node) {
        // NOP
    }

}
