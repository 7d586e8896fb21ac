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
 * Parameter to select a {@link #getElement() model}.
 *
 */
public class ModelSelectionParameter {

    private final AbstractElement mModel;
    private final List<ParentedView> mViews;
    private final Part mDynamicPart;
    private final AbstractPartInstance mPartInstance;
    private final boolean mAnnotationsEnabled;
    private boolean mMoveDown = true;
    private boolean mSelectModel = false;

    /**
     * Creates a new parameter instance.
     *
     * @param model      a {@link PartRef} or {@link Part} that is selected (not null)
     * @param dynamicPart the dynamically inserted {@link Part}, null if this is not a dynamic part
     * @param partInstance the dynamic {@link AbstractPartInstance}, null if this is not a dynamic part
     * @param views      the views belonging to the model (not null)
     */
    public ModelSelectionParameter(AbstractElement model, Part dynamicPart,
                                   AbstractPartInstance partInstance, List<ParentedView> views) {
        this(model, dynamicPart, partInstance, views, false);
    }

    /**
     * Creates a new parameter instance.
     *
     * @param model      a {@link PartRef} or {@link Part} that is selected (not null)
     * @param dynamicPart the dynamically inserted {@link Part}, null if this is not a dynamic part
     * @param partInstance the dynamic {@link AbstractPartInstance}, null if this is not a dynamic part
     * @param views      the views belonging to the model (not null)
     * @param annotationsEnabled whether annotations are enabled
     */
    public ModelSelectionParameter(AbstractElement model, Part dynamicPart,
                                   AbstractPartInstance partInstance, List<ParentedView> views,
                                   boolean annotationsEnabled) {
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

    public void setMoveDown(boolean moveDown) {
        mMoveDown = moveDown;
    }

    /**
     * Returns the dynamic part if this is a dynamically inserted model.
     *
     * @return the dynamic part, null if this is a static part
     */
    public Part getDynamicPart() {
        return mDynamicPart;
    }

    /**
     * Gets the dynamic part instance.
     *
     * @return the part instance, null if this is not a dynamic part
     */
    public AbstractPartInstance getPartInstance() {
        return mPartInstance;
    }

    /**
     * Returns the uri of the model.
     *
     * @return the uri of the model
     */
    public String getModelUri() {
        if (mDynamicPart != null) {
            return mDynamicPart.getResolvedUri();
        }
        // Without a dynamic part, a model that is neither a PartRef nor a Part fails the cast to
        // Part.
        return (mModel instanceof PartRef) ? ((PartRef) mModel).getUri() : ((Part) mModel).getEditorResolvedUri();
    }

    /**
     * Returns the element that should be selected.
     *
     * @return the {@link #getDynamicPart() dynamic part} if not null else the model
     */
    public AbstractElement getSelectedElement() {
        return (mDynamicPart != null) ? mDynamicPart : mModel;
    }

    /**
     * Returns the annotation status. This is {@code true} if annotations are enabled.
     *
     * @return the annotation status
     */
    public boolean isAnnotationsEnabled() {
        return mAnnotationsEnabled;
    }

    public boolean isResolvedModel() {
        // Only a Part with a non-empty editor URI counts as resolved.
        return (mModel instanceof Part) && !Utils.isEmpty(((Part) mModel).getEditorResolvedUri());
    }

    /**
     * The copy keeps model, part and annotation status but holds just one view. moveDown and
     * selectModel fall back to their defaults of true and false.
     */
    protected ModelSelectionParameter getSingleViewCopy(ParentedView view) {
        return new ModelSelectionParameter(mModel, mDynamicPart, mPartInstance, Collections.singletonList(view), mAnnotationsEnabled);
    }

    String getModelContent(PageView page) {
        List<ParentedView> views = mViews;
        // Views are restricted to the given page only when there are several and the model sits in
        // a static container.
        if ((views.size() > 1) && ElementFinder.isInStaticContainer(mModel)) {
            views = views.stream().filter((ParentedView view) -> page == ViewFinder.getParentView(view, PageView.class)).
                    collect(Collectors.toList());
        }
        return new SpeakableContentResolver().resolve(views);
    }

    /**
     * Uses the region of the last view when moving to the next one, otherwise the region of the
     * first. Outside the main content flow, the region of the given view is used instead. mViews
     * must not be empty.
     */
    RegionView resolveCurrentRegion(ParentedView view, boolean next) {
        RegionView region = ViewFinder.getParentView(mViews.get(next ? mViews.size() - 1 : 0), RegionView.class);
        if (ViewPropertiesHandler.isMainContentFlow(region)) {
            return region;
        }
        return ViewFinder.getParentView(view, RegionView.class);
    }

    /**
     * Inside the main content flow, this parameter is returned unchanged. Otherwise, moving
     * forward narrows to the first view. Moving back walks from the last view toward the front
     * while views stay on the same page. For views on pages P1, P2, P2, the result is a copy
     * holding the second view.
     */
    ModelSelectionParameter getNextPageStart(boolean next) {
        ParentedView view = mViews.get(next ? 0 : mViews.size() - 1);
        RegionView region = ViewFinder.getParentView(view, RegionView.class);
        if (!ViewPropertiesHandler.isMainContentFlow(region)) {
            if (next) {
                return getSingleViewCopy(view);
            }
            // Assumes the parent of a region is a page view.
            PageView page = (PageView) region.getParent();
            for (int i = mViews.size() - 2; i >= 0; i--) {
                ParentedView item = mViews.get(i);
                if (ViewFinder.getParentView(item, PageView.class) != page) {
                    return getSingleViewCopy(view);
                }
                view = item;
            }

            // view is start view of page => selected model is already at the start
            return this;

        }
        return this;
    }

    /**
     * When the first views differ but the lists overlap, both lists are sorted in place by tree
     * position. This changes the view order of this parameter and the other one.
     */
    boolean hasEqualStart(ModelSelectionParameter parameter) {
        if ((parameter == null) || Utils.isEmpty(mViews) || Utils.isEmpty(parameter.mViews)) {
            return false;
        }
        if (mViews.get(0) == parameter.mViews.get(0)) {
            return true;
        }
        if (mViews.stream().anyMatch(parameter.mViews::contains)) {
            Comparator<ParentedView> comparator = (o1, o2) -> new ViewTreePosition(o1).compareTo(new ViewTreePosition(o2));
            Collections.sort(mViews, comparator);
            Collections.sort(parameter.mViews, comparator);
            if (mViews.get(0) == parameter.mViews.get(0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the parameters whose first view lying in one of the regions has the lowest region
     * index above the current one. Ties are all kept. A null or unknown current region gives -1,
     * so any region qualifies. A parameter with no view in the regions is never kept. For example,
     * with the current region at 1 and parameters at 0, 3, 2, 2, the two at 2 are returned.
     */
    static List<ModelSelectionParameter> nextRegionOnly(List<ModelSelectionParameter> parameters, List<RegionView> regions, RegionView current) {
        int regionIndex = (current == null) ? -1 : regions.indexOf(current);
        int bestMatch = Integer.MAX_VALUE;
        int idx;
        List<ModelSelectionParameter> result = new ArrayList<>();
        for (ModelSelectionParameter param : parameters) {
            idx = -1;
            ParentedView currentPageView = null;
            for (ParentedView view : param.getViews()) {
                idx = regions.indexOf(ViewFinder.getParentView(view, RegionView.class));
                if (idx != -1) {
                    currentPageView = view;
                    break;
                }
            }
            if (idx > regionIndex) {
                if (idx < bestMatch) {
                    bestMatch = idx;
                    result.clear();
                    result.add(resolveRegionParameter(param, currentPageView));
                }
                else if (idx == bestMatch) {
                    result.add(resolveRegionParameter(param, currentPageView));
                }
            }
        }
        return result;
    }

    /**
     * In the main content flow all views are kept; elsewhere the parameter is narrowed to the view
     * that matched.
     */
    private static ModelSelectionParameter resolveRegionParameter(ModelSelectionParameter parameter, ParentedView view) {
        RegionView region = ViewFinder.getParentView(view, RegionView.class);
        return ViewPropertiesHandler.isMainContentFlow(region) ? parameter : parameter.getSingleViewCopy(view);
    }

    public void setSelectModel(boolean selectModel) {
        mSelectModel = selectModel;
    }

    public boolean isSelectModel() {
        return mSelectModel;
    }

    /**
     * Positions are stored instead of views so the views can be found again after the view tree is
     * rebuilt.
     */
    public List<ViewTreePosition> saveViews() {
        List<ViewTreePosition> result = new ArrayList<>();
        for (ParentedView view : mViews) {
            result.add(new ViewTreePosition(view));
        }
        return result;
    }

    /**
     * The view list is cleared and refilled in place, so it must be mutable. Positions that no
     * longer resolve under element are dropped.
     */
    public void restoreViews(ParentedView element, List<ViewTreePosition> positions) {
        mViews.clear();
        for (ViewTreePosition pos : positions) {
            ParentedView view = pos.resolveOrNull(element);
            if (view != null) {
                mViews.add(view);
            }
        }
    }
}
