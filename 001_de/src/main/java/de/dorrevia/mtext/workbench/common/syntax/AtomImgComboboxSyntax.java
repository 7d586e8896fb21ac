package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax for an IMG COMBOBOX or IMG COMBODDL statement.
 * <p>
 * Works for .IMG command macros:<br>
 * IMG {COMBOBOX|COMBODDL} <i>targetVariable</i> <i>position</i> <i>size</i> <i>dropDownCount</i> ['<i>dataSource</i>'] [SORTED] MAXLENGTH=<i>maxLength</i> <i>fieldType</i><br>
 *   [DataModelItems=(&lt;<i>valueNode</i>&gt; [,&lt;<i>displayTextNode</i>&gt;])] [bookmark=<i>bookmark</i>]
 */
public final class AtomImgComboboxSyntax extends AbstractImgSyntax implements IImgEditFieldSyntax {

    private VariableName mTargetVariable;
    private DialogUnitPoint mPosition;
    private DialogUnitPoint mSize;
    private int mDropDownCount;
    private boolean mEditable;
    private boolean mSorted;
    private String mDataSource;
    private int mMaxLength;
    private String mFieldType;
    private VariableName mValueNode, mDisplayTextNode;
    private String mBookmark;


    /**
     * Arguments are stored as given without any check. Null parent and snippet are passed by the
     * single-argument constructor.
     */
    public AtomImgComboboxSyntax(ISyntaxElement parent, ISourceSnippet sourceSnippet, VariableName targetVariable,
                                 DialogUnitPoint position, DialogUnitPoint size, int dropDownCount, boolean editable,
                                 boolean sorted, String dataSource, int maxLength, String fieldType, VariableName valueNode,
                                 VariableName displayTextNode, String bookmark) {
        super(parent, sourceSnippet, MTextCommand.IMG, "AtomImgComboboxSyntax" + uniqueTagIdent());
        mTargetVariable = targetVariable;
        mPosition = position;
        mSize = size;
        mDropDownCount = dropDownCount;
        mEditable = editable;
        mSorted = sorted;
        mDataSource = dataSource;
        mMaxLength = maxLength;
        mFieldType = fieldType;
        mValueNode = valueNode;
        mDisplayTextNode = displayTextNode;
        mBookmark = bookmark;
    }

    /**
     * The keyword depends on mEditable: true writes COMBOBOX, false writes COMBODDL. The clauses
     * follow a fixed order: target, position, width, drop-down count, optional data source,
     * SORTED, MAXLENGTH, field type, DataModelItems, bookmark.
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        result.append(".IMG ");
        result.append(mEditable ? "COMBOBOX" : "COMBODDL");
        result.append(" ");
        // Target variable and size are dereferenced without a null check, so both must be set
        // before a non-empty element is generated.
        result.append(getTargetVariable().toOriginalMTextString());
        result.append(" ");
        result.append(formatImgPosition(mPosition));
        result.append(" ");
        // Only the X part of the size is written. The height held in mSize never reaches the
        // generated line.
        result.append(getSize().getX());
        result.append(" ");
        result.append(formatImgInt(mDropDownCount));
        result.append(isSet(mDataSource) ? " " + formatImgApposString(mDataSource) : "");
        result.append(mSorted ? " SORTED" : "");
        // MAXLENGTH is always written, even when it is 0.
        result.append(" MAXLENGTH=" + mMaxLength);
        result.append(formatFieldType(mFieldType));
        // A display text node is written only inside DataModelItems. If no value node is set, a
        // display text node alone produces nothing.
        result.append(isSet(mValueNode) ? " DataModelItems=(" + mValueNode.toMTextString() +
                            (isSet(mDisplayTextNode) ? ", " + mDisplayTextNode.toMTextString() : "") + ")" : "");
        // The bookmark is appended last through appendProperty.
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

    public int getDropDownCount() {
        return mDropDownCount;
    }

    /**
     * Check whether the dropDownCount of this object is changed.
     * @param dropDownCount new drop down count value
     * @return whether dropDownCount is changed
     */
    public boolean isDropDownCountChanged(int dropDownCount) {
        // Plain int comparison, so any different count, including negative values, counts as a
        // change.
        if (mDropDownCount != dropDownCount) {
            return true;
        }
        return false;
    }

