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

/**
 * Represents a page layout with page size/portrait/landscape and regions
 */
public class PageLayout implements RendererMetadataKeysContainer, Constants.SupportsConstants<PageLayout>
{
    /**
     * Key under which the deserialized layout is stored on a Resource; resolveParentRef reads the
     * parent through it.
     */
    public static final Resource.RepresentationKey<PageLayout> PAGE_LAYOUT = new Resource.RepresentationKey<>("page_layout");


    /**
     * Registers the deserialization factory when the class is loaded. This block must stay below
     * PAGE_LAYOUT, because static initializers run in textual order.
     */
    static
    {
        DeserializedObjectRepresentationFactory<PageLayout> factory = new DeserializedObjectRepresentationFactory<>(PageLayout.class, PAGE_LAYOUT, false);
        RepresentationFactoryRegistry fr = RepresentationFactoryRegistry.getInstance();
        fr.register(factory);
    }

    /**
     * Prefix used for script ids generated for page layouts
     */
    public final static String PAGE_LAYOUT_SCRIPT_ID_PREFIX = "PageLayout@";


    static final String DATA_DEF_PREFIX = PAGE_LAYOUT_SCRIPT_ID_PREFIX;


    /**
     * The name of the parent page layout of this instance (optional, otherwise null)
     */
    private String mParentRef;

    /**
     * The parent node of this page layout  (lazy initialized)
     */
    private volatile PageLayout mParent;

    /**
     * The local regions defined for this page layout
     */
    private List<Region> mRegions = new ArrayList<>();

    /**
     * The local page size set for this page layout (cp. {@link #getPageSize}
     */
    private PageSize mPageSize;

    /**
     * The local landscape mode set for this page layout (cp. {@link #getLandscape}
     */
    private Boolean mLandscape;

    /**
     * The local paper source set for this page layout (cp. {@link #getPaperSource}
     */
    private String mPaperSource;

    /**
     * The local output tray set for this page layout (cp. {@link #getOutputTray}
     */
    private String mOutputTray;

    /**
     * The local rendering metadata keys defined for this page layout
     */
    private List<Key> mRendererMetadataKeys = new ArrayList<>();

    // internal

    /**
     * The resolved regions (including all regions of the parent hierarchy), lazy initialized
     */
    private Region[] mMergedRegions;

    /**
     * The ordered region refs, empty if no region reference order is given
     */
    private List<String> mRegionOrder = new ArrayList<>();

    /**
     * The name of the document this instance was loaded from, if known
     */
    private DocumentName mResolvedDocumentName;

    /**
     * Default body region, lazy initialized
     */
    private Region mDefaultBodyRegion;

    /**
     * Reference to the 'parent' {@link PageLayouts} that contains this instance.
     */
    private PageLayouts mPageLayoutsOwner;

    /**
     * The folder base the parent reference was resolved against
     */
    private FolderName mParentBase;

    /**
     * Used only by Builder. The fields start with empty lists that the builder then fills.
     */
    private PageLayout()
    {
    }

    /**
     * Creates a new instance with the given parameters
     *
     * @param parentRef the reference to the parent page layout
     * @param pageSize the (optional) page size (if this or a parent layout has this property set)
     * @param landscape the (optional) landscape mode (if this or a parent layout has this property set)
     * @param paperSource the (optional) paper source (if this or a parent layout has this property set)
     * @param outputTray the (optional) output tray (if this or a parent layout has this property set)
     * @param localRegions the (optional) local regions list
     */
    public PageLayout(String parentRef, PageSize pageSize, Boolean landscape,
                      String paperSource, String outputTray,
                      Iterable<Region> localRegions)
    {
        // Passes fresh lists, so this instance never shares renderer keys or region order with the
        // caller.
        this(parentRef, pageSize, landscape, paperSource, outputTray, new ArrayList<>(), localRegions, new ArrayList<>());
    }

