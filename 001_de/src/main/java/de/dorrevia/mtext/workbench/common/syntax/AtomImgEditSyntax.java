/*
 * Holds one edit field of an image table as mutable properties and renders them as a single .IMG
 * source line through generateLine. Each of the seven setters first asks its isXxxChanged method
 * and, only on a real change, stores the value, marks the element modified, regenerates the
 * snippet and fires a property-change event named after the property. The generic getPropertyValue
 * and setPropertyValue route string names to those getters and setters. PROPERTY_NAMES,
 * PROPERTY_CATEGORIES and PROPERTY_CLASSES line up by index, so an added property needs an entry
 * in all three arrays.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.ImgEditFieldAttributes;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * This syntax keeps information about a single edit field of an image table.
 */
public final class AtomImgEditSyntax extends AbstractImgSyntax implements IImgAttributedFieldSyntax {

	// Attributes
	private VariableName mTargetVariable;
	/**
	 * Written to the line through formatImgPosition.
	 */
	private DialogUnitPoint mPosition;
	private DialogUnitPoint mSize;
	private ImgEditFieldAttributes mAttributes;
	/**
	 * Decides, together with the width, whether a MAXLENGTH clause is written.
	 */
	private int mMaxLength;
	private String mFieldType;
	private String mBookmark;

	// Constructors
	public AtomImgEditSyntax(VariableName targetVariable) {
		// Convenience form with no parent or snippet: position 0,0, width of 10 columns, height of
		// one row, fresh attributes, max length 0, and no field type or bookmark.
		this(null, null, targetVariable, new DialogUnitPoint(DialogUnitValue.ZERO, DialogUnitValue.ZERO),
			 new DialogUnitPoint(new DialogUnitValue(10, DialogUnitValue.DialogUnit.ColsWidth), DialogUnitValue.ONE_ROW_WIDTH),
			 new ImgEditFieldAttributes(), 0, null, null);
	}
	public AtomImgEditSyntax(ISyntaxElement parent, ISourceSnippet snippet, VariableName targetVariable, DialogUnitPoint position,
							 DialogUnitPoint size, ImgEditFieldAttributes attributes, int maxLength, String fieldType, String bookmark) {
		// The tag gets a uniqueTagIdent() suffix, whereas the focus variable atom uses a fixed
		// tag; no insertion point or sort order is set here, unlike that atom.
		super(parent, snippet, MTextCommand.IMG, "AtomImgEditSyntax" + uniqueTagIdent());
		mTargetVariable = targetVariable;
		mPosition = position;
		mSize = size;
		mAttributes = attributes;
		mMaxLength = maxLength;
		mFieldType = fieldType;
		mBookmark = bookmark;
	}

	// Line generation
	String generateLine() {
		// An empty element produces no line at all.
		if (isEmpty()) return null;
		StringBuffer result = new StringBuffer();
		result.append(".IMG          ");
		// Target variable, attributes and size are dereferenced without null checks, so all three
		// must be set before a line is generated.
		result.append(getTargetVariable().toOriginalMTextString());
		result.append(" ");
		result.append(formatImgPosition(mPosition));
		result.append(" ");
		result.append(getAttributes().toMTextString());
		result.append(" ");
		result.append(getSize().getX());
		// MAXLENGTH is left out only when the width is a legacy value whose column count equals
		// the max length. For example, a legacy width of 20 columns with max length 20 adds
		// nothing, while max length 30 appends " MAXLENGTH=30".
		result.append(((getSize().getX().isLegacyValue()) && (getSize().getX().getColumns() == mMaxLength))
					  ? "" : " MAXLENGTH="+mMaxLength);
		// The field type text is appended with no separating space added here.
		result.append(formatFieldType(mFieldType));
		// The bookmark is written as a property only when isSet accepts it.
		if (isSet(mBookmark)) 
			appendProperty(result, "bookmark", mBookmark);
		return result.toString();
	}

