package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SectionProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.format.PartialFormatterFactory;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.responsive.GridColumn;
import de.dorrevia.mtext.tonic.responsive.GridRow;
import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayouts;
import de.dorrevia.mtext.tonic.responsive.ResponsiveValue;
import de.dorrevia.mtext.tonic.responsive.resolve.ColumnInfo;
import de.dorrevia.mtext.tonic.responsive.resolve.ResponsiveLayoutResolver;
import de.dorrevia.mtext.tonic.responsive.resolve.ResponsiveRegionInfo;
import de.dorrevia.mtext.tonic.responsive.resolve.RowInfo;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.ElementProperties;
import de.dorrevia.mtext.tonic.view.proptypes.ElementType;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * <p>Provider of adapted page layout for the dedicated page.
 * Handles also getting the responsive layout and getting the participating views with
 * correct positions and sizes </p>
 */
public class PageLayoutProvider {
    private final int mInitialPageNumber;
    private PageSide mFirstPageSide;
    private PageSide mExpectedPageSide;
    private DuplexMode mDuplexMode;

    private ResponsiveLayout mResolvedResponsiveLayout ;            // the chosen layout from the layout list according to media queries
    private Map<String, ResponsiveRegionInfo> mResponsiveRegionsInfoMap;    // contains all responsive regions in the resolved layout
    private Map<ResponsiveRegionInfo, RegionView> mResponsiveRegionInfoToViewMap = new HashMap<>(); //to allow lookup from responsiveRegionInfo to regionViews for getting content height of the regions

    private ResponsiveContentSizeProvider mContentSizeProvider;

    /**
     * Page side and duplex mode are only read when the style supports the section property group.
     * Otherwise both stay null: the first page is not forced to a side and simplex mode is off.
     */
    public PageLayoutProvider(int initialPageNumber, PageSide expectedPageSide, Style<?> style) {
        mInitialPageNumber = initialPageNumber;
        mExpectedPageSide = expectedPageSide;

        if (style.isPropertyGroupSupported("SectionPropertyGroup")) {
            mFirstPageSide = style.getProperty(SectionProperties.PAGE_SIDE);
            mDuplexMode = style.getProperty(SectionProperties.DUPLEX_MODE);
        }
    }

    public void moveExpectedSide(boolean forward) {
        // Switches between FRONT and BACK. A null side becomes BACK.
        mExpectedPageSide = PageSide.BACK.equals(mExpectedPageSide) ? PageSide.FRONT : PageSide.BACK;
    }

    public PageSide getExpectedPageSide() {
        return mExpectedPageSide;
    }

    /**
     * Get an adapted page layout.
     * The adaptation depends on the current state and the expected state.
     */
    public PageLayout getPageLayout(PageType type, PageLayouts elementPageLayouts, PageLayouts defaultPageLayouts, FormattingDetails sectionDetails, Element element) {
        // check for forced page type from the document model
        PageType forcedPageType = getForcedPageType(sectionDetails.getDocumentPageNumber(), element);
        if (forcedPageType != null) {
            type = forcedPageType;
        }

        PageLayouts pageLayouts = null;
        if (elementPageLayouts != null) {
            pageLayouts = elementPageLayouts;
        } else {
            pageLayouts = defaultPageLayouts;
        }
        // get the layout for the page type
        PageLayout currentLayout = pageLayouts.getPageLayout(type);

        // no page layout for this page type is found so lets return the default page of the current layout element
        if (currentLayout == null) {
            currentLayout = pageLayouts.getDefault();
            if (currentLayout == null) {
                // if there is even no default for that section the default section has to be chosen
                currentLayout = defaultPageLayouts.getDefault();
            }
        }

        return currentLayout;
    }

    /**
     * Get the type of the current page.
     */
    public PageType getPageType(FormattingDetails sectionDetails, PageLayouts availableLayouts) {
        return getPageType(sectionDetails.getSectionPageNumber(), availableLayouts);
    }

