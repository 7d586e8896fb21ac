package de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts;

import de.dorrevia.mtext.workbench.common.parts.AbstractXYLayoutPolicy;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.ZoomListener;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.internal.ui.rulers.RulerFigure;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.gef.ui.rulers.RulerComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The ruler composite of the layout designer. Its figures are drawn in screen units times
 * {@link AbstractXYLayoutPolicy#PRECISION} (see {@link AbstractXYLayoutPolicy#modelToScreen(double)}),
 * and the viewer's zoom divides them by that factor again (a zoom of 0.001 shows 100%). The guides
 * of the rulers keep the viewer's zoom, as their positions are figure coordinates; the scales of
 * the rulers show screen units, so their figures get the viewer's zoom times the precision.
 * Written from its caller (LayoutDesignerGraphicalEditor): no part holds it.
 */
public class PrecisionRulerComposite extends RulerComposite {

	private GraphicalViewer mViewer;

	private final PropertyChangeListener mPropertyListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent event) {
			// The ruler composite (registered first) has recreated its rulers by now.
			updateRulerFigures();
		}
	};

	public PrecisionRulerComposite(Composite parent, int style) {
		super(parent, style);
		addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				if (mViewer != null) {
					mViewer.removePropertyChangeListener(mPropertyListener);
				}
			}
		});
	}

	@Override
	public void setGraphicalViewer(ScrollingGraphicalViewer viewer) {
		super.setGraphicalViewer(viewer);
		mViewer = viewer;
		viewer.addPropertyChangeListener(mPropertyListener);
		updateRulerFigures();
	}

	/**
	 * Gives the ruler figures shown in this composite the zoom of the viewer times the precision.
	 */
	private void updateRulerFigures() {
		if (isDisposed() || mViewer == null) {
			return;
		}
		ZoomManager zoomManager = (ZoomManager) mViewer.getProperty(ZoomManager.class.toString());
		if (zoomManager == null) {
			return;
		}
		Control[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] != mViewer.getControl() && children[i] instanceof FigureCanvas
					&& !children[i].isDisposed()) {
				IFigure contents = ((FigureCanvas) children[i]).getViewport().getContents();
				if (contents instanceof RulerFigure) {
					((RulerFigure) contents).setZoomManager(new PrecisionZoomManager(zoomManager));
				}
			}
		}
	}

	/**
	 * The zoom of a viewer's zoom manager times the precision; its listeners are those of the
	 * viewer's zoom manager, so a ruler follows each zoom change.
	 */
	private static class PrecisionZoomManager extends ZoomManager {
		private final ZoomManager mZoomManager;

		PrecisionZoomManager(ZoomManager zoomManager) {
			super(zoomManager.getScalableFigure(), zoomManager.getViewport());
			mZoomManager = zoomManager;
		}

		@Override
		public double getZoom() {
			return mZoomManager.getZoom() * AbstractXYLayoutPolicy.PRECISION;
		}

		@Override
		public void addZoomListener(ZoomListener listener) {
			mZoomManager.addZoomListener(listener);
		}

		@Override
		public void removeZoomListener(ZoomListener listener) {
			mZoomManager.removeZoomListener(listener);
		}
	}
}
