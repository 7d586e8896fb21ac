/*
 * Keeps a horizontal and a vertical ruler adapter in step with the caret, the zoom and finished
 * paragraph actions. A caret change records the current content view and its region, resizing the
 * rulers when the region changes, then pushes table-row and paragraph indent and tab markers to
 * the horizontal ruler. A zoom change recomputes the ruler sizes and refreshes the same markers.
 * Rulers are created on the first showRulers call, and only when the subclass reports it is
 * attached. Subclasses supply the page pixel position and the actual display. Marker updates are
 * skipped while there is no horizontal ruler or current region, or the region is rotated.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.i18n.EditorMessagesService;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.function.Supplier;

public abstract class AbstractRulerManager implements CaretListener, ZoomListener, OperationListener {
    private HorizontalRulerAdapter mHorizontalRuler;
    private VerticalRulerAdapter mVerticalRuler;
    protected Supplier<Element> mElementSupplier;
    protected AbstractDocumentEditorUI mUI;
    /**
     * Stays null until setCurrentRegion sees a region that at least one visible ruler was resized
     * for; all marker updates are skipped while it is null.
     */
    protected RegionView mCurrentRegion;
    protected ContentView mCurrentView;
    /**
     * Cycled by changeAddTabType; LEFT and RIGHT are swapped for right-to-left paragraphs only
     * when a tab is actually added.
     */
    protected TabType mAddTabType = TabType.LEFT;
    private boolean mVisible;

    protected AbstractRulerManager(Supplier<Element> elementSupplier, AbstractDocumentEditorUI ui) {
        setUI(elementSupplier, ui);
    }

    public void setUI(Supplier<Element> elementSupplier, AbstractDocumentEditorUI ui) {
        this.mElementSupplier = elementSupplier;
        this.mUI = ui;
    }

    /**
     * This method returns true if a region is rotated, in that case the ruler
     * markers are not updated.
     *
     * @return true, if the current region is rotated.
     */
    protected boolean isRegionRotated() {
        if (mCurrentRegion == null) {
            return false;
        }
        Rotation rotation = ViewPropertiesHandler.getContentRotation(mCurrentRegion);
        return rotation != null && rotation != Rotation.NONE;
    }

    /**
     * Sums getLeft of the view and each ancestor, stopping before the current region's parent (the
     * page), so the result is a horizontal offset within the page. For example, a view at left 200
     * whose parent is a region at left 1000 gives 1200. A non-null view needs mCurrentRegion to be
     * set, because the loop dereferences it. A null view gives 0.
     */
    protected int getViewOffset(ParentedView view) {
        int offset = 0;
        for (; view != null && view != mCurrentRegion.getParent(); view = view.getParent()) {
            offset += view.getLeft();
        }
        return offset;
    }

    /**
     * Returns the region's vertical extent as (position, size) for the vertical ruler. With CCW_90
     * and CCW_270 the size comes from the region width instead of its height. With CCW_90 and
     * CCW_180 the position is moved back by that size. For example, y 5000, height 3000, width
     * 4000 and CCW_90 give (1000, 4000).
     */
    protected Point getVerticalRegionDimensions(RegionView region) {
        int regionPosition = region.getPosition().getY();
        int regionSize = region.getSize().getY();
        Rotation rotation = ViewPropertiesHandler.getContentRotation(region);
        if (rotation != null) {
            switch (rotation) {
                case CCW_90:
                    regionSize = region.getSize().getX();
                    regionPosition -= regionSize;
                    break;
                case CCW_180:
                    regionPosition -= regionSize;
                    break;
                case CCW_270:
                    regionSize = region.getSize().getX();
                    break;
                default:
                    break;
            }
        }
        return Point.valueOf(regionPosition, regionSize);
    }

    /**
     * Horizontal counterpart of getVerticalRegionDimensions. With CCW_90 and CCW_270 the size
     * comes from the region height. With CCW_180 and CCW_270 the position is moved back by the
     * size. For example, x 2000, width 6000 and CCW_180 give (-4000, 6000).
     */
    protected Point getHorizontalRegionDimensions(RegionView region) {
        int regionPosition = region.getPosition().getX();
        int regionSize = region.getSize().getX();
        Rotation rotation = ViewPropertiesHandler.getContentRotation(region);
        if (rotation != null) {
            switch (rotation) {
                case CCW_90:
                    regionSize = region.getSize().getY();
                    break;
                case CCW_180:
                    regionPosition -= regionSize;
                    break;
                case CCW_270:
                    regionSize = region.getSize().getY();
                    regionPosition -= regionSize;
                    break;
                default:
                    break;
            }
        }
        return Point.valueOf(regionPosition, regionSize);
    }

    @Override
    public void caretPositionChanged(CaretPosition position, boolean autoScroll) {
        mCurrentView = position.getContentView();
        // The region must be updated before the markers, because setTableMarkers and setParMarkers
        // check it for null and rotation and measure offsets against its page.
        setCurrentRegion(mCurrentView);

        // The paragraph is taken from the element supplier rather than from the caret position,
        // while the table row comes from the content view.
        Element currentElement = mElementSupplier.get();
        setTableMarkers(ViewFinder.getParentView(mCurrentView, RowView.class));
        setParMarkers(ElementFinder.getParentElement(currentElement, Par.class));
    }

    @Override
    public void imageSelected(ImageView view, boolean autoScroll) {
        // Nothing to do here
    }

    @Override
    public void operationExecuted(Operation operation, TreePosition result) {
        // Nothing to do here
    }

    @Override
    public void operationFinished(Enum actionCode, Object actionParameter, Operation operation, TreePosition result) {
        // Only ActionCode constants are handled; action enums of any other type leave the markers
        // unchanged.
        if (actionCode instanceof ActionCode) {
            switch ((ActionCode) actionCode) {
                case CHANGE_PAR_FIRST_INDENT:
                case CHANGE_PAR_LEFT_INDENT:
                case CHANGE_PAR_RIGHT_INDENT:
                    onParIndentChange();
                    break;
                case CHANGE_PAR_TAB_POSITION:
                case CHANGE_PAR_TAB_TYPE:
                case CHANGE_PAR_TAB_ADD:
                case CHANGE_PAR_TAB_REMOVE:
                    onParTabChange();
                    break;
                default:
                    // do nothing
            }
        }
    }

    protected void onParIndentChange() {
        setParMarkers(ElementFinder.getParentElement(mElementSupplier.get(), Par.class));
    }

    protected void onParTabChange() {
        setParMarkers(ElementFinder.getParentElement(mElementSupplier.get(), Par.class));
    }

    @Override
    public void beforeExecuteOperation() {
        // Nothing to do here
    }

    @Override
    public void afterExecuteOperation() {
        // Nothing to do here
    }

    public void hideRulers() {
        // Hiding twice is a no-op; the adapters are kept so that a later showRulers reuses them.
        if (mVisible) {
            mVisible = false;
            if (mVerticalRuler != null) {
                mVerticalRuler.hide();
            }
            if (mHorizontalRuler != null) {
                mHorizontalRuler.hide();

            }
        }
    }

    public HorizontalRulerAdapter getHorizontalRuler() {
        return mHorizontalRuler;
    }

    public VerticalRulerAdapter getVerticalRuler() {
        return mVerticalRuler;
    }

    /**
     * Changes the preferred tab type.
     *
     * @return The new tab type.
     */
    protected TabType changeAddTabType() {
        TabType[] values = TabType.values();
        // The modulo wraps the last TabType constant back to the first, so repeated calls cycle
        // through every type in declaration order.
        mAddTabType = values[(mAddTabType.ordinal() + 1) % values.length];
        return mAddTabType;
    }

    /**
     * Adds a new tab.
     *
     * @param position Tab position
     */
    protected void addTab(UnitValue position) {
        Action action = mUI.getAction(ActionCode.CHANGE_PAR_TAB_ADD, Action.ANY_PARAMETER);
        // The tab is added only when the UI offers an enabled tab-add action; otherwise the click
        // is ignored.
        if (action != null && action.isEnabled()) {
            action.setProperty(Action.PARAMETER,
                    new Tab(roundCmValue(position), resolveAddTabType(), UnderlineStyle.DEFAULT));
            action.perform();
            // Resets the parameter after performing, so the action does not keep this tab for a
            // later invocation.
            action.setProperty(Action.PARAMETER, null, false);
        }
    }

    protected void setCurrentRegion(ParentedView view) {
        // A null region is never stored, because updateRulerSize returns false for it.
        RegionView region = ViewFinder.getParentView(view, RegionView.class);
        // The region is stored only if at least one visible ruler was resized. While both rulers
        // are hidden, the old region stays current and the next caret move tries again.
        if (region != mCurrentRegion && updateRulerSize(region)) {
            mCurrentRegion = region;
        }
    }

    protected boolean updateRulerSize(RegionView region) {
        boolean consumed = false;
        if (region  != null) {
            // Assumes a region's parent is always a PageView; the cast fails otherwise.
            PageView page = (PageView) region.getParent();
            if (mVerticalRuler != null && mVerticalRuler.isVisible()) {
                mVerticalRuler.updateSize(createVerticalRegionInfo(page, region));
                consumed = true;
            }
            if (mHorizontalRuler != null && mHorizontalRuler.isVisible()) {
                mHorizontalRuler.updateSize(createHorizontalRegionInfo(page, region));
                consumed = true;
            }
        }
        return consumed;
    }

    private AbstractRulerAdapter.RegionInfo createVerticalRegionInfo(PageView page, RegionView region) {
        Point dimensions = getVerticalRegionDimensions(region);
        // The vertical ruler is placed using the subclass's pixel page position and the page
        // height.
        return new AbstractRulerAdapter.RegionInfo(
                getPagePosition(page), page.getSize().getY(), dimensions.getX(), dimensions.getY());
    }

    /**
     * Returns the position of the passed page.
     *
     * @param page Page
     * @return Page position in pixels.
     */
    protected abstract double getPagePosition(PageView page);

    private AbstractRulerAdapter.RegionInfo createHorizontalRegionInfo(PageView page, RegionView region) {
        Point dimensions = getHorizontalRegionDimensions(region);
        // The horizontal ruler always starts at page position 0 and spans the page width.
        return new AbstractRulerAdapter.RegionInfo(0, page.getSize().getX(), dimensions.getX(), dimensions.getY());
    }

    /**
     * Returns the tab type to be added; LEFT and RIGHT are swapped for paragraphs with
     * right-to-left text direction.
     *
     * @return The tab type to be added
     */
    private TabType resolveAddTabType() {
        if (mAddTabType == TabType.LEFT || mAddTabType == TabType.RIGHT) {
            Par par = ElementFinder.getParentElement(mElementSupplier.get(), Par.class);
            // Without an enclosing paragraph, the selected type is used unchanged.
            if (par != null && par.getStyle().getDirection() == TextDirection.RTL) {
                return mAddTabType == TabType.LEFT ? TabType.RIGHT : TabType.LEFT;
            }
        }
        return mAddTabType;
    }

    /**
     * Rounds the passed value to quarters of centimeters.
     *
     * @param value Value to be rounded
     * @return Rounded value
     */
    private static UnitValue roundCmValue(UnitValue value) {
        double cmValue = value.getValue(UnitValue.Unit.CM, 2);
        // Snaps to the nearest 0.25 cm. For example, 3.13 cm becomes 12.52 after multiplying by 4,
        // rounds to 13, and divides back to 3.25 cm.
        return UnitValue.valueOf(Math.round(cmValue * 4) / 4.0D, UnitValue.Unit.CM);
    }

    /**
     * Maps each known tab type to its localized ruler title; null input or any other type yields
     * null.
     */
    protected static String getTabTitle(TabType tabType) {
        if (tabType == null) {
            return null;
        }
        switch (tabType) {
            case LEFT:
                return EditorMessagesService.Instance.get().Ruler_LeftTab();

            case RIGHT:
                return EditorMessagesService.Instance.get().Ruler_RightTab();

            case DECIMAL:
                return EditorMessagesService.Instance.get().Ruler_DecimalTab();

            case CENTERED:
                return EditorMessagesService.Instance.get().Ruler_CenteredTab();

            default:
                return null;
        }
    }

    protected void setTableMarkers(RowView row) {
        if (mHorizontalRuler == null || mCurrentRegion == null || isRegionRotated()) {
            return;
        }

        // Without a table row, the ruler's table markers are cleared with offset 0.
        if (row == null) {
            mHorizontalRuler.setTableRow(null, 0);
        }
        else {
            // The row offset is measured within the page, like the paragraph offset in
            // setParMarkers.
            int rowOffsetMpt = getViewOffset(row);
            mHorizontalRuler.setTableRow(row, rowOffsetMpt);
        }
    }

    protected abstract HorizontalRulerAdapter createHorizontalRuler();

    protected abstract VerticalRulerAdapter createVerticalRuler();

    public void showRulers() {
        // Showing is ignored until the subclass is attached. The adapters are created once and
        // handed to the subclass on each show.
        if (isAttached() && !mVisible) {
            mVisible = true;
            if (mVerticalRuler == null) {
                mVerticalRuler= createVerticalRuler();
            }
            if (mHorizontalRuler == null) {
                mHorizontalRuler = createHorizontalRuler();
            }
            showRulers(mVerticalRuler, mHorizontalRuler);
        }
    }

    protected abstract void showRulers(VerticalRulerAdapter verticalRuler, HorizontalRulerAdapter mHorizontalRuler);

    protected abstract boolean isAttached();

    public boolean isVisible() {
        return mVisible;
    }

    private void setParMarkers(Par par) {
        if ((par == null) || (mHorizontalRuler == null) || (mCurrentRegion == null)) {
            return;
        }

        // No markers for rotated regions
        if (isRegionRotated()) {
            return;
        }

        // Assumes the current content view lies inside a ParView; the width read below needs it.
        ParView parView = ViewFinder.getParentView(mCurrentView, ParView.class);

        // Get the position offset of the current paragraph
        int parOffsetMpt = getViewOffset(parView);

        // Determine the maximum values
        int parWidthMpt = parView.getWidth();

        ParStyle style = par.getStyle();

        // Update indents
        setIndents(style, parOffsetMpt, parWidthMpt);
        setTabulators(style, parOffsetMpt, parWidthMpt);
    }

    private void setIndents(ParStyle style, int parOffsetMpt, int parWidthMpt) {
        // The direction flag lets the adapter place each indent marker for right-to-left
        // paragraphs.
        boolean rtlDirection = style.getDirection() == TextDirection.RTL;
        mHorizontalRuler.setFirstIndent(style, parOffsetMpt, parWidthMpt, rtlDirection);
        mHorizontalRuler.setLeftIndent(style, parOffsetMpt, parWidthMpt, rtlDirection);
        mHorizontalRuler.setRightIndent(style, parOffsetMpt, parWidthMpt, rtlDirection);
    }

    @Override
    public void zoomChanged(double value) {
        // Update the vertical ruler pixel dimension only if it has already been created
        if (mVerticalRuler != null) {
            // The vertical ruler's stored page position is recomputed first, because
            // getPagePosition returns pixels and so depends on the zoom.
            if (mCurrentRegion != null) {
                // Update the page position
                AbstractRulerAdapter.RegionInfo info = mVerticalRuler.getRegionInfo();
                info.setPagePositionPx(getPagePosition((PageView) mCurrentRegion.getParent()));
            }
            mVerticalRuler.updateSize();
        }

        // Update the horizontal ruler pixel dimension only if it has already been created
        if (mHorizontalRuler != null) {
            // The horizontal page position is always 0, so only the pixel size and the markers
            // need refreshing here.
            mHorizontalRuler.updateSize();
            // Update markers for current cursor position
            setTableMarkers(ViewFinder.getParentView(mCurrentView, RowView.class));
            setParMarkers(ElementFinder.getParentElement(mElementSupplier.get(), Par.class));
        }
    }

    private void setTabulators(ParStyle style, int parOffsetMpt, int parWidthMpt) {
        mHorizontalRuler.setTabs(style, parOffsetMpt, parWidthMpt);
    }

    /**
     * Adds the first-line indent to the left indent in mpt, treating a null value as 0. For
     * example, 500 and 1000 give 1500, and two nulls give 0.
     */
    public static int getFirstIndentValue(UnitValue firstIndent, UnitValue leftIndent) {
        int result = 0;
        if (firstIndent != null) {
            result += firstIndent.getMpt();
        }
        if (leftIndent != null) {
            result += leftIndent.getMpt();
        }
        return result;
    }
}
