/*
 * Exposes the line geometry and duplicate settings of an output marking format as editable rows in
 * a property sheet, on top of the rows the abstract marking format source provides. The
 * constructor appends one row per setting to the shared properties table. getPropertyValue and
 * setPropertyValue then translate between the stored metadata and editor values by property id.
 * Lengths are kept in the metadata as whole millipoints and shown as unit values, and flags are
 * shown as Integer 0 for true and 1 for false. Ids this class doesn't handle are passed to the
 * superclass.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import de.dorrevia.moms.configuration.extension.stack.marking.model.OutputMarkingFormat;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.workbench.common.property.BooleanPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.UnitValuePropertyDescriptor;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.OutputMarkingDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

/**
 * Property source for the metadata of output marking formats.
 * 
 *
 */
public class OutputMarkingPropertySource extends AbstractMarkingFormatPropertySource
{
    // marking properties (settings)
    private static final String PROPERTY_LINE_LENGTH = "omr_line_length";

    private static final String PROPERTY_LINE_THICKNESS = "omr_line_thickness";

    private static final String PROPERTY_LINE_DISTANCE = "omr_line_distance";

    private static final String PROPERTY_INVERT_OUTPUT = "omr_invert_output";
    
    private static final String PROPERTY_DUPLICATE_LINES = "omr_duplicate_lines";
    
    private static final String PROPERTY_DUPLICATE_INVERT = "omr_duplicate_invert";
    
    private static final String PROPERTY_DUPLICATE_SHIFT_X = "omr_duplicate_shift_x";
    
    private static final String PROPERTY_DUPLICATE_SHIFT_Y = "omr_duplicate_shift_y";
    
    /**
     * Each table row is an array of id, category and descriptor, so the ids used here must match
     * the branches in getPropertyValue and setPropertyValue.
     */
    public OutputMarkingPropertySource(MomsConfigurationHandler momsConfigurationHandler, OutputMarkingDesignerObject markingDesignerObject)
    {
        super(momsConfigurationHandler, markingDesignerObject);

        // Line length, thickness and distance all get the same pair of unit values, 0.1 mm and
        // Double.MAX_VALUE cm, so a change to that range has to be made in all three rows.
        mPropertiesTable.add(new Object[] {
                PROPERTY_LINE_LENGTH, CATEGORY_METADATA,
                new UnitValuePropertyDescriptor(PROPERTY_LINE_LENGTH, Messages.getString("OutputMarkingPropertySource.LineLength"), new UnitValue(0.1d,
                        UnitValue.MM), new UnitValue(Double.MAX_VALUE, UnitValue.CM)) });
        
        mPropertiesTable.add(new Object[] {
                PROPERTY_LINE_THICKNESS, CATEGORY_METADATA,
                new UnitValuePropertyDescriptor(PROPERTY_LINE_THICKNESS, Messages.getString("OutputMarkingPropertySource.LineThickness"), new UnitValue(0.1d,
                        UnitValue.MM), new UnitValue(Double.MAX_VALUE, UnitValue.CM)) });
        
        mPropertiesTable.add(new Object[] {
                PROPERTY_LINE_DISTANCE, CATEGORY_METADATA,
                new UnitValuePropertyDescriptor(PROPERTY_LINE_DISTANCE, Messages.getString("OutputMarkingPropertySource.LineDistance"), new UnitValue(0.1d,
                        UnitValue.MM), new UnitValue(Double.MAX_VALUE, UnitValue.CM)) });
        
        
        // The three flags use boolean descriptors, whose values this class reads and writes as
        // Integer 0 and 1 rather than Boolean.
        mPropertiesTable.add(new Object[] {
                PROPERTY_INVERT_OUTPUT, CATEGORY_METADATA,
                new BooleanPropertyDescriptor(PROPERTY_INVERT_OUTPUT, Messages.getString("OutputMarkingPropertySource.InvertOutput")) });
        
        mPropertiesTable.add(new Object[] {
                PROPERTY_DUPLICATE_LINES, CATEGORY_METADATA,
                new BooleanPropertyDescriptor(PROPERTY_DUPLICATE_LINES, Messages.getString("OutputMarkingPropertySource.DuplicateLines")) });
        
        mPropertiesTable.add(new Object[] {
                PROPERTY_DUPLICATE_INVERT, CATEGORY_METADATA,
                new BooleanPropertyDescriptor(PROPERTY_DUPLICATE_INVERT, Messages.getString("OutputMarkingPropertySource.DuplicateInvert")) });
        
        // Unlike the line measures, the two shift rows pass an extra true to the descriptor, and
        // their metadata values may be null, which both accessors carry through.
        mPropertiesTable.add(new Object[] {
                PROPERTY_DUPLICATE_SHIFT_X, CATEGORY_METADATA,
                new UnitValuePropertyDescriptor(PROPERTY_DUPLICATE_SHIFT_X, Messages.getString("OutputMarkingPropertySource.DuplicateShiftX"), new UnitValue(0.1d,
                        UnitValue.MM), new UnitValue(Double.MAX_VALUE, UnitValue.CM), true) });
        
        mPropertiesTable.add(new Object[] {
                PROPERTY_DUPLICATE_SHIFT_Y, CATEGORY_METADATA,
                new UnitValuePropertyDescriptor(PROPERTY_DUPLICATE_SHIFT_Y, Messages.getString("OutputMarkingPropertySource.DuplicateShiftY"), new UnitValue(0.1d,
                        UnitValue.MM), new UnitValue(Double.MAX_VALUE, UnitValue.CM), true) });
    }

