package de.dorrevia.mtext.workbench.common;

import de.dorrevia.mtext.format.datamapping.DataModelNode;

import org.eclipse.core.resources.IProject;

public interface IDataModelResolver {
    /**
     * Checks whether the node with the given name is defined in the referenced data model.
     * 
     * @param project
     * @param modelName
     * @param nodeName
     * @param condition
     * 
     * @return <code>true</code> if the node is defined in the model, otherwise <code>false</code>.
     */
    boolean isDataModelNodeDefined(IProject project, String modelName, String nodeName, boolean condition);

    /**
     * Takes the same project, model and node arguments as the other lookups, plus a node type and
     * a declared type to check against each other.
     */
    boolean isCompatible(IProject project, String modelName, String nodeName, String nodeType, String declType);

    /**
     * Loads the node with the given name from the model referenced by the modelName specification.
     * 
     * @param project
     * @param modelName
     * @param nodeName
     * 
     * @return The data model node found for the name.
     */
    DataModelNode getDataModelNode(IProject project, String modelName, String nodeName);

}
