/*
 * Splits a span item's resolved text into words one character at a time and turns each finished
 * word into a text, hyphenable-text or composition command, which then registers itself with this
 * loader. A WordComposer collects the word's characters, WordPositionProvider tracks the span
 * offset and current word length, WordMetricsProvider tracks spacing, and SpecialCharsLoader takes
 * special characters, collecting hyphen and word-joiner positions. load(T) resolves the text,
 * places marker-brace, page-number and page-count commands around the words, and sets the
 * formatter's RTL flag if any character needs it. Each flush resets the per-word state, and the
 * next word starts at the offset where the previous one ended.
 */
package de.dorrevia.mtext.tonic.format.line.loader.words;

import de.dorrevia.mtext.bidi.BidiClass;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.AbstractScopedSpanItem;
import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.format.CaseCorrectionManager;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.command.CommandUtil;
import de.dorrevia.mtext.tonic.format.command.context.WordCommandContext;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.command.line.TextCommand;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.exception.CommandLoadException;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.appender.CompositionContainer;
import de.dorrevia.mtext.tonic.format.line.appender.RegistrationAware;
import de.dorrevia.mtext.tonic.format.line.helpers.HorizontalSpacingOperators;
import de.dorrevia.mtext.tonic.format.line.helpers.SpanPositionsContainer;
import de.dorrevia.mtext.tonic.format.line.loader.LoaderDependencies;
import de.dorrevia.mtext.tonic.format.line.loader.SpanItemLoader;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanWordContext;
import de.dorrevia.mtext.tonic.format.line.loader.state.LoadingState;
import de.dorrevia.mtext.tonic.format.partial.SpanViewPositionLookupVisitor;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.proptypes.CharIndices;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance belongs to one span context, because its position provider is seeded with that
 * context's span offset in the constructor.
 */
public class WordsLoader<T extends SpanItem> extends SpanItemLoader<T> {
    private final WordsLoaderContext mContext;
    private final WordComposer mWordComposer;
    protected final WordPositionProvider mPositionProvider;
    private final WordMetricsProvider mMetricsProvider;
    private final SpecialCharsLoader mSpecialChars;

    private final SpanPositionsContainer mPositions;
    /**
     * Set only while load(T) runs, and only when the item is Data and not ignored. It is passed to
     * every command created for the item's words.
     */
    private Data mTextFromDataNode;
    private boolean mIgnoreIsFromDataNode = false;
    private boolean mReduceMultipleBlanks;
    /**
     * Span offsets of spaces dropped as repeated blanks. The list is created lazily, attached to
     * the next flushed TextCommand as invisible char indices, and then cleared.
     */
    private List<Integer> mReducedSpacesOffsets;

    /**
     * Once true it is never reset here, so later characters skip the bidi lookup.
     */
    private boolean mRTLProcessingNeeded;

    public WordsLoader(LoaderDependencies dependencies,
                       WordsLoaderContext context,
                       SpanPositionsContainer positions) {
        super(dependencies);
        mContext = context;
        mPositions = positions;
        mWordComposer = new WordComposer();
        mMetricsProvider = new WordMetricsProvider(context);
        mPositionProvider = new WordPositionProvider(context.getSpanOffset());
        mSpecialChars = new SpecialCharsLoader(mPositionProvider, this, dependencies);
        SpanStyle style = context.getSpan().getStyle();
        // Boolean.TRUE.equals makes an unset (null) style value count as false.
        mReduceMultipleBlanks = Boolean.TRUE.equals(style.getReduceMultipleBlanks());
    }

    protected WordsLoaderContext getContext() {
        return mContext;
    }

    protected SpanPositionsContainer getPositions() {
        return mPositions;
    }

    @Override
    public void load(T spanItem) throws CommandLoadException {
        try {
            mSpanItem = spanItem;
            String text = spanItem.resolveText(getCurrentInstance(), mContext.getLanguage());
            if (spanItem instanceof AbstractMarkerRef) {
                ((AbstractMarkerRef) spanItem).updateStringValue(text, getCurrentInstance());
            }
            else if (text != null && text.length() == 0 &&
                    spanItem instanceof AbstractScopedSpanItem) {
                // set last char to 1 (like in normal text)
                getLineContext().setLastChar('1');
            }
            // After setIgnoreIsFromDataNode(true), a Data item is not treated as coming from a
            // data node.
            mTextFromDataNode = (!mIgnoreIsFromDataNode && spanItem instanceof Data ?
                    (Data) spanItem :
                    null);

            // The opening marker brace is added before the word commands, and page or
            // closing-brace commands are added after them, so in command order they bracket the
            // text.
            initialSpanItemRegistration(spanItem);
            loadTextCommands(text);
            additionalSpanItemRegistration(spanItem);

            if (mRTLProcessingNeeded) {
                // we inform formatter that we may have RTL input data. if so
                // the formatter handles BiDi stuff when appending to line
                getFormatter().setRTLProcessingNeeded(true);
            }
        }
        finally {
            // Cleared even when loading throws, so the node cannot leak into the next item.
            mTextFromDataNode = null;
        }
    }

