/*
 * Formats one line of a paragraph. Span content is loaded into line commands, and commands that do
 * not fit the current line wait in a pending list. At paragraph end the commands are executed into
 * views. The paragraph formatter drives span formatting through continueSpanFormatting, which
 * picks a wrapped or unwrapped loader and then merges the loaded commands through the appender.
 * visitParEnd executes the commands, optionally checks for a page break and hands control back to
 * the parent. finishFormatting then adds span borders, shifts children for label space above the
 * content, sizes the line view and drops the line if it is empty. State is shared through the
 * LineFormatterContext and the paragraph's boundaries register.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpanWrap;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.border.BoundariesAware;
import de.dorrevia.mtext.tonic.format.border.BoundariesRegister;
import de.dorrevia.mtext.tonic.format.border.BoundaryCommand;
import de.dorrevia.mtext.tonic.format.border.BoundaryCommandsProvider;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineCommand;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineContributionCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.CommandPartInstanceState;
import de.dorrevia.mtext.tonic.format.command.line.LineCommand;
import de.dorrevia.mtext.tonic.format.command.line.LineCompoundCommand;
import de.dorrevia.mtext.tonic.format.command.line.LineExecutionContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.dimension.DimensionPropertiesHandler;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.dimension.MutableDimensionContainer;
import de.dorrevia.mtext.tonic.format.exception.CommandLoadException;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.ContentAware;
import de.dorrevia.mtext.tonic.format.helper.FormatterUtils;
import de.dorrevia.mtext.tonic.format.helper.InlineImageParentContentAware;
import de.dorrevia.mtext.tonic.format.helper.SpanContentAware;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.appender.CommandAllocationContext;
import de.dorrevia.mtext.tonic.format.line.appender.LineCommandsAppender;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainerProvider;
import de.dorrevia.mtext.tonic.format.line.helpers.FormatterResult;
import de.dorrevia.mtext.tonic.format.line.helpers.ReformatPositions;
import de.dorrevia.mtext.tonic.format.line.loader.LineCommandsLoader;
import de.dorrevia.mtext.tonic.format.line.loader.LoaderDependencies;
import de.dorrevia.mtext.tonic.format.line.loader.UnwrappedSpanCommandLoader;
import de.dorrevia.mtext.tonic.format.line.loader.state.LoaderState;
import de.dorrevia.mtext.tonic.format.line.loader.state.LoadingState;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewCleanup;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as a partial formatter for a single line, as a boundaries owner for bordered spans, and as
 * the line view holder for its paragraph formatter.
 */
public class PartialFormatterLine extends AbstractPartialFormatter implements BoundariesAware, PartialFormatterParagraph.LineViewHolder {
    private static final String NAME = "PFLine";

    /**
     * Per-line state shared with loaders, the appender and the boundary handler: current line
     * commands, line view, width, height, x position and overflow info.
     */
    private final LineFormatterContext mLineContext;

    private final LineCommandsAppender mCommandsAppender;
    private final FontMetricsContainerProvider mMetricsProvider;

    /**
     * Top-left corner of the line. It is replaced, never mutated, when line spacing moves the
     * line, and the boundary handler is kept in sync with it.
     */
    private Point mTopLeft;
    private LineFormatPosition mLastLinePosition;
    /**
     * Commands waiting to be placed. A following line can take over this list through
     * definePendingCommands, and the wrapped loader receives it as its target.
     */
    private CommandList<LineCommand> mPendingCommands;
    /**
     * Source of border-box position and size for boundary boxes. Span border formatting replaces
     * it for each bordered run; otherwise it is created lazily from the inline image parent.
     */
    private DimensionPropertiesHandler mDimension;

    private LineBoundaryHandler mBoundaryHandler;
    private final int mFirstBoundaryIndex;

