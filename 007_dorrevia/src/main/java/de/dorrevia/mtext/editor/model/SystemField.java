package de.dorrevia.mtext.editor.model;

import java.util.HashMap;

/**
 * An {@link Field} that describes the changes to system variables internally, the field name is used to identify.
 */
public class SystemField extends AbstractField implements Field {
    private String mValue;
    private VariableName mVariableName;
    private final int mPosition;
    /**
     * Shared by all instances. For each variable it holds the defineOnFirstUsage flag of the most
     * recently constructed SystemField. Access is guarded by its own lock.
     */
    private final static HashMap FIELD_NAMES = new HashMap();
    private final String mName;
    protected boolean mIsEvaluated;
    private final boolean mDefineOnFirstUsage;
    private final String mMTextString;

    /**
     * Constructor.
     * 
     * @param position
     *            Position (end position) of field in model.
     * @param variable
     *            Variable name
     * @param name
     *            Name of field within M-Text markup
     * @param value
     *            Value of field
     */
    public SystemField(int position, VariableName variable, String name, String value) {
        this(position, variable, name, value, false, null);
    }

    /**
     * Creates a new system field
     * 
     * @param position
     *            position (end position) of field in model.
     * @param variable
     *            variable name
     * @param name
     *            name of field within M-Text markup
     * @param value
     *            value of field.
     * @param defineOnFirstUsage
     *            has field to be defined at first usage?
     * @param mtextString
     *            M-Text representation of field.
     */
    public SystemField(int position, VariableName variable, String name, String value, boolean defineOnFirstUsage, String mtextString) {
        mVariableName = variable;
        mName = name;
        mPosition = position;
        mValue = value;
        mDefineOnFirstUsage = defineOnFirstUsage;
        mMTextString = mtextString;
        // Every construction registers the variable, so a later field for the same variable
        // overwrites the earlier flag.
        synchronized (FIELD_NAMES) {
            FIELD_NAMES.put(mVariableName, defineOnFirstUsage);
        }
    }

    @Override
    public String evaluate(VariableValues variables, String text) {
        // The text argument is ignored; the stored value is always returned.
        mIsEvaluated = true;
        return mValue;
    }

    @Override
    public void resolveIndexedVariables(VariableValues variables) throws FieldEvaluationException {
        // An indexed name is replaced by one whose index is resolved at this field's offset, and
        // changesVariable then returns it. FIELD_NAMES still holds the name registered at
        // construction.
        if (mVariableName.getIndex() != null) {
            String index = EditSet.resolveValue(variables, null, getDocumentOffset(), mVariableName.getIndex(), null);
            mVariableName = VariableName.newVariableName(mVariableName.getName(), index);
        }
    }

    @Override
    public VariableName changesVariable() {
        return mVariableName;
    }

    @Override
    public void reset() {
    }

    /**
     * Returns the field value.
     * 
     * @return value of Field.
     */
    public String getValue() {
        return mValue;
    }

    void setValue(String value) {
        this.mValue = value;
    }

    @Override
    public String getFieldName() {
        return mName;
    }

    @Override
    public int compareTo(Object o) {
        return Command.compareFields(this, (Field) o);
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer("<");
        result.append("f");
        result.append(" i=\"" + getDocumentOffset() + "\"");
        result.append(" t=\"");
        result.append(mName);
        result.append("\"/>");
        return result.toString();
    }

    @Override
    public boolean isDefineOnFirstUsage() {
        return mDefineOnFirstUsage;
    }

    @Override
    public String toMTextString(String lineSeparator) {
        return mMTextString;
    }

    @Override
    public int getDocumentOffset() {
        return mPosition;
    }

    @Override
    public boolean isValidAt(int position, AbstractDocumentPart parent, boolean storeLastCommandOnly) {
        // Valid from its own offset onward, including the offset itself; parent and
        // storeLastCommandOnly play no part.
        return getDocumentOffset() <= position;
    }

    @Override
    public boolean isNotifyOnPageChange() {
        return false;
    }

    @Override
    public boolean isAlwaysStoreInList() {
        return false;
    }

    /**
     * True for any variable a SystemField was ever constructed for, because entries are never
     * removed.
     */
    static boolean isSystemFieldVariable(VariableName variable) {
        synchronized (FIELD_NAMES) {
            return FIELD_NAMES.containsKey(variable);
        }
    }

    /**
     * Variables with no registered SystemField report false.
     */
    static boolean isDefineOnFirstUsageField(VariableName variable) {
        synchronized (FIELD_NAMES) {
            Boolean result = (Boolean) FIELD_NAMES.get(variable);
            return result == null ? false : result;
        }
    }

}