    protected void loadTextCommands(String text) throws CommandLoadException {
        // A null text leaves the line context's last char unchanged.
        if (text == null)
            return;

        LineFormatterContext lineContext = getLineContext();
        // Starting from the line context's last char lets blank reduction span item boundaries: a
        // space ending one item followed by a space starting the next is reduced.
        char previousChar = lineContext.getLastChar();
        // Loading begins at the container's formatting position rather than at 0.
        int spanPosition = getPositions().getSpanItemFormattingPosition();
        int len = text.length();

        for (; spanPosition < len; spanPosition++) {
            char currentChar = text.charAt(spanPosition);
            WordComposer.WordLoadingStatus status = load(currentChar, previousChar);
            // A flush is deferred while the next character is a space. With reduction on and "a
            // b", the space at index 2 is recorded as reduced and returns WORD_IS_AVAILABLE; index
            // 3 holds 'b', so the flush happens there, after both spaces.
            if (WordComposer.WordLoadingStatus.WORD_IS_AVAILABLE == status &&
                    (spanPosition + 1 >= len || text.charAt(spanPosition + 1) != ' '))
                flushAvailableWord(false, true);
            previousChar = currentChar;
        }

        // isPendingWord=true also emits a word that consists only of reduced blanks.
        flushAvailableWord(true, true);
        lineContext.setLastChar(previousChar);
    }

    /**
     * Order matters: RTL detection sees every character, reduced blanks skip both special-char
     * handling and the composer, and special chars never reach the composer.
     */
    public WordComposer.WordLoadingStatus load(char currentChar, char previousChar) throws CommandLoadException {
        if (!mRTLProcessingNeeded) {
            byte charClass = BidiClass.getBidiClass(currentChar);
            // bidi classes that require RTL processing
            if (charClass == 4 || charClass == 5)
                mRTLProcessingNeeded = true;
        }

        if (mReduceMultipleBlanks &&
                previousChar == ' ' &&
                currentChar == ' ') {
            if (mReducedSpacesOffsets == null)
                mReducedSpacesOffsets = new ArrayList<Integer>();
            // The offset is recorded before the word length grows. The dropped space still counts
            // toward word length, so later offsets stay aligned with the source text.
            mReducedSpacesOffsets.add(mPositionProvider.getCurrentSpanOffset());
            mPositionProvider.incrementWordLength();
            return WordComposer.WordLoadingStatus.WORD_IS_AVAILABLE;
        }

        // A special char is not added to the word. If no word is pending, its offset is flushed at
        // once.
        if (mSpecialChars.load(currentChar)) {
            tryToFlushSpecialCharsOffset();
            return WordComposer.WordLoadingStatus.SPECIAL_CHAR_NOT_ADDED;
        }

        mPositionProvider.incrementWordLength();
        mMetricsProvider.processCharMetrics(currentChar);
        return mWordComposer.addChar(currentChar);
    }

    public void flushAvailableWord(boolean isPendingWord, boolean flushSpecialChars)
            throws CommandLoadException {
        // hasContent counts only composer characters, so without the second condition a trailing
        // run of reduced blanks would never be marked invisible.
        if (hasContent() || (isPendingWord && hasReducedBlanks())){
            RegistrationAware result = flushWordCommand(isPendingWord);
            result.register(this);
        }
        if (flushSpecialChars) {
            tryToFlushSpecialCharsOffset();
        }
    }

    private boolean hasReducedBlanks() {
        return mReduceMultipleBlanks && mReducedSpacesOffsets != null && !mReducedSpacesOffsets.isEmpty();
    }


    @Override
    public LineFormatPosition getPosition() {
        return createLineFormatPosition(0);
    }

