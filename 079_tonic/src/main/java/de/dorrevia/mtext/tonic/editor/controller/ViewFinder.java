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

/**
 * Utility class to find different elements within the {@link ParentedView} tree.
 *
 */
public class ViewFinder {

    /**
     * The directions.
     *
     */
    public enum Direction {

        /**The 'up' direction.*/
        UP,

        /**The 'down' direction.*/
        DOWN,

        /**The 'left' direction.*/
        LEFT,

        /**The 'right' direction.*/
        RIGHT
    }

    /**
     * Private constructor.
     */
    private ViewFinder() {}

    /**Get the parent document view.*/
    public static DocumentView getParentDocumentView(ParentedView view) {
        return getParentView(view, DocumentView.class);
    }

    /**Find the next view of the same class - incl. cell, paragraph views.*/
    public static <T extends ParentedView> T findNextView(T original, boolean next) {
        ParentedView document = getParentDocumentView(original);
        return findNextView(document, original, next);
    }

    public static <T extends ParentedView> T findNextView(ParentedView document, T original, boolean next) {
        return findNextView(document, original, next, VisitorTarget.BOTH);
    }

    public static <T extends ParentedView> T findNextView(ParentedView document, T original, boolean next, boolean ignoreHeadersFooters) {
        return findNextView(document, original, next, true, ignoreHeadersFooters);
    }

    public static <T extends ParentedView> T findNextView(ParentedView document, T original, boolean next, VisitorTarget target) {
        ParentedView result = createTreeVisitor().findNextView(document, original, next, -1, target);
        return (T) result;
    }

    public static <T extends ParentedView> T findNextView(ParentedView document, ParentedView original, boolean next, VisitorTarget target, Class<T> clazz) {
        ParentedView result = createTreeVisitor().findNextView(document, original, next, -1, target, clazz);
        return (T) result;
    }

    public static <T extends ParentedView> T findNextView(T original, boolean next, boolean ignoreInlineFields) {
        return (T) createTreeVisitor().findNextView(getParentDocumentView(original), original, next, -1,
                VisitorTarget.BOTH, ignoreInlineFields);
    }

    public static <T extends ParentedView> T findNextView(ParentedView root, T original, boolean next, boolean ignoreInlineFields,
                                                          boolean ignoreHeadersFooters) {
        return (T) createTreeVisitor().findNextView(root, original, next, -1, VisitorTarget.BOTH, ignoreInlineFields, ignoreHeadersFooters);
    }

    /**Find the first view of the same class - incl. cell, paragraph views.*/
    public static <T extends ParentedView> T findFirstView(ParentedView document, Class<T> clazz) {
        return findFirstView(document, clazz, VisitorTarget.BOTH);
    }

    /**Find the first view of the same class - incl. cell, paragraph views.*/
    public static <T extends ParentedView> T findFirstView(ParentedView root, Class<T> clazz, VisitorTarget target) {
        return findFirstView(root, clazz, target, true);
    }

    /**Find the first view of the same class - incl. cell, paragraph views.*/
    public static <T extends ParentedView> T findFirstView(ParentedView document, Class<T> clazz, VisitorTarget target, boolean ignoreInlineFields) {
        return (T) createTreeVisitor().findView(document, clazz, false, -1, target, ignoreInlineFields);
    }

    /**Find the nth view of the same class - incl. cell, paragraph views.*/
    public static <T extends ParentedView> T findNthView(ParentedView document, Class<T> clazz, int nth) {
        return findNthView(document, clazz, nth, VisitorTarget.BOTH);
    }

    /**Find the nth view of the same class - incl. cell, paragraph views.*/
    public static <T extends ParentedView> T findNthView(ParentedView document, Class<T> clazz, int n, VisitorTarget target) {
        // Integer.MIN_VALUE is let through on purpose. The counter can never reach it, so the
        // forward visit runs to the end and the last match is returned, as with findLastView.
        if(n < 1 && n != Integer.MIN_VALUE) {
            return null;
        }
        T result = (T) createTreeVisitor().findView(document, clazz, true, n, target);
        return result;
    }

    /**Find the last view of the same class - incl. cell, paragraph views.*/
    public static <T extends ParentedView> T findLastView(ParentedView document, Class<T> clazz) {
        return findLastView(document, clazz, VisitorTarget.BOTH);
    }

    /**Find the last view of the same class - incl. cell, paragraph views.*/
    public static <T extends ParentedView> T findLastView(ParentedView document, Class<T> clazz, VisitorTarget target) {
        return findLastView(document, clazz, target, true);
    }

    /**Find the last view of the same class - incl. cell, paragraph views.*/
    public static <T extends ParentedView> T findLastView(ParentedView document, Class<T> clazz, VisitorTarget target,
            boolean ignoreInlineFields) {
        return (T) createTreeVisitor().findView(document, clazz, true, -1, target, ignoreInlineFields);
    }

    /**Find the next available content view in the given direction - incl. paragraph views.*/
    public static ContentView findNextAvailableContentView(ContentView view, Direction direction) {
        ContentView nextView = view;
        ContentView original = view;
        do {
            nextView = findNextContentView(nextView, direction);
            if(nextView == null) {
                return null;
            }
        } while(nextView.isEmpty() && getParentLineView(nextView) == getParentLineView(original)
                && !(nextView instanceof SpanDataView));
        return nextView;
    }

    /**Find the next content view in the given direction - incl. paragraph views.*/
    public static ContentView findNextContentView(ContentView view, Direction direction) {
        // LEFT and RIGHT are mapped onto reading order according to the line's direction. Inline
        // fields are included here.
        boolean next = isDown(direction, isRtlParagraph(view));
        ContentView result = ViewFinder.<ContentView>findNextView(view, next, false);
        // Regions are searched only vertically, even for LEFT or RIGHT, with the first or last
        // content view of each region.
        result = (ContentView) checkRegions(view, result, next? Direction.DOWN: Direction.UP, (document) -> {
            return next?
                    findFirstView(document, ContentView.class):
                    findLastView(document, ContentView.class);
        });
        return result;
    }

    private static boolean isRtlParagraph(ParentedView view) {
        ParentedView parent = view;
        // Only a content view's direct parent is checked, so content nested deeper is treated as
        // left-to-right.
        if(parent instanceof ContentView) {
            parent = parent.getParent();
        }
        return parent instanceof LineView && ((LineView) parent).isRtl();
    }

    /**Find the next region relative to the given view.*/
    public static RegionView findNextRegionView(ParentedView currentView, boolean next) {
        RegionView region = getParentView(currentView, RegionView.class);
        PageView page = (PageView) region.getParent();
        List<RegionView> regions = page.getRegions();
        // Sorting descending for previous makes index + 1 the preceding region in both directions.
        Collections.sort(regions, new SinglePageRegionViewVerticalPositionComparator(next));
        int index = regions.indexOf(region);
        if(index < regions.size()-1) {
            return regions.get(index + 1);
        }
        DocumentView document = (DocumentView) page.getParent();
        index = document.getChildIndex(page);
        if((next && index < document.getChildCount()-1) || (!next && index > 0)) {
            // At the page edge, the adjacent page's first region in the same sort order is
            // returned: its top region going forward, its bottom one going back.
            page = document.getChild(next? index+1: index-1);
            regions = page.getRegions();
            Collections.sort(regions, new SinglePageRegionViewVerticalPositionComparator(next));
            return regions.get(0);
        }
        return null;
    }

    /**
     * Find the next line element - either in table or in paragraph.
     * if the view is an inline field the first line element may be outside the inline field
     * and its label container
     * @param inputView the current view
     * @param direction the direction
     * @param selection if <code>true</code> the user is in element-selection mode
     * @param offsetPT if direction === UP|DOWN it's the x-Position such the cell view is determined in a matrix
     */
    static ParentedView findNextLineElement(ContentView inputView, Direction direction, boolean selection, int offsetPT) {
        ContainerView container = getTopLevelContainerView(inputView);
        // Navigation from inside a repeated container stays in repeated content.
        VisitorTarget target = ViewPropertiesHandler.isRepeatedContainer(container)? VisitorTarget.REPEATED_CONTENT: VisitorTarget.MAIN_CONTENT;
        return findNextLineElement(inputView, direction, selection, offsetPT, target);
    }

    static ParentedView findNextLineElement(ParentedView inputView, Direction direction, boolean selection, int offsetPT, VisitorTarget target) {
        // Images count as line elements unless the user is in element-selection mode.
        return findNextLineElement(inputView, direction, selection, !selection, offsetPT, target);
    }

    static ParentedView findNextLineElement(ParentedView inputView, Direction direction, boolean selection, boolean includingImages, int offsetPT, VisitorTarget target) {
        ContainerView container = getTopLevelContainerView(inputView);
        boolean down = isDown(direction, isRtlParagraph(inputView));
        ParentedView currentLine;
        if(isInsideTable(inputView)) {
            currentLine = findNextLineElementInTable(inputView, down, selection, includingImages, offsetPT, target);
        } else {
            // Repeated content is searched only within its own container, everything else in the
            // whole document.
            ParentedView rootView =
                    VisitorTarget.REPEATED_CONTENT == target?
                            container:
                            getParentDocumentView(inputView);
            ParentedView startSearchView = getParentLineView(inputView);
            ParentedView labelContainer = getLabelContainer(inputView);
            // Inside an inline field or a label container, the search first stays within the
            // field's parent, where inline image boxes may be results.
            ParentedView possibleField = inputView instanceof InlineFieldView? inputView: labelContainer;
            if(possibleField != null) {
                ParentedView fieldOrLine = inputView instanceof InlineFieldView? inputView: startSearchView;
                ParentedView finalFieldOrLine = fieldOrLine;
                ParentedView fieldParent = possibleField.getParent();
                Map userData = new HashMap();
                userData.put(LineNavigationViewTreeVisitor.DISABLE_IGNORE_IMAGEBOX, Boolean.TRUE);
                ParentedView nextInInlineContext = new LineNavigationViewTreeVisitor().
                        findNext(fieldParent, finalFieldOrLine, down, !selection && includingImages, target, userData);
                if(nextInInlineContext != null) {
                    return nextInInlineContext;
                }
                // Leaving the field, the search continues from the line that holds its label
                // container.
                if(labelContainer != null) {
                    startSearchView = getParentLineView(labelContainer);
                }
            }
            // A view outside any line, such as an image, is its own starting point.
            if(startSearchView == null) {
                startSearchView = inputView;
            }
            currentLine = new LineNavigationViewTreeVisitor().findNext(rootView, startSearchView, down,
                    !selection && includingImages, target);
            currentLine = checkLineViewInTable(currentLine, down, !selection && includingImages, offsetPT);
        }
        ParentedView currentResultLine = currentLine;
        currentLine = checkRegions(inputView, currentLine, direction, (document) -> {
            return LineElementFinder.get().find(document, down, !selection && includingImages);
        });
        // A table cell is chosen again only when the region check replaced the result.
        if(currentResultLine != currentLine && currentLine != null) {
            currentLine = checkLineViewInTable(currentLine, down, !selection && includingImages, offsetPT);
        }
        return currentLine;
    }

