package de.dorrevia.mtext.format.datamapping;

/**
 * Interface for objects that contain a reference to a {@link DataModelNode}.
 */
public interface IDataModelNodeHolder {
    /**
     * Returns the {@link DataModelNode} this instance refers to.
     * 
     * @return
     */
    public DataModelNode getNode();
}
