package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.GraphicsBulletType;
import de.dorrevia.mtext.editor.model.ParagraphStyle;

import java.util.Objects;

import javax.swing.JToggleButton;

/**
 * Button used to store a bullet attribute used to create the bullet tooltips etc.
 */
public class BulletToggleButton extends JToggleButton
{
    private static final long serialVersionUID = -5465728732423326107L;

    private BulletType mBulletType;
    private String mPrefix;
    private String mSuffix;

    private Character mCharacter;
    private GraphicsBulletType mGraphicsBulletType;
    private final ParagraphStyle mStyle;

    /**
     * All fields are null except prefix and suffix, which become empty strings. No accessible name
     * is set.
     */
    public BulletToggleButton()
    {
        this(null, null, null, null, null);
    }


    public BulletToggleButton(BulletType type, String prefix, String suffix, Character character,
            ParagraphStyle style)
    {
        super();
        mBulletType = type;
        // A null prefix or suffix is turned into an empty string here. The graphics constructor
        // and the setters keep null instead, and equals treats null and empty alike.
        mPrefix = prefix == null ? "" : prefix;
        mSuffix = suffix == null ? "" : suffix;
        mCharacter = character;
        mGraphicsBulletType = null;
        mStyle = style;
        if (type != null)
        {
            getAccessibleContext().setAccessibleName(
                    "type: " + type.getName() + " prefix: " + prefix + " suffix: " + suffix
                            + " character: " + character);
        }
    }

    /**
     * Graphics bullet constructor, which leaves prefix, suffix and character null. When type is
     * given, grType must not be null, because its name goes into the accessible name.
     */
    public BulletToggleButton(BulletType type, GraphicsBulletType grType, ParagraphStyle style)
    {
        super();
        mBulletType = type;
        mPrefix = null;
        mSuffix = null;
        mCharacter = null;
        mGraphicsBulletType = grType;
        mStyle = style;
        if (type != null)
        {
            getAccessibleContext()
                    .setAccessibleName("type: " + type.getName() + " graphics type: " + grType.getName());
        }
    }

    /**
     * @return the bullet type
     */
    public BulletType getBulletType()
    {
        return mBulletType;
    }

    /**
     * @return the graphics bullet type
     */
    public GraphicsBulletType getGraphicsBulletType()
    {
        return mGraphicsBulletType;
    }

    /**
     * @return the bullet character
     */
    public Character getCharacter()
    {
        return mCharacter;
    }

    /**
     * @return the prefix
     */
    public String getPrefix()
    {
        return mPrefix;
    }

    /**
     * @return the suffix
     */
    public String getSuffix()
    {
        return mSuffix;
    }

    /**
     * @param graphicsBulletType the graphicsBulletType to set
     */
    public void setGraphicsBulletType(GraphicsBulletType graphicsBulletType)
    {
        this.mGraphicsBulletType = graphicsBulletType;
    }


    /**
     * Return the style used to determine paragraph attribute.
     * 
     * @return the style of the focused paragraph
     */
    public ParagraphStyle getStyle()
    {
        return mStyle;
    }


    /**
     * Return the bullet color.
     * 
     * @return the bullet color or null if no color was defined
     */
    public Color getBulletColor()
    {
        // Reads the BULLET_COLOR property of the paragraph style. The result is null when the
        // button has no style.
        Color color = mStyle == null ? null : (Color)mStyle.getPropertyValue("BULLET_COLOR");
        return color;
    }

    /**
     * Return the bullet background color.
     * 
     * @return the bullet background color or null if no background color was defined
     */
    public Color getBulletBgColor()
    {
        Color color = mStyle == null ? null : (Color)mStyle.getPropertyValue("BULLET_BG_COLOR");
        return color;
    }

    /**
     * Check if the button is equal to the specified graphic bullet type.
     * 
     * @param type The bullet type to compare
     * @param grType The graphic bullet type to compare
     * @return true if both types are the same, false if not
     */
    public boolean equals(BulletType type, GraphicsBulletType grType)
    {
        // Delegates with null prefix, suffix and character, so only the ident and the graphics
        // type can decide the result.
        return equals(type, null, null, null, grType);
    }

    /**
     * Check if the button is equal to the specified (text) bullet type.
     * 
     * @param type The bullet type to compare
     * @param prefix The prefix of the bullet
     * @param suffix The suffix of the bullet
     * @param character The letter, number or character of the bullet
     * @return true if the types are the same, false if not
     */
    public boolean equals(BulletType type, String prefix, String suffix, Character character)
    {
        // Delegates with no graphics type, which makes ident 7 always compare as unequal on this
        // path.
        return equals(type, prefix, suffix, character, null);
    }

    public void setBulletType(BulletType bulletType)
    {
        this.mBulletType = bulletType;
    }

    public void setCharacter(Character character)
    {
        this.mCharacter = character;
    }


    public void setPrefix(String prefix)
    {
        this.mPrefix = prefix;
    }


    public void setSuffix(String suffix)
    {
        this.mSuffix = suffix;
    }


    private boolean equals(BulletType type, String prefix, String suffix, Character character,
            GraphicsBulletType grType)
    {
        if (type == null)
        {
            return false;
        }
        // Types are compared by ident, and the ident then selects which further fields take part
        // in the comparison.
        if (type.getIdent() != mBulletType.getIdent())
        {
            return false;
        }
        switch (type.getIdent())
        {
        // Ident 7 matches only if both graphics bullet types are set and equal. A null on either
        // side gives false.
        case 7:
            if (mGraphicsBulletType != null && grType != null)
            {
                if (mGraphicsBulletType.equals(grType))
                {
                    return true;
                }
            }
            return false;

        // Idents 2 to 5 compare only prefix and suffix, and the character is ignored.
        case 2:
        case 3:
        case 4:
        case 5:
            // Null and the empty string count as the same. For example, prefix "" against a stored
            // null passes, while "(" against a stored "" fails.
            if (prefix == null && (mPrefix == null || "".equals(mPrefix)))
            {
                // Prefix ok
            }
            else if ("".equals(prefix) && (mPrefix == null || "".equals(mPrefix)))
            {
                // Prefix ok
            }
            else if (prefix == null || !prefix.equals(mPrefix))
            {
                return false;
            }

            if (suffix == null && (mSuffix == null || "".equals(mSuffix)))
            {
                // Suffix ok
            }
            else if ("".equals(suffix) && (mSuffix == null || "".equals(mSuffix)))
            {
                // Suffix ok
            }
            else if (suffix == null || !suffix.equals(mSuffix))
            {
                return false;
            }

            // Nothing is known about the character to be displayed.

            break;

        // Idents 0 and 6 never match, whatever the other arguments are.
        case 0:
        case 6:
            return false;

        case 1:

            if (!Objects.equals(character, mCharacter))
            {
                return false;
            }

            break;
        // Any other ident matches on the type ident alone.
        default:
            break;
        }
        return true;
    }
}
