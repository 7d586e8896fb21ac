package de.dorrevia.mtext.editor.model;

import java.util.HashMap;

/**
 * System fields will be put at the field information lists.
 *
 */
public class SystemField extends AbstractField implements Field {
	/**
	 * Argument of mneme field.
	 */
	private String mValue;

	/**
	 * Variable name. Does also contain variable index.
	 */
	private VariableName mVariableName;

	/**
	 * Position of X-Stream.
	 */
	private final int mPosition;

	/** Hash map to check if field name is a system field. */
	private final static HashMap/* <VariableName,Boolean> */FIELD_NAMES;

	/** Name of system field. */
	private final String mName;

	/** true if Command is part of an evaluation state. */
	protected boolean mIsEvaluated;

	/**
	 * Also stored in FIELD_NAMES so the flag can be queried by variable name alone.
	 */
	private final boolean mDefineOnFirstUsage;

	/** Source of the command inside an MText file. */
	private final String mMTextString;

	/**
	 * Construct a new field.
	 *
	 * @param offset
	 *            Offset of field.
	 * @param variable
	 *            Name of variable related to field.
	 */
	public SystemField(final int offset, final VariableName variable, final String name, final String value) {
		// Not defined on first usage and without MText source, so toMTextString returns null.
		this(offset, variable, name, value, false, null);
	}

	/**
	 * Construct a new field.
	 *
	 * @param offset
	 *            Offset of field.
	 * @param variable
	 *            Name of variable related to field.
	 */
	public SystemField(
			final int offset,
			final VariableName variable,
			final String name,
			final String value,
			final boolean defineOnFirstUsage,
			final String mtextString) {
		super();
		mVariableName = variable;
		mName = name;
		mPosition = offset;
		mValue = value;
		mDefineOnFirstUsage = defineOnFirstUsage;
		mMTextString = mtextString;
		// All access to the static FIELD_NAMES map is synchronized on the map itself; keep that
		// for any new access.
		synchronized (FIELD_NAMES) {
			// Entries are never removed, and a later field with an equal name overwrites the flag.
			// Only the name given here is registered, not one resolved later.
			FIELD_NAMES.put(mVariableName, Boolean.valueOf(defineOnFirstUsage));
		}
	}

	/**
	 * Calculate next field textual value. In the case of system fields, simply return the associated value.
	 *
	 * @see Field#evaluate(VariableValues, String)
	 */
	@Override
	public String evaluate(final VariableValues variables, final String fullName) {
		// The value is returned unchanged, whatever the variables hold.
		mIsEvaluated = true;
		return mValue;
	}

	/**
	 * Resolve indexed system variable index to an indexed variable name.
	 *
	 * @see Field#resolveIndexedVariables(VariableValues)
	 */
	@Override
	public void resolveIndexedVariables(final VariableValues variables) throws FieldEvaluationException {
		// Only indexed names are resolved; the field then reports the name with the resolved index
		// from changesVariable.
		if (mVariableName.getIndex() != null) {
			final String index = EditSet.resolveValue(variables, null, getDocumentOffset(), mVariableName.getIndex(),
					null);
			mVariableName = VariableName.newVariableName(mVariableName.getName(), index);
		}
	}

	/**
	 * Return the variable related to this system field.
	 *
	 * @see Field#changesVariable()
	 */
	@Override
	public VariableName changesVariable() {
		return mVariableName;
	}

	/**
	 * Fields do not have any state.
	 *
	 * @see Field#reset()
	 */
	@Override
	public void reset() {
	}

	/**
	 * Return the value returned from evaluation this field.
	 *
	 * @return The value returned from evaluation this field.
	 */
	public String getValue() {
		return (mValue);
	}

	/**
	 * Set system field value.
	 *
	 * @param value
	 *            The value to be set.
	 */
	void setValue(final String value) {
		mValue = value;
	}

	/**
	 * Return the name of this system field.
	 *
	 * @return Name of this system field.
	 */
	@Override
	public String getFieldName() {
		return (mName);
	}

	/**
	 * Compare this command to another command relative to their position in the stream.
	 *
	 * @param o
	 *            Other command.
	 * @return 0 if commands are equal by position. -1 if this is smaller than other command. +1 if this is bigger than
	 *         other command.
	 */
	@Override
	public int compareTo(final Object o) {
		// Any argument that is not a Field throws ClassCastException.
		return Command.compareFields(this, (Field) o);
	}

	/**
	 * Return text representation of <code>this</code>.
	 *
	 * @return Text representation of <code>this</code>.
	 */
	@Override
	public String toString() {
		// Produces e.g. <f i="12" t="name"/>.
		final StringBuffer result = new StringBuffer("<");
		result.append("f");
		result.append(" i=\"" + getDocumentOffset() + "\"");
		result.append(" t=\"");
		result.append(mName);
		result.append("\"/>");
		return (result.toString());
	}

	/**
	 * Defines if variable change should be marked as defined on first usage.
	 *
	 * @return True if variable should be marked as defined on first usage.
	 */
	@Override
	public boolean isDefineOnFirstUsage() {
		return mDefineOnFirstUsage;
	}

	@Override
	public String toMTextString(final String crlf) {
		// The source given at construction; null when built with the short constructor.
		return mMTextString;
	}

	/**
	 * Get inline mark related document offset.
	 *
	 * @return Inline mark related document offset.
	 */
	@Override
	public int getDocumentOffset() {
		return mPosition;
	}

	/**
	 * Check if inline is valid at the given position.
	 *
	 * @param position
	 *            Internal position to check.
	 * @param parent
	 *            Root parent of <code>this</code> or null.
	 * @param storeLastCommandOnly
	 *            Indicates if command valid state is calculated only for store of last command.
	 * @return True if inline is valid at the given position.
	 */
	@Override
	public boolean isValidAt(final int position, final AbstractDocumentPart parent, final boolean storeLastCommandOnly) {
		// Valid from its own offset onward, the offset included; parent and flag are ignored.
		if (getDocumentOffset() <= position) {
			return true;
		}
		return false;
	}

	/**
	 * Indicates if this command is not only stored in the command list but has to generate page events.
	 *
	 * @return true if this command is not only stored in the command list but has to generate page events.
	 */
	@Override
	public boolean isNotifyOnPageChange() {
		return false;
	}

	/**
	 * Indicates if this command should always be handled to the command list.
	 *
	 * @return True if this command should always be handled to the command list.
	 */
	@Override
	public boolean isAlwaysStoreInList() {
		return false;
	}

	static boolean isSystemFieldVariable(final VariableName variable) {
		synchronized (FIELD_NAMES) {
			return FIELD_NAMES.containsKey(variable);
		}
	}

	static boolean isDefineOnFirstUsageField(final VariableName variable) {
		synchronized (FIELD_NAMES) {
			final Boolean result = (Boolean) FIELD_NAMES.get(variable);
			// Unregistered variables report false.
			return result == null ? false : result.booleanValue();
		}
	}

	static {
		FIELD_NAMES = new HashMap/* <VariableName,Boolean> */();
	}
}
