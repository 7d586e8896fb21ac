/*
 * Represents one .IMG LISTBOX line as an editable object. The constructor stores nine property
 * values, and generateLine turns them back into the command text. Each setter updates one value
 * and, only when it differs, marks the element modified, refreshes its source snippet and fires a
 * property change event. getPropertyValue and setPropertyValue dispatch on the same names as
 * PROPERTY_NAMES, so a caller can read and write every value by name, and PROPERTY_CLASSES gives
 * the type at the same index. Data source, SORTED, field type, data model items and bookmark
 * appear in the generated line only when set.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * MText syntax entry: <code>.IMG LISTBOX</code> command (list box edit field).
 * 
 * <pre>
 * .IMG LISTBOX &lt;target variable&gt; &lt;position&gt; &lt;width&gt; &lt;depth&gt; (&lt;data source&gt;) (SORTED) (&lt;field type&gt;) (DataModelItems=(&lt;value node&gt;(, &lt;display text node&gt;))) (&lt;bookmark&gt;)
 * SORTED         : = Sort display entries
 * target variable: = Target variable for the selected value
 * position       : = Position relative to the top left corner
 * width          : = Value as dialog unit
 * depth          : = Value as dialog unit
 * data source    : = Apposition string
 * </pre>
 */
public final class AtomImgListboxSyntax extends AbstractImgSyntax implements IImgEditFieldSyntax {

    /** Target variable for new value */
    private VariableName mTargetVariable;
    /** Position relative to top left corner of the parent window. */
    private DialogUnitPoint mPosition;
    /** Size of list (x = width, y = depth) */
    private DialogUnitPoint mSize;
    /** Data source, written as apposition string */
    private String mDataSource;
    /** Sort display entries */
    private boolean mSorted;
    /** Field type of the display entries, <code>null</code> if not set */
    private String mFieldType;
    /** Node containing the entry's values */
    private VariableName mValueNode;
    /** Node containing the entry's texts */
    private VariableName mDisplayTextNode;
    /** Bookmark which refers to this field*/
    private String mBookmark;

    /**
     * Creates the syntax element with all its property values.
     */
    public AtomImgListboxSyntax(ISyntaxElement parent, ISourceSnippet snippet,
            VariableName targetVariable, DialogUnitPoint position, DialogUnitPoint size,
            String dataSource, boolean sorted, String fieldType, VariableName valueNode,
            VariableName displayTextNode, String bookmark) {
        // The tag is the class name plus uniqueTagIdent(), giving each list box element its own
        // tag; the message element further down uses a fixed tag instead.
        super(parent, snippet, MTextCommand.IMG, "AtomImgListboxSyntax" + uniqueTagIdent());

        // Values are stored as passed, with no checks, and unlike the setters no event is fired
        // and the snippet is not touched.
        mTargetVariable = targetVariable;
        mPosition = position;
        mSize = size;
        mDataSource = dataSource;
        mSorted = sorted;
        mFieldType = fieldType;
        mValueNode = valueNode;
        mDisplayTextNode = displayTextNode;
        mBookmark = bookmark;
    }

    /**
     * Builds the command in a fixed order: target variable, position, width and depth, then the
     * optional parts. It returns null instead of a line when isEmpty reports the element as empty.
     */
    String generateLine() {
        if (isEmpty()) return null;

        StringBuffer result = new StringBuffer();
        // Two blanks follow the keyword, so the target variable starts at the same column as in
        // the memo element, whose keyword is padded to the same 14 characters.
        result.append(".IMG LISTBOX  ");
        // The target variable uses its original spelling, whereas the data model nodes further
        // down use toMTextString.
        result.append(getTargetVariable().toOriginalMTextString());
        result.append(" ");
        result.append(formatImgPosition(mPosition));
        result.append(" ");
        // Width and depth are the x and y of mSize, appended through their string form, so mSize
        // must not be null at this point.
        result.append(getSize().getX());
        result.append(" ");
        result.append(getSize().getY());
        // Each optional part brings its own leading blank or nothing at all, so unset parts leave
        // no double blanks in the line.
        result.append(isSet(mDataSource) ? " "+formatImgApposString(mDataSource) : "");
        result.append(mSorted ? " SORTED" : "");
        result.append(formatFieldType(mFieldType));
        // With value node V and display text node T this appends " DataModelItems=(V, T)", and
        // with only V it appends " DataModelItems=(V)". A display text node without a value node
        // is dropped together with the whole part.
        result.append(isSet(mValueNode) ? " DataModelItems=("+ mValueNode.toMTextString() + (isSet(mDisplayTextNode) ? (", " + mDisplayTextNode.toMTextString()) : "") + ")" : "");
        // The bookmark goes through appendProperty as a named property rather than as a positional
        // value.
        if (isSet(mBookmark)) {
            appendProperty(result, "bookmark", mBookmark);
        }
        return result.toString();
    }

    public VariableName getTargetVariable() {
        return mTargetVariable;
    }
    
    /**
     * True when the new value differs by equals, with null handled on either side: null to null is
     * no change, while null to a value or a value to null is a change.
     */
    public boolean isTargetVariableChanged(VariableName targetVariable) {
        if ((mTargetVariable == null && targetVariable != null) ||
            (mTargetVariable != null && !mTargetVariable.equals(targetVariable))) {
            return true;
        }
        return false;
    }

