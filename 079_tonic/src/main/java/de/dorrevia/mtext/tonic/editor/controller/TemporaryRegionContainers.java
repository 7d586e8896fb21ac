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
import de.dorrevia.mtext.tonic.editor.controller.Controller.ElementInfo;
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

/**
 * This class is responsible for the creation and the removal of "temporary region
 * containers".
 */
public class TemporaryRegionContainers
{
  /**
   * The list of the temporary container elements.
   */
  private final List<AbstractSectionContainer> mTemporaryRegionContainers = new ArrayList<>();

  /**
   * The predefined name for the body region.
   */
  private static final String BODY_REGION = "Body";

  private final Function<ParentedView, ElementInfo> mElementInfoProvider;

  /**
   * Creates a new instance of this class.
   *
   * @param elementInfoProvider Provider for the element info objects.
   */
  public TemporaryRegionContainers(Function<ParentedView,ElementInfo> elementInfoProvider)
  {
    // A missing provider is replaced by one that always answers null, so every page is skipped and
    // fillEmptyRegions returns FALSE instead of failing.
    mElementInfoProvider = elementInfoProvider == null ? view -> null : elementInfoProvider;
  }

  /**
   * Create empty region containers for empty regions in page views, which
   * belongs to the specified document.
   *
   * @param root The root element.
   * @param documentView The document view.
   * @param designMode TRUE, if the "design mode" is enabled.
   *
   * @return TRUE, if at least one empty region was filled.
   */
  public boolean fillEmptyRegions(Element root, DocumentView documentView,
    boolean designMode)
  {
    boolean emptyRegionsFilled = false;

    if (documentView != null)
    {
      // This map is shared by all pages, so a region created for a section on one page is not
      // created again for that section on later pages.
      Map<AbstractSection,List<String>> sectionRegions = new HashMap<>();
      List<String> regionRefNames = null;
      // The last page is recognized by identity in the loop below; only that page counts as last
      // for the produce-on-last-page rules.
      PageView lastPage = (PageView) documentView.getLastChild();
      AbstractSection currentSection = null;

      for (PageView pageView : documentView.getChildren())
      {
        ResponsiveLayout responsiveLayout = pageView.getProperty(
          FormatterStyleProperties.RESPONSIVE_PAGE_LAYOUT);
        PageLayout layout = pageView.getProperty(FormatterStyleProperties.PAGE_LAYOUT);
        ElementInfo elementInfo = this.getElementInfo(pageView);

        if (elementInfo != null && elementInfo.getElement() != null)
        {
          AbstractSection section = (AbstractSection) elementInfo.getElement();

          // Consecutive pages usually belong to the same section, so its referenced region names
          // are collected only when the section changes. regionRefNames is always set here before
          // its first use, because currentSection starts as null.
          if (section != currentSection)
          {
            regionRefNames = this.getRegionRefNames(root.getRoot().getRootPart(), section);
            currentSection = section;
          }

          emptyRegionsFilled |= this.fillEmptyRegions(elementInfo, pageView, layout,
            responsiveLayout, pageView == lastPage, sectionRegions, root,
            designMode, regionRefNames);
        }
      }
    }

    return emptyRegionsFilled;
  }

