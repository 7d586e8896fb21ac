/*
 * Adapts a marking wrapper to the property sheet, offering name, length, read order, padding
 * character and a read-only target pages entry. Rows are only registered when the wrapper and its
 * marking both exist, and the getter and setter check the same condition, returning null or doing
 * nothing otherwise. The read order is handled as a combo index that valueToIndex and indexToValue
 * translate through the parallel READORDER_VALUES array. Unlike the designer object sources shown,
 * unhandled ids are not passed on to a parent.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import de.dorrevia.mtext.workbench.common.property.IntegerPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.ReadOnlyPropertyDescriptor;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * Property source for markings in the marking designer.
 */
public class MarkingPropertySource extends AbstractPropertySource {
    
    /**
     * MarkingCellEditor and MarkingPropertyDescriptor use this to reach the marking behind a
     * source used as a property value.
     */
    public MarkingWrapper getMarkingWrapper() {
        return mMarkingWrapper;
    }

    public MarkingPropertySource(MomsConfigurationHandler handler, MarkingWrapper markingWrapper) {
        super(handler);
        mMarkingWrapper = markingWrapper;
        if (mMarkingWrapper != null && mMarkingWrapper.getMarking() != null) {
            mPropertiesTable.add(new Object[] { PROPERTY_NAME, CATEGORY_METADATA, new TextPropertyDescriptor(PROPERTY_NAME, Messages.getString("MarkingPropertySource.Name")) });
            mPropertiesTable.add(new Object[] { PROPERTY_LENGTH, CATEGORY_METADATA, new IntegerPropertyDescriptor(PROPERTY_LENGTH, Messages.getString("MarkingPropertySource.Length"), 0, Integer.MAX_VALUE) });
            mPropertiesTable.add(new Object[] { PROPERTY_READ_ORDER, CATEGORY_METADATA, new ComboBoxPropertyDescriptor(PROPERTY_READ_ORDER, Messages.getString("MarkingPropertySource.ReadOrder"), READORDER_LABELS) });
            mPropertiesTable.add(new Object[] { PROPERTY_PADDING_CHAR, CATEGORY_METADATA, new TextPropertyDescriptor(PROPERTY_PADDING_CHAR, Messages.getString("MarkingPropertySource.PaddingCharacter")) });
            mPropertiesTable.add(new Object[] { PROPERTY_TARGET_PAGES, CATEGORY_METADATA, new ReadOnlyPropertyDescriptor(PROPERTY_TARGET_PAGES, Messages.getString("MarkingPropertySource.TargetPages")) });
        }
    }

    /**
     * Length is returned as text and read order as a combo index, while a missing name or padding
     * character becomes the empty string instead of null.
     */
    public Object getPropertyValue(Object id) {
        if (mMarkingWrapper != null && mMarkingWrapper.getMarking() != null) {
            if (id.equals(PROPERTY_NAME)) {
                String name = mMarkingWrapper.getMarking().getName();
                return name == null ? "" : name; 
            }
            else if (id.equals(PROPERTY_LENGTH)) 
                return Integer.valueOf(mMarkingWrapper.getMarking().getLength()).toString();
            else if (id.equals(PROPERTY_READ_ORDER)) 
                return valueToIndex(mMarkingWrapper.getMarking().getPageDirection(), READORDER_VALUES);
            else if (id.equals(PROPERTY_PADDING_CHAR)) { 
                String paddingChar = mMarkingWrapper.getMarking().getPaddingChar();
                return paddingChar == null ? "" : paddingChar;
            }
            else if (id.equals(PROPERTY_TARGET_PAGES)) {
                // A new source is created on each call from the same wrapper and handler.
                return new TargetPagesPropertySource(mMarkingWrapper, mHandler);
            }
        }
        return null;
    }

    /**
     * Target pages have no branch here, which matches their read-only descriptor.
     */
    public void setPropertyValue(Object id, Object value) {
        if (mMarkingWrapper != null && mMarkingWrapper.getMarking() != null) {
            if (id.equals(PROPERTY_NAME)) { 
                String name = value == null ? "" : (String)value;
                mMarkingWrapper.getMarking().setName(name);
            }
            else if (id.equals(PROPERTY_LENGTH)) {
                // Parsed from the value's string form, so an Integer or numeric text both work;
                // null throws NullPointerException and non-numeric text NumberFormatException.
                mMarkingWrapper.getMarking().setLength(Integer.valueOf(value.toString()));
            }
            else if (id.equals(PROPERTY_READ_ORDER)) { 
                // The combo index is turned back into a page direction string by indexToValue over
                // READORDER_VALUES.
                mMarkingWrapper.getMarking().setPageDirection(indexToValue(Integer.valueOf(value.toString()), READORDER_VALUES));
            }
            else if (id.equals(PROPERTY_PADDING_CHAR)) { 
                mMarkingWrapper.getMarking().setPaddingChar(value == null ? "" : value.toString()); 
            }
        }
    }
    
    /**
     * Labels and values are parallel arrays: entry i of one pairs with entry i of the other, so
     * both must keep the same order and length, and the trailing empty label pairs with an empty
     * direction.
     */
    protected static final String[] READORDER_LABELS = new String[] {
        Messages.getString("MarkingPropertySource.Forward"), 
        Messages.getString("MarkingPropertySource.Backward"), 
        ""
    };
    protected static final String[] READORDER_VALUES = new String[] {
        "FORWARD", "BACKWARDS", ""
    };

    private MarkingWrapper mMarkingWrapper;
    private static final String CATEGORY_METADATA = DesignerObjectPropertySource.CATEGORY_METADATA;
    private static final String PROPERTY_NAME = "name"; //$NON-NLS-1$
    private static final String PROPERTY_LENGTH = "length"; //$NON-NLS-1$
    private static final String PROPERTY_READ_ORDER = "read_order"; //$NON-NLS-1$
    private static final String PROPERTY_PADDING_CHAR = "padding_char"; //$NON-NLS-1$
    private static final String PROPERTY_TARGET_PAGES = "target_pages"; //$NON-NLS-1$
    
}