    /**
     * Creates a new instance with the given parameters
     *
     * @param parentRef the reference to the parent page layout
     * @param pageSize the (optional) page size (if this or a parent layout has this property set)
     * @param landscape the (optional) landscape mode (if this or a parent layout has this property set)
     * @param paperSource the (optional) paper source (if this or a parent layout has this property set)
     * @param outputTray the (optional) output tray (if this or a parent layout has this property set)
     * @param localRegions the (optional) local regions list
     * @param regionOrder the (optional) region reference order
     */
    public PageLayout(String parentRef, PageSize pageSize, Boolean landscape,
                      String paperSource, String outputTray, List<Key> rendererMetadataKeys,
                      Iterable<Region> localRegions,
                      List<String> regionOrder)
    {
        mParentRef = parentRef;
        mPageSize = pageSize;
        mLandscape = landscape;
        mPaperSource = paperSource;
        mOutputTray = outputTray;
        // Keys and regions are copied into this instance's own lists. A null argument leaves them
        // empty.
        if(rendererMetadataKeys != null) mRendererMetadataKeys.addAll(rendererMetadataKeys);
        if(localRegions != null)
        {
            for (Region region : localRegions) mRegions.add(region);
        }
        // The region order is kept by reference, not copied, so later changes to that list by the
        // caller are seen here.
        mRegionOrder = regionOrder != null ? regionOrder : new ArrayList<>();
    }

    /**
     * Returns the (optional) reference to the parent page layout
     */
    public String getParentRef()
    {
        return mParentRef;
    }

    /**
     * Returns the parent page layout or null if no parent page layout defined
     */
    public PageLayout getParent()
    {
        return mParent;
    }

    /**
     * Walks the parent chain and returns the first non-null local value, or null if none is set.
     * mParent is set only by resolveParentRef, so before that call only the local value counts.
     */
    private <T> T getProperty(PropertyGetter<T> getter)
    {
        // first try with our own value
        T result = getter.getLocalProperty(this);
        if(result == null && mParent != null)
        {
            // recursively try with parent
            result = mParent.getProperty(getter);
        }
        return result;
    }


    /**
     * Returns all region for this instance (including regions defined by parent page layouts, if any)
     *
     * @param regionFilterOptions additional filter/post-processing options (see {@link PageLayoutRegionFilterOptions})
     *
     */
    public Region[] getRegions(PageLayoutRegionFilterOptions regionFilterOptions)
    {
        Region[] regions;
        // Without ALL, the merged view is used whether or not MERGED_REGIONS is set.
        if(regionFilterOptions.has(PageLayoutRegionFilterOptions.RegionFilterOptions.ALL))
        {
            regions = getAllRegions();
        }
        else
        {
            regions =getMergedRegions();
        }
        // The default body region is added only when no region remains.
        if(regionFilterOptions.has(PageLayoutRegionFilterOptions.RegionFilterOptions.INCLUDE_DEFAULT_BODY_REGION) &&
                regions.length == 0)
        {
            regions = new Region[]{getDefaultBodyRegion()};
        }

        // This filter runs after the default body region may have been added, so it applies to
        // that region too. Names are compared ignoring case, so "Body" is removed as well.
        if(regionFilterOptions.has(PageLayoutRegionFilterOptions.RegionFilterOptions.IGNORE_BODY_REGIONS))
        {
            regions = Arrays.stream(regions).filter(r -> !r.getName().toLowerCase().equals("body")).toArray(Region[]::new);
        }
        return regions;
    }

    /**
     * Returns all region for this instance (including regions defined by parent page layouts, if any)
     * using default filter options {@link PageLayoutRegionFilterOptions.RegionFilterOptions#INCLUDE_DEFAULT_BODY_REGION}
     */
    public Region[] getRegions()
    {
        return getRegions(new PageLayoutRegionFilterOptions(PageLayoutRegionFilterOptions.RegionFilterOptions.INCLUDE_DEFAULT_BODY_REGION));
    }


    private Region[] getMergedRegions()
    {
        // Computed once and cached. Later changes to mParent or to the local lists are not
        // reflected, so call this only after resolveParentRef.
        if(mMergedRegions == null)
        {
            // A LinkedHashMap keyed by region name. A local region with a parent region's name
            // replaces it but keeps the parent's position.
            Map<String, Region> map = new LinkedHashMap<>();

            // first add parent then the current regions, overwriting the parent region

            if(mParent != null)
            {
                Region[] regionsFromParent = mParent.getMergedRegions();
                addLayoutRegions(regionsFromParent, map);
            }


            // Snapshot of the parent order taken before local regions are added.
            // addNotInListRegion uses it to place regions missing from the region order.
            List<Region> parentRegions = new ArrayList<>(map.values());
            addLayoutRegions(mRegions.toArray(new Region[mRegions.size()]), map);

            mMergedRegions = map.values().toArray(new Region[map.values().size()]);

            List<Region> orderedRegions = new ArrayList<>();
            // Regions named in the region order come first, in that order. Names with no matching
            // region are ignored.
            for(String regionPath : mRegionOrder)
            {
                Region region  = map.get(regionPath);
                if(region != null) orderedRegions.add(region);
            }
            // regions missing from the region order are inserted after their predecessor from the parent,
            // or appended if they are not inherited
            for(int i = 0; i < mMergedRegions.length; i++)
            {
                Region region = mMergedRegions[i];
                if(!orderedRegions.contains(region))
                {
                    addNotInListRegion(parentRegions, orderedRegions, region);
                }
            }
             // Example: parent regions [header, footer], local [side], region order ["footer"].
             // The order gives [footer]. Header has no predecessor, so it goes to the front. Side
             // is not inherited, so it is appended, giving [header, footer, side].
             mMergedRegions =  orderedRegions.toArray(new Region[orderedRegions.size()]);
        }
        return mMergedRegions;
    }

