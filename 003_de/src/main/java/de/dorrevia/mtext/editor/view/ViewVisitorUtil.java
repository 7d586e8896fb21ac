/*
 * Walks a tree of formatted views depth first: each node gets startVisit, then its non-disposed
 * children in order if the result asks for children, then endVisit. endVisit is run from a
 * try-with-resources close(), so it still runs when visiting a child throws, but not when
 * startVisit itself throws. Child traversal stops at the first result that is not CONTINUE.
 * FormattedViewTreeNode adapts a FormattedView by exposing only its FormattedView children as
 * nodes.
 */
package de.dorrevia.mtext.editor.view;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ViewVisitorUtil {
	private ViewVisitorUtil() {
		// Prevent instance creation
	}

	/**
	 * Returns CONTINUE when there are no children or all are disposed; otherwise it returns the
	 * result of the last child visited, stopping at the first one that is not CONTINUE.
	 */
	private static ViewVisitorResult visitChildren(Iterator<? extends ViewTreeNode> children, ViewVisitor handler)
			throws ViewVisitorException {
		ViewVisitorResult result = ViewVisitorResult.CONTINUE;
		while (children.hasNext()) {
			ViewTreeNode child = children.next();
			if (!child.isDisposed()) {
				result = visit(child, handler);
				if (!ViewVisitorResult.CONTINUE.equals(result)) {
					break;
				}
			}
		}

		return result;
	}
	
	// Narrows AutoCloseable.close() to throw only ViewVisitorException
	private static interface ViewVisitorFinallyWorkaround extends AutoCloseable {
		@Override
		public void close() throws ViewVisitorException;
	}

	public static interface ViewTreeNode {
		FormattedView getView();

		boolean isDisposed();

		Iterator<? extends ViewTreeNode> getChildren();
	}

	static class FormattedViewTreeNode implements ViewTreeNode {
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
			return new Iterator<ViewTreeNode>() {
				// The first FormattedView child is found ahead of time, so hasNext is only a null
				// check; children of other View types are skipped.
				private FormattedView mNext = seekNext();

				@Override
				public boolean hasNext() {
					if (mNext != null) {
						return true;
					}
					return false;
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
					// The next match is looked up before returning, so mNext always holds the
					// element that the following call will return.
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

	public static ViewVisitorResult visit(FormattedView view, ViewVisitor handler) throws ViewVisitorException {
		return visit(new FormattedViewTreeNode(view), handler);
	}
	
	public static ViewVisitorResult visit(ViewTreeNode viewElement, ViewVisitor handler) throws ViewVisitorException {

		FormattedView view = viewElement.getView();

		// A one-element array lets the anonymous close() read and replace the result, because
		// captured locals must be effectively final.
		ViewVisitorResult result[] = { view.startVisit(handler) };

		try (ViewVisitorFinallyWorkaround c = new ViewVisitorFinallyWorkaround() {
			@Override
			public void close() throws ViewVisitorException {
				// On ABORT, the value endVisit returns is ignored so the abort travels up
				// unchanged; any other result may be replaced by endVisit.
				if (ViewVisitorResult.ABORT.equals(result[0])) {
					view.endVisit(handler, result[0]);
				} else {
					result[0] = view.endVisit(handler, result[0]);
				}
			}
		}) {
			if (result[0].isVisitChildren()) {
				Iterator<? extends ViewTreeNode> children = viewElement.getChildren();
				result[0] = visitChildren(children, handler);
			}

			// Runs whether or not children were visited, so startVisit's result and the children's
			// final result both pass through this adjustment before endVisit.
			result[0] = result[0].changeAfterChildrenVisit();
		}

		return result[0];
	}
}
