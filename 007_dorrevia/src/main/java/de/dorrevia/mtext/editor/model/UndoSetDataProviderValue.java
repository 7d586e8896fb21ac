/*
 * Reverts or replays a change to the value of a named data provider. Both directions go through
 * restoreValue with the old or the new string. The provider is looked up by node name on each
 * call, so whatever instance the document holds at that moment is the one changed. A null value
 * detaches a data-model node instead of writing to it.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.databinding.WritableDataProvider;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.util.debug.Debug;

public class UndoSetDataProviderValue
        extends AbstractUndoOperation {
    private final String mNodeName;
    private final String mOldValue;
    private final String mNewValue;

    public UndoSetDataProviderValue(boolean inverse, String nodeName, String oldValue, String newValue) {
        super(inverse);
        mNodeName = nodeName;
        mOldValue = oldValue;
        mNewValue = newValue;
    }

    /**
     * Does nothing unless the lookup yields a WritableDataProvider; a null lookup also fails the
     * instanceof test and is ignored.
     */
    private void restoreValue(Document document, String value) {
        DataProvider dataProvider = document.getDataProvider(mNodeName);
        if (dataProvider instanceof WritableDataProvider) {
            // The user-defined property is updated with null while the node is still attached, and
            // only then is the node removed from its parent. A writable provider that is not a
            // DataModelNodeInstance is left unchanged in this branch.
            if (value == null) {
                if (dataProvider instanceof DataModelNodeInstance) {
                    DataModelNodeInstance documentNode = (DataModelNodeInstance) dataProvider;
                    document.updateUserDefinedProperty(documentNode, documentNode.getNode(), value);
                    documentNode.getParent().remove(dataProvider);
                }
            } else {
                ((WritableDataProvider) dataProvider).setValue(value);
                if (dataProvider instanceof DataModelNodeInstance) {
                    DataModelNodeInstance documentNode = (DataModelNodeInstance) dataProvider;
                    // Computed values are cleared and rebuilt from the document's provider
                    // manager, resources and embedded objects, so values derived from this node
                    // reflect the new value before the property update runs.
                    documentNode.resetComputed();
                    try {
                        documentNode.computeAll(document.getDataProviderManager(), document.getResourceProvider(),
                            document.getEmbeddedObjects());
                    } catch (ScriptEvalException se) {
                        Debug.reportException("Exception in " + getClass().getSimpleName(), se);
                    }
                    document.updateUserDefinedProperty(documentNode, documentNode.getNode(), value);

                }
            }
        }
    }

    public void executeRedo(Document document) {
        restoreValue(document, mNewValue);
    }

    public void executeUndo(Document document) {
        restoreValue(document, mOldValue);
    }

    public int internalGetUndoGroup() {
        return 12;
    }

    public boolean isGroupForward() {
        return true;
    }

    String getNodeName() {
        return mNodeName;
    }
}
