/*
 * Base for styles drawn as a horizontal line over a command. Execute resolves the text color,
 * builds a solid line style whose width is the underline thickness, and asks the subclass for the
 * line's position and size. It turns that position into a line-box position and registers a
 * boundary with the context's boundary handler. When the command's view carries a non-empty
 * hyperlink, that view is attached to the boundary.
 */
package de.dorrevia.mtext.tonic.format.command.line.style;

import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PropertiesFactory;
import de.dorrevia.mtext.tonic.format.PartialFormatterLine;
import de.dorrevia.mtext.tonic.format.border.BoundaryCommand;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineCommand;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.helper.FormatterUtils;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;

/**
 * Abstract parent of all style commands that paint a line.
 */
public abstract class VectorStyleCommand extends AbstractStyleCommand {

	VectorStyleCommand(AbstractLineCommand manipulatedCommand) {
		super(manipulatedCommand);
	}

	@Override
	public void execute(LineFormatterContext context) {

		FontMetricsContainer fontMetrics = mCommand.getSpanContext().getFontMetrics();
		ContentView view = mCommand.getCreatedView();

		Color color = view.getProperty(TextFontProperties.TEXT_COLOR);
		// Views without a text color get opaque black.
		if (color == null) {
			color = Color.fromRGBA(0, 0, 0, 255);
		}

		LineStyle line = new LineStyle(PropertiesFactory.createUnitValueInMPT(fontMetrics.getUnderlineThickness()), LineType.SOLID, color);

		// The subclass dimensions are relative to the command and are shifted inside
		// registerBoundary before registration.
		BoundaryCommand boundaryCommand = registerBoundary(context, getBoundaryDimensions(fontMetrics), line);

		String hyperlink = view.getProperty(FormatterStyleProperties.HYPERLINK);
		// Attaching the view lets the drawn line belong to the same hyperlink as its text.
		if (!Utils.isEmpty(hyperlink)) {
			boundaryCommand.setHyperlinkView(view);
		}
	}

	protected abstract DimensionsContainer getBoundaryDimensions(FontMetricsContainer fontMetrics);

	private BoundaryCommand registerBoundary(LineFormatterContext context, DimensionsContainer dimensions, LineStyle line) {
		PartialFormatterLine.LineBoundaryHandler boundaryHandler = context.getBoundaryHandler();

		// Merges the command-relative position with the line box position, so the boundary is
		// placed within the whole line.
		dimensions.setPosition(FormatterUtils.mergePoints(dimensions.getPosition(), boundaryHandler.getLineBoxPosition()));
		BoundaryCommand boundary = new BoundaryCommand(mCommand.getCreatedView(), Orientation.HORIZONTAL, line, dimensions, false);

		boundaryHandler.addBoundary(boundary);

		// Returned so execute can still attach a hyperlink after registration.
		return boundary;
	}

}
