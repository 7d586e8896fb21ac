/*
 * Holds the changing state of laying out a single line: horizontal position, line-height maxima,
 * the line's command collection, tab, numbering and inline-note flags, and the spans already
 * placed. Callers move the raw x position forward and register each span with lineSpanAllocation,
 * which adds that span's horizontal margin, border and padding, plus the contracted spacing to the
 * previous span, to a running sum. getCurrentXPosition and getAvailableSpaceHorizontal always
 * include that sum. Metric updates only ever raise stored maxima. popLineCommands hands the
 * gathered commands onward and empties the collection.
 */
package de.dorrevia.mtext.tonic.format.configuration;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SpanWrapProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpacingResolution;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpanWrap;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.LevelDefinition;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.LineHorizontalOverflowInfo;
import de.dorrevia.mtext.tonic.format.PartialFormatterLine;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineContributionCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.LineCommand;
import de.dorrevia.mtext.tonic.format.command.line.TabCommand;
import de.dorrevia.mtext.tonic.format.command.line.UnwrappedSpanCompoundCommand;
import de.dorrevia.mtext.tonic.format.dimension.SpacingProviderImpl;
import de.dorrevia.mtext.tonic.format.dimension.StyleDimensionHandler;
import de.dorrevia.mtext.tonic.format.line.TabsHandler;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Context for formatting a line.
 */
public class LineFormatterContext implements Context
{
    public static final int DEFAULT_SPANVIEW_HEIGHT = 14172;

    /**
     * Fixed for the life of the context; all available-space figures are measured against it.
     */
    private final int                         mLineWidth;
    private final LineView                   mLineView;
    private final FontMetricsManager          mFontManager;
    private final FormatterConfigurationFacade mFormatterCfg;
    /**
     * Receives the line's commands; popLineCommands empties it in place rather than swapping in a
     * new collection.
     */
    private CommandList.LineCommandCollection  mCurrentLineCommands;
    private TabsHandler                       mTabsHandler;
    private TabCommand                        mCurrentTab;
    /**
     * Starts at 0 and only grows, through updateLineHeightIfNeeded.
     */
    private int                               mLineHeight;
    /**
     * Null until the first updateLineMetricsIfNeeded call, then the metrics with the largest line
     * height seen.
     */
    private FontMetricsContainer                 mMaxFontMetrics;
    /**
     * Raw position that excludes the span MBR sum; getCurrentXPosition adds that sum back.
     */
    private int                               mLineXPosition;
    private int                               mFirstLineIndentation;
    /**
     * Starts at 0, so negative top margins never replace it.
     */
    private int                               mMaxTopMargin;
    private char                              mLastChar = ' '; 

    /**
     * sum of the horizontal margin, border and padding of all spans assigned to this line according to the specifications<br/>
     */
    private int                               mLineSpansHorizontalMBRSum;

    private boolean                           mIsFirstLine;
    private boolean                           mIsFollowedByNextLine;
    private boolean                           mIsParBreakRequested;

    private Span                              mSpan;
    /**
     * Together with mIsNumberingProcessed, decides whether numbering still has to be emitted for
     * this line.
     */
    private Level                             mNumberingLevel;
    private boolean                           mIsNumberingProcessed;
    /**
     * Duplicates are prevented by value equality on the span/instance pair; contains is a linear
     * scan.
     */
    private final List<SpanWithInstance>      mLineSpans;
    private String                            mNoteId;
    private boolean                           mIsInlineNoteProcessed;
    private PartialFormatterLine.LineBoundaryHandler mBoundaryHandler;

    // Space after previous Span to apply contracts between space after and before of the next Span
    private Spacing                           mSpaceAfterPrevious;

    /**
     * Supplies the paragraph-level wrap and overflow settings read by shouldTruncateLine.
     */
    private LineHorizontalOverflowInfo        mlineHorizontalOverflowInfo;
    /**
     * Keeps the largest increment reported for the line; starts at 0.
     */
    private int mAboveLabelContentSizeIncrement;

    /**
     * Pairs a span with the part instance it was laid out for, so the same span in two instances
     * counts as two entries.
     */
    private static class SpanWithInstance
    {
        private final Span               mSpan;

        private final AbstractPartInstance<?> mInstance;

        SpanWithInstance( Span span, AbstractPartInstance<?> instance )
        {
            mSpan = span;
            mInstance = instance;
        }

        /**
         * Hashes the same two fields that equals compares, keeping both consistent.
         */
        @Override
        public int hashCode()
        {
            return Objects.hash( mInstance, mSpan );
        }

