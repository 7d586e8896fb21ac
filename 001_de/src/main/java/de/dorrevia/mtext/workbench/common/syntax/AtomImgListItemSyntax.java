/*
 * Models one .IMG LISTITEM command with a value and a description, and generateLine turns it into
 * a source line. Setters store a value only when it differs from the stored one, then mark the
 * element modified, update the snippet and fire a property change named after the field.
 * getPropertyValue and setPropertyValue dispatch on the names value and description, matching the
 * static property arrays.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * .IMG-Kommando fuer einen Listeneintrag.
 */
public final class AtomImgListItemSyntax extends AbstractImgSyntax
{
    private String mValue;
    private String mDescription;

    /**
     * Konstruktor.
     */
    public AtomImgListItemSyntax(ISyntaxElement parent, ISourceSnippet snippet, String value, String description)
    {
        // The tag passed to the base class joins the class name with the result of
        // uniqueTagIdent().
        super(parent, snippet, MTextCommand.IMG, "AtomImgListItemSyntax" + uniqueTagIdent());
        mValue = value;
        mDescription = description;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractImgSyntax#generateLine()
     */
    String generateLine()
    {
        // An element without data yields null instead of a line.
        if (isEmpty())
        {
            return null; // keine Daten -> keine Zeile bauen
        }

        StringBuffer result = new StringBuffer();
        result.append(".IMG LISTITEM ");
        result.append(formatImgApposString(mValue));
        // The description is written only when it is not empty and differs from the value. For
        // example, value "A" with description "A" yields just the value, while description "Alpha"
        // appends a space and its formatted text.
        result.append(StringUtilities.isEmpty(mDescription) || (mDescription.equals(mValue)) ? "" : " "
                + formatImgApposString(mDescription));
        return result.toString();
    }

    /**
     * Wert des Listeneintrags.
     */
    public String getValue()
    {
        return mValue;
    }

    public boolean isValueChanged(String value)
    {
        // Null-safe comparison: null against null is unchanged, null against a value is changed,
        // and otherwise equals decides.
        if (((mValue == null) && (value != null)) || ((mValue != null) && (!mValue.equals(value))))
        {
            return true;
        }
        return false;
    }

    public void setValue(String value)
    {
        // The guard keeps equal values from marking the element modified or firing events. The
        // field is stored before the snippet update, so that update sees the new value.
        if (isValueChanged(value))
        {
            mValue = value;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "value");
        }
    }

    /**
     * Text des Listeneintrags.
     */
    public String getDescription()
    {
        return mDescription;
    }

    public boolean isDescriptionChanged(String description)
    {
        if (((mDescription == null) && (description != null)) || ((mDescription != null) && (!mDescription.equals(description))))
        {
            return true;
        }
        return false;
    }

    public void setDescription(String description)
    {
        if (isDescriptionChanged(description))
        {
            mDescription = description;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "description");
        }
    }

    boolean isGlobalValue()
    {
        return false; // nein
    }

    /**
     * An unknown or null name falls through to null.
     */
    public Object getPropertyValue(String propertyName)
    {
        if ("value".equals(propertyName))
        {
            return toObject(getValue());
        }

        if ("description".equals(propertyName))
        {
            return toObject(getDescription());
        }
        return null;
    }

    /**
     * Both properties are cast to String, so a value of another type throws ClassCastException,
     * and unknown names are ignored.
     */
    public void setPropertyValue(String propertyName, Object value)
    {
        if ("value".equals(propertyName))
        {
            setValue((String) value);
        }

        if ("description".equals(propertyName))
        {
            setDescription((String) value);
        }
    }

    /**
     * Parallel by index with PROPERTY_CLASSES; the categories array has the same length, with
     * every entry null.
     */
    private static final String[] PROPERTY_NAMES = new String[] { "value", "description" };

    private static final String[] PROPERTY_CATEGORIES = new String[PROPERTY_NAMES.length];

    private static final Class[] PROPERTY_CLASSES = new Class[] { String.class, String.class };

    public String[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }

    public Class[] getPropertyClasses()
    {
        return PROPERTY_CLASSES;
    }

    public String[] getPropertyCategories()
    {
        return PROPERTY_CATEGORIES;
    }
}
