/*
 * Models one .IMG IMAGE command as an editable syntax element with position, size, file name,
 * stretch flag and field type, and turns it back into a source line through generateLine. Each
 * setter compares the new value with the stored one. Only on a real change does it store the
 * value, mark the element modified, update the snippet and fire a property change named after the
 * field. getPropertyValue and setPropertyValue route by property name to these accessors, and the
 * static name and class arrays describe the same five properties in the same order.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * .IMG-Kommando, welches eine Grafik darstellt.
 */
public final class AtomImgImageSyntax extends AbstractImgSyntax implements IImgFieldSyntax
{
    /**
     * Image placement, formatted by formatImgPosition; the change check treats null as a value of
     * its own.
     */
    private DialogUnitPoint mPosition;
    private DialogUnitPoint mSize;
    private String mFileName;
    private boolean mStretched;
    private String mFieldType;

    /**
     * Konstruktor.
     */
    public AtomImgImageSyntax(ISyntaxElement parent, ISourceSnippet snippet, DialogUnitPoint position, DialogUnitPoint size,
            String fileName, boolean stretched, String fieldType)
    {
        // The tag passed to the base class joins the class name with the result of
        // uniqueTagIdent().
        super(parent, snippet, MTextCommand.IMG, "AtomImgImageSyntax" + uniqueTagIdent());
        mPosition = position;
        mSize = size;
        mFileName = fileName;
        mStretched = stretched;
        mFieldType = fieldType;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractImgSyntax#generateLine()
     */
    String generateLine()
    {
        // An element without data yields null instead of a line, so callers must handle a null
        // result.
        if (isEmpty())
        {
            return null; // keine Daten -> keine Zeile bauen
        }

        StringBuffer result = new StringBuffer();
        // Line layout: keyword, position, width, height, formatted file name, optional STRETCHED
        // flag, then the field type text.
        result.append(".IMG IMAGE    ");
        result.append(formatImgPosition(mPosition));
        result.append(" ");
        // A width that is unset or not positive in screen pixels is written as 1. For example, a
        // width of 0 screen pixels yields "1", while a set positive width is appended in its own
        // string form.
        result.append((isSet(getSize().getX()) && (getSize().getX().getScreenPixels() > 0)) ? getSize().getX() : "1");
        result.append(" ");
        // The height follows the same rule as the width and falls back to 1.
        result.append((isSet(getSize().getY()) && (getSize().getY().getScreenPixels() > 0)) ? getSize().getY() : "1");
        result.append(" ");
        result.append(formatImgApposString(mFileName));
        // Only true adds " STRETCHED"; false writes nothing at all rather than an explicit off
        // value.
        result.append(mStretched ? " STRETCHED" : "");
        result.append(formatFieldType(mFieldType));
        return result.toString();
    }

    /**
     * Position der Grafik.
     */
    public DialogUnitPoint getPosition()
    {
        return mPosition;
    }

    public boolean isPositionChanged(DialogUnitPoint position)
    {
        // Null-safe comparison: null against null is unchanged, null against a value is changed,
        // and otherwise equals decides.
        if (((mPosition == null) && (position != null)) || ((mPosition != null) && (!mPosition.equals(position))))
        {
            return true;
        }
        return false;
    }

    public void setPosition(DialogUnitPoint position)
    {
        // The guard keeps a repeated set of an equal value from marking the element modified,
        // updating the snippet or firing an event. The field is stored first, so those calls
        // already see the new value.
        if (isPositionChanged(position))
        {
            mPosition = position;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "position");
        }
    }

    /**
     * Dimensionen der Grafik.
     */
    public DialogUnitPoint getSize()
    {
        return mSize;
    }

    public boolean isSizeChanged(DialogUnitPoint size)
    {
        if (((mSize == null) && (size != null)) || ((mSize != null) && (!mSize.equals(size))))
        {
            return true;
        }
        return false;
    }

