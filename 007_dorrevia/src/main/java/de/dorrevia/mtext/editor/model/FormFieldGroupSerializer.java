/*
 * Turns a FormFieldGroup into text lines of FORMFIELD commands. serialize emits a START line with
 * the group position and anchors, then one RADIOGROUP line per radio group, then one line per
 * component chosen by its runtime type, and last an END line. Each line is built in a
 * StringBuilder by a per-type method, and most of these share serializeBasicProperties or
 * serializeCommonProperties. Every property passes through appendProperty, which drops values that
 * are null, equal to their default or empty. appendValue then wraps the text in apostrophes when
 * quoting is requested and the text holds a special character.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.format.extensions.iforms.FontInformationSerializer;
import de.dorrevia.mtext.format.extensions.iforms.components.Button;
import de.dorrevia.mtext.format.extensions.iforms.components.Checkbox;
import de.dorrevia.mtext.format.extensions.iforms.components.Combobox;
import de.dorrevia.mtext.format.extensions.iforms.components.EEventType;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.FormSignature;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioButton;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioGroup;
import de.dorrevia.mtext.format.extensions.iforms.components.Textfield;

import java.util.ArrayList;
import java.util.List;

public class FormFieldGroupSerializer
{
	/**
	 * Characters that make appendValue wrap a value in apostrophes when quoting is requested; one
	 * occurrence of any of them is enough.
	 */
	private static final char[] SPECIAL_CHARS = { ' ', '$', '*', '"', ',' };

	/**
	 * Returns one string per output line, in write order; a group with no radio groups and no
	 * components yields just the START and END lines. A component of any other type throws
	 * IllegalStateException, and no list is returned.
	 */
	public List<String> serialize(final FormFieldGroup group)
	{
		final List<String> result = new ArrayList<String>();

		result.add(serializeFormFieldGroupStart(group));

		// Radio groups are written before any component line.
		List<RadioGroup> radioGroups = group.getRadioGroups();
		for (RadioGroup rg : radioGroups)
		{
			result.add(serializeRadioGroup(rg));
		}

		List<FormComponent> formComponents = group.getFormFieldComponents();
		for (FormComponent component : formComponents)
		{
			if (component instanceof Textfield)
			{
				result.add(serializeTextfield((Textfield) component));
			}
			else if (component instanceof Checkbox)
			{
				result.add(serializeCheckbox((Checkbox) component));
			}
			else if (component instanceof RadioButton)
			{
				result.add(serializeRadiobutton((RadioButton) component));
			}
			else if (component instanceof Combobox)
			{
				result.add(serializeCombobox((Combobox) component));
			}
			else if (component instanceof Button)
			{
				result.add(serializeButton((Button) component));
			}
			else if (component instanceof FormSignature)
			{
				result.add(serializeSignature((FormSignature) component));
			}
			else
			{
				throw new IllegalStateException("Unable to serialize " + component.getClass().getSimpleName());
			}
		}
		// Added after all component lines, so it is always the last entry of the list.
		result.add(".FORMFIELD END");
		return result;
	}

	/**
	 * Name and alternate name may be quoted, the two representations never are; none has a
	 * default, so each is left out only when null or its text is empty.
	 */
	private String serializeRadioGroup(RadioGroup rg)
	{
		final StringBuilder result = new StringBuilder();
		result.append(".FORMFIELD RADIOGROUP");
		appendProperty(result, FormFieldProperty.NAME, rg.getName(), null, true);
		appendProperty(result, FormFieldProperty.ALTERNATENAME, rg.getAlternateName(), null, true);
		appendProperty(result, FormFieldProperty.PRINTREPRESENTATION, rg.getPrintRepresentation(), null, false);
		appendProperty(result, FormFieldProperty.INTERACTIVEREPRESENTATION, rg.getInteractiveRepresentation(), null, false);
		return result.toString();
	}

	private String serializeButton(Button component)
	{
		final StringBuilder result = new StringBuilder();
		result.append(".FORMFIELD BUTTON");

		// Basic and common properties come right after the keyword, ahead of the button's size,
		// value, active colours, transparency and font.
		serializeCommonProperties(component, result);

		appendProperty(result, FormFieldProperty.WIDTH, new UnitValue(component.getSize().getWidth(),
				UnitValue.INTERNAL), null, false);
		appendProperty(result, FormFieldProperty.HEIGHT, new UnitValue(
				component.getSize().getHeight(), UnitValue.INTERNAL), null, false);
		appendProperty(result, FormFieldProperty.VALUE, escapeString(component.getValue()), null, true);

		// Each active colour is written by its Color name and omitted while it equals the button
		// default.
		appendProperty(result, FormFieldProperty.ACTIVEBACKGROUNDCOLOR,
				component.getActiveBackgroundColor(), Button.DEFAULT_ACTIVE_BACKGROUND_COLOR,
				false);
		appendProperty(result, FormFieldProperty.ACTIVEBORDERCOLOR,
				component.getActiveBorderColor(), Button.DEFAULT_ACTIVE_BORDER_COLOR,
				false);
		appendProperty(result, FormFieldProperty.ACTIVECOLOR,
				component.getActiveColor(), Button.DEFAULT_ACTIVE_COLOR,
				false);

		appendProperty(result, FormFieldProperty.TRANSPARENT, component.isTransparent(),
				Button.DEFAULT_TRANSPARENT, false);

		// The font is first turned into text by FontInformationSerializer; an empty result drops
		// the FONT property.
		appendProperty(result, FormFieldProperty.FONT, FontInformationSerializer.serialize(component.getFont()), null,
				false);

		return result.toString();
	}

	private String serializeSignature(FormSignature component)
	{
		final StringBuilder result = new StringBuilder();
		result.append(".FORMFIELD SIGNATURE");

		// Signatures get only the basic properties, without the colours, flags and script handlers
		// that serializeCommonProperties adds.
		serializeBasicProperties(component, result);

		appendProperty(result, FormFieldProperty.WIDTH, new UnitValue(component.getSize().getWidth(),
				UnitValue.INTERNAL), null, false);
		appendProperty(result, FormFieldProperty.HEIGHT, new UnitValue(
				component.getSize().getHeight(), UnitValue.INTERNAL), null, false);

		appendProperty(result, FormFieldProperty.TRANSPARENT, component.isTransparent(),
				FormSignature.DEFAULT_TRANSPARENT, false);

		// If getReasons returns a String[], appendProperty writes it as a parenthesized list with
		// each element quoted on its own; a null value leaves REASONS out.
		appendProperty(result, FormFieldProperty.REASONS, component.getReasons(), null, true);
		// With no default, REASONOPTIONAL is written as its toString text whenever the value is
		// not null.
		appendProperty(result, FormFieldProperty.REASONOPTIONAL, component.isReasonOptional(), null, true);

		appendProperty(result, FormFieldProperty.FONT, FontInformationSerializer.serialize(component.getFont()), null,
				false);

		return result.toString();
	}

	/**
	 * Writes X, Y, NAME and ALTERNATENAME at the start of every component line; being protected,
	 * it can be overridden, and serializeCommonProperties calls it too. NAME comes from the
	 * component id and is never quoted, since useAppos is false.
	 */
	protected void serializeBasicProperties(FormComponent component, StringBuilder result)
	{
		// Coordinates are wrapped in a UnitValue with the INTERNAL unit and written through its
		// toString; with no default they appear unless that text is empty.
		appendProperty(result, FormFieldProperty.X, new UnitValue(component.getX(), UnitValue.INTERNAL), null, false);
		appendProperty(result, FormFieldProperty.Y, new UnitValue(component.getY(), UnitValue.INTERNAL), null, false);
		appendProperty(result, FormFieldProperty.NAME, escapeString(component.getId()), null, false);
		appendProperty(result, FormFieldProperty.ALTERNATENAME, escapeString(component.getAlternateName()), null, true);
	}

	/**
	 * Adds colours, printable/hidden/read-only flags, editor value, apply-changes mode and the
	 * script source of each event type after the basic properties; every component type except
	 * signatures uses it.
	 */
	private void serializeCommonProperties(FormComponent component, StringBuilder result)
	{
		serializeBasicProperties(component, result);
		
		appendProperty(result, FormFieldProperty.BACKGROUNDCOLOR, component.getBackgroundColor(), FormComponent.DEFAULT_BACKGROUND_COLOR,
				false);
		appendProperty(result, FormFieldProperty.BORDERCOLOR, component.getBorderColor(),
				FormComponent.DEFAULT_FOREGROUND_COLOR, false);
		appendProperty(result, FormFieldProperty.COLOR, component.getColor(), FormComponent.DEFAULT_FOREGROUND_COLOR, false);
		appendProperty(result, FormFieldProperty.PRINTABLE, component.isPrintable(), FormComponent.DEFAULT_PRINTABLE, false);
		appendProperty(result, FormFieldProperty.HIDDEN, component.isHidden(), FormComponent.DEFAULT_HIDDEN, true);
		appendProperty(result, FormFieldProperty.READONLY, component.isReadOnly(), FormComponent.DEFAULT_READONLY, false);
		appendProperty(result, FormFieldProperty.EDITORVALUE, component.getEditorValue(), null, true);
		// APPLYCHANGES is left out when it is ON_SAVE, so only other options reach the output.
		appendProperty(result, FormFieldProperty.APPLYCHANGES, component.getApplyChangesOption(), ApplyChangesOption.ON_SAVE, false);

		// Each event script is quoted if it holds a special character and dropped when null or
		// empty, so a component without scripts gets none of these event properties.
		appendProperty(result, FormFieldProperty.ONFOCUS, escapeString(component.getJsEventSource(EEventType.ON_FOCUS)), null, true);
		appendProperty(result, FormFieldProperty.ONBLUR, escapeString(component.getJsEventSource(EEventType.ON_BLUR)), null, true);
		appendProperty(result, FormFieldProperty.ONMOUSEPRESSED, escapeString(component.getJsEventSource(EEventType.ON_MOUSE_PRESSED)),
				null, true);
		appendProperty(result, FormFieldProperty.ONMOUSERELEASED, escapeString(component.getJsEventSource(EEventType.ON_MOUSE_RELEASED)),
				null, true);
		appendProperty(result, FormFieldProperty.ONVALIDATE, escapeString(component.getJsEventSource(EEventType.ON_VALIDATE)), null,
				true);
		appendProperty(result, FormFieldProperty.ONFORMAT, escapeString(component.getJsEventSource(EEventType.ON_FORMAT)), null, true);
		appendProperty(result, FormFieldProperty.ONMODIFY, escapeString(component.getJsEventSource(EEventType.ON_MODIFY)), null, true);
		appendProperty(result, FormFieldProperty.ONCLICK, escapeString(component.getJsEventSource(EEventType.ON_CLICK)), null, true);
	}

	/**
	 * Names, alternate names, button and combobox values and all event scripts pass through here,
	 * so a change here affects all of them at once.
	 */
	private String escapeString(String value)
	{
		// values are currently written unchanged
		return value;
	}

	private String serializeCombobox(Combobox component)
	{
		final StringBuilder result = new StringBuilder();
		result.append(".FORMFIELD COMBOBOX");
		serializeCommonProperties(component, result);
		appendProperty(result, FormFieldProperty.WIDTH, new UnitValue(component.getSize().getWidth(),
				UnitValue.INTERNAL), null, false);
		appendProperty(result, FormFieldProperty.HEIGHT, new UnitValue(
				component.getSize().getHeight(), UnitValue.INTERNAL), null, false);

		// The choices arrive as one string from getValuesString and are quoted as a whole when
		// they hold a comma or other special character, e.g. a,b becomes 'a,b'.
		appendProperty(result, FormFieldProperty.VALUES, escapeString(component.getValuesString()), null, true, true);
		appendProperty(result, FormFieldProperty.DEFAULTVALUE, escapeString(component.getDefaultValue()), null, true, true);
		// EDITABLE is skipped when it equals Combobox.DEFAULT_EDITABLE.
		appendProperty(result, FormFieldProperty.EDITABLE, component.isEditable(), Combobox.DEFAULT_EDITABLE, false, true);
		appendProperty(result, FormFieldProperty.FONT, FontInformationSerializer.serialize(component.getFont()), null,
				false);
		return result.toString();
	}

	private String serializeFormFieldGroupStart(FormFieldGroup group)
	{
		final StringBuilder result = new StringBuilder();
		result.append(".FORMFIELD START");
		appendProperty(result, FormFieldProperty.X, new UnitValue(group.getX(), UnitValue.INTERNAL), null, false);
		appendProperty(result, FormFieldProperty.Y, new UnitValue(group.getY(), UnitValue.INTERNAL), null, false);
		// ANCHORX is written only for a relative anchor, so its absence stands for the
		// non-relative case; ANCHORY is always passed and is left out only when null or empty.
		if (group.isAnchorXRelative())
		{
			appendProperty(result, FormFieldProperty.ANCHORX, Anchor.Horizontal.RELATIVE, null, false);
		}
		appendProperty(result, FormFieldProperty.ANCHORY, group.getVerticalAnchor(), null, false);
		// Because Boolean.TRUE is the default, this property appears only when the group reports
		// false.
		appendProperty(result, FormFieldProperty.INTERACTIVEINOUTPUTFORMAT, group.isInteractiveInOutputFormat(), Boolean.TRUE, false);
		return result.toString();
	}

	private String serializeCheckbox(Checkbox component)
	{
		final StringBuilder result = new StringBuilder();
		result.append(".FORMFIELD CHECKBOX");

		serializeCommonProperties(component, result);
		appendProperty(result, FormFieldProperty.CHECKED, component.isChecked(), Checkbox.DEFAULT_CHECKED, false);
		// A checkbox has a single SIZE, taken from the width; the height is not written.
		appendProperty(result, FormFieldProperty.SIZE, new UnitValue(component.getSize().getWidth(), UnitValue.INTERNAL),
				null, false);
		return result.toString();
	}

	private String serializeRadiobutton(RadioButton component)
	{
		final StringBuilder result = new StringBuilder();
		result.append(".FORMFIELD RADIOBUTTON");
		
		serializeCommonProperties(component, result);
		
		appendProperty(result, FormFieldProperty.CHECKED, component.isChecked(), RadioButton.DEFAULT_CHECKED, false);
		// The group id is written unquoted, since useAppos is false.
		appendProperty(result, FormFieldProperty.GROUP, component.getGroupId(), null, false);
		// As with checkboxes, only the width is written as SIZE.
		appendProperty(result, FormFieldProperty.SIZE, new UnitValue(component.getSize().getWidth(), UnitValue.INTERNAL),
				null, false);
		return result.toString();
	}

	private String serializeTextfield(Textfield component)
	{
		final StringBuilder result = new StringBuilder();
		result.append(".FORMFIELD TEXTFIELD");

		serializeCommonProperties(component, result);

		appendProperty(result, FormFieldProperty.WIDTH, new UnitValue(component.getSize().getWidth(), UnitValue.INTERNAL),
				null, false);
		appendProperty(result, FormFieldProperty.HEIGHT, new UnitValue(
				component.getSize().getHeight(), UnitValue.INTERNAL), null, false);

		// The text skips escapeString, but it is still quoted like other values when it holds a
		// special character.
		appendProperty(result, FormFieldProperty.TEXT, component.getText(), null, true);
		appendProperty(result, FormFieldProperty.MULTILINE, component.isMultiline(), Textfield.DEFAULT_MULTILINE, true);
		appendProperty(result, FormFieldProperty.DONOTSCROLL, component.isDoNotScroll(), Textfield.DEFAULT_DONOTSCROLL, true);
		// Skipped when the value equals the Integer -1; equals compares the type as well, so a
		// value boxed to another numeric type is written even when it is -1.
		appendProperty(result, FormFieldProperty.MAXLENGTH, component.getMaxLength(), -1, true);
		appendProperty(result, FormFieldProperty.ALIGNMENT, component.getAlignment(), Textfield.DEFAULT_ALIGNMENT, true);
		appendProperty(result, FormFieldProperty.FONT, FontInformationSerializer.serialize(component.getFont()), null,
				false);
		appendProperty(result, FormFieldProperty.TRANSPARENT, component.isTransparent(), Textfield.DEFAULT_TRANSPARENT, false);
		appendProperty(result, FormFieldProperty.COMB, component.isComb(), Textfield.DEFAULT_COMB, true);

		return result.toString();
	}

	/**
	 * Returns true at the first char of chars found in propValue, and false when none occurs or
	 * chars is empty; propValue must not be null.
	 */
	private boolean containsAnyOf(String propValue, char[] chars)
	{
		for (char c : chars)
		{
			if (propValue.indexOf(c) > -1)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Shorthand that always drops values whose text is empty.
	 */
	private void appendProperty(StringBuilder result, FormFieldProperty name, Object value, Object defaultValue, boolean useAppos)
	{
		appendProperty(result, name, value, defaultValue, useAppos, true);
	}

	/**
	 * The checks run in a fixed order: default first, then null, then formatting, then emptiness
	 * of the formatted text. For example, a Color equal to its default is skipped before getName
	 * is called, and a non-default value with text a b and useAppos true is appended as a space,
	 * the property name, '=' and a b between apostrophes.
	 */
	private void appendProperty(StringBuilder result, FormFieldProperty name, Object value, Object defaultValue, boolean useAppos,
			boolean ignoreIfEmpty)
	{
		// equals is called on the default, so a null value never matches a non-null default and
		// falls through to the null check below.
		if (defaultValue != null && defaultValue.equals(value))
		{
			return;
		}

		if (value == null)
		{
			return;
		}

		final String strValue;
		if (value instanceof Color)
		{
			strValue = ((Color) value).getName();
		}
		else if (value instanceof String[])
		{
			// For {"x","y z"} this builds (x,'y z'): each element is quoted on its own. An empty
			// array gives (), which is not empty text and is still written; a null element throws
			// NullPointerException in containsAnyOf.
			final StringBuilder valueBuilder = new StringBuilder();
			valueBuilder.append('(');
			final String[] strings = (String[]) value;
			for (int i = 0; i < strings.length; i++)
			{
				if (i > 0)
				{
					valueBuilder.append(',');
				}
				appendValue(valueBuilder, strings[i], true);
			}
			valueBuilder.append(')');
			strValue = valueBuilder.toString();
			// Turned off so that the list's own commas do not cause the whole list to be wrapped
			// in apostrophes again.
			useAppos = false;
		}
		else
		{
			strValue = value.toString();
		}

		// The check sees the formatted text, so a Color with an empty name or a value whose
		// toString is empty is skipped as well.
		if (ignoreIfEmpty && strValue.isEmpty())
		{
			return;
		}

		result.append(' ');
		result.append(name);
		result.append('=');

		appendValue(result, strValue, useAppos);
	}

	/**
	 * Copies the text as is and adds one apostrophe on each side only when useAppos is true and a
	 * special character occurs; e.g. ab stays ab, while a$b becomes 'a$b'.
	 */
	private void appendValue(StringBuilder result, final String strValue, boolean useAppos)
	{
		// quote only values that contain one of the special characters
		if (useAppos && containsAnyOf(strValue, SPECIAL_CHARS))
		{
			result.append('\'');
			result.append(strValue);
			result.append('\'');
		}
		else
		{
			result.append(strValue);
		}
	}

}
