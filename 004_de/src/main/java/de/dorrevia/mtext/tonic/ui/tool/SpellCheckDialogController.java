/*
 * Drives a spell-check dialog over the document view. It finds the next or previous misspelled
 * word, starting from the caret or from the last word it found, selects that word through the find
 * action and asks the spell checker for suggestions. The found position is kept in
 * mMisspelledPosition, and the current word's view selection is kept as the find action's
 * PARAMETER property. The correct and ignore methods, single and "all", read that parameter, so
 * getNextMisspelled must run before them. Edits are built as document operations by a shared
 * static operator and handed to the matching action, and a nested visitor measures the word's
 * offset within its line.
 */
package de.dorrevia.mtext.tonic.ui.tool;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.editor.controller.ViewTextSelection;
import de.dorrevia.mtext.tonic.editor.controller.WordFinder;
import de.dorrevia.mtext.tonic.editor.spellcheck.DictionaryNotLoadedException;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckException;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckRequestKey;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellChecker;
import de.dorrevia.mtext.tonic.editor.spellcheck.ViewTextResolver;
import de.dorrevia.mtext.tonic.editor.spellcheck.ViewTextSelectionTextResolver;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.ui.common.UI;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.NumberingView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanDataView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SpellCheckDialogController {

  /**
   * Supplies everything the controller reads from the editor: document, document view, caret,
   * element info and views, UI and the spell check manager.
   */
  private SpellCheckDialogCallback mCallback;

  /**
   * Performing this action with a word selection stores that ViewTextSelection as its PARAMETER
   * property, which later steps read back as "the current misspelled word".
   */
  private final Action mFindAction;

  private final Action mIgnoreAction;

  private final Action mIgnoreAllAction;

  private final Action mCorrectAction;

  private final Action mCorrectAllAction;

  /**
   * Position of the misspelled word now shown. It is null before the first search and after
   * onDialogHide, and while it is null the next search starts from the caret.
   */
  private ViewTreePosition mMisspelledPosition;

  /**
   * Language of the current word, read from its content view in suggestCorrections or set by
   * onLanguageChanged, and passed to the replace operations.
   */
  private Language mLanguage;

  /**
   * Static, so all controller instances share one operator.
   */
  private static ReplaceIgnoreResolveOperator mOperator = new ReplaceIgnoreResolveOperator();

  public SpellCheckDialogController(SpellCheckDialogCallback callback, Action findAction, Action ignoreAction,
      Action ignoreAllAction, Action correctAction, Action correctAllAction)
  {
    mCallback = callback;
    mFindAction = findAction;
    mIgnoreAction = ignoreAction;
    mIgnoreAllAction = ignoreAllAction;
    mCorrectAction = correctAction;
    mCorrectAllAction = correctAllAction;
  }

  /**
   * Returns null and leaves the actions untouched when nothing is found. Otherwise it selects the
   * word, registers the listener before asking for suggestions, and enables ignore only when the
   * word is not inside a span data view.
   */
  public String getNextMisspelled(SpellChecker.SpellCheckPendingRequestListener listener, boolean next,
      boolean fromCaret, boolean includeCurrentWord)
  {
    mMisspelledPosition = resolveNextMisspelledPosition(next, fromCaret, includeCurrentWord);
    if (mMisspelledPosition == null) {
      return null;
    }
    String word = getMisspelledWord(mMisspelledPosition);
    addSpellCheckPendingRequestListener(listener);

    suggestCorrections(word);

    ParentedView view = mMisspelledPosition.resolve(mCallback.getDocumentView());
    // ignoring is not offered for span data views
    mIgnoreAction.setEnabled(!(view instanceof SpanDataView));

    return word;
  }

  /**
   * Checks cases in a fixed order. First, if includeCurrentWord is set and the caret lies inside a
   * misspelled current word, that word's start wins. Next, with fromCaret or no earlier hit, the
   * word at the caret is checked again and returned if its selection changed and it is misspelled;
   * otherwise the search runs from the caret. In all other cases the search continues from the
   * last hit.
   */
  private ViewTreePosition resolveNextMisspelledPosition(boolean next, boolean fromCaret, boolean includeCurrentWord) {
    ViewTreePosition position = mCallback.getCaretPosition();
    if (includeCurrentWord) {
      ViewTextSelection selection = getSpellCheckManager().getCurrentWordSelection();
      if (selection != null && selection.isInside(position)) {
        if (isInMisspelled(position)) {
          return selection.getStartPosition();
        }
      }
    }
    if (fromCaret || mMisspelledPosition == null) {
      // check whether the word at the current position is misspelled; if so return this one
      ViewTextSelection selection = getSpellCheckManager().getCurrentWordSelection();
      // The cast assumes the caret always resolves to a content view.
      ContentView contentView = (ContentView) position.resolve(mCallback.getDocumentView());
      ParView par = ViewFinder.getParentView(contentView, ParView.class);
      // this call will update the current word position and check the current word (if necessary)
      getSpellCheckManager().checkSingleWord(contentView, getParViews(par), position.getOffset());
      ViewTextSelection newSelection = getSpellCheckManager().getCurrentWordSelection();
      // see if the new selection is misspelled and differs from the previous selection
      if (newSelection != null && !newSelection.equals(selection)) {
        // Misspelling is tested at the end position of the new selection, but the start position
        // is returned so the word is found from its beginning.
        if (isInMisspelled(newSelection.getEndPosition())) {
          return newSelection.getStartPosition();
        }
      }
      return getNextPrevMisspelledPosition(position, next);
    }
    return getNextPrevMisspelledPosition(mMisspelledPosition, next);
  }

  /**
   * One element can own several paragraph views, so all of them are returned to let word lookup
   * span them. Without element info only the given paragraph is used. The cast trusts the callback
   * to return paragraph views.
   */
  @SuppressWarnings("unchecked")
  private List<ParView> getParViews(ParView par) {
    Controller.ElementInfo info = mCallback.getElementInfo(par);
    if (info == null) {
      return Collections.<ParView>singletonList(par);
    }
    return (List<ParView>) mCallback.getElementViews(info.getElement());
  }

  private ViewTreePosition getNextPrevMisspelledPosition(ViewTreePosition currentPosition, boolean next) {
    return getSpellCheckManager().getNextPrevMisspelledPosition(currentPosition, next);
  }

  /**
   * Has a side effect: performs the find action with the word's selection, so the selection
   * becomes the action's PARAMETER. If the word finder returns null, performAction skips it and
   * the old parameter stays.
   */
  protected String getMisspelledWord(ViewTreePosition nextMisspelled) {
    if (nextMisspelled == null) {
      return null;
    }
    WordFinder finder = new WordFinder(false);
    ParentedView view = nextMisspelled.resolve(mCallback.getDocumentView());
    ParView par = ViewFinder.getParentView(view, ParView.class);
    List<ParView> pars = getParViews(par);
    ViewTextSelection selection = finder.getWordAt(nextMisspelled, pars);
    performAction(mFindAction, selection);

    return new ViewTextSelectionTextResolver().resolve(selection, pars);
  }

  /**
   * Returns -1 when no word is current; otherwise returns the character offset of the word within
   * its line, as counted by SpellCheckTextPositionResolver.
   */
  public int getMisspelledWordIndex() {
    if (mMisspelledPosition == null) {
      return -1;
    }
    ParentedView view = mMisspelledPosition.resolve(mCallback.getDocumentView());
    SpellCheckTextPositionResolver resolver = new SpellCheckTextPositionResolver();
    return resolver.getLineOffset(mMisspelledPosition, view);
  }

  /**
   * When the line ends in a hyphen view, the first word of the following line is appended. That
   * line is the next line of the same paragraph view or, for a last line, the first line of the
   * element's next paragraph view. For example, a next line "ple more" has its space at 3, so
   * "ple" is appended; with no space (-1) or a leading space (0) the whole next line is appended.
   */
  public String getMisspelledLine() {
    if (mMisspelledPosition == null) {
      return null;
    }
    ParentedView view = mMisspelledPosition.resolve(mCallback.getDocumentView());
    LineView currentLine = ViewFinder.getParentView(view, LineView.class);
    ViewTextResolver resolver = new ViewTextResolver();
    String text = resolver.resolve(currentLine);
    // try to add next word if this is a hyphenation
    ParentedView last = currentLine.getLastChild();
    if (last instanceof ContentView && ((ContentView) last).isHyphenView()) {
      ParView parView = (ParView) currentLine.getParent();
      int lineIndex = parView.getLineIndex(currentLine);
      LineView nextLine = null;
      if (lineIndex == parView.getChildCount() - 1) {
        // last line: continue with the next paragraph view of the element
        Controller.ElementInfo info = mCallback.getElementInfo(parView);
        if (info != null) {
          @SuppressWarnings("unchecked")
          List<ParView> views = (List<ParView>) mCallback.getElementViews(info.getElement());
          int parIndex = views.indexOf(parView);
          if (parIndex >= 0 && views.size() > parIndex + 1) {
            nextLine = views.get(parIndex + 1).getFirstLine();
          }
        }
      }
      else {
        nextLine = parView.getLine(lineIndex + 1);
      }
      if (nextLine != null) {
        String nextLineText = resolver.resolve(nextLine);
        int spaceIndex = nextLineText.indexOf(' ');
        return text + (spaceIndex > 0 ? nextLineText.substring(0, spaceIndex) : nextLineText);
      }
    }
    return text;
  }

  /**
   * Does nothing without a current word. The language comes from the content view at the end of
   * the find selection. A missing dictionary triggers a load instead of suggestions, and other
   * spell check errors are only logged.
   */
  public void suggestCorrections(String word) {
    if (mMisspelledPosition == null) {
      return;
    }
    ViewTextSelection selection = (ViewTextSelection) mFindAction.getProperty(Action.PARAMETER);
    ViewTreePosition position = selection.getEndPosition();
    ContentView view = position.resolveContentView(mCallback.getDocumentView());
    mLanguage = view.getProperty(HyphenationSpellcheckingProperties.LANGUAGE);
    try {
      getSpellChecker().suggestCorrections(mLanguage, word);
    }
    catch (DictionaryNotLoadedException e) {
      getSpellCheckManager().loadDictionary(mLanguage);
    }
    catch (SpellCheckException e) {
      StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
    }
  }

  /**
   * Asks the manager whether the word, checked at the current misspelled position, fails only on
   * capitalization.
   */
  public boolean isCapitalizationError(String word, Language language) {
    return SpellCheckManager.MisspelledCheckResult.CAPITALIZATION_ERROR.equals(getSpellCheckManager()
        .checkWordMisspelled(new SpellCheckRequestKey(word, language), mMisspelledPosition));
  }

  /**
   * Each call moves the find selection to the word at nextPosition. A selection is returned only
   * when that word's text equals misspelledWord exactly. A null position yields null because
   * getMisspelledWord returns null and equals(null) is false.
   */
  private TextSelection getNextMisspelledSelection(String misspelledWord, ViewTreePosition nextPosition) {
    String misspelled = getMisspelledWord(nextPosition);
    if (misspelledWord.equals(misspelled)) {
      ViewTextSelection selection = (ViewTextSelection) mFindAction.getProperty(Action.PARAMETER);
      return getTextSelection(selection);
    }
    return null;
  }

  /**
   * Scans forward from the first position of the document until the manager returns null,
   * collecting every occurrence of the same text. Afterwards the find parameter refers to the last
   * misspelled word visited, not to the word shown before. misspelledWord must not be null.
   */
  private List<TextSelection> getMisspelledSelections(String misspelledWord) {
    List<TextSelection> selections = new ArrayList<>();
    TextSelection selection;
    ViewTreePosition nextPosition = new ViewTreePosition(new int[] { 0 }, 0);
    do {
      nextPosition = getNextPrevMisspelledPosition(nextPosition, true);
      selection = getNextMisspelledSelection(misspelledWord, nextPosition);
      if (selection != null) {
        selections.add(selection);
      }
    }
    while (nextPosition != null);
    return selections;
  }

  /**
   * Replaces the word held in the find parameter, using the current language.
   */
  public void correctWord(String correction) {
    ViewTextSelection selection = (ViewTextSelection) mFindAction.getProperty(Action.PARAMETER);
    TextSelection textSelection = getTextSelection(selection);
    Operation replaceOperation = mOperator.getReplaceOperation(mCallback.getDocument(), textSelection, correction,
        mLanguage);
    performAction(mCorrectAction, replaceOperation);
  }

  /**
   * The action is skipped when no occurrence was found, since the combined operation is then
   * empty.
   */
  public void correctAllWords(String misspelledWord, String correction) {
    List<TextSelection> selections = getMisspelledSelections(misspelledWord);
    ComplexOperation replaceOperation = mOperator.getReplaceAllOperation(mCallback.getDocument(), selections,
        correction, mLanguage);
    if (!replaceOperation.isEmpty()) {
      performAction(mCorrectAllAction, replaceOperation);
    }
  }

  public ViewTreePosition getCaretPosition() {
    return mCallback.getCaretPosition();
  }

  /**
   * Ignores only the occurrence held in the find parameter.
   */
  public void ignore() {
    ViewTextSelection selection = (ViewTextSelection) mFindAction.getProperty(Action.PARAMETER);
    TextSelection textSelection = getTextSelection(selection);
    ComplexOperation operation = mOperator.getIgnoreOperation(mCallback.getDocument(), textSelection);
    performAction(mIgnoreAction, operation);
  }

  /**
   * Like correctAllWords, performs nothing when the operation collects no occurrences.
   */
  public void ignoreAllWords(String misspelledWord) {
    List<TextSelection> selections = getMisspelledSelections(misspelledWord);
    ComplexOperation operation = mOperator.getIgnoreAllOperation(mCallback.getDocument(), selections);
    if (!operation.isEmpty()) {
      performAction(mIgnoreAllAction, operation);
    }
  }

  /**
   * Converts both ends of the view selection into model positions. Each end resolves to a content
   * view, its span element info, an offset within the element and the part instance currently
   * shown. The casts assume both ends lie in span elements.
   */
  private TextSelection getTextSelection(ViewTextSelection viewSelection) {
    ViewTreePosition position = viewSelection.getStartPosition();
    ContentView view = position.resolveContentView(mCallback.getDocumentView());
    Controller.SpanElementInfo elementInfo = (Controller.SpanElementInfo) mCallback.getElementInfo(view);
    TreePosition start = getTreePosition(elementInfo, view, position.getOffset());
    AbstractPartInstance startInstance = elementInfo.getCurrentInstance();

    position = viewSelection.getEndPosition();
    view = position.resolveContentView(mCallback.getDocumentView());
    elementInfo = (Controller.SpanElementInfo) mCallback.getElementInfo(view);
    TreePosition end = getTreePosition(elementInfo, view, position.getOffset());
    AbstractPartInstance endInstance = elementInfo.getCurrentInstance();

    return new TextSelection(start, end, true, startInstance, endInstance);
  }

  /**
   * Adds the offset within the view to the view's start offset in the element. Span views add
   * their own correction, and a hyphen view cancels the inner offset so the position sits at its
   * start. For example, element offset 10 with inner offset 3 gives 10 for a hyphen view. The flag
   * is true only for a non-zero inner offset.
   */
  private static TreePosition getTreePosition(Controller.SpanElementInfo info, ContentView view, int positionOffset) {
    int offset = info.getOffset() + positionOffset;
    if (view instanceof SpanView) {
      offset += view.viewOffsetCorrection(positionOffset, true);
    }
    else if (view.isHyphenView()) {
      offset -= positionOffset;
    }
    return new TreePosition(info.getElement(), offset, positionOffset != 0);
  }

  /**
   * A null parameter means no action is performed and the earlier PARAMETER value stays in place.
   */
  private static void performAction(Action action, Object parameter) {
    if (parameter != null) {
      action.setProperty(Action.PARAMETER, parameter);
      action.perform();
    }
  }

  public UI getUI() {
    return mCallback.getUI();
  }

  public SpellCheckManager getSpellCheckManager() {
    return mCallback.getSpellCheckManager();
  }

  public SpellChecker getSpellChecker() {
    return getSpellCheckManager().getSpellChecker();
  }

  /**
   * Clearing the position makes the next search start again from the caret.
   */
  public void onDialogHide() {
    mMisspelledPosition = null;
  }

  public void onLanguageChanged(Language language) {
    mLanguage = language;
  }

  public boolean isInMisspelled() {
    return isInMisspelled(mMisspelledPosition);
  }

  /**
   * A null position counts as not misspelled.
   */
  public boolean isInMisspelled(ViewTreePosition position) {
    if (position != null && getSpellCheckManager().isInMisspelled(position)) {
      return true;
    }
    return false;
  }

  /**
   * Once suggestions have arrived the listener is detached, so it hears only one round of results.
   */
  public void onCorrectionsSuggested(SpellChecker.SpellCheckPendingRequestListener listener) {
    removeSpellCheckPendingRequestListener(listener);
  }

  /**
   * Removing first keeps a listener from being registered twice across repeated searches.
   */
  public void addSpellCheckPendingRequestListener(SpellChecker.SpellCheckPendingRequestListener listener) {
    removeSpellCheckPendingRequestListener(listener);
    getSpellChecker().addListener(listener);
  }

  public void removeSpellCheckPendingRequestListener(SpellChecker.SpellCheckPendingRequestListener listener) {
    getSpellChecker().removeListener(listener);
  }

  public void addSpellCheckerListener(SpellCheckManager.SpellCheckListener listener) {
    getSpellCheckManager().addListener(listener);
  }

  public void removeSpellCheckerListener(SpellCheckManager.SpellCheckListener listener) {
    getSpellCheckManager().removeListener(listener);
  }

  public boolean isSpellCheckPending() {
    return getSpellCheckManager().isSpellCheckPending();
  }

  /**
   * Enables or disables both correct actions together.
   */
  public void setCorrectActionsEnabled(boolean enabled) {
    mCorrectAction.setEnabled(enabled);
    mCorrectAllAction.setEnabled(enabled);
  }

  /**
   * Walks the line that holds the target view and adds up the text lengths of the content views
   * before it. At the target it adds the position's offset and aborts the walk. For example, a
   * span "Hello " (6) followed by the target span at offset 2 gives 8. Numbering and inline field
   * views add nothing.
   */
  private static final class SpellCheckTextPositionResolver extends ViewVisitorAdapter {

    private ViewTreePosition mPosition;

    private ParentedView mView;

    private int mOffset;

    /**
     * State is reset on each call, so one instance can measure several positions in turn.
     */
    public int getLineOffset(ViewTreePosition position, ParentedView view) {
      mPosition = position;
      mView = view;
      mOffset = 0;
      ViewFinder.getParentView(view, LineView.class).accept(this, null);
      return mOffset;
    }

    @Override
    public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
      // A span counts with the full length of its value.
      return visitContentViewStart(element, element.getValue(false).length());
    }

    @Override
    public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData) {
      // formatter based symbols and hyphens do not count towards the line offset
      boolean skip = element.isFormatterBasedContent() || element.isHyphenView();
      return visitContentViewStart(element, skip ? 0 : element.getValue(false).length());
    }

    @Override
    public ViewVisitorResult visitNumberingStart(NumberingView element, Map userData) {
      return visitContentViewStart(element, 0);
    }

    @Override
    public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData) {
      return visitContentViewStart(element, 0);
    }

    /**
     * The position's offset is added only when the target view has text length; a zero-length
     * target contributes nothing. Returning ABORT stops the walk so later views are not counted.
     */
    private ViewVisitorResult visitContentViewStart(ContentView view, int length) {
      if (view == mView) {
        if (length > 0) {
          mOffset += mPosition.getOffset();
        }
        return ViewVisitorResult.ABORT;
      }
      mOffset += length;
      return ViewVisitorResult.CONTINUE;
    }

  }

}