    public Object getPropertyValue(final Object id)
    {
    	// The metadata is only read when the designer object's current format is an output marking
    	// format; for any other format every id goes to the superclass.
    	OutputMarkingFormat outputMarkingFormat = null;
        if (getMarkingDesignerObject().getMarkingFormatWrapper().getMarkingFormat() instanceof OutputMarkingFormat) {
            outputMarkingFormat = (OutputMarkingFormat)getMarkingDesignerObject().getMarkingFormatWrapper().getMarkingFormat();
        }

        if (outputMarkingFormat != null) {
            if (id.equals(PROPERTY_LINE_LENGTH)) {
                // The metadata holds an int millipoint count, which is wrapped here so the editor
                // can show it in any unit.
                return new UnitValue(outputMarkingFormat.getOutputMarkingMetadata().getLineLength(), UnitValue.MILLIPOINT);
            }
            else if (id.equals(PROPERTY_LINE_THICKNESS)) {
                return new UnitValue(outputMarkingFormat.getOutputMarkingMetadata().getLineThickness(), UnitValue.MILLIPOINT);
            }
            else if (id.equals(PROPERTY_LINE_DISTANCE)) {
                return new UnitValue(outputMarkingFormat.getOutputMarkingMetadata().getLineDistance(), UnitValue.MILLIPOINT);
            }
            else if (id.equals(PROPERTY_INVERT_OUTPUT)) {
                // 0 stands for true and 1 for false, the same encoding setPropertyValue decodes,
                // so an inverted format yields 0.
                return (outputMarkingFormat.getOutputMarkingMetadata().getInvert() ? Integer.valueOf(0) : Integer.valueOf(1));
            }
            else if (id.equals(PROPERTY_DUPLICATE_LINES)) {
                Boolean value = outputMarkingFormat.getOutputMarkingMetadata().getDuplicate();
                // A duplicate flag that was never set (null) is shown as 1, the same as false.
                return (value != null && value.booleanValue()) ? Integer.valueOf(0) : Integer.valueOf(1);
            }
            else if (id.equals(PROPERTY_DUPLICATE_INVERT)) {
                Boolean value = outputMarkingFormat.getOutputMarkingMetadata().getDuplicateInvert();
                return (value != null && value.booleanValue()) ? Integer.valueOf(0) : Integer.valueOf(1);
            }
            else if (id.equals(PROPERTY_DUPLICATE_SHIFT_X)) {
                Integer value = outputMarkingFormat.getOutputMarkingMetadata().getDuplicateShiftX();
                // A missing shift stays null instead of being shown as zero.
                return (value == null) ? null : new UnitValue(value.intValue(), UnitValue.MILLIPOINT);
            }
            else if (id.equals(PROPERTY_DUPLICATE_SHIFT_Y)) {
                Integer value = outputMarkingFormat.getOutputMarkingMetadata().getDuplicateShiftY();
                return (value == null) ? null : new UnitValue(value.intValue(), UnitValue.MILLIPOINT);
            }
        }

        // Reached for ids not handled above, and for every id when the format isn't an output
        // marking format.
        return super.getPropertyValue(id);
    }