    public static ParentedView getLabelContainer(ParentedView view) {
        ParentedView parent = view;
        while(parent != null && !(parent instanceof RegionView)) {
            Boolean isLabelContainer = parent.getProperty(InlineFieldProperties.LABEL_CONTAINER);
            if(Boolean.TRUE.equals(isLabelContainer)) {
                return parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * If the view line is inside a table, adjust the view-line to another cell if possible.
     * @param line the current line
     * @param down the direction
     * @param includingImages if <code>true</code> {@link ImageView} are also accepted as line elements
     * @param offsetPT if direction === UP|DOWN it's the x-Position such the cell view is determined in a matrix
     */
    private static ParentedView checkLineViewInTable(ParentedView line, boolean down, boolean includingImages, int offsetPT) {
        RowView row = getParentView(line, RowView.class);
        if(row != null) {
            // offsetPT is made relative to the row's left edge, and y 0 picks the row's cell
            // at that x. Moving down takes its first line, moving up its last.
            CellView cell = row.getChildOnPosition(offsetPT - ViewPropertiesHandler.getAbsoluteLeft(row), 0);
            return LineElementFinder.get().find(cell, down, includingImages);
        }
        return line;
    }

    /**
     * Find the next line in the table from the given current line-view.
     * @param current the current view
     * @param down the direction
     * @param selection if the user is in element-selection mode
     * @param offsetPT if direction === UP|DOWN it's the x-Position such the cell view is determined in a matrix
     * @param target the visitor target
     */
    private static ParentedView findNextLineElementInTable(ParentedView current, boolean down, boolean selection, boolean includingImages, int offsetPT, VisitorTarget target) {
        LineView currentLine = getParentLineView(current);
        ParentedView startCell = currentLine == null? current: currentLine;
        CellView currentCell = getParentCellView(startCell);
        // The steps are: the next line in the same cell, then the vertically adjacent cell, then
        // leaving the table.
        ParentedView nextLine = new LineNavigationViewTreeVisitor().findNext(currentCell, startCell, down, !selection && includingImages, target);
        if(nextLine != null) {
            return nextLine;
        }
        CellView nextCell = findNextCellView(startCell, down, selection, offsetPT);
        if(nextCell != null) {
            return LineElementFinder.get().find(nextCell, down, !selection && includingImages);
        }
        // Leaving starts from the last line of the cell's grandparent when moving down, or its
        // first line when moving up.
        ParentedView last = LineElementFinder.get().find(currentCell.getParent().getParent(), !down, !selection && includingImages);
        ParentedView rootForVisitor = VisitorTarget.REPEATED_CONTENT == target?
                getTopLevelContainerView(last):
                getParentDocumentView(last);
        nextLine = new LineNavigationViewTreeVisitor().findNext(rootForVisitor, last, down, !selection && includingImages, target);
        if(nextLine != null) {
            // For nested tables, each enclosing cell is tried, then the cell below or above it,
            // walking outward.
            CellView parentTableCell = getParentCellView(getParentTableView(last.getParent()));
            while(parentTableCell != null) {
                ParentedView line = new LineNavigationViewTreeVisitor().findNext(parentTableCell, last, down, !selection && includingImages, target);
                if(line != null) {
                    return line;
                }
                nextCell = findNextCellView(parentTableCell.getChild(0), down, selection, offsetPT);
                if(nextCell != null) {
                    line = LineElementFinder.get().find(nextCell, down, !selection && includingImages);
                    if(line != null) {
                        return line;
                    }
                }
                parentTableCell = getParentCellView(parentTableCell.getParent());
            }
            // Otherwise, the outermost table around the common ancestor of the start and the found
            // line is skipped as a whole.
            ViewTreePosition commonPosition = ViewTreePosition.getClosestCommonParent(new ViewTreePosition(startCell), new ViewTreePosition(nextLine));
            TableView table = getParentTableView(commonPosition.resolve(rootForVisitor));
            if(table != null) {
                // move up to the outermost table
                TableView parentTable = table;
                while(parentTable != null) {
                    table = parentTable;
                    parentTable = getParentTableView(parentTable.getParent());
                }
                last = LineElementFinder.get().find(table, !down, !selection && includingImages);
                if(last != null) {
                    return new LineNavigationViewTreeVisitor().findNext(rootForVisitor, last, down, !selection && includingImages, target);
                }
            }
        }
        return nextLine;
    }

    /**Find the next row within the given table or outside the table if the given row has been the last/first one.*/
    static RowView findNextRow(RowView row, TableView table, List<TableView> tables, boolean next) {
        // At the table's edge, the search moves to the neighbouring table in the list: its first
        // row going forward, its last going back.
        RowView result = findNextView(table, row, next);
        if(result == null && tables != null) {
            int index = tables.indexOf(table);
            index = next? index+1: index-1;
            if(index < 0 || index >= tables.size()) {
                return null;
            }
            table = tables.get(index);
            result = next? findFirstView(table, RowView.class): findLastView(table, RowView.class);
        }
        return result;
    }

    /**
     * Find the next cell view in the given direction
     * @param cellChild  the child view of the current cell
     * @param down the direction
     * @param skipHF true if header/footer should be skipped
     * @param offsetPT represent the x-Position such the cell view is determined in a matrix
     */
    static CellView findNextCellView(ParentedView cellChild, boolean down, boolean skipHF, int offsetPT) {
        CellView result = null;
        CellView current = getParentCellView(cellChild);
        boolean checkTable = false;
        RowView row = getParentView(current, RowView.class);
        TableView table = getParentTableView(row);
        // Starting in a header or footer with skipHF set, the search stops once it leaves header
        // and footer rows. Starting in the body, header and footer rows are skipped.
        boolean headerFooter = row.isHeaderOrFooter();
        do {
            row = findNextView(row, down);
            // getParentView accepts null, so this is safe to run before the null check below.
            if(table != getParentTableView(row)) {
                checkTable = true;
            }
            if(row == null || (headerFooter && skipHF && !row.isHeaderOrFooter())) {
                return null;
            }
        } while(row.isHeaderOrFooter() && skipHF && !headerFooter);
        //Row - Cell
        result = row.getChildOnPosition(offsetPT - ViewPropertiesHandler.getAbsoluteLeft(row), 0);
        if(checkTable) {
            // When the row is in another table, the cell is kept only if that table is the one the
            // line after the current table leads into.
            ParentedView lineElement = LineElementFinder.get().find(current.getParent().getParent(), !down, true);
            lineElement = new LineNavigationViewTreeVisitor()
                    .findNext(getParentDocumentView(table), lineElement, down, true, VisitorTarget.MAIN_CONTENT);
            result = isSameTableView(lineElement, result)? result: null;
        }
        // Empty cells are skipped by recursing from them in the same direction.
        return result == null? null:
                result.isEmpty()? findNextCellView(result, down, skipHF, offsetPT): result;
    }

    /**Check if the given view is contained within the subtree of the given view.*/
    public static boolean isInSubtree(ParentedView view, BoxView parent) {
        // Strictly below parent: the view itself never counts. A null parent gives false.
        ParentedView current = view.getParent();
        while(current != null && current != parent) {
            current = current.getParent();
        }
        return current != null;
    }

    private static boolean isSameTableView(ParentedView view1, ParentedView view2) {
        if(isInsideTable(view1) && isInsideTable(view2)) {
            return getParentTableView(view1) == getParentTableView(view2);
        }
        return false;
    }

    private static boolean isSameTableElement(ParentedView view1, ParentedView view2) {
        if(isInsideTable(view1) && isInsideTable(view2)) {
            TableView table1 = getParentTableView(view1);
            TableView table2 = getParentTableView(view2);
            return table1.getElementId() == table2.getElementId();
        }
        return false;
    }

    /**
     * If the found node left the input's region, or nothing was found, the finder is applied
     * region by region in the given direction until it yields something.
     */
    private static ParentedView checkRegions(ParentedView inputNode, ParentedView node, Direction direction, Function<ParentedView,ParentedView> finder) {
        if(isInSameRegion(inputNode, node)) {
            return node;
        }
        RegionView initialRegion = getParentView(inputNode, RegionView.class);
        NextRegionFinder nextRegionFinder = new NextRegionFinder();
        RegionView nextRegion = nextRegionFinder.getNextRegion(initialRegion, direction);
        while(nextRegion != null) {
            ParentedView result = finder.apply(nextRegion);
            if(result != null) {
                return result;
            }
            nextRegion = nextRegionFinder.getNextRegion(initialRegion, direction, nextRegion);
        }
        return null;
    }

    static boolean isInSameRegion(ParentedView view1, ParentedView view2) {
        if(view1 == null || view2 == null) {
            return false;
        }
        RegionView region1 = getParentView(view1, RegionView.class);
        RegionView region2 = getParentView(view2, RegionView.class);
        // Regions with equal names, or both unnamed, count as the same. The same-named region on
        // another page is therefore not a region change.
        if(region1 == region2) {
            return true;
        }
        String name1 = region1.getProperty(FormatterStyleProperties.NAME);
        String name2 = region2.getProperty(FormatterStyleProperties.NAME);
        return name1 == null? name2 == null: name1.equals(name2);
    }

    static TableView getParentTableView(ParentedView view) {
        return getParentView(view, TableView.class);
    }

    static CellView getParentCellView(ParentedView view) {
        return getParentView(view, CellView.class);
    }

    static LineView getParentLineView(ParentedView view) {
        return getParentView(view, LineView.class);
    }

    /**Find the parent view having the given class.*/
    public static <T extends BoxView> T getParentView(ParentedView view, Class<T> clazz) {
        // Matches the exact runtime class only, so subclasses of clazz are not found. The view
        // itself counts as a candidate.
        if(view == null) {
            return null;
        }
        ParentedView currentView = view;
        while(currentView.getClass() != clazz) {
            currentView = currentView.getParent();
            if(currentView == null) {
                return null;
            }
        }
        return (T) currentView;
    }

    /**Get the top-level container view of the given view or <code>null</code> if not available.*/
    public static ContainerView getTopLevelContainerView(ParentedView view) {
        // Returns the view, or its ancestor, whose parent is a region. That view is cast to
        // ContainerView.
        ParentedView result = view;
        while(result != null) {
            ParentedView parent = result.getParent();
            if(parent instanceof RegionView) {
                return (ContainerView) result;
            }
            result = parent;
        }
        return null;
    }

    /**Get the top-level {@link TableView} of the given view or <code>null</code> if not available.*/
    public static TableView getTopLevelTableView(ParentedView view) {
        // Keeps overwriting while walking up, so the outermost table wins.
        TableView result = null;
        ParentedView current = view;
        while(current != null) {
            if(current instanceof TableView) {
                result = (TableView) current;
            }
            current = current.getParent();
        }
        return result;
    }

    /**Check if the given view belongs to the repeated content.*/
    public static boolean isRepeatedContent(ParentedView view) {
        // The first rule reached while walking upward wins. A header or footer below the top-level
        // container makes the content repeated regardless of the container.
        while(view != null) {
            if(view.getParent() instanceof RegionView) {
                return ViewPropertiesHandler.isRepeatedContainer((ContainerView) view);
            }
            if(view instanceof HeaderFooterView) {
                return true;
            }
            view = view.getParent();
        }
        return false;
    }

    /**Check if the given view is inside a table.*/
    public static boolean isInsideTable(ParentedView view, BoxView parent) {
        if(view == null) {
            return false;
        }
        // Only rows or cells make a view count as inside a table. The walk stops at the document
        // or at parent, and neither of those is checked.
        while(! (view instanceof  DocumentView || (parent != null && view == parent))) {
            if(view instanceof RowView) {
                return true;
            }
            if(view instanceof CellView) {
                return true;
            }
            if(view.getParent() == null) {
                return false;
            }
            view = view.getParent();
        }
        return false;
    }

    /**
     * Check if the given view is inside a table
     * @param view the input given view
     */
    public static boolean isInsideTable(ParentedView view) {
        return isInsideTable(view, null);
    }

    /**
     * Check if the given view is inside a table
     * @param view the input given view
     */
    public static boolean isInsideInnerTable(ParentedView view, BoxView parent) {
        if(view == null) {
            return false;
        }
        ParentedView current = view;
        boolean cell = false;
        boolean table = false;
        // True only if a row or cell is met first and a table above it, before reaching parent.
        // Without reaching parent, the result is false.
        while(! (current instanceof  DocumentView)) {
            if(current == parent) {
                return table && cell;
            }
            if(! cell && ! table && (current instanceof RowView || current instanceof CellView)) {
                cell = true;
            }
            if(current instanceof TableView) {
                table = true;
            }
            current = current.getParent();
        }
        return false;
    }

    /**
     * Find the content view on the given position (in points).
     * @param parent the parent view
     * @param xOffsetPT the x-position
     * @param yOffsetPT the y-position
     * @param includingImages if <code>true</code> {@link ImageView} are contained in the search
     */
    public static ContentView findContentView(BoxView parent, int xOffsetPT, int yOffsetPT, boolean includingImages) {
        // A non-content hit, such as an image, is wrapped in an InlineObjectView.
        ParentedView result = (ParentedView) findEditableView(parent, xOffsetPT, yOffsetPT, includingImages, true);
        return result instanceof ContentView ? (ContentView) result :
            result == null? null: new InlineObjectView(result);
    }

    /**
     * Find the editable view displayed on the given position (in points).
     * @param parent the parent view
     * @param xOffsetPT the x-position
     * @param yOffsetPT the y-position
     * @param includingImages if <code>true</code> {@link ImageView} are contained in the search
     * @param includingStaticContainers if <code>true</code> the search includes also static containers
     * (note that repeated containers will be included anyway)
     */
    public static EditableView findEditableView(BoxView parent, int xOffsetPT, int yOffsetPT, boolean includingImages,
            boolean includingStaticContainers) {
        SelectedViewVisitor offsetVisitor = new SelectedViewVisitor();
        offsetVisitor.init(Point.valueOf(xOffsetPT, yOffsetPT), includingImages, includingStaticContainers);
        parent.accept(offsetVisitor, null);
        return offsetVisitor.getSelectedView();
    }

    /**
     * Find the editable view displayed on the given position (in points).
     * @param parent the parent view
     * @param xOffsetPT the x-position
     * @param yOffsetPT the y-position
     * @param includingImages if <code>true</code> {@link ImageView} are contained in the search
     * @param includingStaticContainers if <code>true</code> the search includes also static containers
     * (note that repeated containers will be included anyway)
     */
    public static EditableView findEditableView(BoxView parent, int xOffsetPT, int yOffsetPT, boolean down, boolean includingImages,
            boolean includingStaticContainers, boolean ignoreInlineFields) {
        SelectedViewVisitor offsetVisitor = new SelectedViewVisitor();
        offsetVisitor.init(Point.valueOf(xOffsetPT, yOffsetPT), includingImages, includingStaticContainers, ignoreInlineFields);
        parent.accept(offsetVisitor, null);
        return offsetVisitor.getSelectedView();
    }

    /**
     * Find the last box view displayed on the given position (in points).
     * @param parent the parent view
     * @param xOffsetPT the x-position
     * @param yOffsetPT the y-position
     * @param includingStaticContainers if <code>true</code> the search includes also static containers
     * (note that repeated containers will be included anyway)
     */
    public static BoxView findLastBoxView(BoxView parent, int xOffsetPT, int yOffsetPT, boolean includingStaticContainers) {
        SelectedViewVisitor offsetVisitor = new SelectedViewVisitor();
        offsetVisitor.init(Point.valueOf(xOffsetPT, yOffsetPT), true, includingStaticContainers);
        parent.accept(offsetVisitor, null);
        return offsetVisitor.getLastBoxView();
    }

    /**
     * Returns the first {@link EditableView} contained in the given root views.
     * @param roots the roots to look for
     */
    public static EditableView findFirstEditableView(Collection<? extends ParentedView> roots) {
        // Roots are tried in iteration order, and the first one with a result wins.
        for (ParentedView root : roots) {
            EditableView result = findFirstEditableView(root);
            if(result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Returns the first {@link EditableView} contained in the given root view.
     * @param root the root to look for
     */
    public static EditableView findFirstEditableView(ParentedView root) {
        Map<Integer,EditableView> data = new HashMap<Integer,EditableView>(1);
        root.accept(new ViewVisitorAdapter() {
            public ViewVisitorResult visitPageStart(PageView element, Map userData) {
                List<RegionView> regions = element.getRegions();
                // Regions are visited top-to-bottom, then left-to-right, instead of in child
                // order. The page's own children are then skipped.
                regions.sort(new SinglePageRegionViewVerticalPositionComparator(true));
                for (RegionView region : regions) {
                    if(region.accept(this, data) == ViewVisitorResult.ABORT) {
                        break;
                    }
                }
                return ViewVisitorResult.SKIP_CHILDREN;
            }

            public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
                return visitContentViewStart(element, userData);
            }

            public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData) {
                return visitContentViewStart(element, userData);
            }

            private ViewVisitorResult visitContentViewStart(ContentView element, Map userData) {
                // Formatter-based spans and symbols are passed over. The first other span, symbol,
                // inline field or image is stored under key 0.
                if(! element.isFormatterBasedContent()) {
                    userData.put(0, element);
                    return ViewVisitorResult.ABORT;
                }
                return ViewVisitorResult.CONTINUE;
            }

            public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData) {
                userData.put(0, element);
                return ViewVisitorResult.ABORT;
            }

            public ViewVisitorResult visitImageStart(ImageView element, Map userData) {
                userData.put(0, element);
                return ViewVisitorResult.ABORT;
            }

        }, data);
        return data.get(0);
    }

    /**
     * Returns the last {@link EditableView} contained in the given root view.
     * @param root the root to look for
     */
    public static EditableView findLastEditableView(ParentedView root) {
        Map<Integer,EditableView> data = new HashMap<Integer,EditableView>(1);
        root.accept(new ViewVisitorAdapter() {
            public ViewVisitorResult visitPageStart(PageView element, Map userData) {
                List<RegionView> regions = element.getRegions();
                regions.sort(new SinglePageRegionViewVerticalPositionComparator(true));
                for (RegionView region : regions) {
                    if(region.accept(this, data) == ViewVisitorResult.ABORT) {
                        break;
                    }
                }
                return ViewVisitorResult.SKIP_CHILDREN;
            }

            public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
                return visitContentViewStart(element, userData);
            }

            public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData) {
                return visitContentViewStart(element, userData);
            }

            private ViewVisitorResult visitContentViewStart(ContentView element, Map userData) {
                // Every match overwrites key 0, so the last in visit order remains.
                if(! element.isFormatterBasedContent()) {
                    userData.put(0, element);
                }
                return ViewVisitorResult.CONTINUE;
            }

            public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData) {
                userData.put(0, element);
                return ViewVisitorResult.CONTINUE;
            }

            public ViewVisitorResult visitImageStart(ImageView element, Map userData) {
                userData.put(0, element);
                return ViewVisitorResult.CONTINUE;
            }

        }, data);
        return data.get(0);
    }

