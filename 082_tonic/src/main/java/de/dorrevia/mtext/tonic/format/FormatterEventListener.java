package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.format.line.FormattingToken;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewDeferredFormatingOffsetUpdater;

import java.util.List;
import java.util.Map;

/**
 * Listener that the formatter tells about the views it creates, reuses, splits and drops, so that
 * an editor can map views back to the elements of the document.
 */
public interface FormatterEventListener {

  /** A view of the given element has been confirmed (placed) by the formatter. */
  void viewConfirmed(Element currentElement, ParentedView view, AbstractPartInstance currentInstance);

  /** The view of a paragraph from the previous formatting result has been reused. */
  void viewReused(Par element, BoxView view);

  /** A content view of a span has been created, starting at the given offset of the span. */
  void spanContentViewCreated(Span currentElement, int currentOffset, ContentView view,
      AbstractPartInstance currentInstance);

  /** A content view has been split into two at the given offset. */
  void spanContentViewSplit(ContentView original, ContentView created, int splitOffset);

  /** A view has been dropped by the formatter and is no longer part of the result. */
  void unregisterDisabledView(ParentedView view);

  /** The span offsets of views have been moved by deferred formatting. */
  void updateViewsSpanOffset(
      Map<Span, Map<FormattingToken, List<ViewDeferredFormatingOffsetUpdater.DeferredFormatOffsetUpdate>>> spanUpdateMap);
}
