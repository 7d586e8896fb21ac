/*
 * Holds the fixed simple-color palettes and builds CID palettes from a color space, a bit count
 * per index and bit counts per component. The three simple palettes are made once in the static
 * initializer and shared; getSimpleColorPalette only picks one of them by selector. makeCIDPalette
 * turns the component bit counts into per-component maximums, and makeCIDComponents lays out the
 * palette entries from those bounds. Every palette stores its components as a flat array of three
 * values per index.
 */
package de.dorrevia.mtext.pclbox.paint.color;

import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.exceptions.PCLException;

import java.awt.color.ColorSpace;
import java.util.Arrays;

public class PCLPalettes {

    /**
     * Lower bounds shared by the three simple palettes, which all use 8-bit components from 0 to
     * 255.
     */
    private static final float[] MIN_VALUES_8BIT = {0, 0, 0};
    private static final float[] MAX_VALUES_8BIT = {255, 255, 255};

    // PCL Configure Image Data allows at most 8 bits per index.
    private static final int MAX_BITS_PER_INDEX = 8;


    /**
     * Eight RGB triples where bit 0 of the index sets component 0, bit 1 component 1 and bit 2
     * component 2. For example, index 3 (binary 011) gives 255, 255, 0. The RGB and CMY simple
     * palettes share this array.
     */
    private static final float[] COMPONENTS_SIMPLE_COLOR_RGB_OR_CMY = {
        0, 0, 0, // black
        255, 0, 0, // red
        0, 255, 0, // green
        255, 255, 0, // yellow
        0, 0, 255, // blue
        255, 0, 255, // magenta
        0, 255, 255, // cyan
        255, 255, 255 // white
    };

    /**
     * Index 0 holds 255, 255, 255 and index 1 holds 0, 0, 0.
     */
    public static final PCLPalette SIMPLE_COLOR_BW; // 1 bpp (1-bit index), black and white in PCLColorSpaceDeviceRGB
    public static final PCLPalette SIMPLE_COLOR_RGB; //  3 bpp (3-bit index), PCLColorSpaceDeviceRGB
    public static final PCLPalette SIMPLE_COLOR_CMY; //  3 bpp (3-bit index), PCLColorSpaceDeviceCMY


    static {
        try {
            SIMPLE_COLOR_BW = PCLPalette.newPalette(PCLPalette.PCLPaletteType.SIMPLE_COLOR,
                    PCLColorSpaceDeviceRGB.INSTANCE, 1, MIN_VALUES_8BIT, MAX_VALUES_8BIT,
                    new float[]{255, 255, 255, 0, 0, 0});

            SIMPLE_COLOR_RGB = PCLPalette.newPalette(PCLPalette.PCLPaletteType.SIMPLE_COLOR, PCLColorSpaceDeviceRGB.INSTANCE,
                    3, MIN_VALUES_8BIT, MAX_VALUES_8BIT, COMPONENTS_SIMPLE_COLOR_RGB_OR_CMY);

            SIMPLE_COLOR_CMY = PCLPalette.newPalette(PCLPalette.PCLPaletteType.SIMPLE_COLOR, PCLColorSpaceDeviceCMY.INSTANCE,
                    3, MIN_VALUES_8BIT, MAX_VALUES_8BIT, COMPONENTS_SIMPLE_COLOR_RGB_OR_CMY);
        } catch (PCLException ex) {
            // The static initializer cannot throw the checked PCLException, so any failure is
            // rethrown unchecked. The inputs here are constants.
            throw new IllegalStateException("Corrupted code.");
        }
    }

    /**
     * Private so the class serves only as a holder for static palettes and factory methods.
     */
    private PCLPalettes() {
        // do nothing
    }

    /**
     * @param paletteSelector
     * <ul>
     * <li>1 black/white in PCLColorSpaceDeviceRGB</li>
     * <li>3 PCLColorSpaceDeviceRGB</li>
     * <li>-3 PCLColorSpaceDeviceCMY</li>
     * </ul>
     */
    public static PCLPalette getSimpleColorPalette(int paletteSelector) throws PCLException {
        // Returns the shared instances, not copies. Any selector other than 1, 3 or -3 (for
        // example 0 or 8) ends in a PCLDataException.
        switch (paletteSelector) {
            case 1:
                return SIMPLE_COLOR_BW;
            case 3:
                return SIMPLE_COLOR_RGB;
            case -3:
                return SIMPLE_COLOR_CMY;
            default:
                throw new PCLDataException(String.format("Invalid simple color palette selector: %s", paletteSelector));
        }
    }

