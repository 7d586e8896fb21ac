/*
 * Builds HP-GL pen palettes and resizes them, rounding any pen count up to a power of two.
 * makeHPGLPalette uses device RGB with an 8-bit 0 to 255 range and fills colors from the
 * eight-entry default table. applyNumberOfPens rebuilds a programmable palette at the new size. It
 * keeps the source's value range and the colors of the lowest pen indices.
 */
package de.dorrevia.mtext.pclbox.paint.color;

import de.dorrevia.mtext.pclbox.exceptions.PCLException;

import java.util.Arrays;

public class HPGLPalettes
{
    private static final float[] MIN_VALUES_8BIT = new float[]{0.0f, 0.0f, 0.0f};
    private static final float[] MAX_VALUES_8BIT = new float[]{255.0f, 255.0f, 255.0f};

    // Pens beyond the listed ones are padded with black.
    private static final float[] COMPONENTS_HPGL = new float[]
    {
        255, 255, 255,  //  0: white
        0, 0, 0,        //  1: black
        255, 0, 0,      //  2: red
        0, 255, 0,      //  3: green
        255, 255, 0,    //  4: yellow
        0, 0, 255,      //  5: blue
        255, 0, 255,    //  6: magenta
        0, 255, 255     //  7: cyan
    };

    private HPGLPalettes()
    {
    }

    public static PCLPalette makeHPGLPalette(int numberOfPens) throws PCLException
    {
        validateNumberOfPens(numberOfPens);

        final int bitsPerIndex = smallestGreaterOrEqualLog2(numberOfPens);
        // Example: 5 pens give 3 bits and 8 pens; 2 pens give 1 bit, so the table is cut to white
        // and black.
        numberOfPens = 1 << bitsPerIndex;

        final float[] components = Arrays.copyOf(COMPONENTS_HPGL, numberOfPens * 3);

        return PCLPalette.newPalette(PCLPalette.PCLPaletteType.HPGL, PCLColorSpaceDeviceRGB.INSTANCE, bitsPerIndex, MIN_VALUES_8BIT, MAX_VALUES_8BIT, components);
    }

    public static PCLPalette applyNumberOfPens(PCLPalette srcPalette, int numberOfPens) throws PCLException
    {
        validateNumberOfPens(numberOfPens);

        // Validation runs first, so a count below 2 throws even for a non-programmable palette,
        // which is otherwise returned unchanged.
        if (!srcPalette.isProgrammable()) return srcPalette;

        final int bitsPerIndex = smallestGreaterOrEqualLog2(numberOfPens);
        numberOfPens = 1 << bitsPerIndex;

        final PCLPalette dstPalette;

        switch (srcPalette.getType())
        {
            case CID:
                dstPalette = PCLPalettes.makeCIDPalette(srcPalette.getColorSpace(), bitsPerIndex, new int[]{8, 8, 8});
                break;
            case HPGL:
                dstPalette = makeHPGLPalette(numberOfPens);
                break;
            default:
                // May not happen
                throw new IllegalStateException("Corrupted code.");
        }

        // Carries the source's range over so raw component values keep the same meaning.
        dstPalette.setValueRange(srcPalette.getMinValues(), srcPalette.getMaxValues());

        // Shrinking keeps only the lowest pens; growing leaves the extra pens as the newly made
        // palette holds them.
        final int numberOfPreservedPens = Math.min(numberOfPens, srcPalette.getPaletteSize());

        for (int i = 0; i < numberOfPreservedPens; i++)
        {
            dstPalette.setColor(i, srcPalette.getColor(i));
        }
        return dstPalette;
    }

    private static void validateNumberOfPens(int numberOfPens)
    {
        if (numberOfPens < 2) throw new IllegalArgumentException("Number of pens must be at least 2.");
    }

    private static int smallestGreaterOrEqualLog2(int numberOfPens)
    {
        // Counts the significant bits of numberOfPens - 1: for 9, the value 8 has 4 bits, giving
        // 16 pens; for 8, the value 7 has 3 bits.
        return 32 - Integer.numberOfLeadingZeros(numberOfPens - 1);
    }
}