    /**
     * Set the dropDownCount for this object.
     * @param dropDownCount new drop down count value
     */
    public void setDropDownCount(int dropDownCount) {
        // The field is assigned before firePropertyChangeEvent, so listeners that read
        // getDropDownCount see the new value. updateSnippet runs before the event, which means the
        // source text is already regenerated when listeners run.
        if (isDropDownCountChanged(dropDownCount)) {
            mDropDownCount = dropDownCount;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "dropDownCount");
        }
    }

    /**
     * Returns whether the combo box is editable or is a drop down list only.
     * @return whether the combo box is editable
     */
    public boolean isEditable() {
        return mEditable;
    }

    /**
     * Check whether the editable of this object is changed.
     * @param editable new editable value
     * @return whether editable is changed
     */
    public boolean isEditableChanged(boolean editable) {
        // XOR is true exactly when the stored and new flags differ. For example, true ^ false is
        // true and true ^ true is false.
        return mEditable ^ editable;
    }

    /**
     * Set whether the combo box is editable or is a drop down list only.
     * @param editable new editable value
     */
    public void setEditable(boolean editable) {
        // Toggling this flag switches the generated keyword between COMBOBOX and COMBODDL.
        if (isEditableChanged(editable)) {
            mEditable = editable;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "editable");
        }
    }

    public boolean isSorted() {
        return mSorted;
    }

    /**
     * Check whether the sorted of this object is changed.
     * @param sorted new sorted value
     * @return whether sorted is changed
     */
    public boolean isSortedChanged(boolean sorted) {
        // XOR is true only when the sorted flag actually differs.
        return mSorted ^ sorted;
    }

    /**
     * Set whether the list of combo box elements is sorted.
     * @param sorted new sorted value
     */
    public void setSorted(boolean sorted) {
        if (isSortedChanged(sorted)) {
            mSorted = sorted;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "sorted");
        }
    }

    public String getDataSource() {
        return mDataSource;
    }

    /**
     * Check whether the dataSource of this object is changed for the given new one.
     * @param dataSource new dataSource
     * @return whether dataSource is changed
     */
    public boolean isDataSourceChanged(String dataSource) {
        if (mDataSource == null && dataSource != null || mDataSource != null && ! mDataSource.equals(dataSource)) {
            return true;
        }
        return false;
    }

    /**
     * Set the data source description string to initialize the combo box list from.
     * @param dataSource new data source description string
     */
    public void setDataSource(String dataSource) {
        if (isDataSourceChanged(dataSource)) {
            mDataSource = dataSource;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "dataSource");
        }
    }

    public int getMaxLength() {
        return mMaxLength;
    }

    /**
     * Check whether the maxLength of this object is changed.
     * @param maxLength new maxLength value
     * @return whether maxLength is changed
     */
    public boolean isMaxLengthChanged(int maxLength) {
        if (mMaxLength != maxLength) {
            return true;
        }
        return false;
    }

    /**
     * Sets the MAXLENGTH value of this object.
     * @param maxLength new maxLength value
     */
    public void setMaxLength(int maxLength) {
        if (isMaxLengthChanged(maxLength)) {
            mMaxLength = maxLength;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "maxLength");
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

    public VariableName getValueNode() {
        return mValueNode;
    }

    /**
     * Check whether the valueNode of this object is changed for the given new one.
     * @param valueNode new valueNode
     * @return whether valueNode is changed
     */
    public boolean isValueNodeChanged(VariableName valueNode) {
        if (mValueNode == null && valueNode != null || mValueNode != null && ! mValueNode.equals(valueNode)) {
            return true;
        }
        return false;
    }

    /**
     * Setzt den DataModel-Knoten für die Werte der Einträge
     * (erster Teil von DataModelItems).
     * @param valueNode new valueNode
     */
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

    /**
     * Check whether the displayTextNode of this object is changed for the given new one.
     * @param displayTextNode new displayTextNode
     * @return whether displayTextNode is changed
     */
    public boolean isDisplayTextNodeChanged(VariableName displayTextNode) {
        if (mDisplayTextNode == null && displayTextNode != null || mDisplayTextNode != null && ! mDisplayTextNode.equals(displayTextNode)) {
            return true;
        }
        return false;
    }

    /**
     * Setzt den DataModel-Knoten für die Anzeigetexte der Einträge
     * (optionaler zweiter Teil von DataModelItems).
     * @param displayTextNode new displayTextNode
     */
    public void setDisplayTextNode(VariableName displayTextNode) {
        if (isDisplayTextNodeChanged(displayTextNode)) {
            mDisplayTextNode = displayTextNode;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "displayTextNode");
        }
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.common.syntax.IImgEditFieldSyntax#getBookmark()
     */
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
        if ("dropDownCount".equals(propertyName)) {
            return toObject(getDropDownCount());
        }
        if ("editable".equals(propertyName)) {
            return toObject(isEditable());
        }
        if ("sorted".equals(propertyName)) {
            return toObject(isSorted());
        }
        if ("dataSource".equals(propertyName)) {
            return toObject(getDataSource());
        }
        if ("maxLength".equals(propertyName)) {
            return toObject(getMaxLength());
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
     * Property names are distinct, so at most one setter runs. Primitive properties go through
     * intValue and booleanValue, and the rest are cast directly, so a value of the wrong type
     * fails with a ClassCastException.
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
        if ("dropDownCount".equals(propertyName)) {
            setDropDownCount(intValue(value));
        }
        if ("editable".equals(propertyName)) {
            setEditable(booleanValue(value));
        }
        if ("sorted".equals(propertyName)) {
            setSorted(booleanValue(value));
        }
        if ("dataSource".equals(propertyName)) {
            setDataSource((String) value);
        }
        if ("maxLength".equals(propertyName)) {
            setMaxLength(intValue(value));
        }
        if ("fieldType".equals(propertyName)) {
            setFieldType((String) value);
        }
        if ("valueNode".equals(propertyName)) {
            setValueNode((VariableName) value);
        }
        if ("displayTextNode".equals(propertyName)) {
            setDisplayTextNode((VariableName) value);
        }
        if ("bookmark".equals(propertyName)) {
            setBookmark((String) value);
        }
    }

    /**
     * Twelve names. Index i must line up with PROPERTY_CLASSES[i] and PROPERTY_CATEGORIES[i];
     * reordering one array without the others mismatches types.
     */
    private static final String[] PROPERTY_NAMES = { "targetVariable", "position", "size", "dropDownCount", "editable",
                                                     "sorted", "dataSource", "maxLength", "fieldType", "valueNode",
                                                     "displayTextNode", "bookmark" };

    /**
     * Its length must equal the number of property names, 12. All entries stay null.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[12];

    /**
     * The final String.class belongs to bookmark.
     */
    private static final Class[] PROPERTY_CLASSES = { VariableName.class, DialogUnitPoint.class, DialogUnitPoint.class,
                    /* dropDownCount */                int.class, /* editable */ boolean.class, /* sorted */ boolean.class,
                                                       /* dataSource */ String.class, /* maxlength */ int.class,
                                                       /* fieldType */ String.class, /* valueNode */ VariableName.class,
                                                       /* displayTextNode */ VariableName.class, String.class };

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
     * A combo box binds exactly one target variable.
     */
    public int getTargetVariableCount() {
        return 1;
    }

    /**
     * Default element for a given target, with no parent and no snippet. Position is 0,0 and size
     * is 10 columns by 4 rows. It has 4 drop-down entries, is non-editable and so generates
     * COMBODDL, is unsorted, and has an empty data source. MAXLENGTH is 0, which is still written
     * as "MAXLENGTH=0".
     */
    public AtomImgComboboxSyntax(VariableName targetVariable) {
       this(null, null, targetVariable, new DialogUnitPoint(DialogUnitValue.ZERO, DialogUnitValue.ZERO),
                  new DialogUnitPoint(new DialogUnitValue(10, DialogUnitValue.DialogUnit.ColsWidth), new DialogUnitValue(4, DialogUnitValue.DialogUnit.RowsWidth)),
                  4, /* editable */ false, /* sorted */ false, "", 0, /* fieldType */ null, /* valueNode */ null, /* displayTextNode */ null, /* bookmark */ null);
    }

}
