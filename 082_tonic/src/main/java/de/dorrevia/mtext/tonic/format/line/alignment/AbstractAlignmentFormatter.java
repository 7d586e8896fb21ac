/*
 * Positions a line's commands horizontally and vertically for the concrete alignment formatters. A
 * subclass walks the command list and handles each command in turn. It first adds
 * getMBRPositionIncrement for the margin, border, padding and spacing where one span ends and the
 * next begins. It then calls setPositionPoint, which derives y from font metrics and the line's
 * largest top margin. Finally it calls setLastSpanContext so the next command is compared against
 * this one. handleTrailingSpaces uses getLastVisibleContentIndex to move the last text command's
 * trailing spaces into a command of their own before positioning.
 */
package de.dorrevia.mtext.tonic.format.line.alignment;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpacingResolution;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineContributionCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.TextCommand;
import de.dorrevia.mtext.tonic.format.command.line.TrailingSpacesCommand;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.dimension.SpacingProviderImpl;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;

public abstract class AbstractAlignmentFormatter implements AlignmentFormatter {
	protected final LineFormatterContext mLineContext;
	/**
	 * Span context of the most recently positioned command; getMBRPositionIncrement compares
	 * against it to detect a span boundary. Only setLastSpanContext writes it and nothing shown
	 * clears it, so it carries over between formatAlignment calls on the same instance.
	 */
	private SpanOffsetContext mLastSpanContext;
	/**
	 * Space-after of that span, cached by setLastSpanContext; null counts as a distance of 0.
	 */
	private Spacing mSpaceAfterPrevious;

	/**
	 * Creates new line formatter
	 * @param lineContext Line context
	 */
	protected AbstractAlignmentFormatter(LineFormatterContext lineContext) {
		mLineContext = lineContext;
	}

	/**
	 * Acts only at line end, and only when the last non-trailing-spaces command is a TextCommand
	 * with trailing spaces. It moves those spaces into a new TrailingSpacesCommand added to the
	 * list and returns it, or returns null when nothing was split, including for an empty list.
	 */
	protected TrailingSpacesCommand handleTrailingSpaces(CommandList<AbstractLineContributionCommand> commands, boolean isLineEnd) {

		TrailingSpacesCommand trailingSpaces = null;

		int lastIndexInLine = getLastVisibleContentIndex(commands);

		if (isLineEnd && lastIndexInLine >= 0) {
			AbstractLineContributionCommand lastCommand = commands.get(lastIndexInLine);

			if (lastCommand.hasTrailingSpaces() && lastCommand instanceof TextCommand) {
				TextCommand affectedCommand = (TextCommand) lastCommand;
				// Length before popping, handed to the factory together with the popped spaces and
				// their source command.
				int originalLength = affectedCommand.getText().length();

				String spaces = affectedCommand.popTrailingSpaces();
				trailingSpaces = CommandFactory.createTrailingSpacesCommandFrom(spaces, affectedCommand, originalLength);
				commands.add(trailingSpaces);

				// If popping the spaces left the text command expired, it is removed so the
				// caller's loop no longer positions it.
				if (lastCommand.isExpired()) {
					commands.remove(lastCommand);
				}
			}
		}

		return trailingSpaces;
	}

	/**
	 * Subclasses compute only x; y comes from getYPosition plus the span element's vertical border
	 * padding, and getYPosition may also shrink the command's height.
	 */
	protected void setPositionPoint(AbstractLineContributionCommand command, int xPosition) {
		int yPosition = getYPosition(command);
		yPosition += command.getSpanContext().getElementHandler().getVerticalBorderPadding(false);
		command.setPosition(xPosition, yPosition);
	}

