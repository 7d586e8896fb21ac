/*
 * Represents one .IMG MLE line, a multi-line edit field, as an editable object with eight
 * properties. generateLine writes target variable, position, attributes, width, depth and maximum
 * line count in a fixed order, followed by the optional field type, variablePerLine flag and
 * bookmark. Each setter changes its value only when it differs, then marks the element modified,
 * refreshes the snippet and fires an event named after the property. getPropertyValue and
 * setPropertyValue reach the same getters and setters by name. The maximum line count and the
 * variablePerLine flag together decide how many target variables the field reports.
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
 * MText syntax entry: <code>.IMG MLE</code> command
 * 
 * <pre>
 * .IMG MLE &lt;target variable&gt; &lt;position&gt; &lt;attributes&gt; &lt;width&gt; &lt;depth&gt; &lt;max lines&gt; (&lt;field type&gt;) (variablePerLine=&lt;flag&gt;) (&lt;bookmark&gt;)
 * </pre>
 */
public final class AtomImgMemoSyntax extends AbstractImgSyntax implements IImgAttributedFieldSyntax {

    /** Target variable for new text field */
    private VariableName mTargetVariable;
    /**
     * Position relative to the top left corner, written through formatImgPosition.
     */
    private DialogUnitPoint mPosition;
    /** Size of MLE (x = width, y = depth) */
    private DialogUnitPoint mSize;
    /** Attribute flags */
    private ImgEditFieldAttributes mAttributes;
    /** Max number of lines of MLE */
    private int mMaxLines;
    /** Field type of the entry text, <code>null</code> if not set */
    private String mFieldType;
    /**
     * Has three states: null leaves variablePerLine out of the generated line, while TRUE or FALSE
     * writes it; FALSE also limits the target variable count to one.
     */
    private Boolean mVariablePerLine;
    /** Bookmark which refers to this field */
    private String mBookmark;

    /**
     * Creates the syntax element with all its property values.
     */
    public AtomImgMemoSyntax(ISyntaxElement parent, ISourceSnippet snippet,
            VariableName targetVariable, DialogUnitPoint position, DialogUnitPoint size,
            ImgEditFieldAttributes attributes, int maxLines, String fieldType,
            Boolean variablePerLine, String bookmark) {
        // The tag is the class name plus uniqueTagIdent(), so each memo element gets its own tag.
        super(parent, snippet, MTextCommand.IMG, "AtomImgMemoSyntax" + uniqueTagIdent());

        mTargetVariable = targetVariable;
        mPosition = position;
        mSize = size;
        mAttributes = attributes;
        // The line count is stored as given, with no range check.
        mMaxLines = maxLines;
        mFieldType = fieldType;
        mVariablePerLine = variablePerLine;
        mBookmark = bookmark;
    }


    /**
     * Returns null when isEmpty reports true. For example, the element from the single-argument
     * constructor yields target, position, attributes, width, depth and 1, followed by "
     * variablePerLine=false", because its flag is FALSE rather than null.
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        // The keyword is padded to the same width as the list box keyword.
        result.append(".IMG MLE      ");
        result.append(getTargetVariable().toOriginalMTextString());
        result.append(" ");
        result.append(formatImgPosition(mPosition));
        result.append(" ");
        // Attributes come before the size here, unlike the list box, where the size directly
        // follows the position. mAttributes must not be null at this point.
        result.append(getAttributes().toMTextString());
        result.append(" ");
        result.append(getSize().getX());
        result.append(" ");
        result.append(getSize().getY());
        result.append(" ");
        // The maximum line count goes through formatImgInt rather than plain string conversion.
        result.append(formatImgInt(mMaxLines));
        result.append(formatFieldType(mFieldType));
        // Boolean.toString writes the flag as true or false.
        result.append(isSet(mVariablePerLine) ? " variablePerLine="+ mVariablePerLine.toString() : "");
        if (isSet(mBookmark)) {
            appendProperty(result, "bookmark", mBookmark);
        }
        return result.toString();
    }

    public VariableName getTargetVariable() {
        return mTargetVariable;
    }
    
    public boolean isTargetVariableChanged(VariableName targetVariable) {
        if ((mTargetVariable == null && targetVariable != null) ||
            (mTargetVariable != null && !mTargetVariable.equals(targetVariable))) {
            return true;
        }
        return false;
    }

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

    public boolean isPositionChanged(DialogUnitPoint position) {
        if ((mPosition == null && position != null) ||
            (mPosition != null && !mPosition.equals(position))) {
            return true;
        }
        return false;
    }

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

    public ImgEditFieldAttributes getAttributes() {
        return mAttributes;
    }

    public boolean isAttributesChanged(ImgEditFieldAttributes attributes) {
        if ((mAttributes == null && attributes != null) ||
            (mAttributes != null && !mAttributes.equals(attributes))) {
            return true;
        }
        return false;
    }

    public void setAttributes(ImgEditFieldAttributes attributes) {
        if (isAttributesChanged(attributes)) {
            mAttributes = attributes;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "attributes");
        }
    }

    public int getMaxLines() {
        return mMaxLines;
    }

    /**
     * A plain int comparison is enough because the line count has no null state.
     */
    public boolean isMaxLinesChanged(int maxLines) {
        if (mMaxLines != maxLines) {
            return true;
        }
        return false;
    }

