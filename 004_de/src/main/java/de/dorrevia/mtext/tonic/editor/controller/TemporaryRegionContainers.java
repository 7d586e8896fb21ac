/*
 * Adds temporary containers to a section's document tree for page layout regions that show no
 * region view on a formatted page, and removes them again on request. The public fillEmptyRegions
 * walks the pages of a document view and maps each page to its section through the element info
 * provider. A DOM visitor collects the region refs of that section's static containers, and the
 * page is then handed to the package-private overload. That overload sorts the page's regions by
 * position, picks the empty ones and inserts a Container for the body region or a StaticContainer
 * for any other region, placed next to a neighbouring region's container where one exists. A map
 * from section to region names, built once per public call, stops a region name from being created
 * twice for one section. Every created container is kept in a list until
 * removeTemporaryRegionContainers detaches it.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AbstractSection;
import de.dorrevia.mtext.tonic.dom.AbstractSectionContainer;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayoutRegionFilterOptions;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionProduceOnLastPage;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.responsive.resolve.ResponsiveLayoutResolver;
import de.dorrevia.mtext.tonic.responsive.resolve.ResponsiveRegionInfo;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.PageViewOptionalContainerInfo;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.propgroup.PageViewProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class TemporaryRegionContainers
{
    /**
     * Orders regions by their position on the page: top edge first, then left edge, both in mpt
     * measured from the page's top or left. The same instance both sorts the region array and
     * later binary-searches it, so the two always agree on the order.
     */
    private static class RegionComparator implements Comparator<Region>
    {
        /**
         * Effective page extents in mpt. They are needed to turn a distance anchored on the
         * opposite side into a distance from the top or left.
         */
        private final int mPageHeight;
        private final int mPageWidth;

        public RegionComparator(PageLayout layout)
        {
            UnitValue height = layout.getPageSize().getHeight();
            UnitValue width = layout.getPageSize().getWidth();
            boolean landscape = layout.getLandscape();
            // On a landscape page the page size's width and height are swapped, so the vertical
            // extent comes from the width value.
            mPageHeight = landscape ? width.getMpt() : height.getMpt();
            mPageWidth = landscape ? height.getMpt() : width.getMpt();
        }

        /**
         * Compares its two regions for order. Returns a negative integer, zero,
         * or a positive integer as the first argument is less than, equal to, or
         * greater than the second. Regions are ordered by their top distance first
         * and by their left distance second.
         * @param o1 the first region to be compared.
         * @param o2 the second region to be compared.
         * @return a negative integer, zero, or a positive integer as the
         * 	       first argument is less than, equal to, or greater than the
         *	       second.
         */
        @Override
        public int compare(Region o1, Region o2)
        {
            // Example on a portrait page 1000 mpt high: region A anchored on the same side at 100
            // gives 100, and region B anchored on the other side at 300 gives 1000 - 300 = 700, so
            // A sorts first. Only equal tops fall through to the left comparison.
            int t1 = getDistance(o1.getTop(), mPageHeight);
            int t2 = getDistance(o2.getTop(), mPageHeight);
            int res = t1 - t2;
            if (res != 0)
                return res;

            int l1 = getDistance(o1.getLeft(), mPageWidth);
            int l2 = getDistance(o2.getLeft(), mPageWidth);
            return l1 - l2;
        }

        /**
         * Converts an anchor into a distance from the top or left page edge. A SAME anchor side
         * keeps the distance; any other side measures from the opposite edge and is subtracted
         * from the page extent.
         */
        private int getDistance(RegionAnchor anchor, int pageSize)
        {
            UnitValue d = anchor.getDistance();
            return AnchorSide.SAME.equals(anchor.getAnchorSide()) ? d.getMpt() : pageSize - d.getMpt();
        }
    }

    /**
     * Every container created by any call to fillEmptyRegions, in creation order. It is cleared
     * only by removeTemporaryRegionContainers, and isEmpty reports on it.
     */
    private final List<AbstractSectionContainer> mTemporaryRegionContainers = new ArrayList<>();
    /**
     * Name used for the body region and for containers whose region ref is null or empty, so both
     * match when used as insertion hints.
     */
    private static final  String BODY_REGION = "Body";
    /**
     * Maps a page view to the element info whose element is the page's section. A page whose
     * result is null, or whose element is null, is skipped.
     */
    private final Function<ParentedView,Controller.ElementInfo> mElementInfoProvider;

    public TemporaryRegionContainers(Function<ParentedView, Controller.ElementInfo> elementInfoProvider)
    {
        // A null provider is replaced by one that always answers null, so fillEmptyRegions then
        // skips every page and returns false.
        mElementInfoProvider = elementInfoProvider == null ? view -> null : elementInfoProvider;
    }

    /**
     * Ensures for the pages of the given document view that for empty regions
     * a temporary {@link Container} or {@link StaticContainer} is added.
     *
     * @param root the document tree root, used for getting the root part and as parent
     *             for the created containers of temporary sections.
     * @param documentView the document view to process, used for determining the empty regions.
     * @param designMode whether design mode is enabled or not.
     * @return <tt>true</tt> if temporary empty region containers were added, otherwise <tt>false</tt>.
     */
    public boolean fillEmptyRegions(Element root, DocumentView documentView, boolean designMode)
    {
        boolean emptyRegionsFilled = false;
        if (documentView != null)
        {
            // Shared by all pages of this call: it holds, per section, the region names that
            // already have a view or a created container. Later pages of the same section
            // therefore do not recreate them.
            Map<AbstractSection,List<String>> sectionRegions = new HashMap<>();
            List<String> regionRefNames = null;

            // Only the last page gets lastPage true, which checkLastPage needs to honour a
            // region's produce-on-last-page setting.
            PageView lastPage = documentView.getLastChild();
            AbstractSection currentSection = null;
            for (PageView pageView: documentView.getChildren())
            {
                ResponsiveLayout responsiveLayout = pageView.getProperty(FormatterStyleProperties.RESPONSIVE_PAGE_LAYOUT);
                PageLayout layout = pageView.getProperty(FormatterStyleProperties.PAGE_LAYOUT);
                Controller.ElementInfo elementInfo = getElementInfo(pageView);
                if (elementInfo!= null && elementInfo.getElement() != null)
                {
                    AbstractSection section = (AbstractSection) elementInfo.getElement();
                    // Consecutive pages usually belong to the same section, so the static
                    // container region refs are collected with a full DOM walk only when the
                    // section changes.
                    if (section != currentSection)
                    {
                        regionRefNames = getRegionRefNames(root.getRoot().getRootPart(), section);
                        currentSection = section;
                    }
                    // The results are ORed, so the method returns true if any page added or
                    // referenced containers.
                    emptyRegionsFilled |= fillEmptyRegions(elementInfo, pageView, layout,
                        responsiveLayout,pageView == lastPage, sectionRegions, root,
                        designMode, regionRefNames);
                }
            }
        }

        return emptyRegionsFilled;
    }

    /**
     * Ensures for the given page view layout the empty regions are filled
     * with temporary text containers (or text boxes).
     * @param pageView the page view.
     * @param lastPage <tt>true</tt> if this is the last page, otherwise <tt>false</tt>.
     * @param sectionRegions the map for managing the created empty region containers of the various sections.
     * @param root the document tree root, which is used as parent for the temporary containers
     *             if the section is temporary and the root is a {@link SectionPart}.
     */
    boolean fillEmptyRegions(Controller.ElementInfo elementInfo, PageView pageView, PageLayout layout,
        ResponsiveLayout responsiveLayout, boolean lastPage, Map<AbstractSection,List<String>> sectionRegions,
        Element root, boolean designModeEnabled, List<String> regionRefNames)
    {
        boolean result = false;
        if (elementInfo != null && elementInfo.getElement() != null)
        {
            AbstractSection section = (AbstractSection) elementInfo.getElement();
            // A Section's regions include the default body region, while any other section type,
            // such as an attachment section, gets its body regions filtered out.
            Region[] regions = section instanceof Section ?
                layout.getRegions(new PageLayoutRegionFilterOptions(
                    PageLayoutRegionFilterOptions.RegionFilterOptions.INCLUDE_DEFAULT_BODY_REGION)) :
                layout.getRegions(new PageLayoutRegionFilterOptions(
                    PageLayoutRegionFilterOptions.RegionFilterOptions.IGNORE_BODY_REGIONS));

            List<String> responsiveRegionNames = null;
            // With a responsive layout the resolved responsive region names replace the positional
            // handling below, and the sorted regions then serve only to find empty ones.
            if (responsiveLayout != null)
            {
                Map<String, ResponsiveRegionInfo> responsiveRegions =
                    ResponsiveLayoutResolver.resolveResponsiveRegions(responsiveLayout);
                responsiveRegionNames = new ArrayList<>(responsiveRegions.keySet());
            }

            // The array is copied before sorting so the array returned by getRegions keeps its own
            // order.
            regions = Arrays.copyOf(regions, regions.length);
            RegionComparator regionComparator = new RegionComparator(layout);
            Arrays.sort(regions, regionComparator);

            // Returns the same list object stored in sectionRegions, so getEmptyRegions adds names
            // straight into the shared map.
            List<String> createdRegions = ensureSectionRegionList(sectionRegions, section);
            List<Region> emptyRegions = getEmptyRegions(regions, pageView,createdRegions,
                lastPage, designModeEnabled);
            // Regions already served by a non-temporary static container of this section are
            // dropped. regionRefNames must not be null here.
            excludeRegionsFromStaticContainers(regionRefNames, emptyRegions);

            // A temporary section cannot own the new containers; they go under the root only when
            // the root is a SectionPart, and otherwise nothing is inserted and the result stays
            // false.
            ContainerParent parent = null;
            if (!section.isTemporary() )
            {
                parent = section;
            }
            else if (root instanceof SectionPart)
            {
                parent = (ContainerParent) root;
            }

            if (parent != null)
            {
                // The result is computed before the static container refs are removed from the
                // responsive names, so it can be true even if no container is created afterwards.
                result = !emptyRegions.isEmpty() || (responsiveRegionNames != null && !responsiveRegionNames.isEmpty());

                if (responsiveRegionNames != null)
                {
                    // This removal matches names exactly, unlike
                    // excludeRegionsFromStaticContainers, which ignores case.
                    responsiveRegionNames.removeAll(regionRefNames);
                    referenceResponsiveRegions(section, parent, sectionRegions, responsiveRegionNames);
                }
                else
                {
                    referenceEmptyRegions(regions, emptyRegions, regionComparator, section, parent, sectionRegions);
                }
            }
        }
        return result;
    }

    /**
     * Removes from emptyRegions every region whose name matches, ignoring case, one of the given
     * region refs. The matches are first gathered so the list is not changed while it is being
     * iterated.
     */
    private void excludeRegionsFromStaticContainers(List<String> regionRefNames, List<Region> emptyRegions)
    {
        List<Region> toDelete = new ArrayList<>();
        for (String regionRefName: regionRefNames)
        {
            for (Region region: emptyRegions)
            {
                if (region.getName().equalsIgnoreCase(regionRefName))
                    toDelete.add(region);
            }
        }
        emptyRegions.removeAll(toDelete);
    }

    /**
     * Returns the section's list from the map, creating and storing an empty list on first use, so
     * callers can add to it directly.
     */
    private List<String> ensureSectionRegionList(Map<AbstractSection,List<String>> sectionRegions, AbstractSection section)
    {
        List<String> createdRegions = sectionRegions.get(section);
        if (createdRegions == null)
        {
            createdRegions = new ArrayList<>();
            sectionRegions.put(section, createdRegions);
        }
        return createdRegions;
    }

    /**
     * Creates containers for the empty regions in an order that lets each one be placed next to an
     * already present neighbour. Each pass walks the list backwards and takes a region once its
     * neighbour before or after it in the sorted regions array is no longer pending. Example:
     * sorted Header, Body, Footer with Header and Footer empty; Footer is inserted after "Body"
     * and Header before "Body". A pass that takes nothing sets previousFound false, and the next
     * pass then inserts every remaining region without hints, so the loop ends.
     */
    private void referenceEmptyRegions(Region[] regions, List<Region> emptyRegions, RegionComparator regionComparator,
            AbstractSection section, ContainerParent parent, Map<AbstractSection,
            List<String>> sectionRegions)
    {
        if (parent != null)
        {
            boolean previousFound = true;
            while (!emptyRegions.isEmpty())
            {
                boolean found = false;
                // Walking from the end lets emptyRegions.remove(i) run without skipping the
                // entries still to be visited.
                for (int i= emptyRegions.size() - 1; i >= 0; i--)
                {
                    Region region = emptyRegions.get(i);
                    String regionName = region.getName();
                    if (!regionReferenced(regionName, section, sectionRegions))
                    {
                        String insertBeforeName = null;
                        String insertAfterName = null;
                        if (previousFound)
                        {
                            // attempt to insert the container before/after previous inserted regions.
                            Region insertBefore = null;
                            Region insertAfter = null;
                            // The array was sorted with the same comparator, so binary search
                            // finds the region's position. Regions with equal top and left may
                            // give either one's index.
                            int index = Arrays.binarySearch(regions, region, regionComparator);
                            if (index > -1)
                            {
                                if (index > 0)
                                {
                                    insertAfter = regions[index - 1];
                                    insertAfterName = getRegionNameOrBody(insertAfter);
                                }
                                if (index + 1 < regions.length)
                                {
                                    insertBefore = regions[index + 1];
                                    insertBeforeName = getRegionNameOrBody(insertBefore);
                                }
                                // A region whose existing neighbours are all still pending would
                                // have no container to attach to yet, so it waits for a later
                                // pass. A region with no neighbours at all also waits, and is then
                                // inserted hint-free once a pass finds nothing.
                                if (previousFound && (insertBefore == null ||
                                    emptyRegions.contains(insertBefore)) && (insertAfter == null || emptyRegions.contains(insertAfter)))
                                {
                                    // neither the region after nor before has been inserted, try it in the next iteration again.
                                    continue;
                                }
                            }
                        }

                        found = true;
                        previousFound = true;
                        emptyRegions.remove(i);
                        AbstractSectionContainer ref = referenceEmptyRegion(regionName, insertBeforeName, insertAfterName,
                                section, parent, sectionRegions);
                        mTemporaryRegionContainers.add(ref);
                    }
                }
                // Records whether this pass inserted anything; if not, the next pass drops the
                // neighbour hints.
                previousFound = found;
            }
        }
    }

    /**
     * Creates a container for each responsive region name not yet recorded for the section. Each
     * name's list neighbours are used as insertion hints, whether or not those neighbours have
     * containers.
     */
    private void referenceResponsiveRegions(AbstractSection section, ContainerParent parent,
            Map<AbstractSection, List<String>> sectionRegions, List<String> responsiveRegionNames)
    {
        if (responsiveRegionNames != null)
        {
            for (int i = 0; i < responsiveRegionNames.size(); i++)
            {
                String regionName = responsiveRegionNames.get(i);
                // List neighbours serve as position hints. The first name has no insertAfter hint
                // and the last has no insertBefore hint.
                String insertAfter = i > 0 ? responsiveRegionNames.get(i - 1) : null;
                String insertBefore = i < responsiveRegionNames.size() - 1 ? responsiveRegionNames.get(i + 1) : null;
                if (!regionReferenced(regionName, section, sectionRegions))
                {
                    AbstractSectionContainer ref = referenceEmptyRegion(regionName, insertBefore, insertAfter,
                        section, parent, sectionRegions);
                    mTemporaryRegionContainers.add(ref);
                }
            }
        }
    }

    /**
     * Neighbouring regions without a name stand for the body region, so they are given the name
     * that body containers carry as their region ref.
     */
    private String getRegionNameOrBody(Region insertAfter)
    {
        String result = insertAfter.getName();
        if (result == null || result.length() == 0)
            result = BODY_REGION;
        return result;
    }

    /**
     * Builds one temporary container for a region and records the region name for the section. The
     * insertion index is the position of the first child container whose region ref equals either
     * hint: before a match on insertBefore, after a match on insertAfter. If nothing matches, no
     * index is passed to setParent.
     */
    private AbstractSectionContainer referenceEmptyRegion(String regionName, String insertBefore, String insertAfter,
        AbstractSection section, ContainerParent parent, Map<AbstractSection,List<String>> sectionRegions)
    {
        ElementList<?> children = parent.getChildren();
        int insertIndex = -1;
        if (insertBefore != null || insertAfter != null)
        {
            for (int i= 0; i < children.size(); i++)
            {
                // check whether this region has a container where the new region must be inserted before or after
                // that container.
                Element e = (Element) children.get(i);
                if (e instanceof AbstractContainer)
                {
                    Style<?> style = ((AbstractContainer) e).getStyle();
                    String ref = style.getProperty(RegionProperties.REGION_REF);
                    // Containers without a region ref count as the body, matching the name given
                    // by getRegionNameOrBody.
                    if (ref == null || ref.length() == 0)
                        ref =  BODY_REGION;
                    if (ref.equals(insertBefore))
                    {
                        insertIndex = i;
                        break;
                    }
                    else if (ref.equals(insertAfter))
                    {
                        insertIndex = i + 1;
                        break;
                    }
                }
            }
        }

        AbstractContainer.Builder containerBuilder;
        // Only the body region (matched ignoring case) gets a flowing Container; any other region
        // gets a StaticContainer. Both store the region name as their region ref.
        if (BODY_REGION.equalsIgnoreCase(regionName))
        {
            containerBuilder = Container.builder(parent);
            AbstractStyle.Builder styleBuilder = ContainerStyle.builder();
            ((ContainerStyle.Builder) styleBuilder).setRegionRef(regionName);
            containerBuilder.setStyle((ContainerStyle) styleBuilder.build());
        }
        else
        {
            containerBuilder = StaticContainer.builder(parent);
            AbstractStyle.Builder styleBuilder = StaticContainerStyle.builder();
            ((StaticContainerStyle.Builder) styleBuilder).setRegionRef(regionName);
            containerBuilder.setStyle((StaticContainerStyle) styleBuilder.build());
        }
        if (insertIndex > -1)
        {
            containerBuilder.setParent(parent, insertIndex);
        }
        // Marking the container temporary is what lets removeTemporaryChild detach it later.
        containerBuilder.setTemporary(true);
        AbstractSectionContainer container = (AbstractSectionContainer) containerBuilder.build();

        // The container gets a paragraph, span and empty text chain, so the new region holds a
        // text position.
        Par.Builder parBuilder = Par.builder(container);
        parBuilder.setTemporary(true);
        Par par = parBuilder.build();

        Span.Builder spanBuilder = Span.builder(par);
        spanBuilder.setTemporary(true);
        Span span = spanBuilder.build();

        Text.Builder textBuilder = Text.builder(span);
        textBuilder.setText("");
        textBuilder.build();

        // Recording the name here makes regionReferenced true for it, so neither later pages nor
        // later passes create it again.
        List<String> list = ensureSectionRegionList(sectionRegions, section);
        list.add(regionName);

        return container;
    }

    /**
     * True only if the name is already recorded for this section; a section with no list counts as
     * having nothing referenced.
     */
    private boolean regionReferenced(String regionName, AbstractSection section, Map<AbstractSection,List<String>> sectionRegions)
    {
        List<String> list = sectionRegions.get(section);
        if (list != null)
        {
            if (list.contains(regionName))
                return true;
        }
        return false;
    }

    /**
     * Returns the regions, in sorted order, that need a temporary container on this page. A region
     * that has a view on the page is recorded in createdRegions instead. The names set keeps a
     * second region with the same name on one page from being returned.
     */
    private List<Region> getEmptyRegions(Region[] regions, PageView pageView, List<String> createdRegions,
        boolean lastPage, boolean designMode)
    {
        List<Region> result = new ArrayList<>();
        HashSet<String> names = new HashSet<>();
        for (Region region: regions)
        {
            String name = region.getName();

            // In design mode every region counts, even one that its produce-on-last-page setting
            // keeps off this page.
            if (!designMode)
            {
                if (!checkLastPage(region, lastPage))
                    continue;  // the region is not produced on this page.
            }

            boolean isOptionalContainerRegion = isOptionalContainerRegion(pageView, region);
            if (!hasRegionView(pageView, region))
            {
                // Regions with no name, names already handled on this page, and regions listed as
                // optional containers of the page are not filled.
                if (!Utils.isEmpty(name) && !names.contains(name) && !isOptionalContainerRegion)
                {
                    // A region filled later in the same section is not treated as empty, so no
                    // container is created for it here.
                    if (!createdRegions.contains(name))
                    {
                        // region not yet referenced
                        if (!hasContentOnNextPages(pageView, name))
                            result.add(region);
                    }
                    // The name is recorded even when the region was skipped, so a duplicate-named
                    // region later in the array is skipped too.
                    names.add(name);
                }
            }
            else
            {
                // A region shown on this page is recorded as referenced for the section;
                // hasRegionView also reports true for a region with a null name, so null can be
                // recorded here.
                createdRegions.add(name);
            }
        }
        return result;
    }

    /**
     * Returns, whether the given region is an optional container region of the given page.
     * @param pageView the page view, used for getting the optional container regions of that page.
     * @param region the region to test.
     * @return true, if the region is an optional container region.
     */
    private boolean isOptionalContainerRegion(PageView pageView, Region region)
    {
        // The optional container regions are read from the page view's properties; a null or empty
        // list means no region is optional.
        List<PageViewOptionalContainerInfo> pageViewOptionalContainerInfos = pageView.getProperty(PageViewProperties.OPTIONAL_CONTAINER_REGIONS);
        if (!Utils.isEmpty(pageViewOptionalContainerInfos))
        {
            String regionName = region.getName();
            if (Utils.isNotEmpty(regionName))
            {
                for (PageViewOptionalContainerInfo pageViewOptionalContainerInfo : pageViewOptionalContainerInfos)
                {
                    if (pageViewOptionalContainerInfo.getName().equals(regionName))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True if a page after pageView, within the same section, has a region view with the given
     * name. The DocumentView is found by walking up the view's parents; without one the answer is
     * false.
     */
    private boolean hasContentOnNextPages(PageView pageView, String regionName)
    {
        DocumentView documentView = null;
        ParentedView temp = pageView;
        while (temp.getParent() != null)
        {
            temp = temp.getParent();
            if (temp instanceof DocumentView)
            {
                documentView = (DocumentView) temp;
                break;
            }
        }
        boolean start = false;
        if (documentView != null)
        {
            for (PageView pv: documentView.getChildren())
            {
                // Pages are skipped until pageView itself is found by equals; only the pages after
                // it are searched.
                if (!start && pv.equals(pageView))
                {
                    start = true;
                }
                else if (start)
                {
                    for (RegionView regionView: pv.getRegions())
                    {
                        // A page that starts a section ends the scan; it and the pages after it
                        // are not searched.
                        if (pv != pageView && ViewPropertiesHandler.isFirstSectionPage(pv))
                            return false;  // since a further section begins on this page
                        String viewName = regionView.getProperty(FormatterStyleProperties.NAME);
                        if (regionName.equals(viewName))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks for a region view on this page whose NAME property equals the region's name exactly.
     */
    private boolean hasRegionView(PageView pageView, Region region)
    {
        String regionName = region.getName();
        if (regionName == null)
            return true;  // ignore a region without a name.

        for (RegionView regionView: pageView.getRegions())
        {
            String viewName = regionView.getProperty(FormatterStyleProperties.NAME);
            if (regionName.equals(viewName))
                return true;
        }
        return false;
    }

    /**
     * True if the region is produced on this page: AVOID on any page but the last, ONLY on the
     * last page, and DEFAULT on every page. Any other case, including a null setting, gives false.
     */
    private boolean checkLastPage(Region region, boolean lastPage)
    {
        RegionProduceOnLastPage produceOnLastPage = region.getProduceOnLastPage();
        if (!lastPage && RegionProduceOnLastPage.AVOID.equals(produceOnLastPage))
            return true;
        else if (lastPage && RegionProduceOnLastPage.ONLY.equals(produceOnLastPage))
            return true;
        return RegionProduceOnLastPage.DEFAULT.equals(produceOnLastPage);
    }

    /**
     * Removes the temporary region containers, which have been created for previous calls to {@link #fillEmptyRegions}.
     */
    public void removeTemporaryRegionContainers()
    {
        // Each container is detached through its parent's removeTemporaryChild. A container whose
        // parent is already null is only dropped from the list.
        for (AbstractSectionContainer container: mTemporaryRegionContainers)
        {
            AbstractElement parent = (AbstractElement) container.getParent();
            if (parent != null)
                parent.removeTemporaryChild(container);
        }
        // Clearing the list stops a later call from trying to remove the same containers again.
        mTemporaryRegionContainers.clear();
    }

    /**
     * Returns whether there are managed containers or not.
     * @return true, if there are no managed temporary region containers.
     */
    public boolean isEmpty()
    {
        return mTemporaryRegionContainers.isEmpty();
    }

    private Controller.ElementInfo getElementInfo(ParentedView view)
    {
        return mElementInfoProvider.apply(view);
    }

    /**
     * The procedure of this visitor is, that the specified section is tracked inside the enclosing
     * structure, notably the root part, so that only the static containers inside the given section
     * are retrieved.
     */
    private static class Visitor extends DOMVisitorAdapter
    {
        /**
         * The section whose static containers are wanted; it is matched by identity.
         */
        private final AbstractSection mSection;
        /**
         * True from the start of the target section until the start of the next section of either
         * kind, so only static containers inside it are collected.
         */
        private boolean mSectionFound;
        /**
         * Region refs in document order, including duplicates and any null ref from a style.
         */
        private List<String> mRegionRefNames = new ArrayList<>();

        Visitor(AbstractSection section)
        {
            super(false, new PartInstancePath());
            mSection = section;
        }

        public List<String> getRegionRefNames()
        {
            return mRegionRefNames;
        }

        @Override
        public DOMVisitorResult visitSectionStart(Section element, Map userData) throws DOMVisitorException
        {
            // Every section start resets the flag, so the collection stops once another section
            // begins.
            mSectionFound = element == mSection;
            return super.visitSectionStart(element, userData);
        }

        @Override
        public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData) throws DOMVisitorException
        {
            mSectionFound = element == mSection;
            return super.visitAttachmentSectionStart(element, userData);
        }

        @Override
        public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData) throws DOMVisitorException
        {
            if (mSectionFound)
            {
                // Temporary static containers are skipped, so containers created by this class are
                // not taken for real ones.
                if (element.getStyle() != null && !element.isTemporary())
                    mRegionRefNames.add(element.getStyle().getRegionRef());
            }
            return super.visitStaticContainerStart(element, userData);
        }
    }

    /**
     * Collects the region refs of the non-temporary static containers of the given section by
     * visiting the whole root part. The returned list is never null.
     */
    private List<String> getRegionRefNames(RootPart rootPart, AbstractSection section)
    {
        Visitor visitor = new Visitor(section);
        try
        {
            rootPart.accept(visitor, null);
        }
        catch (DOMVisitorException e)
        {
            // the region names collected so far are returned
        }

        return visitor.getRegionRefNames();
    }

}
