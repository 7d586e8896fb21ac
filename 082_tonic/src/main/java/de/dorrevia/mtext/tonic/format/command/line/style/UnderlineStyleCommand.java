/*
 * Paints an underline below a command using the font's underline offset and thickness.
 */
package de.dorrevia.mtext.tonic.format.command.line.style;

import de.dorrevia.mtext.tonic.format.command.line.AbstractLineCommand;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

public class UnderlineStyleCommand extends VectorStyleCommand {

	UnderlineStyleCommand(AbstractLineCommand manipulatedCommand) {
		super(manipulatedCommand);
	}

	@Override
	protected DimensionsContainer getBoundaryDimensions(FontMetricsContainer fontMetrics) {
		// use offset and thickness from font metrics
		Point position = Point.valueOf(mCommand.getLeft(), mCommand.getTop() + fontMetrics.getUnderlineOffset());
		// The line spans the full command width at the underline thickness.
		Point size = Point.valueOf(mCommand.getWidth(), fontMetrics.getUnderlineThickness());
		return new DimensionsContainer(position, size);
	}

	@Override
	public String getLogInfo() {
		return "Underline";
	}
}
