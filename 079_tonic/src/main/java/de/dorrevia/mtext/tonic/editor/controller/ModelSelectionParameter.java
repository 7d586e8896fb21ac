package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A source navigation request contains at least one model element that shall
 * be moved to, coming from a view. This class additionally offers a set of helper methods
 * to evaluate the best part instance to navigate to.
 *
 */
public class ModelSelectionParameter {

	private final AbstractElement mModel;

	private final List<ParentedView> mViews;

	private final Part mDynamicPart;

	private final AbstractPartInstance mPartInstance;

	private final boolean mAnnotationsEnabled;

	/** direction of navigation */
	private boolean mMoveDown = true;

	/** if the model shall be selected after navigating to the model  */
	private boolean mSelectModel = false;

	/**
	 * The views list is kept by reference, not copied. Later sorting and restoring change the
	 * caller's list too.
	 */
	public ModelSelectionParameter(
			final AbstractElement model,
			final Part dynamicPart,
			final AbstractPartInstance partInstance,
			final List<ParentedView> views) {
		this(model, dynamicPart, partInstance, views, false);
	}

	public ModelSelectionParameter(
			final AbstractElement model,
			final Part dynamicPart,
			final AbstractPartInstance partInstance,
			final List<ParentedView> views,
			final boolean annotationsEnabled) {
		mModel = model;
		mViews = views;
		mDynamicPart = dynamicPart;
		mPartInstance = partInstance;
		mAnnotationsEnabled = annotationsEnabled;
	}

	public AbstractElement getElement() {
		return mModel;
	}

	public List<ParentedView> getViews() {
		return mViews;
	}

	public boolean isMoveDown() {
		return mMoveDown;
	}

	public void setMoveDown(final boolean moveDown) {
		this.mMoveDown = moveDown;
	}

	public Part getDynamicPart() {
		return mDynamicPart;
	}

	public AbstractPartInstance getPartInstance() {
		return mPartInstance;
	}

	/**
	 * The dynamic part's URI wins. Otherwise the model must be a PartRef or a Part, or the cast
	 * throws ClassCastException.
	 */
	public String getModelUri() {
		if (mDynamicPart != null) {
			return mDynamicPart.getResolvedUri();
		} else if(mModel instanceof PartRef) {
			return ((PartRef) mModel).getUri();
		} else {
			return ((Part) mModel).getEditorResolvedUri();
		}
	}

	/**
	 * Prefers the dynamic part over the model, matching the order used by getModelUri.
	 */
	public AbstractElement getSelectedElement() {
		if (mDynamicPart != null) {
			return mDynamicPart;
		} else {
			return mModel;
		}
	}

	public boolean isAnnotationsEnabled() {
		return mAnnotationsEnabled;
	}

	/**
	 * True only for a Part whose editor-resolved URI is not empty. A PartRef is never resolved
	 * here.
	 */
	public boolean isResolvedModel() {
		return mModel instanceof Part && !Utils.isEmpty(((Part)mModel).getEditorResolvedUri());
	}

	/**
	 * Creates a copy of the source navigation parameters with a single, given view
	 *
	 * @param view
	 *            new view for all navigation parameter
	 * @return new source navigation parameter with single view
	 */
	protected ModelSelectionParameter getSingleViewCopy(ParentedView view) {
		return new ModelSelectionParameter(mModel, mDynamicPart, mPartInstance, new ArrayList<>(Collections.singletonList(view)), mAnnotationsEnabled);
	}

	/**
	 * When the model is in a static container, its views are narrowed to the given page before the
	 * content is resolved. A single view is always used as is.
	 */
	String getModelContent(PageView page) {
		List<ParentedView> views = mViews;
		/*
		Styled block might have more than a view, if it is inserted as static block. For resolving the speakable
		content the page view has to be respected.
		 */
		if (views.size() > 1 && ElementFinder.isInStaticContainer(mModel)) {
			views = views.stream()
					.filter(view -> page == ViewFinder.getParentView(view, PageView.class))
					.collect(Collectors.toList());
		}
		return new SpeakableContentResolver().resolve(views);
	}

	/**
	 * Resolves the current region of the {@link ModelSelectionParameter}. Depending on the direction of the
	 * search the last view or first view will be used for the parent lookup.
	 *
	 * @param view
	 *            used to resolve the parent, if the model views are below a header/ footer section
	 * @param next
	 *            <code>true</code> if the parent of the last view shall be returned, otherwise it will be the first
	 *            view
	 * @return resolved main/static content region of the model
	 */
	RegionView resolveCurrentRegion(ParentedView view, boolean next) {
		// The views list must not be empty. If the model's region is outside the main content
		// flow, the given view's region is used instead.
		RegionView region = ViewFinder.getParentView(mViews.get(next ? mViews.size() - 1 : 0), RegionView.class);
		if (ViewPropertiesHandler.isMainContentFlow(region)) {
			return region;
		}
		return ViewFinder.getParentView(view, RegionView.class);
	}

