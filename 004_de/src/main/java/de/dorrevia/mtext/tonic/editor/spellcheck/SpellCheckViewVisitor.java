/*
 * Walks a view tree and passes words to subclasses for checking, joining words that continue
 * across spans and across hyphenated line ends. checkWords holds the last word of a span as a
 * pending word, together with its language, start position and sentence-start flag. It stays
 * pending until a symbol, an inline field, a data span, a separator or the line end shows it is
 * complete; checkWord then passes the joined word to doCheckWord and clears it. A word hyphenated
 * at a line end moves on to the next line. From the last main-content line it moves to the next
 * main-content region, and other regions drop it. Edit rights of the span's part and its
 * spellchecking and language properties decide whether a span is checked at all.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ModificationRights;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.editor.controller.PartInstanceProvider;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.format.command.line.NoteInlineCommand;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.SpanDataView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.symbols.FormatterSymbolView;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

import java.util.Map;

// SpellCheckViewVisitor
/**
 * Base class for visitors used to resolve the data for a word suggestion operation.
 *
 */
abstract public class SpellCheckViewVisitor extends ViewVisitorAdapter
{
    /**
     * Maps a view to its part instance so the user's edit rights can be resolved.
     */
    private PartInstanceProvider mInstanceProvider;
    private String[] mUserRoles;

    /**
     * Holds the language of the last span that passed shouldCheck, or LanguageContext for a
     * checked data span. It is used when no pending word carries its own language.
     */
    private Language mLanguage;
    /**
     * Start of the pending word, set from its first fragment only and cleared with mPrevWord.
     */
    private ViewTreePosition mPosition;

    /**
     * Holds the fragment or fragments whose end has not been seen yet; null when nothing is
     * pending.
     */
    private SpellCheckRequestKey mPrevWord;
    /**
     * Sentence-start flag of the pending word's first fragment; it replaces the caller's flag when
     * that word is checked.
     */
    private boolean mPrevWordCheckSentenceStart;

    // broken word at the end of the main content, continued in the next main content region
    private String mPageBrokenWord;
    private ViewTreePosition mPageBrokenWordPosition;

    // helper fields to keep the broken parts until the line break is reached
    private String mBrokenWord;
    private ViewTreePosition mBrokenWordPosition;


    /**
     * False makes shouldCheck skip regular spans; data spans ignore it.
     */
    private boolean mEditEnabled = true;

    /**
     * Set on the first checkWord call; visitDocumentEnd and visitParEnd base their results on it.
     */
    private boolean mCheckPerformed;
    /**
     * A hyphenated line end is saved for the next page only while this is true.
     */
    private boolean mMainContent;

    /**
     * Holds the part whose edit state mEditEnabled currently reflects, so further spans of that
     * part skip the rights lookup.
     */
    private AbstractPart mCurrentPart;
    /**
     * Roles that allow all modifications make every span editable without looking up parts.
     */
    private boolean mAllowEditAll;


    // SpellCheckViewVisitor

    public SpellCheckViewVisitor(PartInstanceProvider instanceProvider, String[] userRoles)
    {
        mInstanceProvider = instanceProvider;
        mUserRoles = userRoles;
        mAllowEditAll = ModificationRights.isAllowAll(userRoles);
    }


    /**
     * Clears the pending word and the check flag, but keeps the broken-word state, mLanguage and
     * the cached part.
     */
    public void reset()
    {
        resetPrevWord();
        mCheckPerformed = false;
    }


    /**
     * Gets the language.
     */
    public Language getLanguage()
    {
        // A pending word keeps the language of its first fragment, so a word joined across spans
        // is checked in that language.
        if (mPrevWord != null && mPrevWord.getLanguage() != null) {
            return mPrevWord.getLanguage();
        }
        else {
            return mLanguage;
        }
    }

    /**
     * Gets whether a check has been performed.
     */
    public boolean getCheckPerformed() {
        return mCheckPerformed;
    }

    /**
     * Gets the position of the word to check within the view tree.
     */
    public ViewTreePosition getPosition()
    {
        return mPosition;
    }

    /**
     * Gets the word to check.
     */
    public String getPrevWord()
    {
        // Returns an empty string rather than null, so callers can concatenate it and test
        // isEmpty.
        if (mPrevWord != null && mPrevWord.getWord() != null) {
            return mPrevWord.getWord();
        }
        else {
            return "";
        }
    }


    /**
     * Overwritten by visitRegionStart for every region.
     */
    public void setMainContent(boolean value) {
        mMainContent = value;
    }



