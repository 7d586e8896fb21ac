/*
 * Builds the fixed simple-color palettes and computes CID palettes whose entries are the corners
 * of a three-component color cube. The three simple palettes are created once in the static block
 * from 8-bit ranges and are handed out by selector. makeCIDPalette derives each component's
 * maximum from a bit count and lets makeCIDComponents build the entry table. Both paths create the
 * palette through PCLPalette.newPalette, with components stored flat as three floats per entry.
 */
package de.dorrevia.mtext.pclbox.paint.color;

import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.exceptions.PCLException;

import java.awt.color.ColorSpace;
import java.util.Arrays;

public class PCLPalettes
{
	private static final float[] MIN_VALUES_8BIT = {0, 0, 0};
	private static final float[] MAX_VALUES_8BIT = {255, 255, 255};


	/**
	 * Eight entries where bit 0 of the index sets the first component to 255, bit 1 the second and
	 * bit 2 the third, so index 6 (binary 110) is 0, 255, 255. The RGB and CMY palettes share this
	 * table and differ only in the color space they pair it with.
	 */
	private static final float[] COMPONENTS_SIMPLE_COLOR_RGB_OR_CMY =
	{
		0, 0, 0,
		255, 0, 0,
		0, 255, 0,
		255, 255, 0,
		0, 0, 255,
		255, 0, 255,
		0, 255, 255,
		255, 255, 255
	};


	public static final PCLPalette SIMPLE_COLOR_BW;
	public static final PCLPalette SIMPLE_COLOR_RGB;
	public static final PCLPalette SIMPLE_COLOR_CMY;


	static
	{
		// newPalette declares PCLException, so the constants are built inside a try, and any such
		// failure surfaces as IllegalStateException while the class loads.
		try
		{
			// Two entries using one bit per index: index 0 is 255, 255, 255 and index 1 is 0, 0,
			// 0.
			SIMPLE_COLOR_BW = PCLPalette.newPalette(PCLPalette.PCLPaletteType.SIMPLE_COLOR,
					PCLColorSpaceDeviceRGB.INSTANCE,
					1,
					MIN_VALUES_8BIT,
					MAX_VALUES_8BIT,
					new float[] {255, 255, 255,  0, 0, 0});

			SIMPLE_COLOR_RGB = PCLPalette.newPalette(PCLPalette.PCLPaletteType.SIMPLE_COLOR,
					PCLColorSpaceDeviceRGB.INSTANCE,
					3,
					MIN_VALUES_8BIT,
					MAX_VALUES_8BIT,
					COMPONENTS_SIMPLE_COLOR_RGB_OR_CMY);

			SIMPLE_COLOR_CMY = PCLPalette.newPalette(PCLPalette.PCLPaletteType.SIMPLE_COLOR,
					PCLColorSpaceDeviceCMY.INSTANCE,
					3,
					MIN_VALUES_8BIT,
					MAX_VALUES_8BIT,
					COMPONENTS_SIMPLE_COLOR_RGB_OR_CMY);
		}
		catch (PCLException e)
		{
			// Should never happen.
			throw new IllegalStateException("Corrupted code.");
		}
	}


	private PCLPalettes()
	{
		// No instances allowed.
	}


