/*
 * Defines the property keys an inline image can carry and parses them from named command
 * parameters. Each key is a typed Property in the INLINE_IMAGE category with a default value and a
 * formatter. deconvertPropertyValue maps one parameter name to its key, reads the value from the
 * parser in the matching form, and stores it in the given property set. Unknown names and unknown
 * roles abort with a parameter error that lists the accepted values.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.Property;
import de.dorrevia.mtext.editor.model.prop.PropertyCategory;
import de.dorrevia.mtext.editor.model.prop.PropertyValueFormatters;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;

import java.text.ParseException;

public class InlineImageProperties extends PropertyValues
{

    /**
     * Determines the name of the file containing the image.
     */
    public static final Property<String> URL = new Property<>(PropertyCategory.INLINE_IMAGE, "url",
                                                              String.class, null, false, PropertyValueFormatters.STRING);

    /**
     * Width and height have no default, so an unset side stays null and InlineImage treats it as 0
     * when fixing its stored size.
     */
    public static final Property<UnitValue> WIDTH = new Property<>(PropertyCategory.INLINE_IMAGE, "width",
                                                                   UnitValue.class, null, false, PropertyValueFormatters.UNIT_VALUE);

    public static final Property<UnitValue> HEIGHT = new Property<>(PropertyCategory.INLINE_IMAGE, "height",
                                                                    UnitValue.class, null, false, PropertyValueFormatters.UNIT_VALUE);

    /**
     * Baseline shift is parsed as a unit value, in the same way as width and height.
     */
    public static final Property<UnitValue> BASELINE_SHIFT = new Property<>(PropertyCategory.INLINE_IMAGE, "baselineShift",
                                                                            UnitValue.class, null, false, PropertyValueFormatters.UNIT_VALUE);

    /**
     * If a border is to be displayed around the image.
     */
    public static final Property<Boolean> BORDER = new Property<>(PropertyCategory.INLINE_IMAGE, "border",
                                                                  Boolean.class, Boolean.FALSE, false, PropertyValueFormatters.DEFAULT);

    /**
     * Defines a link target
     */
    public static final Property<String> LINK = new Property<>(PropertyCategory.INLINE_IMAGE, "link", String.class, null,
                                                               false, PropertyValueFormatters.STRING);

    /**
     * Description of the image.
     */
    public static final Property<String> DESCRIPTION = new Property<>(PropertyCategory.INLINE_IMAGE, "description", String.class, null,
                                                                      false, PropertyValueFormatters.STRING);
    
    /**
     * Rotation of the image in degrees
     */
    public static final Property<Integer> ROTATION = new Property<>(PropertyCategory.INLINE_IMAGE, "rotation", Integer.class, 0,
                                                                    false, PropertyValueFormatters.DEFAULT);
    

    /**
     * If the image is hidden
     */
    public static final Property<Boolean> HIDDEN = new Property<>(PropertyCategory.INLINE_IMAGE, "hidden", 
                                                                  Boolean.class, Boolean.FALSE, false, PropertyValueFormatters.DEFAULT);
    /**
     * Role of the image
     */
    public static final Property<String> ROLE = new Property<>(PropertyCategory.INLINE_IMAGE, "role", String.class, null,
                                                               false, PropertyValueFormatters.STRING);

    /**
     * Cross-Reference ID
     */
    public static final Property<String> ID = new Property<>(PropertyCategory.INLINE_IMAGE, "id", String.class, null, 
                                                             false, PropertyValueFormatters.STRING);

    
    public InlineImageProperties()
    {
    }

    /**
     * Name matching ignores case, so baselineShift arrives as baselineshift and matches that
     * label; each case consumes the parameter that follows the name from the parser.
     */
    public static void deconvertPropertyValue(String name, CommandParameterParser parser, InlineImageProperties props, final int startOffset)
        throws MTextFormatException, ParseException
    {
        switch (name.toLowerCase()) {
            // String-valued keys (url, link, description, role, id) all read their value with
            // nextAposParam(true).
            case "url": props.set(URL, URL.createValue(parser.nextAposParam(true))); break;
            case "width": {
                // The parameter text is converted by UnitValue.parse before it is stored.
                UnitValue width = UnitValue.parse(parser.nextAposParam(true));
                props.set(WIDTH, WIDTH.createValue(width));
                break;
            }
            case "height": {
                UnitValue height = UnitValue.parse(parser.nextAposParam(true));
                props.set(HEIGHT, HEIGHT.createValue(height));
                break;
            }
            case "baselineshift": {
                UnitValue baselineShift = UnitValue.parse(parser.nextAposParam(true));
                props.set(BASELINE_SHIFT, BASELINE_SHIFT.createValue(baselineShift));
                break;
            }
            // The boolean keys, border and hidden, both read through nextBooleanParam(false,
            // true).
            case "border": props.set(BORDER, BORDER.createValue(parser.nextBooleanParam(false, true))); break;
            case "link": props.set(LINK, LINK.createValue(parser.nextAposParam(true))); break;
            case "description": props.set(DESCRIPTION, DESCRIPTION.createValue(parser.nextAposParam(true))); break;
            // Rotation is read as an integer number of degrees.
            case "rotation": props.set(ROTATION, ROTATION.createValue(parser.nextIntParam(0, true))); break;
            case "hidden": props.set(HIDDEN, HIDDEN.createValue(parser.nextBooleanParam(false, true))); break;
            case "role": {
                String role = parser.nextAposParam(true);
                // The role is stored before it is checked, so a rejected role is already in props
                // when the exception leaves this method.
                props.set(ROLE, ROLE.createValue(role));
                int pos = ElementRoleType.getOrderInDisplayList(MTextCommand.IMAGE, role);
                // An order of 0 from getOrderInDisplayList marks a role unknown for images; the
                // error lists the accepted image role names and points at the last token.
                if (pos == 0) {
                    throw parser.invalidParameter(MTextCommand.UNKNOWN, "", role, startOffset + parser.getLastTokenOffset(),
                                                  ElementRoleType.getNames(MTextCommand.IMAGE));
                }
                break;
            }
            case "id": props.set(ID, ID.createValue(parser.nextAposParam(true))); break;
            // Any other name is rejected; the error offset is startOffset plus the parser's last
            // token offset, and the accepted parameter names are listed.
            default: {
                throw parser.invalidParameter(MTextCommand.UNKNOWN, "", name, startOffset + parser.getLastTokenOffset(),
                                              new String[] {"url", "width", "height", "baselineShift", "border", "link", "description",
                                              "rotation", "hidden", "role", "id"});
            }
        }
    }
}
