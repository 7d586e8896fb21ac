package de.dorrevia.mtext.editor.model;

/** Logical element that sets the value of a MText variable. When saved in a MText document
  *  it is identical to a &lt;#SET field, but is just temporarily added to the EditDokument for
  * obtaining the variable values for editing or calculating element positions. */
public class LocalVariableValue extends AbstractSetCommand implements EvaluatedField {
    /** Whether this variable was created by default when creating a new document and should not
     * be stored in the modified document. */
    private boolean mDefaultLocalVariable;

    public LocalVariableValue(final AbstractDocumentPart parent, final FontData font, final VariableName targetVariable,
                              final String value, final boolean defaultLocalVariable) {
        // The expression argument is null; the value lives in mValue instead, which is assigned
        // right after this call.
        super(parent, font, MTextCommand.SET, targetVariable, null);

        mValue = value;
        mDefaultLocalVariable = defaultLocalVariable;
        // Always temporary. isTemporary below also returns true whatever this flag holds.
        setTemporary(true);
    }

    @Override
	public String evaluate(final VariableValues variables, final String fullName) {
        return mValue;
    }

    @Override
	public void reset() {
    }

    @Override
	public String toMTextString(String crlf) {
        // Writes nothing, so this element never appears in the saved MText text.
        return "";
    }

    @Override
    public String getValue() {
        return mValue;
    }

    void setValue(final String value) {
        mValue = value;
    }

    @Override
    public boolean isNotifyOnPageChange() {
        return false;
    }

    @Override
    protected void afterInsert() {
        // Reports each insertion to the document that owns the parent.
        getParent().getDocument().localVariableInserted(this);
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
	public String toString() {
        // Debug form such as <l f="3" t="7" v="X" val="1"/>, where f and t are the start and end
        // document offsets.
        final StringBuffer result = new StringBuffer();

        result.append("<");
        result.append("l");
        result.append(" f=\"" + getDocumentOffset() + "\"");
        result.append(" t=\"" + getEndOffset() + "\"");
        result.append(" v=\"");
        result.append(getVariable());
        result.append("\" val=\"");
        result.append(mValue);
        result.append("\"/>\n");

        return result.toString();
    }

    @Override
    public UndoRedoOperation newUndoDeleteOperation(int position) {
        // The undo record carries the default flag and the current value, so undoing a delete
        // restores both.
        return new UndoInsertArithmeticCommand(true, position, getFont(), mCommand, true, mDefaultLocalVariable,
                getVariable(), mValue, null, null, isTemporary());
    }

    @Override
    public boolean isTemporary() {
        return true;
    }

    /** Whether this MText command should be stored in the list of MText commands in the document part,
     *  that may itself appear as a format attribute in EditField */
    @Override
    public boolean isAlwaysStoreInList() {
        return false;
    }

    public boolean isDefaultLocalVariable() {
        return mDefaultLocalVariable;
    }
}
