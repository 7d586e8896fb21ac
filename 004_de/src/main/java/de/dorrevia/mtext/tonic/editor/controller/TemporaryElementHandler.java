/*
 * Puts temporary spans into an element's empty parts and removes them again once the caret moves
 * off the span or an image is selected. handleEmptyInsertionPartSection fills the element,
 * reformats, finds the span again and registers the handler as caret listener. The caret callbacks
 * call checkRemoveTempElem, which unregisters first and removes and reformats only while the span
 * is still attached and temporary. Two handlers holding equal spans compare equal.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.TonicDOMUtils;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.view.ImageView;

public class TemporaryElementHandler implements CaretListener {

  private Controller mController;
  private Element mElemWithTempChildern;
  private Span mTempSpan;


  public TemporaryElementHandler(Controller controller) {
    mController = controller;
  }

  /**
   * Fills an element's empty parts with temporary spans and registers this handler as caret listener to remove the spans if the associated part is not edited.
   * @param elemWithTempChildern The element that gets temporary children.
   * @return The temporary span that was added or <code>null</code> if it could not be resolved after reformatting.
   */
  public Span handleEmptyInsertionPartSection(Element elemWithTempChildern) {
    Span span = TonicDOMUtils.fillWithTempElements(elemWithTempChildern);
    // The span's tree position is recorded before reformatting and resolved again afterwards
    // relative to the element, so the stored and returned span is the one found at that position
    // after the reformat.
    TreePosition spanPos = new TreePosition(span);
    mController.reformatDocument(false, null);
    span = (Span) spanPos.resolve(elemWithTempChildern);
    // If resolution yields null, no state is stored and this handler registers no listener.
    if (span != null) {
      mTempSpan = span;
      mElemWithTempChildern = elemWithTempChildern;
      mController.addCaretListener(this);
    }
    return span;
  }

  /**
   * Builds a handler for an existing temporary span without registering it; the span's enclosing
   * container element is used when its parent is itself temporary, otherwise its enclosing part.
   */
  public TemporaryElementHandler(Controller controller, Span tempSpan) {
    mController = controller;
    AbstractElement parent = (AbstractElement) tempSpan.getParent();
    if (parent.isTemporary()) {
      mElemWithTempChildern = ElementFinder.getParentContainerElement(tempSpan);
    } else {
    	mElemWithTempChildern = ElementFinder.getParentPart(tempSpan);
    }
    mTempSpan = tempSpan;
  }

  @Override
  public void imageSelected(ImageView imageView, boolean secondaryMouseBtn) {
    checkRemoveTempElem(mTempSpan);
  }

  @Override
  public void caretPositionChanged(CaretPosition caretPosition, boolean resetRepeatedView) {
    TreePosition curentTreePosition = mController.getCaretPosition();
    Element element = curentTreePosition.resolve(mController.getDocument());
    // Moving off the span triggers removal; staying on a span that is no longer attached or no
    // longer temporary only unregisters, since there is nothing left to remove.
    if (element == null || !element.equals(mTempSpan)) {
      checkRemoveTempElem(mTempSpan);
    } else if (!mTempSpan.isAttached() || !mTempSpan.isTemporary()) {
      mController.removeCaretListener(this);
    }
  }

  private void checkRemoveTempElem(Element child) {
    // Unregistering comes first, so the handler stops listening even when nothing is removed.
    mController.removeCaretListener(this);
    if (mTempSpan.isAttached() && mTempSpan.isTemporary()) {
      // For a container or container part the span's parent is removed as the temporary child,
      // otherwise the span itself.
      if (mElemWithTempChildern instanceof ContainerPart || mElemWithTempChildern instanceof Container) {
        ((AbstractElement) mElemWithTempChildern).removeTemporaryChild(child.getParent());
      } else {
        ((AbstractElement) mElemWithTempChildern).removeTemporaryChild(child);
      }
      mController.reformatDocument(false, null);
      mController.showCaret(true);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof TemporaryElementHandler) {
      Span temp = ((TemporaryElementHandler) obj).mTempSpan;
      if (temp != null && mTempSpan != null) {
        return mTempSpan.equals(temp);
      }
    }
    // Without two non-null spans this falls back to Object identity, matching hashCode's fallback.
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    return mTempSpan == null ? super.hashCode() : mTempSpan.hashCode();
  }

}
