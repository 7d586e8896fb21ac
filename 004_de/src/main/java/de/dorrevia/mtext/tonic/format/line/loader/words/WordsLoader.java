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
 * Tokenizer class splitting the input text chars into word fragments.
 */
public class WordsLoader<T extends SpanItem> extends SpanItemLoader<T> {
    /** Data context containing all dependencies required further down in the hierarchies. */
    private final WordsLoaderContext mContext;
    /** Composer generating the word content of single word parts. */
    private final WordComposer mWordComposer;
    /** Provider detecting the exact position (offset) of a word or part of a word. */
    protected final WordPositionProvider mPositionProvider;
    /** Provider detecting the word width and associated operations. */
    private final WordMetricsProvider mMetricsProvider;
    /** Positioned special characters (e.g. soft hyphen) storage. */
    private final SpecialCharsLoader mSpecialChars;
    /** Offsets (of span items) located while flowing through the span item. */
    private final SpanPositionsContainer mPositions;
    /** Optional data node associated with a given span item. */
    private Data mTextFromDataNode;
    /** Ignoring access to {@code mTextFromDataNode}. */
    private boolean mIgnoreIsFromDataNode = false;
    /** Triggers removal of multiple blanks if enabled in the span style. */
    private boolean mReduceMultipleBlanks;
    /** Offsets of spaces removed before flushing the current span (word) item. */
    private List<Integer> mReducedSpacesOffsets;
    /** Marks the availability of Bidi/RTL chars. */
    private boolean mRTLProcessingNeeded;