    /**
     * All setters follow one pattern: nothing happens for an equal value. Otherwise the field is
     * assigned first and then modified, updateSnippet(true) and the event run, so any of them
     * reading the property already gets the new value. The event name is the matching entry in
     * PROPERTY_NAMES.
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

    public String getDataSource() {
        return mDataSource;
    }

    public boolean isDataSourceChanged(String dataSource) {
        if ((mDataSource == null && dataSource != null) ||
            (mDataSource != null && !mDataSource.equals(dataSource))) {
            return true;
        }
        return false;
    }

    public void setDataSource(String dataSource) {
        if (isDataSourceChanged(dataSource)) {
            mDataSource = dataSource;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "dataSource");
        }
    }

    public boolean isSorted() {
        return mSorted;
    }
    
    /**
     * XOR is true only when the two flags differ: true ^ false gives true, and true ^ true gives
     * false.
     */
    public boolean isSortedChanged(boolean sorted) {
        return mSorted ^ sorted;
    }

    public void setSorted(boolean sorted) {
        if (isSortedChanged(sorted)) {
            mSorted = sorted;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "sorted");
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

    public VariableName getValueNode() {
        return mValueNode;
    }

    public boolean isValueNodeChanged(VariableName valueNode) {
        if ((mValueNode == null && valueNode != null) ||
            (mValueNode != null && !mValueNode.equals(valueNode))) {
            return true;
        }
        return false;    }

    public void setValueNode(VariableName valueNode) {
        if (isValueNodeChanged(valueNode)) {
            mValueNode = valueNode;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "valueNode");
        }
    }

    public VariableName getDisplayTextNode() {
        return mDisplayTextNode;
    }

    public boolean isDisplayTextNodeChanged(VariableName displayTextNode) {
        if ((mDisplayTextNode == null && displayTextNode != null) ||
            (mDisplayTextNode != null && !mDisplayTextNode.equals(displayTextNode))) {
            return true;
        }
        return false;
    }

    public void setDisplayTextNode(VariableName displayTextNode) {
        if (isDisplayTextNodeChanged(displayTextNode)) {
            mDisplayTextNode = displayTextNode;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "displayTextNode");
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

    /**
     * Compares the name with the nine property names and returns the matching value wrapped by
     * toObject; an unknown name yields null.
     */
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
        if ("dataSource".equals(propertyName)) {
            return toObject(getDataSource());
        }
        if ("sorted".equals(propertyName)) {
            return toObject(isSorted());
        }
        if ("fieldType".equals(propertyName)) {
            return toObject(getFieldType());
        }
        if ("valueNode".equals(propertyName)) {
            return toObject(getValueNode());
        }
        if ("displayTextNode".equals(propertyName)) {
            return toObject(getDisplayTextNode());
        }
        if ("bookmark".equals(propertyName)) {
            return toObject(getBookmark());
        }
        return null;
    }

    /**
     * Each name is tested in turn and the matching setter runs, so change detection and events
     * apply here too. An unknown name changes nothing, and a value of the wrong type fails with
     * ClassCastException at the cast.
     */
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
        if ("dataSource".equals(propertyName)) {
            setDataSource((String)value);
        }
        if ("sorted".equals(propertyName)) {
            // The flag goes through booleanValue instead of a cast because the field is a
            // primitive boolean.
            setSorted(booleanValue(value));
        }
        if ("fieldType".equals(propertyName)) {
            setFieldType((String)value);
        }
        if ("valueNode".equals(propertyName)) {
            setValueNode((VariableName)value);
        }
        if ("displayTextNode".equals(propertyName)) {
            setDisplayTextNode((VariableName)value);
        }
        if ("bookmark".equals(propertyName)) {
            setBookmark((String)value);
        }
    }

    /**
     * PROPERTY_NAMES and PROPERTY_CLASSES are parallel: the class at index i is the type of the
     * name at index i. A new property must be added at the same position in both, and
     * PROPERTY_CATEGORIES must grow with them.
     */
    private static final String[] PROPERTY_NAMES = { 
        "targetVariable",
        "position",
        "size",
        "dataSource",
        "sorted",
        "fieldType",
        "valueNode",
        "displayTextNode",
        "bookmark"
    };
    /**
     * Nine entries, one per property name, all left null.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[9];
    private static final Class[] PROPERTY_CLASSES = {
        VariableName.class, DialogUnitPoint.class, DialogUnitPoint.class, String.class, boolean.class, String.class, VariableName.class, VariableName.class, String.class
    };
    /**
     * The shared static arrays themselves are returned, so a caller writing into them changes them
     * for every instance.
     */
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
        // Fixed at one, whatever the data source, sorting or data model nodes are.
        return 1;
    }

    /**
     * Creates a new list box at the top left corner with a default size
     * of 10 columns and 4 rows.
     */
    public AtomImgListboxSyntax(VariableName targetVariable) {
        // Defaults are a null parent and snippet, position (0, 0), a size of 10 column widths by 4
        // row widths, an empty data source, no sorting, and no field type, data model nodes or
        // bookmark.
        this(null, null, targetVariable, new DialogUnitPoint(DialogUnitValue.ZERO, DialogUnitValue.ZERO),
                new DialogUnitPoint(new DialogUnitValue(10, DialogUnitValue.DialogUnit.ColsWidth),
                new DialogUnitValue(4, DialogUnitValue.DialogUnit.RowsWidth)), "", false, null, null, null, null);
    }
}
