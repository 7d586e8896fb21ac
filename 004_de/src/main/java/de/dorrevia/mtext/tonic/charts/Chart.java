/*
 * A chart element of an image holding data series, a chart type, a size, a name and a language,
 * built and copied through its Builder. During script execution, compute lets every series compute
 * its rows and then builds a separate Chart from the computed series, with the name reduced to one
 * language. It stores that chart in the part instance. getComputed returns the stored chart after
 * copying this chart's type, size and non-default style properties onto it. Edits are returned as
 * Operation objects: property setters reach the chart through the image's inline image data, and
 * SetDataRow swaps single rows for undo and redo.
 */
package de.dorrevia.mtext.tonic.charts;

import de.dorrevia.mtext.tonic.charts.style.ChartStyle;
import de.dorrevia.mtext.tonic.charts.style.propgroup.ChartProperties;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.LeafContentElement;
import de.dorrevia.mtext.tonic.dom.ScriptableData;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.annotations.MultiConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Chart extends LeafContentElement<AbstractImage, Chart, ChartStyle, Chart> implements ScriptableData<Chart>
{

    private final List<DataSeries> mDataSeries = new ArrayList<>();
    /**
     * Defaults are 12 cm wide and 6 cm high; the builder keeps them when it is given null.
     */
    private UnitValue mWidth = UnitValue.valueOf(12.0, UnitValue.Unit.CM);
    private UnitValue mHeight = UnitValue.valueOf(6.0, UnitValue.Unit.CM);
    private ChartType mChartType;
    private Localizable mName;
    private Language mLanguage;

    public static class Builder extends ContentElement.Builder<Chart, Chart.Builder, AbstractImage>
    {
        public Builder(AbstractImage parent)
        {
            super(parent);
        }

        @Override
        protected Chart createInstance()
        {
            return new Chart();
        }

        public Builder setWidth(UnitValue width)
        {
            // A null width is ignored, leaving the current or default width in place.
            if (width != null)
            {
                getBuiltInstance().mWidth = width;
            }
            return this;
        }

        public Builder setHeight(UnitValue height)
        {
            if (height != null)
            {
                getBuiltInstance().mHeight = height;
            }
            return this;
        }

        public Builder setChartType(ChartType value)
        {
            // Null is ignored, so a built chart keeps the XY type set by the constructor unless
            // another type is given.
            if (value != null)
            {
                getBuiltInstance().mChartType = value;
            }
            return this;
        }

        public Builder setDataSeries(Iterable<DataSeries> dataSeries)
        {
            // Series are appended to any already added rather than replacing them.
            for (DataSeries data : dataSeries)
            {
                getBuiltInstance().mDataSeries.add(data);
            }
            return this;
        }

        public Builder addDataSerie(DataSeries series)
        {
            getBuiltInstance().mDataSeries.add(series);
            return this;
        }

        public Builder setName(Localizable name)
        {
            getBuiltInstance().mName = name;
            return this;
        }

        public Builder setLanguage(Language value)
        {
            getBuiltInstance().mLanguage = value;
            return this;
        }

        /**
         * Does nothing, so building does not attach the chart to the parent.
         */
        @Override
        public void addToParent(Chart builtInstance)
        {
        }

        @Override
        public Builder copyFrom(Chart instanceToCopy)
        {
            setChartType(instanceToCopy.getChartType());
            // The width is rebuilt from its value and unit, so the copy does not share the
            // source's UnitValue object; the height below works the same way.
            setWidth(UnitValue.valueOf(instanceToCopy.getWidth().getValue(instanceToCopy.getWidth().getUnit()), instanceToCopy.getWidth().getUnit()));
            setHeight(UnitValue.valueOf(instanceToCopy.getHeight().getValue(instanceToCopy.getHeight().getUnit()), instanceToCopy.getHeight().getUnit()));
            // The name is copied with its translations; a null name stays null.
            setName(instanceToCopy.getName() == null ? null : new Localizable(instanceToCopy.getName().getValue(), instanceToCopy.getName().getTranslations()));
            setLanguage(instanceToCopy.getLanguage());
            // Clears first, so copying onto a builder that already has series does not mix the two
            // sets. Each series is deep-copied through its clone.
            getBuiltInstance().mDataSeries.clear();
            for (DataSeries dataSeries : instanceToCopy.getDataSeries())
            {
                getBuiltInstance().mDataSeries.add(dataSeries.clone());
            }
            // The style is cloned before the base class copy runs, so the source chart must have a
            // style here.
            setStyle(instanceToCopy.getStyle().clone());
            return super.copyFrom(instanceToCopy);
        }

    }

    public Chart()
    {
        super(null);
        // XY is the type a chart has until another one is set.
        mChartType = ChartType.XY;
    }

    /**
     * @return the dataSeries
     */
    public Iterable<DataSeries> getDataSeries()
    {
        return mDataSeries;
    }

    /**
     * @return the width
     */
    public UnitValue getWidth()
    {
        return mWidth;
    }

    /**
     * @return the height
     */
    public UnitValue getHeight()
    {
        return mHeight;
    }

    /**
     * @return the chartType
     */
    public ChartType getChartType()
    {
        return mChartType;
    }

    @Attribute
    @MultiConverter(LocalizableConverter.class)
    public Localizable getName()
    {
        return mName;
    }

    @Attribute
    public Language getLanguage()
    {
        return mLanguage;
    }

    @Override
    public void compute(ExpressionContext expressionContext, AbstractPartInstance instanceParent)
            throws AbstractExpressionExecutorException, UserLoadPendingException
    {
        // Every series computes first, so the getComputed calls below find the computed rows in
        // the part instance.
        for (DataSeries series : mDataSeries)
        {
            series.compute(expressionContext, instanceParent);
        }
        // The computed chart is built without a parent. Its type, size and style are brought up to
        // date again in getComputed.
        Builder b = new Builder(null);
        b.setWidth(mWidth).setHeight(mHeight);
        b.setChartType(mChartType);
        for (DataSeries series : mDataSeries)
        {
            b.addDataSerie((DataSeries) series.getComputed(instanceParent));
        }
        // The chart's own language wins, and LanguageContext is used only when none is set. The
        // computed chart records whichever language was chosen.
        Language language = getLanguage();
        if (language == null)
        {
            language = LanguageContext.get();
        }
        if (mName != null)
        {
            // Only the text for the chosen language is kept, without translations.
            b.setName(new Localizable(mName.getValue(language)));
        }
        b.setLanguage(language);
        Chart computed = b.build();

        instanceParent.setComputedValue(this, computed);
    }

    @Override
    public void prepareExecution()
    {

    }

    /**
     * The chart's own fields need no script, so only its series decide.
     */
    @Override
    public boolean needsExecuteScript()
    {
        for (DataSeries series : mDataSeries)
        {
            if (series.needsExecuteScript())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeComputed(AbstractPartInstance instanceParent)
    {
        // Removes the chart's computed value and then, through each series, those of all its rows.
        instanceParent.removeComputedValue(this);
        for (DataSeries series : mDataSeries)
        {
            series.removeComputed(instanceParent);
        }
    }

    @Override
    public Chart getComputed(AbstractPartInstance instanceParent)
    {
        // Type, size and style are copied from this chart on each call, so changes made after
        // compute still reach the computed chart without computing again.
        Chart mComputed = (Chart) instanceParent.getComputedValue(this);
        if (mComputed != null)
        {
            mComputed.mChartType = mChartType;
            mComputed.mWidth = mWidth;
            mComputed.mHeight = mHeight;

            ChartStyle style = getStyle();
            ChartStyle computedStyle = mComputed.getStyle();
            for (Property p : ChartProperties.ALL)
            {
                Object value = style.getProperty(p);

                // A property that is unset or at its default is removed from the computed chart's
                // local values; any other value is copied over. For example, a property explicitly
                // set to its default on this chart ends up with no local entry on the computed
                // chart.
                if (value == null || value.equals(p.getDefaultValue()))
                {
                    computedStyle.getLocalPropertyValues().remove(p);
                }
                else
                {
                    computedStyle.setProperty(p, value);
                }
            }
            return mComputed;
        }

        // With no stored computed chart, a chart that needs a script yields null, while a chart
        // without scripted rows serves as its own computed form.
        return needsExecuteScript() ? null : this;
    }

    @Override
    public ChartStyle getStyle()
    {
        return super.getStyle();
    }

    @Override
    public Undelete createUndelete()
    {
        return null;
    }

    @Override
    public Class<ChartStyle> getStyleType()
    {
        return ChartStyle.class;
    }

    @Override
    protected ChartStyle createEmptyStyle()
    {
        return ChartStyle.builder().setElement(this).build();
    }

    @Override
    public Builder getBuilder(AbstractImage parent)
    {
        return new Builder(parent);
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException
    {
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return currentResult;
    }

    public Operation setChartType(ChartType type)
    {
        // Each setter operation records the current value as the old one and is positioned at the
        // parent image. Its PropertySetter applies a value by fetching the chart from the image's
        // inline image data and assigning the field.
        return new AbstractElement.SetPropertyOperation<>(new TreePosition(getParent()), mChartType, type, new ChartTypeSetter());
    }

    public Operation setWidth(UnitValue value)
    {
        return new AbstractElement.SetPropertyOperation<>(new TreePosition(getParent()), mWidth, value, new ChartWidthSetter());
    }

    public Operation setHeight(UnitValue value)
    {
        return new AbstractElement.SetPropertyOperation<>(new TreePosition(getParent()), mHeight, value, new ChartHeightSetter());
    }

    public Operation setName(Localizable value)
    {
        // Unlike the type, width and height operations, the name and data series operations also
        // call setInstantiate(true).
        AbstractElement.SetPropertyOperation<AbstractImage, Localizable> result = new AbstractElement.SetPropertyOperation<>(new TreePosition(getParent()), mName, value, new ChartNameSetter());
        result.setInstantiate(true);
        return result;
    }

    public Operation setDataSeries(DataSeries[] value)
    {
        // The current series are captured as an array snapshot, so later changes to the list do
        // not alter the old value the operation holds.
        AbstractElement.SetPropertyOperation<AbstractImage, DataSeries[]> result = new AbstractElement.SetPropertyOperation<>(new TreePosition(getParent()), mDataSeries.toArray(new DataSeries[mDataSeries.size()]), value, new ChartDataSeriesSetter());
        result.setInstantiate(true);
        return result;
    }

    private static class ChartTypeSetter implements AbstractElement.PropertySetter<AbstractImage, ChartType>
    {
        @Override
        public void setProperty(AbstractImage element, ChartType value)
        {
            Chart chart = (Chart) element.getInlineImageData().getValue();
            chart.mChartType = value;
        }

        @Override
        public String getPropertyName()
        {
            return "ChartData.ChartType";
        }
    }

    private static class ChartWidthSetter implements AbstractElement.PropertySetter<AbstractImage, UnitValue>
    {
        @Override
        public void setProperty(AbstractImage element, UnitValue value)
        {
            Chart chart = (Chart) element.getInlineImageData().getValue();
            chart.mWidth = value;
        }

        @Override
        public String getPropertyName()
        {
            return "ChartData.Width";
        }
    }

    private static class ChartHeightSetter implements AbstractElement.PropertySetter<AbstractImage, UnitValue>
    {
        @Override
        public void setProperty(AbstractImage element, UnitValue value)
        {
            Chart chart = (Chart) element.getInlineImageData().getValue();
            chart.mHeight = value;
        }

        @Override
        public String getPropertyName()
        {
            return "ChartData.Height";
        }
    }

    private static class ChartNameSetter implements AbstractElement.PropertySetter<AbstractImage, Localizable>
    {
        @Override
        public void setProperty(AbstractImage element, Localizable value)
        {
            Chart chart = (Chart) element.getInlineImageData().getValue();
            chart.mName = value;
        }

        @Override
        public String getPropertyName()
        {
            return "ChartData.Name";
        }
    }

    private static class ChartDataSeriesSetter implements AbstractElement.PropertySetter<AbstractImage, DataSeries[]>
    {
        @Override
        public void setProperty(AbstractImage element, DataSeries[] value)
        {
            // The list is cleared and refilled with the given series in order; a null array leaves
            // the chart with no series.
            Chart chart = (Chart) element.getInlineImageData().getValue();
            chart.mDataSeries.clear();
            if (value != null)
            {
                for (DataSeries dataSeries : value)
                {
                    chart.mDataSeries.add(dataSeries);
                }
            }
        }

        @Override
        public String getPropertyName()
        {
            return "ChartData.ChartType";
        }
    }

    public Operation setDataRow(int dataSeriesI, int dataRowI, AbstractDataRow newRow)
    {
        // Unlike the property setters, this operation is positioned at the chart itself, not at
        // its parent.
        return new SetDataRow(false, new TreePosition(this), dataSeriesI, dataRowI, newRow);
    }

    /**
     * An inner class bound to the chart that created it. It edits that chart's series list
     * directly and does not use the element passed to doUndo or doRedo.
     */
    public class SetDataRow extends AbstractOperation
    {
        private int mDataSeriesI;
        private int mDataRowI;
        private AbstractDataRow mNewRow;
        private AbstractDataRow mOldRow;

        public SetDataRow(boolean inverted, TreePosition position, int dataSeriesI, int dataRowI, AbstractDataRow newRow)
        {
            super(inverted, position);
            mDataSeriesI = dataSeriesI;
            mDataRowI = dataRowI;
            mNewRow = newRow;
            // The row being replaced is captured when the operation is created, so both indexes
            // must be valid at that point, otherwise the list lookups throw.
            mOldRow = mDataSeries.get(mDataSeriesI).getRow(mDataRowI);
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException
        {
            // DataSeries.setDataRow returns a new series, so the result must be written back into
            // the list to take effect. Undo and redo differ only in which row they install.
            DataSeries dataSeries = mDataSeries.get(mDataSeriesI).setDataRow(mDataRowI, mOldRow);
            mDataSeries.set(mDataSeriesI, dataSeries);
            return null;
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException
        {
            DataSeries dataSeries = mDataSeries.get(mDataSeriesI).setDataRow(mDataRowI, mNewRow);
            mDataSeries.set(mDataSeriesI, dataSeries);
            return null;
        }
    }

    @Override
    protected Builder createCopyBuilder(AbstractImage parent)
    {
        return new Builder(parent);
    }

    public static Builder builder(Image parent)
    {
        return new Builder(parent);
    }
}
