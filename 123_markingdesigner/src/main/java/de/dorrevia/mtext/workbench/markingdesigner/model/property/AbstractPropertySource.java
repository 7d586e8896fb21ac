/*
 * Provides the shared IPropertySource plumbing for the property sources. Subclasses fill a table
 * of {id, category, descriptor} rows and implement get and set, while this class turns the table
 * into descriptors and reports every property as set, with reset doing nothing.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public abstract class AbstractPropertySource implements IPropertySource {

   /**
    * Each row holds the id, the category string and a PropertyDescriptor, in that order; row order
    * is the order in which descriptors reach the sheet.
    */
   protected List<Object[]> mPropertiesTable;
   protected MomsConfigurationHandler mHandler;

   public AbstractPropertySource(MomsConfigurationHandler handler) {
      mPropertiesTable = new ArrayList<Object[]>();
      mHandler = handler;
   }

   public Object getEditableValue() {
      return this;
   }

   /**
    * The category is applied to the descriptor on each call, so element 1 of a row decides the
    * grouping; element 2 must be a PropertyDescriptor or the cast fails.
    */
   public IPropertyDescriptor[] getPropertyDescriptors() {

      IPropertyDescriptor[] propertyDescriptors = new IPropertyDescriptor[mPropertiesTable.size()];
      PropertyDescriptor current;
      for (int i = 0; i < mPropertiesTable.size(); i++) {
         current = ((PropertyDescriptor) mPropertiesTable.get(i)[2]);
         propertyDescriptors[i] = current;
         current.setCategory((String) mPropertiesTable.get(i)[1]);
      }

      return propertyDescriptors;
   }

   public abstract Object getPropertyValue(Object id);

   public boolean isPropertySet(Object id) {
      return true;
   }

   public void resetPropertyValue(Object id) {}

   public abstract void setPropertyValue(Object id, Object value);

   /**
    * Case-insensitive linear search that returns the first match, or -1; for example "landscape"
    * in {"Both", "Landscape"} gives 1.
    */
   protected int valueToIndex(String value, String[] allValues) {

      for (int i = 0; i < allValues.length; i++) {
         if (allValues[i].equalsIgnoreCase(value)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * There is no bounds check, so the index must lie within allValues; a -1 from valueToIndex
    * cannot be passed back here.
    */
   protected String indexToValue(int index, String[] allValues) {
      return allValues[index];
   }

}