	/**
	 * Selector 1 gives the two-entry palette, 3 the RGB one and -3 the CMY one, and every call
	 * returns the same shared instance. Any other value, including 0, throws PCLDataException.
	 */
	public static PCLPalette getSimpleColorPalette(int paletteSelector) throws PCLException
	{
		switch (paletteSelector)
		{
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


	/**
	 * Each bit count n gives that component the range 0 to 2^n - 1, so 8, 8, 8 yields maximums of
	 * 255 each and 5, 6, 5 yields 31, 63, 31. Anything other than exactly three counts throws
	 * IllegalArgumentException. The same min and max arrays feed both the entry table and the
	 * palette.
	 */
	public static PCLPalette makeCIDPalette(ColorSpace colorSpace, int bitsPerIndex, int[] bitsPerComponents)
			throws PCLException
	{
		if (bitsPerComponents.length != 3)
			throw new IllegalArgumentException(String.format("Invalid bits per components specification: %s",
					Arrays.toString(bitsPerComponents)));

		float[] minValues = {0, 0, 0};
		float[] maxValues = {(1 << bitsPerComponents[0]) - 1,
							 (1 << bitsPerComponents[1]) - 1,
							 (1 << bitsPerComponents[2]) - 1};

		float[] components = makeCIDComponents(colorSpace, bitsPerIndex, minValues, maxValues);

		return PCLPalette.newPalette(PCLPalette.PCLPaletteType.CID,
				colorSpace,
				bitsPerIndex,
				minValues,
				maxValues,
				components);
	}


	/**
	 * Returns 2^bitsPerIndex entries of three floats each, and a negative bitsPerIndex throws
	 * PCLDataException. From two bits up, entries follow the index bits: bit 0 sets the first
	 * component to its maximum, bit 1 the second and bit 2 the third, so with 2 bits the third
	 * component stays at its minimum.
	 */
	private static float[] makeCIDComponents(ColorSpace colorSpace, int bitsPerIndex,
											 float[] minValues, float[] maxValues) throws PCLException
	{
		if (bitsPerIndex == 0)
		{
			if (colorSpace.getType() == ColorSpace.TYPE_CMY)
			{
				return new float[] {minValues[0], minValues[1], minValues[2]};
			}
			else
			{
				return new float[]{minValues[0], minValues[1], minValues[2]};
			}
		}
		else if (bitsPerIndex == 1)
		{
			// With one bit, CMY spaces put the minimum at index 0 and the maximum at index 1,
			// while all other spaces use the reverse order.
			if (colorSpace.getType() == ColorSpace.TYPE_CMY)
			{
				return new float[] {minValues[0], minValues[1], minValues[2],
									maxValues[0], maxValues[1], maxValues[2]};
			}
			else
			{
				return new float[] {maxValues[0], maxValues[1], maxValues[2],
									minValues[0], minValues[1], minValues[2]};
			}
		}
		else if (bitsPerIndex == 2)
		{
			// Independent of color model.
			return new float[] {minValues[0], minValues[1], minValues[2],
								maxValues[0], minValues[1], minValues[2],
								minValues[0], maxValues[1], minValues[2],
								maxValues[0], maxValues[1], maxValues[2]};
		}
		else if (bitsPerIndex >= 3)
		{
			// Independent of color model.
			float[] components = {minValues[0], minValues[1], minValues[2],
								  maxValues[0], minValues[1], minValues[2],
								  minValues[0], maxValues[1], minValues[2],
								  maxValues[0], maxValues[1], minValues[2],
								  minValues[0], minValues[1], maxValues[2],
								  maxValues[0], minValues[1], maxValues[2],
								  minValues[0], maxValues[1], maxValues[2],
								  maxValues[0], maxValues[1], maxValues[2]};

			// Beyond the eight cube corners the table grows to 2^bitsPerIndex entries. With 4
			// bits, indexes 8 to 15 are filled with each component's maximum for CMY spaces and
			// with each minimum otherwise.
			if (bitsPerIndex > 3)
			{
				int paletteSize = 1 << bitsPerIndex;
				// copyOf keeps the eight corners and zero-pads up to paletteSize * 3 floats, and
				// the loop then overwrites every padded entry.
				components = Arrays.copyOf(components, paletteSize * 3);

				for (int i = 8; i < paletteSize; i++)
				{
					int index = i * 3;
					if (colorSpace.getType() == ColorSpace.TYPE_CMY)
					{
						components[index  ] = maxValues[0];
						components[index+1] = maxValues[1];
						components[index+2] = maxValues[2];
					}
					else
					{
						components[index  ] = minValues[0];
						components[index+1] = minValues[1];
						components[index+2] = minValues[2];
					}
				}
			}

			return components;
		}
		else
		{
			throw new PCLDataException(String.format("Invalid number of bits per index: %s", bitsPerIndex));
		}
	}
}
