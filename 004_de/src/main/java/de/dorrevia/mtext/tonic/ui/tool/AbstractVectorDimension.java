package de.dorrevia.mtext.tonic.ui.tool;

import de.dorrevia.mtext.tonic.view.VectorLineView;
import de.dorrevia.mtext.tonic.view.propgroup.VectorProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;

public abstract class AbstractVectorDimension
{
    public float getStrokeWidth(VectorLineView line, int rawVectorWidth)
    {
        // we need the orientation
        final float strokeWidth;
        // A null orientation counts as horizontal. A vertical line's stroke width runs across x,
        // so it is scaled on x.
        Orientation orientation = line.getProperty(VectorProperties.ORIENTATION);
        if (orientation != null && !orientation.isHorizontal())
        {
            strokeWidth = scaleStrokeX(rawVectorWidth);
        }
        else
        {
            strokeWidth = scaleStrokeY(rawVectorWidth);
        }
        return strokeWidth;
    }

    // ****** Abstract implemented methods ***********************
    
    /**
     * Transform the physical start level x for a vector item to the drawing point according to scaling.
     */
    protected abstract float transformX(int x);
    
    /**
     * Transform the physical start level y for a vector item to the drawing point according to scaling.
     */
    protected abstract float transformY(int y);

    /**
     * Scale a physical value corresponding to the current scale for writing coordinates in x direction.
     */
    protected abstract float scaleX(int value);
    
    /**
     * Scale a physical value corresponding to the current scale for writing coordinates in y direction.
     */
    protected abstract float scaleY(int value);
    
    protected abstract float scaleStrokeX(int value);
    
    protected abstract float scaleStrokeY(int value);

    // ***** Drawing methods ******************************

    public float[] countDashedLinePattern(VectorLineView line, int strokeWidthMpt)
    {
        return countDashedLinePattern(isHorizontal(line), strokeWidthMpt);
    }

    private boolean isHorizontal(VectorLineView line)
    {
        Orientation orientation = line.getProperty(VectorProperties.ORIENTATION);
        boolean horizontal = orientation == null || orientation.isHorizontal();
        return horizontal;
    }
    
    public float[] countDashedLinePattern(boolean horizontal, int strokeWidthMpt)
    {
        final float strokeWidth;
        if (horizontal)
        {
            strokeWidth = scaleStrokeY(strokeWidthMpt);
        }
        else
        {
            strokeWidth = scaleStrokeX(strokeWidthMpt);
        }
        // The threshold applies to the raw width, before scaling. A scaled width of 2.0 gives {14,
        // 12} below 500 and {10, 8} from 500 up.
        if (strokeWidthMpt < 500)
        {
            return new float[] { 7.0F * strokeWidth, 6.0F * strokeWidth};
        }
        return new float[] { 5.0F * strokeWidth, 4.0F * strokeWidth};
    }

    public float[] countDottedLinePattern(VectorLineView line, int strokeWidthMpt)
    {
        final float lineWidth;
        if (isHorizontal(line))
        {
            lineWidth = scaleStrokeY(strokeWidthMpt);
        }
        else
        {
            lineWidth = scaleStrokeX(strokeWidthMpt);
        }
        // A dot of 1 followed by a gap of twice the rounded width. For example, a width of 2.6
        // rounds to 3, giving {1, 6}.
        return new float[] { 1.0F, 2 * Math.round(lineWidth)};
    }

    public String getPatternAsString(float[] linePattern)
    {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < linePattern.length; i++)
        {
            sb.append(linePattern[i]);
            // The separator goes only between elements: {14.0, 12.0} gives "14.0, 12.0", and an
            // empty array gives "".
            if (i+1 != linePattern.length)
            {
                sb.append(", ");
            }
        }
        return sb.toString();
    }
}
