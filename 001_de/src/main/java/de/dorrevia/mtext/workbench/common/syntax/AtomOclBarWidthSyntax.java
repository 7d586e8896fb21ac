/*
 * Stores a bar width as an int and emits it as one OCL BAR WIDTH line from generateLine. Like the
 * transparency atom, it is placed before the tag with sort order 1. The value changes only through
 * setWidth, which setPropertyValue also calls after converting the incoming object with intValue.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

public final class AtomOclBarWidthSyntax extends AtomMTextSyntax {
	private int mWidth;

	public AtomOclBarWidthSyntax(ISyntaxElement parent, ISourceSnippet snippet, int width) {
		super(parent, snippet, MTextCommand.OCL, "AtomOclBarWidthSyntax" + uniqueTagIdent());
		mWidth = width;
		setInsertAt(InsertionPoint.BEFORE_TAG);
		setSortOrder(1);
	}

	/**
	 * A width of 12 gives ".OCL BAR WIDTH=12"; a negative width is appended as is, with its minus
	 * sign.
	 */
	String generateLine() {
			if (isEmpty()) {
				return null;
			}
			StringBuffer result = new StringBuffer();
			result.append(".OCL BAR WIDTH=");
			result.append(mWidth);
			return result.toString();
	}

	public int getWidth() {
		return mWidth;
	}

	public boolean isWidthChanged(int width) {
		if (mWidth != width) {
			return true;
		}
		return false;
	}

	/**
	 * Equal widths return early, so repeated sets cause no modified(), snippet rewrite or change
	 * event.
	 */
	public void setWidth(int width) {
		if (isWidthChanged(width)) {
			mWidth = width;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, WIDTH_PROPERTY);
		}
	}

	boolean isGlobalValue() {
		return false;
	}

	private static final String WIDTH_PROPERTY = "width";

	public Object getPropertyValue(String propertyName) {
		if (WIDTH_PROPERTY.equals(propertyName)) {
			return toObject(getWidth());
		}
		return null;
	}

	public void setPropertyValue(String propertyName, Object value) {
		if (WIDTH_PROPERTY.equals(propertyName)) {
			setWidth(intValue(value));
		}
	}

	private static final String[] PROPERTY_NAMES = new String[] { WIDTH_PROPERTY };
	private static final String[] PROPERTY_CATEGORIES = new String[1];
	/**
	 * Index 0 in each array describes the same property; the categories entry is left null.
	 */
	private static final Class[] PROPERTY_CLASSES = new Class[] { Integer.TYPE };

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
