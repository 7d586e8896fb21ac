/*
 * Exposes a bevel's height, width and lowered/raised style on top of the base row, column and
 * field type properties. Reads and writes go straight to the element as an IDialogBevel and fire a
 * PropertyChangeEvent, and any other id is passed to the base class.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.device.BorderStyle;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogBevel;
import de.dorrevia.mtext.workbench.common.property.DefaultComboBoxPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.DialogUnitValuePropertyDescriptor;
import de.dorrevia.mtext.workbench.modeldesigner.model.BevelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;

public class BevelPropertySource extends AbstractModelObjectPropertySource {

    protected static final String PROPERTY_HEIGHT = "height";

    protected static final String PROPERTY_WIDTH = "width";

    protected static final String PROPERTY_TYPE = "type";

    /**
     * The order must match the index mapping in get/set: index 0 is lowered and index 1 is raised.
     */
    private String[] TYPE_LABELS;

    public BevelPropertySource(BevelObject bevelObject) {
        super(bevelObject);
        TYPE_LABELS = new String[] { mLocalizator.getString("LOWERED"),
                mLocalizator.getString("RAISED") };
    }

    protected String getHelpContextId() {
        return "ID_BevelProperties";
    }

    void setupPropertyDescriptors() {
        // Base rows are added first, so row, column and field type come before height, width and
        // type in the table.
        super.setupPropertyDescriptors();

        addPropertyDescriptor(new Object[] {
                PROPERTY_HEIGHT,
                CATEGORY_POSITION,
                new DialogUnitValuePropertyDescriptor(PROPERTY_HEIGHT,
                        mLocalizator.getString("HEIGHT"),
                        DialogUnitValue.DialogUnit.RowsWidth, DialogUnitValue.ONE_ROW_WIDTH,
                        null) });

        addPropertyDescriptor(new Object[] {
                PROPERTY_WIDTH,
                CATEGORY_POSITION,
                new DialogUnitValuePropertyDescriptor(PROPERTY_WIDTH,
                        mLocalizator.getString("WIDTH"),
                        DialogUnitValue.DialogUnit.ColsWidth, DialogUnitValue.ONE_COL_WIDTH,
                        null) });

        addPropertyDescriptor(new Object[] {
                PROPERTY_TYPE,
                CATEGORY_BASIC,
                new DefaultComboBoxPropertyDescriptor(PROPERTY_TYPE,
                        mLocalizator.getString("TYPE"), TYPE_LABELS, true)});
    }


    /**
     * Reads the element directly and, unlike the base, does not require a dialog item for these
     * three ids.
     */
    public Object getPropertyValue(Object id) {
        IDialogBevel bevel = (IDialogBevel) mModelObject.getElement();
        if (id.equals(PROPERTY_HEIGHT)) {
            return bevel.getHeight();
        }
        else if (id.equals(PROPERTY_WIDTH)) {
            return bevel.getWidth();
        }
        else if (id.equals(PROPERTY_TYPE)) {
            // Any style other than LOWERED, not only RAISED, is shown as index 1.
            if (bevel.getStyle() == BorderStyle.LOWERED) {
                return Integer.valueOf(0);
            }
            else {
                return Integer.valueOf(1);
            }
        }

        return super.getPropertyValue(id);
    }

    public void setPropertyValue(Object id, Object value) {
        IDialogBevel bevel = (IDialogBevel) mModelObject.getElement();

        if (id.equals(PROPERTY_HEIGHT)) {
            bevel.setHeight((DialogUnitValue) value);
            this.mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
        }
        else if (id.equals(PROPERTY_WIDTH)) {
            bevel.setWidth((DialogUnitValue) value);
            this.mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
        }
        else if (id.equals(PROPERTY_TYPE)) {
            // The value is the combo index as an Integer; 0 gives LOWERED and every other index
            // gives RAISED.
            int type = ((Integer) value).intValue();
            BorderStyle style;
            if (type == 0) {
                style = BorderStyle.LOWERED;
            }
            else {
                style = BorderStyle.RAISED;
            }
            bevel.setStyle(style);
            this.mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
        }
        else {
            super.setPropertyValue(id, value);
        }
    }
}
