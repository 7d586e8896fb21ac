/*
 * Renders the content designer's editor area and tells the view painter which views to draw as
 * active, inactive, focused or activated. Region views count as active whenever mShowRegionOutline
 * is true; other views count only when element outlining is switched on and they were added to the
 * active list, and clear empties both lists. Each painter takes the current exception handler, its
 * listener and the shared ActivatedViewManager from this renderer. Mouse movement drives the hover
 * handler, which shows the controller's view hint for the element under the mouse as a tooltip,
 * and caret positions are converted from mpt into screen coordinates through the viewport tracker.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.editor.controller.PartInstanceProvider;
import de.dorrevia.mtext.tonic.resource.ImagePreviewCache;
import de.dorrevia.mtext.tonic.swt.AwtFontMetricsManager;
import de.dorrevia.mtext.tonic.swt.EditorContentRenderer;
import de.dorrevia.mtext.tonic.swt.FocusDispatchStrategy;
import de.dorrevia.mtext.tonic.swt.controls.InlineFieldManager;
import de.dorrevia.mtext.tonic.swt.controls.SWTFieldAdapter;
import de.dorrevia.mtext.tonic.swt.viewpainter.AbstractViewModelPainter;
import de.dorrevia.mtext.tonic.swt.viewpainter.ActivatedViewManager;
import de.dorrevia.mtext.tonic.view.EditableView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler.ContentDesignerExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerExceptionHandlerListener;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.tools.util.ObjectUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * MTWB specific EditorContentRenderer class. The active/inactive state of regions and elements can be set, so that
 * appropriate outline can be shown.
 */