    /**
     * Get the type of the current page.
     */
    public PageType getPageType(int sectionPageNumber, PageLayouts availableLayouts) {
        // check if the attribute for forced page side is set for this and the following pages
        if (isForcedFrontPage(sectionPageNumber)) {
            mExpectedPageSide = PageSide.FRONT;
        } else if (isForcedBackPage(sectionPageNumber)) {
            mExpectedPageSide = PageSide.BACK;
        }

        if (availableLayouts != null) {
            // Decide if this is the first page, a right page or a left page
            // and check if there is a page layout for the page type.
            // If there is no layout we fall back to the default page layout
            if (sectionPageNumber == mInitialPageNumber && availableLayouts.getFirst() != null) {
                return PageType.FIRST;
            } else {
                PageType result = getPageSide(sectionPageNumber);
                if (result != null && availableLayouts.getPageLayout(result) != null) {
                    return result;
                }
            }
        }

        return PageType.DEFAULT;
    }

    private PageType getPageSide(int sectionPageNumber) {
        // In simplex mode every page after the first is a front page.
        if (isSimplexMode()) {
            return PageType.FRONT;
        }


        if (isForcedFrontPage(sectionPageNumber)) {
            return PageType.FRONT;
        } else if (isForcedBackPage(sectionPageNumber)) {
            return PageType.BACK;
        } else {
            if (isFrontPage()) {
                return PageType.FRONT;
            } else {
                return PageType.BACK;
            }
        }
    }

    private PageType getForcedPageType(int pageNumber, Element element) {
        // Without a registered designer context, no page type is forced.
        DesignerContext dmc = ContextRegistry.getInstance().get(DesignerContext.class);
        if (dmc != null) {
            return dmc.getForcedPageType(element, pageNumber);
        } else {
            return null;
        }
    }

    private boolean isFrontPage() {
        //a missing expected page side counts as front page
        if (mExpectedPageSide == null || PageSide.FRONT.equals(mExpectedPageSide)) {
            return true;
        }

        return false;
    }

    private boolean isForcedFrontPage(int currentPageCounter) {
        if (currentPageCounter == mInitialPageNumber && PageSide.FRONT.equals(mFirstPageSide)) {
            return true;
        }
        return false;
    }

    private boolean isForcedBackPage(int currentPageCounter) {
        if (currentPageCounter == mInitialPageNumber && PageSide.BACK.equals(mFirstPageSide)) {
            return true;
        }
        return false;
    }

    private boolean isSimplexMode() {
        return (DuplexMode.SIMPLEX.equals(mDuplexMode));
    }

    public DuplexMode getDuplexMode() {
        return mDuplexMode;
    }

