/*
 * Formats a single page of a section. The constructor resolves the page layout. initViewProperties
 * sizes the page view and attaches page numbers, paper settings and renderer metadata. The visit
 * methods route each container to a cached region formatter, or break to a new page when the
 * region only exists in the next page's layout. finishPage closes the page: it produces repeated
 * and optional containers once per page-number scope, adjusts responsive heights and can overlay a
 * page-layout image. Static helpers evaluate renderer-metadata keys and record the ones that
 * depend on page numbers or counts so they can be recalculated later. RegionDimensionsProvider
 * turns region anchors into positions and sizes.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.PlatformProvider;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.script.DataNode;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AbstractSection;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.ResolvedUriProviderContext;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;
import de.dorrevia.mtext.tonic.dom.oms.Key;
import de.dorrevia.mtext.tonic.dom.oms.KeyScope;
import de.dorrevia.mtext.tonic.dom.oms.OutputPaging;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.oms.RendererMetadataKeysContainer;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionProduceOnLastPage;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.DelegatingDOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfigurationFacade;
import de.dorrevia.mtext.tonic.format.container.ContainersRegister;
import de.dorrevia.mtext.tonic.format.exception.SizeException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.helper.FormattingDetails;
import de.dorrevia.mtext.tonic.format.helper.InstancePathOperator;
import de.dorrevia.mtext.tonic.format.helper.PageHasContentPropertyValidator;
import de.dorrevia.mtext.tonic.format.helper.PageLayoutProvider;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.pli.Guideline;
import de.dorrevia.mtext.tonic.pli.PageLayoutImage;
import de.dorrevia.mtext.tonic.pli.PageLayoutImageConfiguration;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.responsive.resolve.ResponsiveRegionInfo;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.propgroup.ImageProperties;
import de.dorrevia.mtext.tonic.view.propgroup.MetadataProperties;
import de.dorrevia.mtext.tonic.view.propgroup.OutputControlProperties;
import de.dorrevia.mtext.tonic.view.propgroup.PageNumbers;
import de.dorrevia.mtext.tonic.view.propgroup.StructureTreeProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;
import de.dorrevia.mtext.tonic.view.proptypes.RendererMetadata;
import de.dorrevia.mtext.tonic.view.proptypes.RendererMetadataKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Partial formatter for one page view of a section of type S. Subclasses only decide where the
 * element's page layouts come from. Region formatters created on this page are cached here, so a
 * region that is entered again continues its existing view instead of appending a new one.
 */
public abstract class PartialFormatterPage<S extends AbstractSection> extends AbstractPartialFormatter<PartialFormatterRoot,PageView>
{
    /**
     * Value returned by getName for every page formatter.
     */
    static final String NAME = "PFPage";

    /**
     * Page formatter for a plain Section, whose page layouts are read from the section's own
     * style.
     */
    public static class PartialFormatterSectionPage
    extends PartialFormatterPage<Section>
    {
        public PartialFormatterSectionPage(TonicFormatter formatter,
                                                  PartialFormatterRoot parent,
                                                  Section section,
                                                  PageView page,
                                                  Map userData,
                                                  PageLayoutProvider pageLayoutProvider)
        {
            super(formatter,parent,section,page,userData,pageLayoutProvider);
        }


        /**
         * Called from the super constructor chain through resolveCurrentPageLayout, so it relies
         * only on mSection, which is assigned before that call.
         */
        @Override
        protected PageLayouts getElementPageLayouts()
        {
            return getElement().getStyle().getPageLayouts();
        }
    }

    /**
     * Section being paged; returned by getElement and used as the source of output settings and
     * language.
     */
    private final S mSection;
    /**
     * Shared provider that chooses the page type, page layout and responsive layout, and keeps
     * track of the expected page side across pages.
     */
    private final PageLayoutProvider mLayoutProvider;
    /**
     * Region formatters created on this page, keyed by the Region object, so re-entering a region
     * reuses its view through continueInRegion.
     */
    private final Map<Region,PartialFormatterRegion> mRegionFormatters;
    /**
     * Responsive region formatters keyed by region name rather than by Region object, because
     * responsive regions come from ResponsiveRegionInfo.
     */
    private final Map<String,PartialFormatterResponsiveRegion> mResponsiveRegionFormatters;

    /**
     * Adjusts property values for the page view before the inherited validation runs; see
     * validateProperty.
     */
    private PageHasContentPropertyValidator mPageHasContentValidator;
    /**
     * When set, removeEmptyBoxIfNeeded keeps this page even if it has no content.
     */
    private boolean mKeepEmptyPage;

    /**
     * Instance path captured at construction. Static containers and wrapped delayed actions are
     * run against this path, not against whatever path is current when they execute.
     */
    private PartInstancePath.Backup mCurrentInstancePathBackup;

    /**
     * Part instance current at initViewProperties. It is the fallback data source for
     * renderer-metadata keys that do not belong to an output-settings instance.
     */
    private AbstractPartInstance mRendererMetadataInstance;
    /**
     * Optional instance supplied by setOutputSettingsInstance. It is preferred when its output
     * settings match the keys being resolved.
     */
    private OutputSettingsInstance mOutputSettingsInstance;

    /**
     * Layout chosen by resolveCurrentPageLayout. Renderer-metadata keys and the page-layout image
     * read it, independent of later changes to the section details.
     */
    private PageLayout mPageLayout;
    /**
     * Page-number scopes whose static containers were already produced, so each scope is handled
     * at most once per page.
     */
    private EnumSet<PageNumberScope> mClosedScopes = EnumSet.noneOf(PageNumberScope.class);
    /**
     * Keys whose values used the page number or page count. The list is filled during key
     * resolution and cleared at the start of each applyRendererMetadataProperties.
     */
    private List<MetadataKeyRecalc> mRendererMetadataKeysForRecalc = new ArrayList<>();
    /**
     * Border registry size when the page started. finishPage passes it to bordersFormatting when
     * it is positive.
     */
    private final int mPrevPageBorders;


    /**
     * Order matters here. mSection and mLayoutProvider must be set before
     * resolveCurrentPageLayout, because it calls getElementPageLayouts and the provider. The
     * instance-path backup is taken at construction, so it reflects the path where the page began.
     */
    public PartialFormatterPage(TonicFormatter formatter,
                                PartialFormatterRoot parent,
                                S section,
                                PageView page,
                                Map userData,
                                PageLayoutProvider pageLayoutProvider)
    {
        super(formatter,parent,page,userData);

        mSection = section;
        mRegionFormatters = new HashMap<>();
        mResponsiveRegionFormatters = new HashMap<>();
        mLayoutProvider = pageLayoutProvider;

        resolveCurrentPageLayout();
        // Advances the provider's expected side once for this page. visitContainerStart only peeks
        // at the next page's layout and does not move it.
        mLayoutProvider.moveExpectedSide(true);
        mPageHasContentValidator = new PageHasContentPropertyValidator(getView());
        mCurrentInstancePathBackup = InstancePathOperator.getPartInstancePathBackup();

        // Registers this page as the target of the optional-containers manager until another page
        // replaces it.
        getOptionalContainersManager().setActivePartialFormatterPage(this);
        mPrevPageBorders = formatter.getBorderRegistrySize();
    }


    /**
     * Lets the caller provide the output-settings instance whose data container should evaluate
     * this page's renderer-metadata keys.
     */
    public void setOutputSettingsInstance(OutputSettingsInstance outputSettingsInstance)
    {
        mOutputSettingsInstance = outputSettingsInstance;
    }


    /**
     * The page-content validator sees the raw value first, and the inherited validation then
     * receives its possibly changed result.
     */
    @Override
    <T,X extends PropertyGroup> T validateProperty(ContentElement element,
                                                   Property<T,X> property,
                                                   T value)
    {
        value = mPageHasContentValidator.validateProperty(element,property,value);
        return super.validateProperty(element,property,value);
    }


    /**
     * Logged as the start event of a page. finishPage logs the matching end event.
     */
    void pageFormatEventStart()
    {
        getFormatter().logEvent("Page","begin");
    }


    /**
     * Returns the live list, not a copy. It is refilled by each applyRendererMetadataProperties
     * call and by key resolution through getResolvedRendererMetadataKeys.
     */
    public List<MetadataKeyRecalc> getRendererMetadataKeysForRecalc()
    {
        return mRendererMetadataKeysForRecalc;
    }


