/*
 * Exposes the font settings of a change-font modification as editable property rows beside the
 * inherited modification properties. The constructor appends five rows to mPropertiesTable.
 * getPropertyValue reads values from the wrapper's ChangeFontOperation, and setPropertyValue
 * writes edits into the modification's DynamicChangeFontOperation. Both fall through to the
 * superclass for ids they do not own, or when the wrapper holds no ChangeFontOperation. Font sizes
 * are kept in thousandths but shown as whole numbers, and an edit that sets an absolute size or a
 * size difference clears the other one.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicChangeFontOperation;
import de.dorrevia.moms.documentprocessor.operation.targetarea.ChangeFontOperation;
import de.dorrevia.mtext.workbench.common.property.ColorPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.IntegerPropertyDescriptor;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractModificationDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import java.awt.Color;

import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * Property source for a change-font modification. It adds font name, size, size difference, style
 * and colour to the general modification properties, reads them on the ChangeFontOperation and
 * writes them on the modification's DynamicChangeFontOperation.
 */
public class ChangeFontPropertySource extends AbstractModificationPropertySource {
    private static final String PROPERTY_FONT_NAME = "font_name"; //$NON-NLS-1$
    private static final String PROPERTY_FONT_SIZE = "font_size"; //$NON-NLS-1$
    private static final String PROPERTY_FONT_SIZE_DIFF = "font_size_diff"; //$NON-NLS-1$
    private static final String PROPERTY_FONT_STYLE = "font_style"; //$NON-NLS-1$
    private static final String PROPERTY_FONT_COLOR = "font_color"; //$NON-NLS-1$
    /**
     * Combo labels whose index is the stored style number: 0 is Regular, 1 Bold, 2 Italic and 3
     * BoldItalic. This holds because getPropertyValue returns getFontStyle() as the index and
     * setPropertyValue stores the chosen index unchanged, so this order must match the style
     * numbers.
     */
    private static final String[] FONTSTYLE_LABELS = new String[] { Messages.getString("ChangeFontPropertySource.Regular"), //$NON-NLS-1$
            Messages.getString("ChangeFontPropertySource.Bold"), Messages.getString("ChangeFontPropertySource.Italic"), //$NON-NLS-1$ //$NON-NLS-2$
            Messages.getString("ChangeFontPropertySource.BoldItalic") }; //$NON-NLS-1$
    
    public ChangeFontPropertySource(MomsConfigurationHandler momsConfigurationHandler,
            AbstractModificationDesignerObject model) {
        super(momsConfigurationHandler, model);
        
        // Each row is {id, category, descriptor}, and all five go into the general category after
        // whatever rows the superclass constructor already added.
        this.mPropertiesTable.add(new Object[] { PROPERTY_FONT_NAME, CATEGORY_GENERAL, 
                new TextPropertyDescriptor(PROPERTY_FONT_NAME, Messages.getString("ChangeFontPropertySource.FontName")) } //$NON-NLS-1$
        ); 
        // The absolute size accepts 1 and up, in whole units that the setter scales by 1000.
        this.mPropertiesTable.add(new Object[] { PROPERTY_FONT_SIZE, CATEGORY_GENERAL, 
                new IntegerPropertyDescriptor(PROPERTY_FONT_SIZE, Messages.getString("ChangeFontPropertySource.FontSize"), 1, Integer.MAX_VALUE, true) } //$NON-NLS-1$
        ); 
        // The size difference accepts any int, negative values included.
        this.mPropertiesTable.add(new Object[] { PROPERTY_FONT_SIZE_DIFF, CATEGORY_GENERAL, 
                new IntegerPropertyDescriptor(PROPERTY_FONT_SIZE_DIFF, Messages.getString("ChangeFontPropertySource.FontSizeDiff"), Integer.MIN_VALUE, Integer.MAX_VALUE, true) } //$NON-NLS-1$
        ); 
        this.mPropertiesTable.add(new Object[] { PROPERTY_FONT_STYLE, CATEGORY_GENERAL, 
                new ComboBoxPropertyDescriptor(PROPERTY_FONT_STYLE, Messages.getString("ChangeFontPropertySource.FontStyle"), FONTSTYLE_LABELS) } //$NON-NLS-1$
        ); 
        this.mPropertiesTable.add(new Object[] { PROPERTY_FONT_COLOR, CATEGORY_GENERAL, 
                new ColorPropertyDescriptor(PROPERTY_FONT_COLOR, Messages.getString("ChangeFontPropertySource.FontColor"), false, false) } //$NON-NLS-1$
        ); 
    }