  /**
   * Ensures a referencing of all empty regions in the specified page view.
   *
   * @param elementInfo Element info for the page view.
   * @param pageView The page view.
   * @param layout The page layout.
   * @param responsiveLayout The optional responsive layout (maybe NULL).
   * @param lastPage TRUE, if the specified page view the last page view.
   * @param sectionRegions Info about the created regions.
   * @param root The root element.
   * @param designModeEnabled State of the design mode flag.
   * @param regionRefNames The region names already referenced by static
   * containers of the section.
   *
   * @return TRUE, if at least one empty region was filled.
   */
  boolean fillEmptyRegions(ElementInfo elementInfo, PageView pageView,
    PageLayout layout, ResponsiveLayout responsiveLayout, boolean lastPage,
    Map<AbstractSection,List<String>> sectionRegions, Element root,
    boolean designModeEnabled, List<String> regionRefNames)
  {
    boolean result = false;

    if (elementInfo != null && elementInfo.getElement() != null)
    {
      AbstractSection section = (AbstractSection) elementInfo.getElement();
      // A Section includes the default body region; every other kind of section ignores body
      // regions.
      Region[] regions  = section instanceof Section
        ? layout.getRegions(new PageLayoutRegionFilterOptions(
        PageLayoutRegionFilterOptions.RegionFilterOptions.INCLUDE_DEFAULT_BODY_REGION))
        : layout.getRegions(new PageLayoutRegionFilterOptions(
        PageLayoutRegionFilterOptions.RegionFilterOptions.IGNORE_BODY_REGIONS));
      List<String> responsiveRegionNames = null;

      if (responsiveLayout != null)
      {
        Map<String,ResponsiveRegionInfo> responsiveRegions = ResponsiveLayoutResolver
          .resolveResponsiveRegions(responsiveLayout);

        responsiveRegionNames = new ArrayList<>(responsiveRegions.keySet());
      }

      // Sorting a copy keeps the array obtained from the layout in its original order.
      regions = Arrays.copyOf(regions, regions.length);
      RegionComparator regionComparator = new RegionComparator(layout);
      // The same comparator must be passed to Arrays.binarySearch in referenceEmptyRegions, which
      // needs the array in this order. Neighbours in this order are the regions placed just before
      // or after on the page.
      Arrays.sort(regions, regionComparator);

      // create container anchors for "empty" regions
      List<String> createdRegions = this.ensureSectionRegionList(sectionRegions, section);
      List<Region> emptyRegions = this.getEmptyRegions(regions, pageView,
        createdRegions, lastPage, designModeEnabled);
      // Regions that already have a non-temporary static container in this section are dropped,
      // matched without regard to case.
      this.excludeRegionsFromStaticContainers(regionRefNames, emptyRegions);
      ContainerParent containerParent = null;

      // Temporary sections get their containers under the root, and only when the root is a
      // SectionPart. Otherwise nothing is created.
      if (!section.isTemporary())
      {
        containerParent = section;
      }
      else
      {
        if (root instanceof SectionPart)
        {
          containerParent = ((SectionPart) root);
        }
      }

      if (containerParent != null)
      {
        // This is computed before already referenced responsive names are removed, so it can be
        // TRUE even when no container is created.
        result = (!emptyRegions.isEmpty() || (responsiveRegionNames != null && !responsiveRegionNames.isEmpty()));

        // If a responsive layout exists, create temporary container anchors for
        // all of its responsive regions, which don't have existing container anchors.
        if (responsiveRegionNames != null)
        {
          // This is an exact, case-sensitive match, unlike the name matching in
          // excludeRegionsFromStaticContainers.
          responsiveRegionNames.removeAll(regionRefNames);
          // With a responsive layout, the empty regions found above are not used for creating
          // containers.
          this.referenceResponsiveRegions(section, containerParent, sectionRegions,
            responsiveRegionNames);
        }
        else
        {
          // create temporary container for the empty regions
          this.referenceEmptyRegions(regions, emptyRegions, regionComparator,
            section, containerParent, sectionRegions);
        }
      }
    }

    return result;
  }

  private void excludeRegionsFromStaticContainers(List<String> regionRefNames,
    List<Region> emptyRegions)
  {
    List<Region> toDelete = new ArrayList<>();

    for (String regionRefName : regionRefNames)
    {
      for (Region region : emptyRegions)
      {
        if (region.getName().equalsIgnoreCase(regionRefName))
        {
          toDelete.add(region);
        }
      }
    }

    emptyRegions.removeAll(toDelete);
  }

