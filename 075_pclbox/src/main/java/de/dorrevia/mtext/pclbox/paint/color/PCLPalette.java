/*
 * Holds colors of one allowed color space, stored normalized to 0 to 1. Values are converted to
 * and from a per-palette min and max input range. newPalette checks its inputs and turns a flat
 * raw component array into Color objects; getComponents and setComponents translate between raw
 * and normalized values. Only CID and HPGL palettes accept changes. For SIMPLE_COLOR every setter
 * does nothing and clone returns the same object. Reads wrap indices with a bit mask, while
 * setters ignore indices out of range.
 */
package de.dorrevia.mtext.pclbox.paint.color;

import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.exceptions.PCLException;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Defines a color palette which is used to map palette index numbers to colors.
 */
public final class PCLPalette implements Cloneable
{
    /**
     * Holds the color spaces which are allowed for PCLPalettes.
     */
    private static final Set<ColorSpace> ALLOWED_COLOR_SPACES = new LinkedHashSet<>(Arrays.asList(new ColorSpace[]{PCLColorSpaceDeviceRGB.INSTANCE, PCLColorSpaceDeviceCMY.INSTANCE, PCLColorSpaceSRGB.INSTANCE}));

    public enum PCLPaletteType
    {
        SIMPLE_COLOR,
        CID,
        HPGL;

        /**
         * Decides both which palettes the setters may change and which ones clone copies.
         */
        public boolean isProgrammable()
        {
            return this != SIMPLE_COLOR;
        }
    }

    private final PCLPaletteType mType;
    private final ColorSpace mColorSpace;
    private final int mBitsPerIndex;
    private final float[] mMinValues; // length = 3
    private final float[] mMaxValues; // length = 3
    private final Color[] mColors;

    private final int mPaletteSize;
    /**
     * With 3 bits per index the size is 8 and the mask is 7, binary 111.
     */
    private final int mIndexMask;

    /**
     * @param type Palette type
     * @param colorSpace The color space, which is used for all colors of this palette.
     * @param bitsPerIndex number of bits of an index
     * @param minValues Minimum input value range. The float array must not be modified.
     * @param maxValues Maximum input value range. The float array must not be modified.
     * @param colors The actual colors of the palette. The array must not be modified.
     */
    private PCLPalette(PCLPaletteType type, ColorSpace colorSpace, int bitsPerIndex, float[] minValues, float[] maxValues, Color[] colors)
    {
        mColorSpace = colorSpace;
        mBitsPerIndex = bitsPerIndex;
        mMinValues = minValues;
        mMaxValues = maxValues;
        mType = type;
        mColors = colors;

        mPaletteSize = 1 << mBitsPerIndex;
        mIndexMask = mPaletteSize - 1;
    }

    @Override
    public PCLPalette clone()
    {
        // A non-programmable palette cannot be changed through its methods, so the instance is
        // shared; a programmable one gets its own arrays, so setters on the clone leave the
        // original untouched.
        if (isProgrammable())
        {
            return new PCLPalette(mType, mColorSpace, mBitsPerIndex, mMinValues.clone(), mMaxValues.clone(), mColors.clone());
        }
        else
        {
            return this;
        }
    }

    public ColorSpace getColorSpace()
    {
        return mColorSpace;
    }

    public int getBitsPerIndex()
    {
        return mBitsPerIndex;
    }

    public int getPaletteSize()
    {
        return mPaletteSize;
    }

    public float[] getMinValues()
    {
        // A copy, because setValueRange writes into the internal arrays in place.
        return mMinValues.clone();
    }

    public float[] getMaxValues()
    {
        return mMaxValues.clone();
    }

    public boolean setValueRange(float[] minValues, float[] maxValues) throws PCLDataException
    {
        if (!isProgrammable()) return false;

        if (!(minValues.length == 3 && maxValues.length == 3))
            throw new PCLDataException("Invalid component value range specification.");

        // Overwrites the existing arrays; stored colors are not renormalized, so the raw values
        // that getComponents reports shift with the new range.
        System.arraycopy(minValues, 0, mMinValues, 0, 3);
        System.arraycopy(maxValues, 0, mMaxValues, 0, 3);
        return true;
    }

    public boolean isProgrammable()
    {
        return mType.isProgrammable();
    }

    public PCLPaletteType getType()
    {
        return mType;
    }

    public Color getColor(int index)
    {
        // Index wraps: with mask 7, index 10 reads entry 2.
        return mColors[index & mIndexMask];
    }

