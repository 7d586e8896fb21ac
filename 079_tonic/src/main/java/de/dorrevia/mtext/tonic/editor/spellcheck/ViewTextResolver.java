package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

import java.util.Collection;
import java.util.Map;

/**
 * Retrieves the string concatenation of the content of the SPAN and SYMBOL
 * views below the view used as root of the resolve method.
 * Formatter based symbols and hyphens are skipped.
 */
public class ViewTextResolver extends ViewVisitorAdapter {
  
  /**
   * The result.
   */
  protected StringBuilder mResult;
  
  /**
   * Computes the string concatenation of the content below the given root view.
   * 
   * @param element
   *          the root view.
   * @return
   *          the string concatenation of the content of all SPAN and
   *          SYMBOL views or {@code null} if the root is {@code null}.
   */
  public String resolve(ParentedView element) {
    // A null root yields null, not an empty string.
    if (element != null) {
      reset();
      element.accept(this, null);
      return mResult.toString();
    } else {
      return null;
    }
  }
  
  /**
   * Computes the string concatenation of the content appended to the roots.
   * 
   * @param roots
   *          the roots.
   * @return
   *          the string concatenation of the content of all SPAN and
   *          SYMBOL views.
   */
  public String resolve(Collection<? extends ParentedView> roots) {
    // Null roots are skipped. An empty collection yields an empty string.
    mResult = new StringBuilder();
    for (ParentedView root: roots) {
      if (root != null) {
        root.accept(this, null);
      }
    }
    return mResult.toString();
  }
  
  /**
   * Resets the visitor to be reused for the next resolve process.
   */
  protected void reset() {
    mResult = new StringBuilder();
  }
  
  @Override
  public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
    return resolveText(element);
  }
  
  @Override
  public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData) {
    // Formatter-based symbols and hyphens add no text, but traversal continues past them.
    return !element.isFormatterBasedContent() && !element.isHyphenView()
      ? resolveText(element)
      : ViewVisitorResult.CONTINUE;
  }
  
  /**
   * Always continues, so the whole subtree is collected. Subclasses override this to stop early.
   */
  protected ViewVisitorResult resolveText(ContentView element) {
    mResult.append(element.getValue(false));
    return ViewVisitorResult.CONTINUE;
  }
}
