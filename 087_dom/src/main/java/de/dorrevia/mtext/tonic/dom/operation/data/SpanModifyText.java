/*
 * Carries the data of a text change on a span: the new string value, plus the inverted flag and
 * the two tree positions held by the base class.
 */
package de.dorrevia.mtext.tonic.dom.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;

public class SpanModifyText extends AbstractOperationData
{
    private final String mValue;


    public SpanModifyText(boolean inverted, TreePosition originalTreePosition,
        TreePosition currentTreePosition, String value)
    {
        super(inverted, originalTreePosition, currentTreePosition);
        mValue = value;
    }


    public String getValue()
    {
        return mValue;
    }
}
