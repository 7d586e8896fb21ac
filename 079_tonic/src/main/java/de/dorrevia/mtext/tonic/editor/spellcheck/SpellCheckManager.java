/*
 * Keeps the set of misspelled words for a view tree and reports them to listeners. A check walks
 * either the whole root view or only the modified views with a SpellCheckVisitor, which hands
 * words to ViewSpellCheckerController. The controller calls back into wordMisspelled and
 * allRequestsFinished, which fill mMisspelled with one WordInfo per word and language. While a
 * complete check has requests outstanding, partial checks are stored and replayed when it
 * finishes. A partial check collects its words into a fresh map, reports only those, and merges
 * them into the previous results. SpellCheckInitiator turns on partial checks on caret moves that
 * do not follow a reformat.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.editor.controller.CaretListener;
import de.dorrevia.mtext.tonic.editor.controller.CaretPosition;
import de.dorrevia.mtext.tonic.editor.controller.ElementSelectionViewInfo;
import de.dorrevia.mtext.tonic.editor.controller.PartInstanceProvider;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.editor.controller.ViewTextSelection;
import de.dorrevia.mtext.tonic.editor.controller.WordFinder;
import de.dorrevia.mtext.tonic.editor.controller.event.AbstractControllerEventListener;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainerProvider;
import de.dorrevia.mtext.tonic.format.line.helpers.ViewFontMetricsContainer;
import de.dorrevia.mtext.tonic.format.partial.ModifiedViewInfo;
import de.dorrevia.mtext.tonic.format.partial.ModifiedViews;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.utils.shared.CharacterMatcher;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.HeaderFooterView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.propgroup.ElementProperties;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.proptypes.ElementType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The constructor registers this object as a listener on both the controller and the dictionary
 * provider, so their callbacks arrive here.
 */