  private List<String> ensureSectionRegionList(Map<AbstractSection,List<String>> sectionRegions,
    AbstractSection section)
  {
    List<String> createdRegions = sectionRegions.get(section);

    if (createdRegions == null)
    {
      createdRegions = new ArrayList<>();
      sectionRegions.put(section, createdRegions);
    }

    return createdRegions;
  }

  private void referenceEmptyRegions(Region[] regions, List<Region> emptyRegions,
    RegionComparator regionComparator, AbstractSection section,
    ContainerParent parent, Map<AbstractSection,List<String>> sectionRegions)
  {
    if (parent != null)
    {
      boolean previousFound = true;

      // Termination relies on every region in the list eventually being removed. getEmptyRegions
      // never returns a name already recorded for the section, so the check below always succeeds
      // for them.
      while (!emptyRegions.isEmpty())
      {
        boolean found = false;

        // The loop runs backwards so that removing index i does not skip the next element.
        for (int i = emptyRegions.size() - 1; i >= 0; i--)
        {
          Region region = emptyRegions.get(i);
          String regionName = region.getName();

          if (!regionReferenced(regionName, section, sectionRegions))
          {
            String insertBeforeName = null;
            String insertAfterName = null;

            if (previousFound)
            {
              Region insertBefore = null;
              Region insertAfter = null;

              int index = Arrays.binarySearch(regions, region, regionComparator);

              if (index > -1)
              {
                if (index > 0)
                {
                  insertAfter = regions[index - 1];

                  insertAfterName = this.getRegionNameOrBody(insertAfter);
                }

                if (index + 1 < regions.length)
                {
                  insertBefore = regions[index + 1];
                  insertBeforeName = this.getRegionNameOrBody(insertBefore);
                }

                // Placing a region next to a neighbour that already has a container only works if
                // one neighbour is no longer pending. Regions whose neighbours are all still
                // pending wait for a later pass.
                if (previousFound
                  && (insertBefore == null || emptyRegions.contains(insertBefore))
                  && (insertAfter == null || emptyRegions.contains(insertAfter)))
                {
                  // defer this region while none of its neighbour regions is
                  // referenced yet
                  continue;
                }
              }
            }

            found = true;
            previousFound = true;
            emptyRegions.remove(i);

            AbstractSectionContainer ref = this.referenceEmptyRegion(regionName, insertBeforeName,
              insertAfterName, section, parent, sectionRegions);

            mTemporaryRegionContainers.add(ref);
          }
        }

        // If a whole pass placed nothing, the next pass skips the neighbour lookup. The remaining
        // regions are then created without an anchor, so the loop always makes progress.
        previousFound = found;
      }
    }
  }

  private void referenceResponsiveRegions(AbstractSection section,
    ContainerParent parent, Map<AbstractSection,List<String>> sectionRegions,
    List<String> responsiveRegionNames)
  {
    if (responsiveRegionNames != null)
    {
      for (int i = 0; i < responsiveRegionNames.size(); i++)
      {
        String regionName = responsiveRegionNames.get(i);
        // Neighbour names follow the order of the list, which comes from the key order of the
        // resolved responsive region map.
        String insertAfter = i > 0 ? responsiveRegionNames.get(i - 1) : null;
        String insertBefore = i < responsiveRegionNames.size() - 1 ? responsiveRegionNames.get(i + 1) : null;

        if (!this.regionReferenced(regionName, section, sectionRegions))
        {
          AbstractSectionContainer ref = this.referenceEmptyRegion(regionName, insertBefore,
            insertAfter, section, parent, sectionRegions);

          mTemporaryRegionContainers.add(ref);
        }
      }
    }
  }

  /**
   * Null or empty names map to "Body", the same way containers without a region reference are
   * treated in referenceEmptyRegion.
   */
  private String getRegionNameOrBody(Region insertAfter)
  {
    String result = insertAfter.getName();

    if (result != null && result.length() != 0)
    {
      return result;
    }

    return  BODY_REGION;
  }

