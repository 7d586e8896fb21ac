/*
 * Models one .IMG ProcessCancel statement as an editable atom holding a single Boolean, which
 * generateLine writes as TRUE or FALSE. Unlike the program atoms, it extends AbstractImgSyntax and
 * keeps its value as a nullable Boolean object rather than a primitive. Its constructor sets sort
 * order -2. Its one setter follows the shared sequence: compare, assign, modified,
 * updateSnippet(true), fire event.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax atom for a .IMG ProcessCancel=... statement.
 */
public final class AtomImgProcessCancelSyntax extends AbstractImgSyntax {
	private Boolean mProcessCancel;
	
	public AtomImgProcessCancelSyntax(ISyntaxElement parent, ISourceSnippet snippet, Boolean processCancel) {
		super(parent, snippet, MTextCommand.IMG, "AtomImgProcessCancelSyntax" + uniqueTagIdent());
		mProcessCancel = processCancel;
		setSortOrder(-2);
	}
	
	@Override
	String generateLine() {
		if (isEmpty()) return null;
		StringBuffer result = new StringBuffer();
		result.append(".IMG ProcessCancel=");
		// mProcessCancel is unboxed directly, so it must be non-null whenever isEmpty lets the
		// call through. Output is upper case: Boolean.TRUE gives ".IMG ProcessCancel=TRUE" and
		// Boolean.FALSE gives ".IMG ProcessCancel=FALSE".
		result.append(mProcessCancel.booleanValue() ? "TRUE" : "FALSE");
		return result.toString();
	}	
	
	public Boolean getProcessCancel() {
		return mProcessCancel;
	}

	/**
	 * Uses Boolean.equals for two non-null values. Null against null counts as unchanged, while
	 * null against FALSE counts as changed, in either order.
	 */
	public boolean isProcessCancelChanged(Boolean processCancel) {
		if ((mProcessCancel == null && processCancel != null) ||
			(mProcessCancel != null && !mProcessCancel.equals(processCancel))) {
			return true;
		}
		return false;
	}

	public void setProcessCancel(Boolean processCancel) {
		if (isProcessCancelChanged(processCancel)) {
			mProcessCancel = processCancel;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "processCancel");
		}
	}

	@Override
	boolean isGlobalValue() {
		return false;
	}
	
	@Override
	public Object getPropertyValue(String propertyName) {
		if (PROPERTY_PROCESS_CANCEL.equals(propertyName)) return toObject(getProcessCancel());
		return null;
	}

	@Override
	public void setPropertyValue(String propertyName, Object value) {
		if (PROPERTY_PROCESS_CANCEL.equals(propertyName)) setProcessCancel((Boolean)value);
	}
	
	private static final String PROPERTY_PROCESS_CANCEL = "processCancel";
	private static final String[] PROPERTY_NAMES     = { PROPERTY_PROCESS_CANCEL, };
	private static final String[] PROPERTY_CATEGORIES= new String[1];
	private static final Class[]  PROPERTY_CLASSES   = { Boolean.class, };

	@Override
	public String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}

	@Override
	public Class[] getPropertyClasses() {
		return PROPERTY_CLASSES;
	}

	@Override
	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}
}