    public PartialFormatterLine(TonicFormatter formatter, PartialFormatterParagraph paragraphFormatter, LineFormatterContext context, Point topLeft) {
        super(formatter, paragraphFormatter, context.getLineView(), null);
        mTopLeft = topLeft;
        mLineContext = context;
        mPendingCommands = new CommandList<>();
        // The appender works on the same line context as the loaders, so it sees the commands they
        // produced.
        mCommandsAppender = new LineCommandsAppender(new CommandAllocationContext(mLineContext, false));
        mMetricsProvider = new FontMetricsContainerProvider(getFontMetricsManager());
        // Boundaries from this index on in the paragraph's register are the ones of this line.
        mFirstBoundaryIndex = paragraphFormatter.getParBoundariesRegister().getBoundaries().size();
        mBoundaryHandler = new LineBoundaryHandler(topLeft, paragraphFormatter.getParBoundariesRegister());
        // Publishing the handler on the context lets updatePositionsIfNeeded reach the shared
        // register through the context.
        mLineContext.setBoundaryHandler(mBoundaryHandler);
    }

    public PartialFormatterParagraph getParagraphFormatter() {
        return (PartialFormatterParagraph) getParentFormatter();
    }

    @Override
    public int getLineHeight() {
        return mLineContext.getLineHeight();
    }