    private Region[] getAllRegions()
    {
        // Regions are not replaced by name here. Local regions come first, then every ancestor's,
        // so one name can appear several times.
        List<Region> regions = new ArrayList<>();
        regions.addAll(mRegions);
        if(mParent != null)
        {
            regions.addAll(Arrays.asList(mParent.getAllRegions()));
        }
        return regions.toArray(new Region[regions.size()]);
    }

    private void addNotInListRegion(List<Region> kidsFromParent, List ordered, Region region)
    {
        // A region with no predecessor in the parent order goes to the front; otherwise it is
        // inserted right after its predecessor. Regions not in the parent snapshot, or whose
        // predecessor is not in the ordered list (e.g. it was overridden), are appended at the end.
        if(kidsFromParent.contains(region))
        {
            int indexOf = kidsFromParent.indexOf(region);
            if(indexOf > 0)
            {
                Region parentRegion = kidsFromParent.get(indexOf - 1);
                int indexOf1 = ordered.indexOf(parentRegion);
                if(indexOf1 > -1)
                {
                    ordered.add(  indexOf1+ 1, region);
                }
                else
                {
                    ordered.add(region);
                }
            }
            else
            {
                ordered.add(0, region);
            }
        }
        else
        {
            ordered.add(region);
        }
    }

    private void addLayoutRegions(Region[] layoutRegions, Map<String, Region> map)
    {
        if(layoutRegions != null)
        {
            for (Region region : layoutRegions)
            {
                // overwrite any existing entry from the parent!
                map.put(region.getName(), region);
            }
        }
    }

    /**
     * Returns the local defined regions.
     *
     * @return the local defined regions.
     */
    public Iterable<Region> getLocalRegions()
    {
        return mRegions;
    }

    /**
     * Returns the local page size property without resolving the inheritance chain.
     * {@code null} is returned, if the property is not set at this instance
     */
    public PageSize getLocalPageSize()
    {
        return mPageSize;
    }

    /**
     * Returns the resolved page size for this instance. If the property is not set (instance + inheritance)
     * {@code A4} is returned as default value.
     */
    public PageSize getPageSize()
    {
        PageSize result = getProperty(new PropertyGetter<PageSize>()
        {
            @Override
            public PageSize getLocalProperty(PageLayout layout)
            {
                return layout.mPageSize;
            }
        });
        // A4 is used when no layout in the chain sets a page size.
        return result == null ? PageSize.A4 : result;
    }

    /**
     * Returns the local landscape property without resolving the inheritance chain. The type of the result is
     * used to identify wether a local property value is set {@code (true}, {@code false)} or not set {@code (null)}.
     */
    public Boolean getLocalLandscape()
    {
        return mLandscape;
    }

    /**
     * Returns the resolved landscape property for this instance. If the property is not set (instance + inheritance)
     * {@code false} is returned as default value.
     */
    public boolean getLandscape()
    {
        Boolean landscape = getProperty(new PropertyGetter<Boolean>()
        {
            @Override
            public Boolean getLocalProperty(PageLayout layout)
            {
                return layout.mLandscape;
            }
        });
        // Not set anywhere in the chain means portrait.
        return landscape == null ? false : landscape;
    }

    /**
     * Returns the local paperSource property without resolving the inheritance chain.
     * {@code null} is returned, if the property is not set at this instance.
     */
    public String getLocalPaperSource()
    {
        return mPaperSource;
    }

    /**
     * Returns the resolved paperSource property for this instance. Will return {@code null} if the property
     * is not set.
     */
    public String getPaperSource()
    {
        String result = getProperty(new PropertyGetter<String>()
        {
            @Override
            public String getLocalProperty(PageLayout layout)
            {
                return layout.mPaperSource;
            }
        });
        return result;
    }

