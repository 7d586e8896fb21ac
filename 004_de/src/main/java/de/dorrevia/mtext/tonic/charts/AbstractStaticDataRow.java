/*
 * A row holding a fixed array of values plus the text labels shown for them. When no labels are
 * given, the row needs a script. In that case compute formats every value into a label, using the
 * row's format or a subclass default for the current language. It stores a copy carrying those
 * labels as this row's computed value in the part instance, where the inherited getComputed finds
 * it. Rows with explicit labels are used as they are.
 */
package de.dorrevia.mtext.tonic.charts;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractStaticDataRow<T> extends AbstractDataRow
{
    private T[] mData;
    private AbstractValueFormat<T> mFormat;
    private List<String> mLabels;

    public AbstractStaticDataRow(Localizable name, T[] data, AbstractValueFormat<T> format, List<String> labels)
    {
        super(name);
        mData = data;
        mFormat = format;
        mLabels = labels;
    }

    public T[] getData()
    {
        return mData;
    }

    public int getLength()
    {
        // A null array counts as an empty row.
        return (mData == null ? 0 : mData.length);
    }

    /**
     * @return the format
     */
    public AbstractValueFormat<T> getFormat()
    {
        return mFormat;
    }

    public abstract AbstractStaticDataRow setFormat(AbstractValueFormat<T> format);

    /**
     * @return the set labels or null, if auto-generate
     */
    public List<String> getLabels()
    {
        return mLabels;
    }

    /**
     * @param labels the labels to set or null for auto-generate
     */
    public void setLabels(List<String> labels)
    {
        mLabels = labels;
    }

    /**
     * Produces the label for one value. A computed format runs its script with the value exposed
     * as $current, and a plain format formats for the given language. With no format, toString is
     * used and numbers lose trailing decimal zeros.
     */
    static String formatValue(DataNode node, Object value, AbstractValueFormat<?> format, Language language, int valueIndex)
    {
        String label;
        if (format != null)
        {
            if (format.isComputed())
            {
                ExpressionContext context = new ExpressionContext();
                if (node == null)
                {
                    // When no node is given, as from compute, a throwaway node named "node" wraps
                    // the value so the script can reach it through $current.
                    node = DataNode.builder(null).setName("node").setValue(value).build();
                }
                context.addScriptable("$current", node.getScriptable());
                // Mixes the value's position into the context hash, so the same value at two
                // indexes gives different hashes.
                context.setAdditionalHash(hasher -> hasher.addInt(valueIndex));
                label = ExpressionUtil.executeStringExpresion(format.getScript(), context);
            }
            else
            {
                label = format.format(value, language);
            }
        }
        else
        {
            label = value.toString();
            if (value instanceof Number)
            {
                // Remove all 0's and . on the right side (not for exponent notation)
                int period = label.lastIndexOf('.');
                if (period > -1 && label.indexOf('E') < 0)
                {
                    int end = label.length();
                    // The loop stops at the period, so digits before it are never stripped: "10.0"
                    // becomes "10", not "1".
                    while (end > period)
                    {
                        char c = label.charAt(end - 1);
                        if (c == '0' || c == '.')
                        {
                            end--;
                        }
                        else
                        {
                            break;
                        }
                    }
                    if (end < label.length())
                    {
                        label = label.substring(0, end);
                    }
                }

            }
        }
        return label;
    }

    /**
     * @return true, if execute script is necessary
     */
    @Override
    public boolean needsExecuteScript()
    {
        // Only missing labels make a script run necessary; an empty but non-null list counts as
        // set.
        if (mLabels == null)
        {
            return true;
        }
        return false;
    }

    @Override
    public void compute(ExpressionContext expressionContext, AbstractPartInstance instanceParent)
            throws AbstractExpressionExecutorException, UserLoadPendingException
    {
        super.compute(expressionContext, instanceParent);
        if (mLabels == null)
        {
            // The labels go on a copy, so this row keeps null labels and keeps reporting that it
            // needs a script.
            AbstractStaticDataRow<T> copy = createCopy();
            List<String> labels = new ArrayList<>();
            // With null data the copy gets an empty, non-null label list, so the copy itself no
            // longer needs a script.
            if (mData != null)
            {
                final Language language = LanguageContext.get();
                // The default format is created once per compute call, for the language read from
                // LanguageContext.
                final AbstractValueFormat<T> format = mFormat != null ? mFormat : createDefaultFormat(language);
                for (int i = 0; i < mData.length; i++)
                {
                    labels.add(formatValue(null, mData[i], format, language, i));
                }
            }
            copy.mLabels = labels;

            // Keyed by this row, which is the key the inherited getComputed looks up.
            instanceParent.setComputedValue(this, copy);
        }
    }

    protected abstract AbstractValueFormat<T> createDefaultFormat(Language language);

    protected abstract AbstractStaticDataRow<T> createCopy();
}
