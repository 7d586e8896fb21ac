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

/**
 * Get dimension relevant style properties of an element in various combinations.
 * 
 * @param <E> element class
 */

public class StyleDimensionHandler<E extends ContentElement>
{
    /**
     * The ordinals index mPropertyCache and build the sum-cache keys, so the order of the
     * constants matters.
     */
    private enum BoxProperty 
    {
        MARGIN, BORDER, PADDING
    }
    
    private static final int BOX_PROPERTY_VALUES_SIZE = BoxProperty.values().length;
    
    private final Style<E> mStyle;
    private final boolean mBorderInsidePadding;
    private final int mFirstLastFlags;
    private final int[] mSumCache;
    private final Object[] mPropertyCache = new Object[BOX_PROPERTY_VALUES_SIZE];
    private final boolean mMirrorForRtl;
    private boolean mMBPSupported;
    /**
     * 24 is the key for border plus padding, the smallest property set that gets a cache slot.
     */
    private static final int SUM_CACHE_START = 24;
    
    /**
     * Create new instance.
     * 
     * @param style style instances used for MBP calculation
     */
    public StyleDimensionHandler(Style<E> style)
    {
        // Defaults: the border is painted beyond the padding, there are no first/last flags and
        // there is no RTL mirroring.
        this(style, false, 0, false);
    }
 
    /**
     * Create new instance.
     * 
     * @param style style instances used for MBP calculation
     * @param borderInsidePadding true if border are painted at padding border,
     * else painted beyond - when painting at padding border this causes the padding to be reduced
     * @param firstLastFlags border flags which determine if margin and border are painted
     * at the content start/end - when painting at padding border the padding is not reduced
     * @param mirrorForRtl true if LEFT and RIGHT values should be mirrored for RTL
     */
    public StyleDimensionHandler(Style<E> style, boolean borderInsidePadding, int firstLastFlags,
        boolean mirrorForRtl)
    {
        mStyle = style;
        // Sums and properties are cached for the lifetime of the handler and never cleared. Style
        // changes made after the first query are not seen.
        mSumCache = new int[8];
        Arrays.fill(mSumCache, Integer.MAX_VALUE);
        mBorderInsidePadding = borderInsidePadding;
        mFirstLastFlags = firstLastFlags;
        mMirrorForRtl = mirrorForRtl;
        mMBPSupported = mStyle != null ? mStyle.isPropertyGroupSupported("BackgroundBorderPropertyGroup") : false;
    }
    
    /**
     * Get vertical distance for margin, border and padding.
     * 
     * @param bothSides true if border on both sides should be included
     * @return vertical border space in MPT
     */
    public int getVerticalMarginBorderPadding(boolean bothSides)
    {
        return getBorderPropertiesSum(false, bothSides, 
            BoxProperty.MARGIN, BoxProperty.BORDER, BoxProperty.PADDING);
    }
    
    /**
     * Get horizontal distance for margin, border and padding.
     * 
     * @param bothSides true if border on both sides should be included
     * @return horizontal border space in MPT
     */
    public int getHorizontalMarginBorderPadding(boolean bothSides)
    {
        return getBorderPropertiesSum(true, bothSides, 
            BoxProperty.MARGIN, BoxProperty.BORDER, BoxProperty.PADDING);
    }
    
    /**
     * Get vertical distance for border and padding.
     * 
     * @param bothSides true if border on both sides should be included
     * @return vertical border space in MPT
     */
    public int getVerticalBorderPadding(boolean bothSides)
    {
        return getBorderPropertiesSum(false, bothSides, 
            BoxProperty.BORDER, BoxProperty.PADDING);
    }
    
    /**
     * Get horizontal distance for border and padding.
     * 
     * @param bothSides true if border on both sides should be included
     * @return horizontal border space in MPT
     */
    public int getHorizontalBorderPadding(boolean bothSides)
    {
        return getBorderPropertiesSum(true, bothSides, 
            BoxProperty.BORDER, BoxProperty.PADDING);
    }
    
    /**
     * Check if border, margin or padding exist at <i>orientation</i>.
     * 
     * @param orientation orientation
     * @return true if any MBP exists at <i>orientation</i>
     */
    public boolean isMBPIn(Orientation orientation)
    {
        boolean isMBP = false;
        
        // Any nonzero value counts. Negative padding caused by borderInsidePadding therefore also
        // reports MBP as present.
        isMBP |= isAvailable(getMargin(orientation));
        isMBP |= isAvailable(getBorder(orientation));
        isMBP |= isAvailable(getPadding(orientation));
        
        return isMBP;
    }
    
