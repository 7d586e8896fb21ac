package de.dorrevia.mtext.documentprocessor.mfd.outputmarking;

import de.dorrevia.moms.documentprocessor.operation.outputmarking.OutputMarkingOperation;

import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A serializable wrapper for the output marking.
 */
public class OutputMarkingObj implements XMLizable
{
    /**
     * The output marking operation.
     */
    private final OutputMarkingOperation mOperation;

    /**
     * Creates a new instance.
     *
     * @param operation the operation
     */
    public OutputMarkingObj(final OutputMarkingOperation operation)
    {
        mOperation = operation;
    }

    /** {@inheritDoc}. */
    @Override
    public void toSAX(final ContentHandler handler) throws SAXException
    {
        // The XML written here is read back by OutputMarkingContentHandler, so both must change
        // together.
        new OutputMarkingSerializer().serialize(this, handler);
    }

    OutputMarkingOperation getOperation()
    {
        return mOperation;
    }
}