    /**
     * Creates a loader object.
     *
     * @param dependencies formatter data context containing all data (e.g. caches) required globally
     * @param context context object containing data required for loading commands
     * @param positions offset location data of the span item, e.g. the position to continue formatting from
     */
    public WordsLoader(LoaderDependencies dependencies, WordsLoaderContext context, SpanPositionsContainer positions) {
        super(dependencies);
        mContext = context;
        mPositions = positions;
        mWordComposer = new WordComposer();
        mMetricsProvider = new WordMetricsProvider(context);
        mPositionProvider = new WordPositionProvider(context.getSpanOffset());
        mSpecialChars = new SpecialCharsLoader(mPositionProvider, this, dependencies);

        SpanStyle style = context.getSpan().getStyle();
        // A style value of null is treated as false.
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
            //resolve the current span item's text
            String text = spanItem.resolveText(getCurrentInstance(), mContext.getLanguage());
            if(spanItem instanceof AbstractMarkerRef) {
                ((AbstractMarkerRef) spanItem).updateStringValue(text, getCurrentInstance());
            }else if(text != null && text.length() == 0 && spanItem instanceof AbstractScopedSpanItem) {
                // An empty scoped item overwrites the remembered last char with a non-blank. A
                // leading blank in the next span item is then not dropped as a duplicate.
                getLineContext().setLastChar('1');
            }
            // The data node is kept only for the duration of this load. It is cleared in the
            // finally block, so getTextFromDataNode returns null outside load.
            mTextFromDataNode = !mIgnoreIsFromDataNode && spanItem instanceof Data ? (Data) spanItem : null;

            // The opening brace is added before the text commands and the closing brace after
            // them, so in design mode the braces enclose the marker text.
            initialSpanItemRegistration(spanItem);
            loadTextCommands(text);
            additionalSpanItemRegistration(spanItem);

            // The formatter flag is only ever set to true here and is never reset. Once any char
            // has Bidi class 4 or 5, that applies to this loader's remaining chars as well.
            if(mRTLProcessingNeeded) {
                getFormatter().setRTLProcessingNeeded(true);
            }
        } finally {
            // the data node is reset even if loading failed
            mTextFromDataNode = null;
        }
    }


    /**
     * Loads the word text commands from the given input text.
     *
     * @param text text for which the char commands are loaded
     * @throws CommandLoadException
     */
    protected void loadTextCommands(String text) throws CommandLoadException {
        if(text == null) {
            return;
        }
        final LineFormatterContext lineContext = getLineContext();
        char previousChar = lineContext.getLastChar();
        // Loading starts from the stored formatting position rather than 0, so a span item can be
        // resumed in the middle of its text.
        int spanPosition = getPositions().getSpanItemFormattingPosition();
        int len = text.length();
        char currentChar;
        for (; spanPosition < len; spanPosition++) {
            currentChar = text.charAt(spanPosition);
            // an available word is not flushed yet while a blank follows it
            if(WordComposer.WordLoadingStatus.WORD_IS_AVAILABLE == load(currentChar, previousChar)
                    && (spanPosition + 1 >= len || text.charAt(spanPosition + 1) != ' ')) {
                flushAvailableWord(false, true);
            }
            previousChar = currentChar;
        }
        // flush the pending word and remember the last char for the next span item
        flushAvailableWord(true, true);
        lineContext.setLastChar(previousChar);
    }

    /**
     * Loads either a word text or special (not visible) char.
     *
     * @param currentChar char currently available within the text input
     * @param previousChar char before the current char within the text input
     * @return {@code WordLoadingStatus.WORD_IS_AVAILABLE} if a split is needed because no more chars can be added to
     * the current command
     * @throws CommandLoadException
     */
    public WordComposer.WordLoadingStatus load(char currentChar, char previousChar) throws CommandLoadException {
        if(!mRTLProcessingNeeded) {
            byte charClass = BidiClass.getBidiClass(currentChar);
            // After the flag is set, the lookup is skipped for all following chars.
            if (charClass == 4 || charClass == 5) {
                mRTLProcessingNeeded = true;
            }
        }

        // Only the second and later blanks of a run are dropped. In "a   b" the first blank goes
        // into the word, and the offsets of the other two are recorded as reduced blanks.
        if(mReduceMultipleBlanks && previousChar == ' ' && currentChar == ' ') {
            // if the span item should be parsed so that double blanks are converted into a single space,
            // we collect the offset but don't add the current char to the word
            if(mReducedSpacesOffsets == null) {
                mReducedSpacesOffsets = new ArrayList<>();
            }
            mReducedSpacesOffsets.add(mPositionProvider.getCurrentSpanOffset());
            // the skipped char still counts for the word length so that following offsets stay correct
            mPositionProvider.incrementWordLength();
        }else if(mSpecialChars.load(currentChar)) { // special chars load
            // A special char ends the current command. Its offset is flushed right away only when
            // no word text is pending.
            tryToFlushSpecialCharsOffset();
            // load a special char alone means, that no more chars can be added to the current command
            return WordComposer.WordLoadingStatus.SPECIAL_CHAR_NOT_ADDED;
        } else { // text chars load
            mPositionProvider.incrementWordLength();
            mMetricsProvider.processCharMetrics(currentChar);
            return mWordComposer.addChar(currentChar);
        }
        // Reaching this point means a blank was just dropped, and the caller treats it like a
        // completed word.
        return WordComposer.WordLoadingStatus.WORD_IS_AVAILABLE;
    }

    /**
     * Flushes already completed words.
     *
     * @param isPendingWord a non-full word that might be continued in the next span item
     * @param flushSpecialChars enables flushing special chars
     * @throws CommandLoadException
     */
    public void flushAvailableWord(boolean isPendingWord, boolean flushSpecialChars) throws CommandLoadException {
        // A word made only of dropped blanks has no content, but it is still flushed at the end of
        // the text so its recorded offsets reach a command.
        if(hasContent() || isPendingWord && hasReducedBlanks()) {
            RegistrationAware result = flushWordCommand(isPendingWord);
            result.register(this);
        }
        if(flushSpecialChars) {
            tryToFlushSpecialCharsOffset();
        }
    }

    private boolean hasReducedBlanks() {
        if(mReduceMultipleBlanks && mReducedSpacesOffsets != null && !mReducedSpacesOffsets.isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public LineFormatPosition getPosition() {
        // The position is the current span offset with no extra offset added.
        return createLineFormatPosition(0);
    }

    /**
     * Completes the currently available word content to a new command and registers the new span offset.
     *
     * @param isPendingWord a non-full word that might be continued in the next span item
     * @return command containing the available word content
     * @throws CommandLoadException
     */
    public RegistrationAware flushWordCommand(boolean isPendingWord) throws CommandLoadException {
        WordCommandContext wordContext = createCommandContext();
        RegistrationAware content;
        if(mSpecialChars.hasAvailableHyphens()) {
            content = createHyphenableCommand(wordContext, isPendingWord);
        }else {
            content = CommandFactory.createTextCommand(
                    wordContext,
                    isPendingWord,
                    mTextFromDataNode,
                    mSpanItem.getSpanItemId());
        }
        // A joiner position of -1 means none was seen. The position is applied only when the
        // result is a TextCommand.
        if(mSpecialChars.getWordJoinerPosition() > -1 && content instanceof TextCommand) {
            ((TextCommand)content).setWordJoinerPosition(mSpecialChars.getWordJoinerPosition());
        }

        if(hasReducedBlanks()) {
            // The offsets are only added when the flushed content is a TextCommand.
            if(content instanceof TextCommand) {
                TextCommand textCommand = (TextCommand) content;
                for(Integer offset : mReducedSpacesOffsets) {
                    textCommand.addInvisibleCharIndicesFromOffset(offset, false);
                }
            }
            // clear since they belong to the flushed word only
            mReducedSpacesOffsets.clear();
        }
        finishWordFlush();
        return content;
    }

    /**
     * Creates a command supporting the rendering of formatter symbols - if requested - or hyphenation.
     *
     * @param wordContext context providing data about the word and related meta-data
     * @param isPendingWord a non-full word that might be continued in the next span item
     * @return created command
     */
    private RegistrationAware createHyphenableCommand(WordCommandContext wordContext, boolean isPendingWord) {
        CharIndices hyphens = new CharIndices();
        // Hyphen positions are stored as span offsets and become word-relative here. A hyphen at
        // offset 12 in a word starting at offset 10 becomes index 2.
        hyphens.addIndices(mSpecialChars.getHyphens(), -wordContext.getSpanContext().getSpanOffset());
        RegistrationAware content;
        // When formatter symbols are rendered, the word is split into syllables inside a container
        // that renders the soft hyphen. Otherwise a single hyphenable command is built.
        if(getLineContext().getFormatterConfiguration().isRenderFormatterSymbols()) {
            CompositionContainer targetContainer = new CompositionContainer();
            CommandUtil.addSyllablesBasedOn(
                    targetContainer,
                    wordContext.getSpanContext(),
                    hyphens,
                    mTextFromDataNode,
                    mSpanItem.getSpanItemId());
            targetContainer.containRenderedSoftHyphen(true);
            targetContainer.setHyphens(hyphens);
            content = targetContainer;
        }
        else {
            content = CommandFactory.createHyphenableTextCommand(
                    wordContext,
                    isPendingWord,
                    hyphens,
                    mTextFromDataNode,
                    mSpanItem.getSpanItemId());
        }
        return content;
    }

    /**
     * Finalizes the flushing of a word.
     */
    public void finishWordFlush() {
        // The last span offset must move forward by the word length before clearWord resets that
        // length. Otherwise the next word would start at the old offset.
        mPositionProvider.updateLastSpanOffsetByWordLength();
        clearWord();
    }

    /**
     * Checks if the word has content or not.
     *
     * @return {@code true} if the word contain at least one text char
     */
    public boolean hasContent() {
        if(mWordComposer.getWordLength() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public SpanOffsetContext getSpanContext() {
        LineFormatPosition formatPosition = new LineFormatPosition(
                mPositionProvider.getCurrentSpanOffset(),
                mContext.getFormatPosition());
        return CommandFactory.createSpanContext(formatPosition, mContext.getFontMetrics());
    }

    private LineFormatPosition createLineFormatPosition(int positionExtraOffset) {
        int offset = mPositionProvider.getCurrentSpanOffset() + positionExtraOffset;
        return new LineFormatPosition(offset, mContext.getFormatPosition());
    }

    /**
     * Creates a new command context.
     *
     * @return new command context
     */
    protected WordCommandContext createCommandContext() {
        final StringBuilder word = mWordComposer.getWord();
        HorizontalSpacingOperators spacing = mContext.getHorizontalSpacing();
        CaseCorrectionManager caseCorrectionManager = mDependencies.getCaseCorrectionManager();
        boolean hasCaseCorrection = caseCorrectionManager.hasCaseCorrection();
        if(hasCaseCorrection) {
            if(shouldApplyCaseCorrection()) {
                if(caseCorrectionManager.applyCaseCorrection(word, 0)) {
                    // The reset works on a new operators instance instead of the one held by the
                    // context, which other words still use.
                    spacing = new HorizontalSpacingOperators(spacing);
                    spacing.resetSpacingValueBasedOn(word, mContext.getFontMetrics());
                }
            }else {
               // When reformatting and the span is not a candidate, the span context reports that
               // no case correction was applied.
               hasCaseCorrection = false;
            }
        }
        final LineFormatPosition formatPosition = new LineFormatPosition(
                mPositionProvider.getLastSpanOffset(),
                mContext.getFormatPosition());
        final SpanWordContext spanContext = new SpanWordContext(
                word.toString(),
                hasCaseCorrection,
                formatPosition,
                mContext.getFontMetrics());
        return CommandFactory.createCommandContext(spanContext, spacing);
    }

    /**
     * Checks if case corrections should be applied.
     */
    private boolean shouldApplyCaseCorrection() {
        TonicFormatter formatter = mDependencies.getFormatter();
        // Without reformatting, every span gets case correction. With reformatting, only spans
        // whose view in the original document is marked as a candidate get it.
        if (!formatter.isReformatEnabled()) {
            return true;
        } else {
            //we need to check if the span item is a candidate for case corrections or not
            DocumentView original = (DocumentView) formatter.getReformatManager().getOriginalPageViewAtIndex(0).getParent();
            String id = ViewFactory.makeViewId(mContext.getSpan(), getCurrentInstance());
            SpanViewPositionLookupVisitor lookup = new SpanViewPositionLookupVisitor(id);
            List<ViewTreePosition> positions = lookup.findPositions(original);
            if(!Utils.isEmpty(positions)) {
                // Only the first matching position is checked. If no view is found, the span is
                // treated as not a candidate.
                SpanView spanView = (SpanView) positions.get(0).resolve(original);
                if(spanView != null && spanView.isCaseCorrectionCandidate()) {
                    return true;
                }
                return false;
            }
            return false;
        }
    }

    protected void clearWord() {
        mWordComposer.clear();
        mPositionProvider.resetWordLength();
        mMetricsProvider.reinitiateSpacingOperators();
        mSpecialChars.clearHyphens();
    }

    private void tryToFlushSpecialCharsOffset() {
        // When word text is pending, the special char offset is kept until that word is flushed.
        if(mWordComposer.getWordLength() == 0){
            mSpecialChars.flushSpecialCharsOffset();
        }
    }

    @Override
    public LoadingState getLoadingState() {
        return LoadingState.CONTINUE;
    }

    protected SpecialCharsLoader getSpecialChars() {
        return mSpecialChars;
    }

    /**
     * Configures and registers the span item after the loading process if applicable.
     *
     * @param spanItem span item for which the additional registration is executed
     */
    private void additionalSpanItemRegistration(SpanItem spanItem) {
        if(spanItem instanceof PageNumber) {
            add(CommandFactory.createPageNumberCommand((PageNumber) spanItem,
                    CommandFactory.createCommandContextFrom(getSpanContext())));
            // Page number and page count commands are added after the text, and the span offset
            // then moves forward by the item's resolved length for the next item.
            incrementSpanOffsetForNextItem(spanItem.length(getCurrentInstance(), mContext.getLanguage()));
        }else if(spanItem instanceof PageCount) {
            add(CommandFactory.createPageCountCommand((PageCount) spanItem,
                    CommandFactory.createCommandContextFrom(getSpanContext())));
            incrementSpanOffsetForNextItem(spanItem.length(getCurrentInstance(), mContext.getLanguage()));
        }
        // designer commands
        else if(spanItem instanceof AbstractMarkerRef) {
            DesignerContext context = ContextRegistry.getInstance().get(DesignerContext.class);
            SpanOffsetContext spanContext = getSpanContext();
            if(context != null &&
                    context.isDesignModeEnabled(spanContext.getSpan())) {
                add(CommandFactory.createMarkerBraceCommand(
                        false,
                        spanContext,
                        spanItem.getSpanItemId())); // close brace
            }
        }
    }

    /**
     * Configures and registers the span item before the loading process if applicable.
     *
     * @param spanItem span item for which the additional registration is executed
     */
    private void initialSpanItemRegistration(SpanItem spanItem) {
        if(spanItem instanceof AbstractMarkerRef) {
            DesignerContext context = ContextRegistry.getInstance().get(DesignerContext.class);
            SpanOffsetContext spanContext = getSpanContext();
            if(context != null && context.isDesignModeEnabled(spanContext.getSpan())) {
                add(CommandFactory.createMarkerBraceCommand(
                        true,
                        spanContext,
                        spanItem.getSpanItemId())); // open brace
            }
        }
    }

    /**
     * Increments the global span offset to be ready for the next span item.
     *
     * @param length length that should be added to the current global span offset as of the current span item
     */
    private void incrementSpanOffsetForNextItem(int length) {
        mPositionProvider.incrementSpanOffset(length);
    }

    public Data getTextFromDataNode() {
        return mTextFromDataNode;
    }

    public void setIgnoreIsFromDataNode(boolean ignoreIsFromDataNode) {
        mIgnoreIsFromDataNode = ignoreIsFromDataNode;
    }
}
