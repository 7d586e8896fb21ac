package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.ImgEditFieldAttributes;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax for an IMG DATE statement which defines a single line date field.
 * <p>
 * Works for .IMG command macros:
 * <p>IMG {DATE} <i>targetVariable</i> <i>position</i> <i>attributes</i> <i>size</i> ['<i>format</i>'] <i>fieldType</i>
 */
public final class AtomImgDateSyntax extends AbstractImgSyntax implements IImgAttributedFieldSyntax {

    private VariableName   mTargetVariable;
    private DialogUnitPoint     mPosition;
    private DialogUnitPoint     mSize;
    private ImgEditFieldAttributes mAttributes;
    private String         mFormat;
    private String         mFieldType;
    private String         mBookmark;


    /**
     * Arguments are stored as given without any check.
     */
    public AtomImgDateSyntax(ISyntaxElement parent, ISourceSnippet sourceSnippet, VariableName targetVariable,
                             DialogUnitPoint position, DialogUnitPoint size, ImgEditFieldAttributes attributes, String format, String fieldType, String bookmark) {
        super(parent, sourceSnippet, MTextCommand.IMG, "AtomImgDateSyntax" + uniqueTagIdent());

        mTargetVariable = targetVariable;
        mPosition = position;
        mSize = size;
        mAttributes = attributes;
        mFormat = format;
        mFieldType = fieldType;
        mBookmark = bookmark;
    }

    /**
     * Builds the source line, or returns null when the element is empty. The DATE keyword is
     * padded with spaces before the target variable. Target variable, attributes and size are
     * dereferenced without null checks, so all three must be set for a non-empty element.
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        result.append(".IMG DATE     ");
        result.append(getTargetVariable().toOriginalMTextString());
        result.append(" ");
        result.append(formatImgPosition(mPosition));
        result.append(" ");
        // Attributes are written between position and width, unlike their position in the
        // constructor's parameter list.
        result.append(getAttributes().toMTextString());
        result.append(" ");
        // Only the width, the X part of the size, is written. The row height is not part of the
        // line.
        result.append(getSize().getX());
        // Only null suppresses the format. Any non-null string, including an empty one, is written
        // between single quotes directly, not through formatImgApposString.
        result.append(mFormat != null ? " '" + mFormat + "'" : "");
        result.append(formatFieldType(mFieldType));
        if (isSet(mBookmark)) {
            appendProperty(result, "bookmark", mBookmark);
        }
        return result.toString();
    }

    public VariableName getTargetVariable() {
        return mTargetVariable;
    }

    /**
     * Check whether the <code>targetVariable</code> of this object is changed for the given new one.
     * @param targetVariable new targetVariable 
     * @return whether targetVariable is changed
     */
     public boolean isTargetVariableChanged(VariableName targetVariable) {
        // Null-safe comparison: null against null is unchanged, null against a name is changed,
        // and otherwise VariableName.equals decides.
        if (mTargetVariable == null && targetVariable != null || mTargetVariable != null && ! mTargetVariable.equals(targetVariable)) {
            return true;
        }
        return false;
    }

