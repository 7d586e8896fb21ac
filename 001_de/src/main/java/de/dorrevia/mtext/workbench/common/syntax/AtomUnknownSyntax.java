/*
 * Keeps a line as a command plus a free expression string holding the rest of the line, and
 * rebuilds the text from those two parts. setExpression, also reached by name through
 * setPropertyValue, replaces the expression only when it differs. It then marks the element
 * modified, refreshes the snippet and fires an "expression" change event.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomUnknownSyntax extends AtomMTextSyntax {

	private String mExpression;

	public AtomUnknownSyntax(ISyntaxElement parent, ISourceSnippet snippet, MTextCommand command, String expression) {
		super(parent, snippet, command, "AtomUnknownSyntax" + uniqueTagIdent());
		mExpression = expression;
	}

	String generateLine() {
		if (isEmpty()) { return null; }
		StringBuffer result = new StringBuffer();
		// The command keyword is written only for a known command; for MTextCommand.UNKNOWN the
		// line begins directly with the expression part.
		if (!MTextCommand.UNKNOWN.equals(getOperationCode())) { result.append(getOperationCode().getValue()); }
		// The expression is appended through ifSet with a single space as separator.
		result.append(ifSet(mExpression, " "));
		return result.toString();
	}

	public String getExpression() {
		return mExpression;
	}

	/**
	 * Null-safe: null against null is unchanged, and a null on only one side counts as a change.
	 */
	public boolean isExpressionChanged(String expression) {
		if (mExpression == null && expression != null ||
			mExpression != null && !mExpression.equals(expression)) { return true; }
		return false;
	}

	public void setExpression(String expression) {
		if (isExpressionChanged(expression)) {
			mExpression = expression;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "expression");
		}
	}

	boolean isGlobalValue() { return false; }

	public Object getPropertyValue(String propertyName) {
		if ("expression".equals(propertyName)) { return toObject(getExpression()); }
		return null;
	}

	public void setPropertyValue(String propertyName, Object value) {
		if ("expression".equals(propertyName)) { setExpression((String)value); }
	}

	private final static String[] PROPERTY_NAMES = {"expression"};
	private final static Class[] PROPERTY_CLASSES = {String.class};

	public String[] getPropertyNames() { return PROPERTY_NAMES; }

	public Class[] getPropertyClasses() { return PROPERTY_CLASSES; }

}