public class SpellCheckManager implements DictionaryProvider.DictionaryProviderListener,
        SpellCheckerController.SpellCheckControllerListener<ViewTreePosition> {

    /**
     * Runs the actual word checks; its results come back through this class's listener methods.
     */
    private final ViewSpellCheckerController mSpellController;
    private final DictionaryProvider mProvider;
    private final FontMetricsContainerProvider mMetricsProvider;
    private final PartInstanceProvider mInstanceProvider;
    private final SpellCheckInitiator mSpellCheckInitiator;
    private final List<SpellCheckListener> mListeners = new ArrayList<>();
    /**
     * Roles used for edit permission checks; replaced by userRolesLoaded, which also starts a new
     * check.
     */
    private String[] mUserRoles;

    /**
     * During a partial check this field points to a fresh map that holds only the new results;
     * processResult restores the previous map afterwards.
     */
    private Map<SpellCheckRequestKey, WordInfo> mMisspelled = new HashMap<>();
    /**
     * Only the latest skipped partial check is kept; a newer skip overwrites it.
     */
    private SpellCheckInfo mLastSkipped;
    /**
     * Root view of the last check that ran; callbacks do nothing while it is null, for example
     * after clear().
     */
    private ParentedView mView;
    /**
     * Modified views of the running partial check; deleteOldOccurrences uses them to drop stale
     * occurrences. Set to null once no requests are pending.
     */
    private ModifiedViews mModified;
    /**
     * True when the last check started with no modified views. While false, each newly found word
     * loads its corrections at once; complete checks load them in one batch in processResult.
     */
    private boolean mCompleteCheck;
    /**
     * While true, partial checks are stored instead of run, and asynchronous misspellings are not
     * reported one by one.
     */
    private boolean mCompleteCheckPending = false;
    /**
     * Partial checks run only while this is true; it is set by the caret handling and reset by
     * clear().
     */
    private boolean mParagraphCheckEnabled = false;

    /**
     * Sorted cache of occurrence start positions used for next and previous navigation. It is
     * filled lazily and emptied on every check.
     */
    private List<ViewTreePosition> mMisspelledPositions = new ArrayList<>();

    /**
     * With no font manager, mMetricsProvider stays null: selections are not computed, and
     * processResult neither loads corrections nor merges results. The user roles are read once
     * from the context here.
     */
    public SpellCheckManager(SpellChecker spellChecker, DictionaryProvider provider, FontMetricsManager fontManager, PartInstanceProvider instanceProvider) {
        mSpellController = new ViewSpellCheckerController(spellChecker, new SpellCheckRequestKeyFactory(provider));
        mSpellController.addListener(this);
        mProvider = provider;
        mMetricsProvider = fontManager == null ? null : new FontMetricsContainerProvider(fontManager);
        mInstanceProvider = instanceProvider;
        mSpellCheckInitiator = new SpellCheckInitiator();
        mUserRoles = UserRolesContext.getUserRolesFromContext();
        provider.addListener(this);
    }

    protected PartInstanceProvider getPartInstanceProvider() {
        return mInstanceProvider;
    }

    /**
     * Runs a complete check of the last checked root, or does nothing if there is none.
     */
    public void check() {
        check(mView);
    }

    /**
     * Checks spelling for all {@link de.dorrevia.mtext.tonic.view.SpanView SpanView} instances
     * contained in the passed view instance.
     *
     * @param view The view to be checked.
     */
    public void check(ParentedView view) {
        check(view, null);
    }

    /**
     * Changed content views are checked only if complete spell check is not pending.
     * Otherwise, information of checked content views is stored.
     */
    public void check(ParentedView view, ModifiedViews modified) {
        if (view == null) return;

        // A partial check is stored for later when a complete check is still outstanding or
        // paragraph checks are off. A call without modified views is never skipped here.
        if (modified != null && (mCompleteCheckPending || !mParagraphCheckEnabled)) {
            mLastSkipped = new SpellCheckInfo(view, modified);
        } else {

            SpellCheckVisitor visitor = createSpellCheckVisitor();
            ViewVisitorResult result = null;

            // These fields are set before the walk because controller callbacks during the walk
            // read mView and mModified.
            mView = view;
            mModified = modified;

            mSpellController.setView(view);
            Map<SpellCheckRequestKey, WordInfo> prevCheck = null;

            mCompleteCheck = modified == null;

            // Requests still queued from an earlier check are dropped before new ones are issued.
            mSpellController.clearPending();
            if (modified == null) {
                // Set before the walk so that results arriving during it are collected rather than
                // reported one at a time.
                mCompleteCheckPending = true;
                mLastSkipped = null;
                mMisspelled.clear();
                mMisspelledPositions.clear();
                result = view.accept(visitor, null);
                // The flag stays true only if the walk finished and requests are outstanding.
                // allRequestsFinished then calls processResult(null). If the walk aborted, for
                // example because a dictionary had to be loaded, it becomes false.
                mCompleteCheckPending = result == ViewVisitorResult.CONTINUE && mSpellController.hasPending();
            } else {
                visitor.setMainContent(true);
                // The earlier results are set aside and new ones collect in an empty map.
                // processResult can then report only the new words before merging and restoring.
                prevCheck = mMisspelled;
                mMisspelled = new HashMap<>();
                mMisspelledPositions.clear();
                try {
                    // Selections of the kept results are rebuilt against the current view tree. A
                    // missing font is only logged.
                    computeSelectionInfo(prevCheck.values());
                } catch (MissingFontException e) {
                    StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
                }
                Iterator<ModifiedViewInfo> it = modified.getModifiedViews();
                while (it.hasNext()) {
                    ModifiedViewInfo modifiedViewInfo = it.next();
                    // Each modified position is resolved against the stored root, and the local
                    // view variable is reused for it.
                    view = modifiedViewInfo.getPosition().resolve(mView);
                    boolean paragraph = view instanceof ParView;
                    if (paragraph) {
                        fireParagraphCheckStarted((ParView) view);
                    }
                    result = view.accept(visitor, null);
                    // A paragraph is reported finished here when its children were skipped or
                    // nothing is pending. Otherwise allRequestsFinished reports it. The result is
                    // reset so that processResult still runs.
                    if (paragraph && (ViewVisitorResult.SKIP_CHILDREN == result || !mSpellController.hasPending())) {
                        fireParagraphCheckFinished((ParView) view);
                        result = ViewVisitorResult.CONTINUE;
                    }

                    // One visitor serves all modified views and is reset between them.
                    visitor.reset();
                }
            }

            // For a partial check the result of the last modified view decides. With no modified
            // views, result stays null and nothing is reported.
            if (result == ViewVisitorResult.CONTINUE && !mCompleteCheckPending) {
                processResult(prevCheck);
            }

            // Partial state is kept only while requests are outstanding; allRequestsFinished
            // clears it otherwise.
            if (!mSpellController.hasPending()) {
                mModified = null;
            }
        }
    }

    /**
     * Hook that lets a subclass supply its own visitor.
     */
    protected SpellCheckVisitor createSpellCheckVisitor() {
        return new SpellCheckVisitor(mInstanceProvider, mUserRoles);
    }


    /**
     * Every paragraph outside a table is kept. A table paragraph is kept when it
     * has no enclosing HeaderFooterView. Otherwise it is kept only while that element id has not
     * been recorded yet.
     */
    private List<ParView> removeParViewFromTableHeadreFooterElement(List<ParView> pars) {

        // Element ids of header and footer views that already have a paragraph in the result, so
        // later paragraphs of the same element are dropped.
        List<String> usedElementId = new ArrayList<>();

        List<ParView> result = new ArrayList<>();

        for (ParView par : pars) {

            if (ViewFinder.isInsideTable(par)) {
                HeaderFooterView view = ViewFinder.getParentView(par, HeaderFooterView.class);
                if (view != null) {
                    if (!usedElementId.contains(view.getElementId())) {
                        usedElementId.add(view.getElementId());
                        result.add(par);
                    }
                } else {
                    result.add(par);
                }
            } else {
                result.add(par);
            }
        }

        return result;
    }


    /**
     * Checks the word at offset in view, finding word bounds across the given paragraphs. It
     * returns true if the word is a cached sentence-start error or if the controller reports it
     * misspelled. It returns false when view is null, not editable, has no language or has spell
     * checking off.
     */
    public boolean checkSingleWord(ContentView view, List<ParView> pars, int offset) {
        if (view == null || !isEditEnabled(view)) return false;

        // Returns a new filtered list; the caller's list is not changed.
        pars = removeParViewFromTableHeadreFooterElement(pars);

        // A single-word check is not complete, so a newly found misspelling loads its corrections
        // immediately.
        mCompleteCheck = false;
        if (view.isHyphenView()) {
            view = ViewFinder.findNextView(view.getParent(), view, false);
            // Moves from a hyphen view to the last character of the view that findNextView
            // returns.
            offset = view.length(true) - 1;
        }
        Language language = resolveLanguage(view);
        if (language == null || !resolveSpellCheckEnabled(view)) return false;

        ViewTreePosition position = new ViewTreePosition(view, offset);
        ViewTextSelection nonWhitespaceSelection = new WordFinder(true).getWordAt(position, pars, CharacterMatcher.NON_WHITESPACE_MATCHER);
        if (nonWhitespaceSelection != null) {
            // Word text is resolved against the paragraph itself when there is one, otherwise
            // against the document view of the first paragraph.
            ParentedView root = pars.size() == 1 ? pars.get(0) : ViewFinder.getParentDocumentView(pars.get(0));
            SuggestionsResult result = checkSentenceStartSuggestions(position, pars, root, language, nonWhitespaceSelection);
            if (result == SuggestionsResult.MISSPELLED_SENTENCE_START) {
                return true;
            } else if (result == SuggestionsResult.MISSPELLED_WORD) {
                // This word search also stops at separators, so it can select just one part of a
                // compound such as a hyphenated word.
                ViewTextSelection selection = new WordFinder(true)
                        .getWordAt(position, pars, CharacterMatcher.NON_WHITESPACE_NON_SEPARATOR_MATCHER);
                if (selection != null) {
                    mSpellController.setWordSelection(selection);
                    String resolved = new ViewTextSelectionTextResolver().resolve(selection, root);
                    return mSpellController.checkSingleWord(resolved, language, position, selection.getStartPosition(),
                            mMisspelled.keySet());
                }
            }
        } else if (offset > 0) {
            // No word under the offset, for example on a space: the check steps back one character
            // and retries until offset 0 is reached.
            return checkSingleWord(view, pars, offset - 1);
        } else {
            // At offset 0 with no word, the check continues at the last character of the view that
            // findNextView returns within the paragraph.
            view = ViewFinder.findNextView(ViewFinder.getParentView(view, ParView.class), view, false);
            if (view != null) {
                return checkSingleWord(view, pars, view.length(true) - 1);
            }
        }
        return false;
    }


    /**
     * MISSPELLED_SENTENCE_START means a capitalization suggestion was issued; MISSPELLED_WORD
     * means an ordinary check is still needed; NO_SUGGEST means neither applies.
     */
    private enum SuggestionsResult {
        MISSPELLED_SENTENCE_START, MISSPELLED_WORD, NO_SUGGEST;
    }


    /**
     * When trailing punctuation was stripped, the selection is shortened to the stripped length.
     * For example, "word." resolves to 5 characters, "word" to 4, so the selection covers the
     * first 4.
     */
    private void setSuggestionSelection(String resolved, String resolvedWithoutPunctuation, ViewTextSelection nonWhitespaceSelection) {
        if (!resolved.equals(resolvedWithoutPunctuation)) {
            ViewTreePosition start = nonWhitespaceSelection.getStartPosition();
            ViewTreePosition end = mSpellController.computeEndPosition(start, resolvedWithoutPunctuation.length());
            mSpellController.setWordSelection(new ViewTextSelection(start, end, true));
        } else {
            mSpellController.setWordSelection(nonWhitespaceSelection);
        }
    }


    /**
     * Looks up the word, without trailing punctuation, in the cached results. If it is recorded as
     * a sentence start and the selection lies inside one of its occurrences, a capitalized
     * suggestion is sent. For example, "hello," becomes "hello", and the suggestion is "Hello".
     */
    private SuggestionsResult checkSentenceStartSuggestions(ViewTreePosition position, List<ParView> pars, ParentedView root,
                                                            Language language, ViewTextSelection nonWhitespaceSelection) {
        String resolved = new ViewTextSelectionTextResolver().resolve(nonWhitespaceSelection, root);
        String resolvedWithoutPunctuation = SpellCheckerController.removeEndPunctuation(resolved);
        WordInfo wordInfo = mMisspelled.get(new SpellCheckRequestKey(resolvedWithoutPunctuation, language));
        if (wordInfo != null && wordInfo.isSentenceStart()) {

            for (ViewTextSelection sel : wordInfo.getOccurrences()) {

                if (nonWhitespaceSelection.isInside(sel)) {

                    // For a compound, the part under the caret is looked up. If that part is
                    // recorded as an ordinary misspelling, the word check takes priority over
                    // capitalization.
                    if (resolvedWithoutPunctuation.indexOf('-') > -1) {
                        // suppose that we have misspelled Two-Eggs, eggs misspelled
                        ViewTextSelection selection = new WordFinder(true)
                                .getWordAt(position, pars, CharacterMatcher.NON_WHITESPACE_NON_SEPARATOR_MATCHER);
                        String wordPart = new ViewTextSelectionTextResolver().resolve(selection, root);
                        wordPart = SpellCheckerController.removeEndPunctuation(wordPart);
                        wordInfo = mMisspelled.get(new SpellCheckRequestKey(wordPart, language));
                        if (wordInfo != null && !wordInfo.isSentenceStart()) {
                            return SuggestionsResult.MISSPELLED_WORD;
                        }
                    }


                    String suggestion = resolvedWithoutPunctuation.substring(0, 1)
                            .toUpperCase() + resolvedWithoutPunctuation.substring(1);
                    // The suggestion is delivered through the same path as loaded corrections, so
                    // listeners receive it as correctionsLoaded.
                    wordCorrectionsLoaded(language, resolvedWithoutPunctuation, new String[]{suggestion});

                    setSuggestionSelection(resolved, resolvedWithoutPunctuation, nonWhitespaceSelection);
                    return SuggestionsResult.MISSPELLED_SENTENCE_START;
                }
            }
            // The word is cached as a sentence start, but not at this position, so no suggestion
            // is made.
            return SuggestionsResult.NO_SUGGEST;
        }

        return SuggestionsResult.MISSPELLED_WORD;
    }


    /**
     * Views without a part instance are editable.
     */
    protected boolean isEditEnabled(ParentedView view) {
        AbstractPartInstance instance = mInstanceProvider.getPartInstance(view);
        return instance == null ? true : instance.isAllowed(mUserRoles, PartOperation.EDIT);
    }

    /**
     * Returns the currently selected word.
     *
     * @return The currently selected word.
     */
    public ViewTextSelection getCurrentWordSelection() {
        return mSpellController.getWordSelection();
    }

    /**
     * Uses the view's own language, else the enclosing paragraph's; returns null if neither has
     * one.
     */
    public static Language resolveLanguage(ContentView view) {
        Language language = ViewPropertiesHandler.getLanguage(view);
        if (language == null) {
            language = ViewPropertiesHandler.getLanguage(ViewFinder.getParentView(view, ParView.class));
        }
        return language;
    }

    /**
     * An explicit false on the content view disables checking. With no value there, only an
     * explicit TRUE on the paragraph enables it. For example, if neither has the property, the
     * result is false.
     */
    private boolean resolveSpellCheckEnabled(ContentView view) {
        // check if content view or parent paragraph has spellcheck property and retrieve value
        Boolean contentViewEnabled = ViewPropertiesHandler.getSpellCheck(view);
        if (Boolean.FALSE.equals(contentViewEnabled)) return false;
        if (contentViewEnabled == null) {
            ParView par = ViewFinder.getParentView(view, ParView.class);
            return Boolean.TRUE.equals(ViewPropertiesHandler.getSpellCheck(par));
        } else {
            return true;
        }
    }

    /**
     * After a partial check, mMisspelled holds only the new words. Those are reported, then the
     * merged previous map is put back. After a complete check, prevCheck is null and the whole map
     * is reported.
     */
    private void processResult(Map<SpellCheckRequestKey, WordInfo> prevCheck) {
        if (mMetricsProvider != null) {
            try {
                computeSelectionInfo(mMisspelled.values());
                loadCorrections(new ArrayList<>(mMisspelled.keySet()));
                if (prevCheck != null) {
                    mergeResult(prevCheck, mMisspelled);
                }
            } catch (MissingFontException e) {
                StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
                if (prevCheck != null) {
                    mMisspelled = prevCheck;
                }
                return;
            }
        }
        fireSpellCheckFinished(mMisspelled.values());
        if (prevCheck != null) {
            mMisspelled = prevCheck;
        }
    }

    /**
     * Merges new results into prevCheck. A new key is added as is. For an existing key,
     * occurrences inside the modified views are removed first, then the new occurrences and
     * selections are added.
     */
    private void mergeResult(Map<SpellCheckRequestKey, WordInfo> prevCheck, Map<SpellCheckRequestKey, WordInfo> misspelled) {
        for (Map.Entry<SpellCheckRequestKey, WordInfo> e : misspelled.entrySet()) {
            SpellCheckRequestKey key = e.getKey();
            WordInfo current = e.getValue();
            WordInfo prevInfo = prevCheck.get(key);
            if (prevInfo == null) {
                prevCheck.put(key, current);
            } else {
                deleteOldOccurrences(prevInfo);
                for (ViewTextSelection occurrence: current.getOccurrences()) {
                    prevInfo.addOccurrence(occurrence);
                }
                for (ElementSelectionViewInfo selection: current.getSelections()) {
                    prevInfo.addSelection(selection);
                }
            }
        }
    }


    /**
     * Reports the cached results again, or runs a complete check if there are none.
     */
    public void fireChecked() {
        if (!mMisspelled.isEmpty()) {
            fireSpellCheckFinished(mMisspelled.values());
        } else {
            check(mView);
        }
    }

    /**
     * The returned registration removes exactly this listener.
     */
    public HandlerRegistration addListener(final SpellCheckListener listener) {
        mListeners.add(listener);
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                removeListener(listener);
            }
        };
    }

    public void removeListener(SpellCheckListener listener) {
        mListeners.remove(listener);
    }

    private void fireSpellCheckFinished(Collection<WordInfo> misspelled) {
        for (SpellCheckListener l: mListeners) {
            l.spellCheckFinished(misspelled);
        }
    }

    private void fireParagraphCheckStarted(ParView par) {
        for  (SpellCheckListener l: mListeners) {
            l.paragraphCheckStarted(par);
        }
    }

    /**
     * Lets outside code tell listeners that a view was replaced.
     */
    public void fireParagraphViewReplaced(ParentedView original, ParentedView replacement) {
        for  (SpellCheckListener l: mListeners) {
            l.viewReplaced(original, replacement);
        }
    }

    private void fireParagraphCheckFinished(ParView par) {
        for  (SpellCheckListener l: mListeners) {
            l.paragraphCheckFinished(par);
        }
    }

    private void fireCorrectionsLoaded(String[] corrections) {
        for (SpellCheckListener l: mListeners) {
            l.correctionsLoaded(corrections);
        }
    }

    /**
     * Clears each word's selections and rebuilds one per content view an occurrence covers. The
     * offset is the width of the text before the start, and the width is the width of the covered
     * text. For example, offsets 3 to 7 in one view give offset width(0..3) and width width(3..7).
     * Occurrences whose positions no longer resolve get no selection. Without a font metrics
     * provider nothing is done, and the selections stay as they are.
     */
    private void computeSelectionInfo(Collection<WordInfo> misspelled) throws MissingFontException {
        if (mMetricsProvider == null) {
            return;
        }
        for (WordInfo info: misspelled) {
            info.getSelections().clear();
            for (ViewTextSelection occurrence: info.getOccurrences()) {
                ViewTreePosition start = occurrence.getStartPosition();
                ViewTreePosition end = occurrence.getEndPosition();
                // Positions are resolved against the current root; a position that no longer
                // resolves gives null and skips the occurrence.
                ContentView startView = (ContentView) start.resolveOrNull(mView);
                ContentView endView = (ContentView) end.resolveOrNull(mView);
                if (startView != null && endView != null) {
                    ContentView current = startView;
                    // The walk starts in the start view's paragraph.
                    ParView root = ViewFinder.getParentView(current, ParView.class);
                    while (current != null) {
                        ViewFontMetricsContainer metrics = mMetricsProvider.loadViewFontMetrics(current);
                        if (current == startView) {
                            if (current == endView) {
                                info.addSelection(new ElementSelectionViewInfo<>(current,
                                        metrics.calculateStringWidth(0, start.getOffset(), false),
                                        metrics.calculateStringWidth(start.getOffset(), end.getOffset(), false)));
                                break;
                            } else {
                                info.addSelection(new ElementSelectionViewInfo<>(current,
                                        metrics.calculateStringWidth(0, start.getOffset(), false),
                                        metrics.calculateStringWidth(start.getOffset(), current.length(false), false)));
                            }
                        } else if (current == endView) {
                            info.addSelection(new ElementSelectionViewInfo<>(current,
                                    0, metrics.calculateStringWidth(0, end.getOffset(), false)));
                            break;
                        } else if (current instanceof SpanView) {
                            info.addSelection(new ElementSelectionViewInfo<>(current,
                                    0, metrics.calculateStringWidth(0, current.length(false), false)));
                        }
                        current = ViewFinder.findNextView(root, current, true);
                        // When the start paragraph runs out, the walk continues at the first
                        // SpanView of the end view's paragraph.
                        if (current == null) {
                            root = ViewFinder.getParentView(endView, ParView.class);
                            current = ViewFinder.findFirstView(root, SpanView.class);
                        }
                    }
                }

            }
        }
    }


    /**
     * A walk aborts when a dictionary is missing, so a new complete check runs once the dictionary
     * is loaded.
     */
    @Override
    public void dictionaryLoaded(Dictionary dictionary) {
        check(mView);
    }

    @Override
    public void dictionaryLoadingFailed(Language language) {
        check(mView);
    }

    @Override
    public void wordMisspelled(Language language, String word, Collection<ViewTreePosition> occurrences, boolean async) {
        if (mView == null || occurrences == null) return;
        handleMisspelledWord(language, word, occurrences, (async && !mCompleteCheckPending), async, false);
    }

    /**
     * Removes occurrences whose start or end lies under any modified view position, so text that
     * was checked again does not keep stale ranges. Does nothing outside a partial check.
     */
    private void deleteOldOccurrences(WordInfo info) {
        if (mModified == null) {
            return;
        }
        Iterator<ModifiedViewInfo> it = mModified.getModifiedViews();
        while (it.hasNext()) {
            ModifiedViewInfo modifiedViewInfo = it.next();
            ViewTreePosition pos = modifiedViewInfo.getPosition();
            Iterator<ViewTextSelection> itSelection = info.getOccurrences().iterator();
            while (itSelection.hasNext()) {
                ViewTextSelection sel = itSelection.next();
                if (pos.isInParentTreeOf(sel.getStartPosition()) || pos.isInParentTreeOf(sel.getEndPosition())) {
                    itSelection.remove();
                }
            }
        }
    }

    /**
     * Adds occurrences to the entry for word and language, creating the entry if needed. A
     * sentence-start occurrence covers only the first character. For example, "hello" at a
     * sentence start gets a range of length 1, otherwise length 5. The sentence-start flag of an
     * existing entry is overwritten by the latest report.
     */
    private void handleMisspelledWord(Language language, String word, Collection<ViewTreePosition> occurrences, boolean fireEvent, boolean async, boolean sentenceStart) {
        SpellCheckRequestKey key = new SpellCheckRequestKey(word, language);
        WordInfo info = mMisspelled.get(key);
        if (info == null) {
            info = new WordInfo(word, sentenceStart);
            mMisspelled.put(key, info);
            if (!mCompleteCheck) {
                loadCorrections(Collections.singleton(key));
            }
        } else {
            info.setSentenceStart(sentenceStart);
            // An asynchronous result replaces the word's old occurrences inside the modified
            // views.
            if (async) {
                deleteOldOccurrences(info);
            }
        }

        Set<ViewTextSelection> toFire = new HashSet<>();
        for (ViewTreePosition position: occurrences) {
            if (position != null) {
                ViewTreePosition end = mSpellController.computeEndPosition(position, sentenceStart ? 1 : word.length());
                // Occurrences whose end position cannot be computed are dropped.
                if (end != null) {
                    ViewTextSelection selection = new ViewTextSelection(position, end, true);
                    info.addOccurrence(selection);
                    toFire.add(selection);
                }
            }

        }
        if (fireEvent && !toFire.isEmpty()) {
            // Listeners receive a WordInfo with only the new occurrences. Its computed selections
            // are also added to the stored entry.
            WordInfo newInfo = new WordInfo(word, toFire, sentenceStart);
            Set<WordInfo> set = Collections.singleton(newInfo);
            try {
                computeSelectionInfo(set);
                info.addSelections(newInfo.getSelections());
                fireSpellCheckFinished(set);
            } catch (MissingFontException e) {
                StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
            }
        }
    }

    /**
     * Sentence-start words are stored under the same key type as ordinary words and marked by the
     * flag.
     */
    private void handleMisspelledSentenceStartWord(Language language, String word, ViewTreePosition position, boolean async) {
        handleMisspelledWord(language, word, Collections.singleton(position), (async && !mCompleteCheckPending), async, true);
    }


    @Override
    public void wordCorrectionsLoaded(Language language, String word, String[] result) {
        if (mView != null) {
            fireCorrectionsLoaded(result);
        }
    }


    @Override
    public void allRequestsFinished() {
        if (mView == null) return;

        if (mCompleteCheck) {
            if (mCompleteCheckPending) {
                mCompleteCheckPending = false;
                checkSkipped();
                processResult(null);
            }
        } else if (mModified != null) {
            Iterator<ModifiedViewInfo> it = mModified.getModifiedViews();
            while (it.hasNext()) {
                ModifiedViewInfo modifiedViewInfo = it.next();
                ParentedView view = modifiedViewInfo.getPosition().resolve(mView);
                if (view instanceof ParView) {
                    fireParagraphCheckFinished((ParView) view);
                }
            }
            mModified = null;
        }
    }

    /**
     * Replays the stored partial check, if any, through check.
     */
    private void checkSkipped() {
        if (mLastSkipped != null) {
            // Cleared before the replay, so a replay that is skipped again stays stored.
            SpellCheckInfo skipped = mLastSkipped;
            mLastSkipped = null;
            check(skipped.getView(), skipped.getModified());
        }
    }

    /**
     * Sends one suggestion request per key, using the loader from the hook below.
     */
    protected void suggestCorrections(Collection<SpellCheckRequestKey> words) {
        for (SpellCheckRequestKey misspelled: words) {
            mSpellController.suggestCorrections(misspelled.getLanguage(), misspelled.getWord(), getSuggestCorrectionsDictionaryLoader());
        }
    }

    /**
     * Hook for subclasses; this class supplies no loader.
     */
    protected SpellCheckerController.SuggestCorrectionsDictionaryLoader getSuggestCorrectionsDictionaryLoader() {
        return null;
    }

    /**
     * Hook for subclasses that load corrections another way.
     */
    protected void loadCorrections(Collection<SpellCheckRequestKey> words) {
        suggestCorrections(words);
    }

    public void setParagraphCheckEnabled(boolean enabled) {
        mParagraphCheckEnabled = enabled;
    }

    public boolean isParagraphCheckEnabled() {
        return mParagraphCheckEnabled;
    }

    /**
     * A check counts as pending while a complete check is outstanding or a partial check still
     * holds its modified views.
     */
    public boolean isSpellCheckPending() {
        return mCompleteCheckPending || mModified != null;
    }

    public ControllerEventListener getControllerEventListener() {
        return mSpellCheckInitiator;
    }

    public CaretListener getCaretListener() {
        return mSpellCheckInitiator;
    }


    /**
     * CAPITALIZATION_ERROR marks a sentence start that should begin with a capital letter.
     */
    public enum MisspelledCheckResult {
        MISSPELLED, CAPITALIZATION_ERROR, CORRECT;
    }

    /**
     * Entries marked as sentence starts do not count as misspelled words here.
     */
    public boolean isWordMisspelled(String word, Language language) {
        WordInfo info = mMisspelled.get(mSpellController.createKey(word, language));
        return info != null && !info.isSentenceStart();
    }

    /**
     * For a sentence-start entry, only an occurrence that starts exactly at position counts. For
     * example, an entry with an occurrence at P gives CAPITALIZATION_ERROR for P and CORRECT for
     * any other position. A key without a language is always CORRECT.
     */
    public MisspelledCheckResult checkWordMisspelled(SpellCheckRequestKey key, ViewTreePosition position) {
        if (key.getLanguage() == null) {
            return MisspelledCheckResult.CORRECT;
        }
        WordInfo info = mMisspelled.get(mSpellController.createKey(key.getWord(), key.getLanguage()));
        if (info == null) {
            return MisspelledCheckResult.CORRECT;
        } else if (!info.isSentenceStart()) {
            return MisspelledCheckResult.MISSPELLED;
        } else {
            for (ViewTextSelection occurrence: info.getOccurrences()) {
                if (occurrence.getStartPosition().equals(position)) {
                    return MisspelledCheckResult.CAPITALIZATION_ERROR;
                }
            }
        }
        return MisspelledCheckResult.CORRECT;
    }

    public boolean hasMisspelled() {
        return !mMisspelled.isEmpty();
    }

    public boolean isInMisspelled(ViewTreePosition position) {
        return isInMisspelled(mMisspelled.values(), position);
    }

    /**
     * Linear scan over every occurrence of every word.
     */
    public static boolean isInMisspelled(Collection<WordInfo> misspelled, ViewTreePosition position) {
        return  misspelled.stream().map(WordInfo::getOccurrences).flatMap(Collection::stream)
                .anyMatch(selection -> selection.isInside(position));
    }


    /**
     * Orders positions by their natural order, so the navigation list follows
     * ViewTreePosition.compareTo.
     */
    private static class MisspelledPositionsComparator implements Comparator<ViewTreePosition> {

        @Override
        public int compare(ViewTreePosition pos1, ViewTreePosition pos2) {
            return pos1.compareTo(pos2);
        }
    }

    public void clearMisspelledPositions() {
        mMisspelledPositions.clear();
    }

    /**
     * Returns the first cached position strictly after start, or null. This relies on the list
     * being sorted.
     */
    private ViewTreePosition getNextMisspelled(ViewTreePosition start) {
        for (ViewTreePosition pos : mMisspelledPositions) {
            if (pos.compareTo(start) > 0) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Returns the last cached position strictly before start. For example, with [a, b, c] and
     * start between b and c the result is b; with start equal to b it is a; null if none.
     */
    private ViewTreePosition getPrevMisspelled(ViewTreePosition start) {
        ViewTreePosition lastPrevMisspelled = null;
        for (int i = 0; i < mMisspelledPositions.size(); i++) {
            if (mMisspelledPositions.get(i).compareTo(start) >= 0) {
                return lastPrevMisspelled;
            }
            lastPrevMisspelled = mMisspelledPositions.get(i);
        }
        return lastPrevMisspelled;
    }

    /**
     * Returns null when there are no misspellings. The sorted cache is built on first use after it
     * was cleared.
     */
    public ViewTreePosition getNextPrevMisspelledPosition(ViewTreePosition start, boolean next) {
        if (mMisspelled.isEmpty()) return null;
        if (mMisspelledPositions.isEmpty()) {
            loadSortedCurrentMisspelled();
        }
        return next ? getNextMisspelled(start) : getPrevMisspelled(start);
    }

    /**
     * Adds one start position per occurrence, then sorts.
     */
    private void loadSortedCurrentMisspelled() {
        for (WordInfo info : mMisspelled.values()) {
            for (ViewTextSelection selection : info.getOccurrences()) {
                mMisspelledPositions.add(selection.getStartPosition());
            }
        }
        Collections.sort(mMisspelledPositions, new MisspelledPositionsComparator());
    }

    public SpellChecker getSpellChecker() {
        return mSpellController.getSpellChecker();
    }

    public void loadDictionary(Language language) {
        mProvider.loadDictionary(language);
    }

    /**
     * Holds a misspelled word with its occurrences, which are view tree ranges, and its
     * selections, which give per-view offset and width.
     */
    public static class WordInfo {

        private final String mWord;
        private final Set<ViewTextSelection> mOccurrences;
        private final Set<ElementSelectionViewInfo> mSelections = new HashSet<>();
        private boolean mSentenceStart;

        public WordInfo(String word) {
            this(word, new HashSet<>(), false);
        }

        public WordInfo(String word, boolean sentenceStart) {
            this(word, new HashSet<>(), sentenceStart);
        }

        /**
         * Stores the given set itself, so later addOccurrence calls change the caller's set too.
         */
        public WordInfo(String word, Set<ViewTextSelection> occurrences, boolean sentenceStart) {
            mWord = word;
            mOccurrences = occurrences;
            mSentenceStart = sentenceStart;
        }

        public void addOccurrence(ViewTextSelection occurrence) {
            mOccurrences.add(occurrence);
        }

        public void addSelection(ElementSelectionViewInfo selection) {
            mSelections.add(selection);
        }

        public void addSelections(Set<ElementSelectionViewInfo> selections) {
            mSelections.addAll(selections);
        }

        public String getWord() {
            return mWord;
        }

        public Set<ViewTextSelection> getOccurrences() {
            return mOccurrences;
        }

        public Set<ElementSelectionViewInfo> getSelections() {
            return mSelections;
        }

        public boolean isSentenceStart() {
            return mSentenceStart;
        }

        public void setSentenceStart(boolean sentenceStart) {
            this.mSentenceStart = sentenceStart;
        }
    }

    /**
     * Tracks the previous word across spans so that words after a sentence end can be checked for
     * capitalization. Named regions keep their own previous word. Repeated, footnote and endnote
     * containers start without one.
     */
    public class SpellCheckVisitor extends SpellCheckViewVisitor {

        /**
         * Last non-empty word seen; null means the next word is treated as a sentence start.
         */
        private String mPrevWordInSentence;
        private HashMap<String, String> mRegionsLastWord = new HashMap<>();
        private String mActiveRegion = null;
        private ViewTreePosition mPrevPosition;

        public SpellCheckVisitor(PartInstanceProvider instanceProvider, String[] userRoles) {
            super(instanceProvider, userRoles);
        }

        @Override
        protected ViewVisitorResult checkView(SpanView element) {
            String text = element.getValue(false);
            String[] words = text.split("[\\s\\u00A0]", -1);
            ViewVisitorResult result = checkWords(words, element);

            // If no word was checked, the dictionary is probed anyway. A missing one is loaded and
            // the walk aborts; dictionaryLoaded starts a new check.
            if (!getCheckPerformed()) {
                try {
                    mProvider.getDictionary(getLanguage());
                } catch (DictionaryNotLoadedException e) {
                    mProvider.loadDictionary(e.getLanguage());
                    return ViewVisitorResult.ABORT;
                }
            }
            return result;
        }

        @Override
        protected ViewVisitorResult doCheckWord(String word, SpanView view, int offset, boolean checkSentenceStart) {
            try {
                ViewTreePosition position = word == null ? getPosition()
                        : (getPosition() == null ? new ViewTreePosition(view, offset) : getPosition());
                mSpellController.checkWord(getLanguage(), word, position);
                if (checkSentenceStart) {
                    checkSentenceStart(word, position);
                }
                if (!Utils.isEmpty(word)) {
                    mPrevPosition = position;
                    mPrevWordInSentence = word;
                }
            } catch (DictionaryNotLoadedException e) {
                mProvider.loadDictionary(e.getLanguage());
                return ViewVisitorResult.ABORT;
            } catch (SpellCheckException e) {
                StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
                return ViewVisitorResult.ABORT;
            }
            return ViewVisitorResult.CONTINUE;
        }

        /**
         * Remembers the last word of the region left and continues with the last word known for the entered region.
         */
        @Override
        public ViewVisitorResult visitRegionStart(RegionView element, Map userData) {
            // Saves the previous word under the region being left; outside any named region the
            // key may be null. Only a named region restores its own word; otherwise the current
            // word carries over.
            mRegionsLastWord.put(mActiveRegion, mPrevWordInSentence);
            mActiveRegion = element.getProperty(FormatterStyleProperties.NAME);
            if (mActiveRegion != null && !mActiveRegion.isEmpty()) {
                mPrevWordInSentence = mRegionsLastWord.get(mActiveRegion);
            }

            return super.visitRegionStart(element, userData);
        }

        @Override
        public ViewVisitorResult visitContainerStart(ContainerView element, Map userData) {
            ElementType type = element.getProperty(ElementProperties.TYPE);
            if (ElementType.REPEATED_CONTAINER.equals(type) || ElementType.FOOTNOTES_CONTAINER.equals(type) ||
                    ElementType.ENDNOTES_CONTAINER.equals(type)) {
                // The current region's word is saved, and the container starts with no previous
                // word.
                if (mActiveRegion != null && !mActiveRegion.isEmpty()) {
                    mRegionsLastWord.put(mActiveRegion, mPrevWordInSentence);
                }
                mPrevWordInSentence = null;
            }

            return super.visitContainerStart(element, userData);
        }

        @Override
        public ViewVisitorResult visitParStart(ParView element, Map userData) {

            // A sentence that ended in the last paragraph is forgotten, so the paragraph's first
            // word is tested as a sentence start. A previous word without a sentence end is kept.
            if (mPrevWordInSentence != null && mPrevWordInSentence.length() > 0 && wordEndsWithSentenceSeparator(mPrevWordInSentence)) {
                mPrevWordInSentence = null;
            }
            return super.visitParStart(element, userData);
        }

        @Override
        public ViewVisitorResult visitContainerEnd(ContainerView element, ViewVisitorResult currentResult) {
            ElementType type = element.getProperty(ElementProperties.TYPE);
            if (ElementType.REPEATED_CONTAINER.equals(type) || ElementType.FOOTNOTES_CONTAINER.equals(type) ||
                    ElementType.ENDNOTES_CONTAINER.equals(type)) {

                // On leaving such a container, the region's saved word is restored.
                if (mActiveRegion != null && !mActiveRegion.isEmpty()) {
                    mPrevWordInSentence = mRegionsLastWord.get(mActiveRegion);
                }
            }

            return super.visitContainerEnd(element, currentResult);
        }

        @Override
        protected void spanVisitedWithoutSpellChecking(SpanView element) {
            String text = element.getValue(false);
            if (Utils.isNotEmpty(text)) {
                String[] words = text.split("[\\s\\u00A0]", -1);
                if (words.length > 1) {
                    for (int i = words.length - 1; i >= 0; i--) {
                        if (!words[i].isEmpty()) {
                            mPrevWordInSentence = words[i];
                            break;
                        }
                    }
                } else {
                    mPrevWordInSentence = text;
                }
            }
            super.spanVisitedWithoutSpellChecking(element);
        }

        /**
         * Returns true when every character is a word terminator.
         */
        private boolean hasWordOnlyTerminators(String word) {
            for (int i = 0; i < word.length(); i++) {
                if (!Utils.isWordTerminator(word.charAt(i))) {
                    return false;
                }
            }

            return true;
        }

        /**
         * The word must not be empty; callers check its length first.
         */
        private boolean wordEndsWithSentenceSeparator(String word) {
            return Utils.isSentenceSeparator(word.charAt(word.length() - 1));
        }

        /**
         * Reports a word starting with a lower case letter as misspelled sentence start if there is no previous
         * word, or if the previous word ends with a sentence separator and is itself misspelled or consists of
         * word terminators only. If the check of the previous word is still pending, the decision is made once
         * its result arrives.
         */
        private void checkSentenceStart(final String toCheck, final ViewTreePosition position)
                throws SpellCheckException {
            boolean prevWordEndsSentence = mPrevWordInSentence != null && mPrevWordInSentence.length() > 0
                    && wordEndsWithSentenceSeparator(mPrevWordInSentence);

            if (!toCheck.isEmpty() && (prevWordEndsSentence || mPrevWordInSentence == null)) {
                String firstLetter = toCheck.substring(0, 1);
                // Characters left unchanged by toUpperCase, such as digits, count as capitals. For
                // example, "3rd" is not flagged.
                boolean isFirstLetterCapital = firstLetter.toUpperCase().equals(firstLetter);
                if (!isFirstLetterCapital) {
                    String toCheckWithoutEndPunctuation = SpellCheckerController.removeEndPunctuation(toCheck);
                    if (mPrevWordInSentence == null) {
                        handleMisspelledSentenceStartWord(getLanguage(), toCheckWithoutEndPunctuation, position, false);
                    } else {
                        // Asks the controller about the previous word again to decide whether the
                        // sentence really ended after it.
                        SpellCheckResult result = mSpellController.checkWord(getLanguage(),
                                mPrevWordInSentence, mPrevPosition, true);
                        if (result == SpellCheckResult.INCORRECT) {
                            handleMisspelledSentenceStartWord(getLanguage(), toCheckWithoutEndPunctuation, position, false);
                        } else if (result == SpellCheckResult.CORRECT && hasWordOnlyTerminators(mPrevWordInSentence)
                                && wordEndsWithSentenceSeparator(mPrevWordInSentence)) {
                            handleMisspelledSentenceStartWord(getLanguage(), toCheckWithoutEndPunctuation, position, false);
                        } else if (result == SpellCheckResult.PENDING) {

                            // If that check is still pending, a temporary priority listener waits
                            // for its result. It keeps copies of the word, position and previous
                            // word, because the fields change as the walk goes on. It removes
                            // itself when all requests finish.
                            SpellCheckerController.SpellCheckControllerListener<ViewTreePosition> spellCheckListener = new SpellCheckerController.SpellCheckControllerListener<ViewTreePosition>() {

                                private String mWord = toCheckWithoutEndPunctuation;
                                private ViewTreePosition mPos = position;
                                private final String mPrevSentenceWord = mPrevWordInSentence;

                                @Override
                                public void wordMisspelled(Language language, String word, Collection<ViewTreePosition> occurrences, boolean async) {
                                    // Only a misspelling of the remembered previous word triggers
                                    // the sentence-start report.
                                    if (mView == null || !mPrevSentenceWord.equals(word)) return;
                                    handleMisspelledSentenceStartWord(SpellCheckVisitor.this.getLanguage(), mWord, mPos, true);
                                }

                                @Override
                                public void wordCorrectionsLoaded(Language language, String word, String[] result) {
                                }

                                @Override
                                public void allRequestsFinished() {
                                    mSpellController.removePriorityListener(this);
                                }
                            };
                            mSpellController.addPriorityListener(spellCheckListener);
                        }
                    }
                }
            }
        }
    }

    /**
     * The view and modified views of a partial check kept for replay.
     */
    private static class SpellCheckInfo {

        private final ParentedView mView;
        private final ModifiedViews mModified;

        SpellCheckInfo(ParentedView view, ModifiedViews modified) {
            mView = view;
            mModified = modified;
        }

        ParentedView getView() {
            return mView;
        }

        ModifiedViews getModified() {
            return mModified;
        }
    }

    public interface SpellCheckListener {

        /**
         * Receives the words of a complete check, or only the new words of a partial check or
         * single result.
         */
        void spellCheckFinished(Collection<WordInfo> misspelled);

        default void paragraphCheckStarted(ParView par) {
        }

        void paragraphCheckFinished(ParView par);

        void correctionsLoaded(String[] corrections);

        default void viewReplaced(ParentedView original, ParentedView replacement) {

        }
    }

    /**
     * A reformat sets a flag so that the next caret or image selection event is ignored. Any other
     * such event turns on partial checks and replays a skipped one.
     */
    private class SpellCheckInitiator extends AbstractControllerEventListener implements CaretListener {

        private boolean mOperationPerformed = false;

        @Override
        public void reformattingStarted(boolean complete) {
            mOperationPerformed = true;
        }

        @Override
        public void caretPositionChanged(CaretPosition position, boolean autoScroll) {
            handlePositionChange();
        }

        @Override
        public void imageSelected(ImageView view, boolean autoScroll) {
            handlePositionChange();
        }

        private void handlePositionChange() {
            if (mOperationPerformed) {
                mOperationPerformed = false;
            } else {
                setParagraphCheckEnabled(true);
                checkSkipped();
            }
        }

        @Override
        public void userRolesLoaded(String[] userRoles) {
            // New roles change edit permissions, so the current root is checked again.
            mUserRoles = userRoles;
            if (mView != null) {
                check(mView);
            }
        }
    }


    /**
     * Resets view and check state so callbacks are ignored. The cached misspellings and the
     * listeners are kept.
     */
    public void clear() {
        mView = null;
        mModified = null;
        mLastSkipped = null;
        mCompleteCheckPending = false;
        mParagraphCheckEnabled = false;
    }

}