    /**
     * Get the sum of border, margin and padding at <i>orientation</i>.
     * 
     * @param orientation for MBP orientation
     * @return width/height of border, margin and padding at <i>orientation</i>
     */
    public int getMBPIn(Orientation orientation)
    {
        int mbpValue = 0;
        // This is not cached. Padding may be negative, so the total can be less than margin plus
        // border.
        mbpValue += getMargin(orientation);
        mbpValue += getBorder(orientation);
        mbpValue += getPadding(orientation);
        return mbpValue;
    }
    
    /**
     * Check if margin exist at <i>orientation</i>.
     * 
     * @param orientation orientation
     * @return true if margin exists at <i>orientation</i>
     */
    public boolean isMarginIn(Orientation orientation)
    {
        return isAvailable(getMargin(orientation));
    }
    
    private boolean isAvailable(int value)
    {
        return value != 0;
    }
    
    private static final Object NULL = new Object();
    
    private <T, X extends PropertyGroup> T loadStyleProperty(Property<T, X> property,
        BoxProperty cacheAs)
    {
        // Without a style, or without the background/border group, every property reads as absent
        // and all MBP values are 0.
        if (mStyle != null && mMBPSupported)
        {
            Object cached = mPropertyCache[cacheAs.ordinal()];
            // NULL means the property was looked up and found absent, so it is not queried again.
            // A plain null slot means it was never looked up.
            if (cached == NULL)
            {
                // already checked
                return null;
            }
            else if (cached != null)
            {
                // get from cache - cast should not fail
                return (T) mPropertyCache[cacheAs.ordinal()];
            }
            else
            {
                T result = mStyle.getProperty(property);
                if (result == null)
                {
                    // marked as checked
                    mPropertyCache[cacheAs.ordinal()] = NULL;
                }
                else
                {
                    // add to cache
                    mPropertyCache[cacheAs.ordinal()] = result;
                }
                return result;
            }
        }
        return null;    
    }
    
