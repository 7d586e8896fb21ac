/*
 * Builds the view for one span's part of a text line and places it using the command's own
 * position and size. During execution, a subclass hook creates the view, the span's style commands
 * run on this command, and then the command's geometry and word spacing are copied onto the view.
 * Only after that does the base class check whether deferred formatting is needed. A command
 * carrying an automatic hyperlink has its view created between factory last-span resets and given
 * the link, an optional underline and a colour. Such a command also merges only with a predecessor
 * that has the same link.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.format.command.context.ContentCommandContext;
import de.dorrevia.mtext.tonic.format.command.line.style.StyleCommandLoader;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.dimension.StyleDimensionHandler;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.line.helpers.HorizontalSpacingOperators;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.proptypes.BackgroundRect;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Objects;

public abstract class AbstractLineCommand<V extends ContentView, C extends ContentCommandContext<S>, S extends SpanOffsetContext>
		extends AbstractLineContributionCommand<C, S>
{
	/**
	 * Set by doCreateContentView during execute. It is null before execution, after remove, or
	 * when the subclass creates no view.
	 */
	protected V mCreatedView;
	protected int mSpanItemId;
	private String mAutomaticHyperlink;

	AbstractLineCommand(C contentContext, int spanItemId)
	{
		super(contentContext);

		mSpanItemId = spanItemId;
	}

	@Override
	public void execute(LineExecutionContext executionContext) throws CommandException
	{
		// When a subclass returns false, no view is created, but super.execute still runs, so the
		// deferred formatting request is still made.
		if (shouldBeExecuted())
		{
			LineFormatterContext lineContext = executionContext.getLineFormatterContext();

			createContentView(executionContext.getViewFactory(), lineContext);
			// Style commands receive this command and can reach the view through getCreatedView or
			// applyFont, so they must run after the view is created and before its dimensions are
			// written.
			StyleCommandLoader.executeStyleCommands(this, lineContext);
			setViewProperties();
		}
		super.execute(executionContext);
	}

	public String getAutomaticHyperlink()
	{
		return mAutomaticHyperlink;
	}

	public void setAutomaticHyperlink(String automaticHyperlink)
	{
		mAutomaticHyperlink = automaticHyperlink;
	}

	@Override
	public boolean passContentTo(AbstractLineContributionCommand previousCommand,
			boolean designerFormatting)
	{
		// Beyond the base merge rules, both commands must carry the same automatic hyperlink;
		// Objects.equals treats two null links as equal. A predecessor that is not an
		// AbstractLineCommand never takes the content.
		if (super.passContentTo(previousCommand, designerFormatting))
		{
			if (previousCommand instanceof AbstractLineCommand)
			{
				if (Objects.equals(mAutomaticHyperlink,
						((AbstractLineCommand)previousCommand).mAutomaticHyperlink))
				{
					return true;
				}
			}
		}
		return false;
	}

	protected final void createContentView(ViewFactory viewFactory, LineFormatterContext lineContext)
	{
		// For hyperlinked content the factory's last span is reset here and again after creation,
		// so this view is built with no last span carried in or out.
		if (mAutomaticHyperlink != null)
		{
			viewFactory.resetLastSpan();
		}

		mCreatedView = doCreateContentView(viewFactory, lineContext);

		if (mAutomaticHyperlink != null)
		{
			if (mCreatedView != null)
			{
				viewFactory.resetLastSpan();

				mCreatedView.setProperty(FormatterStyleProperties.HYPERLINK, mAutomaticHyperlink);

				// set explicit hyperlink specific font settings
				SpanStyle style = getSpanContext().getSpan().getStyle();

				// Underline is added to the span's existing font style while its size, family and
				// base size are kept. If the flag is null or false, the font is left untouched
				// here.
				if (Boolean.TRUE.equals(style.getHyperlinkUnderline()))
				{
					FontSize size = style.getFontSize();
					FontFamily family = style.getFontFamily();
					BaseFontSize baseSize = style.getBaseFontSize();
					FontStyleValue fontStyle = style.getFontStyle();
					fontStyle = fontStyle.set(FontStyle.UNDERLINED);

					ViewPropertiesHandler.setFont(mCreatedView,
							new Font(size, family, fontStyle, baseSize));
				}

				// The text colour is replaced only when the style defines a hyperlink colour.
				Color hyperlinkColor = style.getHyperlinkColor();
				if (hyperlinkColor != null)
				{
					mCreatedView.setProperty(TextFontProperties.TEXT_COLOR, hyperlinkColor);
				}
			}
		}
	}

	protected abstract V doCreateContentView(ViewFactory viewFactory,
			LineFormatterContext lineContext);

	protected void setViewProperties()
	{
		ViewPropertiesHandler.setDimensions(mCreatedView, getLeft(), getTop(), getWidth(),
				getHeight());

		// mWordSpacing is set only by setWordSpacing when the content has at least one space, and
		// only SpanView views receive it.
		if (mWordSpacing != null)
		{
			if (mCreatedView instanceof SpanView)
			{
				((SpanView)mCreatedView).setWordSpacing(mWordSpacing);
			}
		}
	}

	@Override
	public void updateBackgroundSize(boolean firstOnLine, boolean lastOnLine)
	{
		S spanContext = getContext().getSpanContext();

		// Without a background colour the view's background rectangle is left unchanged.
		if (spanContext.getSpan().getStyle().getBackgroundColor() != null)
		{
			Point bgSize;

			StyleDimensionHandler dimensions = spanContext.getElementHandler();
			// Left padding counts only for the first command on the line and right padding only
			// for the last, so a span split over several commands gets side padding at its outer
			// ends only. Top and bottom padding always apply.
			int l = firstOnLine ? dimensions.getPadding(Orientation.LEFT) : 0;
			int t = dimensions.getPadding(Orientation.TOP);
			int r = lastOnLine ? dimensions.getPadding(Orientation.RIGHT) : 0;
			int b = dimensions.getPadding(Orientation.BOTTOM);

			if (l != 0 || t != 0 || r != 0 || b != 0)
			{
				bgSize = Point.valueOf(getWidth() + l + r, getHeight() + t + b);
			}
			else
			{
				bgSize = null;
			}

			// A rectangle is set when any applicable padding is not 0.
			// For example, left padding 200 and no other padding gives pos (left-200, top) and
			// size (width+200, height). Right or bottom padding alone keeps pos at (left, top).
			if (bgSize != null)
			{
				mCreatedView.setBackgroundRect(new BackgroundRect(Point.valueOf(getLeft() - l, getTop() - t), bgSize));
			}
		}
	}

	protected void mergeWithOperators(HorizontalSpacingOperators operators)
	{
		// Merged operators change the overall block width, which computeWidth reads, so the width
		// is recomputed immediately.
		getContext().getSpacingOperators().mergeWithOperators(operators);
		updateSize();
	}

	public V getCreatedView()
	{
		return mCreatedView;
	}

	public void applyFont(Font font)
	{
		ViewPropertiesHandler.setFont(getCreatedView(), font);
	}

	@Override
	public void remove(LineExecutionContext executionContext, ViewFactory viewFactory)
	{
		// After the first removal the view is null, so repeated calls do nothing.
		if (mCreatedView != null)
		{
			viewFactory.remove(mCreatedView);
			mCreatedView = null;
		}
	}

	/**
	 * Returns whether this command creates its view when it is executed.
	 */
	protected boolean shouldBeExecuted()
	{
		return true;
	}

	public int getSpanItemId()
	{
		return mSpanItemId;
	}

	public void setSpanItemId(int spanItemId)
	{
		mSpanItemId = spanItemId;
	}
}
