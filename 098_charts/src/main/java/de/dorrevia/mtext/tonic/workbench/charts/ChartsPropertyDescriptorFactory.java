/*
 * Supplies property-sheet entries for images whose inline data is a Chart. Each chart entry is a
 * ChartProperty subclass. ChartProperty unwraps the image's inline data and delegates to
 * chart-level accessors, and it does nothing (or yields null) when the data is not a Chart. Writes
 * go through chart setters that return an Operation, which the given OperationExecutor runs.
 * getPropertyDescriptorInfos puts the generic image entries first, then appends the chart entries
 * whose property object is not already present.
 */
package de.dorrevia.mtext.tonic.workbench.charts;

import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.charts.ChartType;
import de.dorrevia.mtext.tonic.charts.DataSeries;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.ForeignNamespaceObject;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.workbench.common.properties.EnumComboBoxPropertyDescriptor;
import de.dorrevia.mtext.tonic.workbench.common.properties.LocalizablePropertyDescriptor;
import de.dorrevia.mtext.tonic.workbench.common.properties.UnitValueTonicPropertyDescriptor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.OperationExecutor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfoFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.ArrayList;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class ChartsPropertyDescriptorFactory implements PropertyDescriptorInfoFactory<AbstractImage>
{
  /**
   * Exposes the chart's width. It is edited with the unit-value descriptor, as is the height.
   */
  private static class WidthProperty extends ChartProperty<UnitValue>
  {
    public WidthProperty(String name)
    {
      super(name, UnitValue.class);
    }

    @Override
    protected UnitValue getPropertyValue(Chart chart)
    {
      return chart.getWidth();
    }

    @Override
    protected Operation setPropertyValue(Chart chart, UnitValue value)
    {
      return chart.setWidth(value);
    }

    @Override
    public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName)
    {
      return new UnitValueTonicPropertyDescriptor(id, displayName, true);
    }
  }
  
  private static class NameProperty extends ChartProperty<Localizable>
  {
    public NameProperty(String name)
    {
      super(name, Localizable.class);
    }

    @Override
    protected Localizable getPropertyValue(Chart chart)
    {
      return chart.getName();
    }

    @Override
    protected Operation setPropertyValue(Chart chart, Localizable value)
    {
      return chart.setName(value);
    }

    @Override
    public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName)
    {
      // The model must be an AbstractObject, because its project is handed to the localizable
      // descriptor. Any other model type throws ClassCastException.
      return new LocalizablePropertyDescriptor(id, displayName, ((AbstractObject) model).getProject(), -1);
    }
  }
  
  private static class HeightProperty extends ChartProperty<UnitValue>
  {
    public HeightProperty(String name)
    {
      super(name, UnitValue.class);
    }

    @Override
    protected UnitValue getPropertyValue(Chart chart)
    {
      return chart.getHeight();
    }

    @Override
    protected Operation setPropertyValue(Chart chart, UnitValue value)
    {
      return chart.setHeight(value);
    }

    @Override
    public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName)
    {
      return new UnitValueTonicPropertyDescriptor(id, displayName, true);
    }
  }
  
  private static class ChartTypeProperty extends ChartProperty<ChartType>
  {
    public ChartTypeProperty(String name)
    {
      super(name, ChartType.class);
    }

    @Override
    protected ChartType getPropertyValue(Chart chart)
    {
      return chart.getChartType();
    }

    @Override
    protected Operation setPropertyValue(Chart chart, ChartType value)
    {
      return chart.setChartType(value);
    }

    @Override
    public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName)
    {
      // Labels are built in ChartType.values() order, so label i pairs with constant i in the
      // combo, as on the wizard's main page.
      ArrayList<String> entries = new ArrayList<String>();
      
      for (ChartType ct : ChartType.values())
      {
        entries.add(Messages.getString("ChartTypeProperty." + ct.toString()));
      }
      
      return new EnumComboBoxPropertyDescriptor(id, displayName, ChartType.class, ChartType.values(), entries.toArray(new String[entries.size()]), false);
    }
  }
  
  /**
   * The base for every chart entry. One object is at once the property key, the getter, the setter
   * and the descriptor factory, which is why add passes the same instance in several roles.
   */
  private static abstract class ChartProperty<T> extends Property<T> implements PropertyGetter<AbstractImage>, PropertySetter<AbstractImage>, IPropertyDescriptorFactory
  {
    public ChartProperty(String name, Class<T> type)
    {
      super(name, type);
    }

    @Override
    public void applyPropertyValue(OperationExecutor operationExecutor, AbstractImage element, Object value)
    {
      ForeignNamespaceObject inlineImageData = element.getInlineImageData();
      
      // When the image has no inline data, or its data is not a Chart, the write is dropped and no
      // operation is executed.
      if (inlineImageData != null && inlineImageData.getValue() instanceof Chart)
      {
        // The cast to T is unchecked, so a value of the wrong type only fails later, inside the
        // subclass setter.
        operationExecutor.executeOperation(setPropertyValue((Chart) inlineImageData.getValue(), (T) value));
      }
    }

    @Override
    public Object getPropertyValue(AbstractImage element)
    {
      ForeignNamespaceObject inlineImageData = element.getInlineImageData();
      
      if (inlineImageData != null && inlineImageData.getValue() instanceof Chart)
      {
        return getPropertyValue((Chart) inlineImageData.getValue());
      }
      
      // Images without chart data show an empty value.
      return null;
    }

    /**
     * Chart-level accessors implemented by each subclass. They overload the image-level methods
     * above by parameter type.
     */
    protected abstract T getPropertyValue(Chart chart);
    protected abstract Operation setPropertyValue(Chart chart, T value);
  }

  /**
   * Reads the data series together with the owning element and chart type, so the data editor has
   * the context it needs to show them.
   */
  private static class ChartDataSeriesProperty extends ChartProperty<ChartDataDialogValue>
  {
    public ChartDataSeriesProperty(String name)
    {
      super(name, ChartDataDialogValue.class);
    }

    @Override
    protected ChartDataDialogValue getPropertyValue(Chart chart)
    {
      // Copies the series into a fresh array. The DataSeries objects themselves are still shared
      // with the chart.
      ArrayList<DataSeries> result = new ArrayList<DataSeries>();
      for (DataSeries d : chart.getDataSeries())
        result.add(d);
      // The chart's parent must be a ContentElement, otherwise this cast throws.
      return new ChartDataDialogValue((ContentElement) chart.getParent(), chart.getChartType(), result.toArray(new DataSeries[result.size()]));
    }

    @Override
    protected Operation setPropertyValue(Chart chart, ChartDataDialogValue value)
    {
      // Only the series array is written back. The element and chart type carried in the value are
      // ignored on write.
      return chart.setDataSeries(value.getData());
    }

    @Override
    public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName)
    {
      AbstractObject object = (AbstractObject) model;
      return new DataSeriesPropertyDescriptor(id, displayName, object.getProject());
    }
  }
  
  /**
   * Registers five chart entries under one localized category, in the order added: name, type,
   * width, height, data series.
   */
  public static class ChartsPropertyDescriptors extends PropertyDescriptors.AbstractElementObjectPropertyDescriptors
  {
    public ChartsPropertyDescriptors()
    {
      String chartCategory = Messages.getString("ChartsPropertyDescriptorFactory.ChartCategory");

      add(chartCategory, new NameProperty(Messages.getString("ChartsPropertyDescriptorFactory.ChartNameProperty")));
      add(chartCategory, new ChartTypeProperty(Messages.getString("ChartsPropertyDescriptorFactory.ChartTypeProperty")));
      add(chartCategory, new WidthProperty(Messages.getString("ChartsPropertyDescriptorFactory.ChartWidthProperty")));
      add(chartCategory, new HeightProperty(Messages.getString("ChartsPropertyDescriptorFactory.ChartHeightProperty")));
      add(chartCategory, new ChartDataSeriesProperty(Messages.getString("ChartsPropertyDescriptorFactory.ChartDataSeriesProperty")));
    }
    
    private void add(String category, ChartProperty property)
    {
      // The property's own name becomes the display name, and the property object also serves as
      // getter, setter and descriptor factory.
      add(new PropertyDescriptorInfo(category, property, property.getName(), property));
    }
  }
  
  @Override
  public PropertyDescriptorInfo[] getPropertyDescriptorInfos(AbstractImage element)
  {
    PropertyDescriptors.ImagePropertyDescriptors imageProps = new PropertyDescriptors.ImagePropertyDescriptors(false, false, true);
    ChartsPropertyDescriptors chartProps = new ChartsPropertyDescriptors();
    
    PropertyDescriptorInfo[] image = imageProps.getPropertyDescriptors();
    PropertyDescriptorInfo[] chart = chartProps.getPropertyDescriptors();

    ArrayList<PropertyDescriptorInfo> result = new ArrayList<>();

    for (PropertyDescriptorInfo info : image)
    {
      result.add(info);
    }
  
    // chart properties already supplied by the image descriptors are skipped
    for (PropertyDescriptorInfo info : chart)
    {
      // The comparison is by reference, so a chart entry is dropped only when the list already
      // holds that exact property object. Because the list also grows with accepted chart entries,
      // a repeated chart property would be kept only once.
      if (!result.stream().anyMatch(f -> info.getProperty() == f.getProperty()))
        result.add(info);
    }

    // The resulting order is all image entries first, then the chart entries that were kept.
    return result.toArray(new PropertyDescriptorInfo[result.size()]);
  }
}
