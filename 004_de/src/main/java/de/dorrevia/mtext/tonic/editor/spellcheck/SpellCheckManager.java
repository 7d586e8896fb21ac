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
 * This class is the central manager for spell checking a view structure.
 * It provides methods to do a complete check of the view by calling {@link #check(ParentedView)}
 * and methods to do a partial spell checking for modified document parts and single words.
 * Calling {@link #fireChecked()} fires the current result again, or starts a check if there is none.
 * Partial spell checking for modifications is deferred while a complete check is pending
 * or while paragraph checking is disabled.
 */
public class SpellCheckManager implements DictionaryProvider.DictionaryProviderListener,
    SpellCheckerController.SpellCheckControllerListener<ViewTreePosition> {

   private final ViewSpellCheckerController mSpellController;
   private final DictionaryProvider mProvider;
   private final FontMetricsContainerProvider mMetricsProvider;
   private final PartInstanceProvider mInstanceProvider;
   private final SpellCheckInitiator mSpellCheckInitiator;

   private final List<SpellCheckListener> mListeners = new ArrayList<>();

   private String[] mUserRoles;
   private Map<SpellCheckRequestKey, WordInfo> mMisspelled = new HashMap<>();
   private SpellCheckInfo mLastSkipped;
   //variables that represent the view that's currently being spell-checked
   private ParentedView mView;
   private ModifiedViews mModified;
   private boolean mCompleteCheck;
   private boolean mCompleteCheckPending = false;
   private boolean mParagraphCheckEnabled = false;
   private List<ViewTreePosition> mMisspelledPositions = new ArrayList<>();

   public SpellCheckManager(SpellChecker spellChecker, DictionaryProvider provider,
                            FontMetricsManager fontManager, PartInstanceProvider instanceProvider) {
      mSpellController = new ViewSpellCheckerController(spellChecker,
          new SpellCheckRequestKeyFactory(provider));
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

   public void check() {
      check(mView);
   }

   public void check(ParentedView view) {
      check(view, null);
   }

   public void check(ParentedView view, ModifiedViews modified) {
      if (view == null) {
         return;
      }
      // A modification check is skipped while a complete check is pending or paragraph checking is
      // disabled. Only the latest skipped request is kept, and checkSkipped replays it later.
      if (modified != null && (mCompleteCheckPending || !mParagraphCheckEnabled)) {//check skip cases for modification check
         mLastSkipped = new SpellCheckInfo(view, modified);
         return;
      }
      // The visitor gets the instance provider and the current user roles here, so roles loaded
      // later only apply to the next check.
      SpellCheckVisitor visitor = createSpellCheckVisitor();
      mView = view;
      mModified = modified;
      mSpellController.setView(view);
      ViewVisitorResult result = null;
      Map<SpellCheckRequestKey, WordInfo> prevCheck = null;
      // This flag decides in handleMisspelledWord whether corrections are loaded at once (partial
      // check) or after the whole result (complete check).
      mCompleteCheck = modified == null;
      //clear pending requests
      mSpellController.clearPending();
      if (modified != null) {
         visitor.setMainContent(true);
         // Swap maps: new findings go into a fresh map, and processResult merges them into
         // prevCheck and restores it as mMisspelled.
         prevCheck = mMisspelled;
         mMisspelled = new HashMap<>();
         mMisspelledPositions.clear();
         //the order is important: first compute selection and keep old mMisspelled content as prevCheck
         try {
            // The old selections must be recomputed against the modified view before the maps
            // diverge. Occurrences that no longer resolve simply get no selection.
            computeSelectionInfo(prevCheck.values());
         } catch (MissingFontException e) {
            StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
         }
         Iterator<ModifiedViewInfo> it = modified.getModifiedViews();
         while (it.hasNext()) {
            ModifiedViewInfo modifiedViewInfo = it.next();
            // Positions are resolved against the stored root view; the parameter is reused as the
            // current modified view.
            view = modifiedViewInfo.getPosition().resolve(mView);
            boolean paragraph = view instanceof ParView;
            if (paragraph)
               fireParagraphCheckStarted((ParView)view);
            result = view.accept(visitor, null);
            // The paragraph is finished right away if the visitor skipped it or no async request
            // is outstanding. Otherwise allRequestsFinished reports it later.
            if (paragraph && (ViewVisitorResult.SKIP_CHILDREN == result ||
                !mSpellController.hasPending())) {//if SKIP_CHILDREN is returned the check has failed
               fireParagraphCheckFinished((ParView)view);
               // Reset so that one failed paragraph still lets processResult fire the results of
               // the others.
               result = ViewVisitorResult.CONTINUE;//to continue the check
            }
            // Visitor state such as the previous word must not leak from one modified view into
            // the next.
            visitor.reset();
         }
      } else {//complete check
         // Set before visiting so that async callbacks arriving during the visit do not fire
         // events of their own.
         mCompleteCheckPending = true;
         mLastSkipped = null;
         mMisspelled.clear();
         mMisspelledPositions.clear();
         result = view.accept(visitor, null);
         // The pending flag stays set only if the visit completed and the controller still waits
         // for requests. An ABORT, such as a dictionary being loaded, clears it; dictionaryLoaded
         // then starts the check again.
         mCompleteCheckPending = result == ViewVisitorResult.CONTINUE && mSpellController.hasPending();//still pending while requests are outstanding
      }
      // Nothing is fired on ABORT; the rerun after the dictionary loads reports the result.
      if (result == ViewVisitorResult.CONTINUE) {
         processResult(prevCheck);
      }
      // Kept while requests are pending, because deleteOldOccurrences and allRequestsFinished
      // still need the modified positions.
      if (!mSpellController.hasPending())
         mModified = null;//nothing pending, the modification check is done
   }

   protected SpellCheckVisitor createSpellCheckVisitor() {
      return new SpellCheckVisitor(mInstanceProvider, mUserRoles);
   }

   /**
    * Paragraphs outside a table are always kept. Table paragraphs whose looked-up header/footer
    * element id was already used are dropped, so each id contributes at most one paragraph.
    */
   private List<ParView> removeParViewFromTableHeadreFooterElement(List<ParView> pars) {
      List<String> usedElementId = new ArrayList<>();
      List<ParView> result = new ArrayList<>();
      for (ParView par : pars) {
         if (ViewFinder.isInsideTable(par)) {
            HeaderFooterView view = ViewFinder.getParentView(par, HeaderFooterView.class);
            if (view!=null) {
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
    * Returns true only when a single-word check or a sentence-start suggestion was started. On
    * whitespace the method retries one offset earlier. At offset 0 it moves to another view and
    * retries at that view's last offset, and it gives up when no view is found.
    */
   public boolean checkSingleWord(ContentView view, List<ParView> pars, int offset) {
      if (view == null || !isEditEnabled(view))
         return false;
      pars=removeParViewFromTableHeadreFooterElement(pars);
      //a single word check is a partial check
      mCompleteCheck = false;
      if (view.isHyphenView()) {//TODO: fix Step into function for hyphen views instead of using findNextView
         view = ViewFinder.findNextView(view.getParent(), view, false);
         // A hyphen view is replaced by the view found next to it, with the offset on that view's
         // last character.
         offset = view.length(true) - 1;
      }
      Language language = resolveLanguage(view);
      if (language == null || !resolveSpellCheckEnabled(view))
         return false;
      ViewTreePosition position = new ViewTreePosition(view, offset);
      //find selection for checking a sentence start; this is needed to find the misspelled selections and to get the String for single word check
      //there is difference between matches from WordFinder and processes by visitor, the difference is the punctuation removal that must be done in addition
      ViewTextSelection nonWhitespaceSelection = new WordFinder(true).getWordAt(position,
          pars, CharacterMatcher.NON_WHITESPACE_MATCHER);
      if (nonWhitespaceSelection != null) {
         // A single paragraph is its own root; several paragraphs resolve text against the
         // document view.
         ParentedView root = pars.size() == 1 ? pars.get(0) :
             ViewFinder.getParentDocumentView(pars.get(0));
         //test the word that was found for sentenceStart check and if it is,then check selection of previous word
         SuggestionsResult result = checkSentenceStartSuggestions(position, pars, root, language, nonWhitespaceSelection);
         // The capitalized suggestion was already fired, so no dictionary check is needed.
         if (result == SuggestionsResult.MISSPELLED_SENTENCE_START)
            return true;//the capitalized suggestion has already been fired
         if (result == SuggestionsResult.MISSPELLED_WORD) {
            ViewTextSelection selection = new WordFinder(true).getWordAt(position,
                pars, CharacterMatcher.NON_WHITESPACE_NON_SEPARATOR_MATCHER);
            if (selection != null) {//if there is no selection -> the click was on whitespace
               mSpellController.setWordSelection(selection);
               //selection isn't needed as String, but we need the resolved string to check in spell checker.
               String resolved = new ViewTextSelectionTextResolver().resolve(selection, root);
               // The known misspelled keys are passed along with the word, for the controller to
               // use with the check.
               return mSpellController.checkSingleWord(resolved, language, position,
                   selection.getStartPosition(), mMisspelled.keySet());
            }
         }
         // NO_SUGGEST: a sentence-start word whose marked occurrence is not at the cursor.
         return false;
      } else if (offset > 0) {
         return checkSingleWord(view, pars, offset - 1);
      } else {
         view = ViewFinder.findNextView(ViewFinder.getParentView(view, ParView.class), view, false);
      }
      return view != null && checkSingleWord(view, pars, view.length(true) - 1);
   }

   private void setSuggestionSelection(String resolved, String resolvedWithoutPunctuation, ViewTextSelection nonWhitespaceSelection) {
      // A difference means end punctuation was stripped. For example, "word," becomes "word", and
      // the selection ends 4 characters after the start.
      if (!resolved.equals(resolvedWithoutPunctuation)) {//if there is punctuation
         //create new selection resembling without punctuation
         ViewTreePosition start = nonWhitespaceSelection.getStartPosition();
         ViewTreePosition end = mSpellController.computeEndPosition(start, resolvedWithoutPunctuation.length());
         mSpellController.setWordSelection(new ViewTextSelection(start, end, true));
      } else {
         mSpellController.setWordSelection(nonWhitespaceSelection);
      }
   }

   private SuggestionsResult checkSentenceStartSuggestions(ViewTreePosition position, List<ParView> pars,
                                                           ParentedView root, Language language, ViewTextSelection nonWhitespaceSelection) {
      String resolved = new ViewTextSelectionTextResolver().resolve(nonWhitespaceSelection, root);
      String resolvedWithoutPunctuation = SpellCheckerController.removeEndPunctuation(resolved);
      // Lookup uses the stripped word, because misspelled entries are keyed without end
      // punctuation.
      WordInfo wordInfo = mMisspelled.get(new SpellCheckRequestKey(resolvedWithoutPunctuation, language));
      //is it sentence start?
      if (wordInfo == null || !wordInfo.isSentenceStart())
         return SuggestionsResult.MISSPELLED_WORD;
      for (ViewTextSelection sel : wordInfo.getOccurrences()) {
         //MISSPELLED sentenceStart word FOUND
         if (nonWhitespaceSelection.isInside(sel)) {
            // For a hyphenated word, the part under the cursor wins if it is itself an ordinary
            // misspelling.
            if (resolvedWithoutPunctuation.indexOf('-') > -1) {
               //if the occurrence is a hyphenated word, check the part at the position on its own
               ViewTextSelection selection = new WordFinder(true).getWordAt(position, pars, CharacterMatcher.NON_WHITESPACE_NON_SEPARATOR_MATCHER);
               String wordPart = new ViewTextSelectionTextResolver().resolve(selection, root);
               wordPart = SpellCheckerController.removeEndPunctuation(wordPart);
               wordInfo = mMisspelled.get(new SpellCheckRequestKey(wordPart, language));
               if (wordInfo != null && !wordInfo.isSentenceStart())// CHECK for sentence start for hyphenated substrings
                  return SuggestionsResult.MISSPELLED_WORD;
            }
            //warn for sentence start
            String suggestion = resolvedWithoutPunctuation.substring(0, 1).toUpperCase() + resolvedWithoutPunctuation.substring(1);
            // This goes through the same path as async corrections, so listeners see one kind of
            // event.
            wordCorrectionsLoaded(language, resolvedWithoutPunctuation, new String[]{suggestion});
            //create new selection resembling without nonWhitespaceSelection punctuation
            setSuggestionSelection(resolved, resolvedWithoutPunctuation, nonWhitespaceSelection);
            return SuggestionsResult.MISSPELLED_SENTENCE_START;
         }
      }
      return SuggestionsResult.NO_SUGGEST;//WORD MISPELLED and SENTENCE START , but the place of CURSOR does not match
   }

   protected boolean isEditEnabled(ParentedView view) {
      AbstractPartInstance partInstance = mInstanceProvider.getPartInstance(view);
      // A view without a part instance is editable.
      return partInstance == null || partInstance.isAllowed(mUserRoles, PartOperation.EDIT);
   }

   public ViewTextSelection getCurrentWordSelection() {
      return mSpellController.getWordSelection();
   }

   /**
    * The view's own language wins, and the paragraph's language is the fallback. The result may be
    * null, and callers then skip the check.
    */
   public static Language resolveLanguage(ContentView view) {
      Language language = ViewPropertiesHandler.getLanguage(view);
      if (language == null) {
         ParView par = ViewFinder.getParentView(view, ParView.class);
         language = ViewPropertiesHandler.getLanguage(par);
      }
      return language;
   }

   /**
    * FALSE on the view disables checking. TRUE enables it regardless of the paragraph. Null
    * inherits, but only an explicit TRUE on the paragraph enables it.
    */
   private boolean resolveSpellCheckEnabled(ContentView view) {
      Boolean contentViewEnabled = ViewPropertiesHandler.getSpellCheck(view);
      if (Boolean.FALSE.equals(contentViewEnabled))
         return false;

      if (contentViewEnabled == null) {
         ParView par = ViewFinder.getParentView(view, ParView.class);
         return Boolean.TRUE.equals(ViewPropertiesHandler.getSpellCheck(par));
      }
      return true;
   }

   /**
    * With prevCheck set, listeners receive only the findings of the modified parts. Afterwards
    * mMisspelled holds the merged full result.
    */
   private void processResult(Map<SpellCheckRequestKey, WordInfo> prevCheck) {
      // Without a font manager, no selections or corrections are computed, but the result is still
      // fired.
      if (mMetricsProvider != null) {
         try {
            computeSelectionInfo(mMisspelled.values());
            //compute and load corrections
            ArrayList<SpellCheckRequestKey> misspelled = new ArrayList<>(mMisspelled.keySet());
            loadCorrections(misspelled);
            if (prevCheck != null) {
               mergeResult(prevCheck, mMisspelled);
            }
         } catch (MissingFontException e) {
            StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
            // A missing font fires nothing. In a partial check, the new findings are merged and the
            // previous map is restored.
            if (prevCheck != null) {
               mergeResult(prevCheck, mMisspelled);
               mMisspelled = prevCheck;
            }
            return; //font not loaded, nothing is fired
         }
      }
      fireSpellCheckFinished(mMisspelled.values());
      if (prevCheck != null)
         mMisspelled = prevCheck;
   }

   /**
    * Words new to this check are added as they are. For known words, occurrences inside modified
    * bounds are removed before the new occurrences and selections are added.
    */
   private void mergeResult(Map<SpellCheckRequestKey, WordInfo> prevCheck, Map<SpellCheckRequestKey, WordInfo> misspelled) {
      for (Map.Entry<SpellCheckRequestKey, WordInfo> e : misspelled.entrySet()) {
         SpellCheckRequestKey key = e.getKey();
         WordInfo current = e.getValue();
         WordInfo prevInfo = prevCheck.get(key);
         if (prevInfo == null) {
            prevCheck.put(key, current);
         } else {
            //delete old occurrences for modified
            deleteOldOccurrences(prevInfo);//delete by modBounds before add the current occurrences
            for (ViewTextSelection occurrence : current.getOccurrences()) {
               prevInfo.addOccurrence(occurrence);
            }
            for (ElementSelectionViewInfo selection : current.getSelections()) {
               prevInfo.addSelection(selection);
            }
         }
      }
   }

   /**
    * With no known misspellings a check starts, which does nothing if no view was ever set.
    */
   public void fireChecked() {
      if (!mMisspelled.isEmpty())
         fireSpellCheckFinished(mMisspelled.values());
      else //no misspelled words known: start a check
         check(mView);
   }

   public HandlerRegistration addListener(final SpellCheckListener listener) {
      mListeners.add(listener);
      // The returned registration removes exactly this listener instance.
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
      for (SpellCheckListener l : mListeners) {
         l.spellCheckFinished(misspelled);
      }
   }

   private void fireParagraphCheckStarted(ParView par) {
      for (SpellCheckListener l : mListeners) {
         l.paragraphCheckStarted(par);
      }
   }

   public void fireParagraphViewReplaced(ParentedView original, ParentedView replacement) {
      for (SpellCheckListener l : mListeners) {
         l.viewReplaced(original, replacement);
      }
   }

   private void fireParagraphCheckFinished(ParView par) {
      for (SpellCheckListener l : mListeners) {
         l.paragraphCheckFinished(par);
      }
   }

   private void fireCorrectionsLoaded(String[] corrections) {
      for (SpellCheckListener l : mListeners) {
         l.correctionsLoaded(corrections);
      }
   }

   /**
    * Computes and sets the selection info for given misspelled to be immediately used in an event.
    * Errors occur if the font of a view is not loaded yet. Without a font metrics provider nothing
    * is done.
    *
    * @param misspelled the misspelled words
    */
   private void computeSelectionInfo(Collection<WordInfo> misspelled) throws MissingFontException {
      if (mMetricsProvider == null) {
         return;
      }
      // Selections are pixel ranges derived from occurrences, so they are cleared and rebuilt
      // every time.
      for (WordInfo info : misspelled) {
         //remove the old selections before computing them again
         info.getSelections().clear();
         for (ViewTextSelection occurrence : info.getOccurrences()) {
            ViewTreePosition start = occurrence.getStartPosition();
            ViewTreePosition end = occurrence.getEndPosition();
            ContentView startView = (ContentView)start.resolveOrNull(mView);
            ContentView endView = (ContentView)end.resolveOrNull(mView);
            //the position may correspond to nothing if the text select is outside of the modified area
            if (startView != null && endView != null) {
               ContentView current = startView;
               //use the paragraph as root, otherwise walking through the views may leave a table
               ParView root = ViewFinder.getParentView(current, ParView.class);
               // Each selection covers a left offset and a width. For example, a word at offsets 3
               // to 8 in one span gets x = width of chars 0–3 and width = width of chars 3–8.
               while (current != null) {//calculate width of all affected views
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
                  } else {
                     if (current == endView) {
                        info.addSelection(new ElementSelectionViewInfo<>(current, 0,
                            metrics.calculateStringWidth(0, end.getOffset(), false)));
                        break;
                     } else if (current instanceof SpanView) {//also complete words are included
                        info.addSelection(new ElementSelectionViewInfo<>(current, 0,
                            metrics.calculateStringWidth(0, current.length(false), false)));
                     }
                  }
                  current = ViewFinder.findNextView(root, current, true);
                  //continue in the paragraph of the end view
                  if (current == null) {
                     root = ViewFinder.getParentView(endView, ParView.class);
                     current = ViewFinder.findFirstView(root, SpanView.class);
                  }
               }
            }
         }
      }
   }

   @Override
   public void dictionaryLoaded(Dictionary dictionary) {
      check(mView);
   }

   @Override
   public void dictionaryLoadingFailed(Language language) {
      // A failed load also reruns the check, so a pending complete check can still finish.
      check(mView);
   }

   @Override
   public void wordMisspelled(Language language, String word, Collection<ViewTreePosition> occurrences, boolean async) {
      // Callbacks arriving after clear() or before any check are ignored.
      if (mView == null || occurrences == null)
         return;
      //fire event only for async results while no complete check is pending
      handleMisspelledWord(language, word, occurrences, async && !mCompleteCheckPending, async, false);
   }

   private void deleteOldOccurrences(WordInfo info) {
      // Old occurrences only need removing during a modification check.
      if (mModified == null)// if there is no modification to clear the old occurrences
         return;
      //delete occurrences that are inside modified bounds
      Iterator<ModifiedViewInfo> it = mModified.getModifiedViews();
      while (it.hasNext()) {
         ModifiedViewInfo modifiedViewInfo = it.next();
         ViewTreePosition pos = modifiedViewInfo.getPosition();
         Iterator<ViewTextSelection> itSelection = info.getOccurrences().iterator();
         while (itSelection.hasNext()) {
            ViewTextSelection sel = itSelection.next();
            // An occurrence is dropped if either end lies below a modified position.
            if (pos.isInParentTreeOf(sel.getStartPosition()) || pos.isInParentTreeOf(sel.getEndPosition()))
               itSelection.remove();
         }
      }
   }

   /**
    * The sentenceStart flag of an existing entry is overwritten by the latest finding. Async
    * findings first drop stale occurrences inside the modified area.
    */
   private void handleMisspelledWord(Language language, String word, Collection<ViewTreePosition> occurrences, boolean fireEvent, boolean async, boolean sentenceStart) {
      SpellCheckRequestKey key = new SpellCheckRequestKey(word, language);
      WordInfo info = mMisspelled.get(key);
      if (info == null) {
         info = new WordInfo(word, sentenceStart);
         mMisspelled.put(key, info);
         //during partial checks the corrections are loaded immediately
         if (!mCompleteCheck) {
            loadCorrections(Collections.singleton(key));
         }
      } else {
         info.setSentenceStart(sentenceStart);
         if (async)
            deleteOldOccurrences(info);
      }
      Set<ViewTextSelection> toFire = new HashSet<>();
      for (ViewTreePosition position : occurrences) {
         if (position == null) {
            continue;
         }
         // Sentence-start findings mark only the first character; e.g. "hello" at offset 0 marks
         // 0..1. Occurrences whose end cannot be computed are skipped.
         ViewTreePosition end = mSpellController.computeEndPosition(position, sentenceStart ? 1 : word.length());
         if (end != null) {
            ViewTextSelection selection = new ViewTextSelection(position, end, true);
            info.addOccurrence(selection);
            toFire.add(selection);
         }
      }
      if (fireEvent && !toFire.isEmpty()) {
         // The event carries only this call's occurrences, not everything stored for the word.
         WordInfo newInfo = new WordInfo(word, toFire, sentenceStart);
         Set<WordInfo> set = Collections.singleton(newInfo);
         try {
            computeSelectionInfo(set);
            // Stored so that later full fires include these selections without recomputing them.
            info.addSelections(newInfo.getSelections());
            fireSpellCheckFinished(set);
         } catch (MissingFontException e) {
            StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
         }
      }
   }

   private void handleMisspelledSentenceStartWord(Language language, String word, ViewTreePosition position, boolean async) {
      //only the first letter of a sentence start word is marked
      handleMisspelledWord(language, word, Collections.singleton(position), async && !mCompleteCheckPending, async, true);
   }

   @Override
   public void wordCorrectionsLoaded(Language language, String word, String[] result) {
      if (mView != null)
         fireCorrectionsLoaded(result);
   }

   @Override
   public void allRequestsFinished() {
      if (mView == null)
         return;
      // Only a complete check still marked pending is finished here.
      if (mCompleteCheck) {
         //continue complete check (the case if dictionary/dictionaries were not found)
         if (mCompleteCheckPending) {
            mCompleteCheckPending = false;
            //at first check skipped for matching of current position
            checkSkipped();
            //fire the result of the complete check
            processResult(null);
         }
      } else {//partial check
         //inform the listener that the partial check is finished
         if (mModified != null) {
            Iterator<ModifiedViewInfo> it = mModified.getModifiedViews();
            while (it.hasNext()) {
               ModifiedViewInfo modifiedViewInfo = it.next();
               ParentedView view = modifiedViewInfo.getPosition().resolve(mView);
               if (view instanceof ParView)
                  fireParagraphCheckFinished((ParView)view);
            }
            // Cleared after the paragraph events, which marks the modification check as done.
            mModified = null;
         }
      }
   }

   private void checkSkipped() {
      if (mLastSkipped != null) {
         // The skipped request is cleared before it runs, so a replay that is skipped again is kept.
         SpellCheckInfo skipped = mLastSkipped;
         mLastSkipped = null;
         check(skipped.getView(), skipped.getModified());
      }
   }

   protected void suggestCorrections(Collection<SpellCheckRequestKey> words) {
      for (SpellCheckRequestKey misspelled : words) {
         mSpellController.suggestCorrections(misspelled.getLanguage(), misspelled.getWord(),
             getSuggestCorrectionsDictionaryLoader());
      }
   }

   protected SpellCheckerController.SuggestCorrectionsDictionaryLoader
   getSuggestCorrectionsDictionaryLoader() {
      // Null means no loader; subclasses may supply one.
      return null;//none by default
   }

   /**
    * Loads the corrections for the given misspelled words.
    * Invokes {@link #suggestCorrections(Collection)} by default. May be overwritten to
    * implement more complex loading strategy.
    *
    * @param words the keys of the misspelled words
    */
   protected void loadCorrections(Collection<SpellCheckRequestKey> words) {
      suggestCorrections(words);
   }

   /**
    * Enables or disables the spell check of modified paragraphs.
    * While disabled, a requested modification check is kept and performed later.
    */
   public void setParagraphCheckEnabled(boolean enabled) {
      mParagraphCheckEnabled = enabled;
   }

   public boolean isParagraphCheckEnabled() {
      return mParagraphCheckEnabled;
   }

   public boolean isSpellCheckPending() {
      // True while a complete check is pending or a modification check has not yet finished.
      return !(!mCompleteCheckPending && mModified == null);
   }

   public ControllerEventListener getControllerEventListener() {
      return mSpellCheckInitiator;
   }

   public CaretListener getCaretListener() {
      return mSpellCheckInitiator;
   }

   /**
    * Returns {@code true} if the given word is misspelled and not only marked as a sentence start.
    *
    * @param word the word
    * @param language the language the word is written in
    * @return {@code true} if the given word is misspelled, {@code false} otherwise
    */
   public boolean isWordMisspelled(String word, Language language) {
      WordInfo info = mMisspelled.get(mSpellController.createKey(word, language));
      return info != null && !info.isSentenceStart();
   }

   /**
    * @param key      the key
    * @param position the position
    * @return result of checking
    */
   public MisspelledCheckResult checkWordMisspelled(SpellCheckRequestKey key,
                                                    ViewTreePosition position) {
      // A word without a language is never reported.
      if (key.getLanguage() == null)
         return MisspelledCheckResult.CORRECT;
      WordInfo info = mMisspelled.get(mSpellController.createKey(key.getWord(), key.getLanguage()));
      if (info == null)
         return MisspelledCheckResult.CORRECT;
      // A sentence-start entry is an error only at its exact start position. Other positions of
      // the same word count as correct.
      if (info.isSentenceStart()) {//TODO For hyphenated words adapt context menu code for correct usability - now it gives sentence start error if the beginning is a part of a hyphenated word!
         for (ViewTextSelection occurrence : info.getOccurrences()) {
            if (occurrence.getStartPosition().equals(position))//we don't check if outside since it's the spell check that determines if a position is inside
               return MisspelledCheckResult.CAPITALIZATION_ERROR;
         }
         return MisspelledCheckResult.CORRECT;
      }
      return MisspelledCheckResult.MISSPELLED;
   }

   /**
    * Returns true if there is at least one misspelled word from the last check
    *
    * @return spellChecker has mispelled words
    */
   public boolean hasMisspelled() {
      return !mMisspelled.isEmpty();
   }

   /**
    * Returns whether the given position is inside the misspelled selections
    *
    * @param position the position
    * @return {@code true} if the given position is inside the selections of this misspelled word
    */
   public boolean isInMisspelled(ViewTreePosition position) {
      return isInMisspelled(mMisspelled.values(), position);

   }

   /**
    * Returns whether the given position is inside the misspelled selections
    *
    * @param misspelled the misspelled selections
    * @param position   the position
    * @return {@code true} if the given position is inside the selections of this misspelled word
    */
   public static boolean isInMisspelled(Collection<WordInfo> misspelled, ViewTreePosition position) {
      return misspelled.stream()//all misspelled selections
          .map(WordInfo::getOccurrences)//find all occurrences for each misspelled word
          .flatMap(Collection::stream)//flatten structure (occurrences of multiple words)
          .anyMatch(selection -> selection.isInside(position));//check if there is any occurrence which is inside the given position
   }

   public void clearMisspelledPositions() {
      mMisspelledPositions.clear();
   }

   /**
    * Requires mMisspelledPositions sorted ascending; returns the first position strictly after
    * start.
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
    * Returns the last position strictly before start, or null.
    */
   private ViewTreePosition getPrevMisspelled(ViewTreePosition start) {
      ViewTreePosition lastPrevMisspelled = null;
      for (int i = 0; i < mMisspelledPositions.size(); i++) {
         if (mMisspelledPositions.get(i).compareTo(start) >= 0)
            break;
         else
            lastPrevMisspelled = mMisspelledPositions.get(i);
      }
      return lastPrevMisspelled;
   }

   public ViewTreePosition getNextPrevMisspelledPosition(ViewTreePosition start, boolean next) {
      if (mMisspelled.isEmpty()) {
         return null;
      }
      // The sorted list is built lazily. Each check and clearMisspelledPositions empty it, forcing
      // a rebuild.
      if (mMisspelledPositions.isEmpty()) {
         loadSortedCurrentMisspelled();
      }
      return next ? getNextMisspelled(start) : getPrevMisspelled(start);
   }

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

   public class SpellCheckVisitor extends SpellCheckViewVisitor {

      /**
       * Previous word in Sentence
       */
      private String mPrevWordInSentence;
      /**
       * HashMap for caching region last word
       */
      private HashMap<String, String> mRegionsLastWord = new HashMap<>();
      /**
       * activeRegion
       */
      private String mActiveRegion = null;
      //position of the previous word
      private ViewTreePosition mPrevPosition;

      /**
       * @param instanceProvider the part instance provider
       * @param userRoles        the current user roles
       */
      public SpellCheckVisitor(PartInstanceProvider instanceProvider, String[] userRoles) {
         super(instanceProvider, userRoles);
      }

      @Override
      protected ViewVisitorResult checkView(SpanView element) {
         String text = element.getValue(false);
         // Splits on whitespace and no-break space with limit -1, so empty tokens are kept; e.g.
         // "a  b " gives ["a", "", "b", ""].
         String[] words = text.split("[\\s\\u00A0]", -1);
         ViewVisitorResult result = checkWords(words, element);
         // No word was checked. Probe the dictionary, request loading if missing, and abort;
         // dictionaryLoaded restarts the check.
         if (!getCheckPerformed()) { // if dictionary is not loaded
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
            // A null word uses the visitor's position as is. Otherwise the visitor's position is
            // preferred, with view plus offset as the fallback.
            ViewTreePosition position =
                word == null ? getPosition() : getPosition() == null ? new ViewTreePosition(view, offset) : getPosition();
            SpellCheckManager.this.mSpellController.checkWord(getLanguage(), word, position);
            if (checkSentenceStart)
               checkSentenceStart(word, position);
            // Only non-empty words become the previous word for sentence-start detection.
            if (!Utils.isEmpty(word)) {
               this.mPrevPosition = position;
               this.mPrevWordInSentence = word;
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

      @Override
      public ViewVisitorResult visitRegionStart(RegionView element, Map userData) {
         //Saving info about the last Region end also handling of Header/Footer
         mRegionsLastWord.put(this.mActiveRegion, this.mPrevWordInSentence);
         this.mActiveRegion = element.getProperty(FormatterStyleProperties.NAME);
         if (this.mActiveRegion != null && !this.mActiveRegion.isEmpty()) {
            //getting info about the last word from the same region
            this.mPrevWordInSentence = mRegionsLastWord.get(mActiveRegion);
         }
         return super.visitRegionStart(element, userData);
      }

      @Override
      public ViewVisitorResult visitContainerStart(ContainerView element, Map userData) {
         ElementType type = element.getProperty(ElementProperties.TYPE);
         // These containers start without a previous word, so their first word is treated as a
         // sentence start. The region's word is saved first and restored in visitContainerEnd.
         if (ElementType.REPEATED_CONTAINER.equals(type) || ElementType.FOOTNOTES_CONTAINER.equals(type)
             || ElementType.ENDNOTES_CONTAINER.equals(type)) {
            //Saving info about the last Region end also handling of Header/Footer
            if (this.mActiveRegion != null && !this.mActiveRegion.isEmpty()) {
               this.mRegionsLastWord.put(this.mActiveRegion, this.mPrevWordInSentence);
            }
            this.mPrevWordInSentence = null;
         }
         return super.visitContainerStart(element, userData);
      }

      @Override
      public ViewVisitorResult visitParStart(ParView element, Map userData) {
         // A paragraph resets the previous word only if it ended a sentence; otherwise the
         // sentence continues across paragraphs.
         if (this.mPrevWordInSentence != null && this.mPrevWordInSentence.length() > 0 && wordEndsWithSentenceSeparator(this.mPrevWordInSentence)) {//reset the previous word
            this.mPrevWordInSentence = null;
         }
         return super.visitParStart(element, userData);
      }

      @Override
      public ViewVisitorResult visitContainerEnd(ContainerView container, ViewVisitorResult currentResult) {
         ElementType type = container.getProperty(ElementProperties.TYPE);
         if ((ElementType.REPEATED_CONTAINER.equals(type) || ElementType.FOOTNOTES_CONTAINER.equals(type)
             || ElementType.ENDNOTES_CONTAINER.equals(type))
             && (this.mActiveRegion != null && !this.mActiveRegion.isEmpty())) {//restore region last word
            this.mPrevWordInSentence = this.mRegionsLastWord.get(this.mActiveRegion);
         }
         return super.visitContainerEnd(container, currentResult);
      }

      @Override
      protected void spanVisitedWithoutSpellChecking(SpanView element) {
         String text = element.getValue(false);
         if (Utils.isNotEmpty(text)) {//without normalizeChar
            String[] words = text.split("[\\s\\u00A0]", -1);
            if (words.length > 1) {
               for (int i = words.length - 1; i >= 0; i--) {
                  if (!words[i].isEmpty()) {
                     this.mPrevWordInSentence = words[i];
                     break;
                  }
               }
            } else
               this.mPrevWordInSentence = text;
         }
         super.spanVisitedWithoutSpellChecking(element);
      }

      /**
       * Also true for an empty word; e.g. "?!" and "." return true.
       */
      private boolean hasWordOnlyTerminators(String word) {
         for (int i = 0; i < word.length(); i++) {
            if (!Utils.isWordTerminator(word.charAt(i)))
               return false;
         }
         return true;
      }

      private boolean wordEndsWithSentenceSeparator(String word) {
         // The word must not be empty; callers check the length first.
         return Utils.isSentenceSeparator(word.charAt(word.length() - 1));
      }

      private void checkSentenceStart(final String toCheck, final ViewTreePosition position) throws SpellCheckException {
         // A new sentence starts after a word ending with a separator, or when there is no
         // previous word at all.
         boolean prevWordEndsSentence = this.mPrevWordInSentence != null && this.mPrevWordInSentence.length() > 0 && wordEndsWithSentenceSeparator(this.mPrevWordInSentence);

         if (!toCheck.isEmpty() && (prevWordEndsSentence || this.mPrevWordInSentence == null)) {
            String firstLetter = toCheck.substring(0, 1);
            // Upper-casing leaves digits and symbols unchanged, so a word such as "1st" is never
            // flagged.
            boolean isFirstLetterCapital = firstLetter.toUpperCase().equals(firstLetter);
            if (!isFirstLetterCapital) {
               final String toCheckWithoutEndPunctuation = SpellCheckerController.removeEndPunctuation(toCheck);
               if (this.mPrevWordInSentence == null) {//If there is no previous word
                  SpellCheckManager.this.handleMisspelledSentenceStartWord(getLanguage(), toCheckWithoutEndPunctuation, position, false);
               } else {//there is mPrevWordInSentence
                  //check if the prev word does not belong to the new sentence
                  SpellCheckResult result = SpellCheckManager.this.mSpellController.checkWord(getLanguage(), this.mPrevWordInSentence, this.mPrevPosition, true);
                  if (result == SpellCheckResult.INCORRECT)//the previous word ends a sentence, we MUST check sentenceStart
                     SpellCheckManager.this.handleMisspelledSentenceStartWord(getLanguage(), toCheckWithoutEndPunctuation, position, false);
                  else if (result == SpellCheckResult.CORRECT && hasWordOnlyTerminators(this.mPrevWordInSentence) && wordEndsWithSentenceSeparator(this.mPrevWordInSentence))//result for "." "?!" etc.
                     SpellCheckManager.this.handleMisspelledSentenceStartWord(getLanguage(), toCheckWithoutEndPunctuation, position, false);//the previous word is terminator and it ends the sentence, we MUST check sentenceStart
                  else if (result == SpellCheckResult.PENDING) {//use listener to check if previous word is INCORRECT,but ONLY in this case
                     // When the result is still pending, a one-time priority listener waits for
                     // the async verdict on the previous word.
                     SpellCheckerController.SpellCheckControllerListener<ViewTreePosition> spellCheckListener = new SpellCheckerController.SpellCheckControllerListener<ViewTreePosition>() {
                        private String mWord;
                        private ViewTreePosition mPos;
                        private final String mPrevSentenceWord;

                        {
                           // Captured now, because the visitor's fields change while the visit
                           // goes on.
                           mPrevSentenceWord = SpellCheckVisitor.this.mPrevWordInSentence;
                           mWord = toCheckWithoutEndPunctuation;
                           mPos = position;
                        }

                        @Override
                        public void wordMisspelled(Language language, String word, Collection<ViewTreePosition> occurrences, boolean async) {
                           // Matched by the previous word's text. A hit flags the current word as
                           // an async sentence-start finding.
                           if (SpellCheckManager.this.mView != null && mPrevSentenceWord.equals(word))
                              SpellCheckManager.this.handleMisspelledSentenceStartWord(SpellCheckVisitor.this.getLanguage(), mWord, mPos, true);
                        }

                        @Override
                        public void wordCorrectionsLoaded(Language language, String word, String[] res) {
                        }

                        @Override
                        public void allRequestsFinished() {
                           // The listener removes itself once the pending requests are done.
                           SpellCheckManager.this.mSpellController.removePriorityListener(this);
                        }
                     };
                     SpellCheckManager.this.mSpellController.addPriorityListener(spellCheckListener);
                  }
               }
            }
         }
      }
   }

   /**
    * Encapsulates information about a misspelled which consists of
    * the word itself and all occurrences in the view tree
    * including the view metrics info.
    */
   public static class WordInfo {
      private final String mWord;
      private final Set<ViewTextSelection> mOccurrences;
      private final Set<ElementSelectionViewInfo> mSelections = new HashSet<>();
      //whether the word is only marked because it starts a sentence with a lower case letter
      private boolean mSentenceStart;

      public WordInfo(String word) {
         this(word, new HashSet<>(), false);
      }

      public WordInfo(String word, boolean sentenceStart) {
         this(word, new HashSet<>(), sentenceStart);
      }

      /**
       * The given set is used directly, so addOccurrence also changes the caller's set.
       */
      public WordInfo(String word, Set<ViewTextSelection> occurrences, boolean sentenceStart) {
         this.mWord = word;
         this.mOccurrences = occurrences;
         this.mSentenceStart = sentenceStart;
      }

      public void addOccurrence(ViewTextSelection occurrence) {
         this.mOccurrences.add(occurrence);
      }

      public void addSelection(ElementSelectionViewInfo selection) {
         this.mSelections.add(selection);
      }

      public void addSelections(Set<ElementSelectionViewInfo> selections) {
         this.mSelections.addAll(selections);
      }

      public String getWord() {
         return this.mWord;
      }

      public Set<ViewTextSelection> getOccurrences() {
         return this.mOccurrences;
      }

      public Set<ElementSelectionViewInfo> getSelections() {
         return this.mSelections;
      }

      public boolean isSentenceStart() {
         return this.mSentenceStart;
      }

      public void setSentenceStart(boolean sentenceStart) {
         this.mSentenceStart = sentenceStart;
      }
   }

   /**
    * Holds the latest modification check that was skipped, for replay by checkSkipped.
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

   /**
    * This interface has to be implemented to get informed when a spell check
    * has been finished for an entire view (meaning that the dictionary has been loaded and
    * all words have been checked).
    */
   public interface SpellCheckListener {
      /**
       * Method that is called after the spell check has been finished.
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
    * A caret change caused by reformatting is ignored once. A real user move re-enables paragraph
    * checking and replays the skipped check.
    */
   private class SpellCheckInitiator extends AbstractControllerEventListener implements CaretListener {
      private boolean mOperationPerformed = false;

      @Override
      public void reformattingStarted(boolean complete) {
         // Set when reformatting starts and consumed by the next position change.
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
         if (mOperationPerformed) //a position change that was caused because of a reformat operation
         {
            mOperationPerformed = false;
         } else //an actual position change: on such a change spellCheck will be enabled again
         {
            setParagraphCheckEnabled(true);
            checkSkipped();
         }
      }

      @Override
      public void userRolesLoaded(String[] userRoles) {
         // New roles change which parts are editable, so the current view is checked completely
         // again.
         mUserRoles = userRoles;
         if (mView != null) {
            check(mView);
         }
      }
   }

   private static class MisspelledPositionsComparator implements Comparator<ViewTreePosition> {

      @Override
      public int compare(ViewTreePosition pos1, ViewTreePosition pos2) {
         return pos1.compareTo(pos2);
      }
   }

   private static enum SuggestionsResult {
      MISSPELLED_SENTENCE_START,
      MISSPELLED_WORD,
      NO_SUGGEST
   }

   public static enum MisspelledCheckResult {
      MISSPELLED, CAPITALIZATION_ERROR, CORRECT
   }

   /**
    * After clear(), async callbacks are ignored because mView is null. Paragraph checking stays
    * off until the next real caret change.
    */
   public void clear() {
      mView = null;
      mModified = null;
      mLastSkipped = null;
      mCompleteCheckPending = false;
      mParagraphCheckEnabled = false;
   }
}