    public void setSize(DialogUnitPoint size)
    {
        if (isSizeChanged(size))
        {
            mSize = size;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "size");
        }
    }

    /**
     * Dateiname der Datei mit dem Inhalt der Grafik.
     */
    public String getFileName()
    {
        return mFileName;
    }

    public boolean isFileNameChanged(String fileName)
    {
        if (((mFileName == null) && (fileName != null)) || ((mFileName != null) && (!mFileName.equals(fileName))))
        {
            return true;
        }
        return false;
    }

    public void setFileName(String fileName)
    {
        if (isFileNameChanged(fileName))
        {
            mFileName = fileName;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "fileName");
        }
    }

    /**
     * Kennzeichen, ob das Bild im vorgegebenen Bereich gestreckt werden soll.
     */
    public boolean isStretched()
    {
        return mStretched;
    }

    public boolean isStretchedChanged(boolean stretched)
    {
        // XOR is true only when the stored flag and the given flag differ.
        return (mStretched ^ stretched);
    }

    public void setStretched(boolean stretched)
    {
        if (isStretchedChanged(stretched))
        {
            mStretched = stretched;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "stretched");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see de.dorrevia.mtext.workbench.common.syntax.IImgFieldSyntax#getFieldType()
     */
    public String getFieldType()
    {
        return mFieldType;
    }

    public boolean isFieldTypeChanged(String fieldType)
    {
        if (((mFieldType == null) && (fieldType != null)) || ((mFieldType != null) && (!mFieldType.equals(fieldType))))
        {
            return true;
        }
        return false;
    }

    public void setFieldType(String fieldType)
    {
        if (isFieldTypeChanged(fieldType))
        {
            mFieldType = fieldType;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "fieldType");
        }
    }

    boolean isGlobalValue()
    {
        return false; // nein
    }

    /**
     * Each name returns its field wrapped by toObject. An unknown or null name falls through to
     * null, because equals is called on the literal.
     */
    public Object getPropertyValue(String propertyName)
    {
        if ("position".equals(propertyName))
        {
            return toObject(getPosition());
        }

        if ("size".equals(propertyName))
        {
            return toObject(getSize());
        }

        if ("fileName".equals(propertyName))
        {
            return toObject(getFileName());
        }

        if ("stretched".equals(propertyName))
        {
            return toObject(isStretched());
        }

        if ("fieldType".equals(propertyName))
        {
            return toObject(getFieldType());
        }
        return null;
    }

    /**
     * The names are distinct, so at most one setter runs, and an unknown name does nothing. Object
     * values are cast, so a value of another type throws ClassCastException; stretched goes
     * through booleanValue instead.
     */
    public void setPropertyValue(String propertyName, Object value)
    {
        if ("position".equals(propertyName))
        {
            setPosition((DialogUnitPoint) value);
        }

        if ("size".equals(propertyName))
        {
            setSize((DialogUnitPoint) value);
        }

        if ("fileName".equals(propertyName))
        {
            setFileName((String) value);
        }

        if ("stretched".equals(propertyName))
        {
            setStretched(booleanValue(value));
        }

        if ("fieldType".equals(propertyName))
        {
            setFieldType((String) value);
        }
    }

    /**
     * PROPERTY_NAMES and PROPERTY_CLASSES are parallel by index and must keep the same order.
     */
    private static final String[] PROPERTY_NAMES = new String[] { "position", "size", "fileName",
            "stretched", "fieldType" };

    /**
     * Same length as PROPERTY_NAMES, with every entry null because nothing assigns the slots.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[PROPERTY_NAMES.length];

    private static final Class[] PROPERTY_CLASSES = new Class[] { DialogUnitPoint.class, DialogUnitPoint.class, String.class,
            boolean.class, String.class };

    /**
     * Returns the shared static array itself, so writing into it would change it for every
     * instance.
     */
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
    public int getTargetVariableCount()
    {
        return 1;
    }
}