    /**
     * resolve responsive layout according to media queries, initialize positions and sizes of the layout grid column's edges
     * @param responsiveLayouts that hold informations to resolve the layout grid columns and the responsive regions
     */
    public void intResponsiveLayout (ResponsiveLayouts responsiveLayouts) {
        if (responsiveLayouts == null) {
            return;
        }

        // Requires setContentSizeProvider to have been called first. A null or empty layout list
        // returns early and leaves any earlier resolved layout and region map as they were.
        int avaiableWidthPX = mContentSizeProvider.provideContentWidth();
        ResponsiveLayout resolvedLayout = null; // chosen layout from list if layouts
        ResponsiveLayout defaultLayout = null;

        List<ResponsiveLayout> layouts = responsiveLayouts.getLayouts();
        if (Utils.isEmpty(layouts)) {
            return;
        }

        for (ResponsiveLayout responsiveLayout : layouts) {
            MediaQuery mediaQuery = responsiveLayout.getMediaQuery();
            // A layout without a media query or without a minimum width counts as a default. Only
            // the first one found is kept.
            if (mediaQuery == null || mediaQuery.getMinMediaWidth() == null) { // default layout has no media query
                if (defaultLayout == null) { // only the first default layout is used
                    defaultLayout = responsiveLayout;
                }
            } else {
                double responsiveLayoutMinMediaWidth = mediaQuery.getMinMediaWidth().getValue();
                // Picks the layout with the largest minimum media width that still fits the
                // available pixel width. Because the comparison is strict, the first of several
                // layouts with equal widths wins.
                if ((responsiveLayoutMinMediaWidth <= avaiableWidthPX) && (resolvedLayout == null || resolvedLayout.getMediaQuery().getMinMediaWidth().getValue() < responsiveLayoutMinMediaWidth)) {
                    resolvedLayout = responsiveLayout;
                }
            }
        }

        //if no other layout is matching the available content width the default layout will be resolved
        if (resolvedLayout == null) {
            resolvedLayout = defaultLayout;
        }
        mResolvedResponsiveLayout = resolvedLayout;

        if (mResolvedResponsiveLayout != null) {
            List<GridColumn> gridColumns = mResolvedResponsiveLayout.getGrid().getGridColumns();
            PixelValue columnGap = mResolvedResponsiveLayout.getGrid().getColumnGap(); // gap between columns
            double horizontalSpace = mContentSizeProvider.provideContentWidthMpt(); // content width in mpt
            double fragmentRate =  0.0; // sum of the fraction values
            double columnGapValue = 0.0; //gap between columns in mpt
            if (columnGap != null) {
                columnGapValue = mContentSizeProvider.providePxToMptConversion(columnGap.getValue());
            }

            // First pass: pixel columns and the n-1 gaps between n columns are taken from the
            // content width, and fraction values are summed. An auto column counts as 1fr.
            for (GridColumn gridColumn: gridColumns) {
                ResponsiveValue responsiveValue = gridColumn.getResponsiveValue();
                if (responsiveValue.getResponsiveUnit().equals(ResponsiveValue.ResponsiveUnit.FRAGMENT)) {
                    fragmentRate += responsiveValue.getValue();
                } else if (responsiveValue.getResponsiveUnit().equals(ResponsiveValue.ResponsiveUnit.PIXEL)) {
                    horizontalSpace -= mContentSizeProvider.providePxToMptConversion(responsiveValue.getValue());
                } else if (ResponsiveValue.RESPONSIVE_AUTO.equals(responsiveValue)) {
                    fragmentRate += 1.0; //the auto value will be equivalent to 1fr
                }

                // No gap follows the last column.
                if (gridColumns.indexOf(gridColumn) != gridColumns.size() - 1) { //if it's not the last column the gap has to be subtracted from the horizontal space
                    horizontalSpace -= columnGapValue;
                }
            }

            // Example: width 1000 mpt, columns 1fr, 2fr and a pixel column converting to 200 mpt,
            // gap 10. The remaining space is 1000 - 200 - 20 = 780 and one fragment is 260. This
            // gives widths 260, 520, 200 at offsets 0, 270, 800. With no fraction or auto columns,
            // the double division gives no exception and the fragment is never read.
            double fragment = horizontalSpace / fragmentRate;
            double columnOffset = 0.0; // represents the x position of a column
            List<ColumnInfo> columnInfos = new ArrayList<>();
            for (GridColumn gridColumn: gridColumns) {
                double columnWidth = 0.0; // width of a column
                ResponsiveValue responsiveValue = gridColumn.getResponsiveValue();
                if (responsiveValue.getResponsiveUnit().equals(ResponsiveValue.ResponsiveUnit.FRAGMENT)) {
                    columnWidth = fragment * responsiveValue.getValue();
                } else if (responsiveValue.getResponsiveUnit().equals(ResponsiveValue.ResponsiveUnit.PIXEL)) {
                    columnWidth = mContentSizeProvider.providePxToMptConversion(responsiveValue.getValue());
                } else if (ResponsiveValue.RESPONSIVE_AUTO.equals(responsiveValue)) {
                    columnWidth = fragment;
                }
                columnInfos.add(new ColumnInfo(columnWidth, columnOffset, responsiveValue, columnGapValue));
                columnOffset += columnWidth; //the start of the next column
                // The next column starts after this column's width plus one gap.
                columnOffset += columnGapValue;
            }

            Map<String, ResponsiveRegionInfo> regionInfoMap = ResponsiveLayoutResolver.resolveResponsiveRegions(mResolvedResponsiveLayout);
            // Calculating responsive region positions and sizes:
            for (Map.Entry<String, ResponsiveRegionInfo> e : regionInfoMap.entrySet()) {
                ResponsiveRegionInfo responsiveRegionInfo = e.getValue();
                // A region runs from the start offset of its starting column to the end offset of
                // its ending column.
                double xPositionMpt = columnInfos.get(responsiveRegionInfo.getStartingCoordinate().getColumnIndex()).getStartXOffset();
                double widthMpt = columnInfos.get(responsiveRegionInfo.getEndingCoordinate().getColumnIndex()).getEndXOffset() - columnInfos.get(responsiveRegionInfo.getStartingCoordinate().getColumnIndex()).getStartXOffset();
                responsiveRegionInfo.initXPositionAndWidth(xPositionMpt, widthMpt);
            }

            mResponsiveRegionsInfoMap = regionInfoMap;
        }
    }

