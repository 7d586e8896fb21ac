/*
 * Paints a strikeout line through a command, positioned at 70 percent of the font ascent below its
 * top, and as wide as the command.
 */
package de.dorrevia.mtext.tonic.format.command.line.style;

import de.dorrevia.mtext.tonic.format.command.line.AbstractLineCommand;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

public class StrikeoutStyleCommand extends VectorStyleCommand {

	StrikeoutStyleCommand(AbstractLineCommand manipulatedCommand) {
		super(manipulatedCommand);
	}

	@Override
	protected DimensionsContainer getBoundaryDimensions(FontMetricsContainer fontMetrics) {
		// Ascent 20 gives 14, so the line sits 14 below the top; the cast truncates fractions.
		// Thickness reuses the underline thickness.
		int lineYPosition = mCommand.getTop() + (int) (fontMetrics.getAscent() * 0.7);
		return new DimensionsContainer(Point.valueOf(mCommand.getLeft(), lineYPosition), Point.valueOf(mCommand.getWidth(), fontMetrics.getUnderlineThickness()));
	}

	@Override
	public String getLogInfo() {
		return "Strikeout";
	}
}
