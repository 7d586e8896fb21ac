/*
 * Works out how much space a style's margin, border and padding take on each side or along each
 * axis, in the Mpt units the style reports. Single-side values come from getMargin, getBorder and
 * getPadding, which read the style through loadStyleProperty. The horizontal and vertical sums are
 * built by getBorderPropertiesSum from the protected per-axis helpers. Each handler caches the
 * three style properties on first read and each sum on first computation, so it keeps reporting
 * the style as it was at that moment. Options fixed at construction can swap left and right for
 * right-to-left layout and can make padding absorb the border width.
 */
package de.dorrevia.mtext.tonic.format.dimension;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;

import java.util.Arrays;

public class StyleDimensionHandler<E extends ContentElement>
{
    private enum BoxProperty { MARGIN, BORDER, PADDING }
    /**
     * One slot in mPropertyCache per BoxProperty ordinal.
     */
    private static final int BOX_PROPERTY_VALUES_SIZE = BoxProperty.values().length;

    private final Style<E> mStyle;
    private final boolean mBorderInsidePadding;
    private final int mFirstLastFlags;
    /**
     * Eight sums indexed by the key from getBorderPropertiesSum; Integer.MAX_VALUE marks a slot
     * not yet computed.
     */
    private final int[] mSumCache;
    /**
     * A null slot means not read yet, and the NULL sentinel means the style was read and had no
     * value, so absent properties are not looked up again.
     */
    private final Object[] mPropertyCache = new Object[BOX_PROPERTY_VALUES_SIZE];
    private final boolean mMirrorForRtl;
    /**
     * False when there is no style or it lacks the group; then every property read yields null and
     * every result is 0.
     */
    private boolean mMBPSupported;

    /**
     * This is the key of border plus padding (8 + 16), the smallest combination cached. Vertical
     * one-side border-padding maps to slot 0, and horizontal both-sides margin-border-padding (1 +
     * 2 + 4 + 8 + 16 = 31) maps to slot 7.
     */
    private static final int SUM_CACHE_START = 24;
    private static final Object NULL = new Object();

    public StyleDimensionHandler(Style<E> style)
    {
        this(style, false, 0, false);
    }

    /**
     * firstLastFlags is a bit set tested against Orientation.bit() in getPadding, and it only
     * matters when borderInsidePadding is true.
     */
    public StyleDimensionHandler(Style<E> style, boolean borderInsidePadding, int firstLastFlags, boolean mirrorForRtl)
    {
        mStyle = style;
        mSumCache = new int[8];
        Arrays.fill(mSumCache, Integer.MAX_VALUE);

        mBorderInsidePadding = borderInsidePadding;
        mFirstLastFlags = firstLastFlags;
        mMirrorForRtl = mirrorForRtl;

        // Group support is checked once here; loadStyleProperty relies on this flag instead of
        // asking the style again.
        mMBPSupported = mStyle != null ? mStyle.isPropertyGroupSupported("BackgroundBorderPropertyGroup") : false;
    }

    public int getVerticalMarginBorderPadding(boolean bothSides)
    {
        return getBorderPropertiesSum(false, bothSides, BoxProperty.MARGIN, BoxProperty.BORDER, BoxProperty.PADDING);
    }

    public int getHorizontalMarginBorderPadding(boolean bothSides)
    {
        return getBorderPropertiesSum(true, bothSides, BoxProperty.MARGIN, BoxProperty.BORDER, BoxProperty.PADDING);
    }

    public int getVerticalBorderPadding(boolean bothSides)
    {
        return getBorderPropertiesSum(false, bothSides, BoxProperty.BORDER, BoxProperty.PADDING);
    }

    public int getHorizontalBorderPadding(boolean bothSides)
    {
        return getBorderPropertiesSum(true, bothSides, BoxProperty.BORDER, BoxProperty.PADDING);
    }

    /**
     * Any nonzero value counts, including negative padding from the border adjustment. This can
     * return true while getMBPIn returns 0, for example margin 3 and padding -3.
     */
    public boolean isMBPIn(Orientation orientation)
    {
        boolean isMBP = false;
        isMBP |= isAvailable(getMargin(orientation));
        isMBP |= isAvailable(getBorder(orientation));
        isMBP |= isAvailable(getPadding(orientation));
        return isMBP;
    }

    public int getMBPIn(Orientation orientation)
    {
        int mbpValue = 0;

        mbpValue += getMargin(orientation);
        mbpValue += getBorder(orientation);
        mbpValue += getPadding(orientation);

        return mbpValue;
    }