    protected int getHorizontalMargin(boolean bothSides)
    {
        int width = 0;
        Indents margin = loadStyleProperty(BackgroundBorderProperties.MARGIN, BoxProperty.MARGIN);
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

    protected int getVerticalMargin(boolean bothSides)
    {
        int height = 0;
        
        Indents margin = loadStyleProperty(BackgroundBorderProperties.MARGIN, BoxProperty.MARGIN);
        if (margin != null)
        {
            height += margin.getTopMpt();
            if (bothSides)
            {
                height += margin.getBottomMpt();
            }
        }
        
        return height;
    }
    
    /**
     * Get sum of margin at <i>orientation</i>.
     * 
     * @param orientation for MBP orientation
     * @return margin at <i>orientation</i>
     */
    public int getMargin(Orientation orientation)
    {
        int result = 0;
        Indents margin = loadStyleProperty(BackgroundBorderProperties.MARGIN, BoxProperty.MARGIN);
        if (margin != null)
        {
            result += getIndentInMpt(margin, orientation);
        }
        
        return result;
    }

    protected int getHorizontalBorder(boolean bothSides)
    {
        int width = 0;
        
        Borders border = loadStyleProperty(BackgroundBorderProperties.BORDER, BoxProperty.BORDER);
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

    protected int getVerticalBorder(boolean bothSides)
    {
        int height = 0;
        
        Borders border = loadStyleProperty(BackgroundBorderProperties.BORDER, BoxProperty.BORDER);
        if (border != null)
        {
            height += getLineWidth(border.getTop());
            if (bothSides)
            {
                height += getLineWidth(border.getBottom());
            }
        }
        
        return height;
    }
    
    /**
     * Get sum of border at <i>orientation</i>.
     * 
     * @param orientation for MBP orientation
     * @return border at <i>orientation</i>
     */
    public int getBorder(Orientation orientation)
    {
        Borders border = loadStyleProperty(BackgroundBorderProperties.BORDER, BoxProperty.BORDER);
        if (border != null)
        {
            return getBorderInMpt(border, orientation);
        }
        
        return 0;
    }
    
    /**
     * Get sum of padding at <i>orientation</i>.
     * <p>
     * Should be negative in some cases to decrease content boundaries and have
     * border over content.
     * <p>
     * If {@link #mBorderInsidePadding} is true this does include negative padding of border widths.
     * 
     * @param orientation for MBP orientation
     * @return padding at <i>orientation</i>, may be negative
     */
    public int getPadding(Orientation orientation)
    {
        Indents padding = loadStyleProperty(BackgroundBorderProperties.PADDING, BoxProperty.PADDING);
        
        int result = 0;
        if (padding != null)
        {
            result = getIndentInMpt(padding, orientation);
        }
        
        // Example: with padding 0 and border 31, the result starts at -31. Half is 16 because odd
        // widths round up, so the result is clamped to -16. If this side's bit is set in
        // mFirstLastFlags, 16 is added back, giving 0. With padding 100, border 30 and no flags,
        // the result is 70.
        if (mBorderInsidePadding)
        {
            int border = getBorder(orientation);
            result -= border;
            
            int half = border / 2;
            if ((border & 1) != 0)
            {
                // preferred to be taken "outwards" (towards the document outline)
                half++;
            }
            
            if (result < -half) // else border would be moved outside of object
            {
                result = -half;
            }
            
            if (mFirstLastFlags != 0)
            {
                // do not include halved border at side where it is painted outside content 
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
        // This goes through getPadding, so it includes any border-inside-padding reduction and
        // clamp.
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
    
    /**
     * Get border properties sum.
     * 
     * @param horizontal true if horizontal border sum should be returned
     * @param bothSides true if border should be included
     * @param borderProperties properties to include
     * @return sum of mbp
     */
    private int getBorderPropertiesSum(boolean horizontal, boolean bothSides, 
        BoxProperty... borderProperties)
    {
        // cache key built from direction, sides and included properties
        int key = horizontal ? 1 : 0;
        if (bothSides)
        {
            key += 2;
        }
        if (borderProperties != null)
        {
            for (BoxProperty borderProperty : borderProperties)
            {
                // This depends on the declaration order of BoxProperty. Reordering its constants
                // changes every key and breaks the SUM_CACHE_START offset.
                key += 4 << borderProperty.ordinal(); 
            }
        }
        
        // Keys add 1 for horizontal, 2 for both sides, and 4, 8 and 16 for margin, border and
        // padding. Border plus padding gives 24 to 27 and all three give 28 to 31, which map to
        // slots 0 to 7. Any other set of distinct properties goes negative and is recomputed on
        // every call.
        key -= SUM_CACHE_START; // shift keys into the cache array index range
        // Integer.MAX_VALUE marks an empty slot, so a sum of exactly that value is never served
        // from the cache.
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
        
        // add to cache
        if (key > -1)
        {
            mSumCache[key] = result;
        }
        
        return result;
    }

    private int getLineWidth(LineStyle line)
    {
        // A missing border side counts as 0 width.
        return line == null ? 0 : line.getWidth().getMpt();
    }

    private int getIndentInMpt(Indents indents, Orientation orientation)
    {
        switch (orientation)
        {
        case LEFT:
            // With mMirrorForRtl, LEFT and RIGHT swap sides. HORIZONTAL and VERTICAL need no swap
            // because they sum both sides.
            return mMirrorForRtl ? indents.getRightMpt() : indents.getLeftMpt();
        case RIGHT:
            return mMirrorForRtl ? indents.getLeftMpt() : indents.getRightMpt();
        case TOP:
            return indents.getTopMpt();
        case BOTTOM:
            return indents.getBottomMpt();
        case HORIZONTAL:
            return indents.getLeftMpt() + indents.getRightMpt();
        case VERTICAL:
            return indents.getTopMpt() + indents.getBottomMpt();
        default:
            // other orientations have no mbp - use 0 instead of exception
        }
        return 0;
    }

    private int getBorderInMpt(Borders borders, Orientation orientation)
    {
        switch (orientation)
        {
        case LEFT:
            return mMirrorForRtl ? getLineWidth(borders.getRight()) : getLineWidth(borders.getLeft());
        case RIGHT:
            return mMirrorForRtl ? getLineWidth(borders.getLeft()) : getLineWidth(borders.getRight());
        case TOP:
            return getLineWidth(borders.getTop());
        case BOTTOM:
            return getLineWidth(borders.getBottom());
        case HORIZONTAL:
            return getLineWidth(borders.getLeft()) + getLineWidth(borders.getRight());
        case VERTICAL:
            return getLineWidth(borders.getTop()) + getLineWidth(borders.getBottom());
        default:
            // other orientations have no mbp - use 0 instead of exception
        }
        return 0;
    }
}
