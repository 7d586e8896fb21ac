/*
 * Scrolled container for the whole styles view. It scrolls by mouse wheel or to a given tree item,
 * and it expands or collapses every style block it contains under a progress dialog that can be
 * cancelled. Redraw is switched off through a nested counter, so reflows started from several
 * places repaint only when the outermost caller finishes. init must run before reflow or the
 * drawing methods, because init creates the redraw manager.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.swt.custom.CompositeTree;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.SharedScrolledComposite;

public abstract class AbstractStylesComposite extends SharedScrolledComposite {
	protected TonicStylesCompositeRedrawManager mRedrawManager;
	protected Composite mMainComposite;

	private final FormToolkit mFormToolkit = new FormToolkit(Display.getDefault());

	public AbstractStylesComposite(Composite parent, int style) {
		super(parent, style);
	}

	protected void init() {
		mRedrawManager = new TonicStylesCompositeRedrawManager(this);
	}

	/**
	 * The main composite is frozen first and then the scrolled view; enableDrawing undoes these
	 * steps in reverse order.
	 */
	public void disableDrawing() {
		if (mMainComposite != null) {
			mMainComposite.setRedraw(false);
		}
		mRedrawManager.disableDrawing();
	}

	public void enableDrawing() {
		mRedrawManager.enableDrawing();
		if (mMainComposite != null) {
			mMainComposite.setRedraw(true);
		}
	}

	/**
	 * Counts disable calls. After two disables and one enable, drawing stays off with a count of
	 * 1; the next enable turns drawing on and sets the count to 0.
	 */
	public class TonicStylesCompositeRedrawManager {
		private AbstractStylesComposite mStylesViewComposite;
		private boolean mDravingEnabled = true;

		private int mDisableCallCount = 0;

		public TonicStylesCompositeRedrawManager(AbstractStylesComposite stylesViewComposite) {
			mStylesViewComposite = stylesViewComposite;
		}

		public void disableDrawing() {
			if (mDravingEnabled) {
				mDravingEnabled = false;
				mStylesViewComposite.setRedraw(false);
			}
			mDisableCallCount++;
		}

		public void enableDrawing() {
			// redraw is only re-enabled when the outermost disable call is balanced
			if (!mDravingEnabled && mDisableCallCount == 1) {
				mDravingEnabled = true;
				mStylesViewComposite.setRedraw(true);
			}
			// The count never drops below zero, so an enable without a matching disable does
			// nothing.
			mDisableCallCount = mDisableCallCount == 0 ? mDisableCallCount : mDisableCallCount - 1;
		}
	}

	public MouseWheelListener createMouseWheelScroller() {
		return createMouseWheelScroller(this);
	}

	private MouseWheelListener createMouseWheelScroller(final ScrolledComposite scrollable) {
		return new MouseWheelListener() {
			public void mouseScrolled(MouseEvent e) {
				final Point currentScroll = scrollable.getOrigin();
				// Each wheel step moves the view by 10 pixels: with origin y 200 and count 3, the
				// new origin y is 170.
				scrollable.setOrigin(currentScroll.x, (currentScroll.y - (e.count * 10)));
			}
		};
	}

	@Override
	public void reflow(boolean flushCache) {
		disableDrawing();
		try {
			super.reflow(flushCache);
		} finally {
			enableDrawing();
		}
	}

	/**
	 * Sets the scroll bar maximum to the content's preferred height, maps the item into content
	 * coordinates and tries to centre it. Example: a view 400 high gives a centre of 200. With
	 * content 1000 high and the item at y 300, 800 is not below 300, so the origin is 100. An item
	 * at y 900 exceeds 800, so the centre is dropped and the origin is 900. With no item, the view
	 * scrolls to the tree's top.
	 */
	public void scrollToItem(Tree stylesTree, TreeItem item) {
		Display display = getDisplay();
		Point computeSize = getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT);
		getVerticalBar().setMaximum(computeSize.y);
		if (item != null) {
			Rectangle itemBounds = item.getBounds();
			itemBounds = display.map(stylesTree, getContent(), itemBounds);

			int viewHeight = getBounds().height;
			int centerPoint = viewHeight / 2;

			int contentHeight = getContent().getBounds().height;
			int scrollPoint = itemBounds.y;
			if (Math.abs(contentHeight - centerPoint) < scrollPoint) {
				centerPoint = 0;
			}
			setOrigin(0, scrollPoint - centerPoint);
		} else {
			Rectangle itemBounds = stylesTree.getBounds();
			itemBounds = display.map(stylesTree, getContent(), itemBounds);

			setOrigin(0, itemBounds.y);
		}
	}

	public void scrollToComposite(AbstractStyleComposite abstractStyleComposite) {
		Point computeSize = getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT);
		getVerticalBar().setMaximum(computeSize.y);
		showControl(abstractStyleComposite);
	}

	public void collapseAll() {
		setExpanded(false);
	}


	/**
	 * Each collected composite is changed as one progress step under a busy cursor, and cancelling
	 * throws InterruptedException to stop the loop. syncExec runs each change on the UI thread,
	 * and the finally block restores redraw.
	 */
	private void setExpanded(boolean expand) {
		mMainComposite.setRedraw(false);
		final List<AbstractStyleComposite> children = new ArrayList<AbstractStyleComposite>();
		findStyleCompositeChildren(mMainComposite, children);

		try {
			String title = expand ? Messages.getString("AbstractStylesComposite_ExpandAllProgressTitle") :
				Messages.getString("AbstractStylesComposite_CollapseAllProgressTitle");
			CommonPlugin.busyCursorWhile(mMainComposite.getShell(), title, (IProgressMonitor monitor) -> {
				monitor.beginTask(title, children.size());
				final CompositeTree compositeTree = CompositeTree.getOwnerCompositeTree(mMainComposite);
				for (final AbstractStyleComposite c : children) {
					if (monitor.isCanceled()) {
						throw new InterruptedException();
					}
					Display.getDefault().syncExec(() -> expandStyle(c, compositeTree, expand));
					monitor.worked(1);
				}
			});
		} finally {
			mMainComposite.setRedraw(true);
		}
	}

	public void expandAll() {
		setExpanded(true);
	}

	protected FormToolkit getFormToolkit() {
		return mFormToolkit;
	}

	/**
	 * Recursion stops at an AbstractStyleComposite, so a style composite nested inside another one
	 * is not collected.
	 */
	private void findStyleCompositeChildren(Composite composite, List<AbstractStyleComposite> styleComposites) {
		for (Control compositeChild : composite.getChildren()) {
			if (compositeChild instanceof AbstractStyleComposite) {
				styleComposites.add((AbstractStyleComposite) compositeChild);
			} else if (compositeChild instanceof Composite) {
				findStyleCompositeChildren((Composite) compositeChild, styleComposites);
			}
		}
	}

	private void expandStyle(AbstractStyleComposite composite, CompositeTree compositeTree, boolean expand) {
		// Without an enclosing CompositeTree nothing changes, not even the section.
		if (composite == null || compositeTree == null) {
			return;
		}

		StyleSection styleSection = composite.getStyleSection();

		styleSection.setExpanded(expand);

		CompositeTree.Item item = compositeTree.findItem(styleSection);
		if (expand) {
			compositeTree.expand(item);
		} else {
			compositeTree.collapse(item);
		}
	}
}
