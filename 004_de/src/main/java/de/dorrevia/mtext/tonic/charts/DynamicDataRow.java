/*
 * Defines a chart data row whose values are not stored but come from an expression script run
 * while the diagram renders. compute runs the script through ExpressionUtil, feeds the result into
 * a ValueListBuilder, and hands the finished static row (number, date or string) to the part
 * instance with setComputedValue. The builder picks the row type from the kinds of values it
 * collects. It uses the format set on this row when that format matches the type, otherwise the
 * output format of the first data node that has one. Like the static rows, the setters return new
 * instances.
 */
package de.dorrevia.mtext.tonic.charts;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.data.format.TextValueFormat;
import de.dorrevia.mtext.tonic.data.script.DataNode;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.dom.ScriptableData;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implementation of a data row, that is created by an expression script during diagram render execution phase
 */
public class DynamicDataRow extends AbstractDataRow implements ScriptableData<AbstractDataRow> {
    /** Expression script */
    private final Script mExpression;

    /**
     * May be null; the builder then takes labels and formats from the data nodes.
     */
    private AbstractValueFormat mFormat;

    /**
     * UNKNOWN until the first value arrives, NUMBERS or DATES while every value has that kind, and
     * MIXED once kinds differ or any other value appears; MIXED is never left again.
     */
    private static enum ValueTypes {
        UNKNOWN, MIXED, NUMBERS, DATES
    }


    public DynamicDataRow(Localizable name, Script expressionScript, AbstractValueFormat<?> format) {
        super(name);
        mExpression = expressionScript;
        mFormat = format;
    }

    public String getExpression() {
        // Returns null when no script object is set.
        return mExpression == null ? null : mExpression.getScript();
    }

    /**
     * Returns the expression script
     *
     * @return expression script
     */
    public Script getExpressionScript() {
        return mExpression;
    }

    @Override
    public boolean needsExecuteScript() {
        // Always true, because the values exist only after the script has run.
        return true;
    }

    @Override
    public void compute(ExpressionContext expressionContext, AbstractPartInstance instanceParent)
            throws AbstractExpressionExecutorException, UserLoadPendingException {
        // execute returns null for a missing or empty script, and that null is still stored as the
        // computed value.
        instanceParent.setComputedValue(this, execute(expressionContext, getExpression()));
    }

    /**
     * Collects values and their labels in step: each addValue call appends exactly one entry to
     * mResult and one to mLabels, so index i in both belongs to the same value.
     */
    private static class ValueListBuilder {
        /** List for the result values */
        private final ArrayList mResult = new ArrayList();
        /** Detected type of the result values */
        private ValueTypes mValueTypes = ValueTypes.UNKNOWN;
        /** Labels */
        private final List<String> mLabels = new ArrayList<>();

        private final AbstractValueFormat mFormat;

        private AbstractValueFormat mNodeFormat;

        /**
         * Language current when the builder is created; it is used for node labels and for
         * formatting numbers in a mixed row.
         */
        private final Language mLanguage = LanguageContext.get();

        ValueListBuilder( AbstractValueFormat format) {
            mFormat = format;
        }


        /**
         * A string held by a NUMBER or DATETIME node is first parsed with fromInputString; if
         * parsing gives null, the string is kept and the row ends up MIXED. Without a preset
         * format the label comes from the node's own formatting, otherwise from
         * AbstractStaticDataRow.formatValue with the preset format.
         */
        void addDataNode(de.dorrevia.mtext.tonic.data.DataNode valueNode) {
            Object value = valueNode.getValue();
            AbstractDataNodeDef definition = valueNode.getDefinition();
            if(value instanceof String) {
                // input string, treat it in special way depending on using a format for formatting
                DataType dataType = definition.getDataType();
                if (dataType == DataType.NUMBER || dataType == DataType.DATETIME) {
                    Object converted = valueNode.fromInputString((String) value);
                    if (converted != null) {
                        value = converted;
                    }
                }
            }
            if(mFormat == null) {
                addValue(value, valueNode.formatValue(mLanguage));
                // Only the first non-null output format is kept; later nodes cannot replace it.
                if(mNodeFormat == null) {
                    mNodeFormat = definition.getOutputFormatValue();
                }
            } else {
                addValue(valueNode, value);
            }
        }

