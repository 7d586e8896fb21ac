package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainerProvider;
import de.dorrevia.mtext.tonic.format.line.helpers.ViewFontMetricsContainer;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.InlineObjectView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanDataView;
import de.dorrevia.mtext.tonic.view.TrailingSpacesView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import java.util.Collections;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler, UndoManager.UndoAffectedRefResourcesProvider {

  private Logger mLogger;

  private String[] mUserRoles = UserRolesContext.EMPTY;

  protected Document mDocument;

  private DocumentView mDocumentView;

  private final FormatterFactory mFormatterFactory;

  /**
   * This initializer runs while the instance is being constructed, before any constructor body.
   */
  protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();

  /**
   * `this` is handed over before construction has finished.
   */
  protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

  /**
   * Maps a document position to a caret in the formatted views. Returns null if the span has no
   * formatted views or no view covers the offset. Integer.MIN_VALUE and Integer.MAX_VALUE mean the
   * start and end of the view.
   */
  protected CaretPosition calculateCaretPosition(TreePosition position, boolean inclusive, int repeatedViewIndex) {
    SpanInfo info = resolveSpanInfo(position);
    if (info == null) {
      return null;
    }
    TreePosition spanPosition = new TreePosition(info.getSpan(), position.getOffset(), position.isInclusive());
    int offsetCorrection = mFormatterListener.getTreePositionOffsetCorrection(spanPosition, repeatedViewIndex);
    int offset = spanPosition.getOffset();
    SpanInfo.ContentViewOffsetInfo viewInfo = info.findViewInfo(repeatedViewIndex, offset - offsetCorrection);
    if (viewInfo == null) {
      return null;
    }

    ContentView view = viewInfo.getView();
    if (offset == Integer.MIN_VALUE || offset == Integer.MAX_VALUE) {
      // position is resolved during formatting or UI update -> determine exact position
      offset = offset == Integer.MIN_VALUE ? 0 : view.length(true);
    }
    // The view-relative offset subtracts the view's start within the span and the formatter's
    // correction. For example, span offset 12, view start 10 and correction 0 give 2; in an RTL
    // view of length 5 this is mirrored to 3.
    int viewOffset = offset - viewInfo.getOffset() - offsetCorrection;
    if (view.isRtl()) {
      viewOffset = view.length(true) - viewOffset;
    }

    if (view.maintainsFocus() || shouldMoveToPreviousView(inclusive, viewOffset, viewInfo)) {
      // inline views with caret focus are immutable
      // moves the caret to the end of the previous view on the same line
      ContentView prev;
      // At the span's first view the previous view is searched in the view tree, because the span
      // info has nothing before offset 0.
      if (viewInfo.getOffset() == 0) {
        prev = ViewFinder.findNextView(view.getParent(), view, false);
      }
      else {
        viewInfo = info.findViewInfo(repeatedViewIndex, offset - offsetCorrection - 1);
        prev = viewInfo == null ? null : viewInfo.getView();
      }

      // The caret only moves to the previous view if compareEditRights(view, prev) is not positive
      // and both views sit on the same line, so it never jumps across a line break.
      if (compareEditRights(view, prev) <= 0 && prev != null && ViewFinder.getParentLineView(view) == ViewFinder.getParentLineView(prev)) {
        view = prev;
        // The caret goes to the visual end of the previous view, which is offset 0 for RTL.
        viewOffset = view.isRtl() ? 0 : view.length(true);
      }
      if (view.maintainsFocus()) {
        return CaretPosition.fromInlineObject(view, viewOffset);
      }
    }
    else if (view instanceof InlineObjectView) {
      return CaretPosition.fromInlineObject(view, viewOffset);
    }
    else if (shouldMoveToNextView(inclusive, viewOffset, viewInfo) || view.isHyphenView()) {
      ContentView next = view;
      // Hyphen views never hold the caret, so they are skipped.
      do {
        next = ViewFinder.findNextView(next, true);
      } while (next != null && next.isHyphenView());
      if (compareEditRights(view, next) <= 0) {
        view = next;
        viewOffset = 0;
      }
    }
    // The pixel offset is the text width from the view start up to the caret.
    int offsetPT = calculateStringWidth(view, 0, viewOffset);
    return new CaretPosition(view, viewOffset, offsetPT);
  }

  protected SpanInfo resolveSpanInfo(TreePosition position) {
    Element element = position.resolve(mDocument, true);
    Span span = ElementFinder.findFirstDomElement(element, Span.class, VisitorTarget.BOTH, true);
    return resolveSpanInfo(span);
  }

  public SpanInfo resolveSpanInfo(Span span) {
    return mFormatterListener.resolveSpanInfo(span);
  }

  /**
   * Returns null after logging a warning if a font is missing.
   */
  ViewFontMetricsContainer createFontMetricsContainer(ContentView view) {
    FontMetricsContainerProvider provider = new FontMetricsContainerProvider(mFormatterFactory.getFontMetricsManager());
    try {
      return provider.loadViewFontMetrics(view);
    }
    catch (MissingFontException e) {
      mLogger.warn(e.getMessage(), e);
      return null;
    }
  }

  int calculateStringWidth(ContentView view, int start, int end) {
    // Trailing spaces and offset 0 have no width. An inline object counts with its full width once
    // the offset is past it.
    if (view instanceof TrailingSpacesView || end == 0) {
      return 0;
    }
    else if (view instanceof InlineObjectView) {
      return end > 0 ? view.getWidth() : 0;
    }

    ViewFontMetricsContainer metricContainer = createFontMetricsContainer(view);
    // A missing font yields width 0 instead of an exception.
    return metricContainer == null ? 0 : metricContainer.calculateStringWidth(start, end, true);
  }

  /**
   * An inclusive caret at the visual start of a non-empty view prefers the end of the previous
   * view.
   */
  private boolean shouldMoveToPreviousView(boolean inclusive, int viewOffset, SpanInfo.ContentViewOffsetInfo viewInfo) {
    ContentView contentView = viewInfo.getView();
    if (inclusive && isContentViewStartEnd(contentView, viewOffset, true) && !contentView.isEmpty()) {
      return true;
    }

    return false;
  }

  /**
   * For RTL views the start and end checks swap, because view offsets were already mirrored: a
   * logical start shows up as viewOffset == length.
   */
  protected boolean isContentViewStartEnd(ContentView contentView, int viewOffset, boolean start) {
    if (contentView.isRtl()) {
      start = !start;
    }
    return start ? viewOffset == 0 : viewOffset == contentView.length(true);
  }

  /**
   * A non-inclusive caret at the visual end of a non-empty view prefers the start of the next
   * view.
   */
  private boolean shouldMoveToNextView(boolean inclusive, int viewOffset, SpanInfo.ContentViewOffsetInfo viewInfo) {
    ContentView contentView = viewInfo.getView();

    if (!inclusive && isContentViewStartEnd(contentView, viewOffset, false) && !contentView.isEmpty()) {
      return true;
    }

    return false;
  }

  /**
   * Returns null for a null caret, or when neither the view nor an inline object's original view
   * maps to an element.
   */
  protected TreePosition calculateTreePosition(CaretPosition caretPosition) {
    if (caretPosition != null) {
      SpanElementInfo elementInfo = (SpanElementInfo)mFormatterListener.getElementInfo(caretPosition.getContentView());
      if (elementInfo != null) {
        return caretPosition.getTreePosition(elementInfo.getElement(), elementInfo.getOffset());
      }
      else if(caretPosition.getContentView() instanceof InlineObjectView){
        ParentedView original = ((InlineObjectView)caretPosition.getContentView()).getOriginalView();
        ElementInfo info = mFormatterListener.getElementInfo(original.getParent());
        if (info != null) {
          AbstractPartInstance instance = getPartInstance(original);
          // Images are addressed directly with the caret offset.
          if(info.getElement() instanceof Image) {
            return new TreePosition(info.getElement(), caretPosition.getOffset());
          }
          // Otherwise the element is a SpanItem, and the position becomes span-relative. For
          // example, an item starting at 7 with caret offset 1 gives 8.
          Span span = (Span)info.getElement().getParent();
          int itemOffset = span.getItemTextStartPosition((SpanItem)info.getElement(), instance);
          return new TreePosition(info.getElement().getParent(), itemOffset + caretPosition.getOffset());
        }
      }
    }
    return null;
  }

  TextSelection calculateTextSelection(ViewTextSelection selection) {
    ContentView view = selection.getStartPosition().resolveContentView(mDocumentView);
    // The pixel offset is irrelevant for tree mapping, so 0 is passed.
    TreePosition start = calculateTreePosition(new CaretPosition(view, selection.getStartPosition().getOffset(), 0));
    AbstractPartInstance instance = getPartInstance(view);

    view = selection.getEndPosition().resolveContentView(mDocumentView);
    TreePosition end = calculateTreePosition(new CaretPosition(view, selection.getEndPosition().getOffset(), 0));

    return new TextSelection(start, end, true, instance, getPartInstance(view));
  }

  protected ViewTreePosition getNextTextPosition(ViewTreePosition position, boolean next) {
    return getNextTextPosition(position, next, false);
  }

  /**
   * Returns null if the position is not inside a content view; a selected image is handled first.
   * MIN_VALUE and MAX_VALUE results mean entering a view from its start or end.
   */
  protected ViewTreePosition getNextTextPosition(ViewTreePosition position, boolean next, boolean ignoreHeadersFooters) {
    ContentView original = position.resolveContentView(mDocumentView);
    if (original == null) {
      ParentedView sel = position.resolve(mDocumentView);
      if (sel instanceof ImageView) {
        // img selected
        handleImagePosition((ImageView)sel, true);
      }
      return null;
    }

    // move always into inline fields with caret focus
    if (shouldEnterInlineField(original, position.getOffset(), next)) {
      return new ViewTreePosition(original, next ? Integer.MIN_VALUE : Integer.MAX_VALUE);
    }

    ContentView current = original;
    int contentLength = current.length(true);
    int lastPosition = contentLength;
    boolean charDirection = next;
    // When the view runs opposite to its paragraph, the character direction flips and one extra
    // position is allowed. For a length of 4, offset 4 stays inside the view and only -1 leaves
    // it.
    boolean opposite = current.isRtlOppositeToParagraph();
    if (opposite) {
      charDirection = !next;
      lastPosition += 1;
    }
    int offset = charDirection ? position.getOffset() + 1 : position.getOffset() - 1;
    if (offset >= 0 && offset < lastPosition) {
      // One step in from the edge of an editable data view enters its caret focus instead of
      // stopping inside the text.
      if (((next && offset == 1) || (!next && offset == contentLength - 1)) && current instanceof SpanDataView && canBeEdited((SpanDataView)current, 0)) {
        // go into caret focus of the data element
        return new ViewTreePosition(current, next ? Integer.MIN_VALUE : Integer.MAX_VALUE);
      }
      return new ViewTreePosition(current, offset);
    }

    // viewEnd means the step went past the view's trailing edge. Cell traversal below is only
    // tried when it did not.
    boolean viewEnd = opposite ? offset < 0 : offset == lastPosition;
    CellView cell = viewEnd ? null : ViewFinder.getParentCellView(original);
    if (cell != null) {
      boolean nextInRow = next;
      // In RTL rows, "next" in reading order is the previous cell visually.
      if (cell.getRow().isRtl()) {
        nextInRow = !next;
      }
      ContentView last = nextInRow ? ViewFinder.findLastView(cell, ContentView.class) : ViewFinder.findFirstView(cell, ContentView.class);
      // Only when the caret leaves the last view in the cell, in row order, does it move on to
      // neighbouring cells. Cells without any content view are skipped.
      if (last == current) {
        ViewTreePosition cellPosition = getNextCellPosition(position, next, ignoreHeadersFooters);
        while (cellPosition != null) {
          cell = (CellView)cellPosition.resolve(mDocumentView);
          current = nextInRow ? ViewFinder.findFirstView(cell, ContentView.class) : ViewFinder.findLastView(cell, ContentView.class);
          if (current != null) {
            return resolveNextTextPosition(original, current, offset, viewEnd, next);
          }

          cellPosition = getNextCellPosition(cellPosition, next, ignoreHeadersFooters);
        }

        current = getNextAvailableContentView(current, next);
      }
      else {
        current = getNextAvailableContentView(current, next);
      }
    }
    else {
      current = getNextAvailableContentView(current, next);
    }

    return resolveNextTextPosition(original, current, offset, viewEnd, next);
  }

  protected boolean shouldEnterInlineField(ContentView view, int offset, boolean next) {
    // Inline fields with caret focus are entered only while the caret is visible and it steps off
    // their edge.
    if (view.maintainsFocus() && !getCaret().isHidden() && ((next && offset == 0) || (!next && offset == 1))) {
      return true;
    }

    return false;
  }


  protected ContentView getNextAvailableContentView(ContentView view, boolean next) {
    return ViewFinder.findNextAvailableContentView(view, next ? ViewFinder.Direction.RIGHT : ViewFinder.Direction.LEFT);
  }

  protected ViewTreePosition resolveNextTextPosition(ContentView original, ContentView current, int offset, boolean viewEnd, boolean next) {
    // Views without element info have no document counterpart and are skipped.
    while (current != null && getElementInfo(current) == null) {
      current = ViewFinder.findNextView(current, next);
    }

    if (current == null) {
      // With no further view, the caret stays at the end of the original view if it was leaving
      // it.
      if (viewEnd) {
        return new ViewTreePosition(original, original.length(true));
      }
      else if (next && offset == 1 && original instanceof SpanDataView && canBeEdited((SpanDataView)original, 0)) {
        // go into caret focus of the data element
        // do not support caret focus for other elements
        return new ViewTreePosition(original, Integer.MIN_VALUE);
      }
      return null;
    }

    // A paragraph change or forced line break needs a fresh offset instead of carrying the old one
    // over.
    if (!isInSamePar(original, current) || isForcedLineBreak(original, current, next)) {
      if (next) {
        if (offset == 1 && original instanceof SpanDataView && canBeEdited((SpanDataView)original, 0)) {
          // go into caret focus of the data element
          // do not support caret focus for other elements
          return new ViewTreePosition(original, Integer.MIN_VALUE);
        }
        // end of par
        if (viewEnd) {
          current = original;
        }
        else {
          offset = 0;
        }
      }
      else {
        // Moving back lands at the end of the previous view. An empty editable data view is
        // entered at its end instead.
        offset = current.length(true);
        if (offset == 0 && current instanceof SpanDataView && canBeEdited((SpanDataView)current, 0)) {
          return new ViewTreePosition(current, Integer.MAX_VALUE);
        }
      }
    }
    else {
      LineView currentLine = ViewFinder.getParentLineView(current);
      boolean oppositeDir = current.isRtl() ^ currentLine.isRtl();
      if (currentLine == ViewFinder.getParentLineView(original)) {
        if (ViewFinder.textNeighbours(original, current, next)) {
          if (current instanceof InlineFieldView) {
            if (next) {
              return viewEnd ? new ViewTreePosition(original, original.length(true)) : new ViewTreePosition(current, Integer.MIN_VALUE);
            }
            else {
              offset = Integer.MAX_VALUE;
            }
          }
          else if (oppositeDir) {
            // switch direction between line and view
            if (viewEnd && next) {
              current = original;
              offset = original.length(true);
            }
            else {
              offset = next ? current.length(true) - 1 : 0;
            }
          }
          else {
            // Moving forward lands on 0 after leaving the original's end, otherwise on 1. Moving
            // back lands one before the end of the current view.
            offset = next ? (viewEnd ? 0 : 1) : current.length(true) - 1;
          }
        }
        else if (viewEnd) {
          if (next && (original instanceof InlineObjectView || current instanceof InlineObjectView)) {
            return new ViewTreePosition(current, 0);
          }
          else {
            return new ViewTreePosition(original, original.length(true));
          }
        }
        else {
          offset = next ? 0 : original instanceof InlineObjectView || current instanceof InlineObjectView ? current.length(true) - 1 : current.length(true);
        }
        // Offset 1 in a hyphen view is not a caret stop, so the caret moves on to the following
        // view.
        if (current.isHyphenView() && offset == 1) {
          current = getNextAvailableContentView(current, next);
          if (current == null) {
            return null;
          }
          offset = 0;
        }
      }
      else if (ViewFinder.nextLineNeighbours(original, current, next)) {
        if (current instanceof InlineFieldView) {
          offset = 1;
        }
        else if (original instanceof InlineFieldView || original instanceof InlineObjectView) {
          if (next && viewEnd) {
            return new ViewTreePosition(original, original.length(true));
          }
          offset = 0;
        }
        else {
          offset = next ? 0 : current.length(true);
        }
      }
      else if (viewEnd) {
        return new ViewTreePosition(original, original.length(true));
      }
      else {
        offset = next ? 0 : current.length(true);
      }

      // Data views may override the computed position.
      if (current instanceof SpanDataView) {
        ViewTreePosition result = checkDataViewPosition(original, (SpanDataView)current, viewEnd, next);
        if (result != null) {
          return result;
        }
      }
    }
    return new ViewTreePosition(current, offset);
  }

  /**
   * Two different ParViews still count as one paragraph if they belong to the same part instance
   * and map to equal element info, as when one paragraph is formatted into several views.
   */
  private boolean isInSamePar(ContentView first, ContentView second) {
    ParView firstPar = ViewFinder.getParentView(first, ParView.class);
    ParView secondPar = ViewFinder.getParentView(second, ParView.class);
    if (firstPar == secondPar) {
      return true;
    }

    AbstractPartInstance firstInstance = getPartInstance(firstPar);
    AbstractPartInstance secondInstance = getPartInstance(secondPar);
    if (firstInstance != secondInstance) {
      return false;
    }
    return getElementInfo(firstPar).equals(getElementInfo(secondPar));
  }

  private boolean isForcedLineBreak(ContentView original, ContentView current, boolean next) {
    if (next) {
      // go in bidirectional or single text views to next line
      if (original.isForcedLineBreak() && !original.isRtl()) {
        return true;
      }
      // go over bidirectional or single text views to next line
      ContentView nextView = ViewFinder.findNextView(original.getParent(), original, true);
      if (nextView != null && nextView.isForcedLineBreak() && nextView.isEmpty()) {
        return true;
      }
    }
    else {
      // go in from bidirectional or single text views to next line
      if (original.isRtl() && original.isForcedLineBreak()) {
        return true;
      }
      // go over from bidirectional or single text views to next line
      if (current.isForcedLineBreak() && !current.isRtl()) {
        return true;
      }
    }
    return false;
  }

  /**
   * A null result keeps the position computed by the caller.
   */
  private ViewTreePosition checkDataViewPosition(ContentView original, SpanDataView current, boolean viewEnd, boolean next) {
    if (viewEnd) {
      return new ViewTreePosition(original, original.length(true));
    }
    else if (canBeEdited(current, 0)) {
      return new ViewTreePosition(current, next ? Integer.MIN_VALUE : Integer.MAX_VALUE);
    }
    else if (current.isEmpty()) {
      // ignore empty data views
      return getNextTextPosition(new ViewTreePosition(current, 0), next);
    }

    return null;
  }

  public boolean canBeEdited(SpanDataView view, int offset) {
    if (getEditDataParameter(view, offset) != null) {
      return true;
    }
    return false;
  }

  /**
   * Non-null only in the end-user editor with no active selection, when the user roles allow INPUT
   * on the part and the data is editable, not "resolve", and its expression resolves to a node.
   */
  public EditDataParameter getEditDataParameter(SpanDataView view, int offset) {
    if (isEndUserEditor() && !mTextSelectionHandler.isSelected()) {
      ElementInfo info = getElementInfo(view);
      if (info != null) {
        Span span = (Span)info.getElement();
        Part part = ElementFinder.getParentPart(span);
        if (part.isAllowed(mUserRoles, PartOperation.INPUT)) {
          AbstractPartInstance instance = info.getCurrentInstance();

          Data data = view.getData();
          if (data != null && data.isEditable() && !data.isResolve()) {

            String expression = data.getExpression();

            Span spanItemParent = data.getSpanItemParent().getSpan();
            String scriptID = AbstractElement.generateScriptID(spanItemParent);

            ContextExceptionCollector collector = new ContextExceptionCollector();
            // The collector must be popped in finally even if resolution throws, or later lookups
            // would report into this stale handler. Keep push and pop paired.
            ContextRegistry.getInstance().push(ContextExceptionHandler.class, collector);
            try {
              DataNode node = instance.getDataContainer().resolveDataNodeReference(expression, spanItemParent, scriptID);
              if (node != null) {
                return new EditDataParameter(view, node, offset, span.getStyle().getLanguage());
              }
            }
            finally {
              ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
            }
          }
        }

      }
    }
    return null;
  }

  protected ViewTreePosition getNextWordPosition(ViewTreePosition position, boolean next) {
    ViewTextSelection selection = getNextWord(position, next);
    if (selection != null) {
      // check if word was in other view
      ParentedView view = position.resolve(mDocumentView);
      ParentedView nextView = selection.getStartPosition().resolve(mDocumentView);
      ParView first = ViewFinder.getParentView(view, ParView.class);
      ParView second = ViewFinder.getParentView(nextView, ParView.class);
      // Different ParViews of the same paragraph element are not treated as a paragraph change.
      if (first != second && mFormatterListener.getElementInfo(first).getElement() != mFormatterListener.getElementInfo(second).getElement()) {
        // word is in another paragraph -> go to paragraph end, if not already there
        if (next) {
          LineView currentLine = ViewFinder.getParentLineView(view);
          LineView nextLine = ViewFinder.getParentLineView(nextView);
          ViewTreePosition parent = ViewTreePosition.getClosestCommonParent(position, selection.getStartPosition());
          // The word lies in another cell, or on the line following the current line's parent.
          if (ViewFinder.getParentLineView(parent.resolve(mDocumentView)) == null || nextLine == ViewFinder.getParentLineView(currentLine.getParent())) {
            // in different cell or paragraphs -> search the word at the end of the par
            ContentView last = getLineEnd(currentLine);
            ViewTreePosition lastPosition = new ViewTreePosition(last, last.length(true));
            // Go to the line end only if the caret is not already there; otherwise continue to the
            // next word's start.
            if (!ViewFinder.isEqualTextPosition(lastPosition, position, mDocumentView)) {
              return lastPosition;
            }
          }
          return selection.getStartPosition();
        }
        else {
          // Moving back stops at the end of the word in the previous paragraph.
          return selection.getEndPosition();
        }
      }
      return selection.getStartPosition();
    }

    // With no further word, moving forward goes to the end of the current word unless the caret is
    // already there.
    if (next) {
      ViewTextSelection current = new WordFinder().getWordAt(
          position, Collections.singletonList((ParView)ViewFinder.getParentView(position.resolve(mDocumentView), ParView.class)));
      if (current != null && !position.equals(current.getEndPosition())) {
        return current.getEndPosition();
      }
    }

    return null;
  }

}