    public static PCLPalette makeCIDPalette(final ColorSpace colorSpace, int bitsPerIndex, int[] bitsPerComponents) throws PCLException {
        // A wrong array length throws the unchecked IllegalArgumentException, while a bad
        // bitsPerIndex later throws PCLDataException.
        if (bitsPerComponents.length != 3) {
            throw new IllegalArgumentException(String.format("Invalid bits per components specification: %s", Arrays.toString(bitsPerComponents)));
        }

        float[] minValues = new float[]{0, 0, 0};
        // Each maximum is 2^bits - 1. For example, {5, 6, 5} gives 31, 63, 31 and {8, 8, 8} gives
        // 255 each.
        float[] maxValues = new float[]{(1 << bitsPerComponents[0]) - 1, (1 << bitsPerComponents[1]) - 1, (1 << bitsPerComponents[2]) - 1};

        float[] components = makeCIDComponents(colorSpace, bitsPerIndex, minValues, maxValues);

        return PCLPalette.newPalette(PCLPalette.PCLPaletteType.CID, colorSpace, bitsPerIndex, minValues, maxValues, components);
    }

    private static float[] makeCIDComponents(ColorSpace colorSpace, int bitsPerIndex, float[] minValues, float[] maxValues) throws PCLException {
        float[] components;
        // With 0 bits there is one entry, made of the three minimums.
        if (bitsPerIndex == 0) {
            if (colorSpace.getType() == ColorSpace.TYPE_CMY) {
                components = new float[]{minValues[0], minValues[1], minValues[2]};
            } else {
                components = new float[]{minValues[0], minValues[1], minValues[2]};
            }
        } else if (bitsPerIndex == 1) {
            // With 1 bit, CMY puts the minimums first and RGB the maximums. In both spaces index 0
            // is white (no ink, or full light) and index 1 is black.
            if (colorSpace.getType() == ColorSpace.TYPE_CMY) {
                components = new float[]{minValues[0], minValues[1], minValues[2], maxValues[0], maxValues[1], maxValues[2]};
            } else {
                components = new float[]{maxValues[0], maxValues[1], maxValues[2], minValues[0], minValues[1], minValues[2]};
            }
        } else if (bitsPerIndex == 2) {
            // The four entries are all-min, component 0 at max, component 1 at max, then all-max,
            // and they are the same for every color space.
            components = new float[]{
                minValues[0], minValues[1], minValues[2],
                maxValues[0], minValues[1], minValues[2],
                minValues[0], maxValues[1], minValues[2],
                maxValues[0], maxValues[1], maxValues[2]
            };
        } else if (bitsPerIndex >= 3 && bitsPerIndex <= MAX_BITS_PER_INDEX) {
            // Index i has component k at its maximum when bit k of i is set. For example, index 5
            // (binary 101) gives max, min, max.
            components = new float[]{
                minValues[0], minValues[1], minValues[2],
                maxValues[0], minValues[1], minValues[2],
                minValues[0], maxValues[1], minValues[2],
                maxValues[0], maxValues[1], minValues[2],
                minValues[0], minValues[1], maxValues[2],
                maxValues[0], minValues[1], maxValues[2],
                minValues[0], maxValues[1], maxValues[2],
                maxValues[0], maxValues[1], maxValues[2]
            };

            // For 4 to 8 bits the palette grows to 2^bits entries. For example, 4 bits gives 16
            // entries, and entries 8 to 15 are filled below. In both color spaces these filled
            // entries are black: all maximums for CMY and all minimums otherwise.
            if (bitsPerIndex > 3) {
                int paletteSize = 1 << bitsPerIndex;
                components = Arrays.copyOf(components, paletteSize * 3);

                for (int index = 8; index < paletteSize; index++) {
                    int offset = index * 3;
                    if (colorSpace.getType() == ColorSpace.TYPE_CMY) {
                        components[offset] = maxValues[0];
                        components[offset + 1] = maxValues[1];
                        components[offset + 2] = maxValues[2];
                    } else {
                        components[offset] = minValues[0];
                        components[offset + 1] = minValues[1];
                        components[offset + 2] = minValues[2];
                    }
                }
            }
        } else {
            // Negative counts and counts above 8 end up here.
            throw new PCLDataException(String.format("Invalid number of bits per index: %s", bitsPerIndex));
        }

        return components;
    }
}
