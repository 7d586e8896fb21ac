/*
 * Closed, type-safe set of image properties. Each constant pairs a numeric ident, a name and the
 * Java class its values are expected to have, such as Point for positions, Boolean for flags or an
 * enum for choices. The private constructor keeps the declared constants as the only instances,
 * and ALL_PROPERTIES lists them in ident order for callers that walk every property. equals and
 * hashCode use the ident alone, so every constant needs a distinct ident. The nested enums
 * SizeUnit and Wrap supply the value types for the unit and wrap properties.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Point;

public class ImageProperty
{
    /**
     * Value type shared by SIZE_UNIT and POSITION_UNIT.
     */
    public static enum SizeUnit
    {
        FIX, MGRAF, CL, INTERNAL
    }

    /**
     * Value type of the WRAP property.
     */
    public static enum Wrap
    {
        BETWEEN, THROUGH;

        /**
         * Returns the constant names in declaration order, here {"BETWEEN", "THROUGH"}. Each call
         * builds a new array, because values() itself returns a fresh copy.
         */
        public static String[] names()
        {
            final Wrap[] values = values();
            final String[] result = new String[values.length];
            for (int i = 0; i < values.length; i++)
            {
                result[i] = values[i].name();
            }
            return result;
        }
    }

    /**
     * All three fields are set once in the constructor: the name feeds getName and toString, the
     * ident drives equals and hashCode, and the class is returned by getPropertyClass.
     */
    protected final String mName;
    protected final int mIdent;
    /**
     * Raw Class naming the expected value type, for example Boolean for HIDDEN or SizeUnit for
     * POSITION_UNIT.
     */
    protected final Class mClass;

    /**
     * Private, so instances can be created only by the static constants in this class.
     */
    private ImageProperty(final int ident, final String name, final Class clazz)
    {
        mName = name;
        mIdent = ident;
        mClass = clazz;
    }

    /**
     * Each property is declared as a package-visible ident constant, a name constant and the
     * public instance built from them. The idents run consecutively from 1 to 28, and the name
     * strings are exactly what getName returns.
     */
    static final int POSITION_ID = 1;
    static final String POSITION_NAME = "Position";
    public static final ImageProperty POSITION = new ImageProperty(POSITION_ID, POSITION_NAME, Point.class);

    static final int POSITION_CL_ID = 2;
    static final String POSITION_CL_NAME = "PositionCL";
    public static final ImageProperty POSITION_CL = new ImageProperty(POSITION_CL_ID, POSITION_CL_NAME, Point.class);

    static final int SIZE_ID = 3;
    static final String SIZE_NAME = "Size";
    public static final ImageProperty SIZE = new ImageProperty(SIZE_ID, SIZE_NAME, Point.class);

    static final int SIZE_CL_ID = 4;
    static final String SIZE_CL_NAME = "SizeCL";
    public static final ImageProperty SIZE_CL = new ImageProperty(SIZE_CL_ID, SIZE_CL_NAME, Point.class);

    static final int POSITION_RELATIVE_X_ID = 5;
    static final String POSITION_RELATIVE_X_NAME = "PositionRelativeX";
    public static final ImageProperty POSITION_RELATIVE_X = new ImageProperty(POSITION_RELATIVE_X_ID,
            POSITION_RELATIVE_X_NAME, Boolean.class);

    static final int VERTICAL_ANCHOR_ID = 6;
    static final String VERTICAL_ANCHOR_NAME = "VerticalAnchor";
    public static final ImageProperty VERTICAL_ANCHOR = new ImageProperty(VERTICAL_ANCHOR_ID, VERTICAL_ANCHOR_NAME,
            Anchor.Vertical.class);

    static final int SIZE_FIX_ID = 7;
    static final String SIZE_FIX_NAME = "SizeFix";
    public static final ImageProperty SIZE_FIX = new ImageProperty(SIZE_FIX_ID, SIZE_FIX_NAME, Boolean.class);

    static final int BORDERED_ID = 8;
    static final String BORDERED_NAME = "Bordered";
    public static final ImageProperty BORDERED = new ImageProperty(BORDERED_ID, BORDERED_NAME, Boolean.class);

    static final int ROTATION_ID = 9;
    static final String ROTATION_NAME = "Rotation";
    public static final ImageProperty ROTATION = new ImageProperty(ROTATION_ID, ROTATION_NAME, Integer.class);

    static final int SIZE_UNIT_ID = 10;
    static final String SIZE_UNIT_NAME = "SizeUnit";
    public static final ImageProperty SIZE_UNIT = new ImageProperty(SIZE_UNIT_ID, SIZE_UNIT_NAME, SizeUnit.class);

    static final int HIDDEN_ID = 11;
    static final String HIDDEN_NAME = "Hidden";
    public static final ImageProperty HIDDEN = new ImageProperty(HIDDEN_ID, HIDDEN_NAME, Boolean.class);

    static final int WRAP_ID = 12;
    static final String WRAP_NAME = "Wrap";
    public static final ImageProperty WRAP = new ImageProperty(WRAP_ID, WRAP_NAME, Wrap.class);

    static final int BOTTOM_ID = 13;
    static final String BOTTOM_NAME = "Bottom";
    public static final ImageProperty BOTTOM = new ImageProperty(BOTTOM_ID, BOTTOM_NAME, Integer.class);

    static final int BREAK_BEFORE_ID = 14;
    static final String BREAK_BEFORE_NAME = "BreakBefore";
    public static final ImageProperty BREAK_BEFORE = new ImageProperty(BREAK_BEFORE_ID, BREAK_BEFORE_NAME,
            BreakType.class);

    static final int BREAK_AFTER_ID = 15;
    static final String BREAK_AFTER_NAME = "BreakAfter";
    public static final ImageProperty BREAK_AFTER = new ImageProperty(BREAK_AFTER_ID, BREAK_AFTER_NAME,
            BreakType.class);

    static final int BIND_NEXT_ID = 16;
    static final String BIND_NEXT_NAME = "BindWithNext";
    public static final ImageProperty BIND_NEXT = new ImageProperty(BIND_NEXT_ID, BIND_NEXT_NAME, Boolean.class);

    static final int BIND_PREVIOUS_ID = 17;
    static final String BIND_PREVIOUS_NAME = "BindWithPrevious";
    public static final ImageProperty BIND_PREVIOUS = new ImageProperty(BIND_PREVIOUS_ID, BIND_PREVIOUS_NAME,
            Boolean.class);

    static final int MINIMUM_SPACE_ID = 18;
    static final String MINIMUM_SPACE_NAME = "MinimumSpace";
    public static final ImageProperty MINIMUM_SPACE = new ImageProperty(MINIMUM_SPACE_ID, MINIMUM_SPACE_NAME,
            Integer.class);

    static final int PREV_WIDOWS_ID = 19;
    static final String PREV_WIDOWS_NAME = "PrevWidows";
    public static final ImageProperty PREV_WIDOWS = new ImageProperty(PREV_WIDOWS_ID, PREV_WIDOWS_NAME, Integer.class);

    static final int SPACE_BEFORE_RESOLUTION_ID = 20;
    static final String SPACE_BEFORE_RESOLUTION_NAME = "SpaceBeforeResolution";
    public static final ImageProperty SPACE_BEFORE_RESOLUTION = new ImageProperty(SPACE_BEFORE_RESOLUTION_ID,
            SPACE_BEFORE_RESOLUTION_NAME, SpaceResolution.class);

    static final int SPACE_AFTER_RESOLUTION_ID = 21;
    static final String SPACE_AFTER_RESOLUTION_NAME = "SpaceAfterResolution";
    public static final ImageProperty SPACE_AFTER_RESOLUTION = new ImageProperty(SPACE_AFTER_RESOLUTION_ID,
            SPACE_AFTER_RESOLUTION_NAME, SpaceResolution.class);

    static final int ATTACHMENT_IMAGE_PAGE_ID = 22;
    static final String ATTACHMENT_IMAGE_PAGE_NAME = "AttachmentImagePage";
    public static final ImageProperty ATTACHMENT_IMAGE_PAGE = new ImageProperty(ATTACHMENT_IMAGE_PAGE_ID,
            ATTACHMENT_IMAGE_PAGE_NAME, Integer.class);

    static final int ROLE_ID = 23;
    static final String ROLE_NAME = "Role";
    public static final ImageProperty ROLE = new ImageProperty(ROLE_ID, ROLE_NAME, ElementRoleType.class);

    static final int ID_ID = 24;
    static final String ID_NAME = "Id";
    public static final ImageProperty ID = new ImageProperty(ID_ID, ID_NAME, String.class);

    static final int DESCRIPTION_ID = 25;
    static final String DESCRIPTION_NAME = "Description";
    public static final ImageProperty DESCRIPTION = new ImageProperty(DESCRIPTION_ID, DESCRIPTION_NAME, String.class);

    static final int POSITION_UNIT_ID = 26;
    static final String POSITION_UNIT_NAME = "PositionUnit";
    public static final ImageProperty POSITION_UNIT = new ImageProperty(POSITION_UNIT_ID, POSITION_UNIT_NAME,
            SizeUnit.class);

    static final int LINK_ID = 27;
    static final String LINK_NAME = "Link";
    public static final ImageProperty LINK = new ImageProperty(LINK_ID, LINK_NAME, String.class);

    static final int LAYER_ID = 28;
    static final String LAYER_NAME = "Layer";
    public static final ImageProperty LAYER = new ImageProperty(LAYER_ID, LAYER_NAME, ImageLayer.class);

    /**
     * Holds all 28 constants in ident order, from POSITION (1) to LAYER (28). A newly declared
     * property appears in iterations over this array only if it is also added here. The array has
     * to stay after the declarations it lists, because static initialisers run from top to bottom
     * and an earlier position would fill it with nulls.
     */
    public static final ImageProperty[] ALL_PROPERTIES = { ImageProperty.POSITION, ImageProperty.POSITION_CL,
            ImageProperty.SIZE, ImageProperty.SIZE_CL, ImageProperty.POSITION_RELATIVE_X, ImageProperty.VERTICAL_ANCHOR,
            ImageProperty.SIZE_FIX, ImageProperty.BORDERED, ImageProperty.ROTATION, ImageProperty.SIZE_UNIT,
            ImageProperty.HIDDEN, ImageProperty.WRAP, ImageProperty.BOTTOM, ImageProperty.BREAK_BEFORE,
            ImageProperty.BREAK_AFTER, ImageProperty.BIND_NEXT, ImageProperty.BIND_PREVIOUS,
            ImageProperty.MINIMUM_SPACE, ImageProperty.PREV_WIDOWS, ImageProperty.SPACE_BEFORE_RESOLUTION,
            ImageProperty.SPACE_AFTER_RESOLUTION, ImageProperty.ATTACHMENT_IMAGE_PAGE, ImageProperty.ROLE,
            ImageProperty.ID, ImageProperty.DESCRIPTION, ImageProperty.POSITION_UNIT, ImageProperty.LINK,
            ImageProperty.LAYER };

    /**
     * Package-private accessor for the ident; the same number is also the hash code.
     */
    int getIdent()
    {
        return mIdent;
    }

    @Override
    public int hashCode()
    {
        // The idents are distinct small integers, so distinct constants never share a hash code.
        return mIdent;
    }

    @Override
    public boolean equals(final Object o)
    {
        // Compares idents only, so two instances with the same ident are equal whatever their
        // names or value classes are.
        if (o instanceof ImageProperty)
        {
            if (((ImageProperty) o).mIdent == mIdent)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return false;
    }

    public String getName()
    {
        return mName;
    }

    public Class getPropertyClass()
    {
        return mClass;
    }

    @Override
    public String toString()
    {
        // Adds the class name as a prefix, so ROTATION prints as "ImageProperty.Rotation", while
        // getName returns just "Rotation".
        return "ImageProperty." + mName;
    }
}