	public VariableName getTargetVariable() {
		return mTargetVariable;
	}
	/**
	 * Null against null counts as unchanged, null against non-null as changed, and otherwise
	 * equals decides; the other reference-typed change checks follow the same rule.
	 */
	public boolean isTargetVariableChanged(VariableName targetVariable) {
		if (((mTargetVariable == null) && (targetVariable != null)) ||
			((mTargetVariable != null) && (!mTargetVariable.equals(targetVariable)))) 
			return true;
		else
			return false;
	}
	public void setTargetVariable(VariableName targetVariable) {
		// Nothing happens when the value is unchanged, so repeated sets fire no events and leave
		// the element unmodified.
		if (isTargetVariableChanged(targetVariable)) {
			mTargetVariable = targetVariable;
			modified();
			// The field is already updated here, so the regenerated snippet reflects the new value
			// before listeners are notified.
			updateSnippet(true);
			firePropertyChangeEvent(this, this, PROPERTY_TARGETVARIABLE);
		}
	}

	/** The field position */
	public DialogUnitPoint getPosition() {
		return mPosition;
	}
	public boolean isPositionChanged(DialogUnitPoint position) {
		if (((mPosition == null) && (position != null)) ||
			((mPosition != null) && (!mPosition.equals(position)))) 
			return true;
		else
			return false;
	}
	public void setPosition(DialogUnitPoint position) {
		if (isPositionChanged(position)) {
			mPosition = position;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, PROPERTY_POSITION);
		}
	}

	/** Field size; only its width is written to the line. */
	public DialogUnitPoint getSize() {
		return mSize;
	}
	public boolean isSizeChanged(DialogUnitPoint size) {
		if (((mSize == null) && (size != null)) ||
			((mSize != null) && (!mSize.equals(size)))) 
			return true;
		else
			return false;
	}
	/** Field size; only its width is written to the line. */
	public void setSize(DialogUnitPoint size) {
		if (isSizeChanged(size)) {
			mSize = size;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, PROPERTY_SIZE);
		}
	}

	/** Field attributes */
	public ImgEditFieldAttributes getAttributes() {
		return mAttributes;
	}
	public boolean isAttributesChanged(ImgEditFieldAttributes attributes) {
		if (((mAttributes == null) && (attributes != null)) ||
			((mAttributes != null) && (!mAttributes.equals(attributes)))) 
			return true;
		else
			return false;
	}
	/** Field attributes */
	public void setAttributes(ImgEditFieldAttributes attributes) {
		if (isAttributesChanged(attributes)) {
			mAttributes = attributes;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, PROPERTY_ATTRIBUTES);
		}
	}

	/** Maximum length */
	public int getMaxLength() {
		return mMaxLength;
	}
	public boolean isMaxLengthChanged(int maxLength) {
		// Plain int comparison, since the max length is a primitive.
		if (mMaxLength != maxLength)
			return true;
		else
			return false;
	}
	/** Maximum length */
	public void setMaxLength(int maxLength) {
		if (isMaxLengthChanged(maxLength)) {
			mMaxLength = maxLength;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, PROPERTY_MAXLENGTH);
		}
	}

	/** The field type. */
	public String getFieldType() {
		return mFieldType;
	}
	public boolean isFieldTypeChanged(String fieldType) {
		if (((mFieldType == null) && (fieldType != null)) ||
			((mFieldType != null) && (!mFieldType.equals(fieldType)))) 
			return true;
		else
			return false;
	}
	/** The field type. */
	public void setFieldType(String fieldType) {
		if (isFieldTypeChanged(fieldType)) {
			mFieldType = fieldType;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, PROPERTY_FIELDTYPE);
		}
	}

	/** The bookmark to assign to the field. */
	public String getBookmark() {
		return mBookmark;
	}
	public boolean isBookmarkChanged(String bookmark) {
		if (((mBookmark == null) && (bookmark != null)) ||
			((mBookmark != null) && (!mBookmark.equals(bookmark)))) 
			return true;
		else
			return false;
	}
	/** The bookmark to assign to the field. */
	public void setBookmark(String bookmark) {
		if (isBookmarkChanged(bookmark)) {
			mBookmark = bookmark;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, PROPERTY_BOOKMARK);
		}
	}

	/**
	 * Returns the number of variables this atom syntax processes.
	 */
	public int getTargetVariableCount()
	{
		// Always exactly one, the field's target variable.
		return 1;
	}

	// == PROPERTY MANAGER ==================================================
	
	boolean isGlobalValue() {
		// False for this per-field atom, unlike the single-valued focus variable atom, which
		// returns true.
		return false;
	}
	
	/**
	 * Returns the value of the specified property.
	 */
	public Object getPropertyValue(String propertyName) {
		// Unknown property names fall through to null.
		if (PROPERTY_TARGETVARIABLE.equals(propertyName)) 
			return toObject(getTargetVariable());
		else if (PROPERTY_POSITION.equals(propertyName)) 
			return toObject(getPosition());
		else if (PROPERTY_SIZE.equals(propertyName)) 
			return toObject(getSize());
		else if (PROPERTY_ATTRIBUTES.equals(propertyName)) 
			return toObject(getAttributes());
		else if (PROPERTY_MAXLENGTH.equals(propertyName)) 
			return toObject(getMaxLength());
		else if (PROPERTY_FIELDTYPE.equals(propertyName)) 
			return toObject(getFieldType());
		else if (PROPERTY_BOOKMARK.equals(propertyName)) 
			return toObject(getBookmark());
		return null;
	}
	
	/**
	 * Sets the value of the specified property.
	 */
	public void setPropertyValue(String propertyName, Object value) {
		// The name tests are independent ifs, but the names are distinct, so at most one setter
		// runs. A value of the wrong type throws ClassCastException from the cast.
		if (PROPERTY_TARGETVARIABLE.equals(propertyName)) 
			setTargetVariable((VariableName)value);
		if (PROPERTY_POSITION.equals(propertyName)) 
			setPosition((DialogUnitPoint)value);
		if (PROPERTY_SIZE.equals(propertyName)) 
			setSize((DialogUnitPoint)value);
		if (PROPERTY_ATTRIBUTES.equals(propertyName)) 
			setAttributes((ImgEditFieldAttributes)value);
		// The max length goes through intValue instead of a cast because its property class is the
		// primitive int.
		if (PROPERTY_MAXLENGTH.equals(propertyName)) 
			setMaxLength(intValue(value));
		if (PROPERTY_FIELDTYPE.equals(propertyName)) 
			setFieldType((String)value);
		if (PROPERTY_BOOKMARK.equals(propertyName)) 
			setBookmark((String)value);
	}
	
	/* Property names */
	private static final String PROPERTY_TARGETVARIABLE = "targetVariable";
	private static final String PROPERTY_POSITION = "position";
	private static final String PROPERTY_SIZE = "size";
	private static final String PROPERTY_ATTRIBUTES = "attributes";
	private static final String PROPERTY_MAXLENGTH = "maxLength";
	private static final String PROPERTY_FIELDTYPE = "fieldType";
	private static final String PROPERTY_BOOKMARK = "bookmark";
	
	/* Property names */
	private static final String[] PROPERTY_NAMES = new String[] {
		PROPERTY_TARGETVARIABLE,
		PROPERTY_POSITION,
		PROPERTY_SIZE, 
		PROPERTY_ATTRIBUTES,
		PROPERTY_MAXLENGTH, 
		PROPERTY_FIELDTYPE,
		PROPERTY_BOOKMARK,
	};
	
	/* Property categories */
	private static final String[] PROPERTY_CATEGORIES = new String[7];
	
	/* Property classes */
	private static final Class[] PROPERTY_CLASSES = new Class[] {
		VariableName.class,
		DialogUnitPoint.class,
		DialogUnitPoint.class, 
		ImgEditFieldAttributes.class,
		Integer.TYPE, 
		String.class,
		String.class,
	};
	
	/**
	 * The static array itself is returned, so every caller shares it and a change by one caller
	 * affects all.
	 */
	public String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}
	
	public Class[] getPropertyClasses()	{
		return PROPERTY_CLASSES;
	}
	
	/**
	 * All seven entries stay null as created, so no property has a category.
	 */
	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}

}