    /**
     * Sets the page's geometry, layout, type, page numbers, paper and tray names and language from
     * the current section details. It also fixes the part instance used for renderer metadata.
     */
    @Override
    protected void initViewProperties()
    {
        super.initViewProperties();
        FormattingDetails sectionDetails = getSectionDetails();
        if(sectionDetails.isSectionPageNumberContinues())
        {
            ViewPropertiesHandler.setSectionPageNumberContinues(getView(),true);
        }

        PageView pageView = getView();
        PageLayout pageLayout = getSectionDetails().getCurrentPageLayout();
        PageSize pageSize = pageLayout.getPageSize();

        // Calculate position and apply on pageView
        pageView.setPosition(PartialFormatterFactory.createInitialPoint());

        // Calculate size and apply on pageView
        int width = pageSize.getWidth().getMpt();
        int height = pageSize.getHeight().getMpt();
        // Landscape swaps the two sides. For example, a 200000 by 300000 mpt page size becomes a
        // 300000 by 200000 mpt page view.
        if(pageLayout.getLandscape())
        {
            int tmp = width;
            width = height;
            height = tmp;
        }

        // In responsive page format the page takes the responsive content width
        // (or a maximal width when only freezing the DOM) and a maximal height.
        if(getFormatter().isResponsivePageFormat())
        {
            // When only the DOM is frozen, the width is also set to the maximal value instead of
            // the responsive content width.
            width = getFormatter().isFreezingDomOnly() ? 2146293096 :
                 (int)getFormatter().getResponsiveContentSizeProvider().provideContentWidthMpt();
            height = 2146293096;
            ResponsiveLayout resolvedResponsiveLayout = mLayoutProvider.getResolvedResponsiveLayout();
            pageView.setProperty(FormatterStyleProperties.RESPONSIVE_PAGE_LAYOUT, resolvedResponsiveLayout);
        }

        pageView.setSize(Point.valueOf(width, height));
        pageView.setProperty(FormatterStyleProperties.PAGE_LAYOUT, pageLayout);
        PageType pageType = sectionDetails.getCurrentPageType();
        pageView.setProperty(FormatterStyleProperties.PAGE_TYPE,pageType);

        // The same PageNumbers object is registered with the document view and stored on the page.
        // removeView uses the stored property to unregister it from the document again.
        PageNumbers pageNumbers = sectionDetails.createNextPageNumbers();

        DocumentView documentView = (DocumentView)pageView.getParent();
        documentView.addPageNumbers(pageNumbers);
        pageView.setProperty(FormatterStyleProperties.PAGE_NUMBERS,pageNumbers);

        // Page sizes without a name are reported as "custom".
        pageView.setProperty(OutputControlProperties.PAPER_SIZE_NAME,pageSize.getName() == null ? "custom" : pageSize.getName());
        String paperSource = pageLayout.getPaperSource();
        if(paperSource != null && !paperSource.isEmpty())
        {
            pageView.setProperty(OutputControlProperties.PAPER_SOURCE,paperSource);
        }
        String outputTray = pageLayout.getOutputTray();
        if(outputTray != null && !outputTray.isEmpty())
        {
            pageView.setProperty(OutputControlProperties.OUTPUT_TRAY,outputTray);
        }
        FormatterConfigurationFacade config = getFormatter().getConfiguration();
        // The language property is only set when accessibility is enabled and the section declares
        // a language. Its value is taken from the current LanguageContext, not from the section
        // object.
        if(config != null && config.isAccessibilityEnabled() && mSection.getLanguage() != null)
        {
            pageView.setProperty(StructureTreeProperties.LANGUAGE,LanguageContext.get());
        }
        // Captured here so that later renderer-metadata evaluation uses the instance that was
        // current when the page started.
        mRendererMetadataInstance = getCurrentInstance();

        // With reformatting enabled, renderer metadata is not resolved here but left to a separate
        // call of the public applyRendererMetadataProperties.
        if(!getFormatter().isReformatEnabled())
        {
            applyRendererMetadataProperties();
        }
    }


    /**
     * Collects keys in three scopes. For each scope, the first key found for a name wins, so
     * earlier sources take precedence. PAGE keys come first from the page-layout chain, then from
     * the section's output settings, then from ancestors. DOCUMENT keys are only collected on the
     * first page of a section. PAGE and DOCUMENT keys are stored on the page view, and JOB keys on
     * its parent view.
     */
    public void applyRendererMetadataProperties()
    {
        // Resolution below appends to this list again, so it is cleared first to avoid stale or
        // duplicated recalculation entries.
        mRendererMetadataKeysForRecalc.clear();

        PageView pageView = getView();
        Map<String,RendererMetadataKey> documentKeys = new HashMap<>();
        // Document-scoped keys are only collected when the page carries a first-section-page id.
        if(pageView.getProperty(FormatterStyleProperties.FIRST_SECTION_PAGE_ID) != null)
        {
            if(mSection.getOutputSettings() != null && mSection.getOutputSettings().getRendererMetadataKeys() != null)
            {
                List<RendererMetadataKey> keys = getResolvedRendererMetadataKeys(mSection.getOutputSettings(), KeyScope.DOCUMENT);
                for(RendererMetadataKey key : keys)
                {
                    if(!documentKeys.containsKey(key.getKey()))
                    {
                        documentKeys.put(key.getKey(),key);
                    }
                }
            }
            // The walk starts at the section's parent, so the section's own output settings,
            // already read above, take precedence over ancestor settings.
            addDefaultRendererMetadataKeys(mSection.getParent(),documentKeys,KeyScope.DOCUMENT);
        }

        Map<String,RendererMetadataKey> pageKeys = new HashMap<>();
        Map<String,RendererMetadataKey> jobKeys = new HashMap<>();

        // check page-layout and all parent page-layouts for renderer-metadata keys
        appendPageLayoutRendererMetadataKeys(mPageLayout,pageKeys);

        // Page-layout keys were added first, so a section key whose name matches a page-layout key
        // is ignored.
        if(mSection.getOutputSettings() != null && mSection.getOutputSettings().getRendererMetadataKeys() != null)
        {
            List<RendererMetadataKey> keys = getResolvedRendererMetadataKeys(mSection.getOutputSettings(), KeyScope.PAGE);
            for(RendererMetadataKey key : keys)
            {
                if(!pageKeys.containsKey(key.getKey()))
                {
                    pageKeys.put(key.getKey(),key);
                }
            }
            keys = getResolvedRendererMetadataKeys(mSection.getOutputSettings(),KeyScope.JOB);
            for(RendererMetadataKey key : keys)
            {
                if(!jobKeys.containsKey(key.getKey()))
                {
                    jobKeys.put(key.getKey(),key);
                }
            }
        }

        addDefaultRendererMetadataKeys(mSection.getParent(), pageKeys, KeyScope.PAGE);
        addDefaultRendererMetadataKeys(mSection.getParent(), jobKeys, KeyScope.JOB);

        // PAGE and DOCUMENT keys are combined into one metadata object on the page. No property is
        // set when both maps are empty.
        List<RendererMetadataKey> keys = new ArrayList<>();
        keys.addAll(pageKeys.values());
        keys.addAll(documentKeys.values());

        if(!keys.isEmpty())
        {
            pageView.setProperty(MetadataProperties.RENDERER_METADATA, new RendererMetadata(keys));
        }

        // JOB-scoped keys go to the page's parent view, not to the page itself.
        if(!jobKeys.isEmpty()) {
            keys = new ArrayList<>();
            keys.addAll(jobKeys.values());
            pageView.getParent().setProperty(MetadataProperties.RENDERER_METADATA, new RendererMetadata(keys));
        }
    }


    /**
     * Adds one key per URI recorded in the ResolvedUriProviderContext. The type comes from the
     * first element that uses the URI, and the value is the URI followed by the number of using
     * elements, e.g. "img.png{3}" for three elements. The context is cleaned afterwards, so each
     * URI is reported only once. Nothing happens when no such context is registered.
     */
    public static void generateResourcesUsageStatistics(PageView view)
    {
        RendererMetadata rendererMetadata = view.getProperty(MetadataProperties.RENDERER_METADATA);
        // Existing renderer metadata on the view is kept, and the new usage keys are appended to
        // its key list.
        List<RendererMetadataKey> keys = rendererMetadata != null ? rendererMetadata.getRendererMetadataKeys() : new ArrayList<RendererMetadataKey>();
        ResolvedUriProviderContext uriContext = ContextRegistry.getInstance().get(ResolvedUriProviderContext.class);
        if(uriContext != null)
        {
            uriContext.getResolvedUris().entrySet().forEach(e ->
                {
                    Set<Element> elements = e.getValue();
                    // URIs without any using element add no key.
                    if (elements.size() > 0)
                    {
                        // Only the first element in the set decides the type. A set mixing element
                        // kinds is reported under the type of whichever element the iteration
                        // yields first.
                        String type = determineResType(elements.stream().findFirst().get());
                        String val = e.getKey() + "{" + elements.size() + "}";
                        keys.add(new RendererMetadataKey(type, val));
                    }
                });
            uriContext.clean();
            if(keys.size() > 0)
            {
                view.setProperty(MetadataProperties.RENDERER_METADATA, new RendererMetadata(keys));
            }
        }
    }


