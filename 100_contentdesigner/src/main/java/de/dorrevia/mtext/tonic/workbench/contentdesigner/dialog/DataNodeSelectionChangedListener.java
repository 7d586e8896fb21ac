/*
 * Callback that hands a newly chosen or resolved data node to a listener.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog;

import de.dorrevia.mtext.tonic.data.DataNode;

public interface DataNodeSelectionChangedListener 
{
    public void dataNodeChanged(DataNode dataNode);
}
