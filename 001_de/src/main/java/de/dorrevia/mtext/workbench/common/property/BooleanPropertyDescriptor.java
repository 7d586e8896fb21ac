package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

import java.text.MessageFormat;

import org.eclipse.jface.viewers.ICellEditorValidator;

/**
 * A {@code PropertyDescriptor} for boolean values. The value is presented with a combo box field an
 * provides additionally the input of an variable name.
 * 
 */
public class BooleanPropertyDescriptor extends AbstractComboPropertyDescriptor implements
        IPropertyValueConverter {
    /**
     * When true, the combo has an empty entry at index 0, which moves "true" to index 1 and
     * "false" to index 2. TRUE and FALSE hold only without the empty entry.
     */
    private final boolean mAllowEmptyValue;

    /**
     * The index in the combo box, which represents the boolean value {@code true}.
     */
    public static final int TRUE = 0;

    /**
     * The index in the combo box, that represents the boolean value {@code false}.
     */
    public static final int FALSE = 1;

    /**
     * All words, which will be also recognized as boolean value {@code true}. (Must be lower case!)
     */
    private static final String[] TRUE_VALUES = { "true", "1", "yes" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    /**
     * All words, which will be also recognized as boolean value {@code false}. (Must be lower case!)
     */
    private static final String[] FALSE_VALUES = { "false", "0", "no" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    /**
     * Only String values can match. The input is lower-cased before comparing, so the word lists
     * must be lower case. For example "YES" matches "yes".
     */
    private static boolean isOneOf(final Object value, final String[] values) {
        if (!(value instanceof String)) {
            return false;
        }
        // Lower-casing uses the default locale.
        final String search = value.toString().toLowerCase();
        for (final String displayValue : values) {
            if (displayValue.equals(search)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a property description for a boolean value. A combo box is shown for the value, which
     * allow only the values {@code true} or {@code false}. The field will not allow to input any
     * other values.
     * 
     * @param id
     *            the property id
     * @param displayName
     *            the property display name
     */
    public BooleanPropertyDescriptor(final Object id, final String displayName) {
        this(id, displayName, false);
    }

    /**
     * Creates a property descriptor for a boolean value with may be empty. The combo box will
     * contain the values {@code true}, {@code false} and optionally an empty value.
     * 
     * @param id
     *            the property id
     * @param displayName
     *            the property display name
     * @param allowEmptyValue
     *            is the attribute optional
     */
    public BooleanPropertyDescriptor(final Object id, final String displayName,
            final boolean allowEmptyValue) {
        // The combo defaults to read-only, which allows the listed choices only.
        this(id, displayName, allowEmptyValue, true);
    }

    /**
     * Creates a property descriptor for a boolean value. The combo box will
     * contain the values {@code true}, {@code false} and optionally an empty value. If the property
     * is not read-only also input of an variable will be allowed.
     * 
     * @param id
     *            the property id
     * @param displayName
     *            the property display name
     * @param allowEmptyValue
     *            {@code true} to make the property optional
     * @param readOnly
     *            {@code true} if the property is displayed as read-only field
     */
    public BooleanPropertyDescriptor(final Object id, final String displayName,
            final boolean allowEmptyValue, final boolean readOnly) {
        this(id, displayName, allowEmptyValue, createEntries(allowEmptyValue), readOnly);
    }

    /**
     * Creates a property descriptor for a boolean value. The combo box will
     * contain the values {@code true}, {@code false} and optionally an empty value. If the property
     * is not read-only also input of an variable will be allowed.
     * 
     * @param id
     *            the property id
     * @param displayName
     *            the property display name
     * @param allowEmptyValue
     *            {@code true} to make the property optional
     * @param entries
     *            the labels of the combo box items
     * @param readOnly
     *            {@code true} if the property is displayed as read-only field
     */
    public BooleanPropertyDescriptor(final Object id, final String displayName,
            final boolean allowEmptyValue, final String[] entries, final boolean readOnly) {
        super(id, displayName, entries);

        mAllowEmptyValue = allowEmptyValue;

        setReadOnly(readOnly);
        // A validator is needed only for free text. A read-only combo can only deliver valid
        // indices.
        if (!readOnly) {
            setValidator(createValidator());
        }
    }

    private static String[] createEntries(final boolean allowEmptyValue) {
        return createEntries(allowEmptyValue,
                Messages.getString("BooleandPropertyDescriptor.Yes"), Messages.getString("BooleandPropertyDescriptor.No")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Creates the items of a combo box for a boolean value, which can be true, false or empty.
     * 
     * @param allowEmptyValue
     *            {@code true} if the property allows no value
     * @param trueValue
     *            the text to represent the boolean value {@code true}
     * @param falseValue
     *            the text to represent the boolean value {@code false}
     * @return the combo box labels
     */
    public static String[] createEntries(final boolean allowEmptyValue, String trueValue, String falseValue) {
        if (allowEmptyValue) {
            // The order of these entries is the index layout that integerToBoolean and
            // booleanToIndex rely on.
            return new String[] { "", trueValue, //$NON-NLS-1$
                    falseValue
            };
        }
        return new String[] { trueValue, falseValue };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object editorToProperty(final ISyntaxElement syntaxElement, final Object value) {
        // In read-only mode the value is a combo index. When the empty entry is allowed, it is
        // returned as "" rather than null.
        if (isReadOnly()) {
            final Boolean boolValue = integerToBoolean(value);
            if (mAllowEmptyValue && boolValue == null) {
                return ""; //$NON-NLS-1$
            } else {
                return boolValue;
            }
        }

        // In editable mode the value is typed text. Text that exactly matches a label becomes that
        // label's index and is then stored as the string "true" or "false". Any other text, such
        // as a variable reference, is returned unchanged.
        Object v = value;
        for (int i = 0; i < mLabels.length; i++) {
            if (mLabels[i].equals(v)) {
                v = i;
                break;
            }
        }
        if (v instanceof Number) {
            final Boolean b = integerToBoolean(v);
            return b == null ? null : b.toString();
        } else {
            return v;
        }
    }

    /**
     * With the empty entry, index 0 gives null, 1 gives TRUE, and 2 falls through to FALSE.
     * Without it, 0 gives TRUE and 1 gives FALSE. Any other number, or any value that is neither a
     * Number nor a Boolean, gives FALSE.
     */
    private Boolean integerToBoolean(final Object value) {
        if (value instanceof Number) {
            switch (((Number) value).intValue()) {
                case TRUE:
                    return mAllowEmptyValue ? null : Boolean.TRUE;
                case FALSE:
                    return mAllowEmptyValue ? Boolean.TRUE : Boolean.FALSE;
            }
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object propertyToEditor(final ISyntaxElement syntaxElement, final Object value) {
        // A read-only combo needs an index, not text.
        if (isReadOnly()) {
            return booleanToIndex(value);
        }

        // Recognised words are shown as the matching label. For example "1" or "No" shows the Yes
        // or No label. Anything else, such as a variable reference, is shown unchanged.
        if (isOneOf(value, TRUE_VALUES)) {
            return mLabels[booleanToIndex(Boolean.TRUE).intValue()];
        } else if (isOneOf(value, FALSE_VALUES)) {
            return mLabels[booleanToIndex(Boolean.FALSE).intValue()];
        } else {
            return value;
        }
    }

    /**
     * An Integer is taken as an index as is. Null, strings and other objects select index 0, which
     * is the empty entry or, without it, the true label.
     */
    private Integer booleanToIndex(final Object value) {
        if (value instanceof Boolean) {
            final boolean b = (Boolean) value;
            if (mAllowEmptyValue) {
                return b ? 1 : 2;
            } else {
                return b ? 0 : 1;
            }
        } else if (value instanceof Integer) {
            return (Integer) value;
        } else {
            return 0;
        }
    }

    ICellEditorValidator createValidator() {
        return new BooleanOrVariableValidator();
    }

    /**
     * Validates the input of a boolean property. Extends the based checks by an check whether an
     * variable is referenced and is valid.
     * 
     */
    class BooleanOrVariableValidator implements ICellEditorValidator {
        /**
         * {@inheritDoc}
         */
        @Override
        public String isValid(final Object value) {
            // An empty cell is always accepted.
            if (value == null) {
                return null;
            }
            // This is the same conversion used when the value is committed, so a chosen label is
            // checked as "true" or "false".
            final Object convertedValue = editorToProperty(null, value);
            if (convertedValue == null) {
                return null;
            }

            // Variable references that start with '*' and provider names that start with '$' are
            // skipped. The remaining characters are joined into one string, which must be a known
            // boolean word.
            final String s = convertedValue.toString();
            final StringBuilder content = new StringBuilder();
            StringBuilder name = null;
            StringBuilder index = null;
            StringBuilder defaultValue = null;
            for (int i = 0; i < s.length(); i++) {
                final char c = s.charAt(i);
                if (c == '*') {
                    if (name == null) {
                        name = new StringBuilder();
                    }
                    if (index == null) {
                        index = new StringBuilder();
                        defaultValue = new StringBuilder();
                    }
                    // A return value not greater than i means no reference was recognised at this
                    // position.
                    final int next = EditSet.resolveVariableName(s, i, name, index, defaultValue);
                    // no variable recognized: keep the current char as content
                    if (next > i) {
                        // continue after the found variable
                        i = next - 1;
                    } else {
                        content.append(c);
                    }
                } else if (c == '$') {
                    if (name == null) {
                        name = new StringBuilder();
                    }
                    final int next = EditSet.resolveDataProviderName(s, i, name);
                    // no provider name recognized: keep the current char as content
                    if (next > i) {
                        // continue after the found provider name
                        i = next - 1;
                    } else {
                        content.append(c);
                    }
                } else {
                    content.append(c);
                }
            }
            // A value made only of references, with no literal text, is accepted.
            if (content.length() == 0) {
                return null;
            }
            final String contentString = content.toString().toLowerCase();
            // For example "YES" is accepted as "yes", while "maybe" gives an error message that
            // quotes the whole converted input.
            if (!isOneOf(contentString, TRUE_VALUES) && !isOneOf(contentString, FALSE_VALUES)) {
                return MessageFormat.format(
                        Messages.getString("BooleanPropertyDescriptor.InvalidBooleanValue"), s); //$NON-NLS-1$
            }
            return null;
        }
    }
}