    public void setContentSizeProvider (ResponsiveContentSizeProvider editorSizeProvider) {
        mContentSizeProvider = editorSizeProvider;
    }

    public ResponsiveRegionInfo getRegionInfoByName(String regionName) {
        return mResponsiveRegionsInfoMap.get(regionName);
    }

    public void storeFormattedResponsiveRegionView(ResponsiveRegionInfo regionInfo, RegionView regionView) {
        mResponsiveRegionInfoToViewMap.put(regionInfo, regionView);
    }

    public ResponsiveLayout getResolvedResponsiveLayout() {
        return mResolvedResponsiveLayout;
    }

    /**
     * Distribute the page content height among the participating rows according to the corresponding row height
     * or fraction values. After the row sizes have been computed the ResponsiveRegions and the fill views will be
     * positioned and sized accordingly.
     */
    public void computeViewsRemainingSizes (PageView page, TonicFormatter formatter) {
        List<GridRow> gridRows = mResolvedResponsiveLayout.getGrid().getGridRows();
        PixelValue rowGap = mResolvedResponsiveLayout.getGrid().getRowGap();
        double rowGapMpt = 0.0; //gap between 2 Rows in mpt
        if (rowGap != null) {
            rowGapMpt = mContentSizeProvider.providePxToMptConversion(rowGap.getValue());
        }

        List<RowSize> rowSizes = new ArrayList<>(); // track sizes for each row
        for (GridRow gridRow: gridRows) {
            rowSizes.add(new RowSize(gridRow));
        }

        List<ResponsiveRegionInfo> responsiveRegions = new ArrayList<>(mResponsiveRegionsInfoMap.values());

        //*************sizing rows****************
        //initialize sizing
        for (GridRow gridRow: gridRows) {
            // An auto row starts at the largest content height of the single-row regions placed
            // only in it. That same height becomes its limit, so overflow from spanning regions
            // can grow it up to that point first.
            if (gridRow.hasAutoResponsiveValue()) { //track sizing function auto
                for (ResponsiveRegionInfo responsiveRegionInfo : responsiveRegions) {
                    int startingRowIndex = responsiveRegionInfo.getStartingCoordinate().getRowIndex();
                    int endingRowIndex = responsiveRegionInfo.getEndingCoordinate().getRowIndex();
                    int rowIndex = gridRows.indexOf(gridRow);
                    if (startingRowIndex == rowIndex && endingRowIndex == rowIndex) {
                        if (responsiveRegionInfo.getRowSpan() == 1) { // for the tracks in the responsive regions with rowspan 1
                            RowSize rowSize = rowSizes.get(rowIndex);
                            int contentHeight = getContentHeight(responsiveRegionInfo);
                            rowSize.setBaseSizeMpt(Math.max(rowSize.getBaseSizeMpt(), contentHeight));

                            //Limit initialization:
                            if (rowSize.getLimit() == Double.MAX_VALUE) { //Limit not initialized yet
                                rowSize.setLimit(contentHeight);
                            } else {//if limit was already initialized it will be set to be the max of the content heights
                                rowSize.setLimit(Math.max(rowSize.getLimit(), contentHeight));
                            }
                        }
                    }
                }
            }
        }

        //*****Scan trough rows with row span (from 2 up to the row count) to initialize BaseSize and Limit
        for (int regionSpan = 2; regionSpan <= gridRows.size(); regionSpan++) {
            //to store baseSizes for the rows participating in the responsive region temporarily
            //to avoid problems with having 2 row attached to the same row track size
            Map<RowSize, RowSize> rowSizeTotempRowSizeMap = new HashMap<>();
            for (int regionIndex = responsiveRegions.size() - 1; regionIndex >= 0; regionIndex--) { //scan trough responsiveRegions from the end to the start
                ResponsiveRegionInfo responsiveRegionInfo = responsiveRegions.get(regionIndex);
                if (responsiveRegionInfo.getRowSpan() == regionSpan) {
                    int startingRowIndex = responsiveRegionInfo.getStartingCoordinate().getRowIndex();
                    int endingRowIndex = responsiveRegionInfo.getEndingCoordinate().getRowIndex();
                    boolean rowWithFractionFound = false;

                    for (int rowRegionIndex = startingRowIndex; rowRegionIndex <= endingRowIndex; rowRegionIndex++) { //scan trough rows in the region
                        GridRow gridRow = gridRows.get(rowRegionIndex);
                        if (gridRow.hasFragmentResponsiveValue()) {
                            rowWithFractionFound = true;
                            break; //fragment width will be handled separately later (with the 1x rows)
                        }
                    }

                    if (!rowWithFractionFound) {
                        distributeOverflow(responsiveRegionInfo, rowSizes, rowGapMpt, rowSizeTotempRowSizeMap);
                    }
                }
            }

            //after overflow distribution tracks with same dimensions will get their baseSize from the temp
            //to avoid the user of the temp sizes in more than one region with same rowspans
            for (GridRow gridRow: gridRows) {
                int rowIndex = gridRows.indexOf(gridRow);
                RowSize rowSize = rowSizes.get(rowIndex);
                RowSize tempRowSize = rowSizeTotempRowSizeMap.get(rowSize);
                if (tempRowSize != null) {
                    rowSize.setBaseSizeMpt(tempRowSize.getBaseSizeMpt());
                }

                if (rowSize.getLimit() == Double.MAX_VALUE && rowSize.getBaseSizeMpt() > 0.0) {
                    rowSize.setLimit(rowSize.getBaseSizeMpt());
                }
            }
        }

        //**********find the max fraction ratio**********
        //(spaceToFill / FrSize) for each track, the maximum of those is the max fraction ratio
        double maxFragmentFractionValue = 0.0;
        for (ResponsiveRegionInfo responsiveRegionInfo: responsiveRegions) {
            int startingRowIndex = responsiveRegionInfo.getStartingCoordinate().getRowIndex();
            int endingRowIndex = responsiveRegionInfo.getEndingCoordinate().getRowIndex();
            double fragmentSUM = 0.0;
            double totalGap = 0.0;
            int spaceToDistribute = getContentHeight(responsiveRegionInfo);
            for (int i = startingRowIndex; i <= endingRowIndex; i ++) {
                GridRow gridRow = gridRows.get(i);
                ResponsiveValue responsiveValue = gridRow.getResponsiveValue();
                if (i != startingRowIndex) {
                    totalGap += rowGapMpt;
                }
                if (gridRow.hasFragmentResponsiveValue())  {
                    fragmentSUM += responsiveValue.getValue();
                } else {
                    spaceToDistribute -= rowSizes.get(i).getBaseSizeMpt();
                }
            }
            spaceToDistribute -= totalGap;

            if (spaceToDistribute > 0 && fragmentSUM > 0.0) {
                maxFragmentFractionValue = Math.max(maxFragmentFractionValue, (spaceToDistribute / fragmentSUM));
            }
        }

        //*******Calculate all row heights according to the max fraction ratio*******
        double rowOffset = 0.0;
        List<RowInfo> rowInfos = new ArrayList<>();
        for (GridRow gridRow: gridRows) {
            int rowIndex = gridRows.indexOf(gridRow);
            if (gridRow.hasFragmentResponsiveValue()) {
                // A fraction row's height is the max ratio times its fraction, cut to whole units.
                // With ratio 76.67, 1fr gives 76 and 2fr gives 153.
                rowSizes.get(rowIndex).setBaseSizeMpt((int) (maxFragmentFractionValue * gridRow.getResponsiveValue().getValue()));
            }
            double rowHeight = rowSizes.get(rowIndex).getBaseSizeMpt();

            RowInfo rowInfo = new RowInfo(rowHeight, rowOffset, gridRow.getResponsiveValue(), rowGapMpt);
            rowInfos.add(rowInfo);
            rowOffset += rowHeight;
            rowOffset += rowGapMpt;
        }

        //region and fill view positioning and sizing
        for (ResponsiveRegionInfo responsiveRegionInfo: responsiveRegions) {
            int startingRowIndex = responsiveRegionInfo.getStartingCoordinate().getRowIndex();
            int endingRowIndex = responsiveRegionInfo.getEndingCoordinate().getRowIndex();
            double regionHeightMpt = 0;

            for (int i = startingRowIndex; i <= endingRowIndex; i++) {
                RowInfo rowInfo = rowInfos.get(i);
                if (i != startingRowIndex) {
                    regionHeightMpt += rowInfo.getGap();
                }
                regionHeightMpt += rowInfo.getRowHeight();
            }

            RegionView regionView = mResponsiveRegionInfoToViewMap.get(responsiveRegionInfo);
            // This must come after setSize, because the footnote container is pinned to the bottom
            // of the new region height.
            if (regionView != null) {
                regionView.setPosition(regionView.getPosition().getX(), (int) rowInfos.get(startingRowIndex).getStartYOffset());
                regionView.setSize(regionView.getSize().getX(), (int) regionHeightMpt);
                handleFootnoteContainerPosition(regionView);
            }
        }
        handleResponsiveFillViews(formatter);
        // The page height becomes the bottom of the last row, which includes every row and gap
        // above it.
        page.setSize(page.getSize().getX(), (int) rowInfos.get(rowInfos.size() - 1).getEndYOffset());
    }

