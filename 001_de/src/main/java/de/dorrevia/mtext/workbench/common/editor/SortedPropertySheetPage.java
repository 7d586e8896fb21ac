/*
 * Property sheet page that also follows text selections and keeps its two columns sized to the
 * tree. A post-selection listener, added in init and removed in dispose, passes on only text
 * selections. selectionChanged replaces a text selection with the part's IStructuredSelection
 * adapter before the base page handles it.
 */
package de.dorrevia.mtext.workbench.common.editor;

import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.views.properties.PropertySheetPage;
import org.eclipse.ui.views.properties.PropertySheetSorter;

/**
 * SortedPropertySheetPage
 *
 *
 */
public class SortedPropertySheetPage extends PropertySheetPage {

	private final ISelectionListener mPostSelectionListener = new ISelectionListener() {
		public void selectionChanged(IWorkbenchPart part, ISelection selection) {
			// Only text selections are taken from the post-selection stream; other selections
			// reach the page through the normal selectionChanged path.
			if (selection instanceof TextSelection) {
				SortedPropertySheetPage.this.selectionChanged(part, selection);
			}
		}
	};

	/**
	 * Creates the control and keeps the column widths adjusted to the size of
	 * the tree
	 */
	public void createControl(Composite parent) {
		super.createControl(parent);

		Tree tree = (Tree) getControl();
		tree.addControlListener(new ControlListener() {
			private int mLastWidth;

			public void controlResized(ControlEvent e) {
				Rectangle area = tree.getClientArea();
				TreeColumn[] columns = tree.getColumns();

				// Zero widths and unchanged widths are skipped, so a resize that keeps the width
				// does no work.
				if ((area.width > 0) && (area.width != mLastWidth)) {
					mLastWidth = area.width;

					// The first column gets 40 percent of the width, and the second gets the rest
					// minus 4 pixels. For example, a width of 500 gives 200 and 296. This assumes
					// the tree has at least two columns.
					columns[0].setWidth(area.width * 40 / 100);
					columns[1].setWidth(area.width - columns[0].getWidth() - 4);
				}
			}

			public void controlMoved(ControlEvent e) {
			}
		});
	}

	/**
	 * Made public here; the override only calls the base method.
	 */
	public void setSorter(PropertySheetSorter sorter) {
		super.setSorter(sorter);
	}

	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if ((selection instanceof TextSelection) && (part != null)) {
			// If the part has no such adapter, the base page receives null.
			selection = (IStructuredSelection) part.getAdapter(IStructuredSelection.class);
		}

		super.selectionChanged(part, selection);
	}

	public void init(IPageSite pageSite) {
		super.init(pageSite);

		pageSite.getPage().addPostSelectionListener(mPostSelectionListener);
	}

	public void dispose() {
		// Uses getSite().getPage() to reach the page that init registered the listener on.
		getSite().getPage().removePostSelectionListener(mPostSelectionListener);

		super.dispose();
	}
}
