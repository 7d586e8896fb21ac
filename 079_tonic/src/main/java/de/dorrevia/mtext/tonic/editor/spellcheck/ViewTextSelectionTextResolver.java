package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.editor.controller.ViewTextSelection;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Derived {@link ViewTextResolver} which only visits the text selected
 * by a given {@link ViewTextSelection}.
 */
public class ViewTextSelectionTextResolver extends ViewTextResolver {

  /**
   * The currently resolved text selection.
   */
  private ViewTextSelection mSelection;
  
  /**
   * The first content view of the selection.
   */
  private ContentView mStart;
  
  /**
   * The last content view of the selection.
   */
  private ContentView mEnd;
  
  /**
   * Flag specifying that we have reached the start view of the selection.
   * Derived visitors have to reset it {@code true} in case they start
   * visiting content.
   */
  protected boolean mStartFound;
  
  protected ViewTextSelection getSelection() {
    return mSelection;
  }
  
  protected ContentView getStart() {
    return mStart;
  }
  
  protected ContentView getEnd() {
    return mEnd;
  }
  
  protected boolean isStartFound() {
    return mStartFound;
  }

  /**
   * Computes the string concatenation of the content below the given root view.
   * The whole text is retrieved.
   * 
   * @param element
   *          the root view.
   * @return
   *          the string concatenation of the content of all SPAN and
   *          SYMBOL views.
   */
  @Override
  public String resolve(ParentedView element) {
    mStartFound = true;
    return super.resolve(element);
  }
  
  @Override
  public String resolve(Collection<? extends ParentedView> roots) {
    // Whole-text mode: content counts from the first view on.
    mStartFound = true;
    return super.resolve(roots);
  }
  
  /**
   * Computes the string concatenation of the content below a root
   * view in the positions specified by a text selection.
   * 
   * @param selection 
   *          the text selection specifying the start and end position of the
   *          text to retrieve.
   * @param element
   *          the root view.
   * @return
   *          the string concatenation of the content of all SPAN and
   *          SYMBOL views in the text selection.
   */
  public String resolve(ViewTextSelection selection, ParentedView element) {
    if (selection != null && element != null) {
      // Reset must come before init, or it would clear the start and end views just resolved.
      reset();
      init(selection, element);
      element.accept(this, null);
      return mResult.toString();
    } else {
      return null;
    }
  }
  
  /**
   * Computes the string concatenation of the content below the root
   * views in the positions specified by a text selection.
   * 
   * @param selection 
   *          the text selection specifying the start and end position of the
   *          text to retrieve.
   * @param elements
   *          the root views.
   * @return
   *          the string concatenation of the content of all SPAN and
   *          SYMBOL views in the text selection.
   */
  public String resolve(ViewTextSelection selection, List<? extends ParentedView> elements) {
    // A null selection or an empty list yields null.
    if (selection != null && !Utils.isEmpty(elements)) {
      reset();
      // Selection positions are resolved against the first root only.
      init(selection, elements.get(0));
      for (ParentedView element: elements) {
        ViewVisitorResult result = element.accept(this, null);
        // ABORT means the end view was reached, so later roots are not visited.
        if (ViewVisitorResult.ABORT == result) {
          break;
        }
      }
      return mResult.toString();
    } else {
      return null;
    }
  }
  
  /**
   * Initializes the resolver to retrieve the text of the given text selection.
   * 
   * @param selection
   *          the text selection to be retrieved.
   * @param root
   *          the view the selection positions are resolved against.
   */
  protected void init(ViewTextSelection selection, ParentedView root) {
    mSelection = selection;
    mStart = selection.getStartPosition().resolveContentView(root);
    mEnd = selection.getEndPosition().resolveContentView(root);    
    mStartFound = false;
  }
  
  @Override
  protected void reset() {
    super.reset();
    mSelection = null;
    mStart = null;
    mEnd = null;
  }
  
  @Override
  public ViewVisitorResult visitContainerStart(ContainerView element, Map userData) {
    // Before the start is found, repeated containers are still entered so the start view inside
    // them can be reached.
    if (mStartFound && ViewPropertiesHandler.isRepeatedContainer(element)) {
      // the selection start is reached - do not visit the children of
      // repeated containers
      return ViewVisitorResult.SKIP_CHILDREN;
    } else {
      return super.visitContainerStart(element, userData);
    }
  }
  
  @Override
  public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
    return visitContentView(element);
  }
  
  @Override
  public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData) {
    return !element.isFormatterBasedContent() && !element.isHyphenView()
      ? visitContentView(element)
      : ViewVisitorResult.CONTINUE;
  }
  
  @Override
  public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData) {
    // An inline field can itself be the start view. Reaching it marks the start, so the content
    // inside it is collected.
    mStartFound = mStartFound || mStart == element; 
    return super.visitInlineFieldStart(element, userData);
  }
  
  protected ViewVisitorResult visitContentView(ContentView element) {
    // Once set, the flag stays true, so every later content view is collected until the end view.
    mStartFound = mStartFound || mStart == element; 
    if (mStartFound) {
      return resolveText(element);
    } else {
      return ViewVisitorResult.CONTINUE;
    }
  }
  
  @Override
  protected ViewVisitorResult resolveText(ContentView element) {
    final boolean isEnd = element == mEnd;
    // Offsets apply only in the start and end views. Views in between contribute their whole
    // value. For "Hello" as both start and end with offsets 1 and 4, the result is "ell".
    final int start = element == mStart
      ? mSelection.getStartPosition().getOffset()
      : 0;
    final int end = isEnd
      ? mSelection.getEndPosition().getOffset()
      : element.length(false);
    String value = element.getValue(false);
    // An empty or out-of-range span contributes nothing instead of throwing. This includes start
    // equal to end.
    if (start >= 0 && start < end && end <= value.length()) {
      mResult.append(value.substring(start, end));        
    }
    // Reaching the end view aborts traversal, so nothing after the selection is visited.
    return isEnd
      ? ViewVisitorResult.ABORT
      : ViewVisitorResult.CONTINUE;
  }
}