    // ViewVisitorAdapter

    @Override
    public ViewVisitorResult visitDocumentEnd(DocumentView element, ViewVisitorResult currentResult)
    {
        // abort if nothing was checked
        if (!mCheckPerformed) {
            return ViewVisitorResult.ABORT;
        }
        else {
            return super.visitDocumentEnd(element, currentResult);
        }
    }


    /**
     * Assures, that a broken word is not checked for informational page areas
     */
    @Override
    public ViewVisitorResult visitRegionStart(RegionView element, Map userData)
    {
        // An empty region, or one whose first child is a repeated container, is informational; the
        // cast requires child 0 to be a ContainerView.
        mMainContent = element.getChildCount() > 0
            && !ViewPropertiesHandler.isRepeatedContainer((ContainerView) element.getChild(0));
        if (mMainContent) {
            // Restores the word hyphenated at the end of the previous main content.
            // mPageBrokenWord itself is left untouched, so informational regions in between do not
            // lose it.
            mBrokenWord = mPageBrokenWord;
            mBrokenWordPosition = mPageBrokenWordPosition;
        }
        else {
            mBrokenWord = null;
            mBrokenWordPosition = null;
        }
        return super.visitRegionStart(element, userData);
    }


    /**
     * Resets the previous word before visiting the children.
     */
    @Override
    public ViewVisitorResult visitLineStart(LineView element, Map userData)
    {
        // continue a word that was hyphenated at the end of the previous line
        if (mBrokenWord != null) {
            // The broken word becomes the pending word with its original start, so the first
            // fragment on this line is appended to it; it takes mLanguage as it stands now.
            mPrevWord = new SpellCheckRequestKey(mBrokenWord, mLanguage);
            mPosition = mBrokenWordPosition;
            mBrokenWord = null;
            mBrokenWordPosition = null;
        }
        else {
            // Without a hyphen, a word never continues onto the next line.
            resetPrevWord();
        }
        return ViewVisitorResult.CONTINUE;
    }


    /**
     * Resolves the editable state of a view from its part instance.
     */
    protected void resolveEditEnabled(ParentedView view)
    {
        if (mAllowEditAll)
        {
            // everything is editable
            setEditEnabled(true);
            return;
        }

        AbstractPartInstance instance = mInstanceProvider.getPartInstance(view);
        // No part means no restriction; clearing the cache makes the next part resolve afresh.
        if (instance == null || instance.getPart() == null) {
            mCurrentPart = null;
            setEditEnabled(true);
        }
        else
        {
            if (mCurrentPart != instance.getPart())
            {
                mCurrentPart = instance.getPart();
                setEditEnabled(resolveEditEnabled(instance));
            }
            // else -> use the value from before since it is still valid
            // (all children are in the same part instance)
        }
    }

    protected void setEditEnabled(boolean enabled)
    {
        mEditEnabled = enabled;
    }

    private boolean resolveEditEnabled(AbstractPartInstance instance)
    {
        if (instance.getPart() == null) {
            return false;
        }

        AbstractPart.Holder partWithInsertionPointRules = new AbstractPart.Holder();
        // Editing must be allowed for the user's roles; the holder passed to isAllowed is then
        // asked whether free-text insertion is enabled.
        if (!instance.getPart().isAllowed(mUserRoles, PartOperation.EDIT, partWithInsertionPointRules)) {
            return false;
        }

        // Only a handler added here is popped and its collected errors logged; a handler installed
        // by a caller stays in place.
        boolean handlerAdded = ContextExceptionCollector.ensureExceptionHandler();
        try
        {
            return partWithInsertionPointRules.isFreetextInsertionEnabled();
        }
        finally
        {
            if (handlerAdded)
            {
                ContextExceptionCollector collector = (ContextExceptionCollector) ContextRegistry.getInstance()
                  .pop(ContextExceptionHandler.class);
                if (collector.hasExceptions()) {
                    StaticLoggerFactory.getLogger(this.getClass()).info(collector.constructErrorMessage(
                      "There were errors while loading insertion point rules.", "... and more."));
                }
            }
        }
    }


    private Language resolveLanguage(ParentedView view)
    {
        // Updating mLanguage here also sets the language that later pending and broken words use.
        mLanguage = view.getProperty(HyphenationSpellcheckingProperties.LANGUAGE);
        return mLanguage;
    }

