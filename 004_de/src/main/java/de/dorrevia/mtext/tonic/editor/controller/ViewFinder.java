/*
 * Locates views in a laid-out view tree of pages, regions, containers, paragraphs, lines, tables
 * and content, and turns positions into flat text offsets and back. Most searches build a fresh
 * visitor and run it with accept; the visitor collects its answer in its own fields or in a
 * one-entry map, and the entry point reads it once the walk ends. Caret movement between lines
 * works in three steps. It first tries the enclosing inline context, then the current cell or
 * container, and last the wider document. When a result leaves the current region, checkRegions
 * asks NextRegionFinder for further regions in the same direction until a finder returns a view.
 * LineElementFinder is shared as a single lazily created instance, and each find call resets its
 * result before it traverses.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;
import de.dorrevia.mtext.tonic.view.AbstractViewVisitor;
import de.dorrevia.mtext.tonic.view.BorderBoxView;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.EditableView;
import de.dorrevia.mtext.tonic.view.HeaderFooterView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.InlineObjectView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.NumberingView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.SpanDataView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.View;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.propgroup.ElementProperties;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.propgroup.InlineFieldProperties;
import de.dorrevia.mtext.tonic.view.propgroup.MetadataProperties;
import de.dorrevia.mtext.tonic.view.proptypes.ElementType;
import de.dorrevia.mtext.tonic.view.proptypes.Point;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class ViewFinder
{
    /**
     * Orders regions by their top edge, then by their left edge when the tops are equal, and
     * reverses the order when not ascending. For example, regions at (0,100) and (200,50) give 100
     * - 50 = 50, so the second region sorts first when ascending. Only positions are compared, so
     * the order has meaning only among regions of one page; RegionViewVerticalPositionComparator
     * adds page order on top of it.
     */
    public static class SinglePageRegionViewVerticalPositionComparator implements Comparator<RegionView>
    {
        /**
         * Package-visible so that RegionViewVerticalPositionComparator can reverse its cross-page
         * result in the same way.
         */
        final boolean mAscending;

        public SinglePageRegionViewVerticalPositionComparator(boolean ascending)
        {
            mAscending = ascending;
        }

        public int compare(RegionView o1, RegionView o2)
        {
            int diff = o1.getPosition().getY() - o2.getPosition().getY();
            if (diff == 0)
            {
                diff = o1.getPosition().getX() - o2.getPosition().getX();
            }
            return mAscending ? diff : -diff;
        }
    }

    /**
     * UP and DOWN move backward and forward. isDown maps LEFT and RIGHT to a direction depending
     * on whether the paragraph runs right to left.
     */
    public enum Direction {UP, DOWN, LEFT, RIGHT}

    /**
     * All members are static helpers or nested visitors, so instances are never needed.
     */
    private ViewFinder()
    {
    }

    /**
     * Climbs from the view itself using an exact class match, and returns null when no
     * DocumentView is above it.
     */
    public static DocumentView getParentDocumentView(ParentedView view)
    {
        return getParentView(view, DocumentView.class);
    }

    /**
     * Searches the whole document that contains original, in both main and repeated content, for
     * the nearest view of the same kind.
     */
    public static <T extends ParentedView> T findNextView(T original, boolean next)
    {
        return findNextView(getParentDocumentView(original), original, next);
    }

    public static <T extends ParentedView> T findNextView(ParentedView root, T original, boolean next)
    {
        return findNextView(root, original, next, VisitorTarget.BOTH);
    }

    /**
     * Inline fields stay ignored here; only the header and footer filter is chosen by the caller.
     */
    public static <T extends ParentedView> T findNextView(ParentedView root, T original, boolean next,
                                                          boolean ignoreHeadersFooters)
    {
        return findNextView(root, original, next, true, ignoreHeadersFooters);
    }

    /**
     * count -1 turns off nth counting. The class searched for comes from original: any ContentView
     * matches content views of every kind, while other views match only their own exact class.
     */
    public static <T extends ParentedView> T findNextView(ParentedView root, T original, boolean next,
                                                          VisitorTarget target)
    {
        return (T) createTreeVisitor().findNextView(root, original, next, -1, target);
    }

    /**
     * Looks for the neighbour of the given class rather than of original's own class. original
     * still marks where the search starts.
     */
    public static <T extends ParentedView> T findNextView(ParentedView root, ParentedView original, boolean next,
                                                          VisitorTarget target, Class<T> clazz)
    {
        return (T) createTreeVisitor().findNextView(root, original, next, -1, target, clazz);
    }

    /**
     * Passing false for ignoreInlineFields makes inline fields valid neighbours instead of being
     * skipped together with their content.
     */
    public static <T extends ParentedView> T findNextView(T original, boolean next, boolean ignoreInlineFields)
    {
        return (T) createTreeVisitor().findNextView(getParentDocumentView(original), original, next,
                -1, VisitorTarget.BOTH, ignoreInlineFields);
    }

    public static <T extends ParentedView> T findNextView(ParentedView root, T original, boolean next,
                                                          boolean ignoreInlineFields, boolean ignoreHeadersFooters)
    {
        return (T) createTreeVisitor().findNextView(root, original, next, -1, VisitorTarget.BOTH, ignoreInlineFields,
                ignoreHeadersFooters);
    }

    public static <T extends ParentedView> T findFirstView(ParentedView root, Class<T> clazz)
    {
        return findFirstView(root, clazz, VisitorTarget.BOTH);
    }

    public static <T extends ParentedView> T findFirstView(ParentedView root, Class<T> clazz, VisitorTarget target)
    {
        return findFirstView(root, clazz, target, true);
    }

    /**
     * forward is passed as false on purpose. With no original, a backward nth search aborts at the
     * first match, which gives the first view in traversal order. If root itself has the class, it
     * is returned without any traversal.
     */
    public static <T extends ParentedView> T findFirstView(ParentedView root, Class<T> clazz, VisitorTarget target,
                                                           boolean ignoreInlineFields)
    {
        return (T) createTreeVisitor().findView(root, clazz, false, -1, target, ignoreInlineFields);
    }

    public static <T extends ParentedView> T findNthView(ParentedView root, Class<T> clazz, int count)
    {
        return findNthView(root, clazz, count, VisitorTarget.BOTH);
    }

    /**
     * count is 1-based. Integer.MIN_VALUE is let through: the counter never reaches it, and
     * checkResult keeps results only for positive counts, so this value behaves like findLastView.
     * When fewer than count matches exist, the result is null; for example, count 3 with two
     * matches gives null.
     */
    public static <T extends ParentedView> T findNthView(ParentedView root, Class<T> clazz, int count, VisitorTarget target)
    {
        if ((count < 1) && (count != Integer.MIN_VALUE))
        {
            return null;
        }
        return (T) createTreeVisitor().findView(root, clazz, true, count, target);
    }

    public static <T extends ParentedView> T findLastView(ParentedView root, Class<T> clazz)
    {
        return findLastView(root, clazz, VisitorTarget.BOTH);
    }

    public static <T extends ParentedView> T findLastView(ParentedView root, Class<T> clazz, VisitorTarget target)
    {
        return findLastView(root, clazz, target, true);
    }

    public static <T extends ParentedView> T findLastView(ParentedView root, Class<T> clazz, VisitorTarget target,
                                                          boolean ignoreInlineFields)
    {
        // A forward search with count -1 never aborts. Each match overwrites the result, so the
        // last match in traversal order remains.
        return (T) createTreeVisitor().findView(root, clazz, true, -1, target, ignoreInlineFields);
    }

    public static ContentView findNextAvailableContentView(ContentView view, Direction direction)
    {
        ContentView next, original = view;
        // Steps repeatedly in the given direction. It skips empty content views only while they
        // stay on the original's line. An empty SpanDataView stops the loop, and so does any view
        // on another line even if it is empty. The method returns null as soon as no neighbour
        // exists.
        do
        {
            next = view;
            if ((view = findNextContentView(next, direction)) == null)
            {
                return null;
            }
        } while (view.isEmpty() && (getParentLineView(view) == getParentLineView(original)) &&
                !(view instanceof SpanDataView));
        return view;
    }

    public static ContentView findNextContentView(ContentView view, Direction direction)
    {
        // In a right-to-left line, LEFT means forward, so the logical neighbour is searched in
        // reading order.
        boolean next = isDown(direction, isRtlParagraph(view));

        ContentView findNextView = findNextView(view, next, false);
        // A null neighbour, or one in a region with a different name, leads to the region walk.
        // There the first content view of each following region (or the last one of each preceding
        // region) is tried until one is found.
        return (ContentView) checkRegions(view, findNextView, next ? Direction.DOWN : Direction.UP, (root) ->
                next ? findFirstView(root, ContentView.class) : findLastView(root, ContentView.class));
    }

    /**
     * Only the direct parent of a content view is checked. Content nested deeper, for example
     * inside a box in the line, reports left to right.
     */
    private static boolean isRtlParagraph(ParentedView view)
    {
        if (view instanceof ContentView)
        {
            view = view.getParent();
        }
        if (view instanceof LineView && ((LineView) view).isRtl())
        {
            return true;
        }
        return false;
    }

    /**
     * Expects current to sit in a region whose parent is a page, inside a document.
     */
    public static RegionView findNextRegionView(ParentedView current, boolean next)
    {
        RegionView region = getParentView(current, RegionView.class);
        PageView page = (PageView) region.getParent();
        List<RegionView> regions = page.getRegions();
        // Sorting ascending for next and descending for previous lets index + 1 mean "the
        // following region" in both directions.
        Collections.sort(regions, new SinglePageRegionViewVerticalPositionComparator(next));
        int index = regions.indexOf(region);
        if (index < regions.size() - 1)
        {
            return regions.get(index + 1);
        }
        // find the next page
        DocumentView document = (DocumentView) page.getParent();
        index = document.getChildIndex(page);
        // On an adjacent page, the first region in the sorted order is taken: the top-left one
        // when moving forward and the bottom-right one when moving back. Returns null at either
        // end of the document.
        if ((next && (index < document.getChildCount() - 1)) || (!next && (index > 0)))
        {
            page = document.getChild(next ? index + 1 : index - 1);
            regions = page.getRegions();
            Collections.sort(regions, new SinglePageRegionViewVerticalPositionComparator(next));
            return regions.get(0);
        }
        return null;
    }

    static ParentedView findNextLineElement(ContentView currentView, Direction direction, boolean selection, int offsetPT)
    {
        ContainerView container = getTopLevelContainerView(currentView);
        // Caret movement inside a repeated container stays in repeated content; anywhere else it
        // stays in main content.
        VisitorTarget target = ViewPropertiesHandler.isRepeatedContainer(container) ? VisitorTarget.REPEATED_CONTENT : VisitorTarget.MAIN_CONTENT;
        return findNextLineElement(currentView, direction, selection, offsetPT, target);
    }

    static ParentedView findNextLineElement(ParentedView currentView, Direction direction, boolean selection,
                                            int offsetPT, VisitorTarget target)
    {
        // While selecting, images are not line stops; otherwise they are.
        return findNextLineElement(currentView, direction, selection, !selection, offsetPT, target);
    }

    static ParentedView findNextLineElement(ParentedView currentView, Direction direction, boolean selection,
                                            boolean includingImages, int offsetPT, VisitorTarget target)
    {
        ContainerView container = getTopLevelContainerView(currentView);
        boolean down = isDown(direction, isRtlParagraph(currentView));
        ParentedView nextLine;
        // Tables take their own path so that moving up or down keeps the horizontal offset across
        // cells and rows.
        if (isInsideTable(currentView))
        {
            nextLine = findNextLineElementInTable(currentView, down, selection, includingImages, offsetPT, target);
        }
        else
        {
            // Repeated content is searched only inside its own top-level container, and main
            // content in the whole document.
            ParentedView root = VisitorTarget.REPEATED_CONTENT == target ?
                    container : getParentDocumentView(currentView);
            ParentedView parentLineView = getParentLineView(currentView);
            ParentedView labelContainer = getLabelContainer(currentView);
            ParentedView viewContainer = currentView instanceof InlineFieldView ? currentView : labelContainer;

            // Inside an inline field or a label container, the next line is first searched within
            // that container's parent. Only when nothing is found there does navigation continue
            // from the line that holds the label container.
            if (viewContainer != null)
            {
                ParentedView original = currentView instanceof InlineFieldView ? currentView : parentLineView;
                ParentedView parent = viewContainer.getParent();
                Map<Object, Object> userData = new HashMap<>();
                // With this flag set, inline image boxes are walked into instead of treated as
                // opaque, so lines inside the inline context can be reached.
                userData.put(LineNavigationViewTreeVisitor.DISABLE_IGNORE_IMAGEBOX, Boolean.TRUE);
                ParentedView nextInInlineContext =
                        new LineNavigationViewTreeVisitor().findNext(parent, original, down, !selection && includingImages, target, userData);
                if (nextInInlineContext != null)
                {
                    // An inline-context hit is returned directly, without the table or region
                    // checks applied below.
                    return nextInInlineContext;
                }
                if (labelContainer != null)
                {
                    parentLineView = getParentLineView(labelContainer);
                }
            }
            // getParentLineView includes the view itself, so this null case covers starts that lie
            // in no line, such as an image outside a line.
            if (parentLineView == null)
            {
                parentLineView = currentView;
            }

            ParentedView next =
                    new LineNavigationViewTreeVisitor().findNext(root, parentLineView, down, !selection && includingImages, target);
            // If the next line lies in a table row, it is replaced by a line in the cell under
            // offsetPT.
            nextLine = checkLineViewInTable(next, down, !selection && includingImages, offsetPT);
        }

        ParentedView currentLine = nextLine;
        // When the result leaves the current region, LineElementFinder picks the first line
        // (moving down) or the last line (moving up) of each candidate region.
        nextLine = checkRegions(currentView, nextLine, direction,
                root -> LineElementFinder.get().find(root, down, !selection && includingImages));
        // A line taken from another region may itself be in a table, so the cell redirection is
        // applied again. This happens only when the region walk changed the result.
        if ((currentLine != nextLine) && (nextLine != null))
        {
            nextLine = checkLineViewInTable(nextLine, down, !selection && includingImages, offsetPT);
        }
        return nextLine;
    }

    /**
     * Checks the view itself first, then its ancestors, and stops below the enclosing RegionView.
     * Returns the nearest one marked LABEL_CONTAINER, or null.
     */
    public static ParentedView getLabelContainer(ParentedView view)
    {
        ParentedView v = view;
        while (v != null && !(v instanceof RegionView))
        {
            Boolean isLabelContainer = v.getProperty(InlineFieldProperties.LABEL_CONTAINER);
            if (Boolean.TRUE.equals(isLabelContainer))
            {
                return v;
            }
            v = v.getParent();
        }
        return null;
    }

    /**
     * offsetPT is an absolute x position. It is turned into a position relative to the row before
     * the cell is picked; for example, offsetPT 250 in a row whose left is 100 selects the cell at
     * 150. For nested tables, the innermost row wins.
     */
    private static ParentedView checkLineViewInTable(ParentedView line, boolean down, boolean includingImages,
                                                     int offsetPT)
    {
        RowView row = getParentView(line, RowView.class);
        if (row != null)
        {
            CellView cell = row.getChildOnPosition(offsetPT - ViewPropertiesHandler.getAbsoluteLeft(row), 0);
            return LineElementFinder.get().find(cell, down, includingImages);
        }
        return line;
    }

    /**
     * Tries a series of steps in order. First the next line inside the current cell. Then the cell
     * above or below at the same x. Then, after leaving the table, the line beyond the table's
     * edge in root. For nested tables, each enclosing cell is tried next, then the cell next to
     * it. Last comes the line beyond the outermost table that holds both start and the found line.
     */
    private static ParentedView findNextLineElementInTable(ParentedView current, boolean down, boolean selection,
                                                           boolean includingImages, int offsetPT, VisitorTarget target)
    {
        LineView currentLine = getParentLineView(current);
        ParentedView start = currentLine == null ? current : currentLine;
        CellView currentCell = getParentCellView(start);
        ParentedView nextLine =
                new LineNavigationViewTreeVisitor().findNext(currentCell, start, down, !selection && includingImages, target);
        if (nextLine == null)
        {
            // skipHF receives selection here, so header and footer rows are skipped only while
            // selecting.
            CellView nextCell = findNextCellView(start, down, selection, offsetPT);
            if (nextCell != null)
            {
                return LineElementFinder.get().find(nextCell, down, !selection && includingImages);
            }
            // The cell's grandparent is searched in the opposite direction, so moving down yields
            // the last line of the whole table. That line is the anchor for stepping out past the
            // table.
            ParentedView last = LineElementFinder.get().find(currentCell.getParent().getParent(), !down,
                    !selection && includingImages);

            ParentedView root = VisitorTarget.REPEATED_CONTENT == target ?
                    getTopLevelContainerView(last) : getParentDocumentView(last);
            nextLine = new LineNavigationViewTreeVisitor().findNext(root, last, down, !selection && includingImages,
                    target);
            if (nextLine != null)
            {
                // This is the cell that holds the table containing last, or null when that table
                // is not nested in another table.
                CellView parentTableCell = getParentCellView(getParentTableView(last.getParent()));
                while (parentTableCell != null)
                {
                    ParentedView line = new LineNavigationViewTreeVisitor().findNext(parentTableCell, last, down,
                            !selection && includingImages, target);
                    if (line != null)
                    {
                        return line;
                    }
                    // The enclosing cell's first child serves as anchor to find the neighbouring
                    // cell of the outer table at the same x.
                    nextCell = findNextCellView(parentTableCell.getChild(0), down, selection, offsetPT);
                    if (nextCell != null)
                    {
                        line = LineElementFinder.get().find(nextCell, down, !selection && includingImages);
                        if (line != null)
                        {
                            return line;
                        }
                    }
                    parentTableCell = getParentCellView(parentTableCell.getParent());
                }
                // When start and the found line share an ancestor inside a table, the walk climbs
                // to the outermost table and steps past its far edge. This keeps the caret from
                // landing back inside the same table structure.
                ViewTreePosition commonPosition = ViewTreePosition.getClosestCommonParent(
                        new ViewTreePosition(start), new ViewTreePosition(nextLine));
                TableView table = getParentTableView(commonPosition.resolve(root));
                if (table != null)
                {
                    TableView parentTable = table;
                    while (parentTable != null)
                    {
                        table = parentTable;
                        parentTable = getParentTableView(parentTable.getParent());
                    }
                    last = LineElementFinder.get().find(table, !down, !selection && includingImages);
                    if (last != null)
                    {
                        return new LineNavigationViewTreeVisitor().findNext(root, last, down,
                                !selection && includingImages, target);

                    }
                }
            }
        }
        return nextLine;
    }

    static RowView findNextRow(RowView row, TableView table, List<TableView> tables, boolean next)
    {
        // With table as root and a RowView as original, the search looks only for rows.
        RowView nextRow = findNextView(table, row, next);
        if ((nextRow == null) && (tables != null))
        {
            // For an adjacent table, the first row is taken when moving forward and the last row
            // when moving back. A table missing from the list gives index -1, so moving forward
            // starts at the list's first table.
            int tableIndex = tables.indexOf(table) + (next ? 1 : -1);
            if (tableIndex < 0 || tableIndex >= tables.size())
            {
                return null;
            }
            table = tables.get(tableIndex);
            nextRow = next ? findFirstView(table, RowView.class) : findLastView(table, RowView.class);
        }
        return nextRow;
    }

    /**
     * Steps row by row through the document from the cell containing cellChild, then takes the
     * cell under offsetPT. With skipHF set, a body-row start skips header and footer rows, and a
     * header or footer start returns null once it reaches a body row. Empty cells are skipped by
     * calling the method again from them.
     */
    static CellView findNextCellView(ParentedView cellChild, boolean down, boolean skipHF, int offsetPT)
    {
        boolean checkTable = false;
        CellView result = null;
        CellView current = getParentCellView(cellChild);
        RowView row = getParentView(current, RowView.class);
        TableView table = getParentTableView(row);
        boolean headerFooter = row.isHeaderOrFooter();
        do
        {
            row = findNextView(row, down);
            // The row search accepts rows of tables that share the element id, so the next row can
            // lie in a different TableView. That case is checked below.
            if (table != getParentTableView(row))
            {
                checkTable = true;
            }
            if ((row == null) || (headerFooter && skipHF && !row.isHeaderOrFooter()))
            {
                return null;
            }
        } while ((row.isHeaderOrFooter() && skipHF && !headerFooter));

        result = row.getChildOnPosition(offsetPT - ViewPropertiesHandler.getAbsoluteLeft(row), 0);
        // Steps out from the last line of the current table (or its first line when moving up) to
        // the next line in the document. The candidate cell is kept only if that line lies in the
        // candidate's own table view.
        if (checkTable)
        {
            ParentedView lineElement = LineElementFinder.get().find(current.getParent().getParent(), !down, true);
            lineElement = new LineNavigationViewTreeVisitor().findNext(getParentDocumentView(table), lineElement, down,
                    true, VisitorTarget.MAIN_CONTENT);
            result = isSameTableView(lineElement, result) ? result : null;
        }
        return result == null ? null : result.isEmpty() ? findNextCellView(result, down, skipHF, offsetPT) : result;
    }

    /**
     * Starts at the view's parent, so a view is not in its own subtree; for example,
     * isInSubtree(root, root) is false. A null root is never matched and gives false.
     */
    public static boolean isInSubtree(ParentedView view, BoxView root)
    {
        ParentedView parent = view.getParent();
        while ((parent != null) && (parent != root))
        {
            parent = parent.getParent();
        }
        if (parent != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Both views must lie in a row or cell, and their nearest TableView ancestors must be the same
     * instance.
     */
    private static boolean isSameTableView(ParentedView first, ParentedView second)
    {
        if (isInsideTable(first) && isInsideTable(second))
        {
            if (getParentTableView(first) == getParentTableView(second))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Compares the element ids of the nearest tables rather than the instances, so distinct table
     * views that share an element id count as one table.
     */
    private static boolean isSameTableElement(ParentedView first, ParentedView second)
    {
        if (isInsideTable(first) && isInsideTable(second))
        {
            TableView firstTable = getParentTableView(first);
            TableView secondTable = getParentTableView(second);
            if (firstTable.getElementId() == secondTable.getElementId())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Each region tried is added to the finder's ignored set through the three-argument overload,
     * and the search starts again from the initial region. A rejected region is therefore not
     * offered twice. A null next also falls through to the region walk.
     */
    private static ParentedView checkRegions(ParentedView current, ParentedView next, Direction direction,
                                             Function<ParentedView, ParentedView> finder)
    {
        if (isInSameRegion(current, next))
        {
            return next;
        }
        else
        {
            RegionView initial = getParentView(current, RegionView.class);
            NextRegionFinder resolver = new NextRegionFinder();
            RegionView region = resolver.getNextRegion(initial, direction);
            while (region != null)
            {
                ParentedView result = finder.apply(region);
                if (result != null)
                {
                    return result;
                }
                region = resolver.getNextRegion(initial, direction, region);
            }
            return null;
        }
    }

    /**
     * Regions match when they are the same instance or carry the same NAME. Equal-named regions on
     * different pages count as one region, so moving along the main flow across pages does not
     * start a region walk. Two unnamed regions also match.
     */
    static boolean isInSameRegion(ParentedView first, ParentedView second)
    {
        if ((first != null) && (second != null))
        {
            RegionView firstRegion = getParentView(first, RegionView.class);
            RegionView secondRegion = getParentView(second, RegionView.class);
            if (firstRegion == secondRegion)
            {
                return true;
            }
            String firstName = firstRegion.getProperty(FormatterStyleProperties.NAME);
            String secondName = secondRegion.getProperty(FormatterStyleProperties.NAME);
            return firstName == null ? secondName == null : firstName.equals(secondName);
        }
        return false;
    }

    static TableView getParentTableView(ParentedView tableChild)
    {
        return getParentView(tableChild, TableView.class);
    }

    static CellView getParentCellView(ParentedView cellChild)
    {
        return getParentView(cellChild, CellView.class);
    }

    static LineView getParentLineView(ParentedView lineChild)
    {
        return getParentView(lineChild, LineView.class);
    }

    /**
     * Includes child itself. It matches only the exact class through getClass, so subclasses of
     * cls are not found.
     */
    public static <T extends BoxView> T getParentView(ParentedView child, Class<T> cls)
    {
        if (child == null)
        {
            return null;
        }
        ParentedView view = child;
        do
        {
            if (view.getClass() == cls)
            {
                return (T) view;
            }
            view = view.getParent();
        } while (view != null);
        return null;
    }

    /**
     * Returns the ancestor (or the view itself) whose parent is a RegionView, cast to
     * ContainerView. Returns null when no RegionView is above the view.
     */
    public static ContainerView getTopLevelContainerView(ParentedView view)
    {
        ParentedView parent;
        while (view != null)
        {
            parent = view.getParent();
            if (parent instanceof RegionView)
            {
                return (ContainerView) view;
            }
            view = parent;
        }
        return null;
    }

    /**
     * Keeps overwriting the result while climbing, so the outermost TableView wins, not the
     * nearest one.
     */
    public static TableView getTopLevelTableView(ParentedView view)
    {
        TableView result = null;
        while (view != null)
        {
            if (view instanceof TableView)
            {
                result = (TableView) view;
            }
            view = view.getParent();
        }
        return result;
    }

    /**
     * The top-level container is checked before the header or footer test on the same view. A
     * HeaderFooterView deeper in the tree makes the result true, while a top-level container is
     * decided by its repeated-container property.
     */
    public static boolean isRepeatedContent(ParentedView view)
    {
        while (view != null)
        {
            if (view.getParent() instanceof RegionView)
            {
                return ViewPropertiesHandler.isRepeatedContainer((ContainerView) view);
            }
            if (view instanceof HeaderFooterView)
            {
                return true;
            }
            view = view.getParent();
        }
        return false;
    }

    /**
     * True at the first RowView or CellView, including view itself. The walk stops, without
     * checking them, at a DocumentView or at root; for example, a CellView passed as its own root
     * gives false.
     */
    public static boolean isInsideTable(ParentedView view, BoxView root)
    {
        if (view == null)
        {
            return false;
        }
        while (!((view instanceof DocumentView) || (root != null && view == root)))
        {
            if (view instanceof RowView)
            {
                return true;
            }
            else if (view instanceof CellView)
            {
                return true;
            }
            else if (view.getParent() == null)
            {
                return false;
            }
            view = view.getParent();
        }
        return false;
    }

    public static boolean isInsideTable(ParentedView view)
    {
        return isInsideTable(view, null);
    }

    /**
     * True only if the climb meets a row or cell before any table, then a table, and all of this
     * below root. Reaching root without both, or reaching a DocumentView first, gives false.
     */
    public static boolean isInsideInnerTable(ParentedView view, BoxView root)
    {
        if (view == null)
        {
            return false;
        }
        ParentedView v = view;
        boolean tableFound = false;
        boolean cellFound = false;
        while (!(v instanceof DocumentView))
        {
            if (v == root)
            {
                if (tableFound && cellFound)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                if (!cellFound && !tableFound && (v instanceof RowView || v instanceof CellView))
                {
                    cellFound = true;
                }
                if (v instanceof TableView)
                {
                    tableFound = true;
                }
                v = v.getParent();
            }
        }
        return false;
    }

    public static ContentView findContentView(BoxView parent, int xOffsetPT, int yOffsetPT, boolean includingImages)
    {
        ParentedView view = (ParentedView) findEditableView(parent, xOffsetPT, yOffsetPT, includingImages, true);
        // A hit that is editable but not a ContentView, such as an image, is wrapped in an
        // InlineObjectView so callers can treat it as content.
        return (view instanceof ContentView) ? (ContentView) view : view == null ? null : new InlineObjectView(view);
    }

    /**
     * Hit-tests the point with SelectedViewVisitor over the subtree of parent and returns the
     * editable view it chose, or null.
     */
    public static EditableView findEditableView(BoxView parent, int xOffsetPT, int yOffsetPT, boolean includingImages,
                                                boolean includingStaticContainers)
    {
        SelectedViewVisitor offsetVisitor = new SelectedViewVisitor();
        offsetVisitor.init(Point.valueOf(xOffsetPT, yOffsetPT), includingImages, includingStaticContainers);
        parent.accept(offsetVisitor, null);
        return offsetVisitor.getSelectedView();
    }

    public static EditableView findEditableView(BoxView parent, int xOffsetPT, int yOffsetPT, boolean down,
                                                boolean includingImages, boolean includingStaticContainers,
                                                boolean ignoreInlineFields)
    {
        SelectedViewVisitor offsetVisitor = new SelectedViewVisitor();
        offsetVisitor.init(Point.valueOf(xOffsetPT, yOffsetPT), includingImages, includingStaticContainers,
                ignoreInlineFields);
        parent.accept(offsetVisitor, null);
        return offsetVisitor.getSelectedView();
    }

    public static BoxView findLastBoxView(BoxView parent, int xOffsetPT, int yOffsetPT,
                                          boolean includingStaticContainers)
    {
        SelectedViewVisitor offsetVisitor = new SelectedViewVisitor();
        offsetVisitor.init(Point.valueOf(xOffsetPT, yOffsetPT), true, includingStaticContainers);
        parent.accept(offsetVisitor, null);
        // Images are always included here. The result is the last box view the hit test passed
        // through, rather than an editable view.
        return offsetVisitor.getLastBoxView();
    }

    public static EditableView findFirstEditableView(Collection<? extends ParentedView> roots)
    {
        // Roots are tried in the collection's iteration order, and the first non-null result is
        // returned.
        EditableView result;
        for (ParentedView root : roots)
        {
            if ((result = findFirstEditableView(root)) != null)
            {
                return result;
            }
        }
        return null;
    }

    /**
     * Hits are non-formatter-based spans and symbols, any inline field and any image. The hit is
     * stored under key 0 of data.
     */
    public static EditableView findFirstEditableView(ParentedView root)
    {
        Map<Integer, EditableView> data = new HashMap<>(1);
        root.accept(new ViewVisitorAdapter()
        {
            @Override
            public ViewVisitorResult visitPageStart(PageView element, Map userData)
            {
                // Regions of a page are visited in top-then-left order rather than child order.
                // SKIP_CHILDREN stops the default traversal from visiting them again. ABORT from a
                // region ends this page's loop.
                List<RegionView> regions = element.getRegions();
                regions.sort(new SinglePageRegionViewVerticalPositionComparator(true));
                for (RegionView region : regions)
                {
                    if (region.accept(this, data) == ViewVisitorResult.ABORT)
                    {
                        break;
                    }
                }
                return ViewVisitorResult.SKIP_CHILDREN;
            }

            @Override
            public ViewVisitorResult visitSpanStart(SpanView element, Map userData)
            {
                return visitContentViewStart(element, userData);
            }

            @Override
            public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData)
            {
                return visitContentViewStart(element, userData);
            }

            private ViewVisitorResult visitContentViewStart(ContentView element, Map userData)
            {
                if (!element.isFormatterBasedContent())
                {
                    userData.put(0, element);
                    return ViewVisitorResult.ABORT;
                }
                return ViewVisitorResult.CONTINUE;
            }

            @Override
            public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData)
            {
                userData.put(0, element);
                return ViewVisitorResult.ABORT;
            }

            @Override
            public ViewVisitorResult visitImageStart(ImageView element, Map userData)
            {
                userData.put(0, element);
                return ViewVisitorResult.ABORT;
            }
        }, data);
        return data.get(0);
    }

    /**
     * Uses the same hit rules and page handling as findFirstEditableView, but each hit overwrites
     * key 0 and the walk goes on. The last hit in reading order remains.
     */
    public static EditableView findLastEditableView(ParentedView root)
    {
        Map<Integer, EditableView> data = new HashMap<>(1);
        root.accept(new ViewVisitorAdapter()
        {
            @Override
            public ViewVisitorResult visitPageStart(PageView element, Map userData)
            {
                List<RegionView> regions = element.getRegions();
                regions.sort(new SinglePageRegionViewVerticalPositionComparator(true));
                for (RegionView region : regions)
                {
                    if (region.accept(this, data) == ViewVisitorResult.ABORT)
                    {
                        break;
                    }
                }
                return ViewVisitorResult.SKIP_CHILDREN;
            }

            @Override
            public ViewVisitorResult visitSpanStart(SpanView element, Map userData)
            {
                return visitContentViewStart(element, userData);
            }

            @Override
            public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData)
            {
                return visitContentViewStart(element, userData);
            }

            private ViewVisitorResult visitContentViewStart(ContentView element, Map userData)
            {
                if (!element.isFormatterBasedContent())
                {
                    userData.put(0, element);
                }
                return ViewVisitorResult.CONTINUE;
            }

            @Override
            public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData)
            {
                userData.put(0, element);
                return ViewVisitorResult.CONTINUE;
            }

            @Override
            public ViewVisitorResult visitImageStart(ImageView element, Map userData)
            {
                userData.put(0, element);
                return ViewVisitorResult.CONTINUE;
            }
        }, data);
        return data.get(0);
    }

    public static boolean isEqualTextPosition(ViewTreePosition first, ViewTreePosition second, ParentedView toResolve)
    {
        // Identical positions are equal. Different offsets in the same element are not, because
        // only a boundary between two views can give two names for one place.
        if (first.equals(second))
        {
            return true;
        }
        if (first.equalElement(second))
        {
            return false;
        }
        ParentedView firstView = first.resolveContentView(toResolve);
        ParentedView secondView = second.resolveContentView(toResolve);
        LineView line = getParentLineView(firstView);
        // The rest applies only to two different content views on the same line, where one sits at
        // the end of one view and the other at offset 0 of a later view.
        if (firstView != secondView && firstView instanceof ContentView && secondView instanceof ContentView && (line == getParentLineView(secondView)))
        {
            ContentView start, next;
            int offset;
            if (first.getOffset() == 0)
            {
                start = (ContentView) secondView;
                offset = second.getOffset();
                next = (ContentView) firstView;
                // Both positions are at offset 0, the first view is empty, and the second follows
                // it directly. Both then name the same caret place.
                if (second.getOffset() == 0 && next.isEmpty() && start.equals(findNextView(line, next, true, false, false)))
                {
                    return true;
                }
            }
            else if (second.getOffset() == 0)
            {
                start = (ContentView) firstView;
                offset = first.getOffset();
                next = (ContentView) secondView;
            }
            else
            {
                return false;
            }
            // For example, offset 3 at the end of "abc" equals offset 0 of the next view, and also
            // of the view after one empty view. The neighbour search counts inline fields and
            // header or footer content.
            if (start.length(true) == offset)
            {
                ContentView neighbour = findNextView(line, start, true, false, false);
                if (next.equals(neighbour))
                {
                    return true;
                }
                else
                {
                    if (neighbour != null && neighbour.isEmpty() && next.equals(findNextView(line, neighbour, true, false, false)))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Walks forward through the line past formatter-based content. If it runs off the end, it
     * walks backward from the original instead. The result is null when everything reachable in
     * the line is formatter-based, or when view is null.
     */
    public static ContentView skipFormatterBasedContent(ContentView view)
    {
        ContentView next = view;
        LineView line = getParentLineView(next);
        while (next != null && next.isFormatterBasedContent())
        {
            next = findNextView(line, next, true);
        }
        if (next == null && (view != null))
        {
            next = view;
            while (next != null && next.isFormatterBasedContent())
            {
                next = findNextView(line, next, false);
            }
        }
        return next;
    }

    public static PageView findNextSectionStartPageView(PageView page)
    {
        // Only pages after page are checked, so page itself is never returned even if it starts a
        // section.
        page = findNextView(page, true);
        while (page != null)
        {
            if (ViewPropertiesHandler.isFirstSectionPage(page))
            {
                return page;
            }
            page = findNextView(page, true);
        }
        return null;
    }

    /**
     * Takes the first ImageView in each view, skips the excluded one, and keeps the positive page
     * numbers parsed from the image URI. Numbers stay in list order and are not sorted, so only
     * ascending consecutive runs collapse.
     */
    public static String buildPageRange(List<ParentedView> views, ParentedView exclude)
    {
        ArrayList<Integer> list = new ArrayList<>();
        for (ParentedView view : views)
        {
            view = findFirstView(view, ImageView.class);
            if (view != null && view != exclude)
            {
                String uri = view.getProperty(MetadataProperties.URI);
                if (!Utils.isEmpty(uri))
                {
                    int pageNumber = Utils.getPageNumber(uri);
                    if (pageNumber > 0)
                    {
                        list.add(pageNumber);
                    }
                }
            }
        }
        return rangeExtraction(list);
    }

    public static String buildPageRange(ParentedView view)
    {
        ArrayList<Integer> list = new ArrayList<>();
        view = findFirstView(view, ImageView.class);
        if (view != null)
        {
            String uri = view.getProperty(MetadataProperties.URI);
            if (!Utils.isEmpty(uri))
            {
                int pageNumber = Utils.getPageNumber(uri);
                if (pageNumber > 0)
                {
                    list.add(pageNumber);
                }
            }
        }
        return rangeExtraction(list);
    }

    /**
     * Runs of three or more values that each rise by one become "a-b"; shorter runs are listed one
     * by one. For example, [1,2,3,5,6,9] gives "1-3,5,6,9": the run 1..3 has length 3, and 5,6 has
     * length 2 so it stays split. An empty list gives an empty string, and [2,2] gives "2,2".
     */
    static String rangeExtraction(List<Integer> list)
    {
        StringBuilder result = new StringBuilder();
        int index = 0;
        int size = list.size();
        while (index < size)
        {
            int index2 = index + 1;
            while ((index2 < size) && (list.get(index2) - list.get(index2 - 1) == 1))
            {
                index2++;
            }
            if (index2 - index > 2)
            {
                if (result.length() > 0)
                {
                    result.append(',');
                }
                result.append(list.get(index));
                result.append('-');
                result.append(list.get(index2 - 1));
                index = index2;
            }
            else
            {
                while (index < index2)
                {
                    if (result.length() > 0)
                    {
                        result.append(',');
                    }
                    result.append(list.get(index));
                    index++;
                }
            }
        }
        return result.toString();
    }

    /**
     * Matches by identity with the given Data on spans whose isFromData is true, which are then
     * cast to SpanDataView. Returns the first match, or null.
     */
    public static SpanDataView findDataView(ParentedView root, Data data)
    {
        Map result = new HashMap(1);
        root.accept(new ViewVisitorAdapter()
        {
            @Override
            public ViewVisitorResult visitSpanStart(SpanView element, Map userData)
            {
                if (element.isFromData())
                {
                    if (((SpanDataView) element).getData() == data)
                    {
                        userData.put(0, element);
                        return ViewVisitorResult.ABORT;
                    }
                }
                return ViewVisitorResult.CONTINUE;
            }
        }, result);
        return (SpanDataView) result.get(0);
    }

    /**
     * Checks every visited element, including views of any type, against the IDENTIFIER metadata.
     * id must not be null, since id.equals is called on it.
     */
    public static ParentedView findViewByElementId(ParentedView root, String id)
    {
        Map result = new HashMap(1);
        root.accept(new AbstractViewVisitor()
        {
            @Override
            protected ViewVisitorResult visitElement(View element, Map userData)
            {
                if (id.equals(element.getProperty(MetadataProperties.IDENTIFIER)))
                {
                    userData.put(0, element);
                    return ViewVisitorResult.ABORT;
                }
                return ViewVisitorResult.CONTINUE;
            }
        }, result);
        return (ParentedView) result.get(0);
    }

    /**
     * True only if the lines are neighbours and view is the last child of its line and nextView
     * the first child of the following line. When moving back, the roles are swapped.
     */
    public static boolean nextLineNeighbours(ContentView view, ContentView nextView, boolean next)
    {
        LineView line = getParentLineView(view);
        LineView nextLine = getParentLineView(nextView);
        if (ParentedView.neighbours(line, nextLine))
        {
            if (next)
            {
                if ((getLineChildIndex(view) == line.getChildCount() - 1) && (getLineChildIndex(nextView) == 0))
                {
                    return true;
                }
            }
            else
            {
                if ((getLineChildIndex(nextView) == nextLine.getChildCount() - 1) && (getLineChildIndex(view) == 0))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when both views are on the same line and every child strictly between them is an empty
     * ContentView. For example, with indices 2 and 5, children 3 and 4 must be empty. Directly
     * adjacent views always pass.
     */
    public static boolean textNeighbours(ContentView view, ContentView nextView, boolean next)
    {
        if (view == null || nextView == null || view == nextView)
        {
            return false;
        }
        LineView line = getParentLineView(view);
        if ((line == null) || (line != getParentLineView(nextView)))
        {
            return false;
        }
        int inc = next ? 1 : -1;
        int i = getLineChildIndex(view) + inc;
        while (i != getLineChildIndex(nextView))
        {
            ParentedView child = line.getChild(i);
            if (!(child instanceof ContentView) || !((ContentView) child).isEmpty())
            {
                return false;
            }
            i += inc;
        }
        return true;
    }

    /**
     * When the view is not a direct child of the line, the index of its parent is used, which
     * covers content wrapped one level deep. The result is -1 if neither is a direct child.
     */
    private static int getLineChildIndex(ContentView view)
    {
        LineView line = getParentLineView(view);
        int index = line.getChildIndex(view);
        if (index == -1)
        {
            index = line.getChildIndex(view.getParent());
        }
        return index;
    }

    /**
     * Zero-width siblings are passed over. The first sibling with width decides the result: only
     * an ImageBoxView whose first child is an InlineFieldView gives a field, and anything else
     * gives null.
     */
    public static InlineFieldView getNeighbourInlineField(ContentView current, boolean next)
    {
        ParentedView parent = current.getParent();
        LineView line = getParentView(current, LineView.class);
        int index = line.getChildIndex(line == parent ? current : parent);
        int inc;
        int limit;
        if (next)
        {
            inc = 1;
            limit = line.getChildCount();
        }
        else
        {
            inc = -1;
            limit = -1;
        }
        for (int i = index + inc; i != limit; i += inc)
        {
            ParentedView view = line.getChild(i);
            if (view.getSize().getX() > 0)
            {
                if (view instanceof ImageBoxView)
                {
                    ParentedView boxChild = ((ImageBoxView) view).getChild(0);
                    return boxChild instanceof InlineFieldView ? (InlineFieldView) boxChild : null;
                }
                return null;
            }
        }
        return null;
    }

    public static List<PageView> getSectionPages(int pageIndex, ParentedView view)
    {
        List<PageView> pages = new ArrayList<>();
        DocumentView document = getParentDocumentView(view);
        // Section page numbers are 1-based, so the section starts that many pages back. For
        // example, pageIndex 7 with section page number 3 starts at index 5. Collecting stops
        // before the next page numbered 1.
        int index = pageIndex - (ViewPropertiesHandler.getSectionPageNumber(document.getChild(pageIndex)) - 1);
        for (int i = index; i < document.getChildCount(); i++)
        {
            PageView page = document.getChild(i);
            int pageNumber = ViewPropertiesHandler.getSectionPageNumber(page);
            if (pageNumber == 1 && !pages.isEmpty())
            {
                break;
            }
            pages.add(page);
        }
        return pages;
    }

    public static EditableView getNextSectionEditableView(int pageIndex, boolean next, DocumentView document)
    {
        List<PageView> pages = getSectionPages(pageIndex, document);
        // Jumps to the page just past the section's last page, or just before its first page. For
        // example, a section on pages 5 to 8 goes on at 9 (5 + 4) or at 4. getSectionPages then
        // rewinds index 4 to the start of its own section.
        int index = document.getChildIndex(pages.get(0)) + (next ? pages.size() : -1);
        while ((index >= 0) && (index < document.getChildCount()))
        {
            pages = getSectionPages(index, document);
            EditableView view = findFirstEditableView(pages);
            if (view != null)
            {
                return view;
            }
            index = document.getChildIndex(pages.get(0)) + (next ? pages.size() : -1);
        }
        return null;
    }

    /**
     * Sums the text lengths of everything before view in traversal order, then adds viewOffset
     * once view is reached. Formatter-based and hyphen symbols add nothing, and children of image
     * boxes are not visited. If view is never reached, the result is the whole text length of
     * root.
     */
    public static int getTextOffset(ParentedView root, ContentView view, int viewOffset)
    {
        int[] result = new int[1];
        root.accept(new ViewVisitorAdapter()
        {

            @Override
            public ViewVisitorResult visitSpanStart(SpanView element, Map userData)
            {
                return visitView(element);
            }

            @Override
            public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData)
            {

                if (!element.isFormatterBasedContent() && !element.isHyphenView())
                {
                    return visitView(element);
                }
                else if (element == view)
                {
                    return ViewVisitorResult.ABORT;
                }
                else
                {
                    return ViewVisitorResult.CONTINUE;
                }
            }

            @Override
            public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData)
            {
                return visitInlineFieldView(element);
            }

            private ViewVisitorResult visitView(ContentView current)
            {
                if (current == view)
                {
                    result[0] += viewOffset;
                    return ViewVisitorResult.ABORT;
                }
                else
                {
                    result[0] += current.length(false);
                    return ViewVisitorResult.CONTINUE;
                }
            }

            private ViewVisitorResult visitInlineFieldView(InlineFieldView current)
            {
                // An inline field at offset 0 adds nothing. Any other offset adds the field's full
                // length, so a field counts as one unit: its text value when it has text output (1
                // if that is empty), otherwise 1.
                if (current == view && viewOffset == 0)
                {
                    return ViewVisitorResult.ABORT;
                }
                else if (current.hasTextOutput())
                {
                    String value = current.getProperty(InlineFieldProperties.VALUE);
                    result[0] += Utils.isEmpty(value) ? 1 : value.length();
                }
                else
                {
                    result[0]++;
                }
                return current == view ? ViewVisitorResult.ABORT : ViewVisitorResult.CONTINUE;
            }

            @Override
            public ViewVisitorResult visitImageBoxStart(ImageBoxView element, Map userData)
            {
                // An inline image counts as one unit. It matches view when view is an
                // InlineObjectView wrapping the image box's first child.
                if (element.isInlineImage())
                {
                    if (view instanceof InlineObjectView && ((InlineObjectView) view).getOriginalView() ==
                            element.getFirstChild())
                    {
                        result[0] += viewOffset;
                        return ViewVisitorResult.ABORT;
                    }
                    result[0]++;
                }
                return ViewVisitorResult.SKIP_CHILDREN;
            }
        }, null);
        return result[0];
    }

    /**
     * Works as the inverse of getTextOffset with the same length rules. Returns null when offset
     * is beyond the total text length.
     */
    public static de.dorrevia.mtext.tonic.editor.controller.CaretPosition getCaretPosition(ParentedView root, int offset)
    {
        de.dorrevia.mtext.tonic.editor.controller.CaretPosition[] result = new de.dorrevia.mtext.tonic.editor.controller.CaretPosition[1];
        root.accept(new ViewVisitorAdapter()
        {
            // The captured parameter is effectively final, so the remaining offset is copied into
            // a field that can be decremented.
            private int mOffset;

            {
                mOffset = offset;
            }

            @Override
            public ViewVisitorResult visitSpanStart(SpanView element, Map userData)
            {
                return visitView(element, element.length(false));
            }

            @Override
            public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData)
            {
                if (!element.isFormatterBasedContent() && !element.isHyphenView())
                {
                    return visitView(element, element.length(false));
                }
                else
                {
                    return ViewVisitorResult.CONTINUE;
                }
            }

            @Override
            public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData)
            {
                int length = 1;
                if (element.hasTextOutput())
                {
                    String value = element.getProperty(InlineFieldProperties.VALUE);
                    if (!Utils.isEmpty(value))
                    {
                        length = value.length();
                    }
                }
                ViewVisitorResult res = visitView(element, length);
                // A caret inside a field snaps to one of its edges. An offset of 0 or less goes
                // before the field, and anything else goes after it, at the field's width.
                if (result[0] != null)
                {
                    int fieldOffset = result[0].getOffset() <= 0 ? 0 : 1;
                    result[0] = new de.dorrevia.mtext.tonic.editor.controller.CaretPosition(element, fieldOffset, fieldOffset == 0 ? 0 : element.getWidth());
                    result[0].setForceEditorFocus(true);
                }
                return res;
            }

            @Override
            public ViewVisitorResult visitImageBoxStart(ImageBoxView element, Map userData)
            {
                if (element.isInlineImage())
                {
                    return visitView(new InlineObjectView(element.getFirstChild()), 1);
                }
                return ViewVisitorResult.SKIP_CHILDREN;
            }

            private ViewVisitorResult visitView(ContentView view, int length)
            {
                // Uses <= so that a boundary ends the earlier view instead of starting the next
                // one. For example, with spans "ab" and "cd", offset 2 gives "ab" at 2 and offset
                // 3 gives "cd" at 1.
                if (mOffset <= length)
                {
                    result[0] = new de.dorrevia.mtext.tonic.editor.controller.CaretPosition(view, mOffset, 0);
                    return ViewVisitorResult.ABORT;
                }
                else
                {
                    mOffset -= length;
                    return ViewVisitorResult.CONTINUE;
                }
            }
        }, null);
        return result[0];
    }

    public static <T extends ParentedView> T findFirstViewInRegion(String regionName, ParentedView root,
                                                                   Class<T> clazz, VisitorTarget target)
    {
        // Only regions whose name matches are searched. Inline fields and formatter-based content
        // are not counted as matches.
        return (T) new RegionContentViewFinder(regionName).findView(root, clazz, false, -1, target, true, true);
    }

    public static <T extends ParentedView> T findLastViewInRegion(String regionName, ParentedView root,
                                                                  Class<T> clazz, VisitorTarget target)
    {
        return (T) new RegionContentViewFinder(regionName).findView(root, clazz, true, -1, target, true, true);
    }

    public static List<? extends ContentView> findBordableViewsInLine(LineView lineView, ContentView child)
    {
        // The result holds the inline fields that follow child in the line. Spans, symbols and
        // numbering only serve to locate child and are never added.
        return new LineBorderViewFinder().findBordableViewsInLine(lineView, child);
    }

    public static ParentedView findNextParNavigationView(ParentedView view, boolean next, boolean includingImages)
    {
        ContainerView container = getTopLevelContainerView(view);
        VisitorTarget target = null;
        ParentedView root = getParentDocumentView(view);
        // A repeated container is searched on its own, in all content. Anywhere else the whole
        // document is searched with a null target, which visitTopLevelContainer treats like
        // MAIN_CONTENT.
        if (container.getProperty(ElementProperties.TYPE) == ElementType.REPEATED_CONTAINER)
        {
            target = VisitorTarget.BOTH;
            root = container;
        }
        return new ParagraphNavigationViewVisitor().findNext(root, view, next, includingImages, target);
    }

    /**
     * Returns an image that the caret passed over while moving from prevPosition to position, or
     * null. The image must lie in the half-open range between the two positions in the direction
     * of movement.
     */
    static ImageView getSkippedImage(ViewTreePosition prevPosition, ViewTreePosition position, ContentView current, boolean next)
    {
        // Offset 1 while moving forward, or offset 0 while moving back, puts position right past
        // an element. If that element is an image, it is the one passed over.
        if (next && position.getOffset() == 1 || (!next && position.getOffset() == 0))
        {
            ParentedView view = position.resolve(current);
            if (view instanceof ImageView)
            {
                return (ImageView) view;
            }
        }
        int compare = prevPosition.compareTo(position);
        if (!prevPosition.equalElement(position) && (!next || (compare <= 0)))
        {
            ViewTreePosition parentPosition = ViewTreePosition.getClosestCommonParent(prevPosition, position);
            ParentedView parent = parentPosition.resolve(current);
            ImageView result = null;
            if (parent instanceof LineView)
            {
                ParentedView child = null;
                // Child indices are compared at the depth just below the common parent line.
                // Moving forward from offset 1, or back from offset 0, the start index first steps
                // past prevPosition's own element.
                int index = parentPosition.length();
                int i = prevPosition.getPosition(index);
                int inc = next ? 1 : -1;
                if (next && prevPosition.getOffset() == 1 || (!next && prevPosition.getOffset() == 0))
                {
                    i += inc;
                }
                while (i != position.getPosition(index))
                {
                    child = ((LineView) parent).getChild(i);
                    if (child instanceof ImageBoxView)
                    {
                        ParentedView childView = ((ImageBoxView) child).getChild(0);
                        if (childView instanceof ImageView)
                        {
                            result = (ImageView) childView;
                            break;
                        }
                    }
                    i += inc;
                }
            }
            else if (!(parent instanceof ParView))
            {
                CellView prevCell = getParentCellView(current);
                CellView cell = getParentCellView(position.resolve(current));
                if (prevCell != null || cell != null)
                {
                    result = getSkippedImage(prevCell, cell, next);
                }
                // Outside tables and rows, the next line element including images is tried. The
                // range check below drops it unless it lies between the two positions.
                if (result == null && !(parent instanceof TableView) && !(parent instanceof RowView))
                {
                    ParentedView view = findNextLineElement(current, next ? Direction.DOWN : Direction.UP,
                            false, ViewPropertiesHandler.getAbsoluteLeft(current), VisitorTarget.BOTH);
                    if (view instanceof ImageView)
                    {
                        result = (ImageView) view;
                    }
                }
            }
            if (result != null)
            {
                ViewTreePosition imagePosition = new ViewTreePosition(result);
                if (next ? (imagePosition.compareTo(position) < 0 && imagePosition.compareTo(prevPosition) >= 0) :
                        (imagePosition.compareTo(position) >= 0 && imagePosition.compareTo(prevPosition) < 0))
                {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * In the same row, only the cells strictly between prevCell and cell are searched. Across
     * rows, the rest of prevCell's row is searched in the direction of movement, then the part of
     * the target row that comes before cell. The first image found is returned.
     */
    private static ImageView getSkippedImage(CellView prevCell, CellView cell, boolean next)
    {
        RowView prevRow = getParentView(prevCell, RowView.class);
        RowView row = getParentView(cell, RowView.class);
        if (prevRow == row)
        {
            prevCell = (CellView) ViewFinder.findNextView(prevRow, prevCell, next);
            while (prevCell != null && prevCell != cell)
            {
                ImageView image = findFirstView(prevCell, ImageView.class);
                if (image != null)
                {
                    return image;
                }
                prevCell = findNextView(prevRow, prevCell, next);
            }
            return null;
        }
        if (prevRow != null)
        {
            prevCell = (CellView) findNextView(prevRow, prevCell, next);
            while (prevCell != null)
            {
                ImageView image = findFirstView(prevCell, ImageView.class);
                if (image != null)
                {
                    return image;
                }
                prevCell = findNextView(prevRow, prevCell, next);
            }
        }
        if (row != null)
        {
            cell = (CellView) findNextView(row, cell, !next);
            while (cell != null)
            {
                ImageView image = findFirstView(cell, ImageView.class);
                if (image != null)
                {
                    return image;
                }
                cell = findNextView(row, cell, !next);
            }
            return null;
        }
        return null;
    }

    /**
     * Base for visitors that find the neighbour of mOriginal. Moving forward, the candidate after
     * the original is taken once mFoundStart is set. Moving back, the last candidate seen is kept
     * in mPrevious and returned when the original appears. mTarget limits which top-level
     * containers count.
     */
    public static abstract class VisitorTargetViewTreeVisitor extends ViewVisitorAdapter
    {
        protected ParentedView mOriginal;
        protected ParentedView mResult;
        protected ParentedView mPrevious;
        protected boolean mForward;
        protected boolean mFoundStart;
        protected VisitorTarget mTarget;

        /**
         * mFoundStart is not cleared here. Subclasses set it for their own start rules.
         */
        protected void reset()
        {
            mResult = null;
            mPrevious = null;
        }

        /**
         * With candidates A, O, B and original O: forward gives B, because O sets mFoundStart and
         * B aborts. Backward gives A, because O returns mPrevious. If O is the first candidate,
         * backward gives null.
         */
        protected ViewVisitorResult checkNextElement(ParentedView element)
        {
            if (mForward)
            {
                if (mFoundStart)
                {
                    mResult = element;
                    return ViewVisitorResult.ABORT;
                }
            }
            else if (mOriginal.equals(element))
            {
                mResult = mPrevious;
                return ViewVisitorResult.ABORT;
            }
            if (mOriginal.equals(element))
            {
                mFoundStart = true;
            }
            mPrevious = element;
            return ViewVisitorResult.CONTINUE;
        }

        @Override
        public ViewVisitorResult visitContainerStart(ContainerView element, Map userData)
        {
            // Only containers placed directly in a region are filtered by target; nested
            // containers are treated like any other view.
            if (element.getParent() instanceof RegionView)
            {
                return visitTopLevelContainer(element);
            }
            return super.visitContainerStart(element, userData);
        }

        @Override
        public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData)
        {
            return checkNextElement(element);
        }

        /**
         * After the start is found, MAIN_CONTENT (or null) skips repeated containers and
         * REPEATED_CONTENT skips the others. Before the start, a container is skipped only when
         * its kind differs from the kind of the original's container. Candidates of the wrong kind
         * therefore never become mPrevious. BOTH never skips a container.
         */
        protected ViewVisitorResult visitTopLevelContainer(ContainerView element)
        {
            boolean repeated = ViewPropertiesHandler.isRepeatedContainer(element);
            if (mFoundStart)
            {
                if (mTarget == null || mTarget == VisitorTarget.MAIN_CONTENT)
                {
                    if (repeated)
                    {
                        return ViewVisitorResult.SKIP_CHILDREN;
                    }
                }
                else if (mTarget == VisitorTarget.REPEATED_CONTENT && !repeated)
                {
                    return ViewVisitorResult.SKIP_CHILDREN;
                }
            }
            else
            {
                if (mTarget == null || mTarget == VisitorTarget.MAIN_CONTENT)
                {
                    if (repeated &&
                            !ViewPropertiesHandler.isRepeatedContainer(ViewFinder.getTopLevelContainerView(mOriginal)))
                    {
                        return ViewVisitorResult.SKIP_CHILDREN;
                    }
                }
                else if (mTarget == VisitorTarget.REPEATED_CONTENT)
                {
                    if (!repeated && ViewPropertiesHandler.isRepeatedContainer(
                            ViewFinder.getTopLevelContainerView(mOriginal)))
                    {
                        return ViewVisitorResult.SKIP_CHILDREN;
                    }
                }
            }
            return ViewVisitorResult.CONTINUE;
        }
    }

    /**
     * Finds views by class. With no original, it finds the first, nth or last match. With an
     * original, it finds that view's neighbour. The state set by findNextView is cleared again
     * through checkResult, so the visitor must not be reused while a walk is running.
     */
    private static class ViewTreeVisitor extends VisitorTargetViewTreeVisitor
    {
        private Class mClass;
        private int mCount;
        private int mCounter;
        private boolean mIgnoreInlineFields = true;
        private boolean mIgnoreHeadersFooters = false;
        private boolean mIgnoreFormatterBasedContent = false;

        public ParentedView findView(ParentedView root, Class clazz, boolean forward, int count,
                                     VisitorTarget target)
        {
            return findView(root, clazz, forward, count, target, true);

        }

        public ParentedView findView(ParentedView root, Class clazz, boolean forward, int count,
                                     VisitorTarget target, boolean ignoreInlineFields)
        {
            // If root already has the requested class, root is the answer and no traversal runs. A
            // null root returns null.
            if (root != null && root.getClass() != clazz)
            {
                mClass = clazz;
                return findNextView(root, null, forward, count, target, ignoreInlineFields);
            }
            return root;
        }

        public ParentedView findView(ParentedView root, Class clazz, boolean forward, int count,
                                     VisitorTarget target, boolean ignoreInlineFields, boolean ignoreFormatterBasedContent)
        {
            mIgnoreFormatterBasedContent = ignoreFormatterBasedContent;
            return findView(root, clazz, forward, count, target, ignoreInlineFields);
        }

        public ParentedView findNextView(ParentedView original, boolean forward, VisitorTarget target)
        {
            DocumentView document = getParentDocumentView(original);
            return findNextView(document, original, forward, -1, target);
        }

        public ParentedView findNextView(ParentedView root, ParentedView original, boolean forward, int count,
                                         VisitorTarget target, boolean ignoreInlineFields)
        {
            mIgnoreInlineFields = ignoreInlineFields;
            return findNextView(root, original, forward, count, target);
        }

        public ParentedView findNextView(ParentedView root, ParentedView original, boolean forward, int count,
                                         VisitorTarget target, boolean ignoreInlineFields, boolean ignoreHeadersFooters)
        {
            mIgnoreInlineFields = ignoreInlineFields;
            mIgnoreHeadersFooters = ignoreHeadersFooters;
            return findNextView(root, original, forward, count, target);
        }

        public ParentedView findNextView(ParentedView root, ParentedView original, boolean forward, int count,
                                         VisitorTarget target)
        {
            // Content views use ContentView.class, so spans, symbols and inline objects all count
            // as neighbours of one another.
            return findNextView(root, original, forward, count, target, original == null ? mClass :
                    original instanceof ContentView ? ContentView.class : original.getClass());
        }

        public ParentedView findNextView(ParentedView root, ParentedView original, boolean forward, int count,
                                         VisitorTarget target, Class clazz)
        {
            mClass = clazz;
            mOriginal = original;
            mCount = count;
            mCounter = 0;
            mForward = forward;
            // Without an original there is no start to find, so counting and matching begin at
            // once. This also keeps checkElement from dereferencing a null mOriginal.
            mFoundStart = mOriginal == null;
            mPrevious = null;
            mResult = null;
            mTarget = target;

            if (root != null)
            {
                // Passes the FOLLOW_READING_DIRECTION flag to the traversal as read-only user
                // data.
                root.accept(this, Collections.singletonMap("FOLLOW_READING_DIRECTION", Boolean.TRUE));
            }
            return checkResult(count, root);
        }

        private ParentedView checkResult(int count, ParentedView root)
        {
            // For an nth search with fewer matches than requested, the last match seen is
            // discarded.
            if (count > 0)
            {
                if (mCount != mCounter)
                {
                    mResult = null;
                }
            }
            if (mResult != null)
            {
                // A result whose top-level container lies inside root but has the wrong repeated
                // kind for the target is dropped. This catches matches taken before the start was
                // found, which visitTopLevelContainer lets through.
                ContainerView container = ViewFinder.getTopLevelContainerView(mResult);
                if (container != null && ViewFinder.isInSubtree(container, (BoxView) root))
                {
                    boolean repeated = ViewPropertiesHandler.isRepeatedContainer(container);
                    if (repeated && mTarget == VisitorTarget.MAIN_CONTENT || (!repeated &&
                            mTarget == VisitorTarget.REPEATED_CONTENT))
                    {
                        mResult = null;
                    }
                }
            }
            ParentedView result = mResult;
            reset();
            return result;
        }

        protected void reset()
        {
            super.reset();
            mClass = null;
            mIgnoreInlineFields = true;
            mIgnoreHeadersFooters = false;
        }

        private ViewVisitorResult checkElement(ParentedView element)
        {
            // Before the start is found, elements of the original's own class are checked too.
            // This lets an original of a different class than mClass still mark where the search
            // begins.
            return checkElement(element, mClass == element.getClass() ||
                    (!mFoundStart && mOriginal.getClass() == element.getClass()));
        }

        private ViewVisitorResult checkElement(ParentedView element, boolean shouldEnter)
        {
            if (shouldEnter)
            {
                return mOriginal == null ? checkNthElement(element) : checkNextElement(element);
            }
            return ViewVisitorResult.CONTINUE;
        }

        /**
         * Moving backward aborts at the first match, which is how findFirstView gets its result.
         * Moving forward counts matches and stops at the mCount-th one.
         */
        private ViewVisitorResult checkNthElement(ParentedView element)
        {
            mResult = element;
            if (mForward)
            {
                mCounter++;
                if (mCounter == mCount)
                {
                    return ViewVisitorResult.ABORT;
                }
                else
                {
                    return ViewVisitorResult.CONTINUE;
                }
            }
            return ViewVisitorResult.ABORT;
        }

        @Override
        public ViewVisitorResult visitPageStart(PageView element, Map userData)
        {
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitRegionStart(RegionView element, Map userData)
        {
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitContainerStart(ContainerView element, Map userData)
        {
            ViewVisitorResult result = super.visitContainerStart(element, userData);
            return result == ViewVisitorResult.CONTINUE ? checkElement(element) : result;
        }

        @Override
        public ViewVisitorResult visitParStart(ParView element, Map userData)
        {
            // For row and cell searches, a main-content paragraph outside any table ends the
            // search. Forward, after the start, it gives null instead of a row in a later table.
            // Backward, it clears mPrevious so a table before that text is not returned.
            if (mClass == CellView.class || mClass == RowView.class)
            {
                if (mForward)
                {
                    if (mFoundStart && !ViewFinder.isInsideTable(element) &&
                            !ViewPropertiesHandler.isRepeatedContainer(ViewFinder.getTopLevelContainerView(element)))
                    {
                        mResult = null;
                        return ViewVisitorResult.ABORT;
                    }
                }
                else if (!ViewFinder.isInsideTable(element) &&
                        !ViewPropertiesHandler.isRepeatedContainer(ViewFinder.getTopLevelContainerView(element)))
                {
                    mPrevious = null;
                    return ViewVisitorResult.CONTINUE;
                }
            }
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitLineStart(LineView element, Map userData)
        {
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitSpanStart(SpanView element, Map userData)
        {
            return checkContentElement(element);
        }

        private ViewVisitorResult checkContentElement(ContentView element)
        {
            // While moving from a content view, every content element is a candidate, whatever
            // class mClass holds.
            boolean shouldEnter = mClass == element.getClass() || mClass == ContentView.class ||
                    (mClass == SpanView.class && element instanceof SpanView) || (mOriginal instanceof ContentView);
            if (mIgnoreFormatterBasedContent && shouldEnter)
            {
                shouldEnter = !element.isFormatterBasedContent();
            }
            return checkElement(element, shouldEnter);
        }

        @Override
        public ViewVisitorResult visitNumberingStart(NumberingView element, Map userData)
        {
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData)
        {
            return checkContentElement(element);
        }

        @Override
        public ViewVisitorResult visitImageStart(ImageView element, Map userData)
        {
            // Expects every ImageView to sit in an ImageBoxView. In a content search, inline
            // images become InlineObjectView candidates, except an image box directly after a
            // leading NumberingView, which is skipped together with its content.
            ImageBoxView parent = (ImageBoxView) element.getParent();
            if (parent.isInlineImage() && mClass == ContentView.class)
            {
                LineView line = (LineView) parent.getParent();
                if (line.getChildIndex(parent) == 1 && line.getFirstChild() instanceof NumberingView)
                {
                    return ViewVisitorResult.SKIP_CHILDREN;
                }
                return checkElement(new InlineObjectView(element), true);
            }
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitTableStart(TableView element, Map userData)
        {
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitHeaderFooterStart(HeaderFooterView element, Map userData)
        {
            // Header and footer parts that do not contain the original are skipped when ignoring
            // them.
            if (mIgnoreHeadersFooters && !ViewFinder.isInSubtree(mOriginal, element))
            {
                return ViewVisitorResult.SKIP_CHILDREN;
            }
            // In main-content searches, header and footer content is not a neighbour. A counting
            // search with no original may still match the header or footer view itself.
            if (VisitorTarget.MAIN_CONTENT == mTarget)
            {
                ViewVisitorResult result = checkDifferentTarget(element);
                if (result != null)
                {
                    return result;
                }
                if (mOriginal == null)
                {
                    return checkElement(element);
                }
                else
                {
                    return ViewVisitorResult.SKIP_CHILDREN;
                }
            }
            else
            {
                return checkElement(element);
            }
        }

        /**
         * Handles a skipped subtree that contains the original. Forward, it marks the start as
         * found so the walk goes on after the subtree. Backward, it ends with the candidate seen
         * before it. Returns null when nothing has to be decided.
         */
        private ViewVisitorResult checkDifferentTarget(BoxView element)
        {
            if (mOriginal != null)
            {
                if (mForward)
                {
                    if (!mFoundStart)
                    {
                        mFoundStart = ViewFinder.isInSubtree(mOriginal, element);
                    }
                }
                else
                {
                    if (ViewFinder.isInSubtree(mOriginal, element))
                    {
                        return checkNextElement(mOriginal);
                    }
                }
            }
            return null;
        }

        @Override
        public ViewVisitorResult visitRowStart(RowView element, Map userData)
        {
            // Repeated-content searches skip body rows, which leaves only header and footer rows
            // of repeated tables.
            if (VisitorTarget.REPEATED_CONTENT == mTarget && !element.isHeaderOrFooter())
            {
                ViewVisitorResult result = checkDifferentTarget(element);
                if (result != null)
                {
                    return result;
                }
                return ViewVisitorResult.SKIP_CHILDREN;
            }
            else
            {
                // Rows nested inside the original row are not visited, and a row that contains the
                // original is entered without becoming a candidate.
                if (mOriginal instanceof RowView)
                {
                    if (ViewFinder.isInSubtree(element, (RowView) mOriginal))
                    {
                        return ViewVisitorResult.SKIP_CHILDREN;
                    }
                    else if (ViewFinder.isInSubtree(mOriginal, element))
                    {
                        return ViewVisitorResult.CONTINUE;
                    }
                }
                if (mOriginal != null && element != null)
                {
                    // Only rows of tables that share the original's element id are candidates.
                    // Other rows are traversed but never matched.
                    return ViewFinder.isSameTableElement(mOriginal, element) ? checkElement(element) : ViewVisitorResult.CONTINUE;
                }
                else
                {
                    return checkElement(element);
                }
            }
        }

        @Override
        public ViewVisitorResult visitCellStart(CellView element, Map userData)
        {
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData)
        {
            // When inline fields are ignored, their children are skipped too, so content inside a
            // field is never matched.
            if (!mIgnoreInlineFields)
            {
                return checkContentElement(element);
            }
            else
            {
                return ViewVisitorResult.SKIP_CHILDREN;
            }
        }
    }

    /**
     * Moves between lines, and between images when mIncludingImages is set. Inline image boxes and
     * label containers that do not hold the original are skipped.
     */
    public static class LineNavigationViewTreeVisitor extends VisitorTargetViewTreeVisitor
    {
        /**
         * Used as an identity key in the user data map. When mapped to TRUE, inline image boxes
         * are entered like any other box, so their lines become stops.
         */
        public final static Object DISABLE_IGNORE_IMAGEBOX = new Object();
        private boolean mIncludingImages;

        public ParentedView findNext(ParentedView root, ParentedView original, boolean forward,
                                     boolean includingImages)
        {
            return findNext(root, original, forward, includingImages, null);
        }

        public ParentedView findNext(ParentedView root, ParentedView original, boolean forward,
                                     boolean includingImages, VisitorTarget target)
        {
            return findNext(root, original, forward, includingImages, target, null);
        }

        public ParentedView findNext(ParentedView root, ParentedView original, boolean forward,
                                     boolean includingImages, VisitorTarget target, Map userData)
        {
            reset();
            mOriginal = original;
            mForward = forward;
            mTarget = target;
            mIncludingImages = includingImages;
            root.accept(this, userData);
            return mResult;
        }

        @Override
        protected void reset()
        {
            super.reset();
            mFoundStart = false;
        }


        @Override
        public ViewVisitorResult visitContainerStart(ContainerView element, Map userData)
        {
            // When images are excluded, label containers other than the one that holds the
            // original are passed over as a whole.
            if (Boolean.TRUE.equals(element.getProperty(InlineFieldProperties.LABEL_CONTAINER)))
            {
                if (!mIncludingImages && element != ViewFinder.getLabelContainer(mOriginal))
                {
                    return ViewVisitorResult.SKIP_CHILDREN;
                }
            }
            return super.visitContainerStart(element, userData);
        }

        @Override
        public ViewVisitorResult visitLineStart(LineView element, Map userData)
        {
            return checkNextElement(element);
        }

        @Override
        public ViewVisitorResult visitImageBoxStart(ImageBoxView element, Map userData)
        {
            Object disableIgnoreImageBox = getUserData(DISABLE_IGNORE_IMAGEBOX, userData);
            if (!Boolean.TRUE.equals(disableIgnoreImageBox) && element.isInlineImage())
            {
                // The box's first child can still be the original, so a start inside a skipped box
                // is recognised.
                return checkIgnoredElement(element.getChild(0));
            }
            return super.visitImageBoxStart(element, userData);
        }

        @Override
        public ViewVisitorResult visitImageStart(ImageView element, Map userData)
        {
            if (mIncludingImages)
            {
                return checkNextElement(element);
            }
            return checkIgnoredElement(element);
        }

        /**
         * An element that is not a stop can still mark the start. Forward, the next line after it
         * is found by checkNextElement. Backward, reaching the original stops the walk and leaves
         * mResult unchanged.
         */
        protected ViewVisitorResult checkIgnoredElement(ParentedView element)
        {
            if (!mFoundStart)
            {
                mFoundStart = element == mOriginal;
            }
            return !mForward && mFoundStart ? ViewVisitorResult.ABORT : ViewVisitorResult.SKIP_CHILDREN;
        }
    }

    /**
     * Finds the first or last line (or image, if included) under root. Moving forward, it aborts
     * at the first match. Moving backward, each match overwrites the result and SKIP_CHILDREN
     * keeps the walk out of a line's children.
     */
    public static class LineElementFinder extends ViewVisitorAdapter
    {
        private static LineElementFinder mInstance;

        private ParentedView mResult;
        private boolean mFirst;
        private boolean mIncludingImages;

        public ParentedView find(ParentedView root, boolean first, boolean includingImages)
        {
            reset();
            mFirst = first;
            mIncludingImages = includingImages;
            root.accept(this, null);
            return mResult;
        }

        protected void reset()
        {
            mResult = null;
        }

        protected ViewVisitorResult checkElement(ParentedView element)
        {
            mResult = element;
            return mFirst ? ViewVisitorResult.ABORT : ViewVisitorResult.SKIP_CHILDREN;
        }

        @Override
        public ViewVisitorResult visitLineStart(LineView element, Map userData)
        {
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitImageStart(ImageView element, Map userData)
        {
            if (mIncludingImages)
            {
                return checkElement(element);
            }
            return super.visitImageStart(element, userData);
        }

        public static LineElementFinder get()
        {
            if (mInstance == null)
            {
                mInstance = new LineElementFinder();
            }
            return mInstance;
        }
    }

    static class NextRegionFinder
    {
        /**
         * Collects the regions that the caller has already tried without success, so later calls
         * on the same instance pass them over.
         */
        private final Set<RegionView> mIgnored = new HashSet();

        /**
         * Regions of the main content flow move to the same-named region on the nearest page in
         * that direction. Any other region uses page geometry: vertical moves pick the nearest
         * region beyond the current edge, and horizontal moves pick the neighbour in reading
         * order.
         */
        RegionView getNextRegion(RegionView current, Direction direction)
        {
            boolean down = ViewFinder.isDown(direction, false);
            RegionView region = current;
            if (ViewPropertiesHandler.isMainContentFlow(region))
            {
                RegionView result = getNextMainRegion(region, down);
                if (result != null && !mIgnored.contains(result))
                {
                    return result;
                }
            }
            Point position = region.getPosition();
            // The edge moved past is the current region's bottom when moving down and its top when
            // moving up.
            int line = down ? position.getY() + region.getSize().getY() : position.getY();

            if (direction == Direction.UP || direction == Direction.DOWN)
            {
                PageView page = (PageView) region.getParent();
                while (page != null)
                {
                    List<RegionView> regions = page.getRegions();
                    if (region != null)
                    {
                        // Only the current page is filtered by edge. On later pages region is
                        // null, so every region qualifies and the first non-ignored one in sorted
                        // order is taken.
                        checkVerticalPosition(regions, line, down);
                    }
                    if (!regions.isEmpty())
                    {
                        Collections.sort(regions, new SinglePageRegionViewVerticalPositionComparator(down));
                        RegionView result = region == null ? checkIgnored(regions) : checkHorizontalPosition(regions,
                                region);
                        if (result != null)
                        {
                            return result;
                        }
                    }
                    page = ViewFinder.findNextView(page, down);
                    region = null;
                }
                return null;
            }
            else if (direction == Direction.RIGHT || direction == Direction.LEFT)
            {
                PageView page = (PageView) region.getParent();
                while (page != null)
                {
                    List<RegionView> regions = page.getRegions();
                    if (!regions.isEmpty())
                    {
                        Collections.sort(regions, new SinglePageRegionViewVerticalPositionComparator(true));
                        // Regions are sorted in reading order, so the neighbour is one step away.
                        // On a later page current is absent and indexOf gives -1, so RIGHT starts
                        // at index 0.
                        int indexOfCurrent = regions.indexOf(current);
                        int indexOfNext = direction == Direction.RIGHT ? indexOfCurrent + 1 : indexOfCurrent - 1;
                        if (indexOfNext >= 0 && indexOfNext < regions.size())
                        {
                            RegionView next = regions.get(indexOfNext);
                            // An ignored neighbour is skipped by searching again from it, which
                            // moves one step further.
                            if (mIgnored.contains(next))
                            {
                                return getNextRegion(next, direction);
                            }
                            return next;
                        }
                    }
                    page = ViewFinder.findNextView(page, down);
                    region = null;
                }
                return null;
            }
            return null;
        }

        RegionView getNextRegion(RegionView current, Direction direction, RegionView ignore)
        {
            mIgnored.add(ignore);
            return getNextRegion(current, direction);
        }

        private RegionView getNextMainRegion(RegionView region, boolean down)
        {
            PageView page = ViewFinder.findNextView((PageView) region.getParent(), down);
            RegionView result;
            while (page != null)
            {
                result = getRegionByName(page.getRegions(), region.getProperty(FormatterStyleProperties.NAME));
                if (result != null)
                {
                    return result;
                }
                page = ViewFinder.findNextView(page, down);
            }
            return null;
        }

        /**
         * name is dereferenced, so regions passed here must carry a NAME.
         */
        private RegionView getRegionByName(List<RegionView> regions, String name)
        {
            for (RegionView region : regions)
            {
                if (name.equals(region.getProperty(FormatterStyleProperties.NAME)))
                {
                    return region;
                }
            }
            return null;
        }

        private void checkVerticalPosition(List<RegionView> regions, int line, boolean down)
        {
            Iterator<RegionView> iterator = regions.iterator();
            while (iterator.hasNext())
            {
                RegionView region = iterator.next();
                int y = down ? region.getPosition().getY() : region.getPosition().getY() + region.getSize().getY();
                if ((down && (y < line)) || (!down && (y > line)))
                {
                    iterator.remove();
                }
            }
        }

        /**
         * Returns the first non-ignored region whose x span overlaps the original's, with touching
         * edges counting. For example, 0..300 and 300..500 overlap. Without an overlap, it falls
         * back to the first non-ignored region.
         */
        private RegionView checkHorizontalPosition(List<RegionView> regions, RegionView original)
        {
            RegionView region;
            int min = original.getPosition().getX();
            int max = min + original.getSize().getX();
            int x, end;
            Iterator<RegionView> iterator = regions.iterator();
            while (iterator.hasNext())
            {
                region = iterator.next();
                x = region.getPosition().getX();
                end = x + region.getSize().getX();
                if (x <= max && end >= min && !mIgnored.contains(region))
                {
                    return region;
                }
            }
            return checkIgnored(regions);
        }

        private RegionView checkIgnored(List<RegionView> regions)
        {
            Iterator<RegionView> iterator = regions.iterator();
            while (iterator.hasNext())
            {
                RegionView region = iterator.next();
                if (!mIgnored.contains(region))
                {
                    return region;
                }
            }
            return null;
        }
    }

    /**
     * Regions on different pages are ordered by their page's index in the document. Regions on one
     * page fall back to the position order.
     */
    public static class RegionViewVerticalPositionComparator extends SinglePageRegionViewVerticalPositionComparator
            implements Comparator<RegionView>
    {
        public RegionViewVerticalPositionComparator(boolean ascending)
        {
            super(ascending);
        }

        public int compare(RegionView o1, RegionView o2)
        {
            PageView p1 = ViewFinder.getParentView(o1, PageView.class);
            PageView p2 = ViewFinder.getParentView(o2, PageView.class);
            if (p1 == p2)
            {
                return super.compare(o1, o2);
            }
            else
            {
                DocumentView document = (DocumentView) p1.getParent();
                int diff = document.getChildIndex(p1) - document.getChildIndex(p2);
                return mAscending ? diff : -diff;
            }
        }
    }

    /**
     * Finds the table before or after the paragraph or table that holds originalView. Children of
     * paragraphs and tables are skipped, so only tables at that level are candidates, not tables
     * nested inside them.
     */
    public static class TableViewVisitorAdapter extends ViewVisitorAdapter
    {
        private boolean mForward;
        private boolean mStartFound;
        private ParentedView mOriginalView;
        private TableView mPreviousTable;
        private TableView mResultTable;

        public TableView findNextTable(ParentedView originalView, boolean forward)
        {
            mForward = forward;
            mStartFound = false;
            mOriginalView = originalView;
            mPreviousTable = null;
            mResultTable = null;

            getParentDocumentView(originalView).accept(this, null);
            return mResultTable;
        }

        @Override
        public ViewVisitorResult visitParStart(ParView element, Map userData)
        {
            // Paragraphs never hold a result. They only mark the start: forward, the walk
            // continues after it; backward, the last table seen before it is returned.
            if (mStartFound)
            {
                return ViewVisitorResult.SKIP_CHILDREN;
            }
            else if (element != mOriginalView && !ViewFinder.isInSubtree(mOriginalView, element))
            {
                return ViewVisitorResult.SKIP_CHILDREN;
            }
            else if (mForward)
            {
                mStartFound = true;
                return ViewVisitorResult.SKIP_CHILDREN;
            }
            else
            {
                mResultTable = mPreviousTable;
                return ViewVisitorResult.ABORT;
            }
        }

        @Override
        public ViewVisitorResult visitTableStart(TableView element, Map userData)
        {
            // When the original lies in this table, the table counts as the start itself.
            // Backward, the table seen before it is returned; forward, its contents are skipped.
            if (!mStartFound && (element == mOriginalView || ViewFinder.isInSubtree(mOriginalView, element)))
            {
                mStartFound = true;
                if (!mForward)
                {
                    mResultTable = mPreviousTable;
                    return ViewVisitorResult.ABORT;
                }
                else
                {
                    return ViewVisitorResult.SKIP_CHILDREN;
                }
            }
            else
            {
                if (mStartFound)
                {
                    if (mForward)
                    {
                        mResultTable = element;
                    }
                    else
                    {
                        mResultTable = mPreviousTable;
                    }
                    return ViewVisitorResult.ABORT;
                }
                else
                {
                    mPreviousTable = element;
                    return ViewVisitorResult.SKIP_CHILDREN;
                }
            }
        }
    }

    private static class RegionContentViewFinder extends ViewTreeVisitor
    {
        private String mTargetRegionName = "";

        public RegionContentViewFinder(String regionName)
        {
            mTargetRegionName = regionName;
        }

        @Override
        public ViewVisitorResult visitRegionStart(RegionView element, Map userData)
        {
            // Regions whose name does not match are skipped with all their content, and the
            // same-named ones are searched as usual.
            String regionName = ViewPropertiesHandler.getName(element);
            if (Utils.nullEqual(regionName, mTargetRegionName))
            {
                return super.visitRegionStart(element, userData);
            }
            return ViewVisitorResult.SKIP_CHILDREN;
        }
    }

    /**
     * mFound is never reset, so each instance serves one search.
     */
    public static class LineBorderViewFinder extends ViewVisitorAdapter
    {
        private ContentView mChild;
        private boolean mFound;
        private List<ContentView> mResult;

        public List<? extends ContentView> findBordableViewsInLine(LineView lineView, ContentView child)
        {
            mResult = new ArrayList<>();
            mChild = child;
            lineView.accept(this, null);
            return mResult;
        }

        private ViewVisitorResult checkFound(ParentedView element)
        {
            if (element.equals(mChild))
            {
                mFound = true;
            }
            return ViewVisitorResult.CONTINUE;
        }

        private ViewVisitorResult checkElement(ContentView element)
        {
            if (mFound)
            {
                mResult.add(element);
            }
            return ViewVisitorResult.CONTINUE;
        }

        @Override
        public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData)
        {
            if (!mFound)
            {
                return checkFound(element);
            }
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData)
        {
            return checkFound(element);
        }

        @Override
        public ViewVisitorResult visitSpanStart(SpanView element, Map userData)
        {
            return checkFound(element);
        }

        @Override
        public ViewVisitorResult visitNumberingStart(NumberingView element, Map userData)
        {
            return checkFound(element);
        }
    }

    /**
     * Steps between paragraphs, and between images when mIncludingImages is set. Empty paragraphs
     * are stops only if one of them is the original; otherwise their children are still visited.
     */
    private static class ParagraphNavigationViewVisitor extends VisitorTargetViewTreeVisitor
    {
        private boolean mIncludingImages = false;

        public ParentedView findNext(ParentedView root, ParentedView view, boolean next, boolean includingImages,
                                     VisitorTarget target)
        {
            init(view, next, includingImages, target);
            root.accept(this, null);
            return mResult;
        }

        private void init(ParentedView view, boolean next, boolean includingImages, VisitorTarget target)
        {
            reset();
            mOriginal = view;
            mForward = next;
            mTarget = target;
            mIncludingImages = includingImages;
        }

        @Override
        public ViewVisitorResult visitParStart(ParView element, Map userData)
        {
            if (!element.isEmpty() || mOriginal.equals(element))
            {
                return visitElement(element);
            }
            else
            {
                return ViewVisitorResult.CONTINUE;
            }
        }

        @Override
        public ViewVisitorResult visitImageStart(ImageView element, Map userData)
        {
            // When images are excluded, an image can still be the original. Forward, it marks the
            // start; backward, it returns the element seen before it.
            if (mIncludingImages)
            {
                return visitElement(element);
            }
            else
            {
                if (mForward)
                {
                    if (!mFoundStart)
                    {
                        mFoundStart = (element == mOriginal);
                    }
                }
                else
                {
                    if (element == mOriginal)
                    {
                        mResult = mPrevious;
                        return ViewVisitorResult.ABORT;
                    }
                }
                return ViewVisitorResult.SKIP_CHILDREN;
            }
        }

        /**
         * A matched paragraph or image is never entered, so elements nested in it are not separate
         * stops.
         */
        private ViewVisitorResult visitElement(ParentedView element)
        {
            ViewVisitorResult result = checkNextElement(element);
            return result == ViewVisitorResult.ABORT ? ViewVisitorResult.ABORT : ViewVisitorResult.SKIP_CHILDREN;
        }

        /**
         * Border boxes are never entered, so paragraphs inside them are not stops.
         */
        @Override
        public ViewVisitorResult visitBorderBoxStart(BorderBoxView vectorView, Map userData)
        {
            return ViewVisitorResult.SKIP_CHILDREN;
        }
    }

    /**
     * DOWN always moves forward. RIGHT moves forward in left-to-right text and LEFT in
     * right-to-left text; for example, LEFT in a right-to-left line gives true.
     */
    private static boolean isDown(Direction direction, boolean rtl)
    {
        if (direction == Direction.DOWN || (rtl ? direction == Direction.LEFT : direction == Direction.RIGHT))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * A new instance per call keeps the search state in ViewTreeVisitor's fields apart from other
     * calls.
     */
    private static ViewTreeVisitor createTreeVisitor()
    {
        return new ViewTreeVisitor();
    }
}
