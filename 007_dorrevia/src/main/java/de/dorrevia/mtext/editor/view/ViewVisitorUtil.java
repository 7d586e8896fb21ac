/*
 * Drives a depth-first walk of a view tree through a ViewVisitor. visit calls a node's start hook,
 * walks its children when that hook returns CONTINUE, and then runs the end hook from a
 * try-with-resources close, so the end hook also runs when a child hook throws. The children loop
 * stops at the first result other than CONTINUE and hands it up to the parent. Plain views are
 * wrapped in tree nodes that expose only their FormattedView children.
 */
package de.dorrevia.mtext.editor.view;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ViewVisitorUtil {

  private ViewVisitorUtil() {
  }

  private static ViewVisitorResult visitChildren(Iterator<? extends ViewTreeNode> children, ViewVisitor handler)
      throws ViewVisitorException {
    // With no children, or only disposed ones, the result stays CONTINUE; disposed children get no
    // hooks at all.
    ViewVisitorResult result = ViewVisitorResult.CONTINUE;
    while (children.hasNext()) {
      ViewTreeNode child = children.next();
      if (!child.isDisposed()) {
        result = visit(child, handler);
        // A non-CONTINUE result from a child ends this loop and is returned unchanged, so the
        // remaining siblings are not visited.
        if (!ViewVisitorResult.CONTINUE.equals(result)) {
          return result;
        }
      }
    }

    return result;
  }

  public interface ViewTreeNode {
    FormattedView getView();

    /**
     * @return all children that are {@link FormattedView} instances or a view element that groups {@link FormattedView}
     * instances
     */
    Iterator<? extends ViewTreeNode> getChildren();

    boolean isDisposed();
  }

  private static class FormattedViewTreeNode implements ViewTreeNode {

    private final FormattedView mView;

    public FormattedViewTreeNode(FormattedView view) {
      mView = view;
    }

    @Override
    public FormattedView getView() {
      return mView;
    }

    @Override
    public boolean isDisposed() {
      return false;
    }

    @Override
    public Iterator<? extends ViewTreeNode> getChildren() {
      Iterator<View> viewIterator = mView.getChildren().iterator();
      return new Iterator<>() {

        // Looks one element ahead so that hasNext can answer without consuming anything, and
        // silently skips children that are not FormattedView.
        private FormattedView mNext = seekNext();

        @Override
        public boolean hasNext() {
          return mNext != null;
        }

        private FormattedView seekNext() {
          while (viewIterator.hasNext()) {
            View v = viewIterator.next();
            if (v instanceof FormattedView) {
              return (FormattedView) v;
            }
          }
          return null;
        }

        @Override
        public ViewTreeNode next() {
          if (mNext == null) {
            throw new NoSuchElementException();
          }
          ViewTreeNode result = new FormattedViewTreeNode(mNext);
          mNext = seekNext();
          return result;
        }

        @Override
        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    }
  }

  /**
   * Lets the end-hook call live in close, so try-with-resources can run it like a finally block
   * while still declaring the checked ViewVisitorException.
   */
  @FunctionalInterface
  private interface ViewVisitorFinallyWorkaround extends AutoCloseable {
    @Override
    void close() throws ViewVisitorException;
  }

  public static ViewVisitorResult visit(FormattedView view, ViewVisitor handler) throws ViewVisitorException {
    return visit(new FormattedViewTreeNode(view), handler);
  }

  public static ViewVisitorResult visit(ViewTreeNode viewElement, ViewVisitor handler) throws ViewVisitorException {
    FormattedView view = viewElement.getView();
    // Held in a one-element array so that the anonymous close method can both read and replace the
    // result.
    ViewVisitorResult[] result = new ViewVisitorResult[] { view.startVisit(handler) };

    // If startVisit throws, this block is never entered, so no end hook runs for that view.
    try(ViewVisitorFinallyWorkaround finallyWorkaround = new ViewVisitorFinallyWorkaround() {

      @Override
      public void close() throws ViewVisitorException {
        // After ABORT the end hook still runs but its return value is discarded, so it cannot
        // override the abort.
        if (ViewVisitorResult.ABORT.equals(result[0])) {
          view.endVisit(handler, result[0]);
        }
        else {
          result[0] = view.endVisit(handler, result[0]);
        }
      }

    } ) {
      if (result[0].isVisitChildren()) {

        Iterator<? extends ViewTreeNode> children = viewElement.getChildren();
        result[0] = visitChildren(children, handler);
      }

      // For example, if the start hook returns SKIP_CHILDREN, the children are skipped and the end
      // hook receives CONTINUE.
      result[0] = result[0].changeAfterChildrenVisit();
    }

    return result[0];
  }

}