    /**
     * Get value for property.
     *
     * @see de.dorrevia.mtext.workbench.markingdesigner.model.property.AbstractPropertySource#getPropertyValue(java.lang.Object)
     */
    @Override
    public Object getPropertyValue(Object id) {
        // get modification wrapper
        ModificationWrapper modificationWrapper = this.mModel.getModificationWrapper();

        // property CHANGE FONT
        if (modificationWrapper != null &&
            modificationWrapper.getOperation() instanceof ChangeFontOperation) {
            // Reads come from the wrapper's operation, while setPropertyValue writes through the
            // modification's target rectangle operation instead.
            ChangeFontOperation operation = (ChangeFontOperation) modificationWrapper.getOperation();

            if (PROPERTY_FONT_NAME.equals(id)) {
                // font name
                String font = operation.getFontName();
                // An unset font name shows as an empty cell rather than null.
                return font == null ? "" : font; //$NON-NLS-1$
            } else if (PROPERTY_FONT_SIZE.equals(id)) {
                // font size
                if (operation.getFontSize() != null) {
                    // Stored sizes are in thousandths, and integer division drops the remainder,
                    // so 12500 shows as 12.
                    int fontSize = (int) Math.floor(operation.getFontSize().intValue() / 1000);
                    return String.valueOf(fontSize).toString();                    
                }                
                // Empty text marks an unset size, which the setter turns back into null.
                return ""; //$NON-NLS-1$                
            } else if (PROPERTY_FONT_SIZE_DIFF.equals(id)) {
                // font size difference
                if (operation.getFontSizeDiff() != null) {
                    // fontSizeDiff is stored in thousands
                    int fontSizeDiff = (int) Math.floor(operation.getFontSizeDiff().intValue() / 1000);
                    // Integer division truncates toward zero before Math.floor is applied, so a
                    // stored -1500 shows as -1 and 2999 shows as 2.
                    return String.valueOf(fontSizeDiff).toString();     
                }                
                return ""; //$NON-NLS-1$
            } else if (PROPERTY_FONT_STYLE.equals(id)) {
                // font style
                if (operation.getFontStyle() != null) {
                    int fontStyle = operation.getFontStyle();
                    return fontStyle;             
                }
                // -1 is not an index of FONTSTYLE_LABELS, so no style label is selected when the
                // style is unset.
                return -1;
            } else if (PROPERTY_FONT_COLOR.equals(id)) {
                // text color
                Color c = operation.getTextColor();
                if (c != null) {
                    // Converts the AWT colour into the editor's device colour, copying only red,
                    // green and blue.
                    return new de.dorrevia.mtext.editor.device.Color(c.getRed(), c.getGreen(), c.getBlue());
                }
                // Without a stored text colour, the cell shows WINDOW_TEXT.
                return de.dorrevia.mtext.editor.device.Color.WINDOW_TEXT;
            }
        }
        
        // Reached for ids not handled above, and whenever the wrapper is null or its operation is
        // not a ChangeFontOperation.
        return super.getPropertyValue(id);
    }

    /**
     * Set value for property.
     *
     * @see de.dorrevia.mtext.workbench.markingdesigner.model.property.AbstractPropertySource#setPropertyValue(java.lang.Object,
     *      java.lang.Object)
     */
    @Override
    public void setPropertyValue(Object id, Object value) {
        // get modification wrapper
        ModificationWrapper modificationWrapper = this.mModel.getModificationWrapper();

        // property CHANGE FONT
        if (modificationWrapper != null &&
            modificationWrapper.getOperation() instanceof ChangeFontOperation) {
            // The modification's target operation is cast to DynamicChangeFontOperation, so edits
            // land on the modification itself and not on the operation the getter reads.
            DynamicChangeFontOperation operation = (DynamicChangeFontOperation) modificationWrapper.getModification().getTargetRectangleOperation();
            
            // A null name is stored as an empty string.
            if (PROPERTY_FONT_NAME.equals(id)) {
                // font name
                operation.setFontName(value == null ? "" : value.toString()); //$NON-NLS-1$
            } else if (PROPERTY_FONT_SIZE.equals(id)) {
                // font size
                Integer intValue = (value == null || value.toString().length() == 0) ? null : 
                    Integer.valueOf(Integer.valueOf(value.toString()).intValue() * 1000);
                // Text is parsed as whole units and scaled to thousandths, so "12" stores 12000.
                // Null or empty text stores null, and non-numeric text makes Integer.valueOf throw
                // NumberFormatException.
                operation.setFontSize(intValue);
                if (intValue != null) {
                    // A concrete size replaces any size difference, but clearing the size leaves
                    // the difference untouched.
                    operation.setFontSizeDiff(null);
                }
            } else if (PROPERTY_FONT_SIZE_DIFF.equals(id)) {
                // font size difference
                Integer intValue = (value == null || value.toString().length() == 0) ? null : 
                    Integer.valueOf(Integer.valueOf(value.toString()).intValue() * 1000);
                operation.setFontSizeDiff(intValue);
                if (intValue != null) {
                    // This mirrors the size branch: "-2" stores -2000 and clears the absolute
                    // size, while empty text clears only the difference.
                    operation.setFontSize(null);
                }
            } else if (PROPERTY_FONT_STYLE.equals(id)) {
                // font style
                int intValue = (Integer.valueOf(value.toString())).intValue();
                // The combo hands over the selected label index, which is stored directly as the
                // style number. A null value fails on toString().
                operation.setFontStyle(intValue);                
            } else if (PROPERTY_FONT_COLOR.equals(id)) {
                // text color
                if (value instanceof de.dorrevia.mtext.editor.device.Color) {
                    de.dorrevia.mtext.editor.device.Color c = ((de.dorrevia.mtext.editor.device.Color) value);
                    // Values of any other type are ignored. Only r, g and b are copied, so the
                    // stored AWT colour is opaque.
                    operation.setTextColor(new Color(c.r(), c.g(), c.b()));
                }
            }
        }
        
        // Runs for every id, including the font ids handled above, so the superclass also receives
        // each edit.
        super.setPropertyValue(id, value);
    }

}
