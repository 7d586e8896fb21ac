/*
 * Holds a page's setup: size, orientation, paper source, output tray, renderer metadata keys and
 * named regions. A layout can inherit all of these from a parent named by a path reference.
 * resolveParentRef loads and links that parent through the ResourceLoaderContext. After that, each
 * non-local getter walks up the parent chain and takes the first non-null value, and region
 * lookups merge the parent's regions by name and put them in order. Resolve the parent before the
 * first merged-region lookup, because the merged array is computed once and then kept.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.ScriptIdGenerator;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.oms.Key;
import de.dorrevia.mtext.tonic.dom.oms.RendererMetadataKeysContainer;
import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactoryRegistry;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceUseNotificationReciever;
import de.dorrevia.mtext.tonic.serialize.DeserializedObjectRepresentationFactory;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PageLayout implements RendererMetadataKeysContainer, Constants.SupportsConstants<PageLayout> {

    /**
     * Fills a privately constructed PageLayout; each setter writes directly into the built
     * instance, and the last call for a field wins, e.g. setContext and setPageLayoutsOwner both
     * set the owner.
     */
    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<PageLayout> {

        private PageLayouts mPageLayouts;

        @Override
        protected PageLayout createInstance() {
            return new PageLayout();
        }

        public Builder setContext(Object context) {
            // A context that is not a PageLayouts is ignored and leaves the builder unchanged.
            if (context instanceof PageLayouts) {
                this.mPageLayouts = (PageLayouts) context;
                getBuiltInstance().setPageLayoutsOwner(mPageLayouts);
            }
            return this;
        }

        public Builder setLocalPageSize(PageSize value) {
            getBuiltInstance().mPageSize = value;
            return this;
        }

        public Builder setLocalLandscape(Boolean value) {
            // Null is stored as FALSE, so a layout built through this setter always has a local
            // landscape value and never takes its parent's.
            getBuiltInstance().mLandscape = value == null ? Boolean.FALSE : value;
            return this;
        }

        public Builder setLocalPaperSource(String value) {
            getBuiltInstance().mPaperSource = value;
            return this;
        }

        public Builder setLocalOutputTray(String value) {
            getBuiltInstance().mOutputTray = value;
            return this;
        }

        public Builder addLocalRendererMetadataKey(Key key) {
            getBuiltInstance().mRendererMetadataKeys.add(key);
            return this;
        }

        public Builder setLocalRendererMetadataKey(List<Key> keys) {
            // Replaces the list with the given one without copying; setting null here is what lets
            // getRendererMetadataKeys fall back to the parent.
            getBuiltInstance().mRendererMetadataKeys = keys;
            return this;
        }

        public Builder setParentRef(String value) throws SerializationException {
            getBuiltInstance().mParentRef = value;
            return this;
        }

        public Builder addLocalRegion(Region region) {
            getBuiltInstance().mRegions.add(region);
            return this;
        }

        public Builder addRegionRef(String regionRef) {
            // Names added here decide the position of merged regions; see getMergedRegions.
            getBuiltInstance().mRegionOrder.add(regionRef);
            return this;
        }

        public Builder setPageLayoutsOwner(final PageLayouts pageLayoutsOwner) throws SerializationException {
            getBuiltInstance().mPageLayoutsOwner = pageLayoutsOwner;
            return this;
        }
    }

    public static final Resource.RepresentationKey<PageLayout> PAGE_LAYOUT = new Resource.RepresentationKey<PageLayout>("page_layout");

    public static final String PAGE_LAYOUT_SCRIPT_ID_PREFIX = "PageLayout@";
    final static String DATA_DEF_PREFIX = PAGE_LAYOUT_SCRIPT_ID_PREFIX;

    static {
        // Registers the representation factory at class load time.
        RepresentationFactoryRegistry.getInstance().register(
                new DeserializedObjectRepresentationFactory<PageLayout>(PageLayout.class, PAGE_LAYOUT, false));
    }

    private String mParentRef;
    /**
     * Volatile because resolveParentRef publishes it inside a synchronized block while other code
     * reads it without the lock.
     */
    private volatile PageLayout mParent;
    private List<Region> mRegions = new ArrayList<Region>();
    private PageSize mPageSize;
    /**
     * A Boolean, so null can mean "not set here" and getLandscape can take the value from the
     * parent.
     */
    private Boolean mLandscape;
    private String mPaperSource;
    private String mOutputTray;
    private List<Key> mRendererMetadataKeys = new ArrayList<Key>();

    /**
     * Filled on the first getMergedRegions call and kept afterwards.
     */
    private Region[] mMergedRegions;
    private List<String> mRegionOrder = new ArrayList<String>();
    /**
     * Set on a parent when resolveParentRef loads it; used for use notifications and script ID
     * document names.
     */
    private DocumentName mResolvedDocumentName;
    private Region mDefaultBodyRegion;
    private PageLayouts mPageLayoutsOwner;
    /**
     * Compared with the current base folder by isParentBaseChanged.
     */
    private FolderName mParentBase;

    private PageLayout() {}

    public PageLayout(final String parentRef, final PageSize pageSize, final Boolean landscape, final String paperSource,
            final String outputTray, Iterable<Region> localRegions) {
        // Starts with no renderer metadata keys and an empty region order.
        this(parentRef, pageSize, landscape, paperSource, outputTray, new ArrayList<Key>(), localRegions,
                new ArrayList<String>());
    }

    public PageLayout(final String parentRef, final PageSize pageSize, final Boolean landscape, final String paperSource,
            final String outputTray, final List<Key> rendererMetadataKeys, Iterable<Region> localRegions,
            final List<String> regionOrder) {
        this.mParentRef = parentRef;
        this.mPageSize = pageSize;
        this.mLandscape = landscape;
        this.mPaperSource = paperSource;
        this.mOutputTray = outputTray;
        // Keys and regions are copied into this layout's own lists, so later changes to the given
        // collections do not reach it.
        if (rendererMetadataKeys != null) {
            this.mRendererMetadataKeys.addAll(rendererMetadataKeys);
        }
        if (localRegions != null) {
            for (Region region : localRegions) {
                mRegions.add(region);
            }
        }
        // Stored without copying; a null order is stored as an empty one.
        this.mRegionOrder = regionOrder != null ? regionOrder : new ArrayList<String>();
    }

    public String getParentRef() {
        return mParentRef;
    }

    /**************************************************************
     * Can return null!
     **************************************************************/
    public PageLayout getParent() {
        return mParent;
    }

    /**
     * Reads one property from this layout and, while the result is null, from each ancestor in
     * turn. For example, with no local paper source and a parent that sets one, the parent's value
     * is returned. Returns null if no layout in the chain sets the property.
     */
    private <T> T getProperty(PropertyGetter<T> getter) {
        T result = getter.getLocalProperty(this);
        if (result == null && mParent != null) {
            result = mParent.getProperty(getter);
        }
        return result;
    }

    public Region[] getRegions(PageLayoutRegionFilterOptions regionFilterOptions) {

        Region[] regions;
        // ALL gives every region of this layout and its ancestors, unmerged. Any other set of
        // options, MERGED_REGIONS included, gives the merged regions.
        if (regionFilterOptions.has(PageLayoutRegionFilterOptions.RegionFilterOptions.ALL)) {
            regions = getAllRegions();
        } else {
            // Nur die ausgelesenen und gemergten regions.
            regions = getMergedRegions();
        }
        // The default body region stands in only when the chosen array is empty.
        if (regionFilterOptions.has(PageLayoutRegionFilterOptions.RegionFilterOptions.INCLUDE_DEFAULT_BODY_REGION)
                && regions.length == 0) {
            regions = new Region[] {getDefaultBodyRegion()};
        }
        if (regionFilterOptions.has(PageLayoutRegionFilterOptions.RegionFilterOptions.IGNORE_BODY_REGIONS)) {
            // Drops regions named "body" in any letter case; this runs after the default body
            // region may have been put in. Region names must be non-null here.
            regions = Arrays.stream(regions).filter(r -> !r.getName().toLowerCase().equals("body"))
                    .toArray(i -> new Region[i]);
        }
        return regions;
    }

    public Region[] getRegions() {
        return getRegions(new PageLayoutRegionFilterOptions(PageLayoutRegionFilterOptions.RegionFilterOptions.INCLUDE_DEFAULT_BODY_REGION));
    }

    /**
     * Builds and caches the merged, ordered regions. Parent regions come first, then local ones.
     * Regions named in mRegionOrder are placed in that order, and each remaining region is placed
     * next to its neighbour from the parent's list.
     */
    private Region[] getMergedRegions() {
        if (mMergedRegions == null) {
            // LinkedHashMap keeps first-insertion order, so a local region with the same name as
            // an inherited one replaces it but keeps the inherited position.
            Map<String, Region> map = new LinkedHashMap<String, Region>();
            if (mParent != null) {
                Region[] regionsFromParent = mParent.getMergedRegions();
                this.addLayoutRegions(regionsFromParent, map);
            }
            // Snapshot of the parent's regions before local ones override them; addNotInListRegion
            // uses it to place regions missing from the order.
            List<Region> kidsFromParent = new ArrayList<Region>(map.values());

            this.addLayoutRegions(mRegions.toArray(new Region[mRegions.size()]), map);
            // Intermediate result in map order, used only as the loop source below before being
            // replaced.
            mMergedRegions = map.values().toArray(new Region[map.values().size()]);

            List<Region> ordered = new ArrayList<>();
            // Names listed in the region order come first, in that order; names with no matching
            // region are skipped.
            for (String regionPath : mRegionOrder) {
                Region region = map.get(regionPath);
                if (region != null) {
                    ordered.add(region);
                }
            }
            // Every other region is slotted in relative to its parent neighbours. Example: parent
            // regions header, body, footer with order [footer]. ordered starts as [footer]. header
            // is first in the parent list and goes to the front. body goes right after header,
            // giving header, body, footer.
            for (int i = 0; i < mMergedRegions.length; i++) {
                Region region = mMergedRegions[i];
                if (!ordered.contains(region)) {
                    addNotInListRegion(kidsFromParent, ordered, region);
                }
            }

            mMergedRegions = ordered.toArray(new Region[ordered.size()]);
        }
        return mMergedRegions;
    }

    /**
     * Concatenates local regions and then each ancestor's without merging, so regions sharing a
     * name can appear more than once.
     */
    private Region[] getAllRegions() {
        List<Region> regions = new ArrayList<>();
        regions.addAll(mRegions);

        if (mParent != null) {
            regions.addAll(Arrays.asList(mParent.getAllRegions()));
        }
        return regions.toArray(new Region[regions.size()]);
    }

    /**************************************************************
     * This method add a "notInListRegion" to the list of ordered regions. A not in list region is
     * a region, which is not in the list of ordered regions.
     * 
     * The not in list region will be placed at the same position according to the list of
     * kids from parents.
     **************************************************************/
    private void addNotInListRegion(List<Region> kidsFromParent, List ordered, Region object) {
        // Membership is tested with equals. Regions not found among the parent's, or whose
        // predecessor there is not in the ordered list (e.g. it was overridden), are appended at
        // the end.
        if (kidsFromParent.contains(object)) {
            // placed at the same position, according to parent list of kids.
            int indexOf = kidsFromParent.indexOf(object);
            if (indexOf > 0) {
                // add to prev element ...
                Region parentRegion = kidsFromParent.get(indexOf - 1);
                // Position of the region's predecessor in the ordered list, so the region can be
                // inserted right after it.
                int indexOf2 = ordered.indexOf(parentRegion);
                if (indexOf2 > -1) {
                    ordered.add(indexOf2 + 1, object);
                } else {
                    ordered.add(object);
                }
            } else {
                // add to beginning
                ordered.add(0, object);
            }
        } else {
            // not element in parent kidsFromParentlist
            ordered.add(object);
        }
    }

    /**
     * A null array adds nothing. A name already in the map takes the new region but keeps its
     * existing position.
     */
    private void addLayoutRegions(Region[] layoutRegions, Map<String, Region> map) {
        if (layoutRegions != null) {
            for (Region region : layoutRegions) {
                map.put(region.getName(), region);
            }
        }
    }

    public Iterable<Region> getLocalRegions() {
        return mRegions;
    }

    public PageSize getLocalPageSize() {
        return mPageSize;
    }

    public PageSize getPageSize() {
        PageSize result = getProperty(new PropertyGetter<PageSize>() {
            @Override
            public PageSize getLocalProperty(PageLayout layout) {
                return layout.mPageSize;
            }
        });
        // Falls back to A4 when no layout in the chain sets a page size.
        return result == null ? PageSize.A4 : result;
    }

    public Boolean getLocalLandscape() {
        return mLandscape;
    }

    public boolean getLandscape() {
        Boolean landscape = getProperty(new PropertyGetter<Boolean>() {
            @Override
            public Boolean getLocalProperty(PageLayout layout) {
                return layout.mLandscape;
            }
        });
        // False when no layout in the chain sets the orientation.
        return landscape == null ? false : landscape;
    }

    public String getLocalPaperSource() {
        return mPaperSource;
    }

    /**
     * Null when no layout in the chain sets a paper source; getOutputTray below works the same
     * way.
     */
    public String getPaperSource() {
        return getProperty(new PropertyGetter<String>() {
            @Override
            public String getLocalProperty(PageLayout layout) {
                return layout.mPaperSource;
            }
        });
    }

    public String getLocalOutputTray() {
        return mOutputTray;
    }

    public String getOutputTray() {
        return getProperty(new PropertyGetter<String>() {
            @Override
            public String getLocalProperty(PageLayout layout) {
                return layout.mOutputTray;
            }
        });
    }

    public List<Key> getLocalRendererMetadataKeys() {
        return mRendererMetadataKeys;
    }

    @Override
    public List<Key> getRendererMetadataKeys() {
        // The local list is empty rather than null unless the Builder set it to null, so the
        // parent's keys are returned only in that case.
        return getProperty(new PropertyGetter<List<Key>>() {
            @Override
            public List<Key> getLocalProperty(PageLayout layout) {
                return layout.mRendererMetadataKeys;
            }
        });
    }

    public DocumentName getResolvedDocumentName() {
        return mResolvedDocumentName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Only the parent reference is shown; other properties are left out.
        if (mParentRef != null) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("parentRef=" + mParentRef);
        }
        return "PageLayout[" + sb.toString() + "]";
    }

    public static PageLayout getDefaultInstance() {
        // Standard-size portrait layout without parent, paper source, tray or regions; the
        // constructor skips the null region list.
        return new PageLayout(null, PageSize.DEFAULT, Boolean.FALSE, null, null, null);
    }

    /**
     * Reads one field from whichever layout it is given, so getProperty can apply the same read at
     * each level of the parent chain.
     */
    private interface PropertyGetter<T> {
        public T getLocalProperty(PageLayout layout);
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<String> getRegionOrder() {
        return mRegionOrder;
    }

    public boolean hasRegionOrder() {
        if (mRegionOrder == null || mRegionOrder.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Loads the parent when none is linked yet, or when force is set and the base folder differs
     * from mParentBase. Does nothing without a parent reference or a ResourceLoaderContext.
     */
    public void resolveParentRef(boolean force) {
        if (mParentRef != null) {
            boolean needNotify = true;
            final ResourceLoaderContext loaderContext = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
            // Checked once without the lock and again inside it, so only one thread loads the
            // parent.
            if ((force && isParentBaseChanged()) || mParent == null) {
                if (loaderContext != null) {
                    synchronized (this) {
                        if ((force && isParentBaseChanged()) || mParent == null) {
                            try {
                                DocumentName parentName = DocumentName.fromPath(mParentRef);
                                Resource resource = loaderContext.loadResource(null, parentName);
                                needNotify = false; // loadResource already did a notification.
                                // The parent's own chain is resolved before it is published to the
                                // volatile field, so readers see a fully linked parent.
                                PageLayout parent = resource.getRepresentation(PAGE_LAYOUT);
                                parent.setResolvedDocumentName(resource.getName());
                                parent.resolveParentRef(force);
                                mParent = parent;
                            } catch (ResourceLoaderException e) {
                                // On a load failure the exception goes to the global handler and
                                // mParent keeps its previous value.
                                ResourceLoaderException.globalHandler(e, false);
                            }
                        }
                    }
                }
            }
            // final note: if parent is resolved, its parents are resolved too.
            if (needNotify && loaderContext != null
                    && loaderContext.getResourceLoader() instanceof ResourceUseNotificationReciever) {
                // When no load already reported use, the loader is told this layout's resolved
                // name and every ancestor's.
                ResourceUseNotificationReciever resourceLoader = (ResourceUseNotificationReciever) loaderContext
                        .getResourceLoader();
                notifyResourceUsed(resourceLoader);
            }
        }
    }

    /**
     * True when exactly one of the stored and current base folders is null, or when both exist and
     * differ.
     */
    private boolean isParentBaseChanged() {
        FolderName currentBase = BaseContext.checkBase(null);
        if (mParentBase == null) {
            if (currentBase == null) {
                return false;
            }
            return true;
        } else {
            if (currentBase == null) {
                return true;
            } else {
                return !mParentBase.equals(currentBase);
            }
        }
    }

    private void notifyResourceUsed(ResourceUseNotificationReciever resourceLoader) {
        // Walks up from this layout, reporting each resolved document name that is set; skipped
        // entirely when the loader needs no notifications.
        if (resourceLoader.needsNotifications()) {
            if (mResolvedDocumentName != null) {
                resourceLoader.resourceUsed(mResolvedDocumentName);
            }
            if (mParent != null) {
                mParent.notifyResourceUsed(resourceLoader);
            }
        }
    }

    public void setResolvedDocumentName(DocumentName resolvedDocumentName) {
        this.mResolvedDocumentName = resolvedDocumentName;
    }

    public Region getDefaultBodyRegion() {
        // Created on first request and reused by this instance afterwards.
        if (mDefaultBodyRegion == null) {
            mDefaultBodyRegion = Region.createDefaultBodyRegion();
        }
        return mDefaultBodyRegion;
    }

    protected static PageLayout createDefaulBodyPageLayout() {
        // A4 portrait with no parent and no regions, so getRegions falls back to the default body
        // region.
        PageLayout pageLayout = new PageLayout(null, PageSize.A4, false, null, null, Collections.EMPTY_LIST);
        return pageLayout;
    }

    public static PageLayout createAttachmentPageLayout(ImageMetadata pageDimensions) throws SerializationException {
        // The page size takes the image metadata's width and height; the layout holds only the
        // attachment body region.
        PageSize pageSize = PageSize.newPageSize("attachmentOriginalPageSize", pageDimensions.getWidth(),
                pageDimensions.getHeight());
        Region r = Region.createAttachmentDefaultBodyRegion();
        return new PageLayout(null, pageSize, Boolean.FALSE, null, null, Collections.singletonList(r));
    }

    public PageLayouts getPageLayoutsOwner() {
        return mPageLayoutsOwner;
    }

    protected void setPageLayoutsOwner(final PageLayouts pageLayoutsOwner) {
        this.mPageLayoutsOwner = pageLayoutsOwner;
    }

    /**
     * Uses the first name found: this layout's resolved name, then its owner's, then for each
     * ancestor in turn its own and its owner's. Returns null if none is set.
     */
    public DocumentName generateScriptIDDocumentName() {
        PageLayout pageLayout = this;
        DocumentName resolvedDocumentName;
        resolvedDocumentName = pageLayout.getResolvedDocumentName();
        if (resolvedDocumentName == null) {
            PageLayouts pageLayoutsOwner = pageLayout.getPageLayoutsOwner();
            if (pageLayoutsOwner != null) {
                resolvedDocumentName = pageLayoutsOwner.getResolvedDocumentName();
            }
        }

        if (resolvedDocumentName == null) {
            pageLayout = pageLayout.getParent();
            for (; pageLayout != null; pageLayout = pageLayout.getParent()) {
                resolvedDocumentName = pageLayout.getResolvedDocumentName();
                if (resolvedDocumentName == null) {
                    PageLayouts pageLayoutsOwner = pageLayout.getPageLayoutsOwner();
                    if (pageLayoutsOwner != null) {
                        resolvedDocumentName = pageLayoutsOwner.getResolvedDocumentName();
                    }
                }
                if (resolvedDocumentName != null) {
                    return resolvedDocumentName;
                }
            }
        }
        return resolvedDocumentName;
    }

    public String generateScriptID_RendererMetadata(final Key key, final Element element) {
        final DocumentName documentName = generateScriptIDDocumentName();
        return _generateScriptID_RendererMetadata(documentName, key, element);
    }

    public String generateScriptID_RendererMetadata(final DocumentName documentName, final Key key,
            final Element element) {
        return _generateScriptID_RendererMetadata(documentName, key, element);
    }

    private String _generateScriptID_RendererMetadata(final DocumentName documentName, final Key key, final Element element) {
        final String name = key.getName();
        final String scriptPageLayoutName = ScriptIdGenerator.normalizeName(name);
        // Example: a key whose normalized name is "main" gives the prefix "PageLayout@main@".
        String prefix = DATA_DEF_PREFIX + scriptPageLayoutName + "@";
        String result;
        // Without a document name, the ID is generated from the element alone.
        if (documentName != null) {
            result = AbstractElement.generateScriptID(documentName, element, prefix, null,
                    ScriptIdPostfix.RENDERER_METADATA);
        } else {
            result = AbstractElement.generateScriptID(element, prefix, null, ScriptIdPostfix.RENDERER_METADATA);
        }
        return result;
    }

    @Override
    public PageLayout resolve(Map<String, AbstractConstant> constants) throws SerializationException {
        // No fields are substituted; the same instance is returned.
        return this;
    }
}