    public void setColor(int index, Color color)
    {
        // Unlike getColor, indices outside the palette are dropped instead of wrapped, e.g. 10 on
        // an 8-entry palette.
        if (!isProgrammable() || (index & ~mIndexMask) != 0) return;

        if (Objects.equals(mColorSpace, color.getColorSpace()))
        {
            // Same color space: the color is stored as given, alpha included.
            mColors[index] = color;
        }
        else
        {
            // Otherwise the color is converted into the palette's space and stored with alpha 1.
            final float[] normalizedComponents = color.getColorComponents(mColorSpace, null);
            mColors[index] = new Color(mColorSpace, normalizedComponents, 1.0f);
        }
    }

    public float[] getComponents(int index)
    {
        // Components come back normalized; the next lines scale them to the raw range, e.g. 0.5
        // with range 0 to 255 gives 127.5.
        final float[] result = mColors[index & mIndexMask].getColorComponents(null);

        result[0] = mMinValues[0] + result[0] * (mMaxValues[0] - mMinValues[0]);
        result[1] = mMinValues[1] + result[1] * (mMaxValues[1] - mMinValues[1]);
        result[2] = mMinValues[2] + result[2] * (mMaxValues[2] - mMinValues[2]);

        return result;
    }

    public void setComponents(int index, float[] components)
    {
        if (!isProgrammable() || (index & ~mIndexMask) != 0) return;

        // Raw components are read in the current range, then normalized and clamped.
        mColors[index] = makeColor(mColorSpace, mMinValues, mMaxValues, components, 0);
    }

    public static PCLPalette newPalette(PCLPaletteType type, ColorSpace colorSpace, int bitsPerIndex, float[] minValues, float[] maxValues, float[] components) throws PCLException
    {
        if (!ALLOWED_COLOR_SPACES.contains(colorSpace))
            throw new PCLDataException(String.format("Color space %s is not allowed for PCLPalette.", colorSpace));

        if (!(minValues.length == 3 && maxValues.length == 3))
            throw new PCLDataException("Invalid component range specification.");

        // Example: bitsPerIndex 1 gives 2 entries, so exactly 6 components are required.
        final int paletteSize = 1 << bitsPerIndex;

        if (components.length != paletteSize * 3)
            throw new PCLDataException(String.format("Invalid component array length: Expected %s, actual %s.", paletteSize * 3, components.length));

        final Color[] colors = new Color[paletteSize];

        for (int index = 0; index < paletteSize; index++)
        {
            final int offset = index * 3;
            colors[index] = makeColor(colorSpace, minValues, maxValues, components, offset);
        }
        // The range arrays are cloned so that later setValueRange calls write only into the
        // palette's own copies.
        return new PCLPalette(type, colorSpace, bitsPerIndex, minValues.clone(), maxValues.clone(), colors);
    }

    private static Color makeColor(ColorSpace colorSpace, float[] minValues, float[] maxValues, float[] components, int offset)
    {
        final float[] tmpComponents = new float[3];

        // Normalizes into 0 to 1 and clamps: 300 in range 0 to 255 becomes 1.0, and -10 becomes 0.
        tmpComponents[0] = Math.min(1.0f, Math.max(0.0f, (components[offset + 0] - minValues[0]) / (maxValues[0] - minValues[0])));
        tmpComponents[1] = Math.min(1.0f, Math.max(0.0f, (components[offset + 1] - minValues[1]) / (maxValues[1] - minValues[1])));
        tmpComponents[2] = Math.min(1.0f, Math.max(0.0f, (components[offset + 2] - minValues[2]) / (maxValues[2] - minValues[2])));

        return new Color(colorSpace, tmpComponents, 1.0f);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + Objects.hashCode(mType);
        result = prime * result + mBitsPerIndex;
        result = prime * result + Objects.hashCode(mColorSpace);
        // mPaletteSize and mIndexMask are left out because both follow from mBitsPerIndex.
        result = prime * result + Arrays.hashCode(mColors);
        result = prime * result + Arrays.hashCode(mMaxValues);
        result = prime * result + Arrays.hashCode(mMinValues);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        PCLPalette other = (PCLPalette)obj;
        // Compares the same fields that hashCode mixes, keeping the two consistent.
        return mType == other.mType &&
               mBitsPerIndex == other.mBitsPerIndex &&
               Objects.equals(mColorSpace, other.mColorSpace) &&
               Arrays.equals(mColors, other.mColors) &&
               Arrays.equals(mMaxValues, other.mMaxValues) &&
               Arrays.equals(mMinValues, other.mMinValues);
    }
}
