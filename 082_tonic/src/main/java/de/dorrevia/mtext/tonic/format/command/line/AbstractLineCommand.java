/*
 * Base for line contribution commands that produce a content view. Executing creates the view
 * through the subclass hook, runs the style commands on it and then copies position, size and word
 * spacing into it. The base execute step then handles deferred formatting. An optional automatic
 * hyperlink marks the view, can underline and recolour it, and stops content merging with commands
 * linked elsewhere. The created view can later get a padded background rect and be removed from
 * the view factory.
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

public abstract class AbstractLineCommand<V extends ContentView, C extends ContentCommandContext<S>, S extends SpanOffsetContext> extends AbstractLineContributionCommand<C, S>
{

    /**
     * Null until execute creates it, after remove, and when doCreateContentView returns null.
     */
    protected V mCreatedView;
    protected int mSpanItemId;
    /**
     * Null means no automatic link; Objects.equals in passContentTo treats two nulls as the same
     * link.
     */
    private String mAutomaticHyperlink;

    AbstractLineCommand(C contentContext, int spanItemId)
    {
        super(contentContext);
        mSpanItemId = spanItemId;
    }

    public void execute(LineExecutionContext executionContext) throws CommandException
    {
        // The view must exist before style commands and view properties, which write to it;
        // super.execute runs even when this step is skipped.
        if (shouldBeExecuted())
        {
            LineFormatterContext lineContext = executionContext.getLineFormatterContext();
            createContentView(executionContext.getViewFactory(), lineContext);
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
    public boolean passContentTo(AbstractLineContributionCommand previousCommand, boolean designerFormatting)
    {
        // Adds to the base checks that the previous command is also a line command carrying an
        // equal hyperlink, so linked and unlinked text stay in separate commands.
        return super.passContentTo(previousCommand, designerFormatting) && (previousCommand instanceof AbstractLineCommand) && Objects.equals(mAutomaticHyperlink, ((AbstractLineCommand)previousCommand).mAutomaticHyperlink);
    }

    protected final void createContentView(ViewFactory viewFactory, LineFormatterContext lineContext)
    {
        // resetLastSpan is called before and after a hyperlinked view is made, bracketing it in
        // the factory's last-span state; the second call is skipped when no view came back.
        if (mAutomaticHyperlink != null)
        {
            viewFactory.resetLastSpan();
        }
        mCreatedView = doCreateContentView(viewFactory, lineContext);
        if (mAutomaticHyperlink != null && mCreatedView != null)
        {
            viewFactory.resetLastSpan();
            mCreatedView.setProperty(FormatterStyleProperties.HYPERLINK, mAutomaticHyperlink);
            SpanStyle style = getSpanContext().getSpan().getStyle();
            // Underlining needs the flag to be exactly TRUE, so a null flag means no underline;
            // the font is rebuilt from the span style with UNDERLINED added to its font style.
            if (Boolean.TRUE.equals(style.getHyperlinkUnderline()))
            {
                FontSize size = style.getFontSize();
                FontFamily family = style.getFontFamily();
                BaseFontSize baseSize = style.getBaseFontSize();
                FontStyleValue fontStyle = style.getFontStyle();
                fontStyle = fontStyle.set(FontStyle.UNDERLINED);
                ViewPropertiesHandler.setFont(mCreatedView, new Font(size, family, fontStyle, baseSize));
            }
            // Without a hyperlink colour no text colour is set here.
            Color hyperlinkColor = style.getHyperlinkColor();
            if (hyperlinkColor != null)
            {
                mCreatedView.setProperty(TextFontProperties.TEXT_COLOR, hyperlinkColor);
            }
        }
    }

    protected abstract V doCreateContentView(ViewFactory viewFactory, LineFormatterContext lineContext);

    protected void setViewProperties()
    {
        // Word spacing is set only when setWordSpacing found spaces, and only on SpanView
        // instances; other views get position and size alone.
        ViewPropertiesHandler.setDimensions(mCreatedView, getLeft(), getTop(), getWidth(), getHeight());
        if (mWordSpacing != null)
        {
            if (mCreatedView instanceof SpanView)
            {
                ((SpanView)mCreatedView).setWordSpacing(mWordSpacing);
            }
        }
    }

    /**
     * Left padding counts only for the first command on a line and right padding only for the
     * last; top and bottom always count. For example, padding 5/2/5/2 on a first command at
     * (100,50) with size 40x12 gives a rect at (95,48) of size 45x16. No rect is set unless some
     * padding applies; with only right or bottom padding the rect starts at (left, top).
     */
    public void updateBackgroundSize(boolean firstOnLine, boolean lastOnLine)
    {
        S spanContext = getContext().getSpanContext();
        // Only a span with a background colour affects the rect.
        if (spanContext.getSpan().getStyle().getBackgroundColor() != null)
        {
            StyleDimensionHandler dimensions = spanContext.getElementHandler();
            int l = firstOnLine ? dimensions.getPadding(Orientation.LEFT) : 0;
            int t = dimensions.getPadding(Orientation.TOP);
            int r = lastOnLine ? dimensions.getPadding(Orientation.RIGHT) : 0;
            int b = dimensions.getPadding(Orientation.BOTTOM);
            Point bgSize = null;
            if (l != 0 || t != 0 || r != 0 || b != 0)
            {
                bgSize = Point.valueOf(getWidth() + l + r, getHeight() + t + b);
            }
            if (bgSize != null)
            {
                mCreatedView.setBackgroundRect(new BackgroundRect(Point.valueOf(getLeft() - l, getTop() - t), bgSize));
            }
        }
    }

    protected void mergeWithOperators(HorizontalSpacingOperators operators)
    {
        // Merges the given operators into this command's own ones, the reverse of
        // mergeSpacingOperators, then recomputes the width because the width is read from these
        // operators.
        getContext().getSpacingOperators().mergeWithOperators(operators);
        updateSize();
    }

    public V getCreatedView()
    {
        return mCreatedView;
    }

    public void applyFont(Font font)
    {
        // Acts on the view created by execute.
        ViewPropertiesHandler.setFont(getCreatedView(), font);
    }

    @Override
    public void remove(LineExecutionContext executionContext, ViewFactory viewFactory)
    {
        // Calling remove again does nothing because the reference is cleared.
        if (mCreatedView != null)
        {
            viewFactory.remove(mCreatedView);
            mCreatedView = null;
        }
    }


    // ---  methods to override

    protected boolean shouldBeExecuted()
    {
        // Subclasses return false to skip view creation; the base execute step still runs.
        return true;
    }

    // ---  memento props

    public int getSpanItemId()
    {
        return mSpanItemId;
    }

    public void setSpanItemId(int spanItemId)
    {
        mSpanItemId = spanItemId;
    }

}
