/*
 * Holds a name plus X and Y positions and renders them as one OCL IPS line: the name, then Y, then
 * X. Each position is converted with Constants.twipsToTmm unless it is -1. Each of the three
 * values has its own getter, change check and setter, and each setter marks the element modified,
 * refreshes the snippet and fires an event naming only that property. The property arrays list the
 * three properties at matching indexes, so index 1 is posX with int type and index 2 is posY.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomOclIpsSyntax extends AtomMTextSyntax {
	private String mName;
	private int mPosX;
	private int mPosY;

	public AtomOclIpsSyntax(ISyntaxElement parent, ISourceSnippet snippet, String name, int posX, 
		int posY) {
		super(parent, snippet, MTextCommand.OCL, "AtomOclIpsSyntax" + uniqueTagIdent());
		mName = name;
		mPosX = posX;
		mPosY = posY;
	}

	/**
	 * Y is written before X even though the constructor takes X first. A position of -1 is written
	 * as the literal FFFF instead of being converted, so name "A" with posY -1 gives ".OCL IPS A
	 * FFFF " followed by the converted X.
	 */
	String generateLine() {
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		result.append(".OCL IPS ");
		result.append(mName);
		result.append(" ");
		result.append(mPosY == -1 ? "FFFF" : Constants.twipsToTmm(mPosY));
		result.append(" ");
		result.append(mPosX == -1 ? "FFFF" : Constants.twipsToTmm(mPosX));
		return result.toString();
	}

	public String getName() {
		return mName;
	}

	public boolean isNameChanged(String name) {
		if ((mName == null && name != null) || 
			(mName != null && !mName.equals(name))) {
			return true;
		}
		return false;
	}

	public void setName(String name) {
		if (isNameChanged(name)) {
			mName = name;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, NAME_PROPERTY);
		}
	}

	public int getPosX() {
		return mPosX;
	}

	public boolean isPosXChanged(int posX) {
		if (mPosX != posX) {
			return true;
		}
		return false;
	}

	/**
	 * Only posX changes here; posY and the name stay as they are, and the event names posX alone.
	 */
	public void setPosX(int posX) {
		if (isPosXChanged(posX)) {
			mPosX = posX;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, POS_X_PROPERTY);
		}
	}

	public int getPosY() {
		return mPosY;
	}

	public boolean isPosYChanged(int posY) {
		if (mPosY != posY) {
			return true;
		}
		return false;
	}

	public void setPosY(int posY) {
		if (isPosYChanged(posY)) {
			mPosY = posY;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, POS_Y_PROPERTY);
		}
	}

	boolean isGlobalValue() {
		return false;
	}

	private static final String NAME_PROPERTY = "name";
	private static final String POS_X_PROPERTY = "posX";
	private static final String POS_Y_PROPERTY = "posY";

	public Object getPropertyValue(String propertyName) {
		if (NAME_PROPERTY.equals(propertyName)) {
			return toObject(getName());
		}
		else if (POS_X_PROPERTY.equals(propertyName)) {
			return toObject(getPosX());
		}
		else if (POS_Y_PROPERTY.equals(propertyName)) {
			return toObject(getPosY());
		}
		return null;
	}

	/**
	 * These are separate ifs rather than an else chain, but the three names differ, so at most one
	 * setter runs per call; unknown names do nothing.
	 */
	public void setPropertyValue(String propertyName, Object value) {
		if (NAME_PROPERTY.equals(propertyName)) {
			setName((String)value);
		}
		if (POS_X_PROPERTY.equals(propertyName)) {
			setPosX(intValue(value));
		}
		if (POS_Y_PROPERTY.equals(propertyName)) {
			setPosY(intValue(value));
		}
	}

	private static final String[] PROPERTY_NAMES = 
		new String[] { NAME_PROPERTY, POS_X_PROPERTY, POS_Y_PROPERTY };
	private static final String[] PROPERTY_CATEGORIES = 
		new String[3];
	private static final Class[] PROPERTY_CLASSES = 
		new Class[] { String.class, Integer.TYPE, Integer.TYPE };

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