        @Override
        public boolean equals( Object obj )
        {
            if ( this == obj )
            {
                return true;
            }
            if ( ( obj instanceof SpanWithInstance ) == false )
            {
                return false;
            }

            SpanWithInstance other = (SpanWithInstance) obj;
            if ( Objects.equals( mInstance, other.mInstance ) && Objects.equals( mSpan, other.mSpan ) )
            {
                return true;
            }

            return false;
        }
    }

    /**
     * Every numeric field starts at zero and every flag false; the command collection and the span
     * list start empty.
     */
    public LineFormatterContext( int lineWidth, LineView simpleLineView, FormatterConfigurationFacade formatterCfg,
        FontMetricsManager fontManager, LineHorizontalOverflowInfo lineHorizontalOverflowInfo )
    {
        mLineWidth = lineWidth;
        mLineView = simpleLineView;
        mFontManager = fontManager;
        mFormatterCfg = formatterCfg;
        setCurrentLineCommands( new CommandList.LineCommandCollection() );
        mLineSpans = new ArrayList<LineFormatterContext.SpanWithInstance>();
        this.mlineHorizontalOverflowInfo = lineHorizontalOverflowInfo;
    }

    /**
     * For example, a raw position of 1000 with an MBR sum of 300 gives 1300.
     */
    public int getCurrentXPosition()
    {
        return mLineXPosition + getLineSpansHorizontalMBRSum();
    }

    public void setCurrentXPosition( int position )
    {
        mLineXPosition = position;
    }

    public void increaseXPositionBy( int positionIncrement )
    {
        mLineXPosition += positionIncrement;
    }

    public int getLineWidth()
    {
        return mLineWidth;
    }

    /**
     * With a 10000 line width and position 1300 this is 8700; it goes negative once content
     * overruns the line.
     */
    public int getAvailableSpaceHorizontal()
    {
        return getLineWidth() - getCurrentXPosition();
    }

    public LineView getLineView()
    {
        return mLineView;
    }

    public Span getSpan()
    {
        return mSpan;
    }

    public void setSpan( Span span )
    {
        mSpan = span;
    }

    public boolean isFollowedByNextLine()
    {
        return mIsFollowedByNextLine;
    }

    public void setFollowedByNextLine( boolean isFollowedByNextLine )
    {
        mIsFollowedByNextLine = isFollowedByNextLine;
    }

    public boolean isFirstLine()
    {
        return mIsFirstLine;
    }

    public void setFirstLine( boolean isFirstLine )
    {
        this.mIsFirstLine = isFirstLine;
    }

    public Level getNumberingLevel()
    {
        return mNumberingLevel;
    }

    /**
     * Null-safe: no level gives no definition.
     */
    public LevelDefinition getNumberingLevelDefinition()
    {
        return mNumberingLevel == null ? null : mNumberingLevel.getDefinition();
    }

    public void setNumberingLevel( Level numberingLevel )
    {
        this.mNumberingLevel = numberingLevel;
    }

    /**
     * True only while a level is set and numbering has not yet been marked processed.
     */
    public boolean isNumberingProcessingDesired()
    {
        if ( mNumberingLevel != null && !mIsNumberingProcessed )
        {
            return true;
        }

        return false;
    }

    public void setIsNumberingProcessed( boolean isNumberingProcessed )
    {
        this.mIsNumberingProcessed = isNumberingProcessed;
    }

    public FormatterConfigurationFacade getFormatterConfiguration()
    {
        return mFormatterCfg;
    }

    public int getLineHeight()
    {
        return mLineHeight;
    }

    /**
     * 
     * @param fontMetrics
     * @param elementHandler
     *            the {@link StyleDimensionHandler} which encapsulates
     *            information about the style of the current span
     */
    public void updateLineMetricsIfNeeded( FontMetricsContainer fontMetrics, StyleDimensionHandler elementHandler )
    {
        // The first metrics are taken as they come; later ones replace them only on a strictly
        // larger line height, so on a tie the earlier metrics stay.
        if ( mMaxFontMetrics == null )
        {
            mMaxFontMetrics = fontMetrics;
        }
        else
        {
            if ( mMaxFontMetrics.getLineHeight() < fontMetrics.getLineHeight() )
            {
                mMaxFontMetrics = fontMetrics;
            }
        }

        // For example, a font line height of 240 plus 60 of vertical margin, border and padding
        // offers 300 as the candidate line height.
        int verticalMBR = elementHandler.getMBPIn( Orientation.VERTICAL );
        updateLineHeightIfNeeded( fontMetrics.getLineHeight() + verticalMBR );

        // The top margin is tracked separately as a maximum over all spans on the line.
        int topMargin = elementHandler.getMargin( Orientation.TOP );
        if ( topMargin > mMaxTopMargin )
        {
            mMaxTopMargin = topMargin;
        }
    }

