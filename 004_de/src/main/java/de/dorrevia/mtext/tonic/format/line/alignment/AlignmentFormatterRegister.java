/*
 * Picks one alignment formatter per line from the paragraph alignment of the line context's span,
 * using left alignment when none is set. formatAlignment then forwards every call to that chosen
 * formatter.
 */
package de.dorrevia.mtext.tonic.format.line.alignment;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;

public class AlignmentFormatterRegister implements AlignmentFormatter
{
    private final AlignmentFormatter mAlignmentFormatter;

    public AlignmentFormatterRegister(LineFormatterContext lineContext)
    {
        Align parAlign = ViewPropertiesHandler.getSpansParAlign(lineContext.getSpan());
        if(parAlign == null)
            parAlign = Align.LEFT;

        // LEFT, RIGHT, CENTER and JUSTIFIED each get their own formatter built on the same line
        // context. Any other Align value leaves the field null.
        switch(parAlign)
        {
            case LEFT:
                mAlignmentFormatter = new AlignmentLeftFormatter(lineContext);
                break;
            case RIGHT:
                mAlignmentFormatter = new AlignmentRightFormatter(lineContext);
                break;
            case CENTER:
                mAlignmentFormatter = new AlignmentCenterFormatter(lineContext);
                break;
            case JUSTIFIED:
                mAlignmentFormatter = new AlignmentJustifiedFormatter(lineContext);
                break;
            default:
                mAlignmentFormatter = null;
                break;
        }
    }

    /** {@inheritDoc} */
    public void formatAlignment(TonicFormatter formatter, CommandList.LineCommandCollection commands,
            boolean isLineEnd)
    {
        // A null formatter from the default branch makes alignment a no-op, so the commands keep
        // their current positions.
        if(mAlignmentFormatter != null)
            mAlignmentFormatter.formatAlignment(formatter, commands, isLineEnd);
    }
}
