/*
 * Base for one named row of chart data that takes part in script computation. By default a row
 * needs no script, so compute and prepareExecution do nothing and getComputed hands back the row
 * itself. Subclasses that report needing a script store a computed copy in the part instance, and
 * getComputed looks that copy up.
 */
package de.dorrevia.mtext.tonic.charts;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.ScriptableData;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.annotations.MultiConverter;

public abstract class AbstractDataRow implements ScriptableData<AbstractDataRow>
{
    private final Localizable mName;

    public AbstractDataRow(Localizable name)
    {
        super();
        mName = name;
    }


    /**
     * @return the name
     */
    @Attribute
    @MultiConverter(LocalizableConverter.class)
    public Localizable getName()
    {
        return mName;
    }

    /**
     * @return true, if execute script is needed
     */
    @Override
    public boolean needsExecuteScript()
    {
        return false;
    }

    @Override
    public void compute(ExpressionContext expressionContext, AbstractPartInstance instanceParent)
            throws AbstractExpressionExecutorException, UserLoadPendingException
    {
        // No script necessary
    }

    @Override
    public void prepareExecution()
    {
        // No script necessary
    }

    @Override
    public AbstractDataRow getComputed(AbstractPartInstance instanceParent)
    {
        // The stored value is consulted only when this row reports needing a script. The cast
        // assumes that whatever compute stored under this row as key is itself a row.
        return needsExecuteScript() ? (AbstractDataRow)instanceParent.getComputedValue(this) : this;
    }

    @Override
    public void removeComputed(AbstractPartInstance instanceParent)
    {
        // Removes unconditionally, even for rows that never stored a computed value.
        instanceParent.removeComputedValue(this);
    }

    @Override
    public abstract AbstractDataRow clone();

    public abstract AbstractDataRow setName(Localizable value);
}
