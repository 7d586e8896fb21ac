/*
 * Models one .IMG label command written with the S7 marker. It holds position, label text, font
 * index, rotation, field type and an optional focus control name, and generateLine turns these
 * back into a source line. Every setter follows the same path: it compares with the stored value,
 * and only on a change does it store the value, call modified, update the snippet and fire a
 * property change named after the field. getPropertyValue and setPropertyValue dispatch by those
 * same names, and the static name and class arrays list the six properties in matching order.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * MTEXT-Kommando .IMG Label (S7).
 */
public final class AtomImgLabelSyntax extends AbstractImgSyntax implements IImgFieldSyntax
{
    /**
     * Label placement, formatted by formatImgPosition; the change check treats null as a value of
     * its own.
     */
    private DialogUnitPoint mPosition;
    private String mLabel;
    /**
     * Zero or a negative value means no Font clause is written.
     */
    private int mFontIndex;
    /**
     * Zero or a negative value means no Rotation clause is written.
     */
    private int mRotation;
    private String mFieldType;
    /**
     * Optional; null leaves the FocusControl clause out of the generated line.
     */
    private VariableName mFocusControl;

    /**
     * Konstruktor.
     */
    public AtomImgLabelSyntax(ISyntaxElement parent, ISourceSnippet snippet, DialogUnitPoint position, String label,
            int fontIndex, int rotation, String fieldType, VariableName focusControl)
    {
        // The tag passed to the base class joins the class name with the result of
        // uniqueTagIdent().
        super(parent, snippet, MTextCommand.IMG, "AtomImgLabelSyntax" + uniqueTagIdent());
        mPosition = position;
        mLabel = label;
        mFontIndex = fontIndex;
        mRotation = rotation;
        mFieldType = fieldType;
        mFocusControl = focusControl;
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
        // Line layout: keyword, position, the S7 marker, formatted label, then the optional font,
        // rotation, field type and focus control clauses in that fixed order.
        result.append(".IMG  ");
        result.append(formatImgPosition(mPosition));
        result.append(" S7 ");
        result.append(formatImgApposString(mLabel));
        result.append("");
        // Worked example: fontIndex 3 and rotation 90 append " Font=F3 Rotation=90", while
        // fontIndex 0 and rotation 0 append nothing.
        result.append((mFontIndex > 0) ? " Font=F" + mFontIndex : "");
        result.append((mRotation > 0) ? " Rotation=" + mRotation : "");
        result.append(formatFieldType(mFieldType));
        // The focus control name is appended in its string form after "FocusControl=".
        result.append((mFocusControl != null) ? " FocusControl=" + mFocusControl : "");
        return result.toString();
    }

    /**
     * Position des Labels.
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
        // updating the snippet or firing an event. The field is stored first, so those calls see
        // the new value.
        if (isPositionChanged(position))
        {
            mPosition = position;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "position");
        }
    }

    /**
     * Label.
     */
    public String getLabel()
    {
        return mLabel;
    }

    public boolean isLabelChanged(String label)
    {
        if (((mLabel == null) && (label != null)) || ((mLabel != null) && (!mLabel.equals(label))))
        {
            return true;
        }
        return false;
    }

    public void setLabel(String label)
    {
        if (isLabelChanged(label))
        {
            mLabel = label;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "label");
        }
    }

    /**
     * Index der Schriftart (wird als Font=F&lt;Index&gt; ausgegeben, 0 = keine Angabe).
     */
    public int getFontIndex()
    {
        return mFontIndex;
    }

    public boolean isFontIndexChanged(int fontIndex)
    {
        // A plain int comparison. Changing between two values of zero or below still counts as a
        // change, even though generateLine writes nothing for either of them.
        if (mFontIndex != fontIndex)
        {
            return true;
        }
        return false;
    }

    public void setFontIndex(int fontIndex)
    {
        if (isFontIndexChanged(fontIndex))
        {
            mFontIndex = fontIndex;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "fontIndex");
        }
    }

    /**
     * Drehwinkel.
     */
    public int getRotation()
    {
        return mRotation;
    }

    public boolean isRotationChanged(int rotation)
    {
        // Same rule as the font index: a change between values of zero or below still counts and
        // fires an event.
        if (mRotation != rotation)
        {
            return true;
        }
        return false;
    }

    public void setRotation(int rotation)
    {
        if (isRotationChanged(rotation))
        {
            mRotation = rotation;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "rotation");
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

    /**
     * Kommandoname, auf welches das Label das Run-time Focus setzen soll.
     */
    public VariableName getFocusControl()
    {
        return mFocusControl;
    }

    public boolean isFocusControlChanged(VariableName focusControl)
    {
        if (((mFocusControl == null) && (focusControl != null)) || ((mFocusControl != null) && (!mFocusControl.equals(focusControl))))
        {
            return true;
        }
        return false;
    }

    public void setFocusControl(VariableName focusControl)
    {
        if (isFocusControlChanged(focusControl))
        {
            mFocusControl = focusControl;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "focusControl");
        }
    }

    boolean isGlobalValue()
    {
        return false; // nein
    }

    /**
     * Each name returns its field wrapped by toObject. An unknown or null name falls through to
     * null.
     */
    public Object getPropertyValue(String propertyName)
    {
        if ("position".equals(propertyName))
        {
            return toObject(getPosition());
        }

        if ("label".equals(propertyName))
        {
            return toObject(getLabel());
        }

        if ("fontIndex".equals(propertyName))
        {
            return toObject(getFontIndex());
        }

        if ("rotation".equals(propertyName))
        {
            return toObject(getRotation());
        }

        if ("fieldType".equals(propertyName))
        {
            return toObject(getFieldType());
        }

        if ("focusControl".equals(propertyName))
        {
            return toObject(getFocusControl());
        }
        return null;
    }

    /**
     * The names are distinct, so at most one setter runs, and unknown names are ignored. Object
     * values are cast and throw ClassCastException on a wrong type, while fontIndex and rotation
     * are converted through intValue.
     */
    public void setPropertyValue(String propertyName, Object value)
    {
        if ("position".equals(propertyName))
        {
            setPosition((DialogUnitPoint) value);
        }

        if ("label".equals(propertyName))
        {
            setLabel((String) value);
        }

        if ("fontIndex".equals(propertyName))
        {
            setFontIndex(intValue(value));
        }

        if ("rotation".equals(propertyName))
        {
            setRotation(intValue(value));
        }

        if ("fieldType".equals(propertyName))
        {
            setFieldType((String) value);
        }

        if ("focusControl".equals(propertyName))
        {
            setFocusControl((VariableName) value);
        }
    }

    /**
     * PROPERTY_NAMES and PROPERTY_CLASSES are parallel by index and must keep the same order as
     * each other.
     */
    private static final String[] PROPERTY_NAMES = new String[] { "position", "label", "fontIndex",
            "rotation", "fieldType", "focusControl" };

    /**
     * Same length as PROPERTY_NAMES, with every entry null.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[PROPERTY_NAMES.length];

    private static final Class[] PROPERTY_CLASSES = new Class[] { DialogUnitPoint.class, String.class, int.class, int.class,
            String.class, VariableName.class };

    /**
     * Returns the shared static array itself, so writing into it would affect every instance.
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
}
