/*
 * Holds one expression found in a document, together with the object that owns it, the element
 * that object sits under, the path segments and the rebuilt expression text. A parser fills the
 * path list and the expression through the setters. Each subclass reads its owner's current
 * expression and uses prepareNewExpression to shorten references that start with a parent's
 * prefix. createUpdateExpressionOperation returns an Operation that writes the shortened text
 * back, or null when nothing would change.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;

import java.util.ArrayList;
import java.util.List;

public abstract class ExpressionInfo<T>
{
    private T mInfoObject;
    /**
     * Starts empty and mutable; the parser appends segments to it directly through getPathList.
     */
    private List<String> mPathList = new ArrayList<>();
    private String mExpression;
    private String mDataNodeDefNameThreshold;
    private String mAlias;
    protected ExpressionType mExpressionType;

    public ExpressionInfo(T infoObject, ExpressionType type)
    {
        mInfoObject = infoObject;
        mExpressionType = type;
        mExpression = "";
        mDataNodeDefNameThreshold = "";
        mAlias = "";
    }

    public T getInfoObject()
    {
        return mInfoObject;
    }

    public List<String> getPathList()
    {
        return mPathList;
    }

    public void setPathList(List<String> pathList)
    {
        mPathList = pathList;
    }

    public String getExpression()
    {
        return mExpression;
    }

    public void setExpression(String expression)
    {
        mExpression = expression;
    }

    /**
     * With start true the string is prepended, otherwise appended; for example "a.b" with "$" and
     * start true gives "$a.b".
     */
    public void addToExpression(String string, boolean start)
    {
        if (start)
            mExpression = string + mExpression;
        else
            mExpression = mExpression + string;
    }

    public void setDataNodeDefNameThreshold(String dataNodeDefName)
    {
        mDataNodeDefNameThreshold = dataNodeDefName;
    }

    public String getDataNodeDefNameThreshold()
    {
        return mDataNodeDefNameThreshold;
    }

    public String getAlias()
    {
        return mAlias;
    }

    public void setAlias(String alias)
    {
        mAlias = alias;
    }

    public ExpressionType getExpressionType()
    {
        return mExpressionType;
    }

    public abstract Element getElement();

    public abstract Operation createUpdateExpressionOperation(String parentExpression);

    /**
     * Keeps the parent up to and including its last dot and replaces each "$" + that prefix with
     * "$". For example, parent "a.b" and expression "$a.x + $a.y" give "$x + $y". A parent with no
     * dot leaves an empty prefix, so the expression is returned unchanged.
     */
    protected String prepareNewExpression(String parentExpression, String expression)
    {
        parentExpression = parentExpression.substring(0, parentExpression.lastIndexOf(".")
            + 1);
        if (parentExpression.length() > 0)
        {
            expression = expression.replace("$" + parentExpression, "$");
        }
        return expression;
    }
}
