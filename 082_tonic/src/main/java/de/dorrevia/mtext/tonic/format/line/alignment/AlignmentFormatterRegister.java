/*
 * Picks one alignment strategy per line context from the paragraph alignment of the context's
 * span, then forwards every formatAlignment call to it.
 */
package de.dorrevia.mtext.tonic.format.line.alignment;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;

public class AlignmentFormatterRegister implements AlignmentFormatter {
	private final AlignmentFormatter mAlignmentFormatter;

	/**
	 * Creates new register
	 *
	 * @param lineContext Line's context
	 */
	public AlignmentFormatterRegister(LineFormatterContext lineContext) {
		Align parAlign = ViewPropertiesHandler.getSpansParAlign(lineContext.getSpan());

		// A span without paragraph alignment is laid out left-aligned.
		if (parAlign == null) {
			parAlign = Align.LEFT;
		}

		AlignmentFormatter alignmentFormatter;

		switch (parAlign) {
			case LEFT:
				alignmentFormatter = new AlignmentLeftFormatter(lineContext);
				break;
			case RIGHT:
				alignmentFormatter = new AlignmentRightFormatter(lineContext);
				break;
			case CENTER:
				alignmentFormatter = new AlignmentCenterFormatter(lineContext);
				break;
			case JUSTIFIED:
				alignmentFormatter = new AlignmentJustifiedFormatter(lineContext);
				break;
			// Any other Align value leaves no delegate, so formatAlignment does nothing and the
			// commands keep their previous positions.
			default:
				alignmentFormatter = null;
		}

		mAlignmentFormatter = alignmentFormatter;
	}

	public void formatAlignment(TonicFormatter formatter, CommandList.LineCommandCollection commands, boolean isLineEnd) {
		if (mAlignmentFormatter != null) {
			mAlignmentFormatter.formatAlignment(formatter, commands, isLineEnd);
		}
	}
}