    private boolean isSpellCheckEnabled(ContentView view)
    {
        if (!mEditEnabled) {
            return false;
        }
        else
        {
            Boolean value = view.getProperty(HyphenationSpellcheckingProperties.SPELLCHECKING);
            // A missing property counts as disabled.
            return Boolean.TRUE.equals(value);
        }
    }

    /**
     * Whether spell checking is enabled and a language is set for the view.
     */
    private boolean shouldCheck(ContentView view)
    {
        // resolveLanguage runs only when spellchecking is enabled, so disabled spans leave
        // mLanguage unchanged.
        if (!isSpellCheckEnabled(view) || resolveLanguage(view) == null) {
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData)
    {
        ViewVisitorResult result = ViewVisitorResult.CONTINUE;
        // Hyphen symbols do not end a word.
        if (element.isHyphenView()) {
            return result;
        }

        if (mPrevWord != null) {
            // Any other symbol ends the pending word.
            result = resolvePrevWord(element);
        }
        return result;
    }

    @Override
    public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData)
    {
        if (mPrevWord != null)
        {
            // An inline field ends the pending word; the span passed on comes from resolving the
            // pending word's position against this field.
            SpanView spanView = (SpanView) mPosition.resolve(element);
            return checkPrevWord(spanView);
        }
        else {
            return ViewVisitorResult.CONTINUE;
        }
    }


    private ViewVisitorResult resolvePrevWord(ContentView element)
    {
        // Finds the first span at or after element within the paragraph that is not from data.
        // When there is none, next is null and that null reaches doCheckWord as its view.
        ParView par = ViewFinder.getParentView(element, ParView.class);
        ContentView next = element;
        while (next != null && (!(next instanceof SpanView) || ((SpanView) next).isFromData())) {
            next = ViewFinder.findNextView(par, next, false);
        }
        return checkPrevWord((SpanView) next);
    }


    /**
     * Hook called for spans that are not checked; empty by default.
     */
    protected void spanVisitedWithoutSpellChecking(SpanView element)
    {
    }


    /**
     * Resolves the edit state, language and spellchecking attributes and checks the span.
     */
    @Override
    public ViewVisitorResult visitSpanStart(SpanView element, Map userData)
    {
        // Edit state is resolved first because shouldCheck reads it for this span.
        resolveEditEnabled(element);
        if (element.isFromData())
        {
            ViewVisitorResult result = ViewVisitorResult.CONTINUE;
            // A data span ends any pending word, which is checked against the next non-data span.
            if (mPrevWord != null) {
                result = resolvePrevWord(element);
            }

            if (result == ViewVisitorResult.ABORT) {
                return result;
            }

            Data data = ((SpanDataView) element).getData();
            // Data spans follow their data's own flags and the language from LanguageContext, not
            // the edit state or the view properties.
            if (data.isSpellchecking() && data.isEditable())
            {
                mLanguage = LanguageContext.get();
                return checkView(element);
            }
            else
            {
                spanVisitedWithoutSpellChecking(element);
                return result;
            }
        }

        if (shouldCheck(element)) {
            return checkView(element);
        }
        else
        {
            spanVisitedWithoutSpellChecking(element);
            return ViewVisitorResult.CONTINUE;
        }
    }


    /**
     * If the line ends with a hyphen, the pending word is kept as broken word to be continued
     * in the next line; otherwise the pending word is checked.
     */
    @Override
    public ViewVisitorResult visitLineEnd(LineView element, ViewVisitorResult currentResult)
    {
        ViewVisitorResult result = ViewVisitorResult.CONTINUE;
        if (mPrevWord != null)
        {
            // The hyphen is looked for as the last child of the box holding the line's last span.
            SpanView lastSpan = ViewFinder.findLastView(element, SpanView.class);
            ParentedView lastView = ((BoxView) lastSpan.getParent()).getLastChild();
            if (lastView instanceof FormatterSymbolView && ((FormatterSymbolView) lastView).isHyphenView())
            {
                // A hyphenated word is kept with its start for the next line instead of being
                // checked.
                mBrokenWord = mPrevWord.getWord();
                mBrokenWordPosition = mPosition;
            }
            else {
                result = checkPrevWord(lastSpan);
            }
        }

        if (mMainContent)
        {
            // This runs at every main-content line end, so afterwards it holds the last such
            // line's broken word or null.
            mPageBrokenWord = mBrokenWord;
            mPageBrokenWordPosition = mBrokenWordPosition;
        }
        return result;
    }

