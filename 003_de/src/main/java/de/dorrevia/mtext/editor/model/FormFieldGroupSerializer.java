/*
 * Turns a FormFieldGroup into text lines, one line per element, each a ".FORMFIELD" keyword
 * followed by space-separated NAME=value properties. serialize emits the group's start line first,
 * then one line per radio group, then one line per form component, then a closing end line. Each
 * per-type method builds its line in a StringBuilder through appendProperty. appendProperty leaves
 * out values equal to their default, null values and empty values, and it quotes a value with
 * apostrophes only when asked to and when the value holds one of SPECIAL_CHARS. The class keeps no
 * state between calls.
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

public class FormFieldGroupSerializer {
    // Elements which makes it necessary to use ' for quoting the value.
    private static final char[] SPECIAL_CHARS = new char[] {
            ' ',
            '$',
            '*',
            '"',
            ','
    };

    /**
     * Returns the lines in a fixed order: start line, radio groups, components, and end line. If a
     * component has an unsupported type, an exception is thrown and no list is returned.
     */
    public List<String> serialize(FormFieldGroup group) {
        ArrayList<String> result = new ArrayList<String>();
        result.add(serializeFormFieldGroupStart(group));
        // Radio groups are written before any component, so their lines come ahead of the radio
        // buttons that refer to them through GROUP.
        for (RadioGroup rg : group.getRadioGroups()) {
            result.add(serializeRadioGroup(rg));
        }
        for (FormComponent component : group.getFormFieldComponents()) {
            // The first matching instanceof branch wins, so an instance of a subclass of an
            // earlier-tested type is serialized by that earlier branch.
            if (component instanceof Textfield) {
                result.add(serializeTextfield((Textfield) component));
            } else if (component instanceof Checkbox) {
                result.add(serializeCheckbox((Checkbox) component));
            } else if (component instanceof RadioButton) {
                result.add(serializeRadiobutton((RadioButton) component));
            } else if (component instanceof Combobox) {
                result.add(serializeCombobox((Combobox) component));
            } else if (component instanceof Button) {
                result.add(serializeButton((Button) component));
            } else if (component instanceof FormSignature) {
                result.add(serializeSignature((FormSignature) component));
            } else {
                throw new IllegalStateException(
                        "Unable to serialize " + component.getClass().getSimpleName());
            }
        }
        // The end marker has no properties and is always the last line, whatever the group
        // contains.
        result.add(".FORMFIELD END");
        return result;
    }

    /**
     * Writes the radio group's name and alternate name quoted when needed, and its two
     * representations unquoted. There are no defaults, so only null or empty values are left out.
     */
    private String serializeRadioGroup(RadioGroup rg) {
        StringBuilder result = new StringBuilder();
        result.append(".FORMFIELD RADIOGROUP");
        appendProperty(result, FormFieldProperty.NAME, rg.getName(), null, true);
        appendProperty(result, FormFieldProperty.ALTERNATENAME, rg.getAlternateName(), null, true);
        appendProperty(result, FormFieldProperty.PRINTREPRESENTATION, rg.getPrintRepresentation(), null, false);
        appendProperty(result, FormFieldProperty.INTERACTIVEREPRESENTATION, rg.getInteractiveRepresentation(), null, false);
        return result.toString();
    }

    /**
     * Buttons get the shared colour, flag and JavaScript event properties first, then their own
     * size, label and active-state colours. Each active colour and the transparency flag is
     * written only when it differs from the button default.
     */
    private String serializeButton(Button component) {
        StringBuilder result = new StringBuilder();
        result.append(".FORMFIELD BUTTON");
        serializeCommonProperties(component, result);
        // Width and height are wrapped as UnitValues in the internal unit, so the written text is
        // whatever UnitValue.toString produces.
        appendProperty(result, FormFieldProperty.WIDTH, new UnitValue(component.getSize().getWidth(), UnitValue.INTERNAL), null, false);
        appendProperty(result, FormFieldProperty.HEIGHT, new UnitValue(component.getSize().getHeight(), UnitValue.INTERNAL), null, false);
        appendProperty(result, FormFieldProperty.VALUE, escapeString(component.getValue()), null, true);
        appendProperty(result, FormFieldProperty.ACTIVEBACKGROUNDCOLOR, component.getActiveBackgroundColor(), Button.DEFAULT_ACTIVE_BACKGROUND_COLOR, false);
        appendProperty(result, FormFieldProperty.ACTIVEBORDERCOLOR, component.getActiveBorderColor(), Button.DEFAULT_ACTIVE_BORDER_COLOR, false);
        appendProperty(result, FormFieldProperty.ACTIVECOLOR, component.getActiveColor(), Button.DEFAULT_ACTIVE_COLOR, false);
        appendProperty(result, FormFieldProperty.TRANSPARENT, component.isTransparent(), Button.DEFAULT_TRANSPARENT, false);
        appendProperty(result, FormFieldProperty.FONT, FontInformationSerializer.serialize(component.getFont()), null, false);
        return result.toString();
    }

    /**
     * Signatures use only the basic position and name properties, without the colour, flag and
     * event set that serializeCommonProperties adds for the other component types.
     */
    private String serializeSignature(FormSignature component) {
        StringBuilder result = new StringBuilder();
        result.append(".FORMFIELD SIGNATURE");
        serializeBasicProperties(component, result);
        appendProperty(result, FormFieldProperty.WIDTH, new UnitValue(component.getSize().getWidth(), UnitValue.INTERNAL), null, false);
        appendProperty(result, FormFieldProperty.HEIGHT, new UnitValue(component.getSize().getHeight(), UnitValue.INTERNAL), null, false);
        appendProperty(result, FormFieldProperty.TRANSPARENT, component.isTransparent(), FormSignature.DEFAULT_TRANSPARENT, false);
        appendProperty(result, FormFieldProperty.REASONS, component.getReasons(), null, true);
        // There is no default here, so the reason-optional flag is written whenever it is
        // non-null, whether it is true or false.
        appendProperty(result, FormFieldProperty.REASONOPTIONAL, component.isReasonOptional(), null, true);
        appendProperty(result, FormFieldProperty.FONT, FontInformationSerializer.serialize(component.getFont()), null, false);
        return result.toString();
    }

    /**
     * Writes the position and the identity properties that every component line carries. The id is
     * written unquoted, even if it contains a space, while the alternate name is quoted when it
     * holds a special character.
     */
    protected void serializeBasicProperties(FormComponent component, StringBuilder result) {
        appendProperty(result, FormFieldProperty.X, new UnitValue(component.getX(), UnitValue.INTERNAL), null, false);
        appendProperty(result, FormFieldProperty.Y, new UnitValue(component.getY(), UnitValue.INTERNAL), null, false);
        appendProperty(result, FormFieldProperty.NAME, escapeString(component.getId()), null, false);
        appendProperty(result, FormFieldProperty.ALTERNATENAME, escapeString(component.getAlternateName()), null, true);
    }

    /**
     * Extends the basic properties with colours, state flags, the apply-changes option and eight
     * JavaScript event handlers. Everything except the basic part is omitted when it equals its
     * FormComponent default.
     */
    private void serializeCommonProperties(FormComponent component, StringBuilder result) {
        serializeBasicProperties(component, result);
        appendProperty(result, FormFieldProperty.BACKGROUNDCOLOR, component.getBackgroundColor(), FormComponent.DEFAULT_BACKGROUND_COLOR, false);
        // The border colour is compared against the foreground default, not a border-specific one,
        // so a border in that colour is omitted.
        appendProperty(result, FormFieldProperty.BORDERCOLOR, component.getBorderColor(), FormComponent.DEFAULT_FOREGROUND_COLOR, false);
        appendProperty(result, FormFieldProperty.COLOR, component.getColor(), FormComponent.DEFAULT_FOREGROUND_COLOR, false);
        appendProperty(result, FormFieldProperty.PRINTABLE, component.isPrintable(), FormComponent.DEFAULT_PRINTABLE, false);
        appendProperty(result, FormFieldProperty.HIDDEN, component.isHidden(), FormComponent.DEFAULT_HIDDEN, true);
        appendProperty(result, FormFieldProperty.READONLY, component.isReadOnly(), FormComponent.DEFAULT_READONLY, false);
        appendProperty(result, FormFieldProperty.EDITORVALUE, component.getEditorValue(), null, true);
        // Only an apply-changes option other than ON_SAVE reaches the output.
        appendProperty(result, FormFieldProperty.APPLYCHANGES, component.getApplyChangesOption(), ApplyChangesOption.ON_SAVE, false);

        // Event scripts are quoted whenever they contain a space or another special character. A
        // component with no handler for an event gets null or empty here, and the property is
        // dropped.
        appendProperty(result, FormFieldProperty.ONFOCUS, escapeString(component.getJsEventSource(EEventType.ON_FOCUS)), null, true, true);
        appendProperty(result, FormFieldProperty.ONBLUR, escapeString(component.getJsEventSource(EEventType.ON_BLUR)), null, true, true);
        appendProperty(result, FormFieldProperty.ONMOUSEPRESSED, escapeString(component.getJsEventSource(EEventType.ON_MOUSE_PRESSED)), null, true, true);
        appendProperty(result, FormFieldProperty.ONMOUSERELEASED, escapeString(component.getJsEventSource(EEventType.ON_MOUSE_RELEASED)), null, true, true);
        appendProperty(result, FormFieldProperty.ONVALIDATE, escapeString(component.getJsEventSource(EEventType.ON_VALIDATE)), null, true, true);
        appendProperty(result, FormFieldProperty.ONFORMAT, escapeString(component.getJsEventSource(EEventType.ON_FORMAT)), null, true, true);
        appendProperty(result, FormFieldProperty.ONMODIFY, escapeString(component.getJsEventSource(EEventType.ON_MODIFY)), null, true, true);
        appendProperty(result, FormFieldProperty.ONCLICK, escapeString(component.getJsEventSource(EEventType.ON_CLICK)), null, true, true);
    }

    private String escapeString(String value) {
        return value;
    }

    /**
     * Besides the common set, writes the size, the option list as one string, the default value
     * and the editable flag. The editable flag appears only when it differs from
     * Combobox.DEFAULT_EDITABLE.
     */
    private String serializeCombobox(Combobox component) {
        StringBuilder result = new StringBuilder();
        result.append(".FORMFIELD COMBOBOX");
        serializeCommonProperties(component, result);
        appendProperty(result, FormFieldProperty.WIDTH, new UnitValue(component.getSize().getWidth(), UnitValue.INTERNAL), null, false);
        appendProperty(result, FormFieldProperty.HEIGHT, new UnitValue(component.getSize().getHeight(), UnitValue.INTERNAL), null, false);
        appendProperty(result, FormFieldProperty.VALUES, escapeString(component.getValuesString()), null, true, true);
        appendProperty(result, FormFieldProperty.DEFAULTVALUE, escapeString(component.getDefaultValue()), null, true, true);
        appendProperty(result, FormFieldProperty.EDITABLE, component.isEditable(), Combobox.DEFAULT_EDITABLE, false, true);
        appendProperty(result, FormFieldProperty.FONT, FontInformationSerializer.serialize(component.getFont()), null, false);
        return result.toString();
    }

    /**
     * The start line carries the group position and anchoring, and not its contents.
     */
    private String serializeFormFieldGroupStart(FormFieldGroup group) {
        StringBuilder result = new StringBuilder();
        result.append(".FORMFIELD START");
        appendProperty(result, FormFieldProperty.X, new UnitValue(group.getX(), UnitValue.INTERNAL), null, false);
        appendProperty(result, FormFieldProperty.Y, new UnitValue(group.getY(), UnitValue.INTERNAL), null, false);
        // The horizontal anchor is written only when it is relative, so a reader of this text sees
        // a missing ANCHORX for the non-relative case.
        if (group.isAnchorXRelative()) {
            appendProperty(result, FormFieldProperty.ANCHORX, Anchor.Horizontal.RELATIVE, null, false);
        }
        // The vertical anchor has no default and is written whenever it is non-null.
        appendProperty(result, FormFieldProperty.ANCHORY, group.getVerticalAnchor(), null, false);
        // The default is TRUE, so the property appears only as a false value; a null value is also
        // skipped.
        appendProperty(result, FormFieldProperty.INTERACTIVEINOUTPUTFORMAT, group.isInteractiveInOutputFormat(),
                Boolean.TRUE, false);
        return result.toString();
    }

    /**
     * The checkbox size is a single value taken from the width, and the height is not written.
     */
    private String serializeCheckbox(Checkbox component) {
        StringBuilder result = new StringBuilder();
        result.append(".FORMFIELD CHECKBOX");
        serializeCommonProperties(component, result);
        appendProperty(result, FormFieldProperty.CHECKED, component.isChecked(), Checkbox.DEFAULT_CHECKED, false);
        appendProperty(result, FormFieldProperty.SIZE, new UnitValue(component.getSize().getWidth(),
                UnitValue.INTERNAL), null, false);
        return result.toString();
    }

    /**
     * Like the checkbox, but adds the GROUP id that links the button to a radio group line written
     * earlier.
     */
    private String serializeRadiobutton(RadioButton component) {
        StringBuilder result = new StringBuilder();
        result.append(".FORMFIELD RADIOBUTTON");
        serializeCommonProperties(component, result);
        appendProperty(result, FormFieldProperty.CHECKED, component.isChecked(), RadioButton.DEFAULT_CHECKED, false);
        appendProperty(result, FormFieldProperty.GROUP, component.getGroupId(), null, false);
        appendProperty(result, FormFieldProperty.SIZE, new UnitValue(component.getSize().getWidth(),
                UnitValue.INTERNAL), null, false);
        return result.toString();
    }

    /**
     * Text fields have the richest property set: the quoted text content plus layout flags, each
     * omitted when it equals its Textfield default.
     */
    private String serializeTextfield(Textfield component) {
        StringBuilder result = new StringBuilder();
        result.append(".FORMFIELD TEXTFIELD");
        serializeCommonProperties(component, result);
        appendProperty(result, FormFieldProperty.WIDTH, new UnitValue(component.getSize().getWidth(), UnitValue.INTERNAL), null, false);
        appendProperty(result, FormFieldProperty.HEIGHT, new UnitValue(component.getSize().getHeight(), UnitValue.INTERNAL), null, false);
        appendProperty(result, FormFieldProperty.TEXT, component.getText(), null, true);
        appendProperty(result, FormFieldProperty.MULTILINE, component.isMultiline(), Textfield.DEFAULT_MULTILINE, true);
        appendProperty(result, FormFieldProperty.DONOTSCROLL, component.isDoNotScroll(), Textfield.DEFAULT_DONOTSCROLL, true);
        // A maximum length equal to the default -1 is left out, so only a real limit such as 20
        // produces MAXLENGTH=20.
        appendProperty(result, FormFieldProperty.MAXLENGTH, component.getMaxLength(), -1, true);
        appendProperty(result, FormFieldProperty.ALIGNMENT, component.getAlignment(), Textfield.DEFAULT_ALIGNMENT, true);
        appendProperty(result, FormFieldProperty.FONT, FontInformationSerializer.serialize(component.getFont()), null, false);
        appendProperty(result, FormFieldProperty.TRANSPARENT, component.isTransparent(), Textfield.DEFAULT_TRANSPARENT, false);
        appendProperty(result, FormFieldProperty.COMB, component.isComb(), Textfield.DEFAULT_COMB, true);
        return result.toString();
    }

    /**
     * Returns true as soon as any one of the characters occurs in propValue. An empty chars array
     * or an empty string gives false.
     */
    private boolean containsAnyOf(String propValue, char[] chars) {
        for (char c : chars) {
            if (propValue.indexOf(c) > -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Convenience overload that always drops empty values.
     */
    private void appendProperty(StringBuilder result, FormFieldProperty name, Object value, Object defaultValue, boolean useAppos) {
        appendProperty(result, name, value, defaultValue, useAppos, true);
    }

    /**
     * Writes " NAME=value" to result, or nothing. The default check runs before the null check, so
     * a value equal to its default is skipped even when ignoreIfEmpty is false.
     */
    private void appendProperty(StringBuilder result, FormFieldProperty name, Object value, Object defaultValue, boolean useAppos, boolean ignoreIfEmpty) {
        if (defaultValue != null && defaultValue.equals(value)) {
            return; // Only properties differing from their default are written
        }
        if (value == null) {
            return;
        }
        String strValue;
        // Colours are written by their name, not by their numeric components.
        if (value instanceof Color) {
            strValue = ((Color) value).getName();
        } else if (value instanceof String[]) {
            StringBuilder v = new StringBuilder();
            v.append('(');
            String[] strings = (String[]) value;
            for (int i = 0; i < strings.length; i++) {
                if (i > 0) {
                    v.append(',');
                }
                appendValue(v, strings[i], true);
            }
            v.append(')');
            strValue = v.toString();
            // The list is not wrapped in apostrophes as a whole, even though the comma and
            // parentheses would otherwise trigger quoting.
            useAppos = false;
        } else {
            strValue = value.toString();
        }
        // Runs after conversion to text, so a non-null object whose text form is "" is dropped
        // when ignoreIfEmpty is true.
        if (ignoreIfEmpty && strValue.isEmpty()) {
            return;
        }
        result.append(' ');
        // The property name is written with its toString form.
        result.append(name);
        result.append('=');
        appendValue(result, strValue, useAppos);
    }

    /**
     * Wraps the value in apostrophes only when quoting is requested and the value contains one of
     * SPECIAL_CHARS. For example "x*y" becomes 'x*y', while "xy" or an unrequested quote is
     * written as is.
     */
    private void appendValue(StringBuilder result, String strValue, boolean useAppos) {
        if (useAppos && containsAnyOf(strValue, SPECIAL_CHARS)) {
            result.append('\'');
            result.append(strValue);
            result.append('\'');
        } else {
            result.append(strValue);
        }
    }
}