    /**
     * Maps an element to its resource-type label. Part references and parts share one label. Any
     * other element type gets the empty string.
     */
    private static String determineResType(Element element)
    {
        String res = "";
        if(element instanceof PartRef || element instanceof Part)
        {
            res = "MT-MODELREF";
        }
        else if(element instanceof AbstractImage)
        {
            res = "MT-IMAGEREF";
        }
        else if(element instanceof AttachmentSection)
        {
            res = "MT-ATTACHMENTREF";
        }
        return res;
    }


    /**
     * Walks from the given layout up through its parents. Keys of a nearer layout are added first
     * and therefore win over same-named keys of a parent layout. A null layout ends the recursion.
     */
    private void appendPageLayoutRendererMetadataKeys(PageLayout pageLayout, Map<String, RendererMetadataKey> pageKeys)
    {
        if(pageLayout != null) {
            if (pageLayout.getRendererMetadataKeys() != null) {
                List<RendererMetadataKey> keys = getResolvedRendererMetadataKeys(pageLayout, KeyScope.PAGE);
                for (RendererMetadataKey key : keys) {
                    if (!pageKeys.containsKey(key.getKey())) {
                        pageKeys.put(key.getKey(), key);
                    }
                }
            }
            // check parent page-layouts for renderer-metadata keys ...
            appendPageLayoutRendererMetadataKeys(pageLayout.getParent(), pageKeys);
        }
    }


    /**
     * Walks up the element tree. Each OutputSettingsHolder contributes keys of the requested
     * scope, and names already present are not replaced, so the nearest holder wins. The recursion
     * stops at an element without a parent.
     */
    private void addDefaultRendererMetadataKeys(Element parent, Map<String, RendererMetadataKey> resultKeys, KeyScope scope)
    {
        if(parent instanceof OutputSettingsHolder)
        {
            OutputSettings outputSettings = ((OutputSettingsHolder)parent).getOutputSettings();
            if(outputSettings != null && outputSettings.getRendererMetadataKeys() != null)
            {
                List<RendererMetadataKey> keys = getResolvedRendererMetadataKeys(outputSettings,scope);
                for(RendererMetadataKey key : keys)
                {
                    if(!resultKeys.containsKey(key.getKey()))
                    {
                        resultKeys.put(key.getKey(),key);
                    }
                }
            }
        }
        if(parent != null && parent.getParent() != null)
        {
            addDefaultRendererMetadataKeys(parent.getParent(),resultKeys,scope);
        }
    }

    /**
     * Chooses the data context for a key container. For OutputSettings it prefers the instance
     * given to setOutputSettingsInstance when that instance belongs to the same settings;
     * otherwise it asks the parent formatter for one. If no output-settings instance is found,
     * including for page layouts, the part instance captured in initViewProperties is used.
     */
    private List<RendererMetadataKey> getResolvedRendererMetadataKeys(RendererMetadataKeysContainer keysContainer, KeyScope scope)
    {
        OutputSettingsInstance outputSettingsInstance = null;
        if(keysContainer instanceof OutputSettings)
        {
            OutputSettings outputSettings = (OutputSettings)keysContainer;
            if(mOutputSettingsInstance != null && mOutputSettingsInstance.getOutputSettings() == outputSettings)
            {
                outputSettingsInstance = mOutputSettingsInstance;
            }
            else
            {
                outputSettingsInstance = getParentFormatter().getOutputSettingsInstance(outputSettings);
            }
        }

        // Data container and instance element always come from the same source. When neither
        // source exists, both are null and the static overload returns an empty list.
        DataContainer container = outputSettingsInstance != null ? outputSettingsInstance.getDataContainer() :
                                  mRendererMetadataInstance != null ? mRendererMetadataInstance.getDataContainer() : null;
        Element instanceElement = outputSettingsInstance != null ? outputSettingsInstance.getOutputSettings().getParent() :
                                  mRendererMetadataInstance != null ? mRendererMetadataInstance.getPart() : null;
        PageView view = getView();

        // Passes this page's recalc list, so the static overload installs the usage-tracking
        // page-number and page-count contexts.
        return getResolvedRendererMetadataKeys(keysContainer, scope, container, instanceElement, view, mRendererMetadataKeysForRecalc);
    }


    /**
     * Evaluates the keys of the given scope. It returns an empty list unless it runs on the JVM,
     * both container and instance element are present and the container has at least one key. A
     * non-null recalcKeys makes the page-number and page-count contexts record whether scripts
     * read them; each key that did is added to recalcKeys as a MetadataKeyRecalc.
     */
    public static List<RendererMetadataKey> getResolvedRendererMetadataKeys(RendererMetadataKeysContainer keysContainer,
                                                                            KeyScope scope,
                                                                            DataContainer container,
                                                                            Element instanceElement,
                                                                            PageView view,
                                                                            List<MetadataKeyRecalc> recalcKeys)
    {
        List<Key> rendererMetadataKeys = keysContainer.getRendererMetadataKeys();
        List<RendererMetadataKey> result = new ArrayList<>();
        if(PlatformProvider.isOnJVM() && container != null && instanceElement != null && rendererMetadataKeys != null && !rendererMetadataKeys.isEmpty())
        {
            ExpressionContext context = container.getExpressionContext(instanceElement);
            // The two contexts pushed here are popped in the outer finally, so the registry is
            // restored even when a key script throws.
            ContextRegistry.getInstance().push(SystemScriptable.ISystemScriptablePageNumberContext.class,
                                                          recalcKeys != null ?
                                                          new SystemScriptablePageNumberAccessContext(view) :
                                                          new SystemScriptablePageNumberContext(view) );
            ContextRegistry.getInstance().push(SystemScriptable.ISystemScriptablePageCountContext.class,
                                               recalcKeys != null ?
                                               new SystemScriptablePageCountAccessContext(view) :
                                               new SystemScriptablePageCountContext(view) );
            try
            {
                // Registers the system scriptable of the document's root part instance in the
                // expression context before any key is evaluated.
                SystemScriptable.addSystemScriptable(context, instanceElement.getRoot().getRootPartInstance());

                // The page-layout document name is computed once per call and reused for the
                // script id of every key.
                DocumentName pageLayoutDocumentName = null;
                if(keysContainer instanceof PageLayout)
                {
                    PageLayout pageLayout = (PageLayout)keysContainer;
                    pageLayoutDocumentName = pageLayout.generateScriptIDDocumentName();
                }
                for(Key key : rendererMetadataKeys)
                {
                    if(key.getScope().equals(scope))
                    {
                        String name = key.getName();
                        // Keys with a null or empty name are skipped silently.
                        if(name != null && !name.isEmpty())
                        {
                            String scriptID;
                            // Each key gets a script id before evaluation. OutputSettings and
                            // PageLayout generate their own ids, and any other container gets an
                            // id for the instance element with the renderer-metadata postfix.
                            if(keysContainer instanceof OutputSettings)
                            {
                                scriptID = ((OutputSettings)keysContainer).generateScriptID(null,name,null, ScriptIdPostfix.RENDERER_METADATA);
                            }
                            else if(keysContainer instanceof PageLayout)
                            {
                                PageLayout pageLayout = (PageLayout)keysContainer;
                                scriptID = pageLayout.generateScriptID_RendererMetadata(pageLayoutDocumentName, key, instanceElement);
                            }
                            else
                            {
                                scriptID = AbstractElement.generateScriptID(instanceElement, null, null, ScriptIdPostfix.RENDERER_METADATA);
                            }
                            context.setScriptID(scriptID);

                            // Remember the created key(s) for a later recalculation if page numbers or counts were used
                            List<RendererMetadataKey> newKeys = null;
                            // The finally block reads the usage flags and resets them even if
                            // instantiation throws. Because of the reset, each key is judged only
                            // by its own page-number or page-count access.
                            try
                            {
                                newKeys = instantiateRenderMetadataKey(key, context);
                                result.addAll(newKeys);
                            }
                            finally
                            {
                                SystemScriptable.ISystemScriptablePageNumberContext pageNumberCtx = ContextRegistry.getInstance().get(SystemScriptable.ISystemScriptablePageNumberContext.class);
                                SystemScriptable.ISystemScriptablePageCountContext pageCountCtx = ContextRegistry.getInstance().get(SystemScriptable.ISystemScriptablePageCountContext.class);
                                boolean shouldBeRecalculated = false;
                                if(pageNumberCtx instanceof SystemScriptablePageNumberAccessContext)
                                {
                                    shouldBeRecalculated |= ((SystemScriptablePageNumberAccessContext)pageNumberCtx).isUsed();
                                    ((SystemScriptablePageNumberAccessContext)pageNumberCtx).reset();
                                }
                                if(pageCountCtx instanceof SystemScriptablePageCountAccessContext)
                                {
                                    shouldBeRecalculated |= ((SystemScriptablePageCountAccessContext)pageCountCtx).isUsed();
                                    ((SystemScriptablePageCountAccessContext)pageCountCtx).reset();
                                }
                                // newKeys stays null when instantiation threw, so no recalculation
                                // entry is added for a failed key.
                                if(shouldBeRecalculated && recalcKeys != null && newKeys != null) {
                                    newKeys.forEach(newKey -> {
                                        MetadataKeyRecalc recalcKey = new MetadataKeyRecalc(keysContainer, newKey, container, instanceElement, view);
                                        recalcKeys.add(recalcKey);
                                    });
                                }
                            }
                        }
                    }
                }
            }
            finally
            {
                // Pops mirror the two pushes at the start of the evaluation.
                ContextRegistry.getInstance().pop(SystemScriptable.ISystemScriptablePageNumberContext.class);
                ContextRegistry.getInstance().pop(SystemScriptable.ISystemScriptablePageCountContext.class);
            }
        }
        return result;
    }