    /**
     * Check if both arguments represent the same position if resolved.
     * Workaround: if the first view offset is zero and the previous view has no content,
     * return <code>true</code>
     */
    public static boolean isEqualTextPosition(ViewTreePosition view1, ViewTreePosition view2, ParentedView resolveContext) {
        if(view1.equals(view2)) {
            return true;
        }
        if(! view1.equalElement(view2)) {
            ParentedView element1 = view1.resolveContentView(resolveContext);
            ParentedView element2 = view2.resolveContentView(resolveContext);
            LineView line = getParentLineView(element1);
            if(element1 != element2 && element1 instanceof ContentView && element2 instanceof ContentView &&
                    line == getParentLineView(element2)) {
                ContentView wrongCurrent;
                int currentOffset;
                ContentView previous;
                // This handles a caret at the end of one view against offset 0 of the next view on
                // the same line. The view at offset 0 is the previous one.
                if(view1.getOffset() == 0) {
                    wrongCurrent = (ContentView) element2;
                    currentOffset = view2.getOffset();
                    previous = (ContentView) element1;
                    // When both offsets are 0 and the first view is empty, the positions are equal
                    // if the second view directly follows it.
                    if(view2.getOffset() == 0 && previous.isEmpty()) {
                        ContentView previousPrevious = findNextView(line, previous, true, false, false);
                        if(wrongCurrent.equals(previousPrevious)) {
                            return true;
                        }
                    }
                } else if(view2.getOffset() == 0){
                    wrongCurrent = (ContentView) element1;
                    currentOffset = view1.getOffset();
                    previous = (ContentView) element2;
                } else {
                    return false;
                }
                // Equal only if the caret is at the very end of its view, and the other view
                // follows it directly or after one empty view. For example, A = "abc" at offset 3
                // and B at offset 0 are equal when B follows A.
                if(wrongCurrent.length(true) == currentOffset) {
                    ContentView neighbour = findNextView(line, wrongCurrent, true, false, false);
                    if(! previous.equals(neighbour)) {
                        if(neighbour != null && neighbour.isEmpty()) {
                            neighbour = findNextView(line, neighbour, true, false, false);
                            return previous.equals(neighbour);
                        }
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**Skip all {@link ContentView} which are formatter based and return the real one.*/
    public static ContentView skipFormatterBasedContent(ContentView view) {
        ContentView result = view;
        LineView line = getParentLineView(result);
        // Forward first. Only if nothing follows is the search repeated backward from the original
        // view. If every view is formatter-based, the result is null.
        while(result != null && result.isFormatterBasedContent()) {
            result = findNextView(line, result, true);
        }
        if(result == null && view != null) {
            result = view;
            while(result != null && result.isFormatterBasedContent()) {
                result = findNextView(line, result, false);
            }
        }
        return result;
    }

    /**Find the next {@link PageView} which represents the start of a section.*/
    public static PageView findNextSectionStartPageView(PageView view) {
        PageView nextView = view;
        while((nextView = findNextView(nextView, true)) != null) {
            if(ViewPropertiesHandler.isFirstSectionPage(nextView)) {
                return nextView;
            }
        }
        return null;
    }

    /**Build the page range for the given {@link ParentedView} list, excluding the given one.*/
    public static String buildPageRange(List<ParentedView> views, ParentedView exclude) {
        List<Integer> pages = new ArrayList<Integer>();
        for (ParentedView view : views) {
            // Each view contributes the page number of its first image, and only numbers above 0.
            // The list keeps the given order and any duplicates.
            view = findFirstView(view, ImageView.class);
            if(view != null && view != exclude) {
                String uri = view.getProperty(MetadataProperties.URI);
                if(! Utils.isEmpty(uri)) {
                    int pageNumber = Utils.getPageNumber(uri);
                    if(pageNumber > 0) {
                        pages.add(pageNumber);
                    }
                }
            }
        }
        return rangeExtraction(pages);
    }

    /**Build the page range for the given {@link ParentedView}.*/
    public static String buildPageRange(ParentedView view) {
        List<Integer> pages = new ArrayList<Integer>();
        view = findFirstView(view, ImageView.class);
        if(view != null) {
            String uri = view.getProperty(MetadataProperties.URI);
            if(! Utils.isEmpty(uri)) {
                int pageNumber = Utils.getPageNumber(uri);
                if(pageNumber > 0) {
                    pages.add(pageNumber);
                }
            }
        }
        return rangeExtraction(pages);
    }

    /**
     * Example run 1,2,3,5 => 1-3,5
     */
    static String rangeExtraction(List<Integer> pages) {
        StringBuilder result = new StringBuilder();
        int index = 0;
        int size = pages.size();
        while(index < size) {
            int c = index + 1;
            // A run continues only while each page is exactly one more than the one before: 3,2,1
            // and 2,2 do not form runs.
            while(c < size && pages.get(c) - pages.get(c-1) == 1) {
                c++;
            }
            // Only three or more consecutive pages are joined: 1,2,4 gives "1,2,4", and 1,2,3,5
            // gives "1-3,5". An empty list gives "".
            if((c - index) > 2) {
                if(result.length() > 0) {
                    result.append(',');
                }
                result.append(pages.get(index));
                result.append('-');
                result.append(pages.get(c-1));
                index = c;
            } else {
                while(index < c) {
                    if(result.length() > 0) {
                        result.append(',');
                    }
                    result.append(pages.get(index++));
                }
            }
        }
        return result.toString();
    }

    /**Find the {@link SpanDataView} which belongs to the given {@link Data}.*/
    public static SpanDataView findDataView(ParentedView node, Data data) {
        Map result = new HashMap(1);
        node.accept(new ViewVisitorAdapter() {
            public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
                // Matches on the identical Data instance, not on equal data.
                if(element.isFromData() && ((SpanDataView) element).getData() == data) {
                    userData.put(0, element);
                    return ViewVisitorResult.ABORT;
                }
                return ViewVisitorResult.CONTINUE;
            }
        }, result);
        return (SpanDataView) result.get(0);
    }

    /**Find the view with the given elementId.*/
    public static ParentedView findViewByElementId(ParentedView rootView, String id) {
        Map result = new HashMap(1);
        rootView.accept(new AbstractViewVisitor() {
            protected ViewVisitorResult visitElement(View element, Map userData) {
                Object elementId = element.getProperty(MetadataProperties.IDENTIFIER);
                // id must not be null.
                if(id.equals(elementId)) {
                    userData.put(0, element);
                    return ViewVisitorResult.ABORT;
                }
                return ViewVisitorResult.CONTINUE;
            }
        }, result);
        return (ParentedView) result.get(0);
    }

    /** Check if the input should to be moved to the next neighbour line
     * @param view the reference view
     * @param nextView the view element that will replace the reference view
     * @param next the direction of movement: true means down else up
     */
    public static boolean nextLineNeighbours(ContentView view, ContentView nextView, boolean next) {
        LineView line = getParentLineView(view);
        LineView nextLine = getParentLineView(nextView);
        if(ParentedView.neighbours(line, nextLine)) {
            if(next) {
                // Moving down, the view must end its line and nextView must start the following
                // one. Moving up, it is the reverse.
                return getLineChildIndex(view) == line.getChildCount() - 1 && getLineChildIndex(nextView) == 0;
            }
            return  getLineChildIndex(nextView) == nextLine.getChildCount() - 1 && getLineChildIndex(view) == 0;
        }
        return false;
    }

    /** Check if both views are in the same line and only empty content views lie between them */
    public static boolean textNeighbours(ContentView view, ContentView nextView, boolean next) {
        if(view == null || nextView == null || view == nextView) {
            return false;
        }
        LineView line = getParentLineView(view);
        if(line == null || line != getParentLineView(nextView)) {
            return false;
        }
        // nextView is expected to lie on the `next` side of view. Every child between them must be
        // an empty content view.
        int inc = next? 1: -1;
        int i = getLineChildIndex(view) + inc;
        while(i != getLineChildIndex(nextView)) {
            ParentedView child = line.getChild(i);
            if(! (child instanceof ContentView) || ! ((ContentView) child).isEmpty()) {
                return false;
            }
            i += inc;
        }
        return true;
    }

    private static int getLineChildIndex(ContentView view) {
        LineView line = getParentLineView(view);
        int index = line.getChildIndex(view);
        // A view nested one level below the line, such as inside an image box, is located through
        // its parent.
        if(index == -1) {
            index = line.getChildIndex(view.getParent());
        }
        return index;
    }

    public static InlineFieldView getNeighbourInlineField(ContentView current, boolean next) {
        ParentedView parent = current.getParent();
        LineView line = getParentView(current, LineView.class);
        int index = line.getChildIndex(line == parent? current: parent);
        int inc;
        int limit;
        if(next) {
            inc = 1;
            limit = line.getChildCount();
        } else {
            inc = -1;
            limit = -1;
        }
        int i = index + inc;
        while(i != limit) {
            parent = line.getChild(i);
            // Zero-width children are passed over. The first visible child decides: an inline
            // field inside an image box is returned, and anything else gives null.
            if(parent.getSize().getX() > 0) {
                if(parent instanceof ImageBoxView) {
                    parent = ((ImageBoxView) parent).getChild(0);
                    return parent instanceof InlineFieldView? (InlineFieldView) parent: null;
                } else {
                    return null;
                }
            }
            i += inc;
        }
        return null;
    }

    /**
     * Get the section pages of the section which owns the first page
     * @param pageIndex a point pointing into a section
     * @param view any view
     */
    public static List<PageView> getSectionPages(int pageIndex, ParentedView view) {
        List<PageView> result = new ArrayList<PageView>();
        DocumentView document = getParentDocumentView(view);
        // Section page numbers start at 1, so page index 7 with section page number 3 means the
        // section starts at index 5.
        int index = (ViewPropertiesHandler.getSectionPageNumber(document.getChild(pageIndex)) - 1);
        index = pageIndex - index;
        for(int i = index; i < document.getChildCount(); i++) {
            PageView page = document.getChild(i);
            int pageNumber = ViewPropertiesHandler.getSectionPageNumber(page);
            // Pages are collected until the next page numbered 1 starts a new section.
            if(pageNumber == 1 && ! result.isEmpty()) {
                break;
            }
            result.add(page);
        }
        return result;
    }

    /**
     * Get the next editable view in the pages.
     * @param pageIndex a point pointing into a section
     * @param next if true get the next section pages else the previous
     * @param document the document
     */
    public static EditableView getNextSectionEditableView(int pageIndex, boolean next, DocumentView document) {
        List<PageView> pages = getSectionPages(pageIndex, document);
        // This steps to the page after the section, or to the page before its start. That page's
        // own section is then resolved and searched.
        int index = document.getChildIndex(pages.get(0)) + (next? pages.size(): -1);
        while(index >= 0 && index < document.getChildCount()) {
            pages = getSectionPages(index, document);
            EditableView selectedView = findFirstEditableView(pages);
            if (selectedView != null) {
                return selectedView;
            }
            index = document.getChildIndex(pages.get(0)) + (next? pages.size(): -1);
        }
        return null;
    }

    /**Get the text offset of the given view in the given document.
     *
     * Note that {@link InlineFieldView} are present as single characters - except if they're just invisible output.
     * */
    public static int getTextOffset(ParentedView document, ContentView view, int viewOffset) {
        int[] result = new int[]{0};
        document.accept(new ViewVisitorAdapter() {

            public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
                return visitView(element);
            }

            public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData) {
                // Formatter-based symbols and hyphens add no length.
                if(! element.isFormatterBasedContent() && ! element.isHyphenView()) {
                    return visitView(element);
                }
                return element == view? ViewVisitorResult.ABORT: ViewVisitorResult.CONTINUE;
            }

            public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData) {
                return visitInlineFieldView(element);
            }

            private ViewVisitorResult visitView(ContentView current) {
                if(current == view) {
                    result[0] += viewOffset;
                    return ViewVisitorResult.ABORT;
                }
                result[0] += current.length(false);
                return ViewVisitorResult.CONTINUE;
            }

            private ViewVisitorResult visitInlineFieldView(InlineFieldView current) {
                // Offset 0 in a field counts as before the field, any other offset as after the
                // whole field.
                if(current == view && viewOffset == 0) {
                    return ViewVisitorResult.ABORT;
                }
                if(current.hasTextOutput()) {
                    String value = current.getProperty(InlineFieldProperties.VALUE);
                    // A field counts as one character, or as its value's length when it shows text
                    // output. Example: span "abc", then a field showing "42", then offset 1 in the
                    // next span gives 3 + 2 + 1 = 6.
                    result[0] += Utils.isEmpty(value)? 1: value.length();
                } else {
                    result[0]++;
                }
                return current == view? ViewVisitorResult.ABORT: ViewVisitorResult.CONTINUE;
            }

            @Override
            public ViewVisitorResult visitImageBoxStart(ImageBoxView element, Map userData) {
                if(element.isInlineImage()) {
                    if(view instanceof InlineObjectView && ((InlineObjectView) view).getOriginalView() == element.getFirstChild()) {
                        result[0] += viewOffset;
                        return ViewVisitorResult.ABORT;
                    }
                    // An inline image counts as one character, and its children are never visited.
                    result[0]++;
                }
                return ViewVisitorResult.SKIP_CHILDREN;
            }

        }, null);
        return result[0];
    }

    /**Get the {@link CaretPosition} based on the given offset.*/
    public static CaretPosition getCaretPosition(ParentedView document, int offset) {
        CaretPosition[] result = new CaretPosition[1];
        document.accept(new ViewVisitorAdapter() {

            private int mOffset = offset;

            public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
                return visitView(element, element.length(false));
            }

            public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData) {
                if(! element.isFormatterBasedContent() && ! element.isHyphenView()) {
                    return visitView(element, element.length(false));
                }
                return ViewVisitorResult.CONTINUE;
            }

            public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData) {
                int length = 1;
                if(element.hasTextOutput()) {
                    String value = element.getProperty(InlineFieldProperties.VALUE);
                    if(! Utils.isEmpty(value)) {
                        length = value.length();
                    }
                }
                ViewVisitorResult res = visitView(element, length);
                if(result[0] != null) {
                    // Within a field, offset 0 puts the caret before the field at x 0. Any later
                    // offset puts it after the field at its width.
                    int fieldOffset = result[0].getOffset() <= 0? 0: 1;
                    result[0] = new CaretPosition(element, fieldOffset, fieldOffset == 0? 0: element.getWidth());
                    result[0].setForceEditorFocus(true);
                }
                return res;
            }

            @Override
            public ViewVisitorResult visitImageBoxStart(ImageBoxView element, Map userData) {
                if(element.isInlineImage()) {
                    return visitView(new InlineObjectView(element.getFirstChild()), 1);
                }
                return ViewVisitorResult.SKIP_CHILDREN;
            }

            private ViewVisitorResult visitView(ContentView view, int length) {
                // A boundary offset lands at the end of the earlier view: offset 3 with span "abc"
                // gives that span at offset 3, not the next view at 0.
                if(mOffset <= length) {
                    result[0] = new CaretPosition(view, mOffset, 0);
                    return ViewVisitorResult.ABORT;
                }
                mOffset -= length;
                return ViewVisitorResult.CONTINUE;
            }

        }, null);
        // An offset beyond the total text length gives null.
        return result[0];
    }

    public static <T extends ParentedView> T findFirstViewInRegion(String regionName, ParentedView root, Class<T> clazz, VisitorTarget target) {
        // Inline fields and formatter-based content are ignored. false picks the first match and
        // true the last.
        return (T) new RegionContentViewFinder(regionName).findView(root, clazz, false, -1, target, true, true);
    }

    public static <T extends ParentedView> T findLastViewInRegion(String regionName, ParentedView root, Class<T> clazz, VisitorTarget target) {
        return (T) new RegionContentViewFinder(regionName).findView(root, clazz, true, -1, target, true, true);
    }

    public static List<? extends ContentView> findBordableViewsInLine(LineView lineView, ContentView child) {
        return new LineBorderViewFinder().findBordableViewsInLine(lineView, child);
    }

    /**Find the next paragraph view to navigate to - including images if desired.*/
    public static ParentedView findNextParNavigationView(ParentedView view, boolean next, boolean includingImages) {
        ContainerView container = getTopLevelContainerView(view);
        VisitorTarget visitorTarget = null;
        ParentedView parent = getParentDocumentView(view);
        // From a repeated container, both kinds of content are searched within that container.
        // Otherwise the target is null, which the filter treats like MAIN_CONTENT.
        if(container.getProperty(ElementProperties.TYPE) == ElementType.REPEATED_CONTAINER) {
            visitorTarget = VisitorTarget.BOTH;
            parent = container;
        }
        ParentedView result = new ParagraphNavigationViewVisitor().findNext(parent, view, next, includingImages, visitorTarget);
        return result;
    }

    /**
     * Return the skipped {@link ImageView} on navigation.
     * @param prevPosition the previous position
     * @param position the current position
     * @param current the current view
     * @param next the direction
     */
    static ImageView getSkippedImage(ViewTreePosition prevPosition, ViewTreePosition position, ContentView current, boolean next) {
        // If the new position is after an image when moving forward, or before it when moving
        // back, that image itself was passed over.
        if(next && position.getOffset() == 1 || ! next && position.getOffset() == 0) {
            ParentedView result = position.resolve(current);
            if(result instanceof ImageView) {
                return (ImageView) result;
            }
        }
        int compare = prevPosition.compareTo(position);
        // There is no skipped image when the position stayed on the same element, or when moving
        // forward actually went back.
        if(prevPosition.equalElement(position) || next && compare > 0) {
            return null;
        }
        ViewTreePosition parentPosition = ViewTreePosition.getClosestCommonParent(prevPosition, position);
        ParentedView parent = parentPosition.resolve(current);
        ImageView result = null;
        if(parent instanceof LineView) {
            ParentedView child = null;
            int index = parentPosition.length();
            int i = prevPosition.getPosition(index);
            int inc = next? 1: -1;
            // If the previous position was already past its element, the scan starts at the next
            // child.
            if(next && prevPosition.getOffset() == 1 || ! next && prevPosition.getOffset() == 0) {
                i += inc;
            }
            while(i != position.getPosition(index)) {
                child = ((LineView) parent).getChild(i);
                if(child instanceof ImageBoxView) {
                    ParentedView childView = ((ImageBoxView) child).getChild(0);
                    if(childView instanceof ImageView) {
                        result = (ImageView) childView;
                        break;
                    }
                }
                i += inc;
            }
        } else if(! (parent instanceof ParView)) {
            CellView prevCell = getParentCellView(current);
            CellView cell = getParentCellView(position.resolve(current));
            if(prevCell != null || cell != null) {
                result = getSkippedImage(prevCell, cell, next);
            }
            // When no cell holds an image, the next line element is tried, unless the common
            // parent is a table or row.
            if(result == null && ! (parent instanceof TableView) && ! (parent instanceof RowView)) {
                ParentedView view = findNextLineElement(current, next? Direction.DOWN: Direction.UP, false, ViewPropertiesHandler.getAbsoluteLeft(current), VisitorTarget.BOTH);
                if(view instanceof ImageView) {
                    result = (ImageView) view;
                }
            }
        }
        if(result != null) {
            ViewTreePosition imagePosition = new ViewTreePosition(result);
            // The image is accepted only between the two positions. Going forward, the previous
            // position is inclusive and the new one exclusive. Going back, it is the reverse.
            if(next? imagePosition.compareTo(position) < 0 && imagePosition.compareTo(prevPosition) >= 0:
                    imagePosition.compareTo(position) >= 0 && imagePosition.compareTo(prevPosition) < 0) {
                return result;
            }
        }
        return null;
    }

    /**
     * Return the skipped {@link ImageView} on table navigation.
     * @param prevCell the previous cell
     * @param cell the current cell
     * @param next the direction
     */
    private static ImageView getSkippedImage(CellView prevCell, CellView cell, boolean next) {
        RowView prevRow = getParentView(prevCell, RowView.class);
        RowView row = getParentView(cell, RowView.class);
        // In the same row, only the cells strictly between the two are checked.
        if(prevRow == row) {
            CellView nextCell = findNextView(prevRow, prevCell, next);
            while(nextCell != null && nextCell != cell) {
                ImageView image = findFirstView(nextCell, ImageView.class);
                if(image != null) {
                    return image;
                }
                nextCell = findNextView(prevRow, nextCell, next);
            }
        } else {
            // Across rows, the rest of the previous row after its cell is checked, then the new
            // row's cells before the current cell.
            if(prevRow != null) {
                CellView nextCell = findNextView(prevRow, prevCell, next);
                while(nextCell != null) {
                    ImageView image = findFirstView(nextCell, ImageView.class);
                    if(image != null) {
                        return image;
                    }
                    nextCell = findNextView(prevRow, nextCell, next);
                }
            }
            if(row != null) {
                CellView nextCell = findNextView(row, cell, ! next);
                while(nextCell != null) {
                    ImageView image = findFirstView(nextCell, ImageView.class);
                    if(image != null) {
                        return image;
                    }
                    nextCell = findNextView(row, nextCell, ! next);
                }
            }
        }
        return null;
    }

    /**
     * A visitor adapter which only considers elements which match the desired target.
     *
     */
    public abstract static class VisitorTargetViewTreeVisitor extends ViewVisitorAdapter {

        /**The view for which the next one should be found.*/
        protected ParentedView mOriginal;

        /**The found result.*/
        protected ParentedView mResult;

        /**The previous view element.*/
        protected ParentedView mPrevious;

        /**True if moving into a forward direction.*/
        protected boolean mForward;

        /**Flag indicating whether the start has been found.*/
        protected boolean mFoundStart;

        /**The target to follow.*/
        protected VisitorTarget mTarget;

        protected void reset() {
            mResult = null;
            mPrevious = null;
        }

        /**
         * Forward, the first checked element after the original becomes the result. Backward,
         * reaching the original returns the element checked just before it, or null if there was
         * none. Every checked element updates mPrevious, so the order of these tests matters.
         */
        protected ViewVisitorResult checkNextElement(ParentedView element) {
            if(mForward) {
                if(mFoundStart) {
                    mResult = element;
                    return ViewVisitorResult.ABORT;
                }
            } else if(mOriginal.equals(element)) {
                 mResult = mPrevious;
                 return ViewVisitorResult.ABORT;
            }
            if(mOriginal.equals(element)) {
                mFoundStart = true;
            }
            mPrevious = element;
            return ViewVisitorResult.CONTINUE;
        }

        @Override
        public ViewVisitorResult visitContainerStart(ContainerView element, Map userData) {
            // Only top-level containers, whose parent is a region, go through the target filter.
            if(element.getParent() instanceof RegionView) {
                return visitTopLevelContainer(element);
            }
            return super.visitContainerStart(element, userData);
        }

        public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData) {
            return checkNextElement(element);
        }

        /**
         * Before the start is found, MAIN_CONTENT (or null) skips repeated containers unless the
         * original itself lives in one, and REPEATED_CONTENT skips other containers only in that
         * case. This keeps the original reachable. After the start, only containers of the target
         * kind are entered. BOTH never skips.
         */
        protected ViewVisitorResult visitTopLevelContainer(ContainerView element) {
            boolean repeated = ViewPropertiesHandler.isRepeatedContainer(element);
            if(mFoundStart) {
                if(mTarget == null || mTarget == VisitorTarget.MAIN_CONTENT) {
                    if(repeated) {
                        return ViewVisitorResult.SKIP_CHILDREN;
                    }
                } else if(mTarget == VisitorTarget.REPEATED_CONTENT && ! repeated) {
                    return ViewVisitorResult.SKIP_CHILDREN;
                }
            } else {
                if(mTarget == null || mTarget == VisitorTarget.MAIN_CONTENT) {
                    if(repeated && ! ViewPropertiesHandler.isRepeatedContainer(ViewFinder.getTopLevelContainerView(mOriginal))) {
                        return ViewVisitorResult.SKIP_CHILDREN;
                    }
                } else if(mTarget == VisitorTarget.REPEATED_CONTENT && ! repeated && ViewPropertiesHandler.isRepeatedContainer(ViewFinder.getTopLevelContainerView(mOriginal))) {
                        return ViewVisitorResult.SKIP_CHILDREN;
                }
            }
            return ViewVisitorResult.CONTINUE;
        }
    }

    /**
     * A visitor extension which to find the next view in reading or navigation sequence.
     *
     */
    private static class ViewTreeVisitor extends VisitorTargetViewTreeVisitor {

        /**The class to find.*/
        private Class mClass;

        /**Flag indicating whether inline fields should be ignored.*/
        private boolean mIgnoreInlineFields = true;

        /**Flag indicating whether headers and footers should be ignored.*/
        private boolean mIgnoreHeadersFooters = false;

        /**Flag indicating whether formatter based content should be ignored.*/
        private boolean mIgnoreFormatterBasedContent = false;

        /**The nth view to be searched.*/
        private int mCount;

        /**The counter if mCount > 0.*/
        private int mCounter;

        /**Find the view of the given clazz in the document.*/
        public ParentedView findView(ParentedView document, Class clazz, boolean next, int count, VisitorTarget target) {
            return findView(document, clazz, next,count, target, true);
        }

        /**Find the view of the given clazz in the document.*/
        public ParentedView findView(ParentedView document, Class clazz, boolean next, int count, VisitorTarget target, boolean ignoreInlineFields) {
            // If the root itself has the exact class asked for, it is returned without a visit.
            // Otherwise original is null, so matches are counted by checkNthElement.
            if(document != null && document.getClass() != clazz) {
                mClass = clazz;
                return findNextView(document, null, next, count, target, ignoreInlineFields);
            }
            return document;
        }

        /**Find the view of the given clazz in the document.*/
        public ParentedView findView(ParentedView document, Class clazz, boolean next, int count,
                VisitorTarget target, boolean ignoreInlineFields, boolean ignoreFormatterBasedContent) {
            mIgnoreFormatterBasedContent = ignoreFormatterBasedContent;
            return findView(document, clazz, next, count, target, ignoreInlineFields);
        }

        /**
         * Find the next view of the same class.
         * @param original the original view
         * @param forward move forward or not
         * @param target the target to follow
         */
        public ParentedView findNextView(ParentedView original, boolean forward, VisitorTarget target) {
            DocumentView document = getParentDocumentView(original);
            return findNextView(document, original, forward, -1, target);
        }

        /**
         * @param document the document to visit
         * @param original the original view
         * @param count the desired nth count (default -1)
         * @param forward move forward or not (default true)
         * @param ignoreInlineFields true - the fields are ignored, else not (default true)
         * @param target the target to follow (default both)
         */
        public ParentedView findNextView(ParentedView document, ParentedView original, boolean forward, int count,
                                         VisitorTarget target, boolean ignoreInlineFields) {
            mIgnoreInlineFields = ignoreInlineFields;
            return findNextView(document, original, forward, count, target);
        }

        /**
         * @param document the document to visit
         * @param original the original view
         * @param count the desired nth count (default -1)
         * @param forward move forward or not (default true)
         * @param ignoreHeadersFooters if <code>true</code>
         * @param ignoreInlineFields true - the fields are ignored, else not (default true)
         * @param target the target to follow (default both)
         */
        public ParentedView findNextView(ParentedView document, ParentedView original, boolean forward, int count,
                                         VisitorTarget target, boolean ignoreInlineFields, boolean ignoreHeadersFooters) {
            mIgnoreInlineFields = ignoreInlineFields;
            mIgnoreHeadersFooters = ignoreHeadersFooters;
            return findNextView(document, original, forward, count, target);
        }

        /**
         * @param document the document to visit
         * @param original the original view
         * @param count the desired nth count (default -1)
         * @param forward move forward or not (default true)
         * @param target the target to follow (default both)
         */
        public ParentedView findNextView(ParentedView document, ParentedView original, boolean forward, int count, VisitorTarget target) {
            // A ContentView original matches any content view class, not only its own. Without an
            // original, the class set by findView is used.
            return findNextView(document, original, forward, count, target,
                    original == null? mClass:
                    original instanceof ContentView? ContentView.class: original.getClass());
        }

        /**
         * @param document the document to visit
         * @param original the original view
         * @param count the desired nth count (default -1)
         * @param forward move forward or not (default true)
         * @param target the target to follow (default both)
         * @param clazz the desired class to find
         */
        public ParentedView findNextView(ParentedView document, ParentedView original, boolean forward, int count, VisitorTarget target, Class clazz) {
            mClass = clazz;
            mOriginal = original;
            mCount = count;
            mCounter = 0;
            mForward = forward;
            mFoundStart = mOriginal == null;
            mPrevious = null;
            mResult = null;
            mTarget = target;
            if(document != null) {
                document.accept(this, Collections.singletonMap("FOLLOW_READING_DIRECTION", Boolean.TRUE));
            }
            return checkResult(count, document);
        }

        /**
         * Check the result if empty of target conditions are not fulfilled.
         * @param count the count
         * @param document the document
         */
        private ParentedView checkResult(int count, ParentedView document) {
            // A positive count that was not reached means fewer than n matches: with 3 rows and n
            // = 5, the result is null rather than the third row.
            if(count > 0 && mCount != mCounter) {
                mResult = null;
            }
            // The result is dropped when its top-level container lies strictly inside the searched
            // root and is of the wrong kind for the target, for example repeated content under
            // MAIN_CONTENT.
            if(mResult != null) {
                ContainerView container = ViewFinder.getTopLevelContainerView(mResult);
                if(container != null && ViewFinder.isInSubtree(container, (BoxView) document)) {
                    boolean repeated = ViewPropertiesHandler.isRepeatedContainer(container);
                    if(repeated && mTarget == VisitorTarget.MAIN_CONTENT || ! repeated && mTarget == VisitorTarget.REPEATED_CONTENT) {
                        mResult = null;
                    }
                }
            }
            ParentedView result = mResult;
            reset();
            return result;
        }

        /**
         * Restores the defaults after each search, so one visitor can be reused.
         * mIgnoreFormatterBasedContent is set only by the seven-argument findView.
         */
        protected void reset() {
            super.reset();
            mClass = null;
            mIgnoreInlineFields = true;
            mIgnoreHeadersFooters = false;
        }

        private ViewVisitorResult checkElement(ParentedView element) {
            // Before the start is found, elements of the original's own class are checked too.
            // This lets the original be recognised when the searched class differs from it.
            return checkElement(element, mClass == element.getClass() ||
                    (! mFoundStart && mOriginal.getClass() == element.getClass()));
        }

        private ViewVisitorResult checkElement(ParentedView element, boolean shouldEnter) {
            if(shouldEnter) {
                return mOriginal == null? checkNthElement(element): checkNextElement(element);
            }
            return ViewVisitorResult.CONTINUE;
        }

        /**
         * With mForward false (findFirstView), the first match aborts. With mForward true, every
         * match overwrites mResult until the counter equals mCount. With a negative count that
         * never happens, so the last match wins.
         */
        private ViewVisitorResult checkNthElement(ParentedView element) {
            mResult = element;
            if(mForward) {
                mCounter++;
                if(mCounter == mCount) {
                    return ViewVisitorResult.ABORT;
                }
                return ViewVisitorResult.CONTINUE;
            }
            return ViewVisitorResult.ABORT;
        }

        @Override
        public ViewVisitorResult visitPageStart(PageView element, Map userData) {
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitRegionStart(RegionView element, Map userData) {
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitContainerStart(ContainerView element, Map userData) {
            // A container is only checked when the target filter lets it through.
            ViewVisitorResult result = super.visitContainerStart(element, userData);
            if(result == ViewVisitorResult.CONTINUE) {
                result = checkElement(element);
            }
            return result;
        }

        @Override
        public ViewVisitorResult visitParStart(ParView element, Map userData) {
            // When rows or cells are searched, a paragraph outside any table and outside repeated
            // content ends a forward search with null. Backward, it clears mPrevious, so a row or
            // cell of an earlier table, separated by that paragraph, is never returned.
            if(mClass == CellView.class || mClass == RowView.class) {
                if(mForward) {
                    if(mFoundStart &&  ! ViewFinder.isInsideTable(element) &&
                            ! ViewPropertiesHandler.isRepeatedContainer(ViewFinder.getTopLevelContainerView(element))) {
                        mResult = null;
                        return ViewVisitorResult.ABORT;
                    }
                } else {
                    if(! ViewFinder.isInsideTable(element) && !ViewPropertiesHandler.isRepeatedContainer(ViewFinder.getTopLevelContainerView(element))) {
                        mPrevious = null;
                        return ViewVisitorResult.CONTINUE;
                    }
                }
            }
            return checkElement(element);
        }

        public ViewVisitorResult visitLineStart(LineView element, Map userData) {
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
            return checkContentElement(element);
        }

        private ViewVisitorResult checkContentElement(ContentView element) {
            // Once the original is a content view, every content view qualifies, whatever mClass
            // is.
            boolean shouldEnter = mClass == element.getClass() ||
                    mClass == ContentView.class || (mClass == SpanView.class && (element instanceof SpanView)) ||
                    (mOriginal instanceof ContentView);
            if(mIgnoreFormatterBasedContent && shouldEnter) {
                shouldEnter = ! element.isFormatterBasedContent();
            }
            return checkElement(element, shouldEnter);
        }

        public ViewVisitorResult visitNumberingStart(NumberingView element, Map userData) {
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData) {
            return checkContentElement(element);
        }

        @Override
        public ViewVisitorResult visitImageStart(ImageView element, Map userData) {
            ImageBoxView parent = (ImageBoxView) element.getParent();
            // An inline image is matched as a content view by wrapping it in an InlineObjectView.
            // An inline image directly after a leading NumberingView is skipped.
            if(parent.isInlineImage() && mClass == ContentView.class) {
                LineView line = (LineView) parent.getParent();
                if(line.getChildIndex(parent) == 1 && line.getFirstChild() instanceof NumberingView) {
                    return ViewVisitorResult.SKIP_CHILDREN;
                }
                return checkElement(new InlineObjectView(element), true);
            }
            return checkElement(element);
        }

        public ViewVisitorResult visitTableStart(TableView element, Map userData) {
            return checkElement(element);
        }

        public ViewVisitorResult visitHeaderFooterStart(HeaderFooterView element, Map userData) {
            // Headers and footers are skipped entirely when ignored, unless they contain the
            // original.
            if(mIgnoreHeadersFooters && ! ViewFinder.isInSubtree(mOriginal, element)) {
                return ViewVisitorResult.SKIP_CHILDREN;
            }
            // Under MAIN_CONTENT, a header or footer is only checked as a whole when counting
            // without an original. With an original, its children are never entered.
            // checkDifferentTarget still marks the start, or returns the previous element, when
            // the original sits inside.
            if(VisitorTarget.MAIN_CONTENT == mTarget) {
                ViewVisitorResult result = checkDifferentTarget(element);
                if(result != null) {
                    return result;
                }
                return mOriginal == null? checkElement(element): ViewVisitorResult.SKIP_CHILDREN;
            }
            return checkElement(element);
        }

        /**
         * Returns null when the caller should continue with its own handling. Forward, it only
         * records that the start lies inside this subtree.
         */
        private ViewVisitorResult checkDifferentTarget(BoxView element) {
            if(mOriginal != null) {
                if(mForward) {
                    if(! mFoundStart) {
                        mFoundStart = ViewFinder.isInSubtree(mOriginal, element);
                    }
                } else if(ViewFinder.isInSubtree(mOriginal, element)) {
                    return checkNextElement(mOriginal);
                }
            }
            return null;
        }

        @Override
        public ViewVisitorResult visitRowStart(RowView element, Map userData) {
            // Under REPEATED_CONTENT, only header and footer rows are entered. Other rows just
            // take part in locating the original.
            if(VisitorTarget.REPEATED_CONTENT == mTarget && ! element.isHeaderOrFooter()) {
                ViewVisitorResult result = checkDifferentTarget(element);
                if(result != null) {
                    return result;
                }
                return ViewVisitorResult.SKIP_CHILDREN;
            }
            // With a row as original, rows nested inside it are skipped, and the rows that contain
            // it are passed through without being counted.
            if(mOriginal instanceof RowView) {
                if(ViewFinder.isInSubtree(element, (RowView) mOriginal)) {
                    return ViewVisitorResult.SKIP_CHILDREN;
                }
                if(ViewFinder.isInSubtree(mOriginal, element)) {
                    return ViewVisitorResult.CONTINUE;
                }
            }
            if(mOriginal != null && element != null) {
                // Rows of other tables, compared by element id, are visited but never matched.
                return ViewFinder.isSameTableElement(mOriginal, element)? checkElement(element): ViewVisitorResult.CONTINUE;
            }
            return checkElement(element);
        }

        public ViewVisitorResult visitCellStart(CellView element, Map userData) {
            return checkElement(element);
        }

        public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData) {
            // Inline fields are skipped with their children by default, since mIgnoreInlineFields
            // starts true.
            if(! mIgnoreInlineFields) {
                return checkContentElement(element);
            }
            return ViewVisitorResult.SKIP_CHILDREN;
        }
    }

    /**
     * A visitor which tries to find the next navigable line element - including {@link LineView} and {@link ImageView}.<br>
     * Note.: On entering of containers all elements on inactive parallel flows must be ignored.
     *
     */
    public static class LineNavigationViewTreeVisitor extends VisitorTargetViewTreeVisitor {

        /**UserData can be used send to the LineNavigationViewTreeVisitor to disable the ignoring of image box*/
        public static final Object DISABLE_IGNORE_IMAGEBOX = new Object();

        /**Flag indicating whether to find lines or including images.*/
        private boolean mIncludingImages;

        /**Find the next line-view which must not be an {@link ImageView}.*/
        public ParentedView findNext(ParentedView document, ParentedView original, boolean down, boolean includingImages) {
            return findNext(document, original, down, includingImages, null);
        }

        /**Find the next line-view which must not be an {@link ImageView}.*/
        public ParentedView findNext(ParentedView document, ParentedView original, boolean down, boolean includingImages, VisitorTarget target) {
            return findNext(document, original, down, includingImages, target, null);
        }

        /**Find the next line-view which must not be an {@link ImageView}.*/
        public ParentedView findNext(ParentedView document, ParentedView original, boolean down, boolean includingImages,
                                     VisitorTarget target, Map userData) {
            reset();
            mOriginal = original;
            mForward = down;
            mTarget = target;
            mIncludingImages = includingImages;
            document.accept(this, userData);
            return mResult;
        }

        protected void reset() {
            super.reset();
            // mFoundStart is cleared here because this visitor sets no other start state per
            // search.
            mFoundStart = false;
        }

        @Override
        public ViewVisitorResult visitContainerStart(ContainerView element, Map userData) {
            // A label container is entered only when images are included or when it is the one
            // around the original.
            if(Boolean.TRUE.equals(element.getProperty(InlineFieldProperties.LABEL_CONTAINER))) {
                if(! mIncludingImages && element != ViewFinder.getLabelContainer(mOriginal)) {
                    return ViewVisitorResult.SKIP_CHILDREN;
                }
            }
            return super.visitContainerStart(element, userData);
        }

        public ViewVisitorResult visitLineStart(LineView element, Map userData) {
            return checkNextElement(element);
        }

        @Override
        public ViewVisitorResult visitImageBoxStart(ImageBoxView element, Map userData) {
            // Unless DISABLE_IGNORE_IMAGEBOX is set in the user data, an inline image box is never
            // a result. It is only used to locate the original.
            Object disableIgnoreImageBox = getUserData(DISABLE_IGNORE_IMAGEBOX, userData);
            if(! Boolean.TRUE.equals(disableIgnoreImageBox) && element.isInlineImage()) {
                return checkIgnoredElement(element.getChild(0));
            }
            return super.visitImageBoxStart(element, userData);
        }

        @Override
        public ViewVisitorResult visitImageStart(ImageView element, Map userData) {
            if(mIncludingImages) {
                return checkNextElement(element);
            }
            return checkIgnoredElement(element);
        }

        /**
         * An ignored element can only mark the start. Backward, reaching the original here ends
         * the visit.
         */
        protected ViewVisitorResult checkIgnoredElement(ParentedView element) {
            if(! mFoundStart) {
                mFoundStart = element == mOriginal;
            }
            return  ! mForward && mFoundStart? ViewVisitorResult.ABORT: ViewVisitorResult.SKIP_CHILDREN;
        }
    }
    
    /**
     * A visitor adapter which collects line elements - by default these are {@link LineView} but not
     * {@link ImageView}.
     *
     */
    public static class LineElementFinder extends ViewVisitorAdapter {

        /**The singleton instance.*/
        private static LineElementFinder mInstance;

        /**The result view.*/
        private ParentedView mResult;

        /**Flag indicating whether the first element should be found.*/
        private boolean mFirst;

        /**Flag indicating whether to find lines or including images.*/
        private boolean mIncludingImages;

        /**Find the first relevant element.*/
        public ParentedView find(ParentedView document, boolean first, boolean includingImages) {
            reset();
            mFirst = first;
            mIncludingImages = includingImages;
            document.accept(this, null);
            return mResult;
        }

        protected void reset() {
            mResult = null;
        }

        protected ViewVisitorResult checkElement(ParentedView element) {
            mResult = element;
            // For the first element the visit aborts. For the last, each line overwrites the
            // result, and its children are skipped, so the result is the last line reached in
            // visit order.
            return mFirst? ViewVisitorResult.ABORT: ViewVisitorResult.SKIP_CHILDREN;
        }

        public ViewVisitorResult visitLineStart(LineView element, Map userData) {
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitImageStart(ImageView element, Map userData) {
            if(mIncludingImages) {
                return checkElement(element);
            }
            return super.visitImageStart(element, userData);
        }

        /**
         * One shared instance is created on first use. Each find() resets its result, so a result
         * must be taken before the next find().
         */
        public static LineElementFinder get() {
            if(mInstance == null) {
                mInstance = new LineElementFinder();
            }
            return mInstance;
        }
    }

    /**
     * Helper class for finding the next {@link RegionView}.
     *
     */
    static class NextRegionFinder {

        private final Set<RegionView> mIgnored = new HashSet<>();

        RegionView getNextRegion(RegionView current, Direction direction) {
            boolean down = isDown(direction, false);
            RegionView region = current;
            // In the main content flow, the region with the same name on the next or previous page
            // is tried first.
            if(ViewPropertiesHandler.isMainContentFlow(region)) {
                RegionView result = getNextMainRegion(region, down);
                if(result != null && ! mIgnored.contains(result)) {
                    return result;
                }
            }
            Point position = region.getPosition();
            // Reference edge: the region's bottom when moving down, its top when moving up. For
            // example, y 100 with height 50 gives 150 down and 100 up.
            int line = down? position.getY() + region.getSize().getY(): position.getY();
            // LEFT and RIGHT step through the page's regions sorted by y, then x. Any other
            // non-vertical direction gives null.
            if(direction != Direction.UP && direction != Direction.DOWN) {
                if(direction != Direction.RIGHT &&  direction != Direction.LEFT) {
                    return null;
                }
                PageView page = (PageView) region.getParent();
                while(page != null) {
                    List<RegionView> regions = page.getRegions();
                    if( ! regions.isEmpty()) {
                        Collections.sort(regions, new SinglePageRegionViewVerticalPositionComparator(true));
                        int indexOfCurrent = regions.indexOf(current);
                        // On a following page current is not in the list, so indexOf gives -1, and
                        // RIGHT picks that page's first region.
                        int indexOfNext = direction == Direction.RIGHT ? indexOfCurrent + 1: indexOfCurrent - 1;
                        if(indexOfNext >= 0 && indexOfNext < regions.size()) {
                            RegionView next = regions.get(indexOfNext);
                            if(mIgnored.contains(next)) {
                                // An already tried region is stepped over by searching again from
                                // it.
                                return getNextRegion(next, direction);
                            }
                            return next;
                        }
                    }
                    page = findNextView(page, down);
                    region = null;
                }
            } else {
                PageView page = (PageView) region.getParent();
                while (page != null) {
                    List<RegionView> regions = page.getRegions();
                    // Only on the starting page are regions on the wrong side of the reference
                    // edge dropped. Later pages keep all of their regions.
                    if (region != null) {
                        checkVerticalPosition(regions, line, down);
                    }
                    if (!regions.isEmpty()) {
                        Collections.sort(regions, new SinglePageRegionViewVerticalPositionComparator(down));
                        // On later pages there is no region to overlap with, so the first region
                        // in sort order that has not been tried is taken.
                        RegionView result = region == null ? checkIgnored(regions) :
                                checkHorizontalPosition(regions, region);
                        if (result != null) {
                            return result;
                        }
                    }
                    page = findNextView(page, down);
                    region = null;
                }
            }
            return null;
        }

        /**
         * Tried regions accumulate in this instance. checkRegions uses one finder per loop, so
         * each region is tried at most once.
         */
        RegionView getNextRegion(RegionView current, Direction direction, RegionView ignore) {
            mIgnored.add(ignore);
            return getNextRegion(current, direction);
        }

        private RegionView getNextMainRegion(RegionView region, boolean next) {
            PageView page = (PageView) region.getParent();
            page = findNextView(page, next);
            while(page != null) {
                RegionView result = getRegionByName(page.getRegions(), region.getProperty(FormatterStyleProperties.NAME));
                if(result != null) {
                    return result;
                }
                page = findNextView(page, next);
            }
            return null;
        }

        private RegionView getRegionByName(List<RegionView> regions, String name) {
            for(RegionView region: regions) {
                if(name.equals(region.getProperty(FormatterStyleProperties.NAME))) {
                    return region;
                }
            }
            return null;
        }

        /**
         * Moving down, a region is dropped if it starts above the reference edge. Moving up, it is
         * dropped if it ends below it. Touching the edge keeps it.
         */
        private void checkVerticalPosition(List<RegionView> regions, int line, boolean down) {
            Iterator<RegionView> iterator = regions.iterator();
            while(iterator.hasNext()) {
                RegionView region = iterator.next();
                int y = down ? region.getPosition().getY() : region.getPosition().getY() + region.getSize().getY();
                if(down && y < line || ! down && y > line) {
                    iterator.remove();
                }
            }
        }

        private RegionView checkHorizontalPosition(List<RegionView> regions, RegionView original) {
            int min = original.getPosition().getX();
            int max = min + original.getSize().getX();
            int x;
            int end;
            for(RegionView region: regions) {
                x = region.getPosition().getX();
                end = x + region.getSize().getX();
                // Edges that only touch count as overlap. An original spanning x 100..300 matches
                // a region spanning 300..400.
                if(x <= max && end >= min && ! mIgnored.contains(region)) {
                    return region;
                }
            }
            // If no region overlaps horizontally, the first one not yet tried is returned.
            return checkIgnored(regions);
        }

        private RegionView checkIgnored(List<RegionView> regions) {
            for(RegionView region: regions) {
                if(! mIgnored.contains(region)) {
                    return region;
                }
            }
            return null;
        }
    }

    /**
     * A comparator used to navigate between region views based on their vertical- / horizontal position.
     *
     */
    public static class SinglePageRegionViewVerticalPositionComparator implements Comparator<RegionView> {

        final boolean mAscending;

        public SinglePageRegionViewVerticalPositionComparator(boolean ascending) {
            mAscending = ascending;
        }

        @Override
        public int compare(RegionView o1, RegionView o2) {
            // Top-to-bottom, then left-to-right for equal y. Descending order simply negates the
            // difference.
            int diff = o1.getPosition().getY() - o2.getPosition().getY();
            if(diff == 0) {
                diff = o1.getPosition().getX() - o2.getPosition().getX();
            }
            return mAscending? diff: -diff;
        }
    }

    /**
     * A comparator used to sort {@link RegionView}s based on their page and vertical- / horizontal position.
     *
     */
    public static class RegionViewVerticalPositionComparator extends SinglePageRegionViewVerticalPositionComparator
            implements Comparator<RegionView> {

        public RegionViewVerticalPositionComparator(boolean ascending) {
            super(ascending);
        }

        @Override
        public int compare(RegionView o1, RegionView o2) {
            // Regions on different pages are ordered by page index only. The first region's
            // document is used for both pages.
            PageView p1 = getParentView(o1, PageView.class);
            PageView p2 = getParentView(o2, PageView.class);
            if(p1 == p2) {
                return super.compare(o1, o2);
            }
            DocumentView document = (DocumentView) p1.getParent();
            int diff = document.getChildIndex(p1) - document.getChildIndex(p2);
            return mAscending? diff: -diff;
        }

    }

    /**
     * A class for finding the next/previous {@link TableView} in a visitor.
     * <p><b>Note:</b> The implementation of this class uses the start-visit only. Thus
     * one cannot depend at it for e.g. row- end visits.
     */
    public static class TableViewVisitorAdapter extends ViewVisitorAdapter {

        /**Flag indicating whether to find the next or previous table.*/
        private boolean mForward;

        /**Flag indicating whether the start has been found.*/
        private boolean mStartFound;

        /**The original view.*/
        private ParentedView mOriginalView;

        /**The previous table in the visitor.*/
        private TableView mPreviousTable;

        /**The result table.*/
        private TableView mResultTable;

        public TableView findNextTable(ParentedView originalView, boolean forward) {
            mForward = forward;
            mStartFound = false;
            mOriginalView = originalView;
            mPreviousTable = null;
            mResultTable = null;
            DocumentView document = getParentDocumentView(originalView);
            document.accept(this, null);
            return mResultTable;
        }

        @Override
        public ViewVisitorResult visitParStart(ParView element, Map userData) {
            // Paragraphs are never entered. Once the start is found, every further paragraph is
            // skipped until the next table.
            if(mStartFound) {
                return ViewVisitorResult.SKIP_CHILDREN;
            }
            // Backward from a paragraph, the last table seen before it is the result.
            if(element == mOriginalView || ViewFinder.isInSubtree(mOriginalView, element)) {
                if(mForward) {
                    mStartFound = true;
                    return ViewVisitorResult.SKIP_CHILDREN;
                }
                mResultTable = mPreviousTable;
                return ViewVisitorResult.ABORT;
            }
            return ViewVisitorResult.SKIP_CHILDREN;
        }

        public ViewVisitorResult visitTableStart(TableView element, Map userData) {
            // The start is the original table or a table containing the original. Backward, the
            // table seen before it is returned.
            if(! mStartFound && (element == mOriginalView || ViewFinder.isInSubtree(mOriginalView, element))) {
                mStartFound = true;
                if(! mForward) {
                    mResultTable = mPreviousTable;
                    return ViewVisitorResult.ABORT;
                }
                return ViewVisitorResult.SKIP_CHILDREN;
            }
            if(mStartFound) {
                if(mForward) {
                    mResultTable = element;
                } else {
                    mResultTable = mPreviousTable;
                }
                return ViewVisitorResult.ABORT;
            }
            // Tables are skipped with their children, so nested tables never become results.
            mPreviousTable = element;
            return ViewVisitorResult.SKIP_CHILDREN;
        }
    }

    private static class RegionContentViewFinder extends ViewTreeVisitor {

        private String mTargetRegionName = "";

        public RegionContentViewFinder(String regionName) {
            mTargetRegionName = regionName;
        }

        @Override
        public ViewVisitorResult visitRegionStart(RegionView element, Map userData) {
            String regionName = ViewPropertiesHandler.getName(element);
            // Regions with a different name are skipped with all of their content.
            if(Utils.nullEqual(regionName, mTargetRegionName)) {
                return super.visitRegionStart(element, userData);
            }
            return ViewVisitorResult.SKIP_CHILDREN;
        }

    }

    /**
     * Detect all bordered views in the {@link LineView}.
     *
     */
    public static class LineBorderViewFinder extends ViewVisitorAdapter {

        /**The reference {@link ContentView}.*/
        private ContentView mChild;

        /**Flag indicating whether the reference {@link ContentView} has been found.*/
        private boolean mFound;

        private List<ContentView> mResult;

        /**Detect all border locations in the given line-view.*/
        public List<? extends ContentView> findBordableViewsInLine(LineView lineView, ContentView child) {
            mResult = new ArrayList<ContentView>();
            mChild = child;
            lineView.accept(this, null);
            return mResult;
        }

        private ViewVisitorResult checkFound(ParentedView element) {
            if(element.equals(mChild)) {
                mFound = true;
            }
            return ViewVisitorResult.CONTINUE;
        }

        /**
         * Only inline fields after the reference view are collected. Spans, symbols and numberings
         * only move the reference marker.
         */
        private ViewVisitorResult checkElement(ContentView element) {
            if(mFound) {
                mResult.add(element);
            }
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData) {
            if(! mFound) {
                return checkFound(element);
            }
            return checkElement(element);
        }

        public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData) {
            return checkFound(element);
        }

        public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
            return checkFound(element);
        }

        public ViewVisitorResult visitNumberingStart(NumberingView element, Map userData) {
            return checkFound(element);
        }
    }

    /**
     * Visitor implementation for paragraph navigation.
     *
     */
    private static class ParagraphNavigationViewVisitor extends VisitorTargetViewTreeVisitor {

        /**True if images should be included.*/
        private boolean mIncludingImages = false;

        /**Find the next paragraph navigation element.*/
        public ParentedView findNext(ParentedView document, ParentedView view, boolean next, boolean includingImages,
                                      VisitorTarget target) {
            init(view, next, includingImages, target);
            document.accept(this, null);
            return mResult;
        }

        private void init(ParentedView view, boolean next, boolean includingImages, VisitorTarget target) {
            reset();
            mOriginal = view;
            mForward = next;
            mTarget = target;
            mIncludingImages = includingImages;
        }

        @Override
        public ViewVisitorResult visitParStart(ParView element, Map userData) {
            // Empty paragraphs are passed over, unless the search starts from that paragraph.
            if(! element.isEmpty() || mOriginal.equals(element)) {
                return visitElement(element);
            }
            return ViewVisitorResult.CONTINUE;
        }

        @Override
        public ViewVisitorResult visitImageStart(ImageView element, Map userData) {
            if(mIncludingImages) {
                return visitElement(element);
            }
            // When images are excluded, an image can still be the original. Forward it marks the
            // start, and backward it returns the paragraph before it.
            if(mForward) {
                if(! mFoundStart) {
                    mFoundStart = element == mOriginal;
                }
            } else if(element == mOriginal) {
                mResult = mPrevious;
                return ViewVisitorResult.ABORT;
            }
            return ViewVisitorResult.SKIP_CHILDREN;
        }

        private ViewVisitorResult visitElement(ParentedView element) {
            ViewVisitorResult result = checkNextElement(element);
            // A paragraph's children are never visited, so only images reached outside a visited
            // paragraph can be results.
            return result == ViewVisitorResult.ABORT? ViewVisitorResult.ABORT: ViewVisitorResult.SKIP_CHILDREN;
        }

        @Override
        public ViewVisitorResult visitBorderBoxStart(BorderBoxView vectorView, Map userData) {
            // Border boxes and everything inside them are excluded from paragraph navigation.
            return ViewVisitorResult.SKIP_CHILDREN;
        }

    }

    /**Utility method to determine the direction*/
    private static boolean isDown(Direction direction, boolean rtl) {
        // RIGHT counts as forward in left-to-right lines and LEFT in right-to-left ones. UP and
        // the opposite side are backward.
        return direction == Direction.DOWN || (rtl ? direction == Direction.LEFT: direction == Direction.RIGHT);
    }

    /**Utility method to create the desired {@link ViewVisitor}.*/
    private static ViewTreeVisitor createTreeVisitor() {
        return new ViewTreeVisitor();
    }

}