    public int getMaxTopMargin()
    {
        return mMaxTopMargin;
    }

    /**
     * Only raises the height; a smaller value is ignored.
     */
    public void updateLineHeightIfNeeded( int lineHeight )
    {
        if ( lineHeight > mLineHeight )
        {
            mLineHeight = lineHeight;
        }
    }

    public FontMetricsContainer getMaxFontMetrics()
    {
        return mMaxFontMetrics;
    }

    public CommandList.LineCommandCollection getCurrentLineCommands()
    {
        return mCurrentLineCommands;
    }

    public void setCurrentLineCommands( CommandList.LineCommandCollection currentLineCommands )
    {
        this.mCurrentLineCommands = currentLineCommands;
    }

    public TabsHandler getTabsHandler()
    {
        return mTabsHandler;
    }

    public void setTabsHandler( TabsHandler tabsHandler )
    {
        this.mTabsHandler = tabsHandler;
    }

    public TabCommand getCurrentTab()
    {
        return mCurrentTab;
    }

    public void setCurrentTab( TabCommand currentTab )
    {
        this.mCurrentTab = currentTab;
    }

    public FontMetricsManager getFontManager()
    {
        return mFontManager;
    }

    public int getFirstLineIndentation()
    {
        return mFirstLineIndentation;
    }

    public void setFirstLineIndentation( int firstLineIndentation )
    {
        this.mFirstLineIndentation = firstLineIndentation;
    }

    public int getLineSpansHorizontalMBRSum()
    {
        return mLineSpansHorizontalMBRSum;
    }

    public void addLineSpansHorizontalMBRSum( int spanHorizontalMBRSum )
    {
        this.mLineSpansHorizontalMBRSum += spanHorizontalMBRSum;
    }

    /**
     * Allocates the specified line to the span of the specified span context. This method takes space around the span
     * contents specified by the span style and contract resolution into account.
     * 
     * @param spanContext
     *            the span context to allocate
     */
    public void lineSpanAllocation( SpanOffsetContext spanContext )
    {
        Span span = spanContext.getSpan();
        SpanWithInstance spanWithInstance = new SpanWithInstance( span, spanContext.getCurrentInstance() );
        // The instance path stays pushed for the whole allocation and is popped in finally, so the
        // registry stack stays balanced even if a lookup throws.
        ContextRegistry.getInstance().push( PartInstancePath.class,
            new PartInstancePath( spanContext.getCurrentInstance() ) );
        try
        {
            // do not duplicate entry if there's already one for the same span and same instance
            if ( !mLineSpans.contains( spanWithInstance ) )
            {
                // The first span on the line gets no inter-span spacing; only later spans contract
                // with the one before them.
                boolean first = mLineSpans.isEmpty();
                mLineSpans.add( spanWithInstance );

                int horizontalMBR = spanContext.getElementHandler().getMBPIn( Orientation.HORIZONTAL );
                SpanStyle style = span.getStyle();
                if (!first)
                {
                    // space between spans should be determined by the contract
                    // between the spaceBefore of the current and the spaceAfter
                    // of
                    // the previous element
                    Spacing spaceBefore = style.getSpaceBefore();
                    // A missing spacing counts as 0 millipoints.
                    int before = spaceBefore == null ? 0 : spaceBefore.getDistance().getMpt();
                    int afterPrevious = mSpaceAfterPrevious == null ? 0 : mSpaceAfterPrevious.getDistance().getMpt();
                    // When both distances are zero the contract is skipped and the span adds only
                    // its own margin, border and padding.
                    if (before != 0 || afterPrevious != 0)
                    {
                        SpacingResolution beforeResolution = Spacing.getResolution( spaceBefore );
                        SpacingResolution afterPreviousResolution = Spacing.getResolution( mSpaceAfterPrevious );

                        // The contracted gap between the previous span's space-after and this
                        // span's space-before is charged to this span's horizontal sum.
                        int add1 = SpacingProviderImpl.resolveSpacingContract( afterPrevious, before,
                            afterPreviousResolution, beforeResolution );
                        horizontalMBR += add1;
                    }
                }
                // Remembered even for the first span, so the next span contracts against it; a
                // duplicate registration never changes it.
                mSpaceAfterPrevious = style.getSpaceAfter();
                addLineSpansHorizontalMBRSum( horizontalMBR );
            }
        }
        finally
        {
            ContextRegistry.getInstance().pop( PartInstancePath.class );
        }
    }