    /**
     * Returns the local outputTray property without resolving the inheritance chain.
     * {@code null} is returned, if the property is not set at this instance.
     */
    public String getLocalOutputTray()
    {
        return mOutputTray;
    }

    /**
     * Returns the resolved outputTray property for this instance. Will return {@code null} if the property
     * is not set.
     */
    public String getOutputTray()
    {
        String result = getProperty(new PropertyGetter<String>()
        {
            @Override
            public String getLocalProperty(PageLayout layout)
            {
                return layout.mOutputTray;
            }
        });
        return result;
    }

    /**
     * Returns the local renderer metadata key list property without resolving the inheritance chain.
     */
    public List<Key> getLocalRendererMetadataKeys()
    {
        return mRendererMetadataKeys;
    }


    @Override
    public List<Key> getRendererMetadataKeys()
    {
        // Any non-null local list, even an empty one, stops the lookup. Parent keys are used only
        // when the local list was set to null through the builder.
        return getProperty(new PropertyGetter<List<Key>>()
        {
            @Override
            public List<Key> getLocalProperty(PageLayout layout)
            {
                return layout.mRendererMetadataKeys;
            }
        });
    }

    /**
     * Returns the name of the document this instance was resolved from.
     *
     * @return the resolved document name or {@code null}
     */
    public DocumentName getResolvedDocumentName()
    {
        return mResolvedDocumentName;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        if (mParentRef != null)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append("parentRef=" + mParentRef);
        }