    /**
     * Returns SKIP_CHILDREN as long as no word has been checked.
     */
    @Override
    public ViewVisitorResult visitParEnd(ParView element, ViewVisitorResult currentResult)
    {
        return mCheckPerformed ? currentResult : ViewVisitorResult.SKIP_CHILDREN;
    }


    private boolean canWordContinueFromPrevSpanView(SpanView view)
    {
        // A note reference never joins a word with the text before it.
        if (view instanceof NoteInlineCommand.NoteRefView) {
            return false;
        }
        else {
            return true;
        }
    }


    protected ViewVisitorResult checkWords(String[] words, SpanView view)
    {
        int offset = 0;
        // For a note reference, the pending word is checked before this span's words.
        if (!canWordContinueFromPrevSpanView(view) && ViewVisitorResult.ABORT == checkPrevWord(view)) {
            return ViewVisitorResult.ABORT; // abort
        }

        // the first word of a case correction candidate is not checked for sentence start
        boolean checkSentenceStart = !view.isCaseCorrectionCandidate();
        for (int index = 0; index < words.length; index++)
        {
            String word = words[index];
            if (word.isEmpty())
            {
                // A lone empty entry keeps the pending word. An empty entry among others ends it,
                // as the first entry of ["", "ab"] does, and offset then becomes 1.
                if (words.length == 1) {
                    // because the current view might be empty, but the prevWord might not
                }
                else
                {
                    if (ViewVisitorResult.ABORT == checkPrevWord(view)) {
                        return ViewVisitorResult.ABORT;
                    }
                }
            }
            else
            {
                // For ["ab", "cd"] with nothing pending, "ab" is checked at offset 0. offset then
                // becomes 2 and then 3, and "cd" turns into the pending word at position (view,
                // 3).
                if (index == words.length - 1)
                {
                    // if it's the last word in the text, it should be stored to be checked with the next text
                    String prevWord = getPrevWord();
                    // The new fragment is appended to any pending fragment; the sentence-start
                    // flag and position come from the first fragment only.
                    mPrevWord = new SpellCheckRequestKey(prevWord + word, getLanguage());
                    if (prevWord.isEmpty()) {
                        mPrevWordCheckSentenceStart = checkSentenceStart;
                    }
                    if (mPosition == null) {
                        mPosition = new ViewTreePosition(view, offset);
                    }
                    break;
                }

                // checkWord prefixes the pending fragment, so the first word here can complete a
                // word begun in an earlier span.
                if (ViewVisitorResult.ABORT == checkWord(word, view, offset, checkSentenceStart)) {
                    return ViewVisitorResult.ABORT;
                }
                checkSentenceStart = true; // all following words are checked for sentence start
                offset += word.length();
            }
            offset++; // plus 1 for the space in-between the splitted elements
        }

        return ViewVisitorResult.CONTINUE;
    }

    private ViewVisitorResult checkPrevWord(SpanView view)
    {
        // Checks only the pending word, passing a null word and offset -1.
        if (mPrevWord != null && ViewVisitorResult.ABORT == checkWord(null, view,-1, mPrevWordCheckSentenceStart)) {
            return ViewVisitorResult.ABORT;
        }
        else {
            return ViewVisitorResult.CONTINUE;
        }
    }


    private void resetPrevWord()
    {
        mPrevWord = null;
        mPrevWordCheckSentenceStart = true;
        mPosition = null;
    }


    private ViewVisitorResult checkWord(String word, SpanView view, int offset, boolean checkSentenceStart)
    {
        if (!mCheckPerformed) {
            mCheckPerformed = true;
        }

        final String prevWord = getPrevWord();
        if (!prevWord.isEmpty()) {
            // A joined word uses the sentence-start flag of its first fragment.
            checkSentenceStart = mPrevWordCheckSentenceStart;
        }

        final String toCheck = word == null ? prevWord : prevWord + word;
        ViewVisitorResult result = doCheckWord(toCheck, view, offset, checkSentenceStart);
        // The reset comes after doCheckWord, so getPrevWord, getPosition and getLanguage still
        // describe the word during the check.
        resetPrevWord();
        return result;
    }


    /**
     * Called for each span that passes the checks; its result becomes visitSpanStart's result.
     */
    abstract protected ViewVisitorResult checkView(SpanView view);


    /**
     * Receives the full word including any pending fragment. view can be null when resolvePrevWord
     * finds no following span, and an ABORT result is passed back through every caller.
     */
    abstract protected ViewVisitorResult doCheckWord(
        String word, SpanView view, int offset, boolean checkSentenceStart);

}
