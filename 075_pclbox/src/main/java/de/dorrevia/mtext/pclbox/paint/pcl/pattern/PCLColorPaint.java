/*
 * Wraps a single Color as a PCLBoxPaint so solid fills and strokes can take the same merge-control
 * path as pattern paints. getAWTPaint returns that color unchanged and ignores the pixel scale and
 * rendering hints. Equality and hash depend only on the color.
 */
package de.dorrevia.mtext.pclbox.paint.pcl.pattern;

import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;

import java.awt.Color;
import java.awt.RenderingHints;
import java.util.Objects;

public class PCLColorPaint implements PCLBoxPainter.PCLBoxPaint
{
	public final Color mColor;

	public PCLColorPaint(Color color)
	{
		mColor = color;
	}

	@Override
	public Color getAWTPaint(double userUnitInPixels, RenderingHints renderingHints)
	{
		return mColor;
	}

	@Override
	public int hashCode()
	{
		return 31 * mColor.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		PCLColorPaint other = (PCLColorPaint) obj;
		return Objects.equals(mColor, other.mColor);
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("PCLColorPaint [\n    color=");
		builder.append(mColor);
		builder.append("\n]");
		return builder.toString();
	}
}
