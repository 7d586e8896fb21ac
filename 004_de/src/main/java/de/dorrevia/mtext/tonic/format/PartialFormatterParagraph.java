/*
 * Formats one paragraph element into a paragraph view, line by line. Each span visit creates a
 * line formatter, and formatSpan loops: it finishes a line, checks for a page break, then opens
 * the next line and carries any pending commands over, until the span is consumed. When a break is
 * needed, checkPageBreak either schedules a reformat of the whole paragraph or removes the current
 * line and schedules one reformat action per recorded line position. At paragraph end it resolves
 * bidi text direction, formats borders and reports content size and reformat data to the parent
 * before popping itself. These steps share the line count, the last format position, the current
 * line context, the rebreak info and the text direction, which starts as AUTO and is resolved
 * during bidi handling.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.bidi.BidiException;
import de.dorrevia.mtext.tonic.dom.GeneratedMarkerResolver;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.NextCaseCorrection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfo;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfoParagraph;
import de.dorrevia.mtext.tonic.format.action.alternative.RequestedAlternativesExecutor;
import de.dorrevia.mtext.tonic.format.action.reformat.ParagraphReformat;
import de.dorrevia.mtext.tonic.format.bidi.BidiResolver;
import de.dorrevia.mtext.tonic.format.border.BoundaryCommand;
import de.dorrevia.mtext.tonic.format.border.FormattableBoundariesRegister;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineContributionCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.LineCommand;
import de.dorrevia.mtext.tonic.format.command.line.MarkerCommand;
import de.dorrevia.mtext.tonic.format.command.line.ParEndSymbolCommand;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.TabsHandler;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainerProvider;
import de.dorrevia.mtext.tonic.format.line.helpers.FormatterResult;
import de.dorrevia.mtext.tonic.format.line.helpers.ReformatPositions;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.format.line.loader.state.LoadingState;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.Direction;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.proptypes.Point;
import de.dorrevia.mtext.tonic.view.symbols.Symbol;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * Handles formatting of a single {@link Par} element.
 * 
 */
