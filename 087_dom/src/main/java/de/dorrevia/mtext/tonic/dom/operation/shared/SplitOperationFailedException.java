/*
 * Signals that a split operation failed. Besides the message passed on to
 * OperationFailedException, it carries the element concerned, which getElement returns.
 */
package de.dorrevia.mtext.tonic.dom.operation.shared;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;

public class SplitOperationFailedException extends OperationFailedException
{
    private static final long serialVersionUID = -4929499093866472433L;

    private final AbstractElement mElement;


    public SplitOperationFailedException(String message, AbstractElement element)
    {
        super(message);
        mElement = element;
    }


    public AbstractElement getElement()
    {
        return mElement;
    }
}
