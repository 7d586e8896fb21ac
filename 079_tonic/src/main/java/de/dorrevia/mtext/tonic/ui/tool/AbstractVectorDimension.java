/*
 * Computes stroke widths and dash or dot patterns for vector lines. Horizontal lines, and lines
 * with no orientation, use the Y stroke scale; vertical lines use the X stroke scale. Subclasses
 * supply the coordinate transforms and scales.
 */
package de.dorrevia.mtext.tonic.ui.tool;

import de.dorrevia.mtext.tonic.view.VectorLineView;
import de.dorrevia.mtext.tonic.view.propgroup.VectorProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;

public abstract class AbstractVectorDimension
{

	/**
	 * The stroke of a horizontal line spans the vertical axis, so it is scaled with scaleStrokeY.
	 */
	public float getStrokeWidth( VectorLineView line, int rawVectorWidth )
	{
		final float strokeWidth;
		
		Orientation orientation = line.getProperty( VectorProperties.ORIENTATION );
		
		if( orientation == null || orientation.isHorizontal() )
		{
			strokeWidth = scaleStrokeY( rawVectorWidth );
		}
		else
		{
			strokeWidth = scaleStrokeX( rawVectorWidth );
		}
		
		return(strokeWidth);
	}

	protected abstract float transformX( int value );
	protected abstract float transformY( int value );
	protected abstract float scaleX( int value );
	protected abstract float scaleY( int value );
	protected abstract float scaleStrokeX( int value );
	protected abstract float scaleStrokeY( int value );

	public float[] countDashedLinePattern( VectorLineView line, int strokeWidthMpt )
	{
		return countDashedLinePattern( isHorizontal( line ), strokeWidthMpt );
	}

	private boolean isHorizontal( VectorLineView line )
	{
		Orientation orientation = line.getProperty( VectorProperties.ORIENTATION );
		boolean horizontal = orientation == null || orientation.isHorizontal();
		return horizontal;
	}

	/**
	 * Below 500 raw units, the dash is 7 and the gap 6 stroke widths; from 500 up, 5 and 4. For
	 * example, a scaled width of 2 gives {14, 12}.
	 */
	public float[] countDashedLinePattern( boolean horizontal, int strokeWidthMpt )
	{
		final float strokeWidth;
		if( horizontal)
		{
			strokeWidth = scaleStrokeY( strokeWidthMpt );
		}
		else
		{
			strokeWidth = scaleStrokeX( strokeWidthMpt );
		}
		if( strokeWidthMpt < 500 )
		{
			return new float[] { 7 * strokeWidth, 6 * strokeWidth };
		}
		else
		{
			return new float[] { 5 * strokeWidth, 4 * strokeWidth };
		}
	}

	/**
	 * Uses a dash of 1 and a gap of twice the rounded width. For example, a width of 2.4 rounds to
	 * 2 and gives {1, 4}.
	 */
	public float[] countDottedLinePattern( VectorLineView line, int strokeWidthMpt )
	{
		final float lineWidth;
		if( isHorizontal( line ) )
		{
			lineWidth = scaleStrokeY( strokeWidthMpt );
		}
		else
		{
			lineWidth = scaleStrokeX( strokeWidthMpt );
		}
		return new float[] { 1, 2 * Math.round( lineWidth ) };
	}

	/**
	 * Joins the values with ", ". For example, {14.0, 12.0} gives "14.0, 12.0", and an empty array
	 * gives "".
	 */
	public String getPatternAsString( float[] linePattern )
	{
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < linePattern.length; i++ )
		{
			sb.append( linePattern[i] );
			if( i + 1 != linePattern.length )
			{
				sb.append( ", " );
			}
		}
		return sb.toString();
	}
}
