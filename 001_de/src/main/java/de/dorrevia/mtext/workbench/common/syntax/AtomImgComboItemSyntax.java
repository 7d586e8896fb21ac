package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax for an IMG COMBOITEM statement which defines a list item for an IMG COMBOBOX or IMG COMBODDL statement.
 * <p>
 * Works for .IMG command macros:
 * <p>IMG COMBOITEM '<i>value</i>' ['<i>description</i>']
 */
public final class AtomImgComboItemSyntax extends AbstractImgSyntax {

    private String  mValue, mDescription;


    public AtomImgComboItemSyntax(ISyntaxElement parent, ISourceSnippet sourceSnippet, String value, String description) {
        super(parent, sourceSnippet, MTextCommand.IMG, "AtomImgComboItemSyntax" + uniqueTagIdent());
        mValue = value;
        mDescription = description;
    }

    /**
     * Builds the source line, or returns null when the element is empty. The description is
     * written only when it is non-empty and differs from the value. For example, value A with
     * description A gives just ".IMG COMBOITEM " plus the formatted A.
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        result.append(".IMG COMBOITEM ");
        result.append(formatImgApposString(mValue));
        // A description that repeats the value is dropped, so reading back a regenerated line can
        // return a missing description where an equal one was set.
        result.append(! StringUtilities.isEmpty(mDescription) && ! mDescription.equals(mValue) ? " " + formatImgApposString(mDescription) : "");

        return result.toString();
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Check whether the value of this object is changed for the given new one.
     * @param value new value
     * @return whether value is changed
     */
    public boolean isValueChanged(String value) {
        // Null-safe comparison: null against null counts as unchanged, while null against any
        // string, including an empty one, counts as changed.
        if (mValue == null && value != null || mValue != null && ! mValue.equals(value)) {
            return true;
        }
        return false;
    }

    /**
     * Set the value for this object.
     * @param value new value
     */
    public void setValue(String value) {
        // The model is marked modified, the snippet is regenerated and listeners are notified only
        // on a real change. Setting the same value again fires no event.
        if (isValueChanged(value)) {
            mValue = value;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "value");
        }
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Check whether the description of this object is changed for the given new one.
     * @param description new description
     * @return whether description is changed
     */
    public boolean isDescriptionChanged(String description) {
        if (mDescription == null && description != null || mDescription != null && ! mDescription.equals(description)) {
            return true;
        }
        return false;
    }

    /**
     * Set the description for this object.
     * @param description new description
     */
    public void setDescription(String description) {
        if (isDescriptionChanged(description)) {
            mDescription = description;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "description");
        }
    }

    boolean isGlobalValue() {
        return false;   // never
    }

    public Object getPropertyValue(String propertyName) {
        if ("value".equals(propertyName)) {
            return toObject(getValue());
        }
        if ("description".equals(propertyName)) {
            return toObject(getDescription());
        }
        return null;
    }

    /**
     * Property names are distinct, so at most one branch runs. A value that is not a String fails
     * the cast with a ClassCastException.
     */
    public void setPropertyValue(String propertyName, Object value) {
        if ("value".equals(propertyName)) {
            setValue((String) value);
        }
        if ("description".equals(propertyName)) {
            setDescription((String) value);
        }
    }

    /**
     * Index i here must match index i in PROPERTY_CLASSES and PROPERTY_CATEGORIES.
     */
    private static final String[] PROPERTY_NAMES = { "value", "description" };

    /**
     * Two null entries, one per property name, so no property has a category.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[2];

    private static final Class[] PROPERTY_CLASSES = { String.class, String.class };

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
