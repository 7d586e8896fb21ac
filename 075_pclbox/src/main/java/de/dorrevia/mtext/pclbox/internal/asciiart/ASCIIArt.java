package de.dorrevia.mtext.pclbox.internal.asciiart;

import java.awt.image.BufferedImage;

/**
 * Turns an image into ASCII art: each character stands for a cell of pixels, and the darker the
 * cell, the denser the character.
 */
public final class ASCIIArt
{
	/**
	 * Characters from light to dark.
	 */
	private static final String RAMP = " .:-=+*#%@";

	/**
	 * Encodes the image cell by cell, one text line per row of cells. Cells at the right and bottom
	 * edges may be smaller than the given size.
	 *
	 * @param image the image to encode
	 * @param cellWidth width of a cell in pixels
	 * @param cellHeight height of a cell in pixels
	 * @param drawFrame whether to draw a frame of '+', '-' and '|' around the art
	 * @return the lines of the art, each ending with a line feed
	 */
	public String encodeImage(BufferedImage image, int cellWidth, int cellHeight, boolean drawFrame)
	{
		int columns = (image.getWidth() + cellWidth - 1) / cellWidth;
		int rows = (image.getHeight() + cellHeight - 1) / cellHeight;

		StringBuilder result = new StringBuilder();
		if (drawFrame)
			appendFrameLine(result, columns);
		for (int row = 0; row < rows; row++)
		{
			if (drawFrame)
				result.append('|');
			for (int column = 0; column < columns; column++)
			{
				double darkness = 1.0 - cellBrightness(image, column * cellWidth, row * cellHeight, cellWidth, cellHeight);
				int index = (int) Math.round(darkness * (RAMP.length() - 1));
				result.append(RAMP.charAt(index));
			}
			if (drawFrame)
				result.append('|');
			result.append('\n');
		}
		if (drawFrame)
			appendFrameLine(result, columns);
		return result.toString();
	}

	private static void appendFrameLine(StringBuilder result, int columns)
	{
		result.append('+');
		for (int i = 0; i < columns; i++)
			result.append('-');
		result.append("+\n");
	}

	/**
	 * Mean brightness of the cell's pixels, from 0 (black) to 1 (white).
	 */
	private static double cellBrightness(BufferedImage image, int x0, int y0, int width, int height)
	{
		int x1 = Math.min(x0 + width, image.getWidth());
		int y1 = Math.min(y0 + height, image.getHeight());
		double sum = 0;
		int count = 0;
		for (int y = y0; y < y1; y++)
		{
			for (int x = x0; x < x1; x++)
			{
				int rgb = image.getRGB(x, y);
				int r = (rgb >> 16) & 0xFF;
				int g = (rgb >> 8) & 0xFF;
				int b = rgb & 0xFF;
				sum += (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
				count++;
			}
		}
		return sum / count;
	}
}
