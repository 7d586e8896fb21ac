package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.ui.dialog.ISpellCaret;
import de.dorrevia.mtext.editor.view.Caret;

/**
 * This class adapts the caret provided by the view to the caret interface the dialog expects.
 */
public class SpellCaretAdapter implements ISpellCaret {
  /**
   * Every call is forwarded unchanged to this caret. The adapter keeps no state of its own.
   */
  private final Caret mCaret;

  public SpellCaretAdapter(Caret caret) {
    mCaret = caret;
  }

  /**
   * Indicates a current position of the caret within the whole document
   * 
   * @return the current absolute document position
   */
  public int getDocumentPosition() {
    return mCaret.getDocumentPosition();
  }

  /**
   * Positions the caret at the given absolute position within the document
   * 
   * @param position the absolute document position the caret has to be placed
   * @param drift the drift to use if the position is a border position
   */
  public void setDocumentPosition(int position, Drift drift) {
    mCaret.setDocumentPosition(position, drift);
  }

  /**
   * Sets a new selection to the document, positioning the caret at the beginning of the selection
   * 
   * @param start the absolute document position indicating the beginning of the selection
   * @param end the absolute document position indicating the end of the selection
   * @param discardPrevious indicates whether the last selection should be discarded or added
   */
  public void setSelection(int start, int end, boolean discardPrevious) {
    // Arguments are passed through as given, with no check that start is before end.
    mCaret.setSelection(start, end, discardPrevious);
  }

  /**
   * Causes the caret to be drawn at the last known position
   */
  public void show() {
    mCaret.show();
  }

  /**
   * Positions the document according to the caret position if the caret is currently not visible.
   * @param screenCenter indicates if vertical centering of the caret is desired<br>
   *                     if <code>false</code> the caret is shown on the screen border
   *                     (top or bottom)
   * @return <code>true</code> if caret became visible via the scrolling operation,  or
   *        <code>false</code> if the caret was already visible or scrolling is not needed
   */
  public boolean scrollToView(boolean screenCenter) {
    return mCaret.scrollToView(screenCenter);
  }

  /**
   * Returns the last absolute position where caret was explicitly placed
   * @return the value of the last absolute document position set, or 
   *         the first character position within the selection (in case of active selection) 
   */
  public int getActivePosition() {
    return mCaret.getActivePosition();
  }

}
