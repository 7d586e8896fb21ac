/*
 * Plain tree object for a single data node; it adds nothing to the shared behavior and passes its
 * arguments to the base constructor.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;

public class DataNodeObject extends AbstractDataNodeObject<DataNode>
{
    public DataNodeObject(DataNode dataNode, DataInstance instance, AbstractDataNodeObject parent, boolean isAbsent)
    {
        super(dataNode, instance, parent, isAbsent);
    }
}