        return "PageLayout[" + builder.toString() + "]";
    }

    /**
     * Returns the default instance which uses the default page size, portrait, no regions, no parent page layout.
     */
    public static PageLayout getDefaultInstance()
    {
        // Uses PageSize.DEFAULT, whereas createDefaulBodyPageLayout uses A4.
        return new PageLayout(null, PageSize.DEFAULT, false, null, null, null);
    }

    /**
     * Creates a builder for instances of this class.
     *
     * @see de.dorrevia.mtext.tonic.utils.shared.builder.Builder
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Returns the region reference order.
     * @return the region reference order.
     */
    public List<String> getRegionOrder()
    {
        return mRegionOrder;
    }

    /**
     * Returns {@code true} if the property {@code regionOrder} contains at least one entry
     * @return {@code true} if the property {@code regionOrder} contains at least one entry.
     */
    public boolean hasRegionOrder()
    {
        return mRegionOrder != null && !mRegionOrder.isEmpty();
    }

    /**
     * Resolves the parent page layout reference using the current resource loader context.
     *
     * @param force reload the parent if the base folder changed
     */
    public void resolveParentRef(boolean force)
    {
        // Without a parent reference there is nothing to resolve or report.
        if (mParentRef != null)
        {
            // the resource loader is notified about used resources unless the parent is loaded here
            boolean needNotify = true;

            // resolve parent reference
            ResourceLoaderContext loaderContext = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
            
            // The parent is loaded only if none is loaded yet, or if force is set and the base
            // folder changed. The check is repeated inside the lock so that concurrent callers
            // load it only once.
            if((force && isParentBaseChanged()) || mParent == null)
            {
                // Without a loader context the parent stays unresolved and no usage is reported.
                if(loaderContext != null)
                {
                    synchronized (this)
                    {
                        if((force && isParentBaseChanged()) || mParent == null)
                        {
                            try
                            {
                                DocumentName parentName = DocumentName.fromPath(mParentRef);
                                Resource resource = loaderContext.loadResource(null, parentName);
                                // Loading the resource counts as its use, so the explicit
                                // notification below is skipped.
                                needNotify = false;
                                PageLayout parent = resource.getRepresentation(PageLayout.PAGE_LAYOUT);
                                parent.setResolvedDocumentName(resource.getName());
                                // Resolves the whole ancestor chain recursively with the same
                                // force flag; the parent is published only once resolved.
                                parent.resolveParentRef(force);
                                mParent = parent;
                            }
                            catch (ResourceLoaderException e)
                            {
                                // On a load failure the error goes to the global handler, and
                                // mParent keeps its previous value.
                                ResourceLoaderException.globalHandler(e, false);
                            }
                        }
                    }
                }
            }

            // When no load happened here, the loader is told about every known document in the
            // chain instead.
            if(needNotify && loaderContext != null && loaderContext.getResourceLoader() instanceof ResourceUseNotificationReciever){
                ResourceUseNotificationReciever resourceLoader =(ResourceUseNotificationReciever) loaderContext.getResourceLoader();
                notifyResourceUsed(resourceLoader);
            }
        }
    }

    private boolean isParentBaseChanged()
    {
        // Null stored and null current count as unchanged. A base that appears, disappears or
        // differs counts as changed.
        FolderName currentBase = BaseContext.checkBase(null);
        if(mParentBase == null)
        {
            return currentBase == null ? false : true;
        }
        if(currentBase != null)
        {
            return !mParentBase.equals(currentBase);
        }
        return true;
    }

    private void notifyResourceUsed(ResourceUseNotificationReciever resourceLoader)
    {
        // If the loader needs no notifications, the walk stops here and ancestors are not
        // reported.
        if(resourceLoader.needsNotifications())
        {
            if(mResolvedDocumentName != null)
            {
                resourceLoader.resourceUsed(mResolvedDocumentName);
            }
            if(mParent != null)
            {
                mParent.notifyResourceUsed(resourceLoader);
            }
        }
    }

    public void setResolvedDocumentName(DocumentName resolvedDocumentName)
    {
        mResolvedDocumentName = resolvedDocumentName;
    }

    /**
     * Returns the default body region of this instance, created on first access.
     * @return
     *      the default body region.
     */
    public Region getDefaultBodyRegion()
    {
        // Created once per instance, so repeated calls return the same region.
        if(mDefaultBodyRegion == null)
        {
            mDefaultBodyRegion = Region.createDefaultBodyRegion();
        }
        return mDefaultBodyRegion;
    }


    /**
     * Local interface to get local property. It is used to get the property looking through the inheritance until
     * the first property occurs.
     */
    private interface PropertyGetter<T>
    {
        /**
         * Returns the local property of the PageLayout instance. The value {@code null} is used to identify
         * a non-local value.
         *
         * @return the local property or {@code null} if the object has no local property
         */
        T getLocalProperty(PageLayout layout);
    }

    /**
     * Builds instances of class {@link PageLayout}
     */
    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<PageLayout>
    {

        private PageLayouts mPageLayouts;

        @Override
        protected PageLayout createInstance()
        {
            return new PageLayout();
        }


        /**
         * Sets the serialization context; a {@link PageLayouts} context becomes the owner of the built instance.
         * @return
         *      this Builder for further chained calls.
         */
        public Builder setContext(Object context)
        {
            // Only a PageLayouts context is taken; any other context is ignored.
            if (context instanceof PageLayouts) {
                mPageLayouts = (PageLayouts) context;
                getBuiltInstance().setPageLayoutsOwner(mPageLayouts);
            }
            return this;
        }



        /**
         * Sets the local page size property
         */
        public Builder setLocalPageSize(PageSize value)
        {
            getBuiltInstance().mPageSize = value;
            return this;
        }

        /**
         * Sets the local landscape property
         */
        public Builder setLocalLandscape(Boolean value)
        {
            // Null is stored as false, so a built instance always has a local landscape value and
            // never inherits one from its parent.
            getBuiltInstance().mLandscape = value == null ? false : value;
            return this;
        }

        /**
         * Sets the local paperSource property
         */
        public Builder setLocalPaperSource(String value)
        {
            getBuiltInstance().mPaperSource = value;
            return this;
        }

        /**
         * Sets the local outputTray property
         */
        public Builder setLocalOutputTray(String value)
        {
            getBuiltInstance().mOutputTray = value;
            return this;
        }

        /**
         * Add another key to the list of renderer metadata keys.
         */
        public Builder addLocalRendererMetadataKey(Key key)
        {
            getBuiltInstance().mRendererMetadataKeys.add(key);
            return this;
        }


        /**
         * Set the given list of keys as list of renderer metadata keys.
         */
        public Builder setLocalRendererMetadataKey(List<Key> keys)
        {
            // The list is kept by reference, so later addLocalRendererMetadataKey calls modify the
            // caller's list. Passing null lets getRendererMetadataKeys fall back to the parent.
            getBuiltInstance().mRendererMetadataKeys = keys;
            return this;
        }

        public Builder setParentRef(String value)
                throws SerializationException
        {
            getBuiltInstance().mParentRef = value;
            return this;
        }

        public Builder addLocalRegion(Region region)
        {
            getBuiltInstance().mRegions.add(region);
            return this;
        }

        public Builder addRegionRef(String regionRef)
        {
            // Entries are region names, matched against Region.getName in getMergedRegions.
            getBuiltInstance().mRegionOrder.add(regionRef);
            return this;
        }

        public Builder setPageLayoutsOwner(PageLayouts pageLayoutsOwner) throws SerializationException
        {
            getBuiltInstance().mPageLayoutsOwner = pageLayoutsOwner;
            return this;
        }
    }

    /**
     * Reference to the 'parent' {@link PageLayouts} that contains this instance.
     */
    public PageLayouts getPageLayoutsOwner()
    {
        return mPageLayoutsOwner;
    }

    protected void setPageLayoutsOwner(PageLayouts pageLayoutsOwner)
    {
        mPageLayoutsOwner = pageLayoutsOwner;
    }

    /**
     * Factory method to create an A4 portrait page layout without regions.
     */
    protected static PageLayout createDefaulBodyPageLayout()
    {
        // The region list is empty, so getRegions() falls back to the default body region.
        PageLayout pageLayout = new PageLayout(null, PageSize.A4, false, null, null, Collections.EMPTY_LIST);
        return pageLayout;
    }

    /**
     * Creates a page layout for an attachment using the page dimensions of the attachment and a default body region.
     */
    public static PageLayout createAttachmentPageLayout(ImageMetadata pageDimensions) throws SerializationException
    {
        // The page size takes the attachment's own width and height.
        PageSize pageSize = PageSize.newPageSize("attachmentOriginalPageSize", pageDimensions.getWidth(),
                pageDimensions.getHeight());
        Region r = Region.createAttachmentDefaultBodyRegion();
        return new PageLayout(null, pageSize, false, null, null, Collections
                .singletonList(r));
    }

    /**
     * Finds the document name for script ids in this order: this layout's own name, then its
     * owner's, then for each ancestor its own name or its owner's. Returns null if none is known.
     */
    public DocumentName generateScriptIDDocumentName()
    {
        PageLayout pageLayout = this;
        DocumentName resolvedDocumentName = pageLayout.getResolvedDocumentName();
        if (resolvedDocumentName == null)
        {
            PageLayouts pageLayoutsOwner = pageLayout.getPageLayoutsOwner();
            if (pageLayoutsOwner != null)
            {
                resolvedDocumentName = pageLayoutsOwner.getResolvedDocumentName();
            }
        }
        if (resolvedDocumentName == null)
        {
            // fall back to the first document name found in the parent chain
            PageLayout parent = pageLayout.getParent();
            while (parent != null)
            {
                resolvedDocumentName = parent.getResolvedDocumentName();
                if (resolvedDocumentName == null)
                {
                    PageLayouts pageLayoutsOwner = parent.getPageLayoutsOwner();
                    if (pageLayoutsOwner != null)
                    {
                        resolvedDocumentName = pageLayoutsOwner.getResolvedDocumentName();
                    }
                }
                if (resolvedDocumentName != null)
                {
                    return resolvedDocumentName;
                }
                parent = parent.getParent();
            }
        }
        return resolvedDocumentName;
    }

    /**
     * Generate a script string id corresponding to this page layout and an element.
     *
     * @param key the renderer metadata {@link Key}
     * @return generated script id
     */
    public String generateScriptID_RendererMetadata(Key key, Element element)
    {
        DocumentName documentName = generateScriptIDDocumentName();
        return _generateScriptID_RendererMetadata(documentName, key, element);
    }

    /**
     * Uses the given document name instead of looking it up. A null name gives an id built from
     * the element alone.
     */
    public String generateScriptID_RendererMetadata(DocumentName documentName, Key key, Element element)
    {
        return _generateScriptID_RendererMetadata(documentName, key, element);
    }

    private String _generateScriptID_RendererMetadata(DocumentName documentName, Key key, Element element)
    {
        String name = key.getName();
        String scriptPageLayoutName = ScriptIdGenerator.normalizeName(name);
        String prefix = PAGE_LAYOUT_SCRIPT_ID_PREFIX + scriptPageLayoutName + '@';
        String result;
        // Without a document name, the id is generated from the element alone.
        if (documentName != null)
        {
            result = AbstractElement.generateScriptID(
                    documentName,
                    element,
                    prefix,
                    (String) null,
                    ScriptIdPostfix.RENDERER_METADATA);

        }
        else
        {
            result = AbstractElement.generateScriptID(element, prefix, null, ScriptIdPostfix.RENDERER_METADATA);
        }
        return result;
    }

    @Override
    public PageLayout resolve(final Map<String, AbstractConstant> constants) throws SerializationException
    {
        // Constants are not applied to page layouts, so the same instance is returned.
        return this;
    }
}
