package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.format.command.context.ContentCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.dimension.MutableDimensionContainer;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.helper.FormatterUtils;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.appender.CommandAllocationContext;
import de.dorrevia.mtext.tonic.format.line.appender.CompositionContainer;
import de.dorrevia.mtext.tonic.format.line.appender.LineCastingContainer;
import de.dorrevia.mtext.tonic.format.line.helpers.HorizontalSpacingOperators;
import de.dorrevia.mtext.tonic.format.line.loader.CommandCollection;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;

/**
 * Base class for line commands which contribute content of a span to a text line.
 * 
 * @param <C> Aggregated content.
 * @param <S> A span with offset.
 */
public abstract class AbstractLineContributionCommand<C extends ContentCommandContext<S>, S extends SpanOffsetContext>
		extends MutableDimensionContainer
		implements LineContributionCommand
{
	private C mContext;
	protected UnitValue mWordSpacing;
	protected boolean mPending;
	private boolean mExpired;

	/**
	 * Whether the content of this command was created by the formatter.
	 */
	private boolean mIsFormatterBasedContent;

	private CompositionContainer mCompositionId;

	protected AbstractLineContributionCommand(C contentContext)
	{
		mContext = contentContext;

		// These calls reach overridable methods before subclass constructors run. An override must
		// not depend on subclass fields, which are still at their defaults here.
		setPosition(0, 0);
		setSize(computeWidth(), computeHeight());
	}

	/**
	 * Evaluate if and how the command fits into the current line.
	 */
	@Override
	public void evaluateLineAllocation(LineCastingContainer lineCasting,
			boolean deferredFormatting, LineFormatterContext lineContext, String deferredFor)
	{
		if (fitsIntoLine(lineCasting.getAllocationContext()))
		{
			lineCasting.addLineCommandWithPostAllocation(this);
		}
		else
		{
			// Only content that still exceeds the line after processing and is being formatted
			// deferred is reported and added anyway. Otherwise this command is not added here.
			lineCasting.processExceedingContent(this);

			// the content still exceeds the line while formatting is deferred
			if (lineCasting.isLineWidthExceeded())
			{
				if (deferredFormatting)
				{
					// Report the oversized content
					Span span = lineContext.getSpan();
					String message = FormatterMessagesService.Instance.get()
							.lineContentTooBig(deferredFor);
					ElementException.globalHandler(new ElementException(span, message));

					// Add the command nevertheless
					lineCasting.addLineCommandWithPostAllocation(this);
				}
			}
		}
	}

	/**
	 * Returns a flag which determines if the content item is to be vertically centered in the line.
	 */
	public boolean isCenterVertically()
	{
		return false;
	}

	@Override
	public void execute(LineExecutionContext executionContext) throws CommandException
	{
		// The base execution only raises the deferral request; it creates no view.
		enableDeferredFormattingFlagIfNeeded(executionContext);
	}

	@Override
	public void linePreAllocation(CommandAllocationContext allocationContext)
	{
		updateSize();
	}

	@Override
	public boolean fitsIntoLine(CommandAllocationContext allocationContext)
	{
		linePreAllocation(allocationContext);

		LineFormatterContext lineContext = allocationContext.getLineContext();
		// Horizontal margin, border and padding are charged only for the first command of a span
		// instance on a line. After linePostAllocation registers the span, they count as 0.
		int occupiedSize = getWidth() + getRemainingHorizontalMBP(lineContext);

		// Content that is wider than the space left fails only if its width is positive. A
		// zero-width command still fits when the available space is zero or negative, e.g. -50.
		if (occupiedSize > lineContext.getAvailableSpaceHorizontal())
		{
			if (occupiedSize > 0)
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public void linePostAllocation(CommandAllocationContext allocationContext)
	{
		LineFormatterContext lineContext = allocationContext.getLineContext();
		// The span is registered before the x position advances, so later commands of the same
		// span skip its horizontal MBP.
		lineContext.lineSpanAllocation(getSpanContext());
		lineContext.increaseXPositionBy(getLineProgress());
		lineContext.registerLastCommand(this);
	}

	@Override
	public int getLineProgress()
	{
		return getWidth();
	}

	/**
	 * Returns width of the content plus all spacing properties of the managed content.
	 */
	public int getOverallBlockWidth()
	{
		return getContext().getSpacingOperators().getOverallBlockWidth();
	}

	/**
	 * Merges the spacing operators of this command into the given operators.
	 */
	void mergeSpacingOperators(HorizontalSpacingOperators operators)
	{
		HorizontalSpacingOperators indexItemOperators = getContext().getSpacingOperators();
		operators.mergeWithOperators(indexItemOperators);
	}

	/**
	 * Decides whether this command joins a composition or is added to the line candidates.
	 * 
	 * @return true if the command is to be added to the candidates
	 * @throws CommandException
	 */
	@Override
	public boolean involveCommandIntoCasting(LineCastingContainer lineCasting,
			LineCommand nextSibling) throws CommandException
	{
		boolean addCommandIntoCandidates = true;

		// A pending command joins a running composition, or starts one if it is a composition
		// member or not the last command. In either case it is kept out of the candidates.
		if (isPending())
		{
			if (lineCasting.hasComposition())
			{
				// We add this member to a composition that is already going on
				lineCasting.moveToCompoundCommand(this);
				addCommandIntoCandidates = false;
			}
			// Is this command a composition member or not the last command?
			else if (isCompositionMember() || !lineCasting.isLastCommand(this))
			{
				// Start a new composition
				lineCasting.createComposition();

				lineCasting.moveToCompoundCommand(this);
				addCommandIntoCandidates = false;
			}

			// The last pending command closes the composition, so none stays open past the command
			// list.
			if (lineCasting.isLastCommand(this))
			{
				lineCasting.finishCompoundCommand(null);
			}
		}
		else if (lineCasting.hasComposition())
		{
			// Finish the running composition; a sociable command finishes it as its member
			if (isSociable())
			{
				lineCasting.finishCompoundCommand(this);
				addCommandIntoCandidates = false;
			}
			else
			{
				lineCasting.finishCompoundCommand(null);

				// We insist on adding this line command
				addCommandIntoCandidates = true;
			}
		}
		return addCommandIntoCandidates;
	}

	public void lineMetricsUpdate(LineFormatterContext lineContext)
	{
		S spanContext = getSpanContext();
		lineContext.updateLineMetricsIfNeeded(spanContext.getFontMetrics(),
				spanContext.getElementHandler());
	}

	public void updateSize()
	{
		int sizeX = computeWidth();
		// Only the width is recomputed; the height keeps its stored value once a size is set.
		setSize(sizeX, getSizeY());
	}

	protected int computeWidth()
	{
		return mContext.getSpacingOperators().getOverallBlockWidth();
	}

	/**
	 * Extends the background rectangle. Does nothing by default.
	 */
	public void updateBackgroundSize(boolean firstOnLine, boolean lastOnLine)
	{
	}

	public int getSizeY()
	{
		int ySize;

		// Height is computed from font metrics only until a size has been stored.
		if (isSizeInitialized())
		{
			ySize = getHeight();
		}
		else
		{
			ySize = computeHeight();
		}

		return ySize;
	}

	protected int computeHeight()
	{
		return FormatterUtils.getLineHeight(mContext.getSpanContext().getFontMetrics());
	}

	public int getRemainingHorizontalMBP(LineFormatterContext lineContext)
	{
		if (lineContext.isLineSpanRegistered(getSpanContext().getSpan(),
				getSpanContext().getCurrentInstance()))
		{
			return 0;
		}
		else
		{
			return getSpanContext().getElementHandler().getMBPIn(Orientation.HORIZONTAL);
		}
	}

	/*
	 * Accessors
	 */
	public S getSpanContext()
	{
		return getSpanContext(this);
	}

	protected S getSpanContext(AbstractLineContributionCommand<C, S> command)
	{
		return command.getContext().getSpanContext();
	}

	public C getContext()
	{
		return mContext;
	}

	public int getSpacesCount()
	{
		return 0;
	}

	public boolean hasTrailingSpaces()
	{
		return false;
	}

	public boolean hasTrailingSpacesOnly()
	{
		return false;
	}

	public boolean hasMoreThanOneWord()
	{
		return false;
	}

	public boolean isHyphenable()
	{
		return false;
	}

	public boolean isSociable()
	{
		return false;
	}

	public boolean isMergeable()
	{
		return false;
	}

	public boolean isPending()
	{
		return mPending;
	}

	public boolean passContentTo(AbstractLineContributionCommand previousCommand,
			boolean designerFormatting)
	{
		// Merging never happens under designer formatting or with a null previous command. It also
		// requires both commands to be mergeable and to agree on whether the formatter created
		// their content.
		if (!designerFormatting)
		{
			if (previousCommand != null)
			{
				if (previousCommand.isMergeable())
				{
					if (isMergeable())
					{
						if (previousCommand.isFormatterBasedContent() == isFormatterBasedContent())
						{
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	public void setWordSpacing(double wordSpacingValue)
	{
		// Content without spaces ignores word spacing. The value is stored in MPT and widens each
		// space before the width is recomputed.
		if (getSpacesCount() > 0)
		{
			mWordSpacing = UnitValue.valueOf(wordSpacingValue, UnitValue.Unit.MPT);
			getContext().getSpacingOperators().setExtendedSpaceWidth(wordSpacingValue);
			updateSize();
		}
	}

	public LineFormatPosition getFormatPositions()
	{
		return getSpanContext().getFormatPosition();
	}

	public abstract void remove(LineExecutionContext executionContext, ViewFactory viewFactory);

	public boolean isExpired()
	{
		return mExpired;
	}

	public void setExpired()
	{
		mExpired = true;
	}

	public boolean isFormatterBasedContent()
	{
		return mIsFormatterBasedContent;
	}

	public void setIsFormatterBasedContent(boolean isFormatterBasedContent)
	{
		mIsFormatterBasedContent= isFormatterBasedContent;
	}

	/**
	 * Requests deferred formatting on the line command if this command needs it.
	 */
	private void enableDeferredFormattingFlagIfNeeded(LineExecutionContext executionContext)
	{
		if (isDeferredFormattingNeeded())
		{
			// The localized name is passed as the reason for deferral; evaluateLineAllocation
			// later receives it as deferredFor when reporting oversized content.
			executionContext.getLineCommand().setDeferredFormattingRequest(getLocalizedName());
		}
	}

	/**
	 * Returns a flag that gives a hint to Line Formatting function that actual
	 * size of command might be too big.
	 */
	protected boolean isDeferredFormattingNeeded()
	{
		return false;
	}

	/**
	 * Returns whether this command is part of a composition.
	 */
	public boolean isCompositionMember()
	{
		if (mCompositionId != null)
		{
			return true;
		}

		return false;
	}

	public CompositionContainer getCompositionContainer()
	{
		return mCompositionId;
	}

	public void setCompositionContainer(CompositionContainer compositionId)
	{
		mCompositionId = compositionId;
	}

	@Override
	public void register(CommandCollection target)
	{
		target.add(this);
	}
}