  private AbstractSectionContainer referenceEmptyRegion(String regionName,
    String insertBefore, String insertAfter, AbstractSection section,
    ContainerParent parent, Map<AbstractSection,List<String>> sectionRegions)
  {
    ElementList<?> children = parent.getChildren();
    int insertIndex = -1;

    // The first child container whose region reference matches either neighbour decides the
    // position. A match on insertBefore inserts at its index, and a match on insertAfter inserts
    // one past it. If nothing matches, insertIndex stays -1 and the position from builder(parent)
    // is kept.
    if (insertBefore != null || insertAfter != null)
    {
      for (int i = 0; i < children.size(); i++)
      {
        Element e = children.get(i);

        if (e instanceof AbstractContainer)
        {
          Style<?> style = ((AbstractContainer) e).getStyle();
          String ref = style.getProperty(RegionProperties.REGION_REF);

          if (ref == null || ref.length() == 0)
          {
            ref = BODY_REGION;
          }

          if (ref.equals(insertBefore))
          {
            insertIndex = i;
            break;
          }

          if (ref.equals(insertAfter))
          {
            insertIndex = i + 1;
            break;
          }
        }
      }
    }

    AbstractContainer.Builder<?,?> containerBuilder;

    // The body region gets a flow Container; every other region gets a StaticContainer. Both carry
    // the region name as their region reference.
    if (BODY_REGION.equalsIgnoreCase(regionName))
    {
      containerBuilder = Container.builder(parent);

      AbstractStyle.Builder<?,?> styleBuilder = ContainerStyle.builder();
      ((ContainerStyle.Builder) styleBuilder).setRegionRef(regionName);

      containerBuilder.setStyle(styleBuilder.build());
    }
    else
    {
      containerBuilder = StaticContainer.builder(parent);

      AbstractStyle.Builder<?,?> styleBuilder = StaticContainerStyle.builder();
      ((StaticContainerStyle.Builder) styleBuilder).setRegionRef(regionName);

      containerBuilder.setStyle(styleBuilder.build());
    }

    if (insertIndex > -1)
    {
      containerBuilder.setParent(parent, insertIndex);
    }

    // Only the container is recorded for removal. Marking the container, paragraph and span
    // temporary lets removeTemporaryChild treat the whole subtree as temporary.
    containerBuilder.setTemporary(true);
    AbstractSectionContainer container = (AbstractSectionContainer) containerBuilder.build();

    Par.Builder parBuilder = Par.builder(container);
    parBuilder.setTemporary(true);
    Par par = (Par) parBuilder.build();

    Span.Builder spanBuilder = Span.builder(par);
    spanBuilder.setTemporary(true);
    Span span = (Span) spanBuilder.build();

    // The empty text inside a span inside a paragraph gives the empty region a place that can hold
    // content.
    Text.Builder textBuilder = Text.builder(span);
    textBuilder.setText("");
    textBuilder.build();

    // Recording the name keeps regionReferenced from creating the region again for this section.
    List<String> list = this.ensureSectionRegionList(sectionRegions, section);
    list.add(regionName);

    return container;
  }

  private boolean regionReferenced(String regionName, AbstractSection section,
    Map<AbstractSection,List<String>> sectionRegions)
  {
    List<String> list = sectionRegions.get(section);

    return list != null && list.contains(regionName);
  }

  /**
   * Compares two region.
   */
  private static class RegionComparator implements Comparator<Region>
  {
    private final int mPageHeight;
    private final int mPageWidth;

    /** Creates a new instance of this class.
     * @param layout Layout to be used.
     */
    public RegionComparator(PageLayout layout)
    {
      UnitValue height = layout.getPageSize().getHeight();
      UnitValue width = layout.getPageSize().getWidth();
      boolean landscape = layout.getLandscape();

      // In landscape the page size's width and height swap roles, so both comparisons use the
      // visible page orientation.
      mPageHeight = landscape ? width.getMpt() : height.getMpt();
      mPageWidth = landscape ? height.getMpt() : width.getMpt();
    }

