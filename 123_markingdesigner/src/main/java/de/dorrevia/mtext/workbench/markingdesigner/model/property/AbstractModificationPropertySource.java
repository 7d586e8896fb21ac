/*
 * Exposes a modification's name, description, orientation, intersection type, position, z order
 * and size as rows in an Eclipse property sheet, grouped into general, position and size
 * categories. Values are read from and written to the designer object's ModificationWrapper.
 * Lengths travel as UnitValue and are stored as whole internal units. The two combo boxes travel
 * as label indices, which the private switch helpers map to and from PageOrientation and
 * IntersectionType. Every write with a wrapper present fires a PropertyChangeEvent on the model,
 * and an orientation change can also schedule a full model rebuild on the UI thread.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.PageOrientation;
import de.dorrevia.moms.documentprocessor.operation.targetarea.IntersectionType;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.workbench.common.property.IntegerPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.UnitValuePropertyDescriptor;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractModificationDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.events.PropertyChangeEvent;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

public class AbstractModificationPropertySource extends AbstractPropertySource {

   protected static final String CATEGORY_POSITION = Messages.getString("AbstractModificationPropertySource.Position"); //$NON-NLS-1$
   protected static final String CATEGORY_SIZE = Messages.getString("AbstractModificationPropertySource.Size"); //$NON-NLS-1$
   protected static final String CATEGORY_GENERAL = Messages.getString("AbstractModificationPropertySource.General"); //$NON-NLS-1$

   protected static final String PROPERTY_ORIENTATION = "orientation"; //$NON-NLS-1$
   protected static final String PROPERTY_INTERSECTION = "intersection"; //$NON-NLS-1$
   protected static final String PROPERTY_X = "position_x"; //$NON-NLS-1$
   protected static final String PROPERTY_Y = "position_y"; //$NON-NLS-1$
   protected static final String PROPERTY_WIDTH = "size_width"; //$NON-NLS-1$
   protected static final String PROPERTY_HEIGHT = "size_height"; //$NON-NLS-1$
   protected static final String PROPERTY_NAME = "name"; //$NON-NLS-1$
   protected static final String PROPERTY_DESCRIPTION = "description"; //$NON-NLS-1$
   protected static final String PROPERTY_Z = "z_order"; //$NON-NLS-1$

   /**
    * Label order fixes the combo indices, with 0 for both, 1 for landscape and 2 for portrait,
    * matching getOrientation and getOrientationIndex; reordering the labels means changing both
    * switches.
    */
   private static final String[] ORIENTATION_LABELS = new String[] {
         Messages.getString("AbstractModificationPropertySource.BothOrientations"), //$NON-NLS-1$
         Messages.getString("AbstractModificationPropertySource.Landscape"), //$NON-NLS-1$
         Messages.getString("AbstractModificationPropertySource.Portrait") }; //$NON-NLS-1$

   /**
    * Index 0 is full and 1 is partial, the same order that getIntersection and
    * getIntersectionIndex use.
    */
   private static final String[] INTERSECTION_LABELS = new String[] {
         Messages.getString("AbstractModificationPropertySource.Full"), //$NON-NLS-1$
         Messages.getString("AbstractModificationPropertySource.Partial") }; //$NON-NLS-1$

   /**
    * Holds the typed modification object; the base class keeps only the handler and the row table.
    */
   protected AbstractModificationDesignerObject mModel;

   public AbstractModificationPropertySource(MomsConfigurationHandler handler, AbstractModificationDesignerObject model) {
      super(handler);
      mModel = model;

      // A null model leaves the table empty, so the sheet shows no rows for it.
      if (mModel != null) {
         // Each row is {id, category, descriptor}; AbstractPropertySource.getPropertyDescriptors
         // copies the category onto the descriptor when the sheet asks for it.
         mPropertiesTable.add(new Object[] { PROPERTY_NAME, CATEGORY_GENERAL,
               new TextPropertyDescriptor(PROPERTY_NAME, Messages.getString("AbstractModificationPropertySource.Name")) }); //$NON-NLS-1$
         mPropertiesTable.add(new Object[] { PROPERTY_DESCRIPTION, CATEGORY_GENERAL,
               new TextPropertyDescriptor(PROPERTY_DESCRIPTION, Messages.getString("AbstractModificationPropertySource.Description")) }); //$NON-NLS-1$

         mPropertiesTable.add(new Object[] { PROPERTY_ORIENTATION, CATEGORY_GENERAL,
               new ComboBoxPropertyDescriptor(PROPERTY_ORIENTATION,
                     Messages.getString("AbstractModificationPropertySource.Orientation"), ORIENTATION_LABELS) }); //$NON-NLS-1$

         mPropertiesTable.add(new Object[] { PROPERTY_INTERSECTION, CATEGORY_GENERAL,
               new ComboBoxPropertyDescriptor(PROPERTY_INTERSECTION,
                     Messages.getString("AbstractModificationPropertySource.Intersection"), INTERSECTION_LABELS) }); //$NON-NLS-1$

         mPropertiesTable.add(new Object[] { PROPERTY_X, CATEGORY_POSITION,
               new UnitValuePropertyDescriptor(PROPERTY_X, Messages.getString("AbstractModificationPropertySource.x"), //$NON-NLS-1$
                     new UnitValue(0.0, UnitValue.MM), new UnitValue(Double.MAX_VALUE, UnitValue.CM)) });

         mPropertiesTable.add(new Object[] { PROPERTY_Y, CATEGORY_POSITION,
               new UnitValuePropertyDescriptor(PROPERTY_Y, Messages.getString("AbstractModificationPropertySource.y"), //$NON-NLS-1$
                     new UnitValue(0.0, UnitValue.MM), new UnitValue(Double.MAX_VALUE, UnitValue.CM)) });

         mPropertiesTable.add(new Object[] { PROPERTY_Z, CATEGORY_POSITION,
         		new IntegerPropertyDescriptor(PROPERTY_Z, Messages.getString("AbstractModificationPropertySource.z"),
         		      0, Integer.MAX_VALUE, true)});

         mPropertiesTable.add(new Object[] { PROPERTY_WIDTH, CATEGORY_SIZE,
               new UnitValuePropertyDescriptor(PROPERTY_WIDTH, Messages.getString("AbstractModificationPropertySource.width"), //$NON-NLS-1$
                     new UnitValue(0.0, UnitValue.MM), new UnitValue(Double.MAX_VALUE, UnitValue.CM)) });

         mPropertiesTable.add(new Object[] { PROPERTY_HEIGHT, CATEGORY_SIZE,
               new UnitValuePropertyDescriptor(PROPERTY_HEIGHT,
                     Messages.getString("AbstractModificationPropertySource.height"), new UnitValue(0.0, UnitValue.MM), //$NON-NLS-1$
                     new UnitValue(Double.MAX_VALUE, UnitValue.CM)) });
      }

   }

   @Override
   public void setPropertyValue(Object id, Object value) {

      // Without a wrapper the edit is ignored and no event fires.
      ModificationWrapper wrapper = mModel.getModificationWrapper();

      if (wrapper != null) {

         if (id.equals(PROPERTY_X)) {
            // Converting to INTERNAL units and casting to int truncates toward zero, so 12.9
            // internal units are stored as 12; y, width and height work the same way.
            wrapper.setPositionX((int) ((UnitValue) value).getValue(UnitValue.INTERNAL));
         }
         else if (id.equals(PROPERTY_Y)) {
            wrapper.setPositionY((int) ((UnitValue) value).getValue(UnitValue.INTERNAL));
         }
         else if (id.equals(PROPERTY_WIDTH)) {
            wrapper.setWidth((int) ((UnitValue) value).getValue(UnitValue.INTERNAL));
         }
         else if (id.equals(PROPERTY_HEIGHT)) {
            wrapper.setHeight((int) ((UnitValue) value).getValue(UnitValue.INTERNAL));
         }
         else if (id.equals(PROPERTY_NAME)) {
            wrapper.setName(value.toString());
         }
         else if (id.equals(PROPERTY_DESCRIPTION)) {
            wrapper.setDescription(value.toString());
         }
         else if (id.equals(PROPERTY_INTERSECTION)) {
            // The combo delivers the selected label index as an Integer; 0 maps to FULL, 1 to
            // PARTIAL, and any other index stores null.
            wrapper.setIntersection(getIntersection(((Integer) value).intValue()));
         }
         else if (id.equals(PROPERTY_ORIENTATION)) {

            // Indices 0, 1 and 2 map to BOTH, LANDSCAPE and PORTRAIT; picking the third label, for
            // example, stores PORTRAIT.
            PageOrientation newOrientation = getOrientation(((Integer) value).intValue());

            wrapper.setOrientation(newOrientation);

            // we only have to recreate the model if the current orientation is
            // different than the modification's new one
            if ((mHandler.getCurrentOrientation() == 0
                  && PageOrientation.PORTRAIT.equals(newOrientation))
                  || (mHandler.getCurrentOrientation() == 1
                        && PageOrientation.LANDSCAPE.equals(newOrientation))) {

               // reattach the wrapper to the model to update the whole property view
               Display.getCurrent().asyncExec(new Runnable() {

                  @Override
                  public void run() {
                     mHandler.recreateModel();
                  }
               });

            }
         }

         // Fires for every id once a wrapper exists, including ids that match none of the branches
         // above.
         mModel.fireModelEvent(new PropertyChangeEvent(mModel));
      }
   }

   @Override
   public Object getPropertyValue(Object id) {

      // Unknown ids and a missing wrapper both yield null.
      ModificationWrapper wrapper = mModel.getModificationWrapper();

      if (wrapper != null) {

         if (id.equals(PROPERTY_X)) {
            // Stored integers are wrapped back as INTERNAL UnitValues, the same unit
            // setPropertyValue converts to.
            return new UnitValue(wrapper.getPositionX(), UnitValue.INTERNAL);
         }
         else if (id.equals(PROPERTY_Y)) {
            return new UnitValue(wrapper.getPositionY(), UnitValue.INTERNAL);
         }
         else if (id.equals(PROPERTY_WIDTH)) {
            return new UnitValue(wrapper.getWidth(), UnitValue.INTERNAL);
         }
         else if (id.equals(PROPERTY_HEIGHT)) {
            return new UnitValue(wrapper.getHeight(), UnitValue.INTERNAL);
         }
         else if (id.equals(PROPERTY_NAME)) {
            return wrapper.getName();
         }
         else if (id.equals(PROPERTY_DESCRIPTION)) {
            // A missing description is shown as an empty string, so the text cell always gets a
            // value.
            return wrapper.getDescription() == null ? "" : wrapper.getDescription();
         }
         else if (id.equals(PROPERTY_INTERSECTION)) {
            // Returns the combo index as a boxed int; -1 selects no label.
            return getIntersectionIndex(wrapper.getIntersection());
         }
         else if (id.equals(PROPERTY_ORIENTATION)) {
            return getOrientationIndex(wrapper.getOrientation());
         }
      }

      return null;
   }

   /**
    * Maps a stored type to its label index; a null type throws NullPointerException at the enum
    * switch, so the wrapper must hold a value.
    */
   private int getIntersectionIndex(IntersectionType type) {
      switch (type) {
         case FULL:
            return 0;
         case PARTIAL:
            return 1;
         default:
            // Any constant other than FULL or PARTIAL yields -1.
            return -1;
      }
   }

   /**
    * Inverse of getIntersectionIndex; an out-of-range index such as -1 yields null, which
    * setPropertyValue stores as is.
    */
   private IntersectionType getIntersection(int index) {
      switch (index) {
         case 0:
            return IntersectionType.FULL;
         case 1:
            return IntersectionType.PARTIAL;
         default:
            return null;
      }
   }

   /**
    * Index order follows ORIENTATION_LABELS, not the order of the cases here: PORTRAIT is the
    * third label, hence 2.
    */
   private int getOrientationIndex(PageOrientation orientation) {
      switch (orientation) {
         case PORTRAIT:
            return 2;
         case LANDSCAPE:
            return 1;
         case BOTH:
            return 0;
         default:
            return -1;
      }
   }

   /**
    * Inverse of getOrientationIndex; indices outside 0 to 2 give null.
    */
   private PageOrientation getOrientation(int index) {
      switch (index) {
         case 0:
            return PageOrientation.BOTH;
         case 1:
            return PageOrientation.LANDSCAPE;
         case 2:
            return PageOrientation.PORTRAIT;
         default:
            return null;
      }
   }

}
