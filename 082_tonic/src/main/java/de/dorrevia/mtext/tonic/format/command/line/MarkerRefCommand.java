/*
 * Line command for a marker reference whose text is replaced after later formatting. It starts out
 * showing the span's current word. On a normal execute, it gets a scope instance id, registers
 * with the markers manager and the line view's cleanup context, and remembers its line command.
 * Later, updateStringValue swaps the text and records the length change, flushMarkerText writes
 * the text into the created view, and includeMarkerCommands hands resolved marker commands to the
 * line command.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.format.command.context.WordCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.line.loader.SpanWordContext;
import de.dorrevia.mtext.tonic.format.marker.RetrieveCommandsStrategy;
import de.dorrevia.mtext.tonic.format.marker.ScopeInstanceId;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewCleanup;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;

import java.util.List;

public class MarkerRefCommand extends AbstractLineCommand<SpanView, WordCommandContext, SpanWordContext>implements DeferredFormattingCommand
{
	private final AbstractMarkerRef mMarker;

	private final RetrieveCommandsStrategy mCommandsStrategy;

	private ScopeInstanceId mScopeInstanceId;

	/**
	 * Length of the new text minus the old text, set by each updateStringValue call.
	 */
	private int mDeferredFormattingOffsetDifference = 0;

	/**
	 * Initially the span context's current word, which is shown until a value is resolved.
	 */
	private String mText;

	/**
	 * Null until a non-deferred execute runs; getLineContext and includeMarkerCommands depend on
	 * it.
	 */
	private LineCompoundCommand mLineCommand;

	MarkerRefCommand(final WordCommandContext contentContext, final AbstractMarkerRef marker, final RetrieveCommandsStrategy commandsStrategy)
	{
		super(contentContext, marker.getSpanItemId());
		mText = contentContext.getSpanContext().getWord();
		mMarker = marker;
		mCommandsStrategy = commandsStrategy;
	}

	@Override
	public void execute(final LineExecutionContext execContext) throws CommandException
	{
		super.execute(execContext);
		// During a deferred reformat, the scope id, registrations and line command from the first
		// execution are kept, so the reference is not registered a second time.
		if (!execContext.isDefferedReformat())
		{
			final MarkerScope scope = mMarker.getScope();
			mScopeInstanceId = execContext.getScopeAware().createScopeInstanceId(scope);

			try
			{
				execContext.getMarkersManager().registerMarkerRef(this);
				final ViewCleanup.LineViewCleanup cleanupContext = (ViewCleanup.LineViewCleanup)execContext.getLineFormatterContext().getLineView().needCleanupContext();
				cleanupContext.registerMarkerRef(this);
			}
			catch (final FormatterException e)
			{
				throw new CommandException(this, e.getMessage(), e);
			}

			mLineCommand = execContext.getLineCommand();
		}
	}

	public LineFormatterContext getLineContext()
	{
		return mLineCommand != null ? mLineCommand.getLineContext() : null;
	}

	@Override
	protected SpanView doCreateContentView(final ViewFactory viewFactory, final LineFormatterContext lineContext)
	{
		final LineView lineView = lineContext.getLineView();
		// Marks the line view's parent as toxic in the same way as MarkerCommand.execute.
		ViewPropertiesHandler.setToxic(lineView.getParent());

		return viewFactory.appendSpan(lineView, this.getSpanContext(), this.isFormatterBasedContent(), mText, this.getSpanItemId());
	}

	@Override
	protected boolean isDeferredFormattingNeeded()
	{
		return true;
	}

	@Override
	public String toString()
	{
		return "MarkerRefCommand [mMarker=" + mMarker + ", mText=" + mText + "]";
	}

	public String getText()
	{
		return mText;
	}

	public AbstractMarkerRef getMarker()
	{
		return mMarker;
	}

	public ScopeInstanceId getScopeInstanceId()
	{
		return mScopeInstanceId;
	}

	/**
	 * The new value is passed to the marker as given, before the null substitution. A null value
	 * is displayed as the placeholder, or as an empty string if there is no placeholder. The
	 * offset difference is new length minus old length, e.g. "XX" to "Chapter" gives 5.
	 */
	public void updateStringValue(String newValue)
	{
		mMarker.updateStringValue(newValue, this.getSpanContext().getCurrentInstance());
		if (newValue == null)
		{
			newValue = mMarker.getPlaceholder() != null ? mMarker.getPlaceholder() : "";
		}

		mDeferredFormattingOffsetDifference = newValue.length() - mText.length();
		mText = newValue;
		// Spacing is recomputed from the new text with the span's font metrics before the size
		// update.
		this.getContext().getSpacingOperators().resetSpacingValueBasedOn(mText, this.getSpanContext().getFontMetrics());
		// let's trigger a size update
		this.updateSize();
	}

	/**
	 * Requires the content view to have been created.
	 */
	public void flushMarkerText()
	{
		this.getCreatedView().setValue(mText);
	}

	@Override
	public int getSpacesCount()
	{
		return Utils.countCharOccurrenceInString(' ', mText);
	}

	public void setUnresolved()
	{
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public void includeMarkerCommands(final List<AbstractLineContributionCommand> commands)
	{
		// The commands are passed on only when the list is non-empty and a line command was
		// recorded, after which this reference is marked expired; otherwise setUnresolved is
		// called.
		if (Utils.isNotEmpty(commands) && mLineCommand != null)
		{
			mLineCommand.includeMarkerCommands(this, commands);
			this.setExpired();
		}
		else
		{
			this.setUnresolved();
		}
	}

	public RetrieveCommandsStrategy getCommandsStrategy()
	{
		return mCommandsStrategy;
	}

	@Override
	public String getLogInfo()
	{
		return "Marker reference " + mMarker.getName();
	}

	@Override
	public String getLocalizedName()
	{
		return FormatterMessagesService.Instance.get().lineElementMarkerRef(mMarker.getName(), this.getText());
	}

	@Override
	public int getDeferredFormattingOffsetDifference()
	{
		return mDeferredFormattingOffsetDifference;
	}

	@Override
	public SpanWordContext getSpanContext()
	{
		return super.getSpanContext();
	}
}