        void addValue(de.dorrevia.mtext.tonic.data.DataNode node, Object value) {
            // node is null for plain values coming from execute; mResult.size() is the index the
            // new value is about to get.
            String label = AbstractStaticDataRow.formatValue(node, value, mFormat, mLanguage, mResult.size());
            addValue(value, label);
        }

        void addValue(Object value, String label) {
            // Example: adding 3, then 5, then a Date moves the state UNKNOWN to NUMBERS, stays at
            // NUMBERS, then becomes MIXED.
            if (value instanceof Number) {
                mResult.add((Number) value);
                if (mValueTypes == ValueTypes.UNKNOWN) {
                    mValueTypes = ValueTypes.NUMBERS;
                } else if (mValueTypes == ValueTypes.DATES) {
                    mValueTypes = ValueTypes.MIXED;
                }
            } else if (value instanceof Date) {
                mResult.add((Date) value);
                if (mValueTypes == ValueTypes.UNKNOWN) {
                    mValueTypes = ValueTypes.DATES;
                } else if (mValueTypes == ValueTypes.NUMBERS) {
                    mValueTypes = ValueTypes.MIXED;
                }
            } else {
                // Any other value, null included, forces MIXED; null is stored as an empty string,
                // so mResult only ever holds numbers, dates and strings.
                mValueTypes = ValueTypes.MIXED;
                mResult.add(value == null ? "" : value.toString());
            }
            // The label is appended even when it is null, to keep mLabels aligned with mResult.
            mLabels.add(label);
        }

        /**
         * An empty builder is still UNKNOWN and falls to the default branch, giving an empty
         * StringDataRow.
         */
        AbstractDataRow buildResult(Localizable name) {
            AbstractValueFormat presetFormat = mFormat;
            switch (mValueTypes) {
                case NUMBERS: {
                    Number[] resArray = new Number[mResult.size()];
                    for (int i = 0; i < mResult.size(); i++) {
                        resArray[i] = (Number) mResult.get(i);
                    }
                    // The preset format wins only if it is a NumberValueFormat; otherwise the node
                    // format is used if it is one, else null is passed.
                    NumberValueFormat numberFormat = null;
                    if (presetFormat instanceof NumberValueFormat) {
                        numberFormat = (NumberValueFormat) presetFormat;
                    } else if (mNodeFormat instanceof NumberValueFormat) {
                        numberFormat = (NumberValueFormat) mNodeFormat;
                    }
                    return new NumberDataRow(name, resArray, numberFormat, mLabels);
                }
                case DATES: {
                    Date[] resArray = new Date[mResult.size()];
                    for (int i = 0; i < mResult.size(); i++) {
                        resArray[i] = (Date) mResult.get(i);
                    }
                    DateValueFormat dateFormat = null;
                    if (presetFormat instanceof DateValueFormat) {
                        dateFormat = (DateValueFormat) presetFormat;
                    } else if (mNodeFormat instanceof DateValueFormat) {
                        dateFormat = (DateValueFormat) mNodeFormat;
                    }
                    return new DateDataRow(name, resArray, dateFormat, mLabels);
                }
                default: {
                    String[] resArray = new String[mResult.size()];
                    // In a mixed row, numbers are written with the language's default input number
                    // format, dates through Date.toString, and strings stay as they are; for
                    // example [3, "a"] becomes two strings.
                    NumberValueFormat inputFormat = NumberValueFormat.createInputDefault(mLanguage);
                    for (int i = 0; i < mResult.size(); i++) {
                        Object value = mResult.get(i);
                        if (value instanceof Number) {
                            value = inputFormat.format((Number) value, mLanguage);
                        }
                        resArray[i] = value.toString();
                    }
                    TextValueFormat textFormat = null;
                    if (presetFormat instanceof TextValueFormat) {
                        textFormat = (TextValueFormat) presetFormat;
                    } else if (mNodeFormat instanceof TextValueFormat) {
                        textFormat = (TextValueFormat) mNodeFormat;
                    }
                    return new StringDataRow(name, resArray, textFormat, mLabels);
                }
            }
        }
    }

