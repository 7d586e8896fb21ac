/*
 * Holds an indexed color table of 2^bitsPerIndex colors in one of three allowed color spaces.
 * Per-component minimum and maximum values map external component numbers onto the normalized 0..1
 * values stored in each Color. newPalette turns raw component triples into Colors, getComponents
 * maps them back into the current range, and setColor and setComponents overwrite single entries.
 * Only CID and HPGL palettes are programmable: for SIMPLE_COLOR, setValueRange, setColor and
 * setComponents change nothing, and clone returns the same object. Reads mask the index into
 * range, while writes drop an out-of-range index.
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

public final class PCLPalette implements Cloneable {

    public static enum PCLPaletteType {
        SIMPLE_COLOR,
        CID,
        HPGL
        ;

        public boolean isProgrammable()
        {
            return this != SIMPLE_COLOR;
        }
    }

    /**
     * newPalette checks membership with contains and rejects any other color space with a
     * PCLDataException.
     */
    private static final Set<ColorSpace> ALLOWED_COLOR_SPACES = new LinkedHashSet<>(Arrays.asList(
            PCLColorSpaceDeviceRGB.INSTANCE,
            PCLColorSpaceDeviceCMY.INSTANCE,
            PCLColorSpaceSRGB.INSTANCE
            ));

    private final PCLPaletteType mType;
    private final ColorSpace mColorSpace;
    private final int mBitsPerIndex;
    private final float [] mMinValues;
    private final float [] mMaxValues;
    private final Color [] mColors;
    /**
     * mPaletteSize and mIndexMask follow from mBitsPerIndex: bitsPerIndex 3 gives size 8 and mask
     * 7. Because they are derived, equals and hashCode leave them out.
     */
    private final int mPaletteSize;
    private final int mIndexMask;

    private PCLPalette(PCLPaletteType type,
                       ColorSpace colorSpace,
                       int bitsPerIndex,
                       float [] minValues,
                       float [] maxValues,
                       Color [] colors)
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

    /**
     * A programmable copy gets its own range arrays and color array, so setColor or setValueRange
     * on the copy leaves this palette unchanged; the Color objects themselves are shared.
     */
    @Override
    public PCLPalette clone()
    {
        return (isProgrammable()) ? new PCLPalette(mType,
                mColorSpace,
                mBitsPerIndex,
                mMinValues.clone(),
                mMaxValues.clone(),
                mColors.clone()) : this;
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
        return mMinValues.clone();
    }

    public float[] getMaxValues()
    {
        return mMaxValues.clone();
    }

    /**
     * Copies into the existing arrays instead of replacing them. Stored colors stay normalized, so
     * a new range changes what getComponents reports and how later setComponents input is read,
     * not the colors themselves. Throws unless both arrays have exactly three entries.
     */
    public boolean setValueRange(float [] minValues, float[] maxValues) throws PCLDataException
    {
        if (!isProgrammable())
        {   // Not programmable = Ignore command.
            return false;
        }

        if ((minValues.length != 3) || (maxValues.length != 3))
        {
            throw new PCLDataException("Invalid component value range specification.");
        }

        System.arraycopy(minValues, 0, mMinValues, 0, 3);
        System.arraycopy(maxValues, 0, mMaxValues, 0, 3);

        return true;
    }

    public boolean isProgrammable()
    {
        return mType.isProgrammable();
    }

    public PCLPaletteType getType() {
        return mType;
    }

    /**
     * The mask makes out-of-range indexes wrap: with 8 entries, getColor(9) returns entry 1.
     */
    public Color getColor(int index)
    {
        return mColors[index & mIndexMask];
    }

    /**
     * Does nothing for a non-programmable palette or an index outside 0..size-1; with 8 entries, 9
     * & ~7 is 8, so index 9 is dropped. A color from another color space is converted into this
     * palette's space with alpha set to 1, which keeps every stored color in mColorSpace.
     */
    public void setColor(int index, Color color)
    {
        if (!isProgrammable() || ((index & ~mIndexMask) != 0))
        {
            return;
        }
        if (Objects.equals(mColorSpace, color.getColorSpace()))
        {   // No conversion necessary.
            mColors[index] = color;
        }
        else
        {
            float [] normalizedComponents = color.getColorComponents(mColorSpace, null);
            mColors[index] = new Color(mColorSpace, normalizedComponents, 1F);
        }
    }

    /**
     * Reads normalized components in the palette's color space, where all stored colors live, then
     * scales each one into min..max. With range 0..255, a stored 0.5 yields 127.5.
     */
    public float[] getComponents(int index)
    {
        float [] result = mColors[index & mIndexMask].getColorComponents(null);

        // Map normalized components to specified value range.
        result[0] = mMinValues[0] + result[0] * (mMaxValues[0] - mMinValues[0]);
        result[1] = mMinValues[1] + result[1] * (mMaxValues[1] - mMinValues[1]);
        result[2] = mMinValues[2] + result[2] * (mMaxValues[2] - mMinValues[2]);

        return result;
    }

    public void setComponents(int index, float [] components)
    {
        if (!isProgrammable() || ((index & ~mIndexMask) != 0))
        {
            return;
        }

        mColors[index] = makeColor(mColorSpace, mMinValues, mMaxValues, components, 0);
    }

    public static PCLPalette newPalette(PCLPaletteType type,
                                        ColorSpace colorSpace,
                                        int bitsPerIndex,
                                        float [] minValues,
                                        float [] maxValues,
                                        float [] components) throws PCLException
    {
        if (!ALLOWED_COLOR_SPACES.contains(colorSpace))
        {
            throw new PCLDataException(String.format("Color space %s is not allowed for PCLPalette.", colorSpace));
        }
        if ((minValues.length != 3) || (maxValues.length != 3))
        {
            throw new PCLDataException("Invalid component range specification.");
        }

        // bitsPerIndex 3 gives 8 entries and therefore requires exactly 24 component values, three
        // per entry.
        int paletteSize = 1 << bitsPerIndex;
        if (components.length != paletteSize *3)
        {
            throw new PCLDataException(String.format("Invalid component array length: Expected %s, actual %s.",
                    paletteSize *3, components.length));
        }

        Color [] listNew = new Color[paletteSize];
        for (int index = 0; index < paletteSize; index++)
        {
            int offset = index * 3;
            listNew[index] = makeColor(colorSpace, minValues, maxValues, components, offset);
        }

        // The range arrays are cloned so that later setValueRange calls never write into the
        // caller's arrays.
        return new PCLPalette(type, colorSpace, bitsPerIndex, minValues.clone(), maxValues.clone(), listNew);
    }

    /**
     * Normalizes one triple starting at offset: each component becomes (value - min) / (max -
     * min), clamped to 0..1. With range 0..255, 128 becomes about 0.502 and 300 clamps to 1. Alpha
     * is always 1.
     */
    private static Color makeColor(ColorSpace colorSpace, float[] minValues, float[] maxValues, float[] components,
                                   int offset) {
        float [] tmpComponents = {Math.min(1F, Math.max(0F, (components[offset] - minValues[0]) / (maxValues[0] - minValues[0]))),
                                  Math.min(1F, Math.max(0F, (components[offset+1] - minValues[1]) / (maxValues[1] - minValues[1]))),
                                  Math.min(1F, Math.max(0F, (components[offset+2] - minValues[2]) / (maxValues[2] - minValues[2])))};
        return new Color(colorSpace, tmpComponents, 1F);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Objects.hashCode(mType);
        result = prime * result + mBitsPerIndex;
        result = prime * result + Objects.hashCode(mColorSpace);
        result = prime * result + Arrays.hashCode(mColors);
        result = prime * result + Arrays.hashCode(mMaxValues);
        result = prime * result + Arrays.hashCode(mMinValues);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PCLPalette other = (PCLPalette) obj;
        if (mType != other.mType)
            return false;
        if (mBitsPerIndex != other.mBitsPerIndex)
            return false;
        if (!Objects.equals(mColorSpace, other.mColorSpace))
            return false;
        if (!Arrays.equals(mColors, other.mColors))
            return false;
        if (!Arrays.equals(mMaxValues, other.mMaxValues))
            return false;
        if (!Arrays.equals(mMinValues, other.mMinValues))
            return false;
        return true;
    }

}
