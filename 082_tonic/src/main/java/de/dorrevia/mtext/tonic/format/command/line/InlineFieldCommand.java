/*
 * Line command that lays out an inline field as an image box within a text line. Before allocation
 * it may override the block width held in the spacing operators. The first command of a line is
 * shrunk to the space left after getRemainingHorizontalMBP. A scale-to-fill field without an
 * explicit width is widened to the available space. On execution it formats the field through
 * FormatterUtils into a box at the command's left and top, using the command's width. It keeps the
 * resulting view so that remove can delete it together with its children.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.format.AbstractPartialFormatter;
import de.dorrevia.mtext.tonic.format.command.context.InlineFieldCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.dimension.ImageDimensionHandler;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.exception.SizeException;
import de.dorrevia.mtext.tonic.format.helper.FormatterUtils;
import de.dorrevia.mtext.tonic.format.line.appender.CommandAllocationContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

/**
 * Flows a {@link AbstractInlineField} inside a run of text lines.
 */
public class InlineFieldCommand extends AbstractLineContributionCommand<InlineFieldCommandContext, SpanOffsetContext> {

	/**
	 * This is set by execute and cleared by remove; while it is null, remove does nothing.
	 */
	private ImageBoxView mCreatedView;

	protected InlineFieldCommand(InlineFieldCommandContext contentContext) {
		super(contentContext);
	}

	@Override
	public void execute(LineExecutionContext context) throws CommandException {
		super.execute(context);
		AbstractInlineField field = getContext().getField();
		Point imageTopLeft = Point.valueOf(getLeft(), getTop());
		// Very large height so the image measuring is not constrained vertically.
		DimensionsContainer dimensions = new DimensionsContainer(imageTopLeft, getWidth(), 2146293096);
		AbstractPartialFormatter parentFormatter = context.getParentFormatter();
		try {
			mCreatedView = FormatterUtils.applyInlineFieldFormatter(field,
				context.getFormatter(), parentFormatter, dimensions, getContext().getSpanContext(), getContext().getDimensions());
		} catch (DOMVisitorException e) {
			// A size failure is reported with the root cause's message and the root cause as the
			// cause. Any other failure is reported with the visitor exception itself. Both
			// messages start with the simple class name.
			Throwable rootCause = Utils.getRootCause(e);
			if (rootCause instanceof SizeException) {
				throw new CommandException(this, getClass().getSimpleName() + " formatting failed. " + rootCause.getMessage(), rootCause);
			} else {
				throw new CommandException(this, getClass().getSimpleName() + " formatting failed. " + e.getMessage(), e);
			}
		}
	}

	@Override
	public void remove(LineExecutionContext executionContext, ViewFactory viewFactory) {
		if (mCreatedView != null) {
			viewFactory.removeWithAllChildren(mCreatedView);
			// Clearing the reference stops a second remove call from deleting the view again.
			mCreatedView = null;
		}
	}

	@Override
	public void linePreAllocation(CommandAllocationContext allocationContext) {
		InlineFieldCommandContext context = getContext();
		ImageDimensionHandler dimensions = context.getDimensions();
		LineFormatterContext lineContext = allocationContext.getLineContext();
		// The constraint applies only when the current line is still empty. For example, with 500
		// available and 20 taken by getRemainingHorizontalMBP, a field whose box is wider than 480
		// gets block width 480.
		if (lineContext.getCurrentLineCommands().isEmpty()) {
			int remaining = lineContext.getAvailableSpaceHorizontal() - getRemainingHorizontalMBP(lineContext);
			if (remaining < dimensions.getImageBoxWidth(true, true)) {
				// Constrain width of image because this is the first command of the line
				context.getSpacingOperators().setBlockWidth(remaining);
			}
		} else if (Stretch.SCALE_TO_FILL.equals(dimensions.getStretch()) && !dimensions.isExplicitWidth()) {
			// Fill maximal width
			int remaining = allocationContext.getLineContext().getAvailableSpaceHorizontal();
			if (remaining >= dimensions.getImageBoxHeight(true, true)) {
				// Fill width only if it is higher or equal than the calculated height
				context.getSpacingOperators().setBlockWidth(remaining);
			}
		}
		super.linePreAllocation(allocationContext);
	}

	@Override
	public String getLogInfo() {
		AbstractInlineField field = getContext().getField();
		return "Inline field " + field.getFieldId();
	}

	@Override
	public String getLocalizedName() {
		AbstractInlineField field = getContext().getField();
		String fieldId = field.getFieldId();
		return FormatterMessagesService.Instance.get().lineElementInlineField(fieldId == null ? "" : fieldId);
	}
}
