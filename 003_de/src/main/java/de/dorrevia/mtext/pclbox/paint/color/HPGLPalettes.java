package de.dorrevia.mtext.pclbox.paint.color;

import de.dorrevia.mtext.pclbox.exceptions.PCLException;

import java.util.Arrays;

/**
 * Factory for the HP-GL pen palette. The number of pens is always rounded up to a power of two.
 */
public class HPGLPalettes {
    private static final float[] MIN_VALUES_8BIT = {0F, 0F, 0F};
    private static final float[] MAX_VALUES_8BIT = {255F, 255F, 255F};

    /**
     * Eight pens in 8-bit RGB, with three floats per pen.
     */
    private static final float[] COMPONENTS_HPGL = {
                    255F, 255F, 255F,   // 0 White
                    0,     0,     0,    // 1 Black
                    255F,  0,     0,    // 2 Red
                    0,     255F,  0,    // 3 Green
                    255F,  255F,  0,    // 4 Yellow
                    0,     0,     255F, // 5 Blue
                    255F,  0,     255F, // 6 Magenta
                    0,     255F,  255F  // 7 Cyan
            };

    private HPGLPalettes()
    {

    }

    public static PCLPalette makeHPGLPalette(int numberOfPens) throws PCLException
    {
        validateNumberOfPens(numberOfPens);
        int bitsPerIndex = smallestGreaterOrEqualLog2(numberOfPens);
        numberOfPens = 1 << bitsPerIndex;   // Padding value to power of 2
        // copyOf truncates the table for fewer than 8 pens and pads with 0, i.e. black, beyond 8.
        // For example, 16 pens give white to cyan followed by 8 black pens.
        float[] components = Arrays.copyOf(COMPONENTS_HPGL, numberOfPens * 3);
        return PCLPalette.newPalette(PCLPalette.PCLPaletteType.HPGL,
                PCLColorSpaceDeviceRGB.INSTANCE,
                bitsPerIndex,
                MIN_VALUES_8BIT,
                MAX_VALUES_8BIT,
                components);
    }

    // Create palette with new number of pens, trying to preserve original pen colors if possible.
    public static PCLPalette applyNumberOfPens(PCLPalette srcPalette, int numberOfPens) throws PCLException
    {
        validateNumberOfPens(numberOfPens);
        if (!srcPalette.isProgrammable())
        {   // Nothing to do.
            // Returns the same instance, not a copy.
            return srcPalette;
        }

        // Create new palette of same type and components value range.
        int bitsPerIndex = smallestGreaterOrEqualLog2(numberOfPens);
        numberOfPens = 1 << bitsPerIndex;   // Padding value to power of 2
        PCLPalette dstPalette;

        switch (srcPalette.getType())
        {
            case CID:
                dstPalette = PCLPalettes.makeCIDPalette(srcPalette.getColorSpace(),
                        bitsPerIndex, new int []{8, 8, 8});
                break;

            case HPGL:
                dstPalette = makeHPGLPalette(numberOfPens);
                break;

            default:
                // SIMPLE_COLOR never gets here, because it is not programmable and returned above.
                throw new IllegalStateException("Corrupted code.");
        }

        // Keep value ranges from original palette.
        dstPalette.setValueRange(srcPalette.getMinValues(), srcPalette.getMaxValues());

        // Keep all initial pen values, truncate or pad with value for 0 if necessary.
        int numberOfPreservedPens = Math.min(numberOfPens, srcPalette.getPaletteSize());
        for (int i = 0; i < numberOfPreservedPens; i++) {
            dstPalette.setColor(i, srcPalette.getColor(i));
        }

        return dstPalette;
    }

    private static void validateNumberOfPens(int numberOfPens)
    {
        // Below 2 the rounding breaks down: 1 pen would give 0 bits, and 0 would give 32 bits,
        // whose shift wraps back to 1 pen.
        if (numberOfPens < 2)
        {
            throw new IllegalArgumentException("Number of pens must be at least 2.");
        }
    }

    /**
     * Bits needed to index numberOfPens entries. For 5, the value 4 has 29 leading zeros, giving 3
     * bits; 8 also gives 3 bits, and 9 gives 4.
     */
    private static int smallestGreaterOrEqualLog2(int numberOfPens)
    {
        return 32 - Integer.numberOfLeadingZeros(numberOfPens - 1);
    }


}
