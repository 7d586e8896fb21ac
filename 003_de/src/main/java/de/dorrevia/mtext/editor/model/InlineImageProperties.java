/*
 * Defines the typed property descriptors for an inline image and turns one key with its parameter,
 * read from a command parameter parser, into a value stored in an InlineImageProperties set. Each
 * descriptor belongs to the INLINE_IMAGE category and carries a name, value type, default and
 * formatter. deconvertPropertyValue matches the key case-insensitively, reads the parameter with
 * the parser method for that type, wraps it with createValue and sets it on the given properties.
 * Unknown keys and unknown image roles are reported through the parser as invalid parameters.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.Property;
import de.dorrevia.mtext.editor.model.prop.PropertyCategory;
import de.dorrevia.mtext.editor.model.prop.PropertyValueFormatters;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;

import java.text.ParseException;

/**
 * Holds inline image values keyed by the Property constants below; the value storage itself comes
 * from PropertyValues.
 */
public class InlineImageProperties extends PropertyValues
	{
	//--------------------------------------------------------------------------
	// Constants
	//--------------------------------------------------------------------------
	public static final Property<String> URL = new Property<>(
			PropertyCategory.INLINE_IMAGE, "url", String.class, null, false, 
			PropertyValueFormatters.STRING);
	public static final Property<UnitValue> WIDTH = new Property<>(
			PropertyCategory.INLINE_IMAGE, "width", UnitValue.class, null, false,
			PropertyValueFormatters.UNIT_VALUE);
	public static final Property<UnitValue> HEIGHT = new Property<>(
			PropertyCategory.INLINE_IMAGE, "height", UnitValue.class, null, false,
			PropertyValueFormatters.UNIT_VALUE);
	public static final Property<UnitValue> BASELINE_SHIFT = new Property<>(
			PropertyCategory.INLINE_IMAGE, "baselineShift", UnitValue.class, null,
			false, PropertyValueFormatters.UNIT_VALUE);
	/**
	 * Unlike the string and unit properties, which default to null, border and hidden default to
	 * FALSE and rotation defaults to 0.
	 */
	public static final Property<Boolean> BORDER = new Property<>(
			PropertyCategory.INLINE_IMAGE, "border", Boolean.class, Boolean.FALSE,
			false, PropertyValueFormatters.DEFAULT);
	public static final Property<String> LINK = new Property<>(
			PropertyCategory.INLINE_IMAGE, "link", String.class, null, false,
			PropertyValueFormatters.STRING);
	public static final Property<String> DESCRIPTION = new Property<>(
			PropertyCategory.INLINE_IMAGE, "description", String.class, null,
			false, PropertyValueFormatters.STRING);
	public static final Property<Integer> ROTATION = new Property<>(
			PropertyCategory.INLINE_IMAGE, "rotation", Integer.class, 0,
			false, PropertyValueFormatters.DEFAULT);
	public static final Property<Boolean> HIDDEN = new Property<>(
			PropertyCategory.INLINE_IMAGE, "hidden", Boolean.class, 
			Boolean.FALSE, false, PropertyValueFormatters.DEFAULT);
	public static final Property<String> ROLE = new Property<>(
			PropertyCategory.INLINE_IMAGE, "role", String.class, null, false,
			PropertyValueFormatters.STRING);
	public static final Property<String> ID = new Property<>(
			PropertyCategory.INLINE_IMAGE, "id", String.class, null, false,
			PropertyValueFormatters.STRING);
	
	//--------------------------------------------------------------------------
	// Construction
	//--------------------------------------------------------------------------
	public InlineImageProperties()
		{
		}
	
	//--------------------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------------------
	public static void deconvertPropertyValue(String key, 
			CommandParameterParser parser, InlineImageProperties props,
			int startOffset) throws MTextFormatException,
				ParseException
		{
		// Keys are lower-cased before matching, so "baselineShift", "BASELINESHIFT" and
		// "baselineshift" all reach the same case, and the case labels must stay in lower case; a
		// null key throws NullPointerException here.
		switch (key.toLowerCase())
			{
			case "url":
				String url = parser.nextAposParam(true);
				props.set(URL, URL.createValue(url));
				break;
			case "width":
				// Width, height and baseline shift are parsed into a UnitValue before anything is
				// set, so if parsing throws, props is left unchanged for this key.
				UnitValue width = UnitValue.parse(parser.nextAposParam(true));
				props.set(WIDTH, WIDTH.createValue(width));
				break;
			case "height":
				UnitValue height = UnitValue.parse(parser.nextAposParam(true));
				props.set(HEIGHT, HEIGHT.createValue(height));
				break;
			case "baselineshift":
				UnitValue baselineShift = UnitValue.parse(parser.nextAposParam(true));
				props.set(BASELINE_SHIFT, BASELINE_SHIFT.createValue(baselineShift));
				break;
			case "border":
				props.set(BORDER, BORDER.createValue(parser.nextBooleanParam(false,
					true)));
				break;
			case "link":
				props.set(LINK, LINK.createValue(parser.nextAposParam(true)));
				break;
			case "description":
				props.set(DESCRIPTION, DESCRIPTION.createValue(parser
					.nextAposParam(true)));
				break;
			case "rotation":
				props.set(ROTATION, ROTATION.createValue(parser.nextIntParam(0,
					true)));
				break;
			case "hidden":
				props.set(HIDDEN, HIDDEN.createValue(parser.nextBooleanParam(false,
					true)));
				break;
			case "id":
				props.set(ID, ID.createValue(parser.nextAposParam(true)));
				break;
			case "role":
				String role = parser.nextAposParam(true);
				props.set(ROLE, ROLE.createValue(role));
				// The role is checked against the roles known for images, where an order of 0
				// means the name is not among them; ROLE has already been set on props when the
				// exception below is thrown.
				int orderInList = ElementRoleType.getOrderInDisplayList(
					MTextCommand.IMAGE, role);
				if (orderInList == 0)
					{
					// The reported position is the parser's last token offset shifted by
					// startOffset, and the valid image role names are passed along.
					throw parser.invalidParameter(MTextCommand.UNKNOWN, "", role,
							startOffset + parser.getLastTokenOffset(),
							ElementRoleType.getNames(MTextCommand.IMAGE));
					}
				break;
			default:
				// The listed names keep the mixed-case spelling "baselineShift" for display,
				// although matching above ignores case.
				throw parser.invalidParameter(MTextCommand.UNKNOWN, "", key,
						startOffset + parser.getLastTokenOffset(), new String[] { "url", "width",
						"height", "baselineShift", "border", "link", "description",
						"rotation", "hidden", "role", "id" });
			}
		}
	}