    /**
     * Set the <code>targetVariable</code> for this object.
     * @param targetVariable new targetVariable
     */
    public void setTargetVariable(VariableName targetVariable) {
        if (isTargetVariableChanged(targetVariable)) {
            mTargetVariable = targetVariable;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "targetVariable");
        }
    }

    public DialogUnitPoint getPosition() {
        return mPosition;
    }

    /**
     * Check whether the position of this object is changed for the given new one.
     * @param position new position
     * @return whether position is changed
     */
     public boolean isPositionChanged(DialogUnitPoint position) {
        if (mPosition == null && position != null || mPosition != null && ! mPosition.equals(position)) {
            return true;
        }
        return false;
    }

    /**
     * Set the position for this object.
     * @param position new position
     */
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

    /**
     * Check whether the size of this object is changed for the given new one.
     * @param size new size
     * @return whether size is changed
     */
     public boolean isSizeChanged(DialogUnitPoint size) {
        if (mSize == null && size != null || mSize != null && ! mSize.equals(size)) {
            return true;
        }
        return false;
    }

    /**
     * Set the size for this object.
     * @param size new size
     */
    public void setSize(DialogUnitPoint size) {
        if (isSizeChanged(size)) {
            mSize = size;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "size");
        }
    }

    public ImgEditFieldAttributes getAttributes() {
        return mAttributes;
    }

    /**
     * Check whether the attributes of this object is changed for the given new one.
     * @param attributes new attributes
     * @return whether attributes is changed
     */
    public boolean isAttributesChanged(ImgEditFieldAttributes attributes) {
        // Attributes are compared with ImgEditFieldAttributes.equals, so a distinct but equal
        // instance does not count as a change and fires no event.
        if (mAttributes == null && attributes != null || mAttributes != null && ! mAttributes.equals(attributes)) {
            return true;
        }
        return false;
    }

    /**
     * Set the attributes for this object.
     * @param attributes new attributes
     */
    public void setAttributes(ImgEditFieldAttributes attributes) {
        // A change marks the model modified, regenerates the snippet and then notifies listeners,
        // with the new attributes already stored.
        if (isAttributesChanged(attributes)) {
            mAttributes = attributes;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "attributes");
        }
    }

    public String getFormat() {
        return mFormat;
    }

    /**
     * Check whether the format of this object is changed for the given new one.
     * @param format new format
     * @return whether format is changed
     */
    public boolean isFormatChanged(String format) {
        if (mFormat == null && format != null || mFormat != null && ! mFormat.equals(format)) {
            return true;
        }
        return false;
    }

    /**
     * Set the format for this object.
     * @param format new format
     */
    public void setFormat(String format) {
        if (isFormatChanged(format)) {
            mFormat = format;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "format");
        }
    }

    public String getFieldType() {
        return mFieldType;
    }

    /**
     * Check whether the fieldType of this object is changed for the given new one.
     * @param fieldType new fieldType
     * @return whether fieldType is changed
     */
    public boolean isFieldTypeChanged(String fieldType) {
        if (mFieldType == null && fieldType != null || mFieldType != null && ! mFieldType.equals(fieldType)) {
            return true;
        }
        return false;
    }

    /**
     * Set the fieldType for this object.
     * @param fieldType new fieldType
     */
    public void setFieldType(String fieldType) {
        if (isFieldTypeChanged(fieldType)) {
            mFieldType = fieldType;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "fieldType");
        }
    }

    public String getBookmark() {
        return mBookmark;
    }

    /**
     * Check whether the bookmark of this object is changed for the given new one.
     * @param bookmark new bookmark
     * @return whether bookmark is changed
     */
    public boolean isBookmarkChanged(String bookmark) {
        if (mBookmark == null && bookmark != null || mBookmark != null && ! mBookmark.equals(bookmark)) {
            return true;
        }
        return false;
    }

    /**
     * Set the bookmark for this object.
     * @param bookmark new bookmark
     */
    public void setBookmark(String bookmark) {
        if (isBookmarkChanged(bookmark)) {
            mBookmark = bookmark;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "bookmark");
        }
    }

    boolean isGlobalValue() {
        return false;   // never
    }

    public Object getPropertyValue(String propertyName) {
        if ("targetVariable".equals(propertyName)) {
            return toObject(getTargetVariable());
        }
        if ("position".equals(propertyName)) {
            return toObject(getPosition());
        }
        if ("size".equals(propertyName)) {
            return toObject(getSize());
        }
        if ("attributes".equals(propertyName)) {
            return toObject(getAttributes());
        }
        if ("format".equals(propertyName)) {
            return toObject(getFormat());
        }
        if ("fieldType".equals(propertyName)) {
            return toObject(getFieldType());
        }
        if ("bookmark".equals(propertyName)) {
            return toObject(getBookmark());
        }
        return null;
    }

    /**
     * Property names are distinct, so at most one setter runs. Every value is cast directly, so a
     * value of the wrong type fails with a ClassCastException.
     */
    public void setPropertyValue(String propertyName, Object value) {
        if ("targetVariable".equals(propertyName)) {
            setTargetVariable((VariableName) value);
        }
        if ("position".equals(propertyName)) {
            setPosition((DialogUnitPoint) value);
        }
        if ("size".equals(propertyName)) {
            setSize((DialogUnitPoint) value);
        }
        if ("attributes".equals(propertyName)) {
            setAttributes((ImgEditFieldAttributes) value);
        }
        if ("format".equals(propertyName)) {
            setFormat((String) value);
        }
        if ("fieldType".equals(propertyName)) {
            setFieldType((String) value);
        }
        if ("bookmark".equals(propertyName)) {
            setBookmark((String) value);
        }
    }

    /**
     * Seven names. Index i must line up with PROPERTY_CLASSES[i] and PROPERTY_CATEGORIES[i].
     */
    private static final String[] PROPERTY_NAMES = { "targetVariable", "position", "size", "attributes", "format", "fieldType", "bookmark" };

    /**
     * Its length must equal the number of property names, 7. All entries stay null.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[7];

    /**
     * The three String entries belong to format, fieldType and bookmark, in that order.
     */
    private static final Class[] PROPERTY_CLASSES = { VariableName.class, DialogUnitPoint.class, DialogUnitPoint.class, ImgEditFieldAttributes.class, String.class, String.class,
                                                      String.class };

    public String[] getPropertyNames() {
        return PROPERTY_NAMES;
    }

    public Class[] getPropertyClasses() {
        return PROPERTY_CLASSES;
    }

    public String[] getPropertyCategories() {
        return PROPERTY_CATEGORIES;
    }

    /**
     * A date field binds exactly one target variable.
     */
    public int getTargetVariableCount() {
        return 1;
    }

    /**
     * Default element for a given target, with no parent and no snippet. Position is 0,0 and size
     * is 10 columns by one row. It uses a new ImgEditFieldAttributes, and its format is non-null,
     * so generateLine writes a quoted format.
     */
    public AtomImgDateSyntax(VariableName targetVariable) {
       this(null, null, targetVariable, new DialogUnitPoint(DialogUnitValue.ZERO, DialogUnitValue.ZERO),
                  new DialogUnitPoint(new DialogUnitValue(10, DialogUnitValue.DialogUnit.ColsWidth), DialogUnitValue.ONE_ROW_WIDTH),
                  new ImgEditFieldAttributes(), "", /* fieldType */ null, /* bookmark */ null);
    }

}
