/*
 * Content-designer model object for a chart element: it reports ChartStyle as its style class and
 * supplies chart-specific property descriptors. Property ids that are PropertyGetter or
 * PropertySetter instances read from and write to the chart's parent element instead of the chart
 * itself. Every other id falls through to the ContentElementObject handling.
 */
package de.dorrevia.mtext.tonic.workbench.charts.model;

import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.charts.style.ChartStyle;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.workbench.charts.ChartsPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ContentElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfoFactory;

public class ChartObject extends ContentElementObject<Chart> {
   
   public ChartObject(final Chart element, final AbstractObject parent, final ContentDesigner editor) {
      super(element, parent, editor);
   }
   
   /** {@inheritDoc} */
   @Override
   public Class<? extends Style> getStyleClass() {
      return ChartStyle.class;
   }
   
   /** {@inheritDoc} */
   @Override
   protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
      // A fresh descriptor set is built on each call rather than cached.
      final ChartsPropertyDescriptorFactory.ChartsPropertyDescriptors uiPropertyDescriptorFactory = new ChartsPropertyDescriptorFactory.ChartsPropertyDescriptors();
      return uiPropertyDescriptorFactory.getPropertyDescriptors();
   }
   
   /** {@inheritDoc} */
   @Override
   public Object getPropertyValue(final Object propertyId) {
      // Getter ids are evaluated against the chart's parent element, which is cast to
      // AbstractElement.
      if (propertyId instanceof PropertyDescriptorInfoFactory.PropertyGetter) {
         return ((PropertyDescriptorInfoFactory.PropertyGetter) propertyId)
               .getPropertyValue((AbstractElement) mElement.getParent());
      }
      return super.getPropertyValue(propertyId);
   }
   
   /** {@inheritDoc} */
   @Override
   public void applyPropertyValue(final Object id, final Object value) {
      // Setter ids receive the parent model object's operation executor together with the chart's
      // parent element and apply the value through them.
      if (id instanceof PropertyDescriptorInfoFactory.PropertySetter) {
         ((PropertyDescriptorInfoFactory.PropertySetter) id).applyPropertyValue(getParent().getOperationExecutor(),
               (AbstractElement) mElement.getParent(), value);
      } else {
         super.applyPropertyValue(id, value);
      }
   }
}
