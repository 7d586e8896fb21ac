/*
 * Models one .IMG PUSHBUTTON statement as an editable dialog field with a position, a size, a key
 * code, a caption and a field type. The constructor stores the five values and sets the atom to
 * insert at SNIPPET_TOP with sort order -1. After that, each value changes only through its
 * change-checked setter, which assigns, calls modified and updateSnippet(true), and fires an event
 * named after the property. generateLine assembles the statement in a fixed field order, and the
 * property methods expose the same five values by name.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * Syntax atom and snippet for a .IMG PUSHBUTTON ... snippet statement.
 */
public final class AtomImgPushButtonSyntax extends AbstractImgSyntax implements IImgFieldSyntax {
	private DialogUnitPoint mPosition;
	private DialogUnitPoint mSize;
	private int mKeyCode;
	private String mCaption;
	private String mFieldType;

	public AtomImgPushButtonSyntax(ISyntaxElement parent, ISourceSnippet snippet, DialogUnitPoint position, DialogUnitPoint size, int keyCode, String caption, String fieldType) {
		super(parent, snippet, MTextCommand.IMG, "AtomImgPushButtonSyntax" + uniqueTagIdent());
		mPosition = position;
		mSize = size;
		mKeyCode = keyCode;
		mCaption = caption;
		mFieldType = fieldType;
		setInsertAt(InsertionPoint.SNIPPET_TOP);
		setSortOrder(-1);
	}
	
	@Override
	String generateLine() {
		if (isEmpty()) return null;
		StringBuffer result = new StringBuffer();
		// Fields appear in this order: key code, position, width, height, caption, field type. The
		// key code follows the PF prefix with no space and is formatted by formatImgInt.
		result.append(".IMG PUSHBUTTON PF");
		result.append(formatImgInt(mKeyCode));
		result.append(" ");
		result.append(formatImgPosition(mPosition));
		result.append(" ");
		// Unlike the position, the size is written as its raw X and Y values, separated by a
		// space. mSize is dereferenced without a null check, so it must be non-null once isEmpty
		// lets the call through.
		result.append(mSize.getX());
		result.append(" ");
		result.append(mSize.getY());
		result.append(" ");
		result.append(formatImgApposString(mCaption));
		// No separator is added before the field type, so any spacing comes from what
		// formatFieldType returns.
		result.append(formatFieldType(mFieldType));
		return result.toString();
	}	
	
	
	@Override
	public DialogUnitPoint getPosition() {
		return mPosition;
	}

	/**
	 * DialogUnitPoint.equals decides when both points are non-null. Null against null counts as
	 * unchanged, and null against a point counts as a change, in either order.
	 */
	public boolean isPositionChanged(DialogUnitPoint position) {
		if ((mPosition == null && position != null) ||
			(mPosition != null && !mPosition.equals(position))) {
			return true;
		}
		return false;
	}

	/**
	 * Overrides a supertype declaration, so calls made through that supertype take the same
	 * change-checked path.
	 */
	@Override
	public void setPosition(DialogUnitPoint position) {
		if (isPositionChanged(position)) {
			mPosition = position;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "position");
		}
	}

	public DialogUnitPoint getSize() {
		return mSize;
	}

	public boolean isSizeChanged(DialogUnitPoint size) {
		if ((mSize == null && size != null) ||
			(mSize != null && !mSize.equals(size))) {
			return true;
		}
		return false;
	}
	
	public void setSize(DialogUnitPoint size) {
		if (isSizeChanged(size)) {
			mSize = size;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "size");
		}
	}

	public int getKeyCode() {
		return mKeyCode;
	}

	public boolean isKeyCodeChanged(int keyCode) {
		// This is a plain int comparison; keyCode is a primitive, so there is no null case.
		if (mKeyCode != keyCode) return true;
		return false;
	}

	public void setKeyCode(int keyCode) {
		if (isKeyCodeChanged(keyCode)) {
			mKeyCode = keyCode;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "keyCode");
		}
	}

	public String getCaption() {
		return mCaption;
	}

	public boolean isCaptionChanged(String caption) {
		if ((mCaption == null && caption != null) ||
			(mCaption != null && !mCaption.equals(caption))) {
			return true;
		}
		return false;
	}
	
	public void setCaption(String caption) {
		if (isCaptionChanged(caption)) {
			mCaption = caption;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "caption");
		}
	}

	@Override
	public String getFieldType() {
		return mFieldType;
	}

	public boolean isFieldTypeChanged(String fieldType) {
		if ((mFieldType == null && fieldType != null) ||
			(mFieldType != null && !mFieldType.equals(fieldType))) {
			return true;
		}
		return false;
	}
	
	@Override
	public void setFieldType(String fieldType) {
		if (isFieldTypeChanged(fieldType)) {
			mFieldType = fieldType;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "fieldType");
		}
	}

	@Override
	boolean isGlobalValue() {
		return false;
	}
	
	@Override
	public Object getPropertyValue(String propertyName) {
		if (PROPERTY_POSITION.equals(propertyName)) return toObject(getPosition());
		if (PROPERTY_SIZE.equals(propertyName)) return toObject(getSize());
		if (PROPERTY_KEYCODE.equals(propertyName)) return toObject(getKeyCode());
		if (PROPERTY_CAPTION.equals(propertyName)) return toObject(getCaption());			
		if (PROPERTY_FIELDTYPE.equals(propertyName)) return toObject(getFieldType());			
		return null;
	}

	@Override
	public void setPropertyValue(String propertyName, Object value) {
		if (PROPERTY_POSITION.equals(propertyName)) setPosition((DialogUnitPoint)value);
		if (PROPERTY_SIZE.equals(propertyName)) setSize((DialogUnitPoint)value);
		// intValue turns the incoming object into the int the setter takes. The other four
		// properties use casts, which throw ClassCastException when the value has the wrong type.
		if (PROPERTY_KEYCODE.equals(propertyName)) setKeyCode(intValue(value));
		if (PROPERTY_CAPTION.equals(propertyName)) setCaption((String)value);			
		if (PROPERTY_FIELDTYPE.equals(propertyName)) setFieldType((String)value);			
	}
	
	private static final String PROPERTY_POSITION = "position";
	private static final String PROPERTY_SIZE     = "size";
	private static final String PROPERTY_KEYCODE  = "keyCode";
	private static final String PROPERTY_CAPTION  = "caption";
	private static final String PROPERTY_FIELDTYPE= "fieldType";

	private static final String[] PROPERTY_NAMES     = { PROPERTY_POSITION, PROPERTY_SIZE, PROPERTY_KEYCODE, PROPERTY_CAPTION, PROPERTY_FIELDTYPE };
	private static final String[] PROPERTY_CATEGORIES= new String[5];
	/**
	 * Index-aligned with PROPERTY_NAMES: two DialogUnitPoint entries, then int.class for the
	 * primitive key code, then two strings. PROPERTY_CATEGORIES holds five nulls to match.
	 */
	private static final Class[]  PROPERTY_CLASSES   = { DialogUnitPoint.class, DialogUnitPoint.class, int.class, String.class, String.class };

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