public class ContentDesignerEditorContentRenderer extends EditorContentRenderer implements
		AbstractViewModelPainter.ViewStateProvider {

	static final int TOOLTIP_HIDE_DELAY = 100;
	static final int TOOLTIP_SHOW_DELAY = 500;

	/**
	 * Filled through addActiveElement and searched with contains, so matching relies on equals;
	 * duplicates stay in the list until clear.
	 */
	private List<ParentedView> mActiveElements = new ArrayList<ParentedView>();
	private List<ParentedView> mInactiveElements = new ArrayList<ParentedView>();
	private boolean mShowRegionOutline = true;
	/**
	 * Off by default, so views that are not regions are not reported active until
	 * setShowElementOutline(true) is called.
	 */
	private boolean mShowElementOutline = false;

	private ContentDesignerExceptionHandler mExceptionHandler;
	private ContentDesignerExceptionHandlerListener mExceptionHandlerListener;

	private ActivatedViewManager mActivatedViewManager;

	public ContentDesignerEditorContentRenderer(Composite parent, AwtFontMetricsManager fontManager,
            ContentDesignerController controller, IResourceProvider resourceProvider, ImagePreviewCache imageCache,
            FocusDispatchStrategy focusDispatcher, ActivatedViewManager activatedViewManager) {
        super(parent, fontManager, controller, resourceProvider, imageCache, focusDispatcher);
        // Every mouse move is passed to the mouse adapter as a hover, so the tooltip is evaluated
        // again on each movement.
        addTooltipSupport();
        addFieldSelectionHandler(controller.getFieldSelectionHandler());
        mActivatedViewManager = activatedViewManager;
    }

    /**
	 * Sets {@code fieldSelectionHandler} at the inline field manager.
	 *
	 * @param fieldSelectionHandler to be set
	 */
	private void addFieldSelectionHandler(SWTFieldAdapter.FieldSelectionHandler fieldSelectionHandler) {
		mInlineFieldManager.setFieldSelectionHandler(fieldSelectionHandler);
	}

	private void addTooltipSupport() {
		getControl().addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				getMouseAdapter().mouseHover(e);
			}
		});
	}

	/** @see de.dorrevia.mtext.tonic.swt.EditorContentRenderer#createPainter */
	protected AbstractViewModelPainter createPainter(Display display, GC gc, int contentWidth,
			Rectangle clipRectPx, IResourceProvider resourceProvider, ImagePreviewCache imageCache,
			PartInstanceProvider instanceProvider, InlineFieldManager inlineFieldManager) {
		// A new painter is made on each call and takes the exception handler and listener held at
		// that moment, so later setter calls affect only painters created afterwards.
		ContentDesignerViewModelPainter viewModelPainter = new ContentDesignerViewModelPainter(display, gc, clipRectPx,
				contentWidth, Color.LIGHT_GRAY, resourceProvider, imageCache, this, instanceProvider,
				inlineFieldManager, imageCache.getImageContext().getFontInfo(), mActivatedViewManager);
		viewModelPainter.setExceptionHandler(mExceptionHandler);
		viewModelPainter.setExceptionHandlerListener(mExceptionHandlerListener);
		return viewModelPainter;
	}

	/** @see de.dorrevia.mtext.tonic.swt.viewpainter.AbstractViewModelPainter.ViewStateProvider#isInactiveElement(ParentedView) */
	public boolean isInactiveElement(ParentedView modelView) {
		return mInactiveElements.contains(modelView);
	}

	public void addInactiveElement(ParentedView modelView) {
		mInactiveElements.add(modelView);
	}

	/** @see de.dorrevia.mtext.tonic.swt.viewpainter.AbstractViewModelPainter.ViewStateProvider#isActiveElement(ParentedView) */
	public boolean isActiveElement(ParentedView modelView) {
		if (modelView instanceof RegionView) {
			// Regions ignore the active list; their state depends only on mShowRegionOutline.
			return mShowRegionOutline;
		}
		if (mShowElementOutline && mActiveElements.contains(modelView)) {
			return true;
		}

		return false;
	}

	public void setShowElementOutline(boolean forceShowOutlines) {
		mShowElementOutline = forceShowOutlines;
	}

	public void addActiveElement(ParentedView modelView) {
		mActiveElements.add(modelView);
	}

	public void clear() {
		mActiveElements.clear();
		mInactiveElements.clear();
	}

	/** @see de.dorrevia.mtext.tonic.swt.EditorContentRenderer#isDrawPageBorder() */
	protected boolean isDrawPageBorder() {
		return false;
	}

	/**
	 * Checks whether the currently focused element is the specified element itself or one of its children.
	 *
	 * @return boolean
	 */
	public boolean isFocusedElement(ParentedView modelView) {
		// Without a caret position no view counts as focused, and the method returns false.
		ParentedView currentModelView = mCaretPosition == null ? null : mCaretPosition.getContentView();

		// Walks from the caret's content view up through its parents, so a view counts as focused
		// when the caret sits in it or in any of its descendants.
		while (currentModelView != null) {
			if (currentModelView.equals(modelView)) {
				return true;
			}
			currentModelView = currentModelView.getParent();
		}

		return false;
	}

	/** @see de.dorrevia.mtext.tonic.swt.viewpainter.AbstractViewModelPainter.ViewStateProvider#hasFocus() */
	public boolean hasFocus() {
		return getControl().isFocusControl();
	}

	/** @see de.dorrevia.mtext.tonic.swt.viewpainter.AbstractViewModelPainter.ViewStateProvider#getCaretScreenPosition() */
	public de.dorrevia.mtext.tonic.view.proptypes.Point getCaretScreenPosition() {
		int mptX = 0;
		int mptY = 0;

		// Either part may be missing: without an absolute position, x and y start at 0, and
		// without a caret position no offset is added.
		if (mAbsCaretPosition != null) {
			mptX = mAbsCaretPosition.getX();
			mptY = mAbsCaretPosition.getY();
		}

		if (mCaretPosition != null) {
			mptX += mCaretPosition.getOffsetMPT();
		}

		// Example: an absolute caret at (1000, 2000) with an offset of 300 gives (1300, 2000) in
		// mpt, which the viewport tracker then maps to screen pixels.
		int x = mViewportTracker.mptToScreenX(mptX);
		int y = mViewportTracker.mptToScreenY(mptY);
		return de.dorrevia.mtext.tonic.view.proptypes.Point.valueOf(x, y);
	}

	/** Returns caret position in mpt, or (0, 0) if no caret position is known. */
	public de.dorrevia.mtext.tonic.view.proptypes.Point getCaretPositionMpt() {

		// Unlike getCaretScreenPosition, this needs both positions; if either is null, the result
		// is (0, 0).
		if (mAbsCaretPosition != null && mCaretPosition != null) {
			int x = mAbsCaretPosition.getX() + mCaretPosition.getOffsetMPT();
			int y = mAbsCaretPosition.getY();
			return de.dorrevia.mtext.tonic.view.proptypes.Point.valueOf(x, y);
		}

		return de.dorrevia.mtext.tonic.view.proptypes.Point.valueOf(0, 0);
	}

	protected void handleEditorMouseOver(EditableView elementUnderMouse, Controller controller, int mouseX, int mouseY) {
		boolean toolTipVisible = false;
		String toolTipText = null;

		if (elementUnderMouse != null) {
			String viewHint = ((ContentDesignerController) controller).getViewHint(elementUnderMouse);
			// A missing or empty hint leaves toolTipVisible false and toolTipText null, which
			// removes any tooltip that is currently set.
			if (!StringUtilities.isEmpty(viewHint)) {
				toolTipVisible = true;
				toolTipText = viewHint;
			}
		}

		Control control = getControl();

		String currToolTipText = control.getToolTipText();
		// A non-null tooltip text is taken to mean the tooltip is currently shown.
		boolean currToolTipTextVisible = currToolTipText != null;

		// This holds whether the current tooltip text differs from the new one, as judged by
		// ObjectUtils.equals with true as its third argument.
		boolean changedToolTipText = !ObjectUtils.equals(control.getToolTipText(), toolTipText, true);

		// a setToolTipText(null) call is necessary here! A direct call to setToolTipText(new toolText) would always keep
		// the tooltip visible - it does NOT check if the text changed! (before calling this method, isVisible is checked
		// to see, if the tooltip needs to be setVisible(false) instead.
		// Without the null in between, we have a tooltip which is uncontrollable (setVisible(false) has no effect).

		if ((toolTipVisible != currToolTipTextVisible)
				|| !ObjectUtils.equals(control.getToolTipText(), toolTipText, true)) {

			// Trace: shown "A" with new "B" sets null, then "B"; shown "A" with no hint sets null,
			// then null; no tooltip with new "B" skips the null step and sets "B".
			if (currToolTipTextVisible && changedToolTipText) {
				control.setToolTipText(null);
			}
			control.setToolTipText(toolTipText);
		}
	}

	/**
	 * Calls focusInlineField method from its inlineFieldManager.
	 *
	 * @param fieldName given field name.
	 */
	public void focusInlineField(String fieldName) {
		mInlineFieldManager.focusInlineField(fieldName);
	}

	/**
	 * Sets passed in exceptionHandler.
	 *
	 * @param exceptionHandler
	 */
	public void setExceptionHandler(ContentDesignerExceptionHandler exceptionHandler) {
		mExceptionHandler = exceptionHandler;

	}

	public void setExceptionHandlerListener(ContentDesignerExceptionHandlerListener exceptionHandlerListener) {
		mExceptionHandlerListener = exceptionHandlerListener;
	}

	public void setFocus() {
		getControl().setFocus();
	}

	public void activate(AbstractElement element) {
		mActivatedViewManager.activate(element);
	}

	public boolean isActivatedElement(ParentedView modelView) {
		// Scans the manager's activated region views one by one and compares each with equals.
		for (RegionView activatedModelView : mActivatedViewManager.getActivatedViews()) {
			if(activatedModelView.equals(modelView)) {
				return true;
			}
		}
		return false;
	}

	public void setActivatedViewManager(ActivatedViewManager activatedViewManager) {
		// Replaces the shared manager; painters created after this call use the new one.
		mActivatedViewManager = activatedViewManager;
	}

	ActivatedViewManager getActivatedViewManager() {
		return mActivatedViewManager;
	}

}