    /**
     * Builds the word command from the composer's current word, then resets all per-word state
     * through finishWordFlush.
     */
    public RegistrationAware flushWordCommand(boolean isPendingWord) throws CommandLoadException {

        WordCommandContext wordContext = createCommandContext();
        RegistrationAware content;
        if (mSpecialChars.hasAvailableHyphens()) {
            content = createHyphenableCommand(wordContext, isPendingWord);
        } else {
            content = CommandFactory.createTextCommand(wordContext, isPendingWord,
                    mTextFromDataNode, mSpanItem.getSpanItemId());
        }

        // Only a TextCommand receives the word-joiner position; a CompositionContainer does not.
        if (mSpecialChars.getWordJoinerPosition() > -1 && content instanceof TextCommand)
            ((TextCommand) content).setWordJoinerPosition(mSpecialChars.getWordJoinerPosition());

        if (hasReducedBlanks()){
            if (content instanceof TextCommand) {
                TextCommand textCommand = (TextCommand) content;
                for (Integer offset : mReducedSpacesOffsets) {
                    textCommand.addInvisibleCharIndicesFromOffset(offset, false);
                }
            }
            // The list is cleared even when the content is not a TextCommand, so offsets never
            // carry into the next word.
            mReducedSpacesOffsets.clear();
        }

        finishWordFlush();
        return content;
    }

    /**
     * Called only when hyphens were collected for the current word.
     */
    private RegistrationAware createHyphenableCommand(WordCommandContext wordContext, boolean isPendingWord) {
        CharIndices hyphens = new CharIndices();
        // Hyphen positions are given with the negated span offset of the word context, e.g. -10
        // for a word at offset 10, so that a hyphen at 13 maps to index 3 within the word.
        hyphens.addIndices(mSpecialChars.getHyphens(),
                -wordContext.getSpanContext().getSpanOffset());

        RegistrationAware content;
        // When formatter symbols are rendered, the word is split into syllables inside a container
        // that also renders the soft hyphen.
        if (getLineContext().getFormatterConfiguration().isRenderFormatterSymbols()) {
            CompositionContainer targetContainer = new CompositionContainer();
            CommandUtil.addSyllablesBasedOn(targetContainer, wordContext.getSpanContext(),
                    hyphens, mTextFromDataNode, mSpanItem.getSpanItemId());
            targetContainer.containRenderedSoftHyphen(true);
            targetContainer.setHyphens(hyphens);
            content = targetContainer;
        }
        else {
            content = CommandFactory.createHyphenableTextCommand(
                    wordContext, isPendingWord, hyphens, mTextFromDataNode,
                    mSpanItem.getSpanItemId());
        }
        return content;
    }

    /**
     * Advances the last span offset by the word length before clearing, because clearWord resets
     * that length to zero.
     */
    public void finishWordFlush() {
        mPositionProvider.updateLastSpanOffsetByWordLength();
        clearWord();
    }

    public boolean hasContent() {
        return mWordComposer.getWordLength() > 0;
    }

    @Override
    public SpanOffsetContext getSpanContext() {
        // Uses the current span offset, where the next character goes, whereas
        // createCommandContext uses the last span offset, where the current word starts.
        LineFormatPosition linePosition = new LineFormatPosition(
                mPositionProvider.getCurrentSpanOffset(), mContext.getFormatPosition());
        return CommandFactory.createSpanContext(linePosition, mContext.getFontMetrics());
    }

    private LineFormatPosition createLineFormatPosition(int positionExtraOffset) {
        int offset = mPositionProvider.getCurrentSpanOffset() + positionExtraOffset;
        return new LineFormatPosition(offset, mContext.getFormatPosition());
    }

    /**
     * May change the composer's word in place through case correction. The SpanWordContext
     * receives the possibly corrected string.
     */
    protected WordCommandContext createCommandContext() {
        StringBuilder word = mWordComposer.getWord();
        HorizontalSpacingOperators spacing = mContext.getHorizontalSpacing();
        CaseCorrectionManager caseCorrectionManager =
                mDependencies.getCaseCorrectionManager();
        boolean hasCaseCorrection = caseCorrectionManager.hasCaseCorrection();

        if (hasCaseCorrection) {
            if (shouldApplyCaseCorrection()) {
                if (caseCorrectionManager.applyCaseCorrection(word, 0)) {
                    // we must work with a copy of the spacing object because it is now
                    // created dependent on case correction
                    spacing = new HorizontalSpacingOperators(spacing);
                    spacing.resetSpacingValueBasedOn(word, mContext.getFontMetrics());
                }
            } else {
                // skip case correction if the original span view is no case correction candidate
                hasCaseCorrection = false;
            }
        }
        LineFormatPosition linePosition = new LineFormatPosition(
                mPositionProvider.getLastSpanOffset(), mContext.getFormatPosition());
        SpanWordContext spanContext = new SpanWordContext(word.toString(), hasCaseCorrection,
                linePosition, mContext.getFontMetrics());
        return CommandFactory.createCommandContext(spanContext, spacing);
    }

