/*
 * Supplies the position rows shared by designer objects: x, y, orientation and z order, each once
 * for the landscape location and once for the portrait location. Subclasses supply the two
 * PageOperationLocation objects through getLocationLandscape and getLocationPortrait, which the
 * getter and setter call again on each access. Positions are held as integer millipoints and shown
 * as UnitValue. Orientation is shown as an index into ORIENTATION_LABELS, and z order is shown as
 * text. Every set ends by firing a PropertyChangeEvent on the model.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.workbench.common.property.IntegerPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.UnitValuePropertyDescriptor;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.events.PropertyChangeEvent;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;
import de.dorrevia.mtext.workbench.markingdesigner.utils.BoundsCalculator;

import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Abstract implementation for the property source of a designer object.
 * Abstract methods are responsible for accessing the object specific location.
 */
public abstract class DesignerObjectPropertySource extends AbstractPropertySource {
    /**
     * Orientation combo labels in degrees. Their order decides which combo index stands for which
     * angle, both in getOrientationValue and in setOrientationValue.
     */
    protected static final String[] ORIENTATION_LABELS = { "0", "90", "180", "270" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    
    protected static final String PROPERTY_LANDSCAPE_Y = "landscape_y"; //$NON-NLS-1$
    protected static final String PROPERTY_LANDSCAPE_X = "landscape_x"; //$NON-NLS-1$
    protected static final String PROPERTY_LANDSCAPE_ORIENTATION = "landscape_orientation"; //$NON-NLS-1$
    protected static final String PROPERTY_LANDSCAPE_Z_ORDER = "landscape_z_order"; //$NON-NLS-1$
    protected static final String PROPERTY_PORTRAIT_Y = "portrait_y"; //$NON-NLS-1$
    protected static final String PROPERTY_PORTRAIT_X = "portrait_x"; //$NON-NLS-1$
    protected static final String PROPERTY_PORTRAIT_ORIENTATION = "portrait_orientation"; //$NON-NLS-1$
    protected static final String PROPERTY_PORTRAIT_Z_ORDER = "portrait_z_order"; //$NON-NLS-1$
    /**
     * Category names come from Messages, so they are localised display strings and not fixed keys.
     */
    protected static final String CATEGORY_POSITION_LANDSCAPE = Messages.getString("DesignerObjectPropertySource.PositionLandscape"); //$NON-NLS-1$
    protected static final String CATEGORY_POSITION_PORTRAIT = Messages.getString("DesignerObjectPropertySource.PositionPortrait"); //$NON-NLS-1$
    protected static final String CATEGORY_METADATA = Messages.getString("DesignerObjectPropertySource.Metadata"); //$NON-NLS-1$

    /**
     * The designer object being edited. It also receives the PropertyChangeEvent fired after each
     * set.
     */
    protected AbstractDesignerObject mModel;

    /**
     * @param momsConfigurationHandler handler for accessing the configuration
     * @param model designer object whose position is edited
     */
    public DesignerObjectPropertySource(MomsConfigurationHandler momsConfigurationHandler,
            AbstractDesignerObject model) {
        super(momsConfigurationHandler);

        this.mModel = model;

        // Without a model, no position rows are added, and the table holds only the rows the
        // superclass added.
        if (mModel != null) {
            // X and y accept 0 mm up to Double.MAX_VALUE cm. The landscape and portrait rows share
            // their labels and differ only in id and category.
            this.mPropertiesTable.add(new Object[] { PROPERTY_LANDSCAPE_X, CATEGORY_POSITION_LANDSCAPE,
                new UnitValuePropertyDescriptor(PROPERTY_LANDSCAPE_X, Messages.getString("MarkingFormatPropertySource.x"), //$NON-NLS-1$
                    new UnitValue(0.0, UnitValue.MM), new UnitValue(Double.MAX_VALUE, UnitValue.CM)) }); 
            this.mPropertiesTable.add(new Object[] { PROPERTY_LANDSCAPE_Y, CATEGORY_POSITION_LANDSCAPE,
                new UnitValuePropertyDescriptor(PROPERTY_LANDSCAPE_Y, Messages.getString("MarkingFormatPropertySource.y"), //$NON-NLS-1$
                    new UnitValue(0.0, UnitValue.MM), new UnitValue(Double.MAX_VALUE, UnitValue.CM)) }); 
            // Orientation rows come from the overridable descriptor factory, so a subclass can
            // change the choices for both page kinds in one place.
            this.mPropertiesTable.add(new Object[] { PROPERTY_LANDSCAPE_ORIENTATION, CATEGORY_POSITION_LANDSCAPE,
                    this.getOrientationPropertyDescriptor(PROPERTY_LANDSCAPE_ORIENTATION) });
            // Z order accepts any int, negative values included.
            this.mPropertiesTable.add(new Object[] { PROPERTY_LANDSCAPE_Z_ORDER, CATEGORY_POSITION_LANDSCAPE,
                new IntegerPropertyDescriptor(PROPERTY_LANDSCAPE_Z_ORDER, Messages.getString("MarkingFormatPropertySource.z"), //$NON-NLS-1$
                    Integer.MIN_VALUE, Integer.MAX_VALUE, true) }); 
            
            this.mPropertiesTable.add(new Object[] { PROPERTY_PORTRAIT_X, CATEGORY_POSITION_PORTRAIT, 
                new UnitValuePropertyDescriptor(PROPERTY_PORTRAIT_X, Messages.getString("MarkingFormatPropertySource.x"), //$NON-NLS-1$
                    new UnitValue(0.0, UnitValue.MM), new UnitValue(Double.MAX_VALUE, UnitValue.CM)) }); 
            this.mPropertiesTable.add(new Object[] { PROPERTY_PORTRAIT_Y, CATEGORY_POSITION_PORTRAIT,
                new UnitValuePropertyDescriptor(PROPERTY_PORTRAIT_Y, Messages.getString("MarkingFormatPropertySource.y"), //$NON-NLS-1$
                    new UnitValue(0.0, UnitValue.MM), new UnitValue(Double.MAX_VALUE, UnitValue.CM)) }); 
            this.mPropertiesTable.add(new Object[] { PROPERTY_PORTRAIT_ORIENTATION, CATEGORY_POSITION_PORTRAIT,
                    this.getOrientationPropertyDescriptor(PROPERTY_PORTRAIT_ORIENTATION) });
            this.mPropertiesTable.add(new Object[] { PROPERTY_PORTRAIT_Z_ORDER, CATEGORY_POSITION_PORTRAIT,
                new IntegerPropertyDescriptor(PROPERTY_PORTRAIT_Z_ORDER, Messages.getString("MarkingFormatPropertySource.z"), //$NON-NLS-1$
                        Integer.MIN_VALUE, Integer.MAX_VALUE, true) }); 
        }
    }

    /**
     * Get property descriptor for orientation values.
     * @param id field id
     * @return descriptor
     */
    protected PropertyDescriptor getOrientationPropertyDescriptor(String id) {
        // A combo works with label indexes, which is why orientation values pass through
        // getOrientationValue and setOrientationValue instead of being shown as raw degrees.
        return new ComboBoxPropertyDescriptor(id, Messages.getString("MarkingFormatPropertySource.Orientation"), //$NON-NLS-1$
                ORIENTATION_LABELS);   
    }

    /**
     * Get the property value from mapped integer.
     * @param value mapped value
     * @return property value
     */
    protected Object getOrientationValue(int value) {
        // The stored degrees are first passed through BoundsCalculator.correctOrientationValue.
        // The result, as a string, is then looked up among ORIENTATION_LABELS to give the combo
        // index.
        value = BoundsCalculator.correctOrientationValue(value);
        return valueToIndex(Integer.valueOf(value).toString(), ORIENTATION_LABELS);
    }

    /**
     * Set the orientation in the page location object.
     * @param pageLocation location to use
     * @param value index of the selected orientation label
     */
    protected void setOrientationValue(PageOperationLocation pageLocation, Object value) {
        // The combo delivers an Integer index, which indexToValue maps back against the same
        // labels before it is stored as degrees. A value that is not an Integer fails the cast.
        pageLocation.setOrientation(Integer.valueOf(indexToValue(((Integer) value)
            .intValue(), ORIENTATION_LABELS)));
    }

    /**
     * Get the property value from integer value.
     * @param pageLocation location to use
     * @return property value
     */
    protected Object getZOrderValue(PageOperationLocation pageLocation) {
        // A null z order shows as an empty string, which setZOrderValue reads back as null.
        return pageLocation.getZOrder() == null ? "" : pageLocation.getZOrder().toString(); //$NON-NLS-1$
    }

    /**
     * Set the z value in the page location object.
     * @param pageLocation location to use
     * @param value property value
     */
    protected void setZOrderValue(PageOperationLocation pageLocation, Object value) {
        // The value must be a String. Null or empty text clears the z order, and "-3" stores -3.
        // Any other text makes Integer.valueOf throw NumberFormatException.
        Integer intValue = (value == null || ((String) value).length() == 0) ? null : 
            Integer.valueOf((String) value);
        pageLocation.setZOrder(intValue);
    }
    
    /**
     * Get the landscape page location object.
     * @return location
     */
    protected abstract PageOperationLocation getLocationLandscape();

    /**
     * Get the portrait page location object.
     * @return location
     */
    protected abstract PageOperationLocation getLocationPortrait();
    
    /**
     * Get the property value.
     * 
     * @see de.dorrevia.mtext.workbench.markingdesigner.model.property.AbstractPropertySource#getPropertyValue(java.lang.Object)
     */
    @Override
    public Object getPropertyValue(Object id) {
        if (id.equals(PROPERTY_LANDSCAPE_X)) {
            // Positions are stored as millipoints, so they are wrapped in a UnitValue tagged
            // MILLIPOINT for the unit-aware descriptor.
            return new UnitValue(this.getLocationLandscape().getPositionX(), UnitValue.MILLIPOINT);
        } else if (id.equals(PROPERTY_LANDSCAPE_Y)) {
            return new UnitValue(this.getLocationLandscape().getPositionY(), UnitValue.MILLIPOINT);
        } else if (id.equals(PROPERTY_LANDSCAPE_ORIENTATION)) {
            // Orientation goes through getOrientationValue, so the editor receives a combo index
            // and not degrees.
            return this.getOrientationValue(this.getLocationLandscape().getOrientation());
        } else if (id.equals(PROPERTY_LANDSCAPE_Z_ORDER)) {
            return this.getZOrderValue(this.getLocationLandscape());
        } else if (id.equals(PROPERTY_PORTRAIT_X)) {
            return new UnitValue(this.getLocationPortrait().getPositionX(), UnitValue.MILLIPOINT);
        } else if (id.equals(PROPERTY_PORTRAIT_Y)) {
            return new UnitValue(this.getLocationPortrait().getPositionY(), UnitValue.MILLIPOINT);
        } else if (id.equals(PROPERTY_PORTRAIT_ORIENTATION)) {
            return this.getOrientationValue(this.getLocationPortrait().getOrientation());
        } else if (id.equals(PROPERTY_PORTRAIT_Z_ORDER)) {
            return this.getZOrderValue(this.getLocationPortrait());
        }

        // Ids not listed here yield null.
        return null;
    }

    /**
     * Set the property value.
     * 
     * @see de.dorrevia.mtext.workbench.markingdesigner.model.property.AbstractPropertySource#setPropertyValue(java.lang.Object,
     *      java.lang.Object)
     */
    @Override
    public void setPropertyValue(Object id, Object value) {
        if (id.equals(PROPERTY_LANDSCAPE_X)) {
            // The edited UnitValue is converted to millipoints and cast to int, which drops any
            // fraction of a millipoint.
            this.getLocationLandscape().setPositionX((int) (((UnitValue) value).getValue(UnitValue.MILLIPOINT)));
        } else if (id.equals(PROPERTY_LANDSCAPE_Y)) {
            this.getLocationLandscape().setPositionY((int) (((UnitValue) value).getValue(UnitValue.MILLIPOINT)));
        } else if (id.equals(PROPERTY_LANDSCAPE_ORIENTATION)) {
            // The combo index is turned back into degrees by setOrientationValue before it reaches
            // the location.
            this.setOrientationValue(this.getLocationLandscape(), value);
        } else if (id.equals(PROPERTY_LANDSCAPE_Z_ORDER)) {
            this.setZOrderValue(this.getLocationLandscape(), value);
        } else if (id.equals(PROPERTY_PORTRAIT_X)) {
            this.getLocationPortrait().setPositionX((int) (((UnitValue) value).getValue(UnitValue.MILLIPOINT)));
        } else if (id.equals(PROPERTY_PORTRAIT_Y)) {
            this.getLocationPortrait().setPositionY((int) (((UnitValue) value).getValue(UnitValue.MILLIPOINT)));
        } else if (id.equals(PROPERTY_PORTRAIT_ORIENTATION)) {
            this.setOrientationValue(this.getLocationPortrait(), value);
        } else if (id.equals(PROPERTY_PORTRAIT_Z_ORDER)) {
            this.setZOrderValue(this.getLocationPortrait(), value);
        }

        // Fired after every call for any id, including ids that none of the branches matched.
        mModel.fireModelEvent(new PropertyChangeEvent(this.mModel));
    }

}