    private static void handleResponsiveFillViews(TonicFormatter formatter) {
        List<ParentedView> responsiveFillViews = formatter.getResponsiveFillViews();

        if (!responsiveFillViews.isEmpty()) {
            for (ParentedView parentedViewToFill : responsiveFillViews) {
                if (parentedViewToFill instanceof BoxView) {
                    int viewHeight = parentedViewToFill.getHeight();
                    Point contentSize = PartialFormatterFactory.createInitialPoint();
                    int distributionRatio = 0;

                    //compute content height
                    for (int i = 0; i < ((BoxView) parentedViewToFill).getChildCount(); i++) {
                        ParentedView childView = ((BoxView) parentedViewToFill).getChild(i);
                        if (!ElementType.FOOTNOTES_CONTAINER.equals(childView.getProperty(ElementProperties.TYPE))) {
                            contentSize = FormatterUtils.getMaxBottomPosition(contentSize, childView);
                            if (childView instanceof BoxView && (ViewPropertiesHandler.isFillHeight((BoxView) childView))) {
                                distributionRatio += 1;
                            }
                        } else {
                            // A footnote container is not content to stretch. Its height is taken
                            // out of the space the fill children may use.
                            viewHeight -= childView.getHeight(); // Set view height to the area for the main content without the footnote container size
                        }
                    }

                    if (contentSize.getY() < viewHeight) {
                        Iterable<ParentedView> children = ((BoxView) parentedViewToFill).getChildren();
                        // The leftover height is split evenly among the fill-height children using
                        // integer division, so any remainder stays unused. For example, 10 split
                        // among 3 gives 3 each. Each later non-footnote child moves down by the
                        // growth already given to the fill children before it.
                        int heightToDistribute = viewHeight - contentSize.getY();
                        if (distributionRatio > 0) {
                            int distributon = heightToDistribute / distributionRatio;
                            int shift = 0;
                            for (ParentedView childView : children) {
                                if (!ElementType.FOOTNOTES_CONTAINER.equals(childView.getProperty(ElementProperties.TYPE))) {
                                    if (shift != 0) {
                                        childView.setPosition(childView.getLeft(), childView.getTop() + shift);
                                    }
                                    if (childView instanceof BoxView && (ViewPropertiesHandler.isFillHeight((BoxView) childView))) {
                                        childView.setSize(childView.getWidth(), childView.getHeight() + distributon);
                                        shift += distributon;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The list is emptied so each fill view is stretched only once.
            responsiveFillViews.clear();
        }
    }

    private static void handleFootnoteContainerPosition(RegionView regionView) {
        for (int i = 0; i < regionView.getChildCount(); i++) {
            ParentedView childView = regionView.getChild(i);
            if (ElementType.FOOTNOTES_CONTAINER.equals(childView.getProperty(ElementProperties.TYPE))) {
                // Only the first footnote container is moved. It is placed flush with the region's
                // bottom edge.
                childView.setPosition(childView.getLeft(), regionView.getHeight() - childView.getHeight());
                return;
            }
        }
    }

    /**
     * Distributes the extra size among the rows in one specific region.
     */
    private void distributeOverflow(ResponsiveRegionInfo regionInfo, List<RowSize> rowSizes, double rowGap, Map<RowSize, RowSize> rowSizeTotempRowSizeMap) {
        int startingRowIndex = regionInfo.getStartingCoordinate().getRowIndex();
        int endingRowIndex = regionInfo.getEndingCoordinate().getRowIndex();
        int regionContentHeightMpt = getContentHeight(regionInfo); //the actual content height of the region

        // Overflow is the content height minus the current base sizes of the spanned rows and the
        // gaps between them. Example: content 200, rows 50 and 60, gap 10 gives an overflow of 80.
        // Zero or negative means the rows already fit and nothing changes.
        double overFlow = regionContentHeightMpt;
        for (int rowIndex = startingRowIndex; rowIndex <= endingRowIndex; rowIndex++) {
            if (rowIndex != startingRowIndex) {
                overFlow -= rowGap;  //the row gaps will also be taken into consideration
            }
            overFlow -= rowSizes.get(rowIndex).getBaseSizeMpt(); //track overFlow starting from the contentHeight
        }

        if (overFlow <= 0.0) {
            return;
        }

        List<RowSize> regionRowSizes = new ArrayList<>();   //will contain the row sizes according for the current responsive region
        for (int rowIndex = startingRowIndex; rowIndex <= endingRowIndex; rowIndex++) {
            regionRowSizes.add(rowSizes.get(rowIndex));
        }

        //sort rows in increasing order according to limit size
        regionRowSizes.sort(new Comparator<RowSize>() {
            @Override
            public int compare(RowSize first, RowSize second) {
                double firstRowLimit = first.getLimit();
                double secondRowLimit = second.getLimit();
                return (int)(firstRowLimit - secondRowLimit);
            }
        });
        //now to use the growth based on BaseSize up to the Limit
        List<RowSize> rowSizesToExpand = regionRowSizes.stream().filter(rs -> rs.getBaseSizeMpt() < rs.getLimit()).collect(Collectors.toList());
        if (rowSizesToExpand.size() > 0) {
            handleEqualOverFlowDistributionAmongTracks(rowSizesToExpand, overFlow, true, rowSizeTotempRowSizeMap);
        } else { // if no track is below its limit distribute equal extra height among all of them
            handleEqualOverFlowDistributionAmongTracks(regionRowSizes, overFlow, false, rowSizeTotempRowSizeMap);
        }
    }

    private static void handleEqualOverFlowDistributionAmongTracks(List<RowSize> rowSizesToExpand, double overFlow, boolean enforceLimit, Map<RowSize, RowSize> rowSizeTotempRowSizeMap) {
        // The overflow is split evenly. With 80 over two rows, each row gets 40. When the limit is
        // enforced, every row that would pass its limit lowers the share by the amount it would
        // exceed.
        double overflowPerTrack = overFlow / rowSizesToExpand.size();
        //the case that dividing the overFlow size among rows makes the baseSize go above the limit
        if (enforceLimit) {
            for (RowSize rowSize: rowSizesToExpand) {
                double newBaseSize = rowSize.getBaseSizeMpt() + overflowPerTrack;
                if (enforceLimit && rowSize.getLimit() != Double.MAX_VALUE && (newBaseSize > rowSize.getLimit())) {
                    overflowPerTrack -= (newBaseSize - rowSize.getLimit()); //overFlow is reduced by the removed part after the limit
                }
            }
        }

        for (RowSize rowSize: rowSizesToExpand) {
            RowSize tempRowSize = rowSizeTotempRowSizeMap.get(rowSize);
            if (tempRowSize == null) {
                tempRowSize = rowSize.createTemp();
                rowSizeTotempRowSizeMap.put(rowSize, tempRowSize);
            }
            double newValue = rowSize.getBaseSizeMpt() + overflowPerTrack;
            // Only larger values are stored, so a row in several regions of the same span keeps
            // the largest required size.
            if (tempRowSize.getBaseSizeMpt() < newValue) { //only grow
                tempRowSize.setBaseSizeMpt(newValue);
            }
        }
    }

    /**
     * Get content height of Region.
     */
    private int getContentHeight(ResponsiveRegionInfo responsiveRegionInfo) {
        //The content height of a responsive region will be computed from the children of its regionView
        RegionView regionView = mResponsiveRegionInfoToViewMap.get(responsiveRegionInfo);
        if (regionView != null){
            return getRegionContentResponsiveSizeY(regionView);
        }
        return 0;
    }

    private static int getRegionContentResponsiveSizeY(RegionView regionView) {
        Point maxBottomRightPos = PartialFormatterFactory.createInitialPoint();
        int positionExtension = 0;
        for (int i = 0; i < regionView.getChildCount(); i++) {
            ParentedView childView = regionView.getChild(i);
            // We do not use here regionView.getContentHeight() as the current RegionView is changing
            // after each column break.
            if (ElementType.FOOTNOTES_CONTAINER.equals(childView.getProperty(ElementProperties.TYPE))) {
                // Footnote container heights are added on top of the lowest bottom edge of the
                // other children, because the footnotes sit below the main content.
                positionExtension += childView.getSize().getY();
            } else {
                maxBottomRightPos = FormatterUtils.getMaxBottomPosition(maxBottomRightPos, childView);
            }
        }
        return maxBottomRightPos.getY() + positionExtension;
    }

    /**
     * Tracks the sizes of one row track
     */
    private class RowSize {
        /**
         * Base size is the current row height in mpt. A limit of Double.MAX_VALUE means the limit
         * is not set yet. The class does not override equals or hashCode, so map keys match by
         * instance.
         */
        private double mBaseSizeMpt;
        private double mLimit;
        private GridRow mGridRow;

        public RowSize(GridRow gridRow) {
            mBaseSizeMpt = 0.0;
            mLimit = Double.MAX_VALUE;
            mGridRow = gridRow;

            //initialization when the row has a fixed value
            if (gridRow.hasAbsoluteResponsiveValue()) {
                mBaseSizeMpt = mContentSizeProvider.providePxToMptConversion(gridRow.getResponsiveValue().getValue());
            }
        }

        /**
         * Copy of the given row size
         */
        private RowSize(RowSize original) {
            mGridRow = original.mGridRow;
            mLimit = original.mLimit;
            mBaseSizeMpt = original.mBaseSizeMpt;
        }

        public void setBaseSizeMpt(double baseSizeMpt) {
            mBaseSizeMpt = baseSizeMpt;
        }

        public double getBaseSizeMpt() {
            return mBaseSizeMpt;
        }

        public void setLimit(double limit) {
            mLimit = limit;
        }

        public double getLimit() {
            return mLimit;
        }

        /**
         * Creates an independent copy, so growth can be collected without changing the live size
         * until it is copied back.
         */
        public RowSize createTemp() {
            return new RowSize(this);
        }
    }
}