    /**
     * Without reformatting, case correction always applies. With reformatting, it applies only if
     * the span view with the same id in the original document, reached through the first original
     * page's parent, exists and is a candidate. If no view is found, the result is false.
     */
    private boolean shouldApplyCaseCorrection() {
        TonicFormatter formatter = mDependencies.getFormatter();
        if (!formatter.isReformatEnabled())
            return true;

        DocumentView original = (DocumentView) formatter.getReformatManager().getOriginalPageViewAtIndex(0).getParent();
        String id = ViewFactory.makeViewId(mContext.getSpan(), getCurrentInstance());
        SpanViewPositionLookupVisitor lookup = new SpanViewPositionLookupVisitor(id);
        List<ViewTreePosition> positions = lookup.findPositions(original);
        if (!Utils.isEmpty(positions)) {
            SpanView spanView = (SpanView) positions.get(0).resolve(original);
            return spanView != null && spanView.isCaseCorrectionCandidate();
        }
        return false;
    }

    /**
     * Resets all four per-word helpers. Any reduced-blank offsets are cleared separately in
     * flushWordCommand.
     */
    protected void clearWord() {
        mWordComposer.clear();
        mPositionProvider.resetWordLength();
        mMetricsProvider.reinitiateSpacingOperators();
        mSpecialChars.clearHyphens();
    }

    private void tryToFlushSpecialCharsOffset() {
        // Special-char offsets are flushed only between words. While a word is pending, they wait
        // for that word's flush.
        if (mWordComposer.getWordLength() == 0)
            mSpecialChars.flushSpecialCharsOffset();
    }

    @Override
    public LoadingState getLoadingState() {
        // This loader never stops or alters the loading sequence.
        return LoadingState.CONTINUE;
    }

    protected SpecialCharsLoader getSpecialChars() {
        return mSpecialChars;
    }

    private void additionalSpanItemRegistration(SpanItem spanItem) {
        if (spanItem instanceof PageNumber) {
            // The command is built at the current offset, which is then advanced by the item's
            // length so the next item starts after it.
            add(CommandFactory.createPageNumberCommand((PageNumber) spanItem,
                    CommandFactory.createCommandContextFrom(getSpanContext())));
            // we must increment span offset
            incrementSpanOffsetForNextItem(spanItem.length(getCurrentInstance(), mContext.getLanguage()));
        }
        else if (spanItem instanceof PageCount) {
            add(CommandFactory.createPageCountCommand((PageCount) spanItem,
                    CommandFactory.createCommandContextFrom(getSpanContext())));
            // we must increment span offset
            incrementSpanOffsetForNextItem(spanItem.length(getCurrentInstance(), mContext.getLanguage()));
        }
        else if (spanItem instanceof AbstractMarkerRef) {
            // The closing marker brace is added only in design mode for this span, matching the
            // opening brace in initialSpanItemRegistration.
            DesignerContext context = ContextRegistry.getInstance().get(DesignerContext.class);
            SpanOffsetContext spanContext = getSpanContext();
            if (context != null && context.isDesignModeEnabled(spanContext.getSpan())) {
                add(CommandFactory.createMarkerBraceCommand(false, spanContext, spanItem.getSpanItemId()));
            }
        }
    }

    private void initialSpanItemRegistration(SpanItem spanItem) {
        if (spanItem instanceof AbstractMarkerRef) {
            DesignerContext context = ContextRegistry.getInstance().get(DesignerContext.class);
            SpanOffsetContext spanContext = getSpanContext();
            if (context != null && context.isDesignModeEnabled(spanContext.getSpan())) {
                // true marks the opening brace, false in additionalSpanItemRegistration marks the
                // closing one.
                add(CommandFactory.createMarkerBraceCommand(true, spanContext, spanItem.getSpanItemId()));
            }
        }
    }

    private void incrementSpanOffsetForNextItem(int length) {
        mPositionProvider.incrementSpanOffset(length);
    }

    public Data getTextFromDataNode() {
        // Non-null only while load(T) is running.
        return mTextFromDataNode;
    }

    /**
     * Takes effect on the next load(T) call and stays in force until changed.
     */
    public void setIgnoreIsFromDataNode(boolean ignoreIsFromDataNode) {
        this.mIgnoreIsFromDataNode = ignoreIsFromDataNode;
    }
}
