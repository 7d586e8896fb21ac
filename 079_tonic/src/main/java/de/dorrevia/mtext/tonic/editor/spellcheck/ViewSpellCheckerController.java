package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.editor.controller.ViewTextSelection;
import de.dorrevia.mtext.tonic.editor.controller.WordFinder;
import de.dorrevia.mtext.tonic.utils.shared.CharacterMatcher;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Derived {@link SpellCheckerController} using a {@link ParentedView} as document root.
 */
public class ViewSpellCheckerController extends SpellCheckerController<ViewTreePosition> {
  
  private ParentedView mView;

  private ViewTextSelection mWordSelection;
  
  /**
   * Creates the new instance.
   * @param spellChecker
   *          the {@link SpellChecker} to be used.
   * @param keyFactory
   *          the function to create a {@link SpellCheckRequestKey} for
   *          a given word and language.
   */
  public ViewSpellCheckerController(SpellChecker spellChecker,
    BiFunction<String, Language, SpellCheckRequestKey> keyFactory) {
    super(spellChecker, keyFactory);
  }

  /**
   * Specifies the most upper {@link ParentedView} whose content should be checked.
   * @param view
   *          the new view.
   */
  protected void setView(ParentedView view) {
    // Positions in computeEndPosition, getCurrentWordPart and isCheckingCompoundPart are all
    // resolved against this root.
    mView = view;
    clearPriorityListener();
  }
  
  /**
   * Specifies the currently selected text.
   * @param selection
   *          the selected text.
   */
  protected void setWordSelection(ViewTextSelection selection) {
    mWordSelection = selection;
  }
  
  /**
   * @return
   *          the current word selection.
   */
  protected ViewTextSelection getWordSelection() {
    return mWordSelection;
  }
  
  @Override
  protected ViewTreePosition computeEndPosition(ViewTreePosition startPosition, int wordPartLength) {
    // The start position must resolve to a ContentView below mView, or the cast fails. If it
    // resolves to nothing, there is no end position.
    ContentView contentView = (ContentView) startPosition.resolve(mView);
    if (contentView == null) {
      return null;
    }
    ParView parView = ViewFinder.getParentView(contentView, ParView.class);
    int offset = startPosition.getOffset();
    // Only the part after the start offset is available in the first view. For example, offset 3
    // in a 5-character span leaves 2.
    int contentViewLength = contentView.length(true) - offset; // length of initial content
    
    while (contentViewLength < wordPartLength && contentView != null) {
      // word part is longer than the remaining length of the current content view
      offset = 0;
      contentView = ViewFinder.findNextView(parView, contentView, true);
      if (contentView == null) {
        // try to find a content view behind parView
        parView = ViewFinder.findNextView(mView, parView, true, VisitorTarget.MAIN_CONTENT);
        contentView = ViewFinder.findFirstView(parView, SpanView.class);
      }
      
      // Only span views use up word length. Other content views are stepped over. For example, 2
      // remaining in the first span and a 6-character part continue into the next span with 4
      // left, giving offset 4 there.
      if (contentView instanceof SpanView) {
        // next part is a span view: reduce the word part length by the consumed
        // length and continue with the length of the span view
        wordPartLength -= contentViewLength; // word part still to be found
        contentViewLength = contentView.length(true);
      }
    }
    // Running out of content before the part length is reached yields null.
    if (contentView == null) {
      return null;
    } else {
      return new ViewTreePosition(contentView, offset + wordPartLength);
    }
  }
  
  @Override
  protected String getCurrentWordPart() {
    return new ViewTextSelectionTextResolver().resolve(mWordSelection, mView);
  }
  
  @Override
  protected boolean isCheckingCompoundPart(Language language) {
    final WordFinder finder = new WordFinder(true);
    ViewTreePosition position = mWordSelection.getStartPosition();
    final ParView parView = ViewFinder.getParentView(position.resolve(mView), ParView.class);
    List<ParView> parViews = new ArrayList<ParView>();
    parViews.add(parView);
    // Position 0 is compared: if it differs, start and end lie in different paragraphs, and both
    // are searched for the compound.
    if (position.getPosition(0) != mWordSelection.getEndPosition().getPosition(0)) {
      // the word is cut by a paragraph break
      parViews.add(ViewFinder.getParentView(mWordSelection.getEndPosition().resolve(mView), ParView.class));
    }
    ViewTextSelection compound = finder.getWordAt(position, parViews, 
      CharacterMatcher.NON_WHITESPACE_MATCHER);
    // If the whitespace-delimited word equals the selection, the word is not part of a compound.
    if (mWordSelection.equals(compound)) {
      return false;
    } else {
      // compound differs from the word selection
      ParentedView root = parViews.size() == 1
        ? parViews.get(0)
        : ViewFinder.getParentDocumentView(parViews.get(0));
      String word = new ViewTextSelectionTextResolver().resolve(compound, root);
      return checkCompound(language, word, compound.getStartPosition());
    }
  }
  
  @Override
  protected void handleMisspelledWordSuggestions(String fullWord,
    String currentWordPart, Language language,
    ViewTreePosition startPosition, ViewTreePosition endPosition) {
    handleSuggestionsRequest(false, language, currentWordPart);
    // The selection is narrowed to the misspelled compound part, from the same start, so it spans
    // the part's length.
    if (!currentWordPart.equals(fullWord)) {
      // modify end position to the split compound part 
      endPosition = computeEndPosition(startPosition, currentWordPart.length());
      setWordSelection(new ViewTextSelection(startPosition, endPosition, true));
    }
  }
}
