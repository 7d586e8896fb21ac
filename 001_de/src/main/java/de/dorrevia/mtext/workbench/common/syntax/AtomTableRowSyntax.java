/*
 * Models one table row line with nine optional attributes and turns them back into ".ROW" text.
 * The constructor stores the values as given; each attribute then has a getter, a null-aware
 * change check and a setter that updates the field and calls modified, updateSnippet and
 * firePropertyChangeEvent only when the value really differs. getPropertyValue and
 * setPropertyValue map property names onto those getters and setters. The three static arrays
 * describe the same nine properties index for index, in the order of PROPERTY_NAMES.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.TableBorderStyle;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomTableRowSyntax extends AtomMTextSyntax
{
    /**
     * Takes every attribute at once; values are stored without checks, without calling modified
     * and without firing events.
     */
    public AtomTableRowSyntax(
            final ISyntaxElement parent, final ISourceSnippet snippet,
            final TableBorderStyle borderStyle, final int columns,
            final Color backgroundColor, final String parStyle,
            final Boolean keepWithPrevious, final Boolean keepWithNext,
            final VerticalAlignment vAlign, final ElementRoleType role,
            final String id)
    {
        // The row start and its END element share the ROW command; the tag ident is built from the
        // class name plus uniqueTagIdent.
        super(parent, snippet, MTextCommand.ROW, "AtomTableRowSyntax" + uniqueTagIdent());
        
        mBorderStyle = borderStyle;
        mColumns = columns;
        mBackgroundColor = backgroundColor;
        mParStyle = parStyle;
        mKeepWithPrevious = keepWithPrevious;
        mKeepWithNext = keepWithNext;
        mVAlign = vAlign;
        mRole = role;
        mId = id;
    }
    
    
    @Override
    String generateLine()
    {
        // An empty element produces null instead of a ".ROW" line.
        if (isEmpty())
            return null;
        
        final StringBuffer result = new StringBuffer();
        result.append(".ROW");
        // Attributes are appended in a fixed order, each with a leading space. Columns are written
        // only when positive, so 0 or a negative count adds nothing. Example: columns 3 and id
        // "r1", with every other attribute rejected by isSet, gives ".ROW Cols=3 id=r1".
        result.append(mColumns > 0 ? " Cols=" + mColumns : "");
        result.append(isSet(mBorderStyle) ? " Style=" + mBorderStyle.getName() : "");
        // The colour is written through formatColor with an empty second argument.
        result.append(isSet(mBackgroundColor) ? " bgColor=" + formatColor(mBackgroundColor, "") : "");
        result.append(isSet(mParStyle) ? " parStyle=" + mParStyle : "");
        // For both keep flags the text always reads =true; whether a given Boolean is written at
        // all is decided by isSet.
        result.append(isSet(mKeepWithPrevious) ? " keepWithPrevious=true" : "");
        result.append(isSet(mKeepWithNext) ? " keepWithNext=true" : "");
        // vAlign is written by its enum constant name, while the border style uses getName and the
        // role uses getAsString.
        result.append(isSet(mVAlign) ? " vAlign=" + mVAlign.name() : "");
        result.append(isSet(mRole) ? " Role=" + mRole.getAsString() : "");
        // Id and parStyle strings are appended as stored, without quoting.
        result.append(isSet(mId) ? " id=" + mId : "");
        return result.toString();
    }
    
    
    public TableBorderStyle getBorderStyle()
    {
        return mBorderStyle;
    }
    
    
    public boolean isBorderStyleChanged(final TableBorderStyle borderStyle)
    {
        // Null-aware test repeated for every object-typed property: null against null is no
        // change, null against a value and a value against null are changes, otherwise equals
        // decides.
        if (mBorderStyle == null && borderStyle != null ||
            mBorderStyle != null && ! mBorderStyle.equals(borderStyle))
        {
            return true;
        }
        return false;
    }
    
    
    public void setBorderStyle(final TableBorderStyle borderStyle)
    {
        // Setter pattern shared by all nine properties: an unchanged value does nothing, so
        // repeated sets fire no event. Otherwise the field is assigned first, then modified,
        // updateSnippet(true) and the event named after the property run in that order.
        if (isBorderStyleChanged(borderStyle))
        {
            mBorderStyle = borderStyle;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "borderStyle");
        }
    }
    
    
    public int getColumns()
    {
        return mColumns;
    }
    
    
    public boolean isColumnsChanged(final int columns)
    {
        // Plain int comparison; this property has no null case.
        if (mColumns != columns)
        {
            return true;
        }
        return false;
    }
    
    
    public void setColumns(final int columns)
    {
        if (isColumnsChanged(columns))
        {
            mColumns = columns;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "columns");
        }
    }
    
    
    public Color getBackgroundColor()
    {
        return mBackgroundColor;
    }
    
    
    public boolean isBackgroundColorChanged(final Color backgroundColor)
    {
        if (mBackgroundColor == null && backgroundColor != null ||
            mBackgroundColor != null && ! mBackgroundColor.equals(backgroundColor))
        {
            return true;
        }
        return false;
    }
    
    
    public void setBackgroundColor(final Color backgroundColor)
    {
        if (isBackgroundColorChanged(backgroundColor))
        {
            mBackgroundColor = backgroundColor;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "backgroundColor");
        }
    }
    
    
    public String getParStyle()
    {
        return mParStyle;
    }
    
    
    public boolean isParStyleChanged(final String parStyle)
    {
        if (mParStyle == null && parStyle != null ||
            mParStyle != null && ! mParStyle.equals(parStyle))
        {
            return true;
        }
        return false;
    }
    
    
    public void setParStyle(final String parStyle)
    {
        if (isParStyleChanged(parStyle))
        {
            mParStyle = parStyle;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "parStyle");
        }
    }
    
    
    public Boolean getKeepWithPrevious()
    {
        return mKeepWithPrevious;
    }
    
    
    public boolean isKeepWithPreviousChanged(final Boolean keepWithPrevious)
    {
        if (mKeepWithPrevious == null && keepWithPrevious != null ||
            mKeepWithPrevious != null && ! mKeepWithPrevious.equals(keepWithPrevious))
        {
            return true;
        }
        return false;
    }
    
    
    public void setKeepWithPrevious(final Boolean keepWithPrevious)
    {
        if (isKeepWithPreviousChanged(keepWithPrevious))
        {
            mKeepWithPrevious = keepWithPrevious;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "keepWithPrevious");
        }
    }
    
    
    public Boolean getKeepWithNext()
    {
        return mKeepWithNext;
    }
    
    
    public boolean isKeepWithNextChanged(final Boolean keepWithNext)
    {
        if (mKeepWithNext == null && keepWithNext != null ||
            mKeepWithNext != null && ! mKeepWithNext.equals(keepWithNext))
        {
            return true;
        }
        return false;
    }
    
    
    public void setKeepWithNext(final Boolean keepWithNext)
    {
        if (isKeepWithNextChanged(keepWithNext))
        {
            mKeepWithNext = keepWithNext;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "keepWithNext");
        }
    }
    
    
    public VerticalAlignment getVAlign()
    {
        return mVAlign;
    }
    
    
    public boolean isVAlignChanged(final VerticalAlignment vAlign)
    {
        if (mVAlign == null && vAlign != null ||
            mVAlign != null && ! mVAlign.equals(vAlign))
        {
            return true;
        }
        return false;
    }
    
    
    public void setVAlign(final VerticalAlignment vAlign)
    {
        if (isVAlignChanged(vAlign))
        {
            mVAlign = vAlign;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "vAlign");
        }
    }
    
    
    public ElementRoleType getRole()
    {
        return mRole;
    }
    
    
    public boolean isRoleChanged(final ElementRoleType role)
    {
        if (mRole == null && role != null ||
            mRole != null && ! mRole.equals(role))
        {
            return true;
        }
        return false;
    }
    
    
    public void setRole(final ElementRoleType role)
    {
        if (isRoleChanged(role))
        {
            mRole = role;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "role");
        }
    }
    
    
    public String getId()
    {
        return mId;
    }
    
    
    public boolean isIdChanged(final String id)
    {
        // Ids compare with String.equals, so the check is case-sensitive.
        if (mId == null && id != null ||
            mId != null && ! mId.equals(id))
        {
            return true;
        }
        return false;
    }
    
    
    public void setId(final String id)
    {
        if (isIdChanged(id))
        {
            mId = id;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "id");
        }
    }
    
    
    @Override
    boolean isGlobalValue()
    {
        return false;
    }
    
    
    @Override
    public Object getPropertyValue(final String propertyName)
    {
        if ("borderStyle".equals(propertyName))
        {
            return toObject(getBorderStyle());
        }
        if ("columns".equals(propertyName))
        {
            // The int getter result goes through toObject because this method returns Object.
            return toObject(getColumns());
        }
        if ("backgroundColor".equals(propertyName))
        {
            return toObject(getBackgroundColor());
        }
        if ("parStyle".equals(propertyName))
        {
            return toObject(getParStyle());
        }
        if ("keepWithPrevious".equals(propertyName))
        {
            return toObject(getKeepWithPrevious());
        }
        if ("keepWithNext".equals(propertyName))
        {
            return toObject(getKeepWithNext());
        }
        if ("vAlign".equals(propertyName))
        {
            return toObject(getVAlign());
        }
        if ("role".equals(propertyName))
        {
            return toObject(getRole());
        }
        if ("id".equals(propertyName))
        {
            return toObject(getId());
        }
        // Unknown property names give null.
        return null;
    }
    
    
    @Override
    public void setPropertyValue(final String propertyName, final Object value)
    {
        // The branches are independent ifs without else; since the names differ, at most one
        // matches, and an unknown name changes nothing. Each cast throws ClassCastException when
        // the value has another type.
        if ("borderStyle".equals(propertyName))
        {
            setBorderStyle((TableBorderStyle) value);
        }
        if ("columns".equals(propertyName))
        {
            // columns goes through intValue instead of a cast, because its setter takes a
            // primitive int.
            setColumns(intValue(value));
        }
        if ("backgroundColor".equals(propertyName))
        {
            setBackgroundColor((Color) value);
        }
        if ("parStyle".equals(propertyName))
        {
            setParStyle((String) value);
        }
        if ("keepWithPrevious".equals(propertyName))
        {
            setKeepWithPrevious((Boolean) value);
        }
        if ("keepWithNext".equals(propertyName))
        {
            setKeepWithNext((Boolean) value);
        }
        if ("vAlign".equals(propertyName))
        {
            setVAlign((VerticalAlignment) value);
        }
        if ("role".equals(propertyName))
        {
            setRole((ElementRoleType) value);
        }
        if ("id".equals(propertyName))
        {
            setId((String) value);
        }
    }
    
    
    /**
     * Each field starts with its constructor argument and is later changed only through its
     * setter.
     */
    private TableBorderStyle mBorderStyle;
    private int mColumns;
    private Color mBackgroundColor;
    private String mParStyle;
    private Boolean mKeepWithPrevious;
    private Boolean mKeepWithNext;
    private VerticalAlignment mVAlign;
    private ElementRoleType mRole;
    private String mId;
    
    
    /**
     * Index i of this array, PROPERTY_CLASSES and PROPERTY_CATEGORIES describe the same property;
     * getPropertyValue and setPropertyValue handle exactly these nine names.
     */
    private final static String[] PROPERTY_NAMES = new String[] {
            "borderStyle",
            "columns",
            "backgroundColor",
            "parStyle",
            "keepWithPrevious",
            "keepWithNext",
            "vAlign",
            "role",
            "id"
    };
    /**
     * Nine slots, one per property name, all left null.
     */
    private final static String[] PROPERTY_CATEGORIES = new String[9];
    /**
     * Integer.TYPE marks columns as a primitive int, matching the field and the setter parameter.
     */
    private final static Class[] PROPERTY_CLASSES = new Class[] {
            TableBorderStyle.class,
            Integer.TYPE,
            Color.class,
            String.class,
            Boolean.class,
            Boolean.class,
            VerticalAlignment.class,
            ElementRoleType.class,
            String.class
    };
    
    @Override
    public String[] getPropertyNames()
    {
        // The same static array is returned on every call and shared by all instances.
        return PROPERTY_NAMES;
    }


    @Override
    public Class[] getPropertyClasses()
    {
        return PROPERTY_CLASSES;
    }


    @Override
    public String[] getPropertyCategories()
    {
        return PROPERTY_CATEGORIES;
    }
}