    /**
     *
     * @param srcKey            The binding as defined in a <for-each> or in a <render-metadata-key>
     * @param expressionContext The evaluation context
     * @return  list of rendermetadata keys which can be computed from the given key srcKey in the given context
     */
    public static List<RendererMetadataKey> instantiateRenderMetadataKey(Key srcKey, ExpressionContext expressionContext)
    {
        List<RendererMetadataKey> result = new ArrayList<>();
        ForEach forEach = srcKey.getForEach();
        if(forEach != null && !forEach.getScript().isEmpty())
        {
            String forEachExpression = srcKey.getForEach().getScript();
            String aliasExpression = srcKey.getForEach().getAliasExpression();

            Object forEachResult = ExpressionUtil.execute(new Expression(forEachExpression, Object.class), expressionContext, null);
            if(forEachResult instanceof DataNode)
            {
                DataNode forEachNode = (DataNode)forEachResult;
                for(int i = 0; i < forEachNode._instanceCount(); i++)
                {
                    // The alias loses its first character, e.g. "$item" binds the loop node as
                    // "item".
                    DataNodeRef iNode = new DataNodeRef.Builder(null)
                            .setLoopNode(true)
                            .setName(aliasExpression.substring(1)) // omit $ or @
                            .setResolvedReference(forEachNode.getNode().getInstance(i))
                            .build();
                    ExpressionContext iExpressionContext = Target.prepareExpressionContext(expressionContext, iNode);

                    // now parse the key-name once more using iExpressionContext, since it was modified by the ForEach
                    String paramName = ExpressionUtil.executeStringExpresion(srcKey.getName(), iExpressionContext);
                    // Fill the key-expression using the ExpressionContext from the current iteration which is
                    // represented by iExpressionContext...
                    String paramExpression = ExpressionUtil.executeStringExpresion(srcKey.getExpression(), iExpressionContext);
                    boolean ignoreWhenEmpty = Boolean.TRUE.equals(srcKey.getIgnoreWhenEmpty());
                    if(!ignoreWhenEmpty || !Utils.isEmpty(paramExpression))
                    {
                        result.add(new RendererMetadataKey(paramName, paramExpression, srcKey.getScope()));
                    }
                }
                return result;
            }
        }
        else
        {
            // There is no ForEach, so everything is executed in one round
            String paramName = ExpressionUtil.executeStringExpresion(srcKey.getName(), expressionContext);
            String paramExpression = ExpressionUtil.executeStringExpresion(srcKey.getExpression(), expressionContext);
            boolean ignoreWhenEmpty = Boolean.TRUE.equals(srcKey.getIgnoreWhenEmpty());
            if (!ignoreWhenEmpty || !Utils.isEmpty(paramExpression))
            {
                result.add(new RendererMetadataKey(paramName, paramExpression, srcKey.getScope()));
            }
        }
        return result;
    }


    /**
     * Pages use the section break manager for their page and container breaks.
     */
    @Override
    protected BreakManager createBreakManager()
    {
        return new SectionBreakManager();
    }