	private int getYPosition(AbstractLineContributionCommand command) {

		int yPosition;

		FontMetricsContainer commandMetrics = command.getSpanContext().getFontMetrics();
		// A zero difference between the line height and the command's own font line height selects
		// the metrics-correction branch; any other value selects baseline alignment.
		int lineHeightDelta = mLineContext.getLineHeight() - commandMetrics.getLineHeight();

		if (lineHeightDelta == 0) {
			// For the same height, the font's position correction becomes y and is taken off the
			// height, so a correction of 2 on height 18 gives y 2 and height 16.
			yPosition = commandMetrics.getPositionCorrection();
			if (yPosition != 0) {
				command.setSize(command.getWidth(), command.getHeight() - yPosition);
			}
		}
		else {
			FontMetricsContainer maxFontMetrics = mLineContext.getMaxFontMetrics();

			if (command.isCenterVertically()) {
				// For a different height, y is the baseline gap to the line's tallest font: max
				// baseline 20 and command baseline 14 give 6, or 3 when centred vertically
				// (integer division).
				yPosition = (maxFontMetrics.getBaseLine() - commandMetrics.getBaseLine()) / 2;
			}
			else {
				yPosition = maxFontMetrics.getBaseLine() - commandMetrics.getBaseLine();
			}
		}

		// Both branches are pushed down by the line's largest top margin.
		yPosition += mLineContext.getMaxTopMargin();

		return yPosition;
	}

	/**
	 * Returns the index of the last command, which has to be considered for this line, excluding
	 * trailing spaces. If no such command exists -1 will be returned.
	 *
	 * @return Index of last command considered in line
	 */
	protected int getLastVisibleContentIndex(CommandList<AbstractLineContributionCommand> commands) {
		int lastIndex = -1;

		// Get last command in command list, which is not a trailing spaces command
		for (int i = commands.size() - 1; i >= 0; i--) {
			AbstractLineContributionCommand command = commands.get(i);
			if (! (command instanceof TrailingSpacesCommand) ) {
				lastIndex = i;
				break;
			}
		}

		return lastIndex;
	}

	private boolean isLastSpanEqualTo(Span span, AbstractPartInstance<?> instance) {
		// Same span by equals and same part instance by identity; false before any span has been
		// recorded.
		return mLastSpanContext != null && span.equals(mLastSpanContext.getSpan()) && instance == mLastSpanContext.getCurrentInstance();
	}

	/**
	 * Returns 0 while the command belongs to the same span and instance as the previous one, so
	 * pieces of one span sit flush against each other.
	 */
	protected int getMBRPositionIncrement(SpanOffsetContext spanContext) {

		int positionIncrement = 0;

		Span span = spanContext.getSpan();

		if (! isLastSpanEqualTo(span, spanContext.getCurrentInstance())) {
			// Add left border, padding & margin
			positionIncrement += spanContext.getElementHandler().getMBPIn(Orientation.LEFT);

			// With no recorded span, as for the first command of a fresh instance, only the
			// current span's left edge is added.
			if (mLastSpanContext != null) {
				// Add right border, padding & margin of previously processed span
				positionIncrement += mLastSpanContext.getElementHandler().getMBPIn(Orientation.RIGHT);

				SpanStyle style = span.getStyle();

				Spacing spaceBefore = style.getSpaceBefore();
				int before = spaceBefore == null ? 0 : spaceBefore.getDistance().getMpt();

				int afterPrevious = (mSpaceAfterPrevious == null ? 0 : mSpaceAfterPrevious.getDistance().getMpt());

				// Keep out spacing evaluation if "before" and "after previous" are both single distances of value 0
				if (before != 0 || afterPrevious != 0) {
					SpacingResolution beforeResolution = Spacing.getResolution(spaceBefore);
					SpacingResolution afterPreviousResolution = Spacing.getResolution(mSpaceAfterPrevious);
					// SpacingProviderImpl combines the previous span's space-after with this
					// span's space-before according to their resolutions; a missing Spacing enters
					// as 0.
					positionIncrement += SpacingProviderImpl.resolveSpacingContract(afterPrevious, before, afterPreviousResolution, beforeResolution);
				}
			}
		}

		return positionIncrement;
	}

	/**
	 * Sets last span context and extract "space after" property from it
	 * @param lastSpanContext New span context
	 */
	protected void setLastSpanContext(SpanOffsetContext lastSpanContext) {
		mLastSpanContext = lastSpanContext;
		// Cached here so the next getMBRPositionIncrement call does not read the previous span's
		// style again.
		mSpaceAfterPrevious = lastSpanContext.getSpan().getStyle().getSpaceAfter();
	}
}