    @Override
    public DOMVisitorResult visitSpanStart(Span span, Map userData) throws DOMVisitorException {
        // The paragraph formatter receives this line plus a position at the start of the span in
        // the current instance, and it controls how the span is formatted.
        getParagraphFormatter().formatSpan(this, new LineFormatPosition(span, getCurrentInstance()));
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitParEnd(Par element, DOMVisitorResult currentResult) throws DOMVisitorException {
        // popPartialFormatter runs in finally so the formatter stack is unwound even when command
        // execution throws.
        try {
            executeLineCommands();
        } finally {
            popPartialFormatter();
        }

        // The page-break check is skipped for responsive page formats. A non-null check result is
        // returned directly, so the parent's visitParEnd is not called on that path and the parent
        // reference is kept.
        if (!getFormatter().isResponsivePageFormat()) {
            DOMVisitorResult checkResult = getParagraphFormatter().checkPageBreak(this, getReformatPositions(), true);
            if (checkResult != null) return checkResult;
        }

        // The parent is read before its reference is removed, because getParentFormatter can no
        // longer supply it afterwards.
        AbstractPartialFormatter parentFormatter = getParentFormatter();
        removeParentFormatterReference();
        return parentFormatter.visitParEnd(element, currentResult);
    }

    /**
     * Font metrics are cached on the position object, so a span resumed on a later line reuses
     * them instead of loading them again.
     */
    public FormatterResult continueSpanFormatting(LineFormatPosition info) throws FormatterException {
        final Span span = info.getSpan();
        mLineContext.setSpan(span);

        FontMetricsContainer fontMetrics = info.getFontMetrics();
        if (fontMetrics == null) {
            fontMetrics = mMetricsProvider.loadSpanFontMetrics(span);
            info.setFontMetrics(fontMetrics);
        }

        return lineContentLoaderUsage(info, fontMetrics);
    }

    /**
     * Wrapped spans are loaded straight against the shared pending list. Unwrapped spans get a
     * second dependency set whose target is a fresh list, and the loader is told whether the wrap
     * mode is CONTINUE and whether designer formatting is active. In both cases the loaded
     * commands are then merged and the loader state is turned into the result.
     */
    private FormatterResult lineContentLoaderUsage(LineFormatPosition info, FontMetricsContainer fontMetrics) throws CommandLoadException {
        LoaderDependencies dependencies = CommandFactory.createLoaderDependencies(mLineContext, getCurrentInstance(), getNotesManager(),
                getImages(), getParagraphFormatter().getNextCaseCorrectionManager(), mPendingCommands);
        SpanWrap wrap = info.getSpan().getStyle().getWrap();
        LoaderState status;
        if(SpanWrap.isWrapped(wrap)) {
            LineCommandsLoader loader = new LineCommandsLoader(dependencies, fontMetrics);
            status = loader.load(info);
        } else {
            CommandList<LineCommand> unwrappedCommandsTarget = new CommandList<>();
            LoaderDependencies subLoaderDependencies = CommandFactory.createLoaderDependencies(mLineContext, getCurrentInstance(), getNotesManager(),
                    getImages(), getParagraphFormatter().getNextCaseCorrectionManager(), unwrappedCommandsTarget);
            UnwrappedSpanCommandLoader loader = new UnwrappedSpanCommandLoader(dependencies, subLoaderDependencies, fontMetrics, wrap == SpanWrap.CONTINUE);
            status = loader.load(info, getFormatter().isDesignerFormatting());
        }

        processLoadedCommands();

        return getLineContentLoadingResult(status);
    }

    /**
     * When the line already holds commands and no next line follows, those commands go back in
     * front of the pending ones so everything is appended again in order. The appender is then
     * always given the pending list.
     */
    private void processLoadedCommands() throws CommandLoadException {
        if (Utils.isNotEmpty(mLineContext.getCurrentLineCommands())) {
            if (!mLineContext.isFollowedByNextLine()) {
                mixCurrentAndPendingCommands();
            }
        }
        mCommandsAppender.includeLineCommands(mPendingCommands, null);
    }

    private void mixCurrentAndPendingCommands() {
        CommandList.LineCommandCollection lineCommands = mLineContext.getCurrentLineCommands();
        // Inserting at index 0 keeps line commands ahead of pending ones. Clearing the line and
        // resetting x to 0 makes the appender lay them out again from the line start.
        mPendingCommands.addAll(0, lineCommands);
        lineCommands.clear();
        mLineContext.setCurrentXPosition(0);
    }

    /**
     * The next position is always remembered as the last line position. A finished item is
     * reported by the CURRENT_ITEM_FINISHED constant itself; otherwise the next position is
     * returned, since both are FormatterResult values.
     */
    private FormatterResult getLineContentLoadingResult(LoaderState status) {
        LineFormatPosition nextPosition = status.getNextPosition();
        setLastLinePosition(nextPosition);
        if (LoadingState.CURRENT_ITEM_FINISHED.equals(status.getLoadingState())) {
            return LoadingState.CURRENT_ITEM_FINISHED;
        }
        return nextPosition;
    }

    public LineFormatPosition getLastLinePosition() {
        return mLastLinePosition;
    }

    /**
     * Collects where formatting must restart if this line is redone: the format positions of every
     * command on the line and every pending command, except formatter-based content. If no such
     * command exists, the last loader position is used instead.
     */
    public ReformatPositions getReformatPositions() {
        ReformatPositions positions = new ReformatPositions();
        CommandList.LineCommandCollection lineCommands = mLineContext.getCurrentLineCommands();
        if (Utils.isNotEmpty(lineCommands)) {
            for (AbstractLineContributionCommand command : lineCommands) {
                if (!command.isFormatterBasedContent())
                    positions.addPosition(command.getFormatPositions());
            }
        }

        if (Utils.isNotEmpty(mPendingCommands)) {
            for (LineCommand command : mPendingCommands) {
                // The pending list holds general LineCommand values, and only contribution
                // commands carry format positions.
                if (command instanceof AbstractLineContributionCommand && !((AbstractLineContributionCommand) command).isFormatterBasedContent())
                    positions.addPosition(((AbstractLineContributionCommand) command).getFormatPositions());
            }
        }

        if (positions.isEmpty()) {
            positions.addPosition(mLastLinePosition);
        }
        return positions;
    }

    @Override
    public LineView getLineView() {
        return mLineContext.getLineView();
    }

    @Override
    public String getName() {
        return NAME;
    }

    public Point getTopLeft() {
        return mTopLeft;
    }

    /**
     * Builds one compound command for the whole line, sized from the shared size, and runs it with
     * an execution context that passes this formatter in two roles. Deferred formatting is
     * attached afterwards unless the formatter disables it.
     */
    public void executeLineCommands() {
        LineCompoundCommand lineCommand = new LineCompoundCommand(mLineContext, getSharedSize());
        LineExecutionContext lineExecutionContext = new LineExecutionContext(getViewFactory(), lineCommand, this, getMarkersManager(), getNotesManager(), this);
        lineCommand.setExecutionContext(lineExecutionContext);
        lineCommand.execute();

        if (!getFormatter().isDeferredFormattingDisabled()) {
            lineCommand.enableDeferredFormattingIfNeeded(getFormatter().getDeferredFormatter());
        }
    }

    /**
     * The order matters. Borders are computed from command positions before children are shifted;
     * the line view is sized after shifting, because shifting can grow the line height; the
     * emptiness check comes last. Content size is only added to the paragraph for lines that are
     * kept, and super always runs.
     */
    @Override
    void finishFormatting() {
        if (isInvalidElement()) {
            removeView(getView());
        } else {
            spanBordersFormatting();
            updatePositionsIfNeeded();
            updateLineViewDimensionProperties();
            PartialFormatterParagraph parFormatter = getParagraphFormatter();
            if (!removeLineIfEmpty()) {
                parFormatter.addContentSize(getLineHeight());
                parFormatter.lineFinished();
            }
        }
        super.finishFormatting();
    }

    /**
     * Applies the extra height that labels above content add to the line. An image box holding an
     * inline field moves by the line increment minus that field's own increment: an increment of
     * 300, a field increment of 100 and y 50 give y 250. Other parented views move by the full
     * increment, so y 50 becomes 350. Moves to a negative y are skipped. Each moved child may
     * raise the line height to its new bottom. Finally, the boundary boxes added by this line move
     * down by the same increment.
     */
    private void updatePositionsIfNeeded() {
        LineFormatterContext lineContext = getLineContext();
        int aboveLabelContentSizeIncrement = lineContext.getAboveLabelContentSizeIncrement();

        if (aboveLabelContentSizeIncrement > 0) {
            for (Object child : getView().getChildren()) {
                if (child instanceof ImageBoxView) {
                    InlineFieldView inlineFieldView = containsInlineFieldView((ImageBoxView) child);
                    if (inlineFieldView != null) {
                        ImageBoxView imageBoxView = (ImageBoxView) child;
                        Point p = imageBoxView.getPosition();

                        int decrement = inlineFieldView.getAboveLabelContentSizeIncrement();
                        int newY = aboveLabelContentSizeIncrement - decrement + p.getY();

                        if (newY >= 0) {
                            lineContext.updateLineHeightIfNeeded(newY + imageBoxView.getHeight());
                            imageBoxView.setPosition(Point.valueOf(p.getX(), newY));
                        }
                    }
                } else if (child instanceof ParentedView) {
                    ParentedView parentedView = (ParentedView) child;
                    Point p = parentedView.getPosition();
                    int newY = p.getY() + aboveLabelContentSizeIncrement;

                    if (newY >= 0) {
                        lineContext.updateLineHeightIfNeeded(newY + parentedView.getHeight());
                        parentedView.setPosition(Point.valueOf(p.getX(), newY));
                    }
                }
            }

            LineBoundaryHandler boundaryHandler = lineContext.getBoundaryHandler();
            BoundariesRegister boundariesRegister = boundaryHandler.getBoundariesRegister();
            List<BoundaryCommand> boundaries = boundariesRegister.getBoundaries();

            List<DimensionsContainer> boundaryDimensionContainers = new ArrayList<>();
            // Math.min keeps the sublist valid if the register has fewer entries than it had when
            // this line was created.
            for (BoundaryCommand boundaryCommand : boundaries.subList(Math.min(mFirstBoundaryIndex, boundaries.size()), boundaries.size())) {
                DimensionsContainer dimensionsContainer = boundaryCommand.getDimensionsContainer();
                // Several boundary commands can share one dimensions container, and shifting it
                // once per command would move it by a multiple of the increment.
                if (!boundaryDimensionContainers.contains(dimensionsContainer)) {
                    boundaryDimensionContainers.add(dimensionsContainer);
                }
            }

            for (DimensionsContainer dimensionsContainer : boundaryDimensionContainers) {
                Point originalPosition = dimensionsContainer.getPosition();
                dimensionsContainer.setPosition(Point.valueOf(originalPosition.getX(), originalPosition.getY() + aboveLabelContentSizeIncrement));
            }
        }
    }

    /**
     * Returns the first direct child that is an InlineFieldView, or null if the image box has
     * none.
     */
    private InlineFieldView containsInlineFieldView(ImageBoxView childView) {
        int count = childView.getChildCount();
        for (int i = 0; i < count; i++) {
            Object child = childView.getChild(i);
            if (child instanceof InlineFieldView) {
                return (InlineFieldView) child;
            }
        }
        return null;
    }

    /**
     * Walks the line's commands and groups consecutive commands that share the same span object
     * and the same instance into runs. Each run's box is accumulated, and when a run ends (span
     * change, instance change or last command) boundaries are created for it with that span's
     * borders. One provider is created lazily and reused for all runs.
     */
    private void spanBordersFormatting() {
        CommandList.LineCommandCollection commands = mLineContext.getCurrentLineCommands();
        Span currentSpan = null;
        Borders currentSpanBorders = null;
        BoundaryCommandsProvider boundariesProvider = null;
        CommandPartInstanceState instanceState = new CommandPartInstanceState(getFormatter(), commands);

        MutableDimensionContainer currentSpanDimensions = new MutableDimensionContainer();

        ContentView currentView = null;
        for (int i = 0; i < commands.size(); i++) {
            AbstractLineContributionCommand current = commands.get(i);

            // Every push is matched by a pop in the finally block, so the instance state stays
            // balanced if a command throws.
            boolean instanceChanged = instanceState.push(current);
            try {
                Span span = current.getSpanContext().getSpan();

                Span nextSpan = null;
                if (i + 1 < commands.size()) {
                    AbstractLineContributionCommand next = commands.get(i + 1);
                    nextSpan = next.getSpanContext().getSpan();
                }
                // The first flag is set when the span differs from the previous command's span.
                // The last flag is set when there is no next command or the next one belongs to
                // another span, so backgrounds are closed at span edges.
                current.updateBackgroundSize(span != currentSpan, nextSpan == null || nextSpan != span);
                // Flushes the previous run before the current command starts a new one;
                // currentSpan is null only for the first command.
                if (currentSpan != null && (currentSpan != span || instanceChanged)) {
                    boundariesProvider = createBoundaries(boundariesProvider, currentSpan, currentView, currentSpanDimensions, currentSpanBorders);
                    currentSpanDimensions = new MutableDimensionContainer();
                }

                updateSpanDimensions(current, currentSpanDimensions);

                currentSpan = span;
                // Only AbstractLineCommand instances supply a created view; other contribution
                // commands keep the view of an earlier command.
                if (current instanceof AbstractLineCommand) {
                    currentView = ((AbstractLineCommand) current).getCreatedView();
                }
                currentSpanBorders = span.getStyle().getBorder();

                // The last command flushes the run it belongs to, because no later iteration will
                // do so.
                if (i == commands.size() - 1) {
                    boundariesProvider = createBoundaries(boundariesProvider, currentSpan, currentView, currentSpanDimensions, currentSpanBorders);
                }
            } finally {
                instanceState.pop(current);
            }
        }
    }

    /**
     * Does nothing for spans without borders. Otherwise mDimension is replaced with the span's box
     * before the boundary box is computed from this formatter and the paragraph formatter. The
     * provider is returned so the caller can reuse it for later runs.
     */
    private BoundaryCommandsProvider createBoundaries(BoundaryCommandsProvider boundariesProvider, Span span, ContentView spanView,
                                                      MutableDimensionContainer spanDimensions, Borders borders) {
        if (borders != null) {
            if (boundariesProvider == null) {
                boundariesProvider = new BoundaryCommandsProvider(getParagraphFormatter().getParBoundariesRegister(), false);
            }

            updateSpanDimensionHandler(span, spanDimensions);
            DimensionsContainer boundariesDimensions = BoundaryCommandsProvider.calculateBoundaryBoxDimensions(this, getParagraphFormatter());

            boundariesProvider.initiateBoundaries(borders, spanView, boundariesDimensions, false, isRtl());
        }
        return boundariesProvider;
    }

    /**
     * The first command of a run fixes the run's position and height; later commands only add
     * width. For example, a command at left 0 with width 100, followed by one with width 40, gives
     * a run 140 wide with the first command's height.
     */
    private void updateSpanDimensions(AbstractLineContributionCommand command, MutableDimensionContainer spanDimensions) {
        if (spanDimensions.isDimensionInitialized()) {
            spanDimensions.extendSize(command.getWidth(), 0);
        } else {
            spanDimensions.setPosition(command.getLeft(), command.getTop());
            spanDimensions.setSize(command.getWidth(), command.getHeight());
        }
    }

    private void updateSpanDimensionHandler(Span span, MutableDimensionContainer spanDimensions) {
        updateDimensionHandler(new SpanContentAware(span, spanDimensions, this));
    }

    public void updateDimensionHandler(ContentAware contentAware) {
        mDimension = new DimensionPropertiesHandler(contentAware);
    }

    @Override
    public DimensionsContainer getBounariesBoxDimensions() {
        return createBoundaryBoxDimensions();
    }

    /**
     * With no span box set, the inline image parent supplies the dimensions. The outer container
     * is placed at the line's top-left merged with the border-box position, while the inner size
     * container keeps the unmerged border-box position.
     */
    private DimensionsContainer createBoundaryBoxDimensions() {
        if (mDimension == null) {
            updateDimensionHandler(new InlineImageParentContentAware(this));
        }
        Point mergedPosition = FormatterUtils.mergePoints(mTopLeft, mDimension.getBorderBoxPosition());
        DimensionsContainer sizeAware = new DimensionsContainer(mDimension.getBorderBoxPosition(), mDimension.getBorderBoxSize());
        return new DimensionsContainer.DecoratedDimensionsContainer(mergedPosition, Point.ZERO, sizeAware);
    }

    @Override
    public BoundariesAware getBoundariesAwareParent() {
        return getParagraphFormatter();
    }

    /**
     * Moves the line by the spacing difference and adds the same amount to the paragraph's content
     * size. A move above y 0 is clamped: a top of 100 with a difference of -150 ends at 0 with a
     * difference of -100. The new point comes from the view factory's position cache, and the
     * boundary handler is updated to match.
     */
    public void updateLineYPositionBasedOnSpacing(int realLineHeight) {
        PartialFormatterParagraph parFormatter = getParagraphFormatter();

        int positionDiff = countVerticalPositionDiff(parFormatter.getLineSpacing(), realLineHeight);
        if (positionDiff != 0) {
            int newYPosition = mTopLeft.getY() + positionDiff;
            if (newYPosition < 0) {
                newYPosition = 0;
                positionDiff = -mTopLeft.getY();
            }
            mTopLeft = getViewFactory().accessLinePositionCache(mTopLeft.getX(), newYPosition);
            mBoundaryHandler.setLineBoxPosition(mTopLeft);
            parFormatter.addContentSize(positionDiff);
        }
    }

    private void updateLineViewDimensionProperties() {
        ViewPropertiesHandler.setDimensions(mLineContext.getLineView(),
                mTopLeft,
                mLineContext.getLineWidth(),
                mLineContext.getLineHeight());
    }

    /**
     * A line view without children is removed. If it has a cleanup context, markers are retained
     * on it before removal. Returns true only when the line was removed.
     */
    private boolean removeLineIfEmpty() {
        LineView line = mLineContext.getLineView();
        if (line.getChildCount() == 0) {
            ViewCleanup.LineViewCleanup cleanupContext = (ViewCleanup.LineViewCleanup) line.getCleanupContext();
            if (cleanupContext != null) cleanupContext.retainMarkers();
            removeView(line);
            return true;
        }
        return false;
    }

    private void setLastLinePosition(LineFormatPosition lastLinePosition) {
        mLastLinePosition = lastLinePosition;
    }

    CommandList<LineCommand> getPendingCommands() {
        return mPendingCommands;
    }

    /**
     * Takes over the commands carried from the previous line and copies that line's last
     * character, so text decisions that depend on the preceding character continue across the
     * break.
     */
    public void definePendingCommands(CommandList<LineCommand> commands, LineFormatterContext previousLineContext) {
        mPendingCommands = commands;
        mLineContext.setLastChar(previousLineContext.getLastChar());
    }

    @Override
    public boolean isParBreakRequested() {
        return mLineContext.isParBreakRequested();
    }

    /**
     * Returns how far the line must move for the given spacing. It returns 0 for null or invalid
     * spacing and for any type not listed. With height 1000: PROPORTIONAL 150 gives
     * (int)(1.5*1000)-1000 = 500, where the cast truncates. AT_LEAST 1200 gives 200, but AT_LEAST
     * 800 gives 0. LEADING 200 gives 200 whatever the height. FIXED 800 gives -200, so it can be
     * negative.
     */
    public static int countVerticalPositionDiff(LineSpacing lineSpacing, int realLineHeight) {
        int lineYPositionDiff;
        if (lineSpacing == null || !lineSpacing.isValid()) return 0;

        lineYPositionDiff = 0;

        switch (lineSpacing.getType()) {
            case PROPORTIONAL: {
                double lineSpacingPercentage = lineSpacing.getValue().getValue(UnitValue.Unit.RELATIVE) / 100.0;
                int expectedLineHeightWithSpacing = (int) (lineSpacingPercentage * realLineHeight);

                lineYPositionDiff = expectedLineHeightWithSpacing - realLineHeight;
                break;
            }
            case AT_LEAST: {
                int lineSpacingInMpt = lineSpacing.getValue().getMpt();
                int diff = lineSpacingInMpt - realLineHeight;
                lineYPositionDiff = diff > 0 ? diff : 0;
                break;
            }
            case LEADING: {
                lineYPositionDiff = lineSpacing.getValue().getMpt();
                break;
            }
            case FIXED: {
                int lineSpacingInMpt = lineSpacing.getValue().getMpt();
                lineYPositionDiff = lineSpacingInMpt - realLineHeight;
                break;
            }
        }
        return lineYPositionDiff;
    }

    /**
     * A line reports 0 for every orientation.
     */
    @Override
    public int getMBPIn(Orientation orientation) {
        return 0;
    }

    /**
     * Commands still pending at validation mean content did not fit. Unless the overflow info says
     * the paragraph is wrapped, a non-fatal ElementException about an unwrapped element exceeding
     * the line is thrown.
     */
    @Override
    protected void elementSpecificValidation() throws ElementException {
        if (Utils.isNotEmpty(getPendingCommands())) {
            PartialFormatterParagraph paragraphFormatter = getParagraphFormatter();
            if (!mLineContext.getLineHorizontalOverflowInfo().isParagraphWrapped()) {
                Par element = paragraphFormatter.getElement();
                ElementException elementException = new ElementException(element, FormatterMessagesService.Instance.get().unwrappredElementExceedingLine(element.toString()));
                elementException.setFatal(false);
                throw elementException;
            }
        }
    }

    /**
     * Turns validation into a visitor result. With no exception the result is CONTINUE. With ERROR
     * overflow the exception goes to the global handler and formatting continues; any other
     * overflow mode skips the children.
     */
    public DOMVisitorResult validateLine() {
        try {
            elementSpecificValidation();
            return DOMVisitorResult.CONTINUE;
        } catch(ElementException e) {
            HorizontalOverflow horizontalOverflow = mLineContext.getLineHorizontalOverflowInfo().getHorizontalOverflow();
            if(horizontalOverflow == HorizontalOverflow.ERROR) {
                ElementException.globalHandler(e);
                return DOMVisitorResult.CONTINUE;
            }
            return DOMVisitorResult.SKIP_CHILDREN;
        }
    }

    public LineFormatterContext getLineContext() {
        return mLineContext;
    }


    /**
     * Inline label containers are not formatted as line content; their children are skipped.
     */
    @Override
    public DOMVisitorResult visitInlineLabelContainerStart(InlineLabelContainer element, Map userData) throws DOMVisitorException {
        return DOMVisitorResult.SKIP_CHILDREN;
    }

    /**
     * Adds boundaries to the paragraph's shared register and tracks the current line box position.
     * Because the register is shared, the line records the register size at construction to tell
     * its own boundaries apart.
     */
    public static class LineBoundaryHandler {
        private final BoundariesRegister mBoundariesRegister;
        private Point mLineBoxPosition;

        public LineBoundaryHandler(Point lineBoxPosition, BoundariesRegister boundariesRegister) {
            mLineBoxPosition = lineBoxPosition;
            mBoundariesRegister = boundariesRegister;
        }

        public void addBoundary(BoundaryCommand boundary) {
            mBoundariesRegister.addBoundary(boundary);
        }

        public Point getLineBoxPosition() {
            return mLineBoxPosition;
        }

        public void setLineBoxPosition(Point lineBoxPosition) {
            mLineBoxPosition = lineBoxPosition;
        }

        public BoundariesRegister getBoundariesRegister() {
            return mBoundariesRegister;
        }
    }
}