    private AbstractDataRow execute(ExpressionContext expressionContext, String script)
            throws AbstractExpressionExecutorException, UserLoadPendingException {
        // A null or empty script yields no row at all.
        if (script == null || script.isEmpty()) {
            return null;
        }
        Object values = ExpressionUtil.execute( new Expression(script, Object.class), expressionContext);
        ValueListBuilder list = new ValueListBuilder(mFormat);
        // A single node result stands for a repeated field. The loop climbs to the nearest
        // multiple ancestor, recording the names on the way, then reads that path below every
        // sibling with the same definition. Example: for node order/item/price with item multiple,
        // path is [price] and each item's price is added.
        if (values instanceof DataNode) {
            de.dorrevia.mtext.tonic.data.DataNode node = ((DataNode) values).getNode();
            de.dorrevia.mtext.tonic.data.DataNode loop = node;
            ArrayList<String> path = new ArrayList<>();
            // walk up to the nearest multiple node, remembering the path back down
            while (!loop.getDefinition().isMultiple()) {
                path.add(0, loop.getName());
                loop = loop.getParentNode();
                // No multiple ancestor was found, so the loop falls back to the node itself with
                // an empty path and iterates its siblings of the same definition.
                if (loop == null) {
                    loop = node;
                    path.clear();
                    break;
                }
            }
            DataNodeParent loopParent = loop.getParent();
            for (de.dorrevia.mtext.tonic.data.DataNode n : loopParent.getChildrenByDef(loop.getDefinition())) {
                de.dorrevia.mtext.tonic.data.DataNode valueNode;
                if (path.size() > 0) {
                    valueNode = n.getChildByPath(path);
                } else {
                    valueNode = n;
                }
                list.addDataNode(valueNode);
            }
        } else if (values instanceof Iterable) {
            for (Object o : (Iterable) values) {
                if(o instanceof de.dorrevia.mtext.tonic.data.DataNode) {
                   list.addDataNode((de.dorrevia.mtext.tonic.data.DataNode)o);
                } else {
                    list.addValue(null, o);
                }
            }
        } else if (values instanceof Object[]) {
            for (Object o : (Object[]) values) {
                if(o instanceof de.dorrevia.mtext.tonic.data.DataNode) {
                    list.addDataNode((de.dorrevia.mtext.tonic.data.DataNode)o);
                } else {
                    list.addValue(null, o);
                }
            }
        }
        // The built row carries this row's name, not a name from the script.
        return list.buildResult(getName());
    }

    /**
     * Returns the value format used for this data row
     * @return value format
     */
    public AbstractValueFormat getFormat() {
        return mFormat;
    }


    public AbstractDataRow setName(Localizable name) {
        return new DynamicDataRow(name, mExpression, mFormat);
    }

    /**
     * Returns a copy of this object with modified expression script
     * @param value new expression
     * @return DynamicDataRow
     */
    public DynamicDataRow setExpression(String value) {
        // The string is wrapped with Script.fromString; name and format stay unchanged.
        return new DynamicDataRow(getName(), Script.fromString(value), mFormat);
    }

    /**
     * Creates a copy of this object and applies the new format
     * @param format format
     * @return copy
     */
    public AbstractDataRow setFormat(AbstractValueFormat format) {
        return new DynamicDataRow(getName(), mExpression, format);
    }


    @Override
    public AbstractDataRow clone() {
        Localizable name = getName() == null ? null : new Localizable(getName().getValue(), getName().getTranslations());
        Script sourceExpression = getExpressionScript();
        // An empty script is replaced by null; the format object is passed over as is, while the
        // static rows clone theirs.
        Script expression = sourceExpression == null || sourceExpression.isEmpty() ? null : new Script(sourceExpression);
        return new DynamicDataRow( name, expression, getFormat() );
    }

}