    /**
     * Uses the same span-and-instance equality as lineSpanAllocation.
     */
    public boolean isLineSpanRegistered( Span span, AbstractPartInstance<?> instance )
    {
        return mLineSpans.contains( new SpanWithInstance( span, instance ) );
    }

    /**
     * Exports the line commands to a new {@link CommandList} instance.<br/>
     * Note that this method resets the line command list of this context.
     */
    public CommandList<LineCommand> popLineCommands()
    {
        // The export is built before clear runs, and the same collection object stays in use
        // afterwards.
        CommandList<LineCommand> exportedCommands = new CommandList<LineCommand>( mCurrentLineCommands );
        mCurrentLineCommands.clear();
        return exportedCommands;
    }

    public String getNoteId()
    {
        return mNoteId;
    }

    public void setNoteId( String noteId )
    {
        this.mNoteId = noteId;
    }

    public boolean isNoteInlineProcessingDesired()
    {
        // True only while a note id is set and it has not been marked processed; no method here
        // clears that mark again.
        if ( mNoteId != null && !mIsInlineNoteProcessed )
        {
            return true;
        }

        return false;
    }

    public void setInlineNoteProcessed()
    {
        this.mIsInlineNoteProcessed = true;
    }

    public boolean isParBreakRequested()
    {
        return mIsParBreakRequested;
    }

    public void setIsParBreakRequested( boolean isParBreakRequested )
    {
        this.mIsParBreakRequested = isParBreakRequested;
    }

    public void registerLastCommand( AbstractLineContributionCommand lastCommand )
    {
        // With no current tab this does nothing; otherwise the command is attached as a successor
        // of that tab.
        if ( mCurrentTab != null )
        {
            mCurrentTab.addSuccessor( lastCommand );
        }
    }

    public PartialFormatterLine.LineBoundaryHandler getBoundaryHandler()
    {
        return mBoundaryHandler;
    }

    public void setBoundaryHandler( PartialFormatterLine.LineBoundaryHandler boundaryHandler )
    {
        this.mBoundaryHandler = boundaryHandler;
    }

    public char getLastChar()
    {
        return mLastChar;
    }

    public void setLastChar( char lastChar )
    {
        this.mLastChar = lastChar;
    }

    /**
     * Needs mSpan to be set. Wrapping wins: when the paragraph wraps and the span's wrap property
     * also wraps, nothing is truncated. Otherwise the line is truncated only when the overflow
     * mode is TRUNCATE.
     */
    private boolean shouldTruncateLine()
    {
        boolean wrapped = mlineHorizontalOverflowInfo.isParagraphWrapped()
            && SpanWrap.isWrapped( getSpan().getStyle().getProperty( SpanWrapProperties.WRAP ) );
        if ( wrapped )
        {
            return false;
        }

        if ( mlineHorizontalOverflowInfo.getHorizontalOverflow() == HorizontalOverflow.TRUNCATE )
        {
            return true;
        }

        return false;
    }

    public boolean shouldTruncateLine( AbstractLineContributionCommand command )
    {
        // An unwrapped compound command is checked against the full line width, not the remaining
        // space. For example, a width of 5000 on a 6000 line is never truncated, while 7000 falls
        // through to the overflow rules.
        if ( command instanceof UnwrappedSpanCompoundCommand )
        {
            // if unwrappedSpanCommand should be truncated but still fits in the line, we don't truncate it
            if ( command.getWidth() <= this.getLineWidth() )
            {
                return false;
            }
            else
            {
                return shouldTruncateLine();
            }
        }

        return shouldTruncateLine();
    }

    public LineHorizontalOverflowInfo getLineHorizontalOverflowInfo()
    {
        return mlineHorizontalOverflowInfo;
    }

    /**
     * Keeps only the largest increment reported for the line.
     */
    public void updateInlineFieldAboveLabelIncrementIfNeeded( int aboveLabelContentSizeIncrement )
    {
        if ( aboveLabelContentSizeIncrement > mAboveLabelContentSizeIncrement )
        {
            mAboveLabelContentSizeIncrement = aboveLabelContentSizeIncrement;
        }
    }

    public int getAboveLabelContentSizeIncrement()
    {
        return mAboveLabelContentSizeIncrement;
    }
}
