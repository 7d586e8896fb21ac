/*
 * Represents a variable that shows a predefined value until resolve switches it to resolved mode
 * at a given document offset; reset switches it back. The mUsePredefinedValue flag steers
 * getValue, getDocumentOffset, getParent and getName. In predefined mode they defer to the
 * superclass. In resolved mode they use the stored offset and the part at that offset, and an
 * index given as a variable is looked up. toMTextString writes the *{NAME(index),value} form.
 */
package de.dorrevia.mtext.editor.model;

public class DelayedVariable extends Variable {
	private String mPredefinedValue;

	private boolean mUsePredefinedValue = true;

	private int mResolveDocumentOffset;
	
	public DelayedVariable(final AbstractDocumentPart parent, final VariableName name,
			final VariableValues variableValues, final FontData font, final String predefinedValue) {
		super(parent, name, variableValues, font);
		mPredefinedValue = predefinedValue;
	}
	
	/**
	 * In resolved mode, evaluate runs first so that the superclass value is current.
	 */
	public String getValue(boolean throwExceptions) {
		if (!mUsePredefinedValue)
			evaluate(throwExceptions);
		return (mUsePredefinedValue) ? mPredefinedValue : super.getValue(throwExceptions);
	}
	
	public UndoRedoOperation newUndoDeleteOperation(int position) {
		return new UndoInsertVariable(true, position, getName(), getFont(), mPredefinedValue);
	}
	
	/**
	 * Example: name "*X" with index "2" and predefined value "abc" gives "*{X(2),abc}". With an
	 * empty index and value it gives "*{X}". substring(1) drops the name's first character.
	 */
	public String toMTextString() {
		StringBuffer result = new StringBuffer();
		result.append("*{");
		VariableName name = getName();
		result.append(name.getName().substring(1));
		String index = name.getIndex();
		if (index != null && index.length() > 0) {
			result.append("(");
			result.append(index);
			result.append(")");
		}
		if (mPredefinedValue != null && mPredefinedValue.length() > 0) {
			result.append(",");
			result.append(mPredefinedValue);
		}
		result.append("}");
		return result.toString();
	}

	/**
	 * The offset and mode are stored before getLetters is called. Any call back into
	 * getDocumentOffset, getParent or getName during that rebuild therefore already sees resolved
	 * mode.
	 */
	public void resolve(int documentOffset, NoHyphenationMarkerPosition hyphenationState) {
		// clear now as documentOffset have changed and letters must use new ones
		this.mLetters = null; 
		mResolveDocumentOffset = documentOffset;
		mUsePredefinedValue = false;
		
		// directly force new set of letters and let index/value being resolved 
		getLetters(hyphenationState);
	}
	
	protected boolean isInterpretHyphenationChar() {
		return false;
	}
	
	public int getDocumentOffset() {
		return (mUsePredefinedValue) ? super.getDocumentOffset() : mResolveDocumentOffset;
	}
	
	/**
	 * A missing parent stays null in both modes. Otherwise resolved mode asks the document for the
	 * part at the stored offset.
	 */
	public AbstractDocumentPart getParent() {
		if (super.getParent() == null)
			return null;
		return (mUsePredefinedValue) ? super.getParent() :
			super.getParent().getDocument().getPartAtPosition(mResolveDocumentOffset);
	}
	
	/**
	 * Only the mode flips back; the letters built during resolve are not cleared here.
	 */
	public void reset() {
		mUsePredefinedValue = true;
	}
	
	public String getPredefinedValue() {
		return mPredefinedValue;
	}

	public VariableName getName() {
		VariableName name = super.getName();
		if (!mUsePredefinedValue) {
			if (name.isIndexed() && name.getIndex().startsWith("*")) {
				// resolve an indirect index given by a variable
				String resolvedIndex = mVariableValues.valueOf(
						VariableName.newVariableName(name.getIndex(), null),
						super.getDocumentOffset(), super.getParent());
				name = VariableName.newVariableName(name.getName(), resolvedIndex);
			}
			
		}
		return name;
	}
}
