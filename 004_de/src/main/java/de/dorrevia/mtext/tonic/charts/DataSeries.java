/*
 * A named list of data rows that passes script work down to its rows. It needs a script whenever
 * any row does; compute and removeComputed loop over the rows. getComputed builds a fresh series
 * from each row's computed form instead of storing one of its own. The modifying methods leave
 * this series untouched and return a new series with its own row list that shares the row objects.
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

import java.util.ArrayList;

/**
 * A data series is a set of value sequences.
 */
public class DataSeries implements ScriptableData
{
    private final ArrayList<AbstractDataRow> mData = new ArrayList<>();
    private Localizable mName;

    public DataSeries(Localizable name, Iterable<AbstractDataRow> data)
    {
        mName = name;
        // A null iterable gives an empty series. The rows are copied into this series' own list,
        // so later changes to the source collection do not reach it.
        if (data != null)
        {
            for (AbstractDataRow row : data)
            {
                mData.add(row);
            }
        }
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
     * @return the data rows
     */
    public Iterable<AbstractDataRow> getData()
    {
        return mData;
    }

    public int getRowCount()
    {
        return mData.size();
    }

    public AbstractDataRow getRow(int index)
    {
        // Throws IndexOutOfBoundsException for an index outside zero to getRowCount minus one.
        return mData.get(index);
    }

    @Override
    public void prepareExecution()
    {

    }

    @Override
    public void compute(ExpressionContext expressionContext, AbstractPartInstance instanceParent)
            throws AbstractExpressionExecutorException, UserLoadPendingException
    {
        for (AbstractDataRow row : mData)
        {
            row.compute(expressionContext, instanceParent);
        }
    }

    @Override
    public boolean needsExecuteScript()
    {
        for (AbstractDataRow row : mData)
        {
            if (row.needsExecuteScript())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public ScriptableData getComputed(AbstractPartInstance instanceParent)
    {
        // Without any scripted row, the series itself serves as the computed form.
        if (!needsExecuteScript())
        {
            return this;
        }
        ArrayList<AbstractDataRow> result = new ArrayList<>();
        for (AbstractDataRow row : mData)
        {
            result.add(row.getComputed(instanceParent));
        }
        // A new series is built on every call; it is not cached in the part instance.
        return new DataSeries(mName, result);
    }

    @Override
    public void removeComputed(AbstractPartInstance instanceParent)
    {
        for (AbstractDataRow row : mData)
        {
            row.removeComputed(instanceParent);
        }
    }

    @Override
    public DataSeries clone()
    {
        Localizable localizable = new Localizable(mName.getValue(), mName.getTranslations());
        ArrayList<AbstractDataRow> data = new ArrayList<>();
        for (AbstractDataRow row : mData)
        {
            // Rows are deep-copied through their own clone, unlike the modifying methods below,
            // which share row objects.
            data.add(row.clone());
        }
        return new DataSeries(localizable, data);
    }

    public DataSeries setName(Localizable value)
    {
        return new DataSeries(value, mData);
    }

    public DataSeries addRows(AbstractDataRow... value)
    {
        DataSeries result = new DataSeries(mName, mData);
        if (value != null)
        {
            for (AbstractDataRow row : value)
            {
                result.mData.add(row);
            }
        }
        return result;
    }

    public DataSeries addRows(int index, AbstractDataRow... value)
    {
        DataSeries result = new DataSeries(mName, mData);
        if (value != null)
        {
            for (AbstractDataRow row : value)
            {
                // Every row goes in at the same index, so each insert pushes the rows inserted
                // before it to the right. The index must lie between zero and the current size.
                result.mData.add(index, row);
            }
        }
        return result;
    }

    public DataSeries setDataRow(int index, AbstractDataRow value)
    {
        DataSeries result = new DataSeries(mName, mData);
        // The index must refer to an existing row, otherwise ArrayList throws.
        result.mData.set(index, value);
        return result;
    }

    public DataSeries removeRow(int index)
    {
        DataSeries result = new DataSeries(mName, mData);
        // Removes by position, since the argument is an int, not a row.
        result.mData.remove(index);
        return result;
    }

    public int indexOf(AbstractDataRow row)
    {
        // Compares rows with equals and returns -1 when the row is absent.
        return mData.indexOf(row);
    }
}
