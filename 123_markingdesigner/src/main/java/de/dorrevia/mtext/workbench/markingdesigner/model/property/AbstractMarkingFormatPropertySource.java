/*
 * Adds two rows to the inherited property table for a marking format: its test input data and the
 * marking it belongs to. Reads and writes for these two ids go through the designer object's
 * marking wrapper, and every other id falls through to the superclass. Setting the marking moves
 * the format wrapper to the chosen marking, then rebuilds the whole model later on the UI thread
 * so the property view reflects the new parent. Landscape and portrait locations come straight
 * from the wrapped MarkingFormat, or are null when there is none.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import de.dorrevia.moms.configuration.extension.stack.marking.model.MarkingFormat;
import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractMarkingDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingFormatWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.TestValue;

import org.eclipse.swt.widgets.Display;

public abstract class AbstractMarkingFormatPropertySource extends DesignerObjectPropertySource {

   protected static final String PROPERTY_INPUT = "input";
   protected static final String CATEGORY_TEST_INPUT = "test input";

   protected static final String PROPERTY_MARKING = "marking";
   protected static final String CATEGORY_CONTEXT = Messages.getString("MarkingFormatPropertySource.Context");

   public AbstractMarkingFormatPropertySource(MomsConfigurationHandler handler, AbstractMarkingDesignerObject model) {
      super(handler, model);

      // Without a model no rows are added here, so the sheet shows only the rows the superclass
      // registered.
      if (mModel != null) {
         mPropertiesTable.add(new Object[] {
               PROPERTY_INPUT,
               CATEGORY_TEST_INPUT,
               new TestValuePropertyDescriptor(mHandler, PROPERTY_INPUT,
                     Messages.getString("MarkingFormatPropertySource.InputData"))
         });

         mPropertiesTable.add(new Object[] {
               PROPERTY_MARKING,
               CATEGORY_CONTEXT,
               new MarkingPropertyDescriptor(mHandler, PROPERTY_MARKING,
                     Messages.getString("MarkingFormatPropertySource.Marking"))
         });
      }

   }

   public Object getPropertyValue(Object id) {

      MarkingFormatWrapper markingFormatWrapper = getMarkingDesignerObject().getMarkingFormatWrapper();

      // With no format wrapper, both ids fall back to the superclass instead of reading the
      // marking wrapper.
      if (markingFormatWrapper != null) {

         if (id.equals(PROPERTY_INPUT)) {
            return getMarkingDesignerObject().getMarkingWrapper().getTestValue();
         }
         else if (id.equals(PROPERTY_MARKING)) {
            // The value is the marking wrapper's property source; setPropertyValue expects a
            // MarkingPropertySource back for this id and ignores any other type.
            return getMarkingDesignerObject().getMarkingWrapper().getPropertySource();
         }

      }

      return super.getPropertyValue(id);
   }

   public void setPropertyValue(Object id, Object value) {

      MarkingFormatWrapper markingFormatWrapper = getMarkingDesignerObject().getMarkingFormatWrapper();

      // Edits are dropped entirely, including the superclass call, unless both the wrapper and its
      // MarkingFormat exist.
      if (markingFormatWrapper != null && markingFormatWrapper.getMarkingFormat() != null) {

         MarkingFormat markingFormat = markingFormatWrapper.getMarkingFormat();

         if (id.equals(PROPERTY_INPUT)) {
            getMarkingDesignerObject().setTestValue((TestValue) value);
         }
         else if (id.equals(PROPERTY_MARKING) && value instanceof MarkingPropertySource) {

            MarkingWrapper markingWrapper = ((MarkingPropertySource) value).getMarkingWrapper();

            // Choosing the marking the format already belongs to changes nothing here; only a
            // different marking triggers the move.
            if (!markingWrapper.getMarking().getMarkingFormats().contains(markingFormat)) {

               // we have to move the marking format wrapper from its old marking to the
               // new one
               markingWrapper.createMarkingFormatWrapper(markingFormat);
               // The new wrapper is created in the target first, while the old one is still
               // reachable through getParent for removal.
               markingFormatWrapper.getParent().removeMarkingFormatWrapper(markingFormatWrapper);

               // reattach the wrapper to the model to update the whole property view
               Display.getCurrent().asyncExec(new Runnable() {
                  @Override
                  public void run() {
                     mHandler.recreateModel();
                  }
               });

            }

         }

         // Runs for every id, including the two handled above, once the format check has passed.
         super.setPropertyValue(id, value);
      }

   }

   protected AbstractMarkingDesignerObject getMarkingDesignerObject() {
      return (AbstractMarkingDesignerObject) mModel;
   }

   @Override
   protected PageOperationLocation getLocationLandscape() {
      // Null when no wrapper or format is attached, so the caller gets no location rather than an
      // exception; the portrait getter below follows the same rule.
      MarkingFormatWrapper wrapper = getMarkingDesignerObject().getMarkingFormatWrapper();
      if (wrapper != null && wrapper.getMarkingFormat() != null) {
         return wrapper.getMarkingFormat().getDynamicPageOperationLocationLandscape();
      }
      else {
         return null;
      }
   }

   @Override
   protected PageOperationLocation getLocationPortrait() {
      MarkingFormatWrapper wrapper = getMarkingDesignerObject().getMarkingFormatWrapper();
      if (wrapper != null && wrapper.getMarkingFormat() != null) {
         return wrapper.getMarkingFormat().getDynamicPageOperationLocationPortrait();
      }
      else {
         return null;
      }
   }

}
