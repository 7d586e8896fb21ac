package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * GRF atom for one MGraf command. The shorter constructor uses the command itself as the tag.
 */
public abstract class AbstractGrfSyntax extends AtomMTextSyntax
{
	private final MGrafCommand mGrafCommand;

	AbstractGrfSyntax(ISyntaxElement parent, ISourceSnippet snippet, MGrafCommand grafCommand)
	{
		this(parent, snippet, grafCommand, grafCommand);
	}

	AbstractGrfSyntax(ISyntaxElement parent, ISourceSnippet snippet, MGrafCommand grafCommand, Object tag)
	{
		super(parent, snippet, MTextCommand.GRF, tag);
		mGrafCommand = grafCommand;
	}

	public MGrafCommand getGrafCommand()
	{
		return mGrafCommand;
	}

	/**
	 * Formats int value. Always uses absolute value and appends sign (only '-' allowed as sign).
	 * 
	 * @param result
	 *            The string buffer where to append data to.
	 * @param value
	 *            The int value to format.
	 */
	void formatInt(StringBuffer result, int value)
	{
		// The sign goes after the digits, so -15 becomes "15-". Integer.MIN_VALUE has no positive
		// counterpart, so Math.abs leaves it negative and it is written with both signs.
		result.append(Math.abs(value));
		if (value < 0)
		{
			result.append("-");
		}
	}

	/**
	 * Formats int value, allways uses absolute value and appends sign (only '-' allowed as sign).
	 * 
	 * @param value
	 *            The int value to format.
	 * @return The formatted value.
	 */
	String formatInt(int value)
	{
		StringBuffer result = new StringBuffer();
		formatInt(result, value);
		return result.toString();
	}

	/**
	 * Formats point value to MGraf format Y/X.
	 * 
	 * @param p
	 *            The point to format.
	 * @return The formated Y/X value which is delimited by '/'.
	 */
	String formatPoint(Point p)
	{
		StringBuffer result = new StringBuffer();
		formatPoint(result, p);
		return result.toString();
	}

	/**
	 * Formats point value to MGraf format Y/X, which represents a percent value.
	 * 
	 * @param p
	 *            The point to format.
	 * @return The formated Y/X value which is delimited by '/'.
	 */
	String formatPercent(Point p)
	{
		StringBuffer result = new StringBuffer();
		formatPercent(result, p);
		return result.toString();
	}

	void formatPoint(StringBuffer result, Point p)
	{
		formatPoint(result, p.getX(), p.getY());
	}

	void formatPoint(StringBuffer result, int x, int y)
	{
		// Y comes first, then X, both converted from twips. If the converted values are y=-2 and
		// x=3, the result is "2-/3".
		formatInt(result, Constants.twipsToMGraf(y));
		result.append("/");
		formatInt(result, Constants.twipsToMGraf(x));
	}

	void formatPercent(StringBuffer result, Point p)
	{
		// Percent values are not converted. A null point appends nothing, so formatPercent(Point)
		// then returns "".
		if (p != null)
		{
			formatInt(result, p.getY());
			result.append("/");
			formatInt(result, p.getX());
		}
	}

	/**
	 * Formats point value to MGraf format Y/X.
	 * 
	 * @param x
	 *            The x value.
	 * @param y
	 *            The y value.
	 * @return The formated Y/X value which is delimited by '/'.
	 */
	String formatPoint(int x, int y)
	{
		StringBuffer result = new StringBuffer();
		formatPoint(result, x, y);
		return result.toString();
	}
}