    /**
     * Compares two region by their top and then by their left position.
     *
     * @param o1 The first region.
     * @param o2 The second region.
     *
     * @return Compare result.
     */
    @Override
    public int compare(Region o1, Region o2)
    {
      // Regions are ordered by top edge first, then by left edge. Equal positions compare as 0.
      int t1 = getDistance(o1.getTop(), mPageHeight);
      int t2 = getDistance(o2.getTop(), mPageHeight);
      int res = t1 - t2;

      if (res != 0)
      {
        return res;
      }

      int l1 = getDistance(o1.getLeft(), mPageWidth);
      int l2 = getDistance(o2.getLeft(), mPageWidth);
      return l1 - l2;
    }

    private int getDistance(RegionAnchor anchor, int pageSize)
    {
      UnitValue d = anchor.getDistance();

      // A SAME anchor measures from the top or left edge. Any other side measures from the
      // opposite edge, so the value is converted. For example, a page height of 1000 with a
      // distance of 200 from the bottom gives 800.
      return AnchorSide.SAME.equals(anchor.getAnchorSide()) ? d.getMpt() : (pageSize-d.getMpt());
    }
  }

  /**
   * Returns a list of empty regions of the specified page view. Also fill the
   * specified list of "created" regions with all names of existing region views.
   *
   * @param regions List of regions.
   * @param pageView The page view
   * @param createdRegions Info about the created regions.
   * @param lastPage TRUE, if the specified page view the last page view.
   * @param designMode TRUE, if the "design mode" is enabled.
   *
   * @return The created list.
   */
  private List<Region> getEmptyRegions(Region[] regions, PageView pageView,
    List<String> createdRegions, boolean lastPage, boolean designMode)
  {
    List<Region> result = new ArrayList<>();
    HashSet<String> names = new HashSet<>();

    for (Region region : regions)
    {
      String name = region.getName();

      // Outside design mode, a region only counts on the pages its produce-on-last-page setting
      // allows.
      if (designMode || this.checkLastPage(region, lastPage))
      {
        boolean isOptionalContainerRegion = isOptionalContainerRegion(pageView, region);

        // Region views present on this page are recorded as created, so later pages of the section
        // do not treat them as empty.
        if (!this.hasRegionView(pageView, region))
        {
          // Each name is considered once per page. Unnamed regions and optional container regions
          // are never filled.
          if (!Utils.isEmpty(name) && !names.contains(name) && !isOptionalContainerRegion)
          {
            if (!createdRegions.contains(name))
            {
              // A region whose view appears on a later page is not empty for the section.
              if (!this.hasContentOnNextPages(pageView, name))
              {
                result.add(region);
              }
            }

            names.add(name);
          }
        }
        else
        {
          createdRegions.add(name);
        }
      }
    }

    return result;
  }

  /**
   * Checks if the region belongs to an optional container region, which should not be displayed
   * if no child content or markers are present.
   *
   * @param pageView The page view to inspect.
   * @param region Region to be checked.
   *
   * @return TRUE, if the specified region represents an optional container region
   */
  private boolean isOptionalContainerRegion(PageView pageView, Region region)
  {
    List<PageViewOptionalContainerInfo> pageViewOptionalContainerInfos = pageView.getProperty(
      PageViewProperties.OPTIONAL_CONTAINER_REGIONS);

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

  private boolean hasContentOnNextPages(PageView pageView, String regionName)
  {
    DocumentView documentView = null;
    ParentedView temp = pageView;

    // The document view is found by walking up the parents. Without one, no later content is
    // found.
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
      for (PageView pv : documentView.getChildren())
      {
        if (!start && pv.equals(pageView))
        {
          start = true;
          continue;
        }

        if (start)
        {
          for (RegionView regionView : pv.getRegions())
          {
            // A page that starts a section ends this check; it and later pages contribute no region
            // views.
            if (pv != pageView && ViewPropertiesHandler.isFirstSectionPage(pv))
            {
              return false;
            }

            String viewName = regionView.getProperty(FormatterStyleProperties.NAME);

            if (regionName.equals(viewName))
            {
              return true;
            }
          }
        }
      }
    }

    return false;
  }

