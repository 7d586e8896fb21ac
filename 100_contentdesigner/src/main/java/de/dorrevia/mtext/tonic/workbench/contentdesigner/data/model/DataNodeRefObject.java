/*
 * Tree object whose node is typed as a DataNodeRef, so getDataNode returns the reference type
 * without a cast; all behavior comes from the base class.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model;

import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;

public class DataNodeRefObject extends AbstractDataNodeObject<DataNodeRef>
{
    public DataNodeRefObject(DataNodeRef dataNode, DataInstance instance, AbstractDataNodeObject parent,
        boolean isAbsent)
    {
        super(dataNode, instance, parent, isAbsent);
    }
}