    public boolean isMarginIn(Orientation orientation)
    {
        return isAvailable(getMargin(orientation));
    }

    private boolean isAvailable(int value)
    {
        if (value != 0)
        {
            return true;
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    private <T, X extends PropertyGroup> T loadStyleProperty(Property<T, X> property, BoxProperty cacheAs)
    {
        if (mStyle == null || !mMBPSupported)
        {
            return null;
        }

        // Slots are filled in place and never cleared, so later changes to the style's properties
        // are not seen by this handler.
        Object cached = mPropertyCache[cacheAs.ordinal()];

        if (cached == NULL)
        {
            return null;
        }

        if (cached != null)
        {
            return (T) mPropertyCache[cacheAs.ordinal()];
        }

        T result = mStyle.getProperty(property);
        if (result == null)
        {
            mPropertyCache[cacheAs.ordinal()] = NULL;
        }
        else
        {
            mPropertyCache[cacheAs.ordinal()] = result;
        }

        return result;
    }

    // LR margins only
    protected int getHorizontalMargin(boolean bothSides)
    {
        // Reads the start margin through getIndentInMpt, so right-to-left mirroring applies when
        // only one side is wanted.
        int width = 0;

        final Indents margin = loadStyleProperty(BackgroundBorderProperties.MARGIN, BoxProperty.MARGIN);
        if (margin != null)
        {
            width += getIndentInMpt(margin, Orientation.LEFT);
            if (bothSides)
            {
                width += getIndentInMpt(margin, Orientation.RIGHT);
            }
        }

        return width;
    }

    // TB margins only
    protected int getVerticalMargin(boolean bothSides)
    {
        int height = 0;

        final Indents margin = loadStyleProperty(BackgroundBorderProperties.MARGIN, BoxProperty.MARGIN);
        if (margin != null)
        {
            // Top and bottom are read directly because right-to-left mirroring only affects the
            // left and right sides.
            height += margin.getTopMpt();
            if (bothSides)
            {
                height += margin.getBottomMpt();
            }
        }

        return height;
    }

    public int getMargin(Orientation orientation)
    {
        int result = 0;

        final Indents margin = loadStyleProperty(BackgroundBorderProperties.MARGIN, BoxProperty.MARGIN);
        if (margin != null)
        {
            result += getIndentInMpt(margin, orientation);
        }

        return result;
    }

    // LR border only
    protected int getHorizontalBorder(boolean bothSides)
    {
        int width = 0;

        final Borders border = loadStyleProperty(BackgroundBorderProperties.BORDER, BoxProperty.BORDER);
        if (border != null)
        {
            width += getBorderInMpt(border, Orientation.LEFT);
            if (bothSides)
            {
                width += getBorderInMpt(border, Orientation.RIGHT);
            }
        }

        return width;
    }

    // TB border only
    protected int getVerticalBorder(boolean bothSides)
    {
        int height = 0;

        final Borders border = loadStyleProperty(BackgroundBorderProperties.BORDER, BoxProperty.BORDER);
        if (border != null)
        {
            // getLineWidth turns a missing line into 0, so a border with only some sides set still
            // sums correctly.
            height += getLineWidth(border.getTop());
            if (bothSides)
            {
                height += getLineWidth(border.getBottom());
            }
        }

        return height;
    }

    public int getBorder(Orientation orientation)
    {
        final Borders border = loadStyleProperty(BackgroundBorderProperties.BORDER, BoxProperty.BORDER);
        if (border != null)
        {
            return getBorderInMpt(border, orientation);
        }

        return 0;
    }

    public int getPadding(Orientation orientation)
    {
        final Indents padding = loadStyleProperty(BackgroundBorderProperties.PADDING, BoxProperty.PADDING);

        int result = 0;

        if (padding != null)
        {
            result = getIndentInMpt(padding, orientation);
        }

        // With the border drawn inside the padding, the border width is taken out of the padding.
        // For padding 100 and border 300, the result is -200; half is 150, so it is clamped to
        // -150, and it becomes 0 if the side's flag bit is set.
        if (mBorderInsidePadding)
        {
            final int border = getBorder(orientation);
            result -= border;

            // Half the border, rounded up for odd widths: a border of 5 gives 2 plus 1, which is
            // 3.
            int half = border / 2;
            if ((border & 1) != 0)
            {
                half++;
            }

            // The border may eat the padding down to minus half the border width, but no further.
            if (result < -half)
            {
                result = -half;
            }

            // Sides whose bit is set in mFirstLastFlags get that half border width added back.
            if (mFirstLastFlags != 0)
            {
                boolean addHalf = (mFirstLastFlags & orientation.bit()) != 0;
                if (addHalf)
                {
                    result += half;
                }
            }
        }

        return result;
    }


    protected int getHorizontalPadding(boolean bothSides)
    {
        // Each side goes through getPadding, so the border adjustment and the mirroring apply per
        // side.
        int width = getPadding(Orientation.LEFT);
        if (bothSides)
        {
            width += getPadding(Orientation.RIGHT);
        }

        return width;
    }

    protected int getVerticalPadding(boolean bothSides)
    {
        int height = getPadding(Orientation.TOP);
        if (bothSides)
        {
            height += getPadding(Orientation.BOTTOM);
        }

        return height;
    }

    private int getBorderPropertiesSum(boolean horizontal, boolean bothSides, BoxProperty... borderProperties)
    {
        // The key encodes the request as bits: 1 for horizontal, 2 for both sides, then 4, 8 or 16
        // for margin, border or padding by ordinal.
        int key = horizontal ? 1 : 0;

        if (bothSides)
        {
            key += 2;
        }

        if (borderProperties != null)
        {
            for (BoxProperty borderProperty : borderProperties)
            {
                key += 4 << borderProperty.ordinal();
            }
        }

        // Calls from the four public sum methods always give keys 24 to 31, which become 0 to 7.
        // Any other combination goes negative and is computed without caching.
        key -= SUM_CACHE_START;

        // A real sum equal to Integer.MAX_VALUE cannot be told apart from an empty slot and would
        // just be recomputed.
        if (key > -1 && mSumCache[key] < Integer.MAX_VALUE)
        {
            return mSumCache[key];
        }

        int result = 0;

        if (borderProperties != null)
        {
            for (BoxProperty borderProperty : borderProperties)
            {
                switch (borderProperty)
                {
                    case MARGIN:
                        result += horizontal ? getHorizontalMargin(bothSides) : getVerticalMargin(bothSides);
                        break;

                    case BORDER:
                        result += horizontal ? getHorizontalBorder(bothSides) : getVerticalBorder(bothSides);
                        break;

                    case PADDING:
                        result += horizontal ? getHorizontalPadding(bothSides) : getVerticalPadding(bothSides);
                        break;

                }
            }
        }

        // Only keys that map onto the eight slots are stored; negative keys skip the cache.
        if (key > -1)
        {
            mSumCache[key] = result;
        }

        return result;
    }

    private int getLineWidth(LineStyle line)
    {
        return (line == null) ? 0 : line.getWidth().getMpt();
    }

    private int getIndentInMpt(Indents indents, Orientation orientation)
    {
        switch (orientation)
        {
            case TOP:
                return indents.getTopMpt();
            case BOTTOM:
                return indents.getBottomMpt();
            case LEFT:
                // When mirroring, LEFT reads the right indent and RIGHT reads the left one, so
                // callers can ask for the start side whatever the text direction.
                return mMirrorForRtl ? indents.getRightMpt() : indents.getLeftMpt();
            case RIGHT:
                return mMirrorForRtl ? indents.getLeftMpt() : indents.getRightMpt();
            case VERTICAL:
                // Axis totals add both sides, so swapping sides for mirroring would not change
                // them.
                return indents.getTopMpt() + indents.getBottomMpt();
            case HORIZONTAL:
                return indents.getLeftMpt() + indents.getRightMpt();
            // Orientations other than the six listed contribute nothing.
            default:
                return 0;
        }
    }

    private int getBorderInMpt(Borders borders, Orientation orientation)
    {
        switch (orientation)
        {
            case TOP:
                return getLineWidth(borders.getTop());
            case BOTTOM:
                return getLineWidth(borders.getBottom());
            case LEFT:
                // Mirroring swaps sides here just as it does in getIndentInMpt, so border widths
                // and indents stay on the same side.
                return mMirrorForRtl ? getLineWidth(borders.getRight()) : getLineWidth(borders.getLeft());
            case RIGHT:
                return mMirrorForRtl ? getLineWidth(borders.getLeft()) : getLineWidth(borders.getRight());
            case VERTICAL:
                return getLineWidth(borders.getTop()) + getLineWidth(borders.getBottom());
            case HORIZONTAL:
                return getLineWidth(borders.getLeft()) + getLineWidth(borders.getRight());
            default:
                return 0;
        }
    }

}