	/**
	 * Resolves the first view on a page. This is only necessary for views outside the main content flow: going
	 * forward, a copy with the first view is returned; going backward, a copy with the first view of the part on
	 * the last page is returned. Otherwise this navigation parameter is returned.
	 *
	 * @param next
	 *            <code>true</code> if navigating forward
	 * @return computed navigation parameter
	 */
	ModelSelectionParameter getNextPageStart(boolean next) {
		// The views list must not be empty. Going forward starts from the first view; going
		// backward starts from the last.
		ParentedView view = mViews.get(next ? 0 : mViews.size() - 1);
		RegionView region = ViewFinder.getParentView(view, RegionView.class);
		if (!ViewPropertiesHandler.isMainContentFlow(region)) {
			// if not in main flow
			if (next) {
				// the first view is outside the main flow, use it as start view
				return getSingleViewCopy(view);
			} else {
				// search the first view of a part on the last page
				PageView page = (PageView) region.getParent();
				// Walks back from the second-to-last view while views share the last view's page.
				// The earliest of these becomes the single view. If every view is on that page,
				// the loop ends and this parameter is returned unchanged.
				int i = mViews.size() - 2;
				while (i >= 0) {
					ParentedView item = mViews.get(i);
					if (ViewFinder.getParentView(item, PageView.class) == page) {
						view = item;
						--i;
					} else {
						// stop if predecessor view is from another page
						return getSingleViewCopy(view);
					}
				}
			}
		}
		return this;
	}

	boolean hasEqualStart(ModelSelectionParameter parameter) {
		if (parameter == null || Utils.isEmpty(mViews) || Utils.isEmpty(parameter.mViews)) {
			return false;
		} else if (mViews.get(0) == parameter.mViews.get(0)) {
			// simple case, start view of both are equal
			return true;
		} else if (mViews.stream().anyMatch(parameter.mViews::contains)) {
			/*
			In some cases, a part does just behave like a section. In this case the start view might be
			from a predecessor of this part. To find the exact start of the part these nav params will
			be ordered and then the first view is checked.
			 */
			Comparator<ParentedView> comparator
					= (o1, o2) -> new ViewTreePosition(o1).compareTo(new ViewTreePosition(o2));
			// Both lists are sorted in place, so later callers see the views in tree order, not
			// their original order.
			Collections.sort(mViews, comparator);
			Collections.sort(parameter.mViews, comparator);
			return mViews.get(0) == parameter.mViews.get(0);
		}
		return false;
	}

	/**
	 * Build a list of model parameters that follow de main content flow of the <code>regions</code>
	 *
	 * @param parameters
	 *            parameters that shall be filtered
	 * @param regions
	 *            main content flow
	 * @param current
	 *            current region of the editor, should be same region, if <code>parameters</code> contains a parameter
	 *            for the next static part on the current page
	 * @return filtered model parameters of <code>parameters</code> that follow the main content flow
	 */
	static List<ModelSelectionParameter> nextRegionOnly(List<ModelSelectionParameter> parameters,
														List<RegionView> regions, RegionView current) {
		// A null current gives -1, so any region that is found qualifies. A parameter with no view
		// in regions gets -1 and is always skipped.
		int regionIndex = current == null ? -1 : regions.indexOf(current);
		int bestMatch = Integer.MAX_VALUE;
		List<ModelSelectionParameter> result = new ArrayList<>();
		for (ModelSelectionParameter param : parameters) {
			int idx = -1;
			ParentedView currentPageView = null;
			for(ParentedView view: param.getViews()) {
				idx = regions.indexOf(ViewFinder.getParentView(view, RegionView.class));
				if (idx != -1) {
					currentPageView = view;
					break;
				}
			}
			// Keeps only parameters from the nearest region after current, ties included. Example:
			// current at index 1 and parameters at 3, 2, 2 and -1 give the two parameters at index
			// 2.
			if (idx > regionIndex) {
				if (idx < bestMatch) {
					bestMatch = idx;
					result.clear();
					result.add(resolveRegionParameter(param, currentPageView));
				} else if (idx == bestMatch) {
					result.add(resolveRegionParameter(param, currentPageView));
				}
			}
		}
		return result;
	}

	private static ModelSelectionParameter resolveRegionParameter(ModelSelectionParameter parameter, ParentedView view) {
		RegionView region = ViewFinder.getParentView(view, RegionView.class);
		// Outside the main flow, the parameter is narrowed to the one view that matched the
		// region.
		return ViewPropertiesHandler.isMainContentFlow(region) ? parameter : parameter.getSingleViewCopy(view);
	}

	/**
	 * @param selectModel boolean flag deciding if model shall be selected
	 */
	public void setSelectModel(boolean selectModel) {
		mSelectModel = selectModel;
	}

	/**
	 * @return true if model shall be selected
	 */
	public boolean isSelectModel() {
		return mSelectModel;
	}

	/**
	 * Pairs with restoreViews: positions survive view tree rebuilds where view references would
	 * not.
	 */
	public List<ViewTreePosition> saveViews() {
		List<ViewTreePosition> result = new ArrayList<>();
		for (ParentedView view : mViews) {
			result.add(new ViewTreePosition(view));
		}
		return result;
	}

	public void restoreViews(ParentedView element, List<ViewTreePosition> positions) {
		// The list is cleared in place, so it must be modifiable; copies from getSingleViewCopy
		// hold a modifiable single-element list. Positions that no longer resolve are dropped.
		mViews.clear();

		for (ViewTreePosition pos: positions) {
			ParentedView view = pos.resolveOrNull(element);
			if (view != null) mViews.add(view);
		}
	}
}
