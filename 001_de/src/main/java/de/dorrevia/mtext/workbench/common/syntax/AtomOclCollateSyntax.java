/*
 * Keeps a collate flag and renders it as an OCL PAGE_CONTROL COLLATE line, using YES or NO rather
 * than Java's boolean text. Edits through setCollate or setPropertyValue share one change check.
 * After that check they mark the element modified, refresh its snippet and fire a "collate" event,
 * in that order. Unlike the bar atoms, the constructor sets no insertion point or sort order.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomOclCollateSyntax extends AtomMTextSyntax {
	private boolean mCollate;

	public AtomOclCollateSyntax(ISyntaxElement parent, ISourceSnippet snippet, boolean collate) {
		super(parent, snippet, MTextCommand.OCL, "AtomOclCollateSyntax" + uniqueTagIdent());
		mCollate = collate;
	}

	/**
	 * true yields ".OCL PAGE_CONTROL COLLATE=YES" and false yields "...COLLATE=NO"; when isEmpty()
	 * is true, null is returned instead of a line.
	 */
	String generateLine() {
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		result.append(".OCL PAGE_CONTROL COLLATE=");
		result.append(mCollate ? "YES" : "NO");
		return result.toString();
	}

	public boolean isCollate() {
		return mCollate;
	}

	public boolean isCollateChanged(boolean collate) {
		if (mCollate != collate) {
			return true;
		}
		return false;
	}

	public void setCollate(boolean collate) {
		if (isCollateChanged(collate)) {
			mCollate = collate;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, COLLATE_PROPERTY);
		}
	}

	boolean isGlobalValue() {
		return false;
	}

	private static final String COLLATE_PROPERTY = "collate";

	public Object getPropertyValue(String propertyName) {
		if (COLLATE_PROPERTY.equals(propertyName)) {
			return toObject(isCollate());
		}
		return null;
	}

	/**
	 * Unknown property names are ignored; booleanValue converts the incoming object before the
	 * setter's change check.
	 */
	public void setPropertyValue(String propertyName, Object value) {
		if (COLLATE_PROPERTY.equals(propertyName)) {
			setCollate(booleanValue(value));
		}
	}

	private static final String[] PROPERTY_NAMES = new String[] { COLLATE_PROPERTY };
	private static final String[] PROPERTY_CATEGORIES = new String[1];
	private static final Class[] PROPERTY_CLASSES = new Class[] { Boolean.TYPE };

	public String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}

	public Class[] getPropertyClasses() {
		return PROPERTY_CLASSES;
	}

	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}

}
