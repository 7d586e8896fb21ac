/*
 * Tracks the region views that hold the views of an activated element's top-level container, so
 * painting can treat those regions separately. activate records the element and rebuilds the list
 * at once. A controller listener registered in the constructor rebuilds the list after every
 * finished reformatting while an element is set. checkActivating reports, only once, that activate
 * has run.
 */
package de.dorrevia.mtext.tonic.swt.viewpainter;

import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.editor.controller.event.AbstractControllerEventListener;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;

import java.util.ArrayList;
import java.util.List;

public class ActivatedViewManager
{
	private AbstractElement mElement;
	private Controller mController;
	private List<RegionView> mActivatedViews = new ArrayList<RegionView>();
	/**
	 * Set by activate and cleared by checkActivating.
	 */
	private boolean mActivating = false;

	public ActivatedViewManager(Controller controller)
	{
		mController = controller;
		initListeners();
	}

	private void initListeners()
	{
		mController.addControllerEventListener(createActivatedElementControllerListener());
	}

	public void activate(AbstractElement element)
	{
		mActivating = true;
		mElement = element;
		initActivatedViews();
	}

	private void initActivatedViews()
	{
		if (mElement != null)
		{
			// Only the list is emptied; the element is kept so later reformatting can rebuild it.
			clear(false);
			// Views are collected for the element's top-level container, not the element itself,
			// so every region the container spans is included.
			ContainerElement topLevelContainer = ElementFinder.getTopLevelContainer(mElement);
			List<? extends ParentedView> elementViews = mController.getElementViews(topLevelContainer);
			for (ParentedView view : elementViews)
			{
				RegionView regionView = ViewFinder.getParentView(view, RegionView.class);
				if (regionView != null)
				{
					// A region holding several of the views is listed once, in first-seen order.
					if (!mActivatedViews.contains(regionView))
					{
						mActivatedViews.add(regionView);
					}
				}
			}
		}
	}

	public List<RegionView> getActivatedViews()
	{
		// Returns the live list, so a caller sees every later rebuild or clear.
		return mActivatedViews;
	}

	public boolean checkActivating()
	{
		// Read and reset: a second call returns false until activate runs again.
		boolean result = mActivating;
		mActivating = false;
		return result;
	}

	public RegionView getActivatedViewByPage(PageView pageView)
	{
		// Returns the first activated region whose parent equals the page, or null when the page
		// has none.
		return mActivatedViews.stream().filter(regionView -> regionView.getParent().equals(pageView)).findFirst().orElse(null);
	}

	public void clear(boolean fullClear)
	{
		if(fullClear)
		{
			// Forgetting the element also stops the listener from rebuilding the list.
			mElement = null;
		}
		mActivatedViews.clear();
	}

	public boolean isInActivatedView(ParentedView View)
	{
		boolean acctivated = false;
		for (RegionView activatedRegionView : mActivatedViews)
		{
			// True as soon as the view lies in the subtree of any activated region.
			if (ViewFinder.isInSubtree(View, activatedRegionView))
			{
				acctivated = true;
				break;
			}
		}

		return acctivated;
	}

	public boolean isActivatedView(RegionView view)
	{
		return mActivatedViews.contains(view);
	}

	private ControllerEventListener createActivatedElementControllerListener()
	{
		return new ActivatedElementControllerListener();
	}

	private class ActivatedElementControllerListener extends AbstractControllerEventListener
	{
		@Override
		public void reformattingFinished(boolean complete)
		{
			if (mElement != null)
			{
				initActivatedViews();
			}
		}
	}
}
