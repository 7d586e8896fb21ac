package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.data.DataNode;

/**
 * This exception can be thrown by fields in the <code>validate</code> method to indicate that the current reference value
 * is not valid.
 */
public class FieldValidationException extends ElementException {

    private final DataNode mDataNode;

    public FieldValidationException(AbstractElement element, DataNode dataNode, String message) {
        super(element, message);
        mDataNode = dataNode;
        // Validation failures are marked non-fatal, and the rejected data node stays available
        // through getDataNode.
        setFatal(false);
    }

    public DataNode getDataNode() {
        return mDataNode;
    }
}