    /**
     * Changing the line count also changes getTargetVariableCount unless variablePerLine is FALSE,
     * yet only the "maxLines" event is fired.
     */
    public void setMaxLines(int maxLines) {
        if (isMaxLinesChanged(maxLines)) {
            mMaxLines = maxLines;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "maxLines");
        }
    }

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

    public void setFieldType(String fieldType) {
        if (isFieldTypeChanged(fieldType)) {
            mFieldType = fieldType;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "fieldType");
        }
    }

    public Boolean getVariablePerLine() {
        return mVariablePerLine;
    }

    /**
     * Switching between null and TRUE counts as a change even though getTargetVariableCount gives
     * the same result for both; only the generated line differs.
     */
    public boolean isVariablePerLineChanged(Boolean variablePerLine) {
        if ((mVariablePerLine == null && variablePerLine != null) ||
            (mVariablePerLine != null && !mVariablePerLine.equals(variablePerLine))) {
            return true;
        }
        return false;
    }

    public void setVariablePerLine(Boolean variablePerLine) {
        if (isVariablePerLineChanged(variablePerLine)) {
            mVariablePerLine = variablePerLine;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "variablePerLine");
        }
    }

    public String getBookmark() {
        return mBookmark;
    }

    public boolean isBookmarkChanged(String bookmark) {
        if ((mBookmark == null && bookmark != null) ||
            (mBookmark != null && !mBookmark.equals(bookmark))) {
            return true;
        }
        return false;
    }

    public void setBookmark(String bookmark) {
        if (isBookmarkChanged(bookmark)) {
            mBookmark = bookmark;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "bookmark");
        }
    }

    boolean isGlobalValue() {
        return false;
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
        if ("maxLines".equals(propertyName)) {
            // The primitive line count is handed to toObject.
            return toObject(getMaxLines());
        }
        if ("fieldType".equals(propertyName)) {
            return toObject(getFieldType());
        }
        if ("variablePerLine".equals(propertyName)) {
            return toObject(getVariablePerLine());
        }
        if ("bookmark".equals(propertyName)) {
            return toObject(getBookmark());
        }
        return null;
    }

    public void setPropertyValue(String propertyName, Object value) {
        if ("targetVariable".equals(propertyName)) {
            setTargetVariable((VariableName)value);
        }
        if ("position".equals(propertyName)) {
            setPosition((DialogUnitPoint)value);
        }
        if ("size".equals(propertyName)) {
            setSize((DialogUnitPoint)value);
        }
        if ("attributes".equals(propertyName)) {
            setAttributes((ImgEditFieldAttributes)value);
        }
        if ("maxLines".equals(propertyName)) {
            // The value is converted by intValue rather than a cast, which matches the primitive
            // int field.
            setMaxLines(intValue(value));
        }
        if ("fieldType".equals(propertyName)) {
            setFieldType((String)value);
        }
        if ("variablePerLine".equals(propertyName)) {
            // A null value is accepted and returns the flag to its unset state.
            setVariablePerLine((Boolean)value);
        }
        if ("bookmark".equals(propertyName)) {
            setBookmark((String)value);
        }
    }

    /**
     * Parallel to PROPERTY_CLASSES by index, so both arrays must keep the same order and length as
     * PROPERTY_CATEGORIES.
     */
    private static final String[] PROPERTY_NAMES = {
        "targetVariable",
        "position",
        "size",
        "attributes",
        "maxLines",
        "fieldType",
        "variablePerLine",
        "bookmark"
    };
    /**
     * Eight entries, one per property name, all left null.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[8];
    private static final Class[] PROPERTY_CLASSES = {
        VariableName.class, DialogUnitPoint.class, DialogUnitPoint.class, ImgEditFieldAttributes.class, int.class, String.class, Boolean.class, String.class
    };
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
     * Returns the number of target variables which are referenced by
     * the line(s) of this syntax element.
     * @return Number of target variables
     */
    public int getTargetVariableCount() {
        // Unless variablePerLine is false (unset counts as true) the count follows the maximum
        // line count, so a field with 5 lines reports 5 target variables; else a single one.
        return Boolean.FALSE.equals(mVariablePerLine) ? 1 : mMaxLines;
    }

    /**
     * Creates a new single line field at the top left corner with a default
     * width of 10 columns.
     */
    public AtomImgMemoSyntax(VariableName targetVariable) {
        // Defaults are position (0, 0), 10 column widths wide and one row high, new default
        // attributes, a maximum of 1 line, and no field type or bookmark. variablePerLine is
        // FALSE, so getTargetVariableCount returns 1.
        this(null, null, targetVariable, new DialogUnitPoint(DialogUnitValue.ZERO, DialogUnitValue.ZERO),
                new DialogUnitPoint(new DialogUnitValue(10, DialogUnitValue.DialogUnit.ColsWidth),
                DialogUnitValue.ONE_ROW_WIDTH), new ImgEditFieldAttributes(), 1, null, Boolean.FALSE, null);
    }
}