public class PartialFormatterParagraph
        extends AbstractOrphanWidowPartialFormatter<Par, ParView, AbstractContentElementPartialFormatter<?, ?, ?>> {
    /**
     * Serves both as this formatter's name and as the map key under which
     * getDefaultRebreakProperties stores the BREAK_BEFORE override.
     */
    private static final String NAME = "PFParagraph";

    /*
     * Maximum number of encounters with equal pending commands in the redo before an exception is thrown to avoid an
     * endless loop.
     */
    private static final int FORMATTING_LOOPS_THRESHOLD = 10;

    /**
     * Built from the orphan and widow counts. It receives one addLine call per formatted line and
     * is handed to the parent together with the content size increment.
     */
    private final AlternativeBreakInfoParagraph mRebreakInfo;

    /**
     * Reformat data for this paragraph. It is given each line's first position and is passed to
     * the parent in finishParFormatter and in breakContainer.
     */
    private final ParagraphReformat mParReformatting;

    private final LineSpacing mLineSpacing;

    /**
     * Set from outside through setNumberingLevel. When null, numbering adds nothing to the indents
     * computed in createLineFormatter.
     */
    private Level mNumberingLevel;

    /**
     * Replaced after every continueSpanFormatting call. The par end symbol and generated marker
     * commands read it without a null check.
     */
    private LineFormatPosition mLastFormatPosition;

    /**
     * Read from the "NoteId" user data entry. A non-null value is the only switch that makes the
     * note indents take part in line layout.
     */
    private String mNoteId;

    private UnitValue mNoteFirstIndent;

    private UnitValue mNoteLeftIndent;

    /**
     * Raised by lineFinished and lowered by lineRemoved. It is compared with the orphan count, the
     * truncation limit and 1 during page break checks.
     */
    private int mLineCount;

    /**
     * The previous line's pending command list, kept so that formattingLoopDetection can notice
     * the same commands being pushed to a new line again and again.
     */
    private CommandList<LineCommand> mLastPendingCommands;

    private int mFormattingLoopsCounter;

    /**
     * Collects the boundary commands of this paragraph. They are passed to the bidi resolver,
     * moved by shiftLineContentForRtl and finally formatted by parBordersFormatting.
     */
    private final FormattableBoundariesRegister mParBoundariesRegister;

    private final CaseCorrectionManager mCaseCorrectionManager;

    /**
     * Captured before registerParagraph runs, so restoreCaseCorrection can put the manager back to
     * its state before this paragraph.
     */
    private final NextCaseCorrection mCaseCorrectionBackup;

    /**
     * Each createLineFormatter call overwrites this field, so it always refers to the context of
     * the most recently created line.
     */
    private LineFormatterContext mCurrentLineContext;

    /**
     * Starts as the style direction, or AUTO when the style has none. resolveBidiFormatting turns
     * AUTO into a concrete direction.
     */
    private TextDirection mTextDirection;

    /**
     * The maximum number of lines before lines become truncation candidates; -1 turns the limit
     * off.
     */
    private int mAllowVerticalTruncation;

    private final LineHorizontalOverflowInfo mLineOverflowInfo;

    private GeneratedMarkerResolver mGeneratedMarkerResolver;

    /**
     * Computed once per formatter, so createLineFormatter does not have to query hasHoleCutter for
     * every line.
     */
    private boolean mHasHoleCutter;

    /**
     * Creator.
     * 
     * @param f the formatter
     * @param parent the parent formatter
     * @param par the paragraph element
     * @param dimensions the dimensions container
     * @param userData additional data, e.g. note settings
     * @param parView the associated view object
     * @param caseCorrectionManager the case correction manager
     * @throws FormatterException on formatting errors
     */
    public PartialFormatterParagraph(TonicFormatter f, AbstractPartialFormatterContainer<?, ?, ?> parent, Par par,
            DimensionsContainer dimensions, Map userData, ParView parView, CaseCorrectionManager caseCorrectionManager)
            throws FormatterException {
        super(f, parent, par, parView, dimensions, userData);
        // Created after super because it needs the mOrphans and mWidows values that the superclass
        // holds.
        mRebreakInfo = new AlternativeBreakInfoParagraph(par, mOrphans, mWidows, isKeepAlternativeBreakWithPrevious(),
                this);

        ParStyle style = par.getStyle();

        // When the local break-before is NONE, the style still asks for a break, and the parent is
        // not rebalancing columns, the rebreak info is told to avoid a break before.
        // getDefaultRebreakProperties supplies exactly such a NONE override for re-broken
        // paragraphs.
        if ((getLocalProperty(ContentFlowProperties.BREAK_BEFORE) == BreakType.NONE)
                && (style.getBreakBefore() != BreakType.NONE) && !parent.isColumnRebalancing())
            mRebreakInfo.setAvoidBreakBeforeParagraph();

        Integer allowVerticalTruncation = style.getAllowVerticalTruncation();
        // Null or negative style values become -1, which means no limit. For example, null gives
        // -1, -3 gives -1 and 0 gives 0, and with 0 the limit applies as soon as one line is
        // counted.
        mAllowVerticalTruncation = (allowVerticalTruncation != null && allowVerticalTruncation >= 0)
                ? allowVerticalTruncation
                : -1;

        addAlternativeBreakInfo(mRebreakInfo);

        // Given the current part instance backup so that a later reformat can restore the instance
        // path of this paragraph.
        mParReformatting = new ParagraphReformat(par, this, getCurrentInstanceBackup());
        mLineSpacing = style.getLineSpacing();

        checkNoteData(userData);

        // Uses -1 as the first argument and the paragraph view as the owner of the registered
        // boundaries.
        mParBoundariesRegister = new FormattableBoundariesRegister(-1, parView);

        mCaseCorrectionManager = caseCorrectionManager;
        // The backup must be read before registerParagraph, because registration may change the
        // next-paragraph correction.
        mCaseCorrectionBackup = mCaseCorrectionManager.getNextParCorrection();
        mCaseCorrectionManager.registerParagraph(par);

        mTextDirection = style.getDirection();
        if (mTextDirection == null)
            mTextDirection = TextDirection.AUTO;

        // Combines the parent's horizontal overflow setting with this paragraph's wrap property.
        // Every line context created later shares this one instance.
        mLineOverflowInfo = new LineHorizontalOverflowInfo(parent.getProperty(OverflowProperties.HORIZONTAL_OVERFLOW),
                getProperty(AlignIndentProperties.WRAP));

        mGeneratedMarkerResolver = new GeneratedMarkerResolver();
        mHasHoleCutter = hasHoleCutter();
    }

    /**
     * Reads the three note keys only when NoteId is present, so the indents stay null for ordinary
     * paragraphs. Values of another type in the map fail at the casts.
     */
    private void checkNoteData(Map userData) {
        if ((userData != null)) {
            mNoteId = (String) userData.get("NoteId");
            if (mNoteId != null) {
                getView().setNoteId(mNoteId);
                mNoteLeftIndent = (UnitValue) userData.get("NoteLeftIndent");
                mNoteFirstIndent = (UnitValue) userData.get("NoteFirstIndent");
            }
        }
    }

    /**
     * Paragraph formatters use their own break manager type.
     */
    @Override
    protected BreakManager createBreakManager() {
        return new ParagraphBreakManager();
    }

    /**
     * Every span start opens a new line formatter with the first-line flag set and formats the
     * span from its start position in the current part instance.
     */
    @Override
    public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {

        LineFormatPosition info = new LineFormatPosition(element, getCurrentInstance());
        PartialFormatterLine lineFormatter = createLineFormatter(true, element);
        return formatSpan(lineFormatter, info);
    }

    @Override
    public DOMVisitorResult visitParEnd(Par element, DOMVisitorResult currentResult) throws DOMVisitorException {
        // Generated marker state applies to one paragraph only and is reset before the
        // end-of-paragraph work.
        mGeneratedMarkerResolver.clear();
        // When a widow reformat is triggered, all remaining end steps are skipped and the
        // formatter is not popped here.
        if (evaluateWidowsReformat())
            return DOMVisitorResult.CONTINUE;

        if (getFormatter().getConfiguration().isRenderFormatterSymbols())
            addParEndFormatterSymbol();

        // Bidi resolution runs before border formatting because, for RTL, shiftLineContentForRtl
        // moves the dimension containers of boundaries that parBordersFormatting then formats.
        resolveBidiFormatting();
        parBordersFormatting();

        // The view records whether the case correction manager has no unconsumed correction left
        // after this paragraph.
        getView().setCaseCorrectionConsumed(!mCaseCorrectionManager.hasUnconsumedCaseCorrection());

        AbstractContentElementPartialFormatter<?, ?, ?> parentFormatter = getParentFormatter();

        // The parent must receive the size and reformat data before its own visitParEnd runs.
        finishParFormatter(parentFormatter);
        parentFormatter.visitParEnd(element, currentResult);

        contentFlowPropertiesAfter();
        // Popping comes last, after the parent has processed the paragraph end.
        popPartialFormatter();
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Shared by visitParEnd and applyRecycledView, so both report content size, rebreak info and
     * reformat data to the parent in the same way.
     */
    void finishParFormatter(AbstractContentElementPartialFormatter<?, ?, ?> parentFormatter) {
        parentFormatter.addContentSize(getContentSizeIncrement(), mRebreakInfo);
        parentFormatter.addChildReformat(mParReformatting);
    }

    public AlternativeBreakInfoParagraph getRebreakInfo() {
        return mRebreakInfo;
    }

    private void resolveBidiFormatting() throws MissingFontException, ElementException {
        ParView view = getView();

        // Inactive views are left untouched, and their direction stays unresolved.
        if (view.isActive()) {
            TonicFormatter formatter = getFormatter();
            // Bidi resolution runs when the paragraph is explicitly RTL or when the formatter
            // reports that RTL processing is needed for the document. An explicit LTR or an AUTO
            // direction without that flag skips it.
            if (mTextDirection == TextDirection.RTL || formatter.isRTLProcessingNeeded()) {
                BidiResolver bidi = new BidiResolver(getFontMetricsManager(), mParBoundariesRegister, mTextDirection,
                        getViewFactory().getEventListener());

                // Only LineView children are handed to the resolver; other child views are
                // ignored.
                for (int i = 0; i < view.getChildCount(); i++) {
                    ParentedView l = view.getChild(i);
                    if (l instanceof LineView)
                        bidi.addLine((LineView) l);
                }

                try {
                    bidi.resolve();
                } catch (BidiException e) {
                    // Bidi failures are reported as element errors tied to this paragraph.
                    throw new ElementException(getElement(), e.getMessage(), e);
                }

                // AUTO takes whatever direction the resolver detected from the content.
                if (mTextDirection == TextDirection.AUTO)
                    mTextDirection = bidi.getTextDirection();

                if (mTextDirection == TextDirection.RTL) {
                    Align align = getElement().getStyle().getAlign();
                    // CENTER and other alignments are not shifted. RIGHT shifts in the opposite
                    // sense, toward the left edge.
                    if (align == Align.LEFT || align == Align.JUSTIFIED || align == Align.RIGHT)
                        shiftLineContentForRtl(view, align == Align.RIGHT);

                    // Every line of an RTL paragraph is marked right-to-left, whatever its
                    // alignment.
                    for (int i = 0; i < view.getChildCount(); i++) {
                        ParentedView l = view.getChild(i);
                        if (l instanceof LineView)
                            ((LineView) l).setDirection(Direction.RIGHT_TO_LEFT);
                    }
                }
            }

            // A direction still AUTO at this point (no bidi run) defaults to LTR before it becomes
            // the table default.
            if (mTextDirection == TextDirection.AUTO)
                mTextDirection = TextDirection.LTR;
            formatter.setTableDefaultTextDirection(mTextDirection);
        }
    }

    /**
     * Moves every item of each non-empty line by one shift per line. Normally the shift makes the
     * last child's right edge touch the line width, and with opposite it makes the first child
     * start at 0. For example, with width 10000 and a last child at left 6000, width 2000, the
     * shift is 2000; with opposite and a first child at 500, the shift is -500.
     */
    protected void shiftLineContentForRtl(ParView view, boolean opposite) {
        for (int i = 0; i < view.getChildCount(); i++) {
            ParentedView l = view.getChild(i);
            if (l instanceof LineView) {
                int lw = l.getWidth();
                LineView lineView = (LineView) l;

                int lineItemCount = lineView.getChildCount();
                if (lineItemCount > 0) {
                    // In the opposite case this variable holds the first child, not the last.
                    ParentedView lastChild = opposite ? lineView.getChild(0) : lineView.getChild(lineItemCount - 1);
                    int shift = opposite ? -lastChild.getLeft() : lw - lastChild.getLeft() - lastChild.getWidth();

                    for (int j = 0; j < lineItemCount; j++) {
                        ParentedView lineItem = lineView.getChild(j);
                        lineItem.setPosition(lineItem.getLeft() + shift, lineItem.getTop());
                    }

                    DimensionsContainer last = null;

                    // Boundaries attached to views of this line move by the same shift so that
                    // borders stay aligned with the text.
                    for (BoundaryCommand bc : mParBoundariesRegister.getBoundaries()) {
                        if (bc.getAttachedTo().getParent() == lineView) {
                            DimensionsContainer dc = bc.getDimensionsContainer();
                            // Skips a container that is identical to the previous boundary's
                            // container, so a container shared by consecutive boundaries is moved
                            // only once.
                            if (dc != last) {
                                last = dc;
                                Point p = dc.getPosition();
                                dc.setPosition(Point.valueOf(p.getX() + shift, p.getY()));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For a paragraph, the items counted for orphan and widow handling are its formatted lines.
     */
    @Override
    protected int currentContainerItemsCount() {
        return mLineCount;
    }

    @Override
    protected RequestedAlternativesExecutor createExecutor(int requestedActions, int availableItems,
            Stack<DelayedAction> targetActions, Stack<AlternativeBreakInfo> alternatives, boolean applyHandicap) {

        // Anonymous executor with two paragraph-specific changes. A handicap adds one requested
        // item (for example 2 becomes 3), and each paragraph break info is flagged as a widow
        // reformat before the normal perform.
        return new RequestedAlternativesExecutor(this, alternatives, targetActions, true, requestedActions,
                availableItems) {
            @Override
            public int getRequestedItems() {
                int result = super.getRequestedItems();
                if (applyHandicap)
                    result++;
                return result;
            }

            @Override
            public void perform(AlternativeBreakInfo breakInfo) {
                if (breakInfo instanceof AlternativeBreakInfoParagraph)
                    ((AlternativeBreakInfoParagraph) breakInfo).setIsWidowReformat();
                super.perform(breakInfo);
            }
        };
    }

    private void addParEndFormatterSymbol() throws DOMVisitorException {
        // Without any line there is nothing to attach the line feed symbol to.
        LineView lastLine = getView().getLastLine();
        if (lastLine == null)
            return;

        ParentedView lastSpanView = lastLine.getLastChild();
        Point symbolPosition;
        // An empty last line puts the symbol at the initial point. Otherwise it goes right after
        // the last child's right edge, at that child's top.
        if (lastSpanView == null)
            symbolPosition = PartialFormatterFactory.createInitialPoint();
        else
            symbolPosition = Point.valueOf(lastSpanView.getPosition().getX() + lastSpanView.getSize().getX(),
                    lastSpanView.getPosition().getY());

        AbstractPartInstance currentInstance = mLastFormatPosition.getInstance();
        SymbolView parEndSymbol = getViewFactory().appendSymbol(lastLine, Symbol.LINE_FEED, mLastFormatPosition,
                currentInstance, true, -1);

        parEndSymbol.setPosition(symbolPosition);

        // The instance path must be on the context registry while font metrics load and the
        // command is built; the finally block pops it even on failure.
        ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(currentInstance));
        try {
            FontMetricsContainer spanFontMetrics;
            try {
                spanFontMetrics = new FontMetricsContainerProvider(getFormatter().getFontMetricsManager())
                        .loadSpanFontMetrics(mLastFormatPosition.getSpan());
            } catch (MissingFontException e) {
                throw new DOMVisitorException(e);
            }
            // The symbol is as wide as the line feed character and as tall as a line in the last
            // span's font.
            Point symbolSize = Point.valueOf(spanFontMetrics.getCharWidth(Symbol.LINE_FEED.getChar()),
                    spanFontMetrics.getLineHeight());
            parEndSymbol.setSize(symbolSize);

            SpanOffsetContext spanContext = CommandFactory.createSpanContext(mLastFormatPosition,
                    mLastFormatPosition.getFontMetrics());
            ParEndSymbolCommand parEndSymbolCommand = CommandFactory.createParEndSymbolCommand(spanContext,
                    Symbol.LINE_FEED, parEndSymbol, -1);
            // Appended to the most recent line context, which belongs to the last line.
            mCurrentLineContext.getCurrentLineCommands().add((AbstractLineContributionCommand) parEndSymbolCommand);
        } finally {
            ContextRegistry.getInstance().pop(PartInstancePath.class);
        }
    }

    /**
     * Formats the span at the given position, line by line
     * 
     * @param lineFormatter the formatter of the current line
     * @param info position of the span to be formatted
     * @throws DOMVisitorException
     */
    public DOMVisitorResult formatSpan(PartialFormatterLine lineFormatter, LineFormatPosition info)
            throws DOMVisitorException {

        // generated marker handling
        mGeneratedMarkerResolver.spanStart(info.getSpan(), info.getInstance());

        // Each pass formats as much of the span as fits on the current line, then either ends or
        // finishes that line and starts the next one.
        while (true) {

            FormatterResult nextInfo;
            try {
                nextInfo = lineFormatter.continueSpanFormatting(info);
            } catch (FormatterException e) {
                throw new DOMVisitorException(e);
            }

            ReformatPositions positions = lineFormatter.getReformatPositions();

            // Records this line's start, updates the rebreak info and the reformat data, and
            // remembers the last line position.
            updateFormattingPositions(lineFormatter, positions, info);

            // add generated marker if needed
            Marker marker = info.getSpan().getGeneratedMarker();
            // A marker command is added only when the marker does not continue from the current
            // part instance. It uses the span context of the last line position.
            if (marker != null && !marker.isContinuation(getCurrentInstance())) {
                SpanOffsetContext spanContext = CommandFactory.createSpanContext(mLastFormatPosition, mLastFormatPosition.getFontMetrics());
                MarkerCommand markerCommand = CommandFactory.createMarkerCommand(CommandFactory.createCommandContextFrom(spanContext), marker);
                lineFormatter.getLineContext().getCurrentLineCommands().add((AbstractLineContributionCommand) markerCommand);
            }

            // Stops only when the span is fully loaded and no commands are pending. Pending
            // commands alone force another line even if the span is done.
            if (shouldTerminateSpanFormatting(lineFormatter, nextInfo)) {
                return DOMVisitorResult.CONTINUE;
            }

            // Span loading not finished or there are still some pending commands. We need now to finish the current
            // line and create a new line
            DOMVisitorResult lineValidationResult = DOMVisitorResult.CONTINUE;
            try {
                // Try first to finish the current line
                lineValidationResult = lineFormatter.validateLine();
                // Line commands run only after validation. The finally block pops the line
                // formatter even when either step throws.
                lineFormatter.executeLineCommands();
            } finally {
                lineFormatter.popPartialFormatter();
            }

            // Keeps the formatted size in step with the content after each finished line.
            mFormattedSize.setContentSize(getContentSize());
            // A SKIP_CHILDREN result from validation ends span formatting at once.
            if (lineValidationResult.equals(DOMVisitorResult.SKIP_CHILDREN))
                return lineValidationResult;

            // Responsive page formats never break here. A non-null checkPageBreak result means the
            // container was broken and its reformat actions continue the layout.
            if (!getFormatter().isResponsivePageFormat()) {// check if page breaks should be executed. Will not be executed if the format is responsive
                if (checkPageBreak(lineFormatter, positions, false) != null) {
                    // at this point page was broken and subsequent partial formatters created for the paragraph were popped
                    return DOMVisitorResult.CONTINUE; // when page is broken, subsequent reformats handle paragraph laying out
                }
            }

            // The next line starts where the finished line ended.
            info = lineFormatter.getLastLinePosition();

            try {
                lineFormatter = initNextLineFormatter(lineFormatter);
            } catch (FormatterException e) {
                throw new ElementException(getElement(), e.getMessage(), e);
            }
        }
    }

    /**
     * Builds the follow-up line at the next child position as a non-first line. It passes the span
     * of the old context, because mCurrentLineContext is read before createLineFormatter replaces
     * it.
     */
    private PartialFormatterLine initNextLineFormatter(PartialFormatterLine oldFormatter)
            throws FormatterException, ElementException {
        PartialFormatterLine newLineFormatter = null;
        try {
            newLineFormatter = createLineFormatter(getNextChildTopLeft(), false, mCurrentLineContext.getSpan());
            movePendingCommands(oldFormatter, newLineFormatter);
        } catch (FormatterException e) {
            // If moving pending commands fails, the just-pushed new formatter is popped so it does
            // not stay on the stack. If creation itself failed there is nothing to pop.
            if (newLineFormatter != null)
                newLineFormatter.popPartialFormatter();
            throw e;
        }
        // The old formatter is detached from this parent only after the new one is ready.
        oldFormatter.removeParentFormatterReference();
        return newLineFormatter;
    }

    private void movePendingCommands(PartialFormatterLine oldFormatter, PartialFormatterLine newFormatter) throws FormatterException {
        CommandList<LineCommand> oldPendingCommands = oldFormatter.getPendingCommands();
        if (Utils.isNotEmpty(oldPendingCommands)) {

            // Loop detection runs before the commands are handed to the new line.
            formattingLoopDetection(oldPendingCommands);

            newFormatter.definePendingCommands(oldPendingCommands, oldFormatter.getLineContext());
        }
    }

    /**
     * Each time the pending list equals the previous one, the counter grows. Because the counter
     * is never reset here, it counts all equal repeats in this paragraph. The eleventh such repeat
     * exceeds 10 and throws a line-does-not-fit error naming the commands, separated by ", ".
     */
    private void formattingLoopDetection(CommandList<LineCommand> oldPendingCommands) throws FormatterException {
        if (oldPendingCommands.equals(mLastPendingCommands)) {
            mFormattingLoopsCounter++;

            if (mFormattingLoopsCounter > FORMATTING_LOOPS_THRESHOLD) {
                StringBuilder elements = new StringBuilder();
                for (LineCommand lineCommand : oldPendingCommands) {
                    if (elements.length() > 0) {
                        elements.append(", ");
                    }
                    elements.append(lineCommand.getLocalizedName());
                }
                throw new FormatterException(
                        FormatterMessagesService.Instance.get().lineDoesNotFit(elements.toString()));
            }
        }
        // Becomes the comparison base for the next line's pending commands.
        mLastPendingCommands = new CommandList<>(oldPendingCommands);
    }

    private void updateFormattingPositions(PartialFormatterLine lineFormatter, ReformatPositions positions,
            LineFormatPosition info) {
        positions.addPosition(info);
        // The rebreak info pairs each line view with the first recorded position of that line.
        mRebreakInfo.addLine(positions.peekFirst(), lineFormatter.getLineView());
        mParReformatting.initializePositionOnce(positions.peekFirst());
        mLastFormatPosition = lineFormatter.getLastLinePosition();
    }

    private boolean shouldTerminateSpanFormatting(PartialFormatterLine lineFormatter,
            FormatterResult nextInfo) {
        // Finished span loading is detected by comparing the result with the CURRENT_ITEM_FINISHED
        // loading state.
        boolean isSpanLoadingFinished = LoadingState.CURRENT_ITEM_FINISHED.equals(nextInfo);
        if (isSpanLoadingFinished && lineFormatter.getPendingCommands().isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Missing indent values count as 0; values are in mpt.
     */
    private int getIntValue(UnitValue value) {
        return value == null ? 0 : value.getMpt();
    }

    void lineFinished() {
        mLineCount++;
    }

    public void lineRemoved() {
        mLineCount--;
    }

    DOMVisitorResult checkPageBreak(LineViewHolder lineViewHolder, ReformatPositions positions, boolean isLastLine)
            throws DOMVisitorException {

        // Returns null when no break happens, and the breakContainer result when it does.
        int combinedContentSize = mDimensions.getCombinedContentSize();

        // Limit the number of lines per paragraph
        if (mAllowVerticalTruncation > -1) {
            // Once the count exceeds the limit (for example limit 3 and count 4), the line's
            // height is reported to the parent as a truncation candidate and no page break is
            // checked.
            if (mLineCount > mAllowVerticalTruncation) {
                ((AbstractPartialFormatterContainer<?, ?, ?>) getParentFormatter())
                        .addTruncationCandidateHeight(lineViewHolder.getLineHeight());
                return null;
            }
        }

        // A break is considered when the combined content exceeds the breaking size or when the
        // line explicitly requests a paragraph break.
        if ((getBreakingSize() < combinedContentSize) || lineViewHolder.isParBreakRequested()) {
            // The second argument is true while all lines so far fit within the orphan count, or
            // for the last line when the rebreak info says the paragraph will be kept together.
            // The last argument tells whether more than one line exists.
            if (checkCanBreakContainer(false, mOrphans >= mLineCount || isLastLine && mRebreakInfo.checkWillKeepTogether(), isLastLine, mLineCount > 1)) {

                Stack<DelayedAction> actions = new Stack<>();
                BreakContainerOptions options = new BreakContainerOptions();

                // Whole-paragraph path: the formatted view and border box are removed and a single
                // action re-accepts the paragraph with a forced BREAK_BEFORE of NONE.
                if (shouldReformatAllParagraph()) {
                    setBrokenLineHeight(options);

                    removeFormattedViewAndBorderBox();

                    // reformat par
                    actions.push(wrap(new SimpleDelayedAction(getElement(), getDefaultRebreakProperties(),
                            SimpleDelayedAction.VisitType.ACCEPT)));
                    // Tells the break logic that an element action is already on the stack.
                    options.setIsElementActionProvided(true);

                } else {
                    // Partial path: the view is kept but marked, and the break omits the spacing
                    // before the continuation.
                    ViewPropertiesHandler.setToxic(getView());
                    options.setIsPartialBreak(true);
                    options.setShouldOmitSpacingBefore(true);

                    LineView currentLine = lineViewHolder.getLineView();
                    int lineSizeY = ViewPropertiesHandler.getSizeY(currentLine);

                    // The removed line's height is subtracted from the content, because that line
                    // moves to the continuation.
                    decrementContentSize(lineSizeY);

                    lineViewHolder.removeView(currentLine);

                    options.setBrokenLineHeight(lineSizeY);

                    // reformat lines

                    if (!isLastLine) {
                        // if the last line was removed we don't need to create reformat information

                        Iterator<LineFormatPosition> it = positions.getDescendingIterator();
                        // Walking positions in descending order means the first position ends up
                        // on top of the stack, so actions pop in reading order.
                        PartInstancePath.Backup currentBackup = getCurrentInstanceBackup();
                        AbstractPartInstance currentInstance = currentBackup.peek();

                        while (it.hasNext()) {
                            LineFormatPosition next = it.next();
                            AbstractPartInstance instance = next.getInstance();
                            // A new backup is created only when the part instance changes, so
                            // consecutive positions of one instance share a backup.
                            if (instance != currentInstance) {
                                currentBackup = new PartInstancePath.Backup(instance);
                                currentInstance = instance;
                            }

                            actions.push(wrap(new ReformatLineAction(next), currentBackup));
                        }
                    } else {
                        // When the removed line was the last one, no line actions are needed and
                        // the break is marked as widow-handled.
                        options.setIsWidowHandled(true);
                    }
                }

                return breakContainer(actions, options);
            }
        }
        return null;
    }

    /**
     * Restores the next-paragraph correction saved in the constructor and registers a copy of the
     * manager for this region, so the reformatted paragraph starts with the same case correction
     * state.
     */
    public void restoreCaseCorrection() {
        mCaseCorrectionManager.setNextParCorrection(mCaseCorrectionBackup);

        String region = findRegionName();
        getFormatter().pushCaseCorrectionManager(region, mCaseCorrectionManager.copy());
    }

    /**
     * Only a paragraph that already has a child line reports a broken line height, taken from its
     * first child.
     */
    private void setBrokenLineHeight(BreakContainerOptions options) {
        if (getView().getChildCount() > 0) {
            options.setBrokenLineHeight(ViewPropertiesHandler.getSizeY(getView().getChild(0)));
        }
    }

    /**
     * Finishes this formatter for a container break. It hands the reformat data to the parent,
     * settles case correction and content size, resolves bidi, formats borders with the page-break
     * border flag, and pops itself before delegating.
     */
    @Override
    public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException {
        ((AbstractContentElementPartialFormatter<?, ?, ?>)getParentFormatter()).addChildReformat(mParReformatting);

        // A partial break keeps the current case correction state; a full break rewinds it.
        if (!options.isPartialBreak())
            restoreCaseCorrection();

        // Widow-handled breaks activate the rebreak info and report the normal increment; other
        // partial breaks report the whole content size.
        if (options.isWidowHandled()) {
            mRebreakInfo.setActive(true);
            ((AbstractContentElementPartialFormatter<?, ?, ?>)getParentFormatter()).addContentSize(getContentSizeIncrement(), mRebreakInfo);
        } else if (options.isPartialBreak()) {
            addAllContentSizeIncrementToParent();
        }
        resolveBidiFormatting();
        mProducePageBreakBorder = true;
        parBordersFormatting();
        popPartialFormatter();

        ReformatManager reformatManager = getFormatter().getReformatManager();
        String gid = ViewFactory.makeViewId(getElement(), getCurrentInstance());
        // Marks the break as a partial-formatting break when reformatting is enabled and already
        // tracks this paragraph's view id.
        if (reformatManager.isEnabled() && reformatManager.containsElement(gid))
            options.setIsPartialFormattingBreak(true);

        options.setForwardAlternativeActions(true);
        return super.breakContainer(actions, options);
    }

    private boolean shouldReformatAllParagraph() {

        // A full reformat is a candidate only while the line count is within the orphans. For
        // example, with orphans 2 and 2 lines the check passes, and with 3 lines it does not.
        if (mOrphans >= mLineCount) {
            // If the paragraph is the only view on the page, moving it cannot help. Widow and
            // orphan treatment is dropped, a content-too-big error is reported, and false selects
            // the partial break.
            if (isOnlyViewOnCurrentPage()) {
                mRebreakInfo.setIgnoreWidowOrphanTreatment();
                ElementException.globalHandler(new ElementException(null,
                        FormatterMessagesService.Instance.get().contentTooBig(getFormatter().getFormattingDetails().getCurrentRegionName())));
            } else {
                return true;
            }
        }
        return false;
    }

    private PartialFormatterLine createLineFormatter(Point initialTopLeft, boolean isFirstLine, Span span)
            throws FormatterException {
        int initialLeft = initialTopLeft.getX();
        int availableWidth = getBreakingWidth();

        // Later lines keep firstIndent at 0, which also reaches the tabs handler.
        int firstIndent = 0;
        int leftIndent;
        if (isFirstLine) {
            firstIndent = getIntValue(ViewPropertiesHandler.getParProperty(getElement(), AlignIndentProperties.FIRST_INDENT));
            leftIndent = getIntValue(ViewPropertiesHandler.getParProperty(getElement(), AlignIndentProperties.LEFT_INDENT));

            if (mNumberingLevel != null) {
                firstIndent += getIntValue(mNumberingLevel.getFirstLineIndent());
                leftIndent += getIntValue(mNumberingLevel.getIndent());
            }
            if (mNoteId != null) {
                firstIndent += getIntValue(mNoteFirstIndent);
                leftIndent += getIntValue(mNoteLeftIndent);
            }

            // The first line's left indent includes the first indent. For example, left 1000 and
            // first 500 give 1500 on the first line and 1000 on later lines.
            leftIndent += firstIndent;

        } else {
            leftIndent = getIntValue(ViewPropertiesHandler.getParProperty(getElement(), AlignIndentProperties.LEFT_INDENT));
            if (mNumberingLevel != null)
                leftIndent += getIntValue(mNumberingLevel.getIndent());
            if (mNoteId != null)
                leftIndent += getIntValue(mNoteLeftIndent);
        }
        int rightIndent = getIntValue(ViewPropertiesHandler.getParProperty(getElement(), AlignIndentProperties.RIGHT_INDENT));

        // RTL lines mirror the indents, so the logical left indent is applied on the right.
        if (mTextDirection == TextDirection.RTL) {
            // swapping indents
            int tmp = leftIndent;
            leftIndent = rightIndent;
            rightIndent = tmp;
        }

        availableWidth -= leftIndent;
        availableWidth -= rightIndent;

        // When the indents leave no room, an error is reported and the full breaking width is used
        // with a left indent of 0. For example, width 5000 with indents 3000 and 3000 gives -1000,
        // which falls back to 5000 and 0.
        if (availableWidth < 0) {
            ElementException.globalHandler(
                    new ElementException(getElement(), FormatterMessagesService.Instance.get().invalidIndents()));
            availableWidth += leftIndent;
            availableWidth += rightIndent;
            leftIndent = 0;
        }

        initialLeft += leftIndent;

        // Processing holeCutter

        HoleCutter.LineGaps gaps = null;
        int initialTop = initialTopLeft.getY();
        // The hole cutter checks the line box from the indented left across the available width,
        // one line of the span's font tall, with six default 'W' widths as the last argument.
        if (mHasHoleCutter) {

            Font font = Font.createFont(span.getStyle());
            FontMetrics fontMetrics = getFontMetricsManager().getFontMetrics(font);
            gaps = cutLineAt(initialLeft, initialTop, initialLeft + availableWidth,
                    initialTop + fontMetrics.getLineHeight(font.getSize()),
                    6 * fontMetrics.getDefaultCharWidth('W', font.getSize()));// 6 is an empiric coefficient
            // Returned gaps replace the line's start and width. If the gap starts lower, the
            // skipped height is added to the content and the line moves down.
            if (gaps != null) {
                initialLeft = gaps.getStart();
                availableWidth = gaps.getEnd() - initialLeft;
                if (initialTop != gaps.getTop()) {
                    addContentSize(gaps.getTop() - initialTop);
                    initialTop = gaps.getTop();
                }
            }
        }

        LineView line = getViewFactory().appendLine(getView());
        if (mTextDirection == TextDirection.RTL)
            line.setDirection(Direction.RIGHT_TO_LEFT);
        mCurrentLineContext = new LineFormatterContext(availableWidth, line, getConfiguration(),
                getFontMetricsManager(), mLineOverflowInfo);

        // Only the first line carries the first indent, the numbering level and the first-line
        // flag. The note id is set only when a note first indent exists.
        if (isFirstLine) {
            mCurrentLineContext.setFirstLineIndentation(firstIndent);
            mCurrentLineContext.setNumberingLevel(mNumberingLevel);
            mCurrentLineContext.setFirstLine(true);
            if (mNoteFirstIndent != null) {
                mCurrentLineContext.setNoteId(mNoteId);
            }
        }

        Tabs parTabs = getElement().getStyle().getTabs();
        // Without paragraph tab stops, the formatter's inline comb field tab stops are used.
        if (parTabs == null) {// gets tab stops from combing field
            parTabs = getFormatter().getInlineCombFieldTabStops();
        }
        mCurrentLineContext.setTabsHandler(new TabsHandler(parTabs, firstIndent));

        Point topLeft = Point.valueOf(initialLeft, initialTop);

        PartialFormatterLine lineFormatter = newLineFormatter(mCurrentLineContext, topLeft);

        // The line formatter is pushed before it is returned; callers rely on it being on the
        // stack and pop it themselves.
        pushPartialFormatter(lineFormatter);
        return lineFormatter;
    }

    /**
     * Creates a new line formatter
     */
    protected PartialFormatterLine newLineFormatter(LineFormatterContext context, Point topLeft) {
        // Overridable hook that creates the line formatter for a prepared context and position.
        return new PartialFormatterLine(getFormatter(), this, context, topLeft);
    }

    /**
     * Creates a line formatter at the next child position. One level up from
     * {@link #createLineFormatter(Point, boolean, Span)}.
     */
    public PartialFormatterLine createLineFormatter(boolean firstLine, Span span) throws DOMVisitorException {

        try {
            // Wraps FormatterException as an ElementException for this paragraph.
            return createLineFormatter(getNextChildTopLeft(), firstLine, span);
        } catch (FormatterException e) {
            throw new ElementException(getElement(), e.getMessage(), e);
        }
    }

    /**
     * Re-examines the span of the currently dealt with line
     * 
     * 
     */
    private static class ReformatLineAction implements DelayedAction {

        /**
         * The span position at which a line is formatted again after a container break.
         */
        private final LineFormatPosition mCurrentLine;

        /**
         * Constructor
         * 
         * @param currentLine
         */
        public ReformatLineAction(LineFormatPosition currentLine) {
            mCurrentLine = currentLine;
        }

        @Override
        public void run(TonicFormatter formatter, BreakContainerOptions options, Stack<DelayedAction> actions)
                throws DOMVisitorException {

            // A paragraph target starts a fresh non-first line at the saved position and marks the
            // rebreak info as a continuation. A line target continues formatting on that line
            // through its parent paragraph. Any other target is ignored.
            AbstractPartialFormatter target = formatter.getTarget();
            if (target instanceof PartialFormatterParagraph) {
                PartialFormatterParagraph parFormatter = (PartialFormatterParagraph) target;
                parFormatter.getRebreakInfo().setParagraphContinuation();
                parFormatter.formatSpan(parFormatter.createLineFormatter(false, mCurrentLine.getSpan()), mCurrentLine);
            } else if (target instanceof PartialFormatterLine) {
                PartialFormatterParagraph parentParFormatter = (PartialFormatterParagraph) target.getParentFormatter();
                parentParFormatter.formatSpan((PartialFormatterLine) target, mCurrentLine);
            }
        }

        @Override
        public String toString() {
            return "ReformatLineAction [mCurrentLine=" + mCurrentLine + "]";
        }

        @Override
        public Element getTargetElement() {
            return mCurrentLine.getSpan();
        }
    }

    /**
     * The view of a line that checkPageBreak needs in order to measure it, remove it, or honor a
     * paragraph break request.
     */
    interface LineViewHolder {

        /** Returns true, if a mandatory paragraph break is requested after this line. */
        boolean isParBreakRequested();

        /** Returns the height of the line in mpt. */
        int getLineHeight();

        LineView getLineView();

        void removeView(BoxView view);
    }

    private Map getDefaultRebreakProperties() {
        // Uses the same note keys that checkNoteData reads, so a re-broken paragraph keeps its
        // note indents.
        Map result = new HashMap();
        result.put(NAME, PropertyValues.singletonPropertyValues(ContentFlowProperties.BREAK_BEFORE, BreakType.NONE));
        if (mNoteId != null) {
            result.put("NoteId", mNoteId);
            result.put("NoteLeftIndent", mNoteLeftIndent);
            result.put("NoteFirstIndent", mNoteFirstIndent);
        }
        return result;
    }

    public void applyAdditionalReformatProperties(Map result) {
        // Adds the note id and the left indent but no first indent, unlike
        // getDefaultRebreakProperties.
        if (mNoteId != null) {
            result.put("NoteId", mNoteId);
            result.put("NoteLeftIndent", mNoteLeftIndent);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Defines the numbering level for this paragraph
     */
    public void setNumberingLevel(Level numberingLevel) {
        // Must be set before the first line formatter is created for the numbering indents to
        // apply.
        mNumberingLevel = numberingLevel;
    }

    public LineSpacing getLineSpacing() {
        return mLineSpacing;
    }

    /**
     * Empty on purpose: paragraphs do nothing for this reformat check.
     */
    @Override
    protected void checkRemoveEmptyViewInReformat() {
    }

    @Override
    void finishFormatting() {
        // The formatted size is recorded before the superclass finishes.
        mFormattedSize.setContentSize(getContentSize());
        super.finishFormatting();
    }

    private void parBordersFormatting() {
        // Borders are formatted only if at least one boundary was registered.
        if (!mParBoundariesRegister.isEmpty())
            getFormatter().getBordersFormatter().format(mParBoundariesRegister, getViewFactory());
    }

    public FormattableBoundariesRegister getParBoundariesRegister() {
        return mParBoundariesRegister;
    }

    public CaseCorrectionManager getNextCaseCorrectionManager() {
        return mCaseCorrectionManager;
    }

    /**
     * Reuses a previously laid out view when it fits the breaking size. Otherwise it clears the
     * view and returns false. For example, a height of 12000 with a vertical border padding of
     * 1000 sets the content size to 11000, and then the same end steps as visitParEnd follow.
     */
    boolean applyRecycledView(ParView recycled) {
        if (recycled.getHeight() > getBreakingSize()) {
            recycled.clearChildren();
            recycled.setSize(null);
            return false;
        }

        setContentSize(recycled.getHeight() - mDimension.getVerticalBorderPadding(true));
        contentFlowPropertiesAfter();
        finishParFormatter(getParentFormatter());
        finishFormatting();
        return true;
    }

}