    /**
     * In responsive mode with a resolved layout, the container goes to the named responsive
     * region, and containers whose region has no info are skipped. Otherwise the container goes to
     * its region in the current layout. If the region only exists in the next page's layout, the
     * page is broken and the container's start is queued to run again on the new page. If neither
     * layout has the region, an error naming the region, or "Body" when unnamed, is reported and
     * the container is skipped.
     */
    @Override
    public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData)
    throws DOMVisitorException
    {
     // check for responsive layout
     if(getFormatter().isResponsivePageFormat() && mLayoutProvider.getResolvedResponsiveLayout() != null)
     {
         String responsiveRegionName = getResponsiveRegionName(element);
         ResponsiveRegionInfo regionInfo = mLayoutProvider.getRegionInfoByName(responsiveRegionName);
         if(regionInfo != null)
         {
             pushRegionFormatter(regionInfo);
             return getFormatter().getDomVisitor().visitContainerStart(element,userData);
         }
         return DOMVisitorResult.SKIP_CHILDREN;
     }

        // The default region is allowed, so a container without a region reference falls back to
        // "Body".
        RegionWithIndex regionWithIndex = getRegion(getSectionDetails().getCurrentPageLayout(),element, null, true);
        if(regionWithIndex != null)
        {
            try
            {
                pushRegionFormatter(regionWithIndex, true);
            }
            catch (SizeException e)
            {
                // A region with a non-positive width or height is reported through the global
                // handler, and the container's content is skipped rather than formatted.
                SizeException.globalHandler(e);
                return DOMVisitorResult.SKIP_CHILDREN;
            }
            return getFormatter().getDomVisitor().visitContainerStart(element,userData);
        }
        else
        {
            PageLayouts elementPageLayouts = getElementPageLayouts();
            PageLayouts defaultPageLayouts = getFormatter().getDefaults().getPageLayouts();
            // do not move the expected side on a page-break match
            FormattingDetails sectionDetails = getSectionDetails();
            // The section page number plus one peeks at the type of the following page without
            // changing the current layout.
            PageType type = mLayoutProvider.getPageType(sectionDetails.getSectionPageNumber() + 1, elementPageLayouts);
            PageLayout pageLayout = mLayoutProvider.getPageLayout(type,elementPageLayouts,defaultPageLayouts,sectionDetails,getElement());
            regionWithIndex = getRegion(pageLayout,element, null, true);
            if(regionWithIndex != null)
            {
                Stack<DelayedAction> actions = new Stack<>();

                // The container's START visit is queued as a delayed action. breakContainer then
                // runs it once the next page exists.
                actions.push(new SimpleDelayedAction<>(element,userData, SimpleDelayedAction.VisitType.START));
                BreakContainerOptions options = new BreakContainerOptions();
                breakContainer(actions,options);
            }
            else
            {
                String provideRegionName = provideRegionName(element);
                DOMVisitorException.globalHandler(new DOMVisitorException(FormatterMessagesService.Instance.get().regionNotFound(provideRegionName == null ? "Body" : provideRegionName)));
                return DOMVisitorResult.SKIP_CHILDREN;
            }
        }
        return DOMVisitorResult.CONTINUE;
    }


    /**
     * Static containers are only visited here in responsive mode with a resolved layout and a
     * matching region info; in every other case their children are skipped.
     */
    @Override
    public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData)
    throws DOMVisitorException
    {
        if(getFormatter().isResponsivePageFormat())
        {
            // check for responsive layout
            if(mLayoutProvider.getResolvedResponsiveLayout() != null)
            {
                String responsiveRegionName = getResponsiveRegionName(element);
                ResponsiveRegionInfo regionInfo = mLayoutProvider.getRegionInfoByName(responsiveRegionName);
                if(regionInfo != null)
                {
                    pushRegionFormatter(regionInfo);
                    return getFormatter().getDomVisitor().visitStaticContainerStart(element,userData);
                }
            }
        }
        return DOMVisitorResult.SKIP_CHILDREN;
    }


    /**
     * Same rule as for static containers: only responsive mode with a matching region info visits
     * the content.
     */
    @Override
    public DOMVisitorResult visitOptionalContainerStart(OptionalContainer element, Map userData)
    throws DOMVisitorException
    {
        if(getFormatter().isResponsivePageFormat())
        {
            // check for responsive layout
            if(mLayoutProvider.getResolvedResponsiveLayout() != null)
            {
                String responsiveRegionName = getResponsiveRegionName(element);
                ResponsiveRegionInfo regionInfo = mLayoutProvider.getRegionInfoByName(responsiveRegionName);
                if(regionInfo != null)
                {
                    pushRegionFormatter(regionInfo);
                    return getFormatter().getDomVisitor().visitOptionalContainerStart(element,userData);
                }
            }
        }
        return DOMVisitorResult.SKIP_CHILDREN;
    }


    /**
     * While endnotes are pending, the section end is deferred and replayed through the endnote
     * action queue. Only when no endnote processing is needed does the section really end.
     */
    @Override
    public DOMVisitorResult visitSectionEnd(Section element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        if(getNotesManager().isEndnoteProcessingNeeded())
        {
            resolveEndnotes();
            return DOMVisitorResult.CONTINUE;
        }
        return sectionEnd(element);
    }


    @Override
    public DOMVisitorResult visitAttachmentSectionEnd(AttachmentSection element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return getParentFormatter().visitAttachmentSectionEnd(element,currentResult);
    }


    /**
     * Ends the last page of the section, then lets the root close the section. With unknown output
     * paging, each container that found no region is formatted now in an artificial region on this
     * last page.
     */
    DOMVisitorResult sectionEnd(AbstractSection section) throws DOMVisitorException
    {
        finishPage(true);
        getParentFormatter().finishSection(section);
        if(getFormatter().getOutputPaging() == OutputPaging.UNKNOWN)
        {
            // Produce containers without region
            // As this is the last page they are produced on
            // in the artificial region .
            for(ContainersRegister.RegisteredContainerInfo info : getParentFormatter().getContainersWithoutRegion())
            {
                insertContainer(info,createArtificialRegion());
            }
        }
        return DOMVisitorResult.CONTINUE;
    }


    /**
     * The section-end action is inserted at index 0, the bottom of the stack, beneath the endnote
     * actions. The endnote content is marked processed before the actions run.
     */
    private void resolveEndnotes() throws DOMVisitorException
    {
        Stack<DelayedAction> endnotesActions = getNotesManager().getEndnoteActions();
        // add section-end as first action ...
        endnotesActions.add(0,wrap(new SimpleDelayedAction(getElement(),null, SimpleDelayedAction.VisitType.END)));
        getNotesManager().setEndnoteContentProcessed(true);
        getFormatter().runDelayedActions(endnotesActions,null);
    }


    /**
     * Finishes the current page before delegating the break to the inherited implementation. When
     * reformatting is enabled, everything is already processed and formatting is outside a static
     * container, the visit is aborted instead of starting a new page.
     */
    @Override
    public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException
    {
        finishPage(false);

        // Remove the page language from the language context
        S section = getElement();
        // Pops the section's language from the language context when a page is broken.
        if(section.getLanguage() != null)
        {
            section.getLanguage().popLanguage();
        }

        ReformatManager reformatManager = getFormatter().getReformatManager();
        if(reformatManager.isEnabled() && reformatManager.isAllProcessed() && !reformatManager.isInStaticContainer())
        {
            return DOMVisitorResult.ABORT;
        }

        return super.breakContainer(actions, options);
    }


    /**
     * For an active page, this produces the section-scope static containers and settles responsive
     * region sizes. It can also draw the page-layout image. Regardless of activity, it then pops
     * this formatter, logs the page end, resets asterisk footnote numbering and reformats borders
     * registered since the page began. lastSectionPage is true from sectionEnd and false from
     * breakContainer.
     */
    void finishPage(boolean lastSectionPage) throws DOMVisitorException
    {
        PageView page = getView();
        TonicFormatter formatter = getFormatter();
        if(page.isActive())
        {
            boolean responsivePageFormat = formatter.isResponsivePageFormat();
            produceStaticContainers(responsivePageFormat, lastSectionPage, PageNumberScope.SECTION);

            // Responsive sizing runs only when reformatting is disabled. A resolved responsive
            // layout computes the remaining view sizes; otherwise region heights are trimmed.
            if(responsivePageFormat && !formatter.isReformatEnabled())
            {
                // check for responsive layout
                if(mLayoutProvider.getResolvedResponsiveLayout() != null)
                {
                    mLayoutProvider.computeViewsRemainingSizes(page,formatter);
                }
                else
                {
                    // Without a responsive layout the region heights are trimmed to their content,
                    // since the height of a region has no meaning in responsive page format.
                    trimHeightToContent(page);
                }
            }
            PageLayoutImageConfiguration pageLayoutImageConfig = formatter.getDrawPageLayout();
            // add the layout image as last content-element
            if(pageLayoutImageConfig != null)
            {
                ViewFactory viewFactory = getViewFactory();
                ImageBoxView box = viewFactory.appendImageBox(page,null);
                box.setSize(page.getSize());
                box.setPosition(Point.ZERO);
                ImageView imageView = viewFactory.appendImage(null,box);
                imageView.setSize(page.getSize());
                imageView.setPosition(Point.ZERO);
                ViewPropertiesHandler.setImageType(imageView,"urn:dorrevia:mtext:tonic:pli");
                List<de.dorrevia.mtext.tonic.pli.Region> regions = new ArrayList<>();
                RegionDimensionsProvider regionDimensions = createRegionDimensionsProvider();
                // Region rectangles are computed with the same dimensions provider used for real
                // regions. Any region with an invalid size therefore throws here as well.
                for(Region reg : mPageLayout.getRegions())
                {
                    Point pos = regionDimensions.evaluateRegionPosition(reg);
                    Point size = regionDimensions.evaluateRegionSize(reg);
                    regions.add(new de.dorrevia.mtext.tonic.pli.Region(reg.getName(),
                                                                     pos.getX(),pos.getY(),
                                                                     size.getX(),size.getY() ,
                                                                     reg.getContentRotation()));
                }
                GuidelineLoaderContext guidelineLoader = ContextRegistry.getInstance().get(GuidelineLoaderContext.class);
                PageType pageType = getSectionDetails().getCurrentPageType();
                PageLayouts pageLayouts = getElementPageLayouts();
                // The page type is replaced by DEFAULT when the element's layouts do not map the
                // current type to this page's layout, e.g. when the layout came from the defaults.
                if(pageLayouts == null || pageLayouts.getPageLayout(pageType) != mPageLayout)
                {
                    pageType = PageType.DEFAULT;
                }
                // Without a GuidelineLoaderContext the image is drawn without guidelines.
                List<Guideline> guideLines = guidelineLoader == null ?
                                             Collections.emptyList() : guidelineLoader.loadGuidelines(pageLayouts,mPageLayout,pageType);
                PageLayoutImage image = new PageLayoutImage(
                    page.getWidth(),page.getHeight(),pageLayoutImageConfig,regions,guideLines);

                imageView.setProperty(ImageProperties.INLINE_IMAGE_DATA_OBJ, image);
            }
        }

        popPartialFormatter();
        formatter.logEvent("Page","end");
        // Reset footnotes
        formatter.getNotesManager().getNotesNumbering().resetFootnotes(NumberingFormat.ASTERISKS);
        // Only a positive border count recorded at construction triggers border formatting.
        if(mPrevPageBorders > 0)
        {
            formatter.bordersFormatting(mPrevPageBorders);
        }
    }


    /**
     * Trims each region to its content. Regions whose bottom is at or below the boundary value
     * count as main content. Regions whose bottom lies beyond it are moved up to start at the
     * lowest main-content bottom. Example: main regions ending at 50000 and 80000 move such a
     * region to top 80000. If no region lies below the boundary, the tallest region's height is
     * used instead. The page is trimmed last, after the regions have moved.
     */
    private void trimHeightToContent(PageView page)
    {
        int mainContentBottom = -1;
        int mainContentHeight = -1;

        List<RegionView> regions = page.getRegions();
        for(RegionView region : regions)
        {
            region.trimHeightToContent();
            int bottom = region.getTop() + region.getHeight();

            // Fixed boundary that separates main-content regions from regions placed beyond it.
            // The same value is repeated in the second loop.
            int responsiveRegionLowerBoundary = 1073146548;
            if(bottom < responsiveRegionLowerBoundary && bottom > mainContentBottom )
            {
              mainContentBottom = bottom;
            }
            if(region.getHeight() > mainContentHeight)
            {
                mainContentHeight = region.getHeight();
            }
        }

        if(mainContentBottom == -1)
        {
            mainContentBottom = mainContentHeight;
        }

        for(RegionView region : regions)
        {
            int bottom = region.getTop() + region.getHeight();
            int responsiveRegionLowerBoundary = 1073146548;

            if(bottom > responsiveRegionLowerBoundary)
            {
                region.setPosition(region.getLeft(), mainContentBottom);
            }
        }
        page.trimHeightToContent();
    }


    /**
     * The scope is marked closed before any work, so a second call for the same scope does
     * nothing. This includes the early return in responsive mode with a resolved layout. Static
     * and optional containers are produced only without reformatting, inside a static container,
     * or when optional containers are pending.
     */
    void produceStaticContainers(boolean responsivePageFormat, boolean lastPage, PageNumberScope lastPageType) throws DOMVisitorException
    {
        // Produce static-containers only once for each scope ...
        if(!mClosedScopes.contains(lastPageType))
        {
        mClosedScopes.add(lastPageType);

        ReformatManager reformatManager = getFormatter().getReformatManager();
            if(!reformatManager.isEnabled() || reformatManager.isInStaticContainer() || reformatManager.hasOptionalContainers())
            {
                if(responsivePageFormat)
                {
                    // check for responsive layout
                    if(mLayoutProvider.getResolvedResponsiveLayout() != null)
                    {
                        // Do not process static and optional containers in responsive mode.
                        return;
                    }
                }
                // Containers are produced under the path saved when the page started, and the
                // current path is restored afterwards even on failure.
                InstancePathOperator pathOperator = new InstancePathOperator(
                    getFormatter().getCurrentInstancePath(),
                    mCurrentInstancePathBackup);
                pathOperator.useNewInstancePath();
                try
                {
                    insertRepeatedContainers(lastPage, lastPageType);
                    getOptionalContainersManager().handleOptionalContainers(lastPage, lastPageType);
                }
                finally
                {
                    pathOperator.useOriginalInstancePath();
                }

                // In responsive mode the inserted static content changes heights, so regions are
                // trimmed again.
                if(responsivePageFormat)
                {
                    trimHeightToContent(getView());
                }
            }
        }
    }


    /**
     * Confirms the page view to listeners once, and only while it is still attached to a parent,
     * before the inherited finishing runs.
     */
    @Override
    void finishFormatting()
    {
        S section = getElement();
        if(!isFinished())
        {
            if(isValidView())
            {
                AbstractPartInstance currentInstance = getCurrentInstance();
                getFormatter().fireViewConfirmed(section,currentInstance,getView());
            }
        }
        super.finishFormatting();
    }


    /**
     * A page whose view was removed from its parent is treated as invalid and is not confirmed.
     */
    boolean isValidView()
    {
        ParentedView view = getView();
        if(view == null || view.getParent() == null)
        {
            return false;
        }
        return true;
    }


    /**
     * Each registered repeated container is checked against the current layout, with its region
     * resolved under the container's own saved instance path. It is inserted only when the
     * region's last-page scope equals lastPageType and the region's last-page rule accepts this
     * page, or when design mode is enabled for the container.
     */
    private void insertRepeatedContainers(boolean lastPage, PageNumberScope lastPageType) throws DOMVisitorException
    {
        Iterator<ContainersRegister.RepeatedContainerInfo> iterator = getParentFormatter().getRepeatedContainers();
        PageLayout currentPageLayout = getSectionDetails().getCurrentPageLayout();
        while(iterator.hasNext())
        {
            ContainersRegister.RepeatedContainerInfo info = iterator.next();
            RegionWithIndex regionInfo = null;
            StaticContainer container = info.getContainer();

            InstancePathOperator pathOperator = new InstancePathOperator(getFormatter().getCurrentInstancePath(),
                                                               info.getInstancePathBackup());
            pathOperator.useNewInstancePath();
            try
            {
                regionInfo = getRegion(currentPageLayout,container, info, true);
            }
            finally
            {
                pathOperator.useOriginalInstancePath();
            }

            if(regionInfo != null)
            {
                Region region = regionInfo.getRegion();
                RegionProduceOnLastPage produceOnLastPage = region.getProduceOnLastPage();
                if(region.getLastPageScope() == lastPageType)
                {
                    if(produceOnLastPage.shouldBeInserted(lastPage) || DesignerContext.Util.isDesignModeEnabled(container))
                    {
                        insertContainer(info,regionInfo);
                    }
                }
            }
        }
    }


    /**
     * Formats a registered container into the given region as non-body content, so shared size is
     * disabled for a newly created region. The container's saved instance path and the
     * static-container flag are active only during the visit and are reset in finally.
     */
    protected void insertContainer(ContainersRegister.RegisteredContainerInfo info, RegionWithIndex region) throws DOMVisitorException
    {
        pushRegionFormatter(region,false);
        // ensure, that instances etc. of the context, where the staticElement
        // 'appears' the first time is used
        InstancePathOperator pathOperator = new InstancePathOperator(
            getFormatter().getCurrentInstancePath(), info.getInstancePathBackup());

        pathOperator.useNewInstancePath();
        TonicFormatter formatter = getFormatter();
        formatter.setStaticContainerFormat(true);
        DelegatingDOMVisitor domVisitor = formatter.getDomVisitor();
        try
        {
            info.getContainer().accept(domVisitor,null);
        }
        finally
        {
            pathOperator.useOriginalInstancePath();
            formatter.setStaticContainerFormat(false);
        }
    }


    @Override
    public String getName()
    {
        return NAME;
    }


    /**
     * Returns the section given to the constructor, typed as S.
     */
    @Override
    public S getElement()
    {
      return mSection;
    }


    /**
     * Formatting details are held by the formatter and shared by all pages, not copied per page.
     */
    FormattingDetails getSectionDetails()
    {
        return getFormatter().getFormattingDetails();
    }


    /**
     * The first visit of a region on this page appends a region view positioned and sized by the
     * current layout. Size evaluation can throw SizeException before anything is cached. Later
     * visits continue the existing view and reactivate its border box. In both cases the notes
     * manager and section details are pointed at this region and the region formatter is pushed.
     */
    private void pushRegionFormatter(RegionWithIndex regionWithIndex, boolean bodyRegion) throws DOMVisitorException
    {
        Region region = regionWithIndex.getRegion();
        String regionName = region.getName();
        PartialFormatterRegion regionFormatter = mRegionFormatters.get(region);


        ViewFactory viewFactory = getViewFactory();

        if(regionFormatter == null)
        {
            RegionDimensionsProvider regionDimensions = createRegionDimensionsProvider();


            RegionView regionView = viewFactory.appendRegion(
                getView(),
                regionDimensions.evaluateRegionPosition(region),
                regionDimensions.evaluateRegionSize(region),
                regionWithIndex.getIndex(),
                regionWithIndex.isArtificial(),
                regionName);


            // If accessibility is enabled the role of the region is set
            // from its optional 'role'-attribute.
            if(getFormatter().getConfiguration().isAccessibilityEnabled())
            {
                RoleType role = region.getRole();
                if(role != null)
                {
                    regionView.setProperty(AccessibilityProperties.ROLE, role);
                }
            }

            Rotation rotation = region.getContentRotation();
            if (rotation != null && !rotation.equals(Rotation.NONE))
            {
                ViewPropertiesHandler.setContentRotation(regionView, rotation);
            }

            // The shared size register is initialised before the new region formatter is built.
            getNotesManager().initSharedSizeRegister();
            regionFormatter = new PartialFormatterRegion(getFormatter(),this,regionView, region, regionWithIndex.isArtificial());
            // Only the body region keeps the shared-size feature.
            if(!bodyRegion)
            {
                /* For regions other than Body the shared size feature
                 * is disabled */
                regionFormatter.getDimensions().disableSharedSize();
            }
            mRegionFormatters.put(region,regionFormatter);
            getNotesManager().setRegionFormatter(regionFormatter,bodyRegion);
            getSectionDetails().setRegion(regionName,regionView.getSize(),region);
        }
        else
        {
            viewFactory.continueInRegion(regionName);
            getNotesManager().setRegionFormatter(regionFormatter,bodyRegion);
            getSectionDetails().setRegion(regionName, regionFormatter.getView().getSize(), region);

            // Activate border box (if has one) when regionContent is continued
            regionFormatter.activateRelatedBorderBox();
        }
        pushPartialFormatter(regionFormatter);
    }


    /**
     * Builds the provider from the current layout's page size, swapped for landscape under a
     * derived name of the size name plus "_landscape". A SerializationException from creating that
     * size is rethrown as a DOMVisitorException. In responsive mode the height is maximal and,
     * unless only the DOM is frozen, the responsive content width is supplied for horizontal
     * scaling.
     */
    protected RegionDimensionsProvider createRegionDimensionsProvider() throws DOMVisitorException
    {
        PageSize pageSize = getSectionDetails().getCurrentPageLayout().getPageSize();
        if(getSectionDetails().getCurrentPageLayout().getLandscape())
        {
            try
            {
                pageSize = PageSize.newPageSize(
                    pageSize.getName() + "_landscape",
                    pageSize.getHeight(),
                    pageSize.getWidth());
            }
            catch (SerializationException e)
            {
                throw new DOMVisitorException(e);
            }
        }
        int width = pageSize.getWidth().getMpt();
        int height = pageSize.getHeight().getMpt();
        
        if(getFormatter().isResponsivePageFormat())
        {
            // height is not relevant in responsive page format, so a maximal height is used
            height = 2146293096;
        }
        Point parentSize = Point.valueOf(width, height);

        RegionDimensionsProvider regionDimensions = new RegionDimensionsProvider(parentSize);
        regionDimensions.setCurrentPageLayout(getSectionDetails().getCurrentPageLayout());
        boolean responsivePageFormat = getFormatter().isResponsivePageFormat();
        if(responsivePageFormat)
        {
            regionDimensions.setResponsivePageMode(responsivePageFormat);
            if(!getFormatter().isFreezingDomOnly())
            {
                regionDimensions.setResponsiveWidth(getFormatter().getResponsiveContentSizeProvider().provideContentWidthMpt());
            }
        }
        return regionDimensions;
    }


    /**
     * Page layouts of the formatted element. They are consulted before the formatter defaults when
     * choosing the layout.
     */
    protected abstract PageLayouts getElementPageLayouts();


    /**
     * Asks the provider for the page type and layout of the current page, and stores both in the
     * shared section details as well as mPageLayout.
     */
    private void resolveCurrentPageLayout()
    {
        PageLayouts elementPageLayouts = getElementPageLayouts();
        PageLayouts defaultPageLayouts = getFormatter().getDefaults().getPageLayouts();
        FormattingDetails sectionDetails = getSectionDetails();
        PageType type = mLayoutProvider.getPageType(sectionDetails,elementPageLayouts);
        PageLayout pageLayout = mLayoutProvider.getPageLayout(type,elementPageLayouts,defaultPageLayouts,sectionDetails,getElement());
        sectionDetails.setCurrentPageLayout(pageLayout);
        mPageLayout = pageLayout;
        sectionDetails.setCurrentPageType(type);
    }


    /**
     * Responsive regions are cached by name and created on first use. The new region view is
     * handed to the layout provider. The notes manager always treats a responsive region as a body
     * region.
     */
    private void pushRegionFormatter(ResponsiveRegionInfo regionInfo)
    {
        PartialFormatterResponsiveRegion responsiveRegionFormatter = mResponsiveRegionFormatters.get(regionInfo.getRegionName());

        if(responsiveRegionFormatter == null)
        {
            RegionView regionView = getViewFactory().appendResponsiveRegion(
                getView(),regionInfo,getFormatter().getResponsiveContentSizeProvider(),
                regionInfo.getRegionName());

            mLayoutProvider.storeFormattedResponsiveRegionView(regionInfo, regionView);
            responsiveRegionFormatter = new PartialFormatterResponsiveRegion(getFormatter(),this, regionView, regionInfo);
            mResponsiveRegionFormatters.put(regionInfo.getRegionName(), responsiveRegionFormatter);
        }
        getNotesManager().setRegionFormatter(responsiveRegionFormatter,true);
        pushPartialFormatter(responsiveRegionFormatter);
    }


        /**
         * Converts region anchors into positions and sizes within a parent of mParentSize. In
         * responsive mode, horizontal values are scaled by the ratio of the responsive width to
         * the parent width, and some vertical values use the page layout's own height.
         */
        static class RegionDimensionsProvider
        {
            private final Point mParentSize;
            private PageLayout mCurrentPageLayout;
            private boolean mResponsivePageMode = false;
            /**
             * The value -1 means no responsive width was supplied, and horizontal scaling is
             * skipped.
             */
            private double mResponsivePageWidthMpt = -1;


            RegionDimensionsProvider(Point parentSize)
            {
                mParentSize = parentSize;
            }


            public void setCurrentPageLayout(PageLayout currentPageLayout)
            {
                mCurrentPageLayout = currentPageLayout;
            }


            public void setResponsivePageMode(boolean responsivePageFormat)
            {
                mResponsivePageMode = responsivePageFormat;
            }


            public void setResponsiveWidth(double responsivePageWidthMpt)
            {
                mResponsivePageWidthMpt = responsivePageWidthMpt;
            }

            /**
             * Left and top anchors give the position. Example: top OPPOSITE 50000 on an 800000
             * high parent gives y = 750000. In responsive mode x is scaled, e.g. x 20000 with
             * parent width 600000 and responsive width 300000 becomes 10000. Unless rotation is
             * ignored, CCW_90 takes y from the bottom anchor, CCW_180 takes both from the bottom
             * and right anchors, and CCW_270 takes x from the right anchor.
             */
            public Point evaluateRegionPosition(Region region, boolean ignoreRotation)
            {
               int xPos = topLeftSwitch(region.getLeft(), mParentSize.getX());
               int yPos = topLeftSwitch(region.getTop(), !mResponsivePageMode ? mParentSize.getY() : mCurrentPageLayout.getPageSize().getHeight().getMpt());

                if(mResponsivePageMode && mResponsivePageWidthMpt != -1)
                {
                    xPos = (int)(xPos * (mResponsivePageWidthMpt / mParentSize.getX()));
                }

                Rotation rotation = region.getContentRotation();
                if(!ignoreRotation && rotation != null)
                {
                    switch(rotation)
                    {
                        case CCW_90:
                            yPos = bottomRightSwitch(region.getBottom(), !mResponsivePageMode ? mParentSize.getY() : mCurrentPageLayout.getPageSize().getHeight().getMpt());
                            break;
                        case CCW_180:
                            xPos = bottomRightSwitch(region.getRight(), mParentSize.getX());
                            yPos = bottomRightSwitch(region.getBottom(), !mResponsivePageMode ? mParentSize.getY() : mCurrentPageLayout.getPageSize().getHeight().getMpt());
                            break;
                        case CCW_270:
                            xPos = bottomRightSwitch(region.getRight(), mParentSize.getX());
                            break;
                    }
                }

                return Point.valueOf(xPos, yPos);
            }


            public Point evaluateRegionPosition(Region region)
            {
                return evaluateRegionPosition(region,false);
            }


            /**
             * SAME measures from the top or left edge, and OPPOSITE measures back from the given
             * opposite extent. A null anchor yields 0.
             */
            private int topLeftSwitch(RegionAnchor anchor, int oppositeReferenceValue)
            {
                int value = 0;
                if(anchor != null)
                {
                    switch(anchor.getAnchorSide())
                    {
                        case OPPOSITE:
                            value = oppositeReferenceValue - anchor.getDistance().getMpt();
                            break;
                        case SAME:
                            value = anchor.getDistance().getMpt();
                            break;
                        default:
                            throw new IllegalStateException("Unknown RegionAnchor type");
                    }
                }
                return value;
            }


            /**
             * Width is the right edge minus the left edge, and height is the bottom edge minus the
             * top edge. For example, a 600000 mpt wide page with left SAME 20000 and right SAME
             * 20000 gives 580000 - 20000 = 560000. A non-positive width or height throws a
             * SizeException, which callers such as visitContainerStart report and then skip the
             * container.
             */
            public Point evaluateRegionSize(Region region, boolean ignoreRotation) throws SizeException
            {
                // Right and bottom anchors give the far edges, and left and top anchors give the
                // near edges.
                int xSize = bottomRightSwitch(region.getRight(), mParentSize.getX());
                int ySize = bottomRightSwitch(region.getBottom(), mParentSize.getY());
                int xPos = topLeftSwitch(region.getLeft(), mParentSize.getX());
                int yPos = topLeftSwitch(region.getTop(), mParentSize.getY());

                // calculate normal width
                int width = xSize - xPos;
                int height = ySize - yPos;

                // In responsive mode only the width is scaled, by the same ratio as the x
                // position.
                if(mResponsivePageMode && mResponsivePageWidthMpt != -1)
                {
                    width = (int)(width * (mResponsivePageWidthMpt / mParentSize.getX()));
                }
                Point regionSize = Point.valueOf(width, height);
                if(regionSize.getX() <= 0)
                {
                  String message = FormatterMessagesService.Instance.get().invalidRegionWidth(Integer.toString(regionSize.getX()), region.getName());
                  throw new SizeException(message,regionSize.getX());
                }
                if(regionSize.getY() <= 0)
                {
                    String message = FormatterMessagesService.Instance.get().invalidRegionHeight(Integer.toString(regionSize.getY()), region.getName());
                    throw new SizeException(message,regionSize.getY());
                }

                // For a 90 or 270 degree rotation, width and height swap, e.g. 560000 by 200000
                // becomes 200000 by 560000. In responsive mode the new width is recomputed from
                // the top and bottom anchors against the page layout's height. The size checks
                // above apply to the unrotated values.
                if(!ignoreRotation)
                {
                    Rotation rotation = region.getContentRotation();
                    if(rotation != null && (rotation.equals(Rotation.CCW_90) || rotation.equals(Rotation.CCW_270)))
                    {
                        if(mResponsivePageMode)
                        {
                           int pageLayoutHeight = mCurrentPageLayout.getPageSize().getHeight().getMpt();
                           int rotatedSize = bottomRightSwitch(region.getBottom(), pageLayoutHeight) - topLeftSwitch(region.getTop(), pageLayoutHeight);
                           regionSize = Point.valueOf(rotatedSize,regionSize.getX());
                        }
                        else
                        {
                           regionSize = Point.valueOf(regionSize.getY(), regionSize.getX());
                        }
                    }
                }


                return regionSize;
            }


            public Point evaluateRegionSize(Region region) throws SizeException
            {
                return evaluateRegionSize(region,false);
            }


            /**
             * SAME measures back from the given extent, and OPPOSITE uses the distance directly as
             * a coordinate. A null anchor yields 0, which in evaluateRegionSize gives a width or
             * height of at most the negated near edge.
             */
            private int bottomRightSwitch(RegionAnchor anchor, int sameReferenceValue)
            {
                int value = 0;
                if(anchor != null)
                {
                    switch(anchor.getAnchorSide())
                    {
                        case OPPOSITE:
                            value = anchor.getDistance().getMpt();
                            break;
                        case SAME:
                            value = sameReferenceValue - anchor.getDistance().getMpt();
                            break;
                        default:
                            throw new IllegalStateException("Unknown RegionAnchor type");
                    }
                }
                return value;
            }
        }

    /**
     * When only the DOM is frozen, every container gets the artificial region. Otherwise the named
     * region of the layout is used. Failing that, a Region stored directly in the container's
     * style is used with index -1. "Body" is used only when no name was given and the default is
     * allowed. With unknown output paging, containers without a region are registered for
     * sectionEnd, and a container that later finds a region is unregistered.
     */
    public RegionWithIndex getRegion(PageLayout pageLayout, AbstractContainer container, ContainersRegister.RegisteredContainerInfo info, boolean provideDefaultRegion)
    {
        if(getFormatter().isFreezingDomOnly()){
            return createArtificialRegion();
        }

        String regionName = provideRegionName(container);
        RegionWithIndex resultRegion = getRegionByName(pageLayout, regionName);
         if(resultRegion == null)
         {
             Region region = (Region) container.getStyle().getProperty(RegionProperties.REGION);
             if(region != null){
                 resultRegion = new RegionWithIndex(region,-1,false);
             }
         }

        if(resultRegion == null && regionName == null && provideDefaultRegion){
            resultRegion = getRegionByName(pageLayout,"Body");
        }
        if(getFormatter().getOutputPaging() == OutputPaging.UNKNOWN)
        {
            if (resultRegion == null)
            {
                if (info == null)
                {
                    // When no registration info was passed in, the container is registered with
                    // the current instance path.
                    info = new ContainersRegister.RegisteredContainerInfo(container, getCurrentInstancePath());
                }
                getParentFormatter().addContainerWithoutRegion(info);
            }
            else
            {
                getParentFormatter().removeContainerWithoutRegion(container);
            }

        }
        return resultRegion;
    }

    /** Creates an 'artificial' region covering the maximal area.
     *
     * @return a region which is artificial and not part of the PageLayout
     */
    private RegionWithIndex createArtificialRegion(){
        // The minimum anchors evaluate to 0 and the maximum anchors to the maximal value. The
        // region has an empty name, index 0 and is marked artificial.
        final RegionAnchor minAnchor = new RegionAnchor(UnitValue.fromMpt(0), AnchorSide.SAME);
        final RegionAnchor maxAnchor = new RegionAnchor(UnitValue.fromMpt(2146293096), AnchorSide.OPPOSITE);
        return new RegionWithIndex(new Region("", minAnchor, minAnchor, maxAnchor, maxAnchor),0,true);
    }

    /**
     * Responsive regions use "Body" when the container names no region or names an empty one.
     */
    public String getResponsiveRegionName(AbstractContainer container)
    {
        String regionName = provideRegionName(container);
        if (Utils.isEmpty(regionName)) {
            return "Body";
        }
        return regionName;
    }

    /**
     * Only a String value of the region reference counts as a name; any other value yields null.
     */
    private String provideRegionName(AbstractContainer element)
    {
        String regionName = null;
        Object regionRef = element.getStyle().getProperty(RegionProperties.REGION_REF);
        if(regionRef instanceof String)
        {
            regionName = (String)regionRef;
        }

        return regionName;

    }


    /**
     * Returns the first region whose name matches exactly, together with its array index. A null
     * name returns null without touching the layout.
     */
    private RegionWithIndex getRegionByName(PageLayout pageLayout, String regionName)
    {
        if(regionName == null)
        {
            return null;
        }
            Region[] regions = pageLayout.getRegions();
        for(int i = 0; i < regions.length; i++)
        {
            Region region = regions[i];
            if(regionName.equals(region.getName()))
            {
                return new RegionWithIndex(region,i,false);
            }
        }
        return null;
    }


    /**
     * Page formatters only handle markers of page scope.
     */
    @Override
    protected Iterable<MarkerScope> getScopes()
    {
        return Collections.singletonList(MarkerScope.PAGE);
    }


    boolean isKeepEmptyPage()
    {
        return mKeepEmptyPage;
    }


    void setKeepEmptyPage(boolean keepEmptyPage)
    {
        mKeepEmptyPage = keepEmptyPage;
    }


    /**
     * A page kept through setKeepEmptyPage is never removed as empty.
     */
    @Override
    public boolean removeEmptyBoxIfNeeded()
    {
        if(!mKeepEmptyPage)
        {
          return super.removeEmptyBoxIfNeeded();
        }
        return false;
    }


    /**
     * Removing this page's own view also unregisters its page numbers from the document and
     * decrements the section page counter. If it was the first section page, it marks the parent
     * for first-page reformatting. Other views go straight to the inherited removal.
     */
    @Override
    public void removeView(BoxView view)
    {
        if(view == getView())
        {
            PageView pageView = (PageView)view;
            ((DocumentView)view.getParent()).removePageNumbers(view.getProperty(FormatterStyleProperties.PAGE_NUMBERS));
            if(ViewPropertiesHandler.isFirstSectionPage(pageView))
            {
                getParentFormatter().setFirstPageReformat(true);
            }
            getFormatter().getFormattingDetails().decrementSectionPageCounter();
        }
        super.removeView(view);
    }


    /**
     * Delayed actions are tied to the instance path saved when the page started.
     */
    @Override
    public DelayedAction wrap(DelayedAction action)
    {
        return AbstractPartialFormatter.wrap(action,mCurrentInstancePathBackup);
    }


    /**
     * A page formatter always reports its view as the only one on the current page.
     */
    @Override
    protected boolean isOnlyViewOnCurrentPage()
    {
        return true;
    }


    /**
     * The manager belongs to the root formatter and is shared by all pages.
     */
    private OptionalContainersManager getOptionalContainersManager()
    {
            return getParentFormatter().getOptionalContainersManager();
    }

    /**
     * Holds everything needed to re-evaluate a key that read the page number or page count: its
     * source container, the produced key, the data container, the instance element and the page
     * view.
     */
    public static class MetadataKeyRecalc
    {
        private RendererMetadataKeysContainer mKeysContainer;
        private RendererMetadataKey mKey;
        private DataContainer mContainer;
        private Element mInstanceElement;
        private PageView mView;

        public MetadataKeyRecalc(RendererMetadataKeysContainer keysContainer, RendererMetadataKey key, DataContainer container, Element instanceElement, PageView view)
        {
            mKeysContainer = keysContainer;
            mKey = key;
            mContainer = container;
            mInstanceElement = instanceElement;
            mView = view;
        }

        public RendererMetadataKeysContainer getKeysContainer()
        {
            return mKeysContainer;
        }

        public RendererMetadataKey getKey()
        {
            return mKey;
        }

        public DataContainer getContainer()
        {
            return mContainer;
        }

        public Element getInstanceElement()
        {
            return mInstanceElement;
        }

        public PageView getView() { return mView; }
    }
}
