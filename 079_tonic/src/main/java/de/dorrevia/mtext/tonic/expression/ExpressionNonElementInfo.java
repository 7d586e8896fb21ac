/*
 * Expression info whose owner is not itself an element, paired with the element it sits under,
 * which getElement returns.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.element.Element;

public abstract class ExpressionNonElementInfo<T, E extends Element>
    extends ExpressionInfo<T>
{

    /**
     * Set once in the constructor; subclasses use it to address their update operation.
     */
    private E mParentElement;

    public ExpressionNonElementInfo(T element, ExpressionType expressionType,
        E parentElement)
    {
        super(element, expressionType);
        mParentElement = parentElement;
    }

    @Override
    public E getElement()
    {
        return mParentElement;
    }
}
