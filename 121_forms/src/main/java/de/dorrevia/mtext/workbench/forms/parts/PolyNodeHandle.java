/*
 * Square 5x5 handle for one point of a poly shape, placed by a PolyNodeLocator and dragged through
 * a PolyNodeTracker. While it is in the figure tree, it listens to its owner's model and
 * revalidates on each change, so it follows the point. All handles share one lazily created
 * cursor, which lasts until disposePointCursor is called.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.ModelEvent;
import de.dorrevia.mtext.workbench.forms.model.ModelListener;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.handles.SquareHandle;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;

/**
 * A class for graphically moving poly node points.
 */
public class PolyNodeHandle extends SquareHandle implements ModelListener {

	/**
	 * Shared by all handles; null until first requested and again after disposal.
	 */
	private static Cursor POINT_CURSOR = null;
	
	private final int mIndex;

	public static Cursor getPointCursor() {
		if (POINT_CURSOR == null) {
			// The hotspot is at the image's top-left corner.
			POINT_CURSOR = new Cursor(
					null,
					FormsEditorPlugin.getImageDescriptor("icons/arrow.ico").getImageData(), 
					0, 0);
		}
		return POINT_CURSOR;
	}

	
	public static void disposePointCursor() {
		if (POINT_CURSOR != null) {
			POINT_CURSOR.dispose();
			// Reset so a later getPointCursor builds a new cursor rather than returning a disposed
			// one.
			POINT_CURSOR = null;
		}
	}
	
	public final int getIndex() {
		return mIndex;
	}
	
	PolyNodeHandle(PolyEditorPart owner, int index) {
		super(owner, new PolyNodeLocator(owner, index));
		this.mIndex = index;
		setCursor(getPointCursor());
		setPreferredSize(new Dimension(5, 5));
	}

	/**
	 * Overridden to return a custom <code>DragTracker</code>.
	 * 
	 * @return the created drag tracker
	 * @see org.eclipse.gef.handles.AbstractHandle#createDragTracker()
	 */
	protected DragTracker createDragTracker() {
		// The type must be REQ_MOVE_POLY_NODE for the policy to show drag feedback.
		return new PolyNodeTracker((PolyEditorPart)getOwner(), getIndex(), PolyEditorHandlesPolicy.REQ_MOVE_POLY_NODE);
	}

	/**
	 * @see de.dorrevia.mtext.workbench.forms.model.ModelListener#modelChanged(de.dorrevia.mtext.workbench.forms.model.ModelEvent)
	 */
	public void modelChanged(ModelEvent event) {
		// Revalidating lets the locator place the handle at the point's current position.
		revalidate();
	}
	
	/**
	 * @see org.eclipse.draw2d.Figure#addNotify()
	 */
	public void addNotify() {
		super.addNotify();
		// Registration is deferred to a later run of the UI thread; Display.getCurrent returns
		// null off that thread, so this method must be called on it.
		Display.getCurrent().asyncExec(new Runnable() {
			public void run() {
				DesignerObject model = (DesignerObject)getOwner().getModel();
				model.addModelListener(PolyNodeHandle.this);
			}
		});
	}

	/**
	 * @see org.eclipse.draw2d.Figure#removeNotify()
	 */
	public void removeNotify() {
		super.removeNotify();
		Display.getCurrent().asyncExec(new Runnable() {
			public void run() {
				DesignerObject model = (DesignerObject)getOwner().getModel();
				model.removeModelListener(PolyNodeHandle.this);
			}
		});
	}
	
}