  private boolean hasRegionView(PageView pageView, Region region)
  {
    String regionName = region.getName();

    // Returning TRUE keeps unnamed regions out of the empty list. Their null name is still
    // recorded as created.
    if (regionName == null)
    {
      // unnamed regions are treated as present
      return true;
    }

    for (RegionView regionView : pageView.getRegions())
    {
      String viewName = regionView.getProperty(FormatterStyleProperties.NAME);

      if (regionName.equals(viewName))
      {
        return true;
      }
    }

    return false;
  }

  private boolean checkLastPage(Region region, boolean lastPage)
  {
    RegionProduceOnLastPage produceOnLastPage = region.getProduceOnLastPage();

    // AVOID regions count only on pages other than the last, ONLY regions count only on the last
    // page, and DEFAULT regions count on every page. Any other value never counts.
    if (!lastPage && RegionProduceOnLastPage.AVOID.equals(produceOnLastPage))
    {
      return true;
    }

    if (lastPage && RegionProduceOnLastPage.ONLY.equals(produceOnLastPage))
    {
      return true;
    }

    return RegionProduceOnLastPage.DEFAULT.equals(produceOnLastPage);
  }

  /**
   * Removes all temporary region containers and all of their content which were
   * added to the DOM with fillEmptyRegions().
   */
  public void removeTemporaryRegionContainers()
  {
    for (AbstractSectionContainer container : mTemporaryRegionContainers)
    {
      AbstractElement parent = (AbstractElement) container.getParent();

      // Containers already detached from their parent are skipped.
      if (parent != null)
      {
        parent.removeTemporaryChild(container);
      }
    }

    // Clearing the list means a second call removes nothing.
    mTemporaryRegionContainers.clear();
  }

  /**
   * Returns TRUE, if for this class currently no temporary container elements
   * exists.
   *
   * @return TRUE, if for this class currently no temporary container elements
   * exists.
   */
  public boolean isEmpty()
  {
    return mTemporaryRegionContainers.isEmpty();
  }

  private ElementInfo getElementInfo(ParentedView view)
  {
    return this.mElementInfoProvider.apply(view);
  }

  private static class Visitor extends DOMVisitorAdapter
  {
    private final AbstractSection mSection;
    private boolean mSectionFound;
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

    @SuppressWarnings("rawtypes")
    @Override
    public DOMVisitorResult visitSectionStart(Section element, Map userData)
      throws DOMVisitorException
    {
      // Every section start resets the flag, so static containers are collected only after the
      // start of the given section.
      mSectionFound = element == mSection;
      return super.visitSectionStart(element, userData);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element,
      Map userData) throws DOMVisitorException
    {
      mSectionFound = element == mSection;
      return super.visitAttachmentSectionStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitStaticContainerStart(StaticContainer element,
      Map userData) throws DOMVisitorException
    {
      // Temporary containers are excluded, so containers created by this class never count as
      // existing references.
      if (mSectionFound && element.getStyle() != null && !element.isTemporary())
      {
        mRegionRefNames.add(element.getStyle().getRegionRef());
      }

      return super.visitStaticContainerStart(element, userData);
    }
  }

  private List<String> getRegionRefNames(RootPart rootPart, AbstractSection section)
  {
    Visitor visitor = new Visitor(section);

    try
    {
      // Visiting can stop with an exception. The names collected up to that point are still
      // returned.
      rootPart.accept(visitor, null);
    }
    catch (DOMVisitorException e)
    {
      // ignore
    }

    return visitor.getRegionRefNames();
  }
}