    public void setPropertyValue(final Object id, final Object value)
    {
    	// Same format check as in getPropertyValue; when it fails, nothing is written at all, not
    	// even by the superclass.
    	OutputMarkingFormat outputMarkingFormat = null;
        if (getMarkingDesignerObject().getMarkingFormatWrapper().getMarkingFormat() instanceof OutputMarkingFormat) {
            outputMarkingFormat = (OutputMarkingFormat)getMarkingDesignerObject().getMarkingFormatWrapper().getMarkingFormat();
        }

        if (outputMarkingFormat != null) {
            if (id.equals(PROPERTY_LINE_LENGTH)) {
                // The cast truncates toward zero, so 1500.9 millipoints is stored as 1500, and
                // values beyond the int range become Integer.MAX_VALUE under Java's narrowing
                // rules.
                outputMarkingFormat.getOutputMarkingMetadata().setLineLength((int)(((UnitValue)value).getValue(UnitValue.MILLIPOINT)));
            }
            else if (id.equals(PROPERTY_LINE_THICKNESS)) {
                outputMarkingFormat.getOutputMarkingMetadata().setLineThickness((int)(((UnitValue)value).getValue(UnitValue.MILLIPOINT)));
            }
            else if (id.equals(PROPERTY_LINE_DISTANCE)) {
            	outputMarkingFormat.getOutputMarkingMetadata().setLineDistance((int)(((UnitValue)value).getValue(UnitValue.MILLIPOINT)));
            }
            else if (id.equals(PROPERTY_INVERT_OUTPUT)) {
            	// The value is parsed from its text, so Integer 0 or the string "0" sets true and
            	// any other integer sets false; text that isn't an integer makes Integer.valueOf
            	// throw NumberFormatException.
            	outputMarkingFormat.getOutputMarkingMetadata().setInvert(Integer.valueOf(value.toString()).equals(0));
            }
            else if (id.equals(PROPERTY_DUPLICATE_LINES)) {
                outputMarkingFormat.getOutputMarkingMetadata().setDuplicate(Integer.valueOf(value.toString()).equals(0));
            }
            else if (id.equals(PROPERTY_DUPLICATE_INVERT)) {
                outputMarkingFormat.getOutputMarkingMetadata().setDuplicateInvert(Integer.valueOf(value.toString()).equals(0));
            }
            else if (id.equals(PROPERTY_DUPLICATE_SHIFT_X)) {
                // A null value clears the shift; otherwise the value is truncated to whole
                // millipoints like the line measures.
                Integer shiftX = (value == null) ? null : Integer.valueOf((int)(((UnitValue)value).getValue(UnitValue.MILLIPOINT)));
                outputMarkingFormat.getOutputMarkingMetadata().setDuplicateShiftX(shiftX);
            }
            else if (id.equals(PROPERTY_DUPLICATE_SHIFT_Y)) {
                Integer shiftY = (value == null) ? null : Integer.valueOf((int)(((UnitValue)value).getValue(UnitValue.MILLIPOINT)));
                outputMarkingFormat.getOutputMarkingMetadata().setDuplicateShiftY(shiftY);
            }

            // Called after every branch, including the ids handled above, so the superclass sees
            // each change made through this source.
            super.setPropertyValue(id, value);
        }
    }
}
