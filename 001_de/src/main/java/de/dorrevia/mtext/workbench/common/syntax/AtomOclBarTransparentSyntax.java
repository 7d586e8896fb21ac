/*
 * Holds one boolean transparency flag and renders it as a single OCL BAR TRANSPARENT line through
 * generateLine. Changes arrive either through setTransparent or by name through setPropertyValue,
 * and both paths share one change check, so an unchanged value causes no modification, snippet
 * update or event. The static property arrays describe that single property at index 0: its name,
 * its class and a null category.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

public final class AtomOclBarTransparentSyntax extends AtomMTextSyntax {
	private boolean mTransparent;

	/**
	 * The tag ident is the class name followed by uniqueTagIdent(); the constructor sets the value
	 * without calling modified() or firing an event.
	 */
	public AtomOclBarTransparentSyntax(ISyntaxElement parent, ISourceSnippet snippet, boolean transparent) {
		super(parent, snippet, MTextCommand.OCL, "AtomOclBarTransparentSyntax" + uniqueTagIdent());
		mTransparent = transparent;
		setInsertAt(InsertionPoint.BEFORE_TAG);
		setSortOrder(1);
	}

	/**
	 * Returns null when isEmpty() is true; otherwise true gives ".OCL BAR TRANSPARENT=true", since
	 * StringBuffer.append(boolean) writes true or false.
	 */
	String generateLine() {
			if (isEmpty()) {
				return null;
			}
			StringBuffer result = new StringBuffer();
			result.append(".OCL BAR TRANSPARENT=");
			result.append(mTransparent);
			return result.toString();
	}

	public boolean isTransparent() {
		return mTransparent;
	}

	public boolean isTransparentChanged(boolean transparent) {
		if (mTransparent != transparent) {
			return true;
		}
		return false;
	}

	/**
	 * The field is assigned before modified(), updateSnippet(true) and the event, so the
	 * regenerated snippet and any listener read the new value.
	 */
	public void setTransparent(boolean transparent) {
		if (isTransparentChanged(transparent)) {
			mTransparent = transparent;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, TRANSPARENT_PROPERTY);
		}
	}

	boolean isGlobalValue() {
		return false;
	}

	private static final String TRANSPARENT_PROPERTY = "transparent";

	public Object getPropertyValue(String propertyName) {
		if (TRANSPARENT_PROPERTY.equals(propertyName)) {
			return toObject(isTransparent());
		}
		return null;
	}

	public void setPropertyValue(String propertyName, Object value) {
		if (TRANSPARENT_PROPERTY.equals(propertyName)) {
			setTransparent(booleanValue(value));
		}
	}

	private static final String[] PROPERTY_NAMES = new String[] { TRANSPARENT_PROPERTY };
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
