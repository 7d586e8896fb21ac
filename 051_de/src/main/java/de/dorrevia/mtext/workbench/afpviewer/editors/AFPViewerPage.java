/*
 * Shows a loaded AFP document as a vertical stack of pages on one scrollable, zoomable and
 * rotatable SWT canvas, and adds mouse selection of AFP nodes, a measuring tool and a text search
 * dialog. setPages supplies the pages, paint context and DOM roots, and init then builds the
 * render chain (PageRenderer, CachedRenderManager, BufferedPainter) and attaches the mouse and key
 * listeners. Layout state is shared: mNext anchors where recalculate places the first page, mDoc
 * is the stacked document area, mViewport is the visible area, and mZoom/mPrevZoom give the scale
 * change to apply. Scroll bars, zoom, rotation and search all move mNext or change mZoom, then
 * call recalculate and redraw. Search runs as an Eclipse Job on a cloned DOM and posts its results
 * back to the UI thread with asyncExec.
 */
package de.dorrevia.mtext.workbench.afpviewer.editors;

import static de.dorrevia.mtext.afpbox.dom.AFPBoxDOMSearch.findDeepAll;
import static de.dorrevia.mtext.workbench.afpviewer.swt.ViewerUtils.awtRectToSwtRect;
import static de.dorrevia.mtext.workbench.afpviewer.swt.ViewerUtils.getCX;
import static de.dorrevia.mtext.workbench.afpviewer.swt.ViewerUtils.getCY;
import static de.dorrevia.mtext.workbench.afpviewer.swt.ViewerUtils.getPointBC;
import static de.dorrevia.mtext.workbench.afpviewer.swt.ViewerUtils.getPointCC;
import static de.dorrevia.mtext.workbench.afpviewer.swt.ViewerUtils.getPointTC;
import static de.dorrevia.mtext.workbench.afpviewer.swt.ViewerUtils.getX2;
import static de.dorrevia.mtext.workbench.afpviewer.swt.ViewerUtils.getY2;
import static de.dorrevia.mtext.workbench.afpviewer.swt.ViewerUtils.growRectangle;
import static de.dorrevia.mtext.workbench.afpviewer.swt.ViewerUtils.isInsideRectangle;
import static de.dorrevia.mtext.workbench.afpviewer.swt.ViewerUtils.keepBetween;
import static de.dorrevia.mtext.workbench.afpviewer.swt.ViewerUtils.keepInsideRectangle;
import static de.dorrevia.mtext.workbench.afpviewer.swt.ViewerUtils.rectangleFromPoints;
import static de.dorrevia.mtext.workbench.afpviewer.swt.ViewerUtils.transform;
import static java.util.Arrays.asList;
import static org.eclipse.swt.events.KeyListener.keyPressedAdapter;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.UnitValue;
import de.dorrevia.mtext.workbench.afpviewer.afp.BoundingBoxes;
import de.dorrevia.mtext.workbench.afpviewer.afp.DocumentLoader;
import de.dorrevia.mtext.workbench.afpviewer.afp.Page;
import de.dorrevia.mtext.workbench.afpviewer.afp.PageRenderer;
import de.dorrevia.mtext.workbench.afpviewer.afp.search.AFPSearchConfig;
import de.dorrevia.mtext.workbench.afpviewer.afp.search.AFPSearchHandler;
import de.dorrevia.mtext.workbench.afpviewer.afp.search.AFPSearchHandler.AFPSearchMatchArea;
import de.dorrevia.mtext.workbench.afpviewer.afp.search.AFPSearchWorker;
import de.dorrevia.mtext.workbench.afpviewer.editors.measuretool.CursorTrackHandler;
import de.dorrevia.mtext.workbench.afpviewer.editors.measuretool.MeasureTooltip;
import de.dorrevia.mtext.workbench.afpviewer.swt.painters.BufferedPainter;
import de.dorrevia.mtext.workbench.afpviewer.swt.painters.CanvasPainter;
import de.dorrevia.mtext.workbench.afpviewer.swt.painters.DocumentErrorPainter;
import de.dorrevia.mtext.workbench.afpviewer.swt.renders.CachedRenderManager;
import de.dorrevia.mtext.workbench.afpviewer.swt.renders.ImageRenderManager;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobGroup;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Composite whose single child is the canvas. Every nested painter, listener and the search dialog
 * reads and writes this instance's layout, selection and search fields directly, so all of them
 * act on the same view state.
 */
public class AFPViewerPage extends Composite {

  /**
   * Inset in pixels on each side of the viewport used by scrollToTreeItemBoundingBox. With a
   * 500x500 viewport the inner test area is 300x300 at offset 100, and a box outside that area
   * gets recentred.
   */
  private final static int VIEWPORT_MARGIN_SCROLLTO = 100;

  /**
   * Pixels the vertical scroll bar moves per arrow step. The page step is set to the thumb size on
   * each scroll.
   */
  private final static int V_STEP = 20;

  private final static int H_STEP = 20;

  static final int MARGIN_SELECTED = 2;

  /**
   * Zoom values are percentages. applyZoom clamps every request into ZOOM_MIN..ZOOM_MAX, so a
   * request for 803 becomes 800.
   */
  public static final int DEFAULT_ZOOM = 100;

  public static final int ZOOM_MIN = 5;

  public static final int ZOOM_MAX = 800;

  /**
   * The size of transparent space between two pages
   */
  private static final int SPACER = 10;

  /**
   * The background color: whole document area(behind and around of the pages)
   */
  protected static final int BACKGROUND_COLOR = SWT.COLOR_DARK_GRAY;

  /**
   * Upper bound on mSearchHistory. updateSearchHistory drops the oldest entry once an eleventh
   * pattern is added.
   */
  private static final int SEARCH_HISTORY_SIZE = 10;

  /**
   * Document area
   */
  protected Rectangle mDoc = new Rectangle(0, 0, 10, 10);

  /**
   * Center of zoom
   */
  protected Point mCursor = new Point(100, 100);

  /**
   * Actual visible part of document
   */
  protected Rectangle mViewport = new Rectangle(0, 0, 500, 500);

  /**
   * SWT from composite canvas
   */
  private Canvas mCanvas;

  /**
   * Vertical Scroll Bar
   */
  private ScrollBar mVBar;

  /**
   * Horizontal Scroll Bar
   */
  private ScrollBar mHBar;

  /**
   * List of all pages loaded into viewer;
   */
  protected List<Page> mPages = Collections.emptyList();

  /**
   * Last page to become center of viewport
   */
  protected Page mCurrentPage;

  /**
   * Desired page when scrolling to specific one.
   */
  private int mDesiredPage = -1;

  /**
   * Point for next page positioning
   */
  private Point mNext;

  /**
   * Current zoom level
   */
  protected int mZoom = DEFAULT_ZOOM;
  
  /**
   * Current page rotation (0, 1, 2, 3)
   */
  protected int mRotationSteps = 0;

  /**
   * Last remembered zoom level
   */
  private int mPrevZoom = mZoom;

  /**
   * Local AFP paint context
   */
  private AFPPaintContext mMainContext;

  /**
   * Page renderer instance
   */
  protected PageRenderer mPageRenderer;

  /**
   * The instance which write a data to a buffer
   */
  protected ImageRenderManager mImageRenderManager;

  /**
   * The instance which read content of a buffer and draw its to canvas
   */
  protected CanvasPainter mPaintPagesHandler;

  /**
   * Document error handler
   */
  protected DocumentErrorHandler mErrorHandler = new DocumentErrorHandler.DefaultErrorHandler();

  /**
   * Document info handler
   */
  protected DocumentInfoHandler mInfoHandler = new DocumentInfoHandler.DefaultInfoHandler();

  /**
   * Flag if the MeasureTool is enabled
   */
  private boolean mMeasureToolEnabled;

  /**
   * Flag if selecting Rectangle is being drag
   */
  private boolean mSelectionDrag;

  /**
   * Flag if selection drag does have to be abort
   */
  private boolean mSelectionAbort;
  
  /**
   * Last position of the mouse when selecting an area
   */
  Point mSelectionDragEnd = new Point(0, 0);

  /**
   * Start position of selecting an area
   */
  Point mSelectionDragStart = new Point(0, 0);

  /**
   * Page number where a selection started 
   */
  int mSelectionDragStartedOnPage = -1;

  /**
   * Device bounds of the page where the drag started, captured at mouse down. The drag end is
   * clamped into it, and measured points are made relative to its origin. Reset to null at every
   * left-button release.
   */
  private Rectangle mSelectionDragPageBounds;

  /**
   * Visible index range read back from the painter after each paint. Mouse-move hit testing and
   * non-selected search highlights only look at pages in this range.
   */
  private int mFirstVisblePageNumber = 0;

  private int mLastVisiblePageNumber = 0;

  /**
   * Mouse position relative to the top-left corner of the hovered page, in inches via
   * convertInDeviceToReferenceInch. It is null while the mouse is outside every page, and it is
   * what a measure-tool click records.
   */
  private Point2D.Double mCursorInDevice;

  /**
   * Index of the page under the mouse, or -1. A left press only starts a drag when it is 0 or
   * more.
   */
  private int mSelectedPageNumber = -1;

  /**
   * Created anew each time the measure tool is switched on. It receives rectangles and points in
   * page-relative inches.
   */
  private MeasureTooltip mTooltip;

  /**
   * The original mouse cursor of the current system 
   */
  private final Cursor mOriginalCursor = getDisplay().getSystemCursor(SWT.CURSOR_ARROW);

  /**
   * Optional receiver of hover positions. It may be null, and every call is guarded.
   */
  private CursorTrackHandler mCursorTrackHandler;

  /**
   * Painter that draws the selection made with the mouse on the page.
   */
  private MesureToolSelectionPainter mSelectionPainter;

  /**
   * The bounding boxes of the document's AFP nodes.
   */
  private BoundingBoxes mBoundingBoxes;

  /**
   * Painter the is responsbile for drawing the bounding boxes for the AFP
   * objects selected by the user.
   */
  private BoundingBoxPainter mBoundingBoxPainter;

  /**
   * Created on the first showSearchDialog call and reused afterwards.
   */
  private AFPSearchDialog mSearchDialog;

  /**
   * A new painter is created for each search and set to null when the dialog closes. Result
   * handlers compare it with the painter they were built with, so matches from a replaced search
   * are dropped.
   */
  private SearchPainter mSearchPainter;

  /**
   * Set by reload so that recalculate takes its scaling branch even when the zoom has not changed.
   * That branch clears it again.
   */
  private boolean mForceRecalcualte;

  private AFPObjectNode mDocumentRoot;

  /**
   * Passed to collectBoundingBoxes and cloned by each SearchJob. setPages allows it to be null,
   * unlike the document root.
   */
  private AFPObjectNode mWrapperRoot;

  /**
   * The listener that will be notified when a new AFP object is selected.
   */
  private Listener mAFPNodeSelectionListener;

  /**
   * Most recent pattern first, capped at SEARCH_HISTORY_SIZE. It is stored on the page and created
   * by the dialog constructor if it is missing.
   */
  private List<String> mSearchHistory;

  /**
   * Set when Find is clicked. paintArea scrolls to an off-screen match only while it is true and
   * clears it after drawing or scrolling once, so later repaints do not keep moving the view.
   */
  private boolean mFindPressed = false;

  private SearchJob mSearchJob;

  /**
   * The Eclipse JobGroup is created with a single worker thread, so search jobs placed in this
   * group do not run concurrently.
   */
  private JobGroup mSearchJobGroup = new JobGroup("Search Job Group", 1, 1);

  /**
   * Painter that draws a selection rectangle that is made with the mouse on the
   * current page.
   */
  public class MesureToolSelectionPainter
  {

    /**
     * Dash pattern of 8 pixels drawn and 5 pixels skipped for the measure-tool rectangle.
     */
    private final int[] mDashedLineParams = new int[] { 8, 5 };

    /**
     * Draws only while a drag is in progress: a dashed blue outline in measure mode, otherwise a
     * solid outline with a fill at alpha 20 of 255. The painter does not reset the alpha, so a
     * later fill on the same GC stays faint unless it sets its own alpha.
     */
    public void paint(GC gc, Page page)
    {
      if (mSelectionDrag)
      {
        Rectangle selection = rectangleFromPoints(mSelectionDragStart, mSelectionDragEnd);

        gc.setLineWidth(1);
        gc.setAlpha(255);
        gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));

        if (mMeasureToolEnabled)
        {
          gc.setLineStyle(SWT.LINE_DASH);
          gc.setLineDash(mDashedLineParams);
          gc.drawRectangle(selection);
        }
        else
        {
          gc.setLineStyle(SWT.LINE_SOLID);
          gc.drawRectangle(selection);

          gc.setAlpha(20);
          gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_LIST_SELECTION));
          gc.fillRectangle(selection);
        }
      }
    }
  }

  /**
   * Painter that draws the bounding boxes of currently selected AFP items on
   * the page.
   */
  public class BoundingBoxPainter
  {

    private static final int MARGIN = 2;

    /**
     * Maps each node and page pair to the rectangles it owns, in document reference units. A null
     * page number in a key makes its rectangles match every page in filterByPageNumber.
     */
    private Map<AFPNodeWithPageNumber, Collection<Rectangle2D>> mSelected;

    /**
     * Updates the content of the bounding boxes and reset the selection.
     * 
     * @param boundingBoxes
     */
    public void updateBoundingBoxes(BoundingBoxes boundingBoxes)
    {
      // Writes the page's shared mBoundingBoxes field and empties the current selection, since the
      // rectangles already selected belong to the old boxes.
      mBoundingBoxes = boundingBoxes;

      if (mSelected != null)
      {
        mSelected.clear();
      }
    }

    /**
     * Maps a document-space box onto the canvas. It first turns the box by mRotationSteps inside
     * the page's reference bounds, then scales it by mZoom/100 and offsets it by the page's device
     * origin. For case 1 with page width 800 and box (10,20,100,50) the turned box is
     * (730,10,50,100). At 150% with the page at (40,60) that becomes about (1135,75,75,150) before
     * awtRectToSwtRect converts it.
     */
    public Rectangle getTransformedBoundingBox(Rectangle2D boundingBox, Page selectedPage)
    {
      Rectangle transformed;

      // Uses the Double subclass so the switch below can read x, y, width and height as fields.
      Rectangle2D.Double rect = boundingBox instanceof Rectangle2D.Double
        ? (Rectangle2D.Double) boundingBox
        : new Rectangle2D.Double(
            boundingBox.getX(),
            boundingBox.getY(),
            boundingBox.getWidth(),
            boundingBox.getHeight()
          );

      // Rotate on the whole page in reference setting:
      Rectangle pageRef = selectedPage.getBoundsInReferenceWithRotation();
      Rectangle2D swapped;

      // Cases 1 and 3 swap width and height for the quarter turns. Case 2 mirrors both axes. Any
      // other value leaves the box unturned.
      switch (mRotationSteps)
      {
        case 1:
          swapped = new Rectangle2D.Double(pageRef.width - rect.height - rect.y, rect.x, rect.height, rect.width);
          break;
        case 2:
          swapped = new Rectangle2D.Double(pageRef.width - rect.width - rect.x, pageRef.height - rect.height - rect.y, rect.width,
              rect.height);
          break;
        case 3:
          swapped = new Rectangle2D.Double(rect.y, pageRef.height - rect.width - rect.x, rect.height, rect.width);
          break;
        default:
          swapped = rect;
          break;
      }

      // Transform to actual size on canvas:
      Rectangle pageDevice = selectedPage.getBoundsInDeviceWithRotation();

      // AffineTransform applies the operations added last first, so each point is scaled by the
      // zoom and then moved by the page origin: x' = pageDevice.x + x * zoom / 100.
      AffineTransform affineTransform = new AffineTransform();
      affineTransform.translate(pageDevice.x, pageDevice.y);
      affineTransform.scale(mZoom / 100d, mZoom / 100d);

      transformed = awtRectToSwtRect(transform(affineTransform, swapped));
      return transformed;
    }

    /**
     * Calculates the AFP nodes that are currently selected.<br>
     * An AFP node is marked as selected if its bounding box is at least
     * partially in the selection rectangle.
     */
    public void calculateSelectedNodes()
    {
      // The range check covers the -1 left before any drag has started, and a page index that has
      // become stale after the pages were replaced.
      if (mSelectionDragStartedOnPage >= 0 && mSelectionDragStartedOnPage < mPages.size())
      {
        Page selectedPage = mPages.get(mSelectionDragStartedOnPage);
        Rectangle selection = rectangleFromPoints(mSelectionDragStart, mSelectionDragEnd);

        // A fresh map on each call, so while dragging the selection always reflects only the
        // current rectangle.
        mSelected = new HashMap<>();

        // The always-true predicate gathers every node under the page root. Only nodes that have a
        // document bounding box are tested against the selection.
        findDeepAll(selectedPage.mPageRoot, afpNode -> true).stream()
            .filter(mBoundingBoxes::containsDocumentBoundingBoxForAFPNode)
            .forEach(afpNode -> {
              Rectangle2D rectangle2D = mBoundingBoxes.getDocumentBoundingBox(afpNode);
              Rectangle transformed = getTransformedBoundingBox(rectangle2D, selectedPage);
              AFPNodeWithPageNumber afpNodeOnPage = new AFPNodeWithPageNumber(afpNode, selectedPage.mNumber);

              // Partial overlap is enough: any canvas box that intersects the drag rectangle
              // selects its node.
              if (selection.intersects(transformed))
              {
                mSelected.putIfAbsent(afpNodeOnPage, new ArrayList<>());
                mSelected.get(afpNodeOnPage).add(rectangle2D);
              }
          });
      }
    }

    /**
     * Draws the bounding boxes of the currently selected AFP nodes.
     */
    public void paint(GC gc, Page page)
    {
      // Draws nothing until some selection exists. Outline-selected resource nodes may add entries
      // for several pages, and the page filter keeps only those for the page being painted.
      if (mSelected != null && !mSelected.isEmpty())
      {
        final Rectangle clip = page.getBoundsInDeviceWithRotation();

        // distinct relies on Rectangle2D equality, so a box listed under several keys is drawn
        // once. Each box is grown by MARGIN and then clipped to the page's device bounds, so the
        // highlight never spills outside the page.
        mSelected.entrySet().stream()
            .filter(filterByPageNumber(page))
            .flatMap(entry -> entry.getValue().stream())
            .distinct() // Don't draw one BB twice
            .map(rectangle2D -> getTransformedBoundingBox(rectangle2D, page))
            .map(transformed -> growRectangle(transformed, MARGIN, MARGIN))
            .map(clip::intersection)
            .forEach(padded -> {
          gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));
          gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));

          gc.setLineWidth(2);
          gc.setAlpha(200);

          gc.drawRectangle(padded);
          gc.setAlpha(30);
          gc.fillRectangle(padded);

          // Resets the alpha to opaque so that later drawing with the same GC is not left
          // translucent.
          gc.setAlpha(255);
        });
      }
    }

    /**
     * Keys with a null page number pass on every page. Otherwise the key's number must equal
     * page.mNumber.
     */
    private Predicate<? super Map.Entry<AFPNodeWithPageNumber, Collection<Rectangle2D>>> filterByPageNumber(Page page)
    {
      return entry -> {
        Integer pageNumber = entry.getKey().getPageNumber();

        return pageNumber == null ? true : pageNumber.equals(page.mNumber);
      };
    }

    /**
     * Resets the current AFP node selection as well as inserts the AFP nodes
     * that have been selected in the tree outline panel.
     * 
     * @param treeSelection
     */
    public void selectNodesFromOutline(IStructuredSelection treeSelection)
    {
      // Acts only when the first selected tree item is an SFAdapter. Its PageNumberResolver is
      // then used for the resource entries of every selected item.
      Object firstElement = treeSelection.getFirstElement();
      if (firstElement != null && firstElement instanceof SFAdapter)
      {
        PageNumberResolver resolver = ((SFAdapter) firstElement).getPageNumberResolver();

        // The new map replaces the whole previous selection, including any selection made with the
        // mouse, and the canvas is redrawn.
        Map<AFPNodeWithPageNumber, Collection<Rectangle2D>> newSelected = new HashMap<>();

        Arrays.asList(treeSelection.toArray()).stream()
            .filter(item -> item instanceof SFAdapter)
            .map(item -> (SFAdapter) item)
            .flatMap(this::mapSFAdapterToNodeWithPageNumber)
            .forEach(pageNode -> {
              AFPNode selectedNode = pageNode.getAFPNode();
              Rectangle2D boundingBox = mBoundingBoxes.getDocumentBoundingBox(selectedNode);

              // Something selected with a document-bb???
              if (boundingBox != null)
              {
                newSelected.put(pageNode, asList(boundingBox));
              }

              // Something selected with resource-bb's???
              mBoundingBoxes.getResourceBoundingBoxes(selectedNode)
                  .forEach(
                      (pagesNode, boundingBoxesOnPage) -> newSelected.put(
                          AFPNodeWithPageNumber.of(selectedNode, pagesNode, resolver),
                          boundingBoxesOnPage
                        )
                    );
          });

        mSelected = newSelected;
        mCanvas.redraw();
      }
    }

    /**
     * When the node's parent has type ID 13871310, the node expands into one entry per page that
     * includes it, and pages whose number cannot be resolved are dropped. Any other node yields
     * one entry with the adapter's own page number.
     */
    private Stream<AFPNodeWithPageNumber> mapSFAdapterToNodeWithPageNumber(SFAdapter sfAdapter)
    {
      AFPNode afpNode = pullUpBRGFirstChild(sfAdapter);

      if (afpNode.getParent().getTypeID() == 13871310)
      {
        return mBoundingBoxes.getPagesWhereIsResourceIncluded(afpNode).stream()
            .map(node -> sfAdapter.getPageNumberResolver().findNodePageNumber(node))
            .filter(Objects::nonNull)
            .map(pageNumber -> new AFPNodeWithPageNumber(afpNode, pageNumber));
      }
      else
      {
        return Stream.of(AFPNodeWithPageNumber.fromSFAadapter(sfAdapter));
      }
    }

    /**
     * When the selected node itself has type ID 13871310 and has children, the node is replaced by
     * its first child. As a result the parent test in mapSFAdapterToNodeWithPageNumber matches for
     * such a selection.
     */
    private AFPNode pullUpBRGFirstChild(SFAdapter sfAdapter)
    {
      AFPNode afpNode = sfAdapter.getAFPNode();

      if (afpNode.getTypeID() == 13871310 && afpNode instanceof AFPObjectNode)
      {
        AFPNode firstChild = ((AFPObjectNode) afpNode).getChildren().iterator().next();

        if (firstChild != null)
        {
          afpNode = firstChild;
        }
      }

      return afpNode;
    }

    /**
     * Read by the mouse-up listener to send the selected keys to mAFPNodeSelectionListener.
     */
    private Map<AFPNodeWithPageNumber, Collection<Rectangle2D>> getSelected()
    {
      return mSelected;
    }
  }

  /**
   * Holds a reference to a AFP node (might be embedded in a page!?) and the
   * number of the page where the AFP node is placed (can be a page inside a
   * resource contained in the document)
   */
  public static class AFPNodeWithPageNumber
  {
    private final AFPNode mAFPNode;

    /**
     * May be null when no page number was resolved. filterByPageNumber treats that as belonging to
     * every page.
     */
    private final Integer mPageNumber;

    public AFPNodeWithPageNumber(AFPNode afpNode, Integer pageNumber)
    {
      mAFPNode = afpNode;
      mPageNumber = pageNumber;
    }

    /**
     * Resolves the page number from a page node, which can be a page inside a resource, and not
     * from the node itself.
     */
    public static AFPNodeWithPageNumber of(AFPNode node, AFPNode page, PageNumberResolver pageNumberResolver)
    {
      return new AFPNodeWithPageNumber(node, pageNumberResolver.findNodePageNumber(page));
    }

    public static AFPNodeWithPageNumber fromSFAadapter(SFAdapter sfAdapter)
    {
      return new AFPNodeWithPageNumber(sfAdapter.getAFPNode(), sfAdapter.findNodesPageNumber());
    }

    public AFPNode getAFPNode()
    {
      return mAFPNode;
    }

    public Integer getPageNumber()
    {
      return mPageNumber;
    }
  }

  /**
   * Holds the selected AFP nodes and the corresponding page number where the
   * selection was done.
   */
  public static class SelectedAFPNodes
  {
    private final Set<AFPNodeWithPageNumber> mSelectedNodes;

    public SelectedAFPNodes(Set<AFPNodeWithPageNumber> afpNodesOnPage)
    {
      mSelectedNodes = afpNodesOnPage;
    }

    public Set<AFPNodeWithPageNumber> getSelectedNodes()
    {
      return mSelectedNodes;
    }

  }

  /**
   * Listener is moving the mouse cursor around. Updates rectangle when
   * selecting rectangle.
   */
  private final MouseMoveListener mMouseMoveListener = new MouseMoveListener() {
    // While a drag is active, updates the end point clamped to the drag's page. In select mode it
    // also recomputes the selected nodes, so the highlights follow the mouse. It then does hover
    // detection independently of the drag.
    public void mouseMove(MouseEvent event)
    {
      if (mSelectionDrag && !mSelectionAbort)
      {
        mSelectionDragEnd.x = event.x;
        mSelectionDragEnd.y = event.y;

        keepInsideRectangle(mSelectionDragPageBounds, mSelectionDragEnd);

        if (!mMeasureToolEnabled)
        {
          mBoundingBoxPainter.calculateSelectedNodes();
        }

        mCanvas.redraw();
      }

      // Leaving the document area, or having no pages, resets the hover state without scanning
      // pages.
      if (!mDoc.contains(event.x, event.y) || mPages.isEmpty())
      {
        handleCursorOutsidePage();
      }
      else
      {
        boolean isInPage = false;

        // Only pages drawn in the last paint are tested, using their rotated device bounds. The
        // first page containing the point wins.
        for (int i = mFirstVisblePageNumber; i <= mLastVisiblePageNumber; i++)
        {
          Page page = mPages.get(i);
          Rectangle selectedPageBounds = page.getBoundsInDeviceWithRotation();

          if (selectedPageBounds.contains(event.x, event.y))
          {
            mSelectedPageNumber = i;
            // Offsets from the page's top-left are converted to inches. At 200%, an offset of 240
            // pixels is first reduced to 120 pixels at 100% and then divided by
            // DocumentLoader.DPI.
            mCursorInDevice = new Point2D.Double(
                convertInDeviceToReferenceInch(event.x - selectedPageBounds.x),
                convertInDeviceToReferenceInch(event.y - selectedPageBounds.y)
              );

            if (mCursorTrackHandler != null)
            {
              mCursorTrackHandler.cursorInPage(mCursorInDevice, mSelectedPageNumber, page.mSummaryPage);
            }

            isInPage = true;
            break;
          }
        }

        // The cross cursor is only set while the mouse is inside a page in measure mode.
        // handleCursorOutsidePage restores the arrow when it leaves.
        if (isInPage)
        {
          if (mMeasureToolEnabled)
          {
            mCanvas.setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_CROSS));
          }
        }
        else
        {
          handleCursorOutsidePage();
        }
      }
    }
  };

  /**
   * Clears the hovered page and the page-relative position, restores the arrow cursor in both
   * modes, and tells the track handler the cursor left.
   */
  public void handleCursorOutsidePage()
  {
    mSelectedPageNumber = -1;
    mCanvas.setCursor(mOriginalCursor);
    mCursorInDevice = null;

    if (mCursorTrackHandler != null)
    {
      mCursorTrackHandler.cursorOutsidePage();
    }
  }

  /**
   * Listener is starting dragging rectangle
   */
  private final Listener mSelectionStartListener = new Listener() {
    // Every press first clears the listener's selection with an empty set, whatever the button or
    // position.
    public void handleEvent(Event event)
    {
      Event emptySelectionEvent = new Event();
      emptySelectionEvent.data = new SelectedAFPNodes(Collections.emptySet());

      if (mAFPNodeSelectionListener != null)
      {
        mAFPNodeSelectionListener.handleEvent(emptySelectionEvent);
      }

      // A drag starts only on a left press over a page while no abort is pending. Any other press
      // sets the abort flag, which the next left-button release clears, so the moves and release
      // after it are ignored.
      if (event.button == 1 && mSelectedPageNumber >= 0 && !mSelectionAbort)
      {
        mSelectionDragStart.x = event.x;
        mSelectionDragStart.y = event.y;

        mSelectionDragEnd.x = event.x;
        mSelectionDragEnd.y = event.y;

        mSelectionDrag = true;
        mSelectionDragStartedOnPage = mSelectedPageNumber;
        // The page bounds are captured once, so clamping and the inch conversion use the layout as
        // it was when the drag began.
        mSelectionDragPageBounds = mPages.get(mSelectionDragStartedOnPage).getBoundsInDeviceWithRotation();
      }
      else
      {
        mSelectionAbort = true;
      }
    }
  };

  /**
   * Listener is finishing dragging rectangle
   */
  private final Listener mSelectionEndListener = new Listener() {
    // Only left releases are handled, and a release always ends the drag state at the bottom. A
    // release at a different point than the press counts as a rectangle. A release at the same
    // point counts as a click.
    public void handleEvent(Event event)
    {
      if (event.button == 1)
      {
        mSelectionDragEnd.x = event.x;
        mSelectionDragEnd.y = event.y;

        if (mSelectionDrag && !mSelectionDragStart.equals(mSelectionDragEnd) && !mSelectionAbort)
        {
          keepInsideRectangle(mSelectionDragPageBounds, mSelectionDragEnd);
          mCanvas.redraw();

          // In measure mode both corners are converted to inches relative to the drag page's
          // origin before the rectangle is added to the tooltip.
          if (mMeasureToolEnabled)
          {
            mTooltip.addRectangle(
                convertInDeviceToReferenceInch(
                    mSelectionDragStart.x - mSelectionDragPageBounds.x,
                    mSelectionDragStart.y - mSelectionDragPageBounds.y
                  ),
                convertInDeviceToReferenceInch(
                    mSelectionDragEnd.x - mSelectionDragPageBounds.x,
                    mSelectionDragEnd.y - mSelectionDragPageBounds.y
                  ),
                mSelectionDragStartedOnPage
              );
          }
        }
        else if (!mSelectionAbort)
        {
          // For a click, measure mode records the hovered position, which is null if the mouse is
          // outside every page. Select mode recomputes the nodes under the zero-size rectangle.
          if (mMeasureToolEnabled)
          {
            mTooltip.addPoint(mCursorInDevice, mSelectedPageNumber);
          }
          else if (mBoundingBoxPainter != null)
          {
            mBoundingBoxPainter.calculateSelectedNodes();
            mCanvas.redraw();
          }
        }

        // After a rectangle or a click, measure mode shows the tooltip at the end point. Select
        // mode sends the selected keys, with Event.index set to the drag page's mNumber.
        if (!mSelectionAbort)
        {
          if (mMeasureToolEnabled)
          {
            mTooltip.show(mSelectionDragEnd);
          }
          else if (mBoundingBoxPainter != null)
          {
            Map<AFPNodeWithPageNumber, Collection<Rectangle2D>> selected = mBoundingBoxPainter.getSelected();

            if (selected != null && !selected.isEmpty())
            {
              Event selectionEvent = new Event();
              selectionEvent.data = new SelectedAFPNodes(selected.keySet());
              
              if (mSelectionDragStartedOnPage >= 0 && mSelectionDragStartedOnPage < mPages.size())
              {
                selectionEvent.index = mPages.get(mSelectionDragStartedOnPage).mNumber;
              }

              if (mAFPNodeSelectionListener != null)
              {
                mAFPNodeSelectionListener.handleEvent(selectionEvent);
              }
              mCanvas.redraw();
            }
          }
        }

        // Resets the drag state so the next press starts fresh. This also clears an abort set by
        // Escape or by a non-left press.
        mSelectionDragPageBounds = null;
        mSelectionDrag = false;
        mSelectionAbort = false;
      }
    }
  };

  /**
   * Listener is aborting dragging rectangle
   */
  private final KeyListener mSelectionAbortKeyListener = keyPressedAdapter(event -> {

    // Abort dragging:
    if (event.keyCode == SWT.ESC)
    {
      // Escape ends the drag. The abort flag stays set until the next
      // left button release, so further moves and that release are ignored. Unpinned measure
      // tooltips are hidden as well.
      if (mSelectionDrag)
      {
        mSelectionAbort = true;
        mSelectionDrag = false;
        // The selection painter draws only while mSelectionDrag is true, so this redraw removes
        // the rectangle from the canvas.
        mCanvas.redraw();
      }

      if (mTooltip != null)
      {
        if (!mTooltip.isPinned())
        {
          mTooltip.hide();
        }
      }
    }
  });

  /**
   * Call after setPages. When the page is ready it builds the renderer, cached render manager,
   * bounding boxes and painters, adds the listeners, sets the measure tool and lays the pages out.
   * Otherwise it detaches the listeners, installs the error painter and disables both scroll bars.
   * Either way the zoom is reported.
   */
  public void init(boolean enableMeasureTool, Listener afpNodeSelectionListener)
  {
    mAFPNodeSelectionListener = afpNodeSelectionListener;

    // Page Display Object initialization
    if (isReady())
    {
      mPageRenderer = new PageRenderer(mMainContext, mErrorHandler);

      // The render manager is given the same mPages list and mViewport rectangle the page keeps
      // using, and it receives the current zoom and rotation.
      mImageRenderManager = new CachedRenderManager(mPages, mPageRenderer, mViewport);
      mImageRenderManager.setZoom(mZoom);
      mImageRenderManager.setRotationSteps(mRotationSteps);
      
      // Bounding boxes are collected once per init, so reload is what refreshes them.
      mBoundingBoxes = mPageRenderer.collectBoundingBoxes(mDocumentRoot, mWrapperRoot, mPages);
      mBoundingBoxPainter = new BoundingBoxPainter();
      mSelectionPainter = new MesureToolSelectionPainter();
      mPaintPagesHandler = new BufferedPainter(BACKGROUND_COLOR, mImageRenderManager, mSelectionPainter, mBoundingBoxPainter);

      mInfoHandler.setViewerReady(true);
      mInfoHandler.setCurrentPage(mCurrentPage.mNumber);
      mInfoHandler.setTotalPages(mPages.size());

      // The MouseDown and MouseUp listeners are added only if they are not already registered. The
      // mouse-move and key listeners are added on every call.
      addCanvasListeners();
      // enableMeasureTool only acts when the requested state differs from the current one.
      enableMeasureTool(enableMeasureTool);
      recalculate();
    }
    else
    {
      removeCanvasListeners();

      // Emptying the pages and context keeps isReady false until setPages is called again.
      mPages = Collections.emptyList();
      mMainContext = null;

      mPaintPagesHandler = new DocumentErrorPainter(BACKGROUND_COLOR);

      mInfoHandler.setViewerReady(false);
      mInfoHandler.setCurrentPage(0);
      mInfoHandler.setTotalPages(0);

      // Scroll bars
      mHBar.setEnabled(false);
      mVBar.setEnabled(false);
    }
    mInfoHandler.setCurrentZoom(mZoom);
  }

  /**
   * Forces the scaling layout, clears the painter buffer, applies the current rotation to every
   * page, then runs init again with the current measure state and listener and repaints.
   */
  public void reload()
  {
    mForceRecalcualte = true;
    mPaintPagesHandler.clear();
    mPages.forEach(page -> page.setRotation(mRotationSteps));
    init(mMeasureToolEnabled, mAFPNodeSelectionListener);
    mCanvas.redraw();
  }

  /**
   * Adds all listeners that are required by the canvas when viewing the AFP
   * file.
   */
  private void addCanvasListeners()
  {
    mCanvas.addMouseMoveListener(mMouseMoveListener);
    mCanvas.addKeyListener(mSelectionAbortKeyListener);

    // getListeners returns the listeners already registered for the event type, so this check
    // avoids adding the same press or release handler twice.
    if (!Arrays.asList(mCanvas.getListeners(SWT.MouseDown)).contains(mSelectionStartListener))
    {
      mCanvas.addListener(SWT.MouseDown, mSelectionStartListener);
    }

    if (!Arrays.asList(mCanvas.getListeners(SWT.MouseUp)).contains(mSelectionEndListener))
    {
      mCanvas.addListener(SWT.MouseUp, mSelectionEndListener);
    }
  }

  /**
   * Removes all canvas listeners
   */
  private void removeCanvasListeners()
  {
    if (mMouseMoveListener != null)
    {
      mCanvas.removeMouseMoveListener(mMouseMoveListener);
    }

    if (mSelectionAbortKeyListener != null)
    {
      mCanvas.removeKeyListener(mSelectionAbortKeyListener);
    }

    if (mSelectionStartListener != null)
    {
      mCanvas.removeListener(SWT.MouseDown, mSelectionStartListener);
    }

    if (mSelectionEndListener != null)
    {
      mCanvas.removeListener(SWT.MouseUp, mSelectionEndListener);
    }
  }

  /**
   * The pages, context and document root must be non-null. A current page left over from earlier
   * is kept. Otherwise the first page becomes current, which is null for an empty list.
   */
  public void setPages(List<Page> pages, AFPPaintContext mainContext, AFPObjectNode documentRoot, AFPObjectNode wrapperRoot)
  {
    Objects.requireNonNull(pages);
    Objects.requireNonNull(mainContext);
    Objects.requireNonNull(documentRoot);
    mPages = pages;
    mMainContext = mainContext;
    mDocumentRoot = documentRoot;
    mWrapperRoot = wrapperRoot;

    if (mCurrentPage == null)
    {
      mCurrentPage = getFirstPage();
    }
  }

  /**
   * Leaves the page not ready. Listeners and painters are left as they are until init runs again.
   */
  public void cleanState()
  {
    mPages = Collections.EMPTY_LIST;
    mMainContext = null;
    mDocumentRoot = null;
    mWrapperRoot = null;
    mCurrentPage = null;
  }

  public void setErrorHandler(DocumentErrorHandler documentErrorHandler)
  {
    mErrorHandler = documentErrorHandler;
  }

  /**
   * Sets a specific handler which is responsible for processing when the mouse
   * cursor is moved on a page.
   * 
   * @param cursorTrackHandler
   *          the handler responsible for processing. Can be null.
   */
  public void setCursorTrackHandler(CursorTrackHandler cursorTrackHandler)
  {
    mCursorTrackHandler = cursorTrackHandler;
  }

  /**
   * Pushes the current page, page count, zoom and ready state immediately, so a newly attached
   * handler starts in sync.
   */
  public void setInfoHandler(DocumentInfoHandler documentInfoPresenter)
  {
    mInfoHandler = documentInfoPresenter;

    // Inform about initial document parameters
    mInfoHandler.setCurrentPage(mCurrentPage == null ? 0 : mCurrentPage.mNumber);
    mInfoHandler.setTotalPages(mPages.size());
    mInfoHandler.setCurrentZoom(mZoom);
    mInfoHandler.setViewerReady(isReady());
  }

  /**
   * Reports whether measure mode is on, which is also the mode in which the drag rectangle is
   * drawn dashed.
   */
  public boolean isSelectionEnabled()
  {
    return mMeasureToolEnabled;
  }

  /**
   * Turning the tool on requires a ready page and creates a new tooltip. Turning it off hides the
   * tooltip and restores the arrow cursor unless the canvas is already disposed.
   */
  public void enableMeasureTool(boolean enabled)
  {
    if (enabled && isReady() && !mMeasureToolEnabled)
    {
      mTooltip = new MeasureTooltip(mCanvas, UnitValue.Unit.values());
      mMeasureToolEnabled = true;
      mCanvas.setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_CROSS));
    }
    else if (!enabled && mMeasureToolEnabled)
    {
      mMeasureToolEnabled = false;

      if (mTooltip != null)
      {
        mTooltip.hide();
      }

      if (!mCanvas.isDisposed())
      {
        mCanvas.setCursor(mOriginalCursor);
      }

    }
  }

  /**
   * For example, 300 pixels at 150% give 200 pixels at 100%, which are then divided by
   * DocumentLoader.DPI.
   */
  public double convertInDeviceToReferenceInch(int size)
  {
    /*
     * The input size is in pixels: dividing by the zoom normalizes the value
     * to 100%, dividing by the DPI then gives the size in inches.
     */
    return size / (mZoom / 100.0) / DocumentLoader.DPI;

  }

  public Point2D.Double convertInDeviceToReferenceInch(int x, int y)
  {
    return new Point2D.Double(convertInDeviceToReferenceInch(x), convertInDeviceToReferenceInch(y));
  }

  /**
   * Builds a single-cell layout with no margins, so the canvas fills the composite, and wires the
   * paint, resize, scroll, wheel and key handlers.
   */
  public AFPViewerPage(Composite parent, int style)
  {
    super(parent, style);
    GridLayout pageLayout = new GridLayout();
    pageLayout.numColumns = 1;
    pageLayout.marginWidth = 0;
    pageLayout.marginHeight = 0;
    pageLayout.horizontalSpacing = 0;
    pageLayout.verticalSpacing = 0;
    setLayout(pageLayout);

    /* Canvas initialization */
    mCanvas = new Canvas(this, SWT.NO_REDRAW_RESIZE | SWT.NO_BACKGROUND | SWT.V_SCROLL | SWT.H_SCROLL);
    mCanvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    /* Canvas listeners */
    mCanvas.addListener(SWT.Paint, event -> {
      // Resetting the desired page here means a scrollToPage request only decides the current page
      // for the recalculations made before this paint.
      mDesiredPage = -1;
      mPaintPagesHandler.drawBefore(event.gc, mViewport);
      mPaintPagesHandler.drawPages(event.gc, mPages, mViewport, mCursor);
      mPaintPagesHandler.drawAfter(event.gc, mVBar, mHBar, mZoom, mViewport, mDoc, mCurrentPage, mRotationSteps);
      // The visible range is read only after the pages have been drawn, because the painter
      // determines it while drawing.
      mFirstVisblePageNumber = mPaintPagesHandler.getFirstVisiblePageNumber();
      mLastVisiblePageNumber = mPaintPagesHandler.getLastVisiblePageNumber();
      if ((mSearchPainter != null) && (mSearchPainter.hasResults()))
      {
        // Search highlights are drawn last, over the pages. true repaints every visible area,
        // since the whole canvas has just been redrawn.
        mSearchPainter.paintResults(event.gc, true);
      }
    });

    mCanvas.addListener(SWT.Resize, event -> {
      // The client area of the composite, minus the scroll bar sizes, becomes the viewport size.
      Rectangle temp = getClientArea();
      temp.width -= mVBar.getSize().x;
      temp.height -= mHBar.getSize().y;
      mViewport.width = temp.width;
      mViewport.height = temp.height;

      if (mNext == null)
      {
        // The anchor is created on the first resize at the viewport's horizontal centre and y 0.
        // recalculate also creates it when it is still null.
        mNext = new Point(getCX(mViewport), 0);
      }

      mCursor = getPointCC(mViewport);

      if (isReady())
      {
        recalculate();
      }
      mCanvas.redraw();
    });

    mVBar = mCanvas.getVerticalBar();
    mVBar.setIncrement(V_STEP);
    // Scrolling only has an effect when the document is taller than the viewport. The canvas
    // content is shifted, then the anchor is set so that the first page's top ends up at
    // -selection. A selection of 300 puts it at y -300.
    mVBar.addListener(SWT.Selection, event -> {
      if (mDoc.height > mViewport.height)
      {
        mVBar.setPageIncrement(mVBar.getThumb());
        int selection = mVBar.getSelection();
        int destY = -selection - mDoc.y;
        mCanvas.scroll(mDoc.x, destY, mDoc.x, 0, mDoc.width, mDoc.height, false);
        mNext.y = -mVBar.getSelection();
        recalculate();
      }
    });

    mHBar = mCanvas.getHorizontalBar();
    mHBar.setIncrement(H_STEP);
    mHBar.setPageIncrement(mViewport.width);
    mHBar.addListener(SWT.Selection, event -> {
      if (mDoc.width > mViewport.width)
      {
        mHBar.setPageIncrement(mHBar.getThumb());
        // The shift is the new horizontal anchor minus the old one. mNext.x holds the document's
        // horizontal centre, so with width 1000 and selection 200 the anchor becomes 300 and the
        // document's left edge lands at -200.
        int xPlus = -mHBar.getSelection() + mDoc.width / 2 - mNext.x;
        mCanvas.scroll(xPlus, mDoc.y, 0, mDoc.y, mDoc.width, mDoc.height, false);
        mNext.x = -mHBar.getSelection() + mDoc.width / 2;
        recalculate();
      }
    });

    mCanvas.addListener(SWT.MouseWheel, event -> {
      if ((event.stateMask & SWT.CTRL) == SWT.CTRL)
      {
        // Zooming with Ctrl+wheel uses the mouse position as the zoom centre, so the content under
        // the pointer stays in place. A zero wheel count falls to zoomOut.
        mCursor = mCanvas.toControl(getDisplay().getCursorLocation());

        if (event.count > 0)
        {
          zoomIn();
        }
        else
        {
          zoomOut();
        }
      }
    });

    // Shortcuts are handled on key release. Page Up/Down, Home and End navigate, keypad plus and
    // minus zoom, and Ctrl with keypad 0 resets to 100%.
    mCanvas.addListener(SWT.KeyUp, event -> {
      if (event.keyCode == SWT.PAGE_UP)
      {
        prevPage();
      }
      if (event.keyCode == SWT.PAGE_DOWN)
      {
        nextPage();
      }
      if (event.keyCode == SWT.HOME)
      {
        firstPage();
      }
      if (event.keyCode == SWT.END)
      {
        lastPage();
      }
      if (event.keyCode == SWT.KEYPAD_ADD)
      {
        zoomIn();
      }
      if (event.keyCode == SWT.KEYPAD_SUBTRACT)
      {
        zoomOut();
      }
      if (event.keyCode == SWT.KEYPAD_0 && (event.stateMask & SWT.CTRL) != 0)
      {
        setZoom(DEFAULT_ZOOM);
      }
    });

  }

  /**
   * The change test compares against mPrevZoom, the zoom of the last layout, so a clamped value
   * equal to it does nothing. Otherwise the cached images, which were drawn at the old scale, are
   * dropped and the pages are laid out again.
   */
  public void applyZoom(int zoom)
  {
    /* Set new zoom */
    mZoom = keepBetween(zoom, ZOOM_MIN, ZOOM_MAX);

    /* Skip if not changed */
    if (mZoom != mPrevZoom)
    {
      mInfoHandler.setCurrentZoom(mZoom);
      mPaintPagesHandler.clear();
      mImageRenderManager.clear();
      mImageRenderManager.setZoom(mZoom);
      recalculate();
      mCanvas.redraw();
    }
  }

  /**
   * Runs the layout at most twice. The first pass places the pages. If adjustDocumentPosition then
   * moves the anchor, one more pass applies that move, and the adjusted flag stops any further
   * pass. Requires mCurrentPage to be non-null and the loops require each page's mNumber to equal
   * its index in mPages.
   */
  public void recalculate()
  {
    boolean adjusted = false;
    boolean runAgain = false;
    int prevCurrentPage = mCurrentPage != null ? mCurrentPage.mNumber : 0;

    do
    {
      runAgain = false;
      /* Calculate ratio for old/new side */
      if ((mPrevZoom != mZoom) || (mForceRecalcualte) || (mNext == null))
      {
        mForceRecalcualte = false;
        // Factor between the new and the laid-out zoom. Going from 100 to 120 gives 1.2.
        double scaleChange = (double) mZoom / mPrevZoom;
        Page referencePage = getFirstPage();

        // Clamping the zoom centre into the document area first gives it the best chance of
        // falling on a page.
        keepInsideRectangle(mDoc, mCursor);

        mDoc.width = 0;
        for (Page page : mPages)
        {
          Rectangle pageBounds = page.getBoundsInDeviceWithRotation();

          // The SPACER gap below a page counts as part of that page, so a cursor in the gap uses
          // the page above as the reference.
          if ((mCursor.y >= pageBounds.y) && (mCursor.y <= getY2(pageBounds) + SPACER))
          {
            mCursor.y = keepBetween(mCursor.y, pageBounds.y, getY2(pageBounds));
            referencePage = page;
            // The matching page is scaled around the clamped cursor, so the point under the cursor
            // keeps its canvas position while the page grows or shrinks around it.
            referencePage.scaleAround(scaleChange, mCursor, mZoom);
            if (mDoc.width < page.getBoundsInDeviceWithRotation().width)
            {
              mDoc.width = page.getBoundsInDeviceWithRotation().width;
            }
            markPageIfCurrent(page);
            break;
          }
        }

        Rectangle ref = referencePage.getBoundsInDeviceWithRotation();
        mNext = getPointBC(ref);
        mNext.y += SPACER;

        // Pages after the reference page are moved to the anchor point below the previous page,
        // then scaled around that same point so their tops stay attached. Each one is spaced
        // SPACER below the one before.
        for (int i = referencePage.mNumber + 1; i < mPages.size(); i++)
        {
          Page page = mPages.get(i);
          page.moveTo(mNext);

          page.scaleAround(scaleChange, mNext, mZoom);
          Rectangle pageBounds = page.getBoundsInDeviceWithRotation();

          mNext = getPointBC(pageBounds);
          mNext.y += SPACER;

          if (mDoc.width < pageBounds.width)
          {
            mDoc.width = pageBounds.width;
          }

          markPageIfCurrent(page);
        }

        for (int i = referencePage.mNumber - 1; i >= 0; i--)
        {
          Rectangle prevPageBounds = mPages.get(i + 1).getBoundsInDeviceWithRotation();
          Page page = mPages.get(i);
          // Earlier pages are scaled around their own getPointBC point, then moved so their bottom
          // sits SPACER above the following page's top. With the next top at 1000 and a height of
          // 800, the top goes to 190.
          page.scaleAround(scaleChange, getPointBC(page.getBoundsInDeviceWithRotation()), mZoom);
          page.moveTo(getCX(prevPageBounds), prevPageBounds.y - page.getBoundsInDeviceWithRotation().height - SPACER);
          Rectangle pageBounds = page.getBoundsInDeviceWithRotation();

          if (mDoc.width < pageBounds.width)
          {
            mDoc.width = pageBounds.width;
          }

          markPageIfCurrent(page);
        }

        // The anchor returns to the first page's top, so a later non-scaling layout restacks the
        // pages exactly where they now are.
        mNext = getPointTC(getFirstPage().getBoundsInDeviceWithRotation());
      }
      else
      {
        // Without a scale change, every page is simply restacked from the anchor with SPACER gaps,
        // which is how scrolling moves the document.
        mDoc.width = 0;
        for (Page page : mPages)
        {
          page.moveTo(mNext);
          Rectangle pageBounds = page.getBoundsInDeviceWithRotation();

          mNext = getPointBC(pageBounds);
          mNext.y += SPACER;

          if (mDoc.width < pageBounds.width)
          {
            mDoc.width = pageBounds.width;
          }

          markPageIfCurrent(page);
        }

        mNext = getPointTC(getFirstPage().getBoundsInDeviceWithRotation());
      }

      // The height runs from the first page's top to the last page's bottom, spacers included. x
      // is the first page's centre minus half the widest page.
      mDoc.height = getY2(getLastPage().getBoundsInDeviceWithRotation())
          - getFirstPage().getBoundsInDeviceWithRotation().y;
      mDoc.x = getCX(getFirstPage().getBoundsInDeviceWithRotation()) - mDoc.width / 2;
      mDoc.y = mNext.y;

      // The thumb never exceeds the document size, and the selections mirror the document origin:
      // with mDoc.y at -300 the vertical bar is set to 300.
      mVBar.setThumb(Math.min(mViewport.height, mDoc.height));
      mVBar.setMaximum(mDoc.height);
      mVBar.setSelection(-mDoc.y);

      mHBar.setThumb(Math.min(mViewport.width, mDoc.width));
      mHBar.setMaximum(mDoc.width);
      mHBar.setSelection(-mDoc.x);

      // Marks this zoom as laid out, so the second pass and later calls take the non-scaling
      // branch.
      mPrevZoom = mZoom;

      if (!adjusted)
      {
        adjusted = true;
        runAgain = adjustDocumentPosition();
      }

    } while (runAgain == true);

    // The info handler is told only when the current page number actually changed.
    if (mCurrentPage.mNumber != prevCurrentPage)
    {
      mInfoHandler.setCurrentPage(mCurrentPage.mNumber);
    }
  }

  /**
   * A pending scrollToPage target wins. Otherwise a page becomes current when its bounds, grown by
   * SPACER vertically with growRectangle, contain the viewport's centre point.
   */
  private void markPageIfCurrent(Page page)
  {
    if (mDesiredPage != mCurrentPage.mNumber && mDesiredPage >= 0)
    {
      setCurrentPage(mPages.get(mDesiredPage));
    }
    else
    {
      Rectangle temp = growRectangle(page.getBoundsInDeviceWithRotation(), 0, SPACER);

      if ((mCurrentPage.mNumber != page.mNumber) && temp.contains(getPointCC(mViewport)))
      {
        setCurrentPage(page);
      }
    }
  }

  private void setCurrentPage(Page page)
  {
    mCurrentPage = page;
  }

  private Page getFirstPage()
  {
    return mPages.isEmpty() ? null : mPages.get(0);
  }

  private Page getLastPage()
  {
    return mPages.isEmpty() ? null : mPages.get(mPages.size() - 1);
  }

  /**
   * Moves the anchor so the document fits the viewport. A document shorter than the viewport is
   * centred vertically: with a viewport height of 600 and a document height of 400 the top goes to
   * 300 - 200 = 100. A gap above is closed by moving to 0, and a gap below by moving to -height +
   * viewport height, so 2000 and 600 give -1400. The horizontal rules work the same way. Any rule
   * that applies returns true, even if the anchor ends up where it was.
   */
  private boolean adjustDocumentPosition()
  {
    boolean recalculate = false;

    /* Check if document can touch to bottom and top */
    if (mDoc.height < mViewport.height)
    {
      mNext.y = getCY(mViewport) - mDoc.height / 2;
      recalculate = true;
    }
    else if (mNext.y > 0)
    {
      mNext.y = 0;
      recalculate = true;
    }
    else if (getY2(mDoc) < getY2(mViewport))
    {
      mNext.y = -mDoc.height + mViewport.height;
      recalculate = true;
    }

    /* Check if document can touch left and right */
    if (mDoc.width < mViewport.width)
    {
      // mNext.x is the document's horizontal centre, so a narrow document is centred on the
      // viewport.
      mNext.x = getCX(mViewport);
      recalculate = true;
    }
    else if (mDoc.x > 0 && mDoc.width > mViewport.width)
    {
      // Half the width as the centre puts the document's left edge at 0.
      mNext.x = mDoc.width / 2;
      recalculate = true;
    }
    else if (getX2(mDoc) < getX2(mViewport))
    {
      mNext.x = getX2(mViewport) - mDoc.width / 2;
      recalculate = true;
    }

    return recalculate;
  }

  /**
   * scrollToPage ignores indices out of range, so Page Up on the first page and Page Down on the
   * last page do nothing.
   */
  public void prevPage()
  {
    if (isReady())
    {
      scrollToPage(mCurrentPage.mNumber - 1);
    }
  }

  public void nextPage()
  {
    if (isReady())
    {
      scrollToPage(mCurrentPage.mNumber + 1);
    }
  }

  /**
   * Only SFAdapter items that have a document bounding box are handled, and the item's page number
   * is used as an index into mPages. The view is recentred only when the box lies outside the
   * viewport inset by VIEWPORT_MARGIN_SCROLLTO, and the pages are always laid out again and
   * redrawn.
   */
  public void scrollToTreeItemBoundingBox(TreeItem treeItem)
  {
    if(!isReady()) {
      return;
    }
    int pageNumber = treeItem.findNodesPageNumber();
    if (treeItem instanceof SFAdapter)
    {
      AFPNode node = ((SFAdapter) treeItem).getAFPNode();
      Rectangle2D boundingBox = mBoundingBoxes.getDocumentBoundingBox(node);

      if (boundingBox == null)
      {
        /*
         * TODO: scroll to the page where the resource is and highlight it
         */
        return;
      }
      
      Page page = mPages.get(pageNumber);
      
      Rectangle transformed = mBoundingBoxPainter.getTransformedBoundingBox(boundingBox, page);
      Rectangle smallerViewport = new Rectangle(
          mViewport.x + VIEWPORT_MARGIN_SCROLLTO,
          mViewport.y + VIEWPORT_MARGIN_SCROLLTO,
          mViewport.width - VIEWPORT_MARGIN_SCROLLTO*2,
          mViewport.height - VIEWPORT_MARGIN_SCROLLTO*2
      );
      
      if(!smallerViewport.intersects(transformed)) {
        // Delta is the difference between the center of both rectangles:
        mNext.x += mViewport.x + mViewport.width/2 - (transformed.x + transformed.width/2);
        mNext.y += mViewport.y + mViewport.height/2 - (transformed.y + transformed.height/2);
      }
      
      recalculate();
      mCanvas.redraw();
    }
  }
  
  /**
   * Subtracting the target page's current top from the anchor brings that top to y 0 after the
   * layout. A page at 2500 with the anchor at -1000 gives -3500. adjustDocumentPosition may then
   * clamp near the document's end.
   */
  public void scrollToPage(int i)
  {
    if (isReady() && i >= 0 && i < mPages.size())
    {
      Page desired = mPages.get(i);
      /* Mark desired page flag */
      mDesiredPage = i;

      mNext.y -= desired.getBoundsInDeviceWithRotation().y;
      recalculate();
      mCanvas.redraw();
    }
  }

  /**
   * The step grows with the zoom: 10 at 100%, 20 at 400%, and 2 at 5%.
   */
  private int getZoomStep()
  {
    return (int) Math.sqrt(mZoom);
  }

  public void setZoom(int precents)
  {
    applyZoom(precents);
  }

  public void zoomIn()
  {
    if (isReady())
    {
      applyZoom(mZoom + getZoomStep());
    }
  }

  public void zoomOut()
  {
    if (isReady())
    {
      applyZoom(mZoom - getZoomStep());
    }
  }

  /**
   * Converts the ratio of available pixels to page size into a percentage, truncated. A page 1100
   * high in a viewport 550 high gives 50.
   */
  private static int getZoomToFit(double fit, int into)
  {
    return (int) ((into / fit) * 100);
  }

  /**
   * Uses the current page's rotated reference size, so the fit follows the rotation.
   */
  public void zoomFitHeight()
  {
    int scale = getZoomToFit(mCurrentPage.getBoundsInReferenceWithRotation().height, mViewport.height);
    applyZoom(scale);
  }

  public void zoomFitWidth()
  {
    int scale = getZoomToFit(mCurrentPage.getBoundsInReferenceWithRotation().width, mViewport.width);
    applyZoom(scale);
  }

  /**
   * The smaller of the width and height fits makes the whole page visible. The pending or current
   * page is then scrolled to the top of the viewport.
   */
  public void zoomFitPage()
  {
    double pageHeight = mCurrentPage.getBoundsInReferenceWithRotation().height;
    double pageWidth = mCurrentPage.getBoundsInReferenceWithRotation().width;

    int fitZoom = Math.min(getZoomToFit(pageWidth, mViewport.width), getZoomToFit(pageHeight, mViewport.height));

    applyZoom(fitZoom);

    if (mDesiredPage >= 0)
    {
      scrollToPage(mDesiredPage);
    }
    else
    {
      scrollToPage(mCurrentPage.mNumber);
    }
  }

  /**
   * The current index is saved first, because the relayout may change mCurrentPage. Every page is
   * turned, the cached images drawn at the old rotation are dropped, and the saved page is
   * scrolled back into view.
   */
  private void applyRotation()
  {
    int current = mCurrentPage.mNumber;
    
    for (Page page : mPages)
    {
      page.setRotation(mRotationSteps);
    }
    recalculate();
    mImageRenderManager.setRotationSteps(mRotationSteps);
    mPaintPagesHandler.clear();
    mImageRenderManager.clear();
    mCanvas.redraw();
    
    scrollToPage(current);
  }

  
  /**
   * Clockwise step: 3 wraps to 0. The info handler receives 0, 90, 180 or 270 degrees.
   */
  public void rotateCW()
  {
    mRotationSteps = (mRotationSteps >= 3 ? 0 : mRotationSteps + 1);
    mInfoHandler.setCurrentRotation(mRotationSteps * 90);
    applyRotation();
  }
  
  /**
   * Counter-clockwise step: 0 wraps to 3.
   */
  public void rotateCCW()
  {
    mRotationSteps = (mRotationSteps < 1 ? 3 : mRotationSteps - 1);
    mInfoHandler.setCurrentRotation(mRotationSteps * 90);
    applyRotation();
  }
  
  /**
   * Navigation, zoom buttons and init depend on this. All four parts must be present, including a
   * non-empty page list and a current page.
   */
  public boolean isReady()
  {
    if (mDocumentRoot == null || mMainContext == null || mPages.isEmpty() || mCurrentPage == null)
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  protected Canvas getCanvas()
  {
    return mCanvas;
  }

  public void firstPage()
  {
    scrollToPage(0);
  }

  public void lastPage()
  {
    scrollToPage(mPages.size() - 1);
  }

  /**
   * Releases the cached renders and painter buffers before the widget itself is disposed.
   */
  public void dispose()
  {
    if (mImageRenderManager != null)
    {
      mImageRenderManager.clear();
    }

    if (mPaintPagesHandler != null)
    {
      mPaintPagesHandler.clear();
    }
    super.dispose();
  }

  /**
   * Empty until init has succeeded at least once.
   */
  public Optional<BoundingBoxPainter> getBoundingBoxPainter()
  {
    return Optional.ofNullable(mBoundingBoxPainter);
  }

  /**
   * Non-modal search dialog. The first Find, or any change of text or options, starts a new
   * background search. Pressing Find again with nothing changed only steps through the existing
   * results.
   */
  private class AFPSearchDialog
      extends Dialog
  {

    private static final int FIND_ID = IDialogConstants.CLIENT_ID + 1;

    /**
     * Index of the highlighted match, set to 0 for a new search and wrapped at both ends by
     * nextResult.
     */
    private int currentIndex = -1;

    /**
     * When true, the next Find starts a new search instead of stepping. The option checkboxes set
     * it.
     */
    private boolean mStartSearch = true;

    private String searchPattern;

    private boolean mIgnoreAccents = true;

    private boolean mIgnoreCase = true;

    // default direction is forward
    private int inc = 1;

    private Button findButton;

    private Combo searchField;

    private Label searchResultLabel;

    private Label mSearchingInfo;

    /**
     * Text the last search ran for. Different text in the combo forces a new search.
     */
    private String mCurrentSearchPattern;

    /**
     * setBlockOnOpen(false) makes open return immediately, so the viewer stays usable while the
     * dialog is open.
     */
    protected AFPSearchDialog(Shell parentShell)
    {
      super(parentShell);
      setShellStyle(SWT.CLOSE | SWT.BORDER | SWT.TITLE | getDefaultOrientation());
      setBlockOnOpen(false);
      if (mSearchHistory == null)
      {
        mSearchHistory = new ArrayList<>();
      }

    }

    public void setCurrentIndex(int index)
    {
      currentIndex = index;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
      Composite comp = (Composite) super.createDialogArea(parent);

      // Create the Search Text Label
      Label searchLabel = new Label(comp, SWT.NONE);
      searchLabel.setText(Messages.getString("AFPViewerPage.SearchTextLabel"));

      searchField = new Combo(comp, SWT.BORDER);
      searchField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      // The combo starts with the saved history, most recent first.
      String[] array = mSearchHistory.toArray(new String[0]);
      searchField.setItems(array);
      searchField.addModifyListener(new ModifyListener()
      {
        @Override
        public void modifyText(ModifyEvent e)
        {
          // The typed text is kept in searchPattern, which is what the search uses. Find is
          // enabled only when the text is not empty.
          searchPattern = searchField.getText();
          findButton.setEnabled(!searchPattern.isEmpty());
        }
      });

      // create options panel
      Composite optionsComp = new Composite(comp, SWT.NONE);
      GridLayout layout = new GridLayout(2, true);
      optionsComp.setLayout(layout);

      // create case sensitive label
      Button sensitiveButton = new Button(optionsComp, SWT.CHECK);
      sensitiveButton.setText(Messages.getString("AFPViewerPage.CaseSensitive"));
      // The checkbox shows case sensitivity, the inverse of mIgnoreCase. Toggling it flips the
      // flag and forces a new search on the next Find.
      sensitiveButton.setSelection(!mIgnoreCase);
      sensitiveButton.addSelectionListener(new SelectionAdapter()
      {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
          mIgnoreCase = !mIgnoreCase;
          mStartSearch = true;
        }
      });

      // create Ignore Accents label
      Button accentsButton = new Button(optionsComp, SWT.CHECK);
      accentsButton.setText(Messages.getString("AFPViewerPage.IgnoreAccents"));
      accentsButton.setSelection(mIgnoreAccents);
      accentsButton.addSelectionListener(new SelectionAdapter()
      {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
          mIgnoreAccents = !mIgnoreAccents;
          mStartSearch = true;
        }
      });

      // create options panel
      Group group = new Group(comp, SWT.NONE);
      group.setText(Messages.getString("AFPViewerPage.SearchDirection"));
      layout = new GridLayout();
      group.setLayout(layout);

      // create forward check button
      Button forwardButton = new Button(group, SWT.RADIO);
      forwardButton.setText(Messages.getString("AFPViewerPage.SearchDirectionForward"));
      forwardButton.setSelection(true);
      forwardButton.addSelectionListener(new SelectionAdapter()
      {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
          inc = 1;
        }
      });

      // create backward check box
      Button backwardButton = new Button(group, SWT.RADIO);
      backwardButton.setText(Messages.getString("AFPViewerPage.SearchDirectionBackward"));
      backwardButton.addSelectionListener(new SelectionAdapter()
      {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
          inc = -1;
        }
      });

      getShell().setText(Messages.getString("AFPViewerPage.SearchDialogTitle"));

      // Two labels: one for search progress and one for the match count or the not-found message.
      mSearchingInfo = new Label(comp, SWT.NONE);
      searchResultLabel = new Label(comp, SWT.NONE);

      return comp;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
      // Find is disabled until some text is typed.
      findButton = createButton(parent, FIND_ID,
          Messages.getString("AFPViewerPage.SearchButtonLabel"), true);
      findButton.setEnabled(false);
      findButton.addSelectionListener(new SelectionAdapter()
      {
        @Override
        public void widgetSelected(SelectionEvent event)
        {
          try
          {
            mFindPressed = true;
            // A new search is needed if the text changed, if no search has run yet, or if the
            // painter was dropped when the dialog closed.
            if (mCurrentSearchPattern != null && !mCurrentSearchPattern.equals(searchField.getText())
                || mCurrentSearchPattern == null
                || mSearchPainter == null)
            {
              mStartSearch = true;
            }

            if (mStartSearch)
            {
              mStartSearch = false;
              mCurrentSearchPattern = searchField.getText();
              // A worker that is still running is stopped before the new search. Any results it
              // still reports are dropped because its painter is no longer current.
              if (mSearchJob != null && mSearchJob.getState() != Job.NONE)
              {
                mSearchJob.getWorker().stop();
              }
              AFPSearchConfig config = new AFPSearchConfig();
              config.mIgnoreAccents = mIgnoreAccents;
              config.mIgnoreCase = mIgnoreCase;

              search(searchPattern, config);
              findButton.forceFocus();
            }
            else
            {
              nextResult();
            }
          }
          catch (Exception e)
          {
            // Any failure while starting a search or stepping through results is logged and is not
            // shown in the dialog.
            AFPViewerPlugin.logError(getClass(), e.getMessage());
          }
        }
      });
      createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false).addSelectionListener(new SelectionAdapter()
      {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
          close();
        }
      });

    }

    /**
     * A disposed label means the dialog shell is gone, so the dialog is closed, which also stops
     * the worker. -1 clears the progress text and returns focus to Find. Any other value shows the
     * page being searched out of the total.
     */
    private void updateSearchingInfo(int pageNumber)
    {
      if (mSearchingInfo.isDisposed()) // Dialog closed
      {
        close();
      }
      else
      {
        if (pageNumber == -1)
        {
          mSearchingInfo.setText("");
          findButton.forceFocus();
        }
        else
        {
          mSearchingInfo.setText("Searching on page " + pageNumber + " of " + mPages.size());
        }
        mSearchingInfo.getParent().layout();
      }
    }

    /**
     * Shows not-found for zero matches. Otherwise it selects currentIndex in the painter and shows
     * its 1-based position, for example 1 of 5 right after a search.
     */
    private void updateResultText()
    {
      if (searchResultLabel.isDisposed()) // Dialog closed
      {
        close();
      }
      else
      {
        if (mSearchPainter != null)
        {
          if (mSearchPainter.mResults != null)
          {
            int resultSize = mSearchPainter.mResults.size();
            if (resultSize == 0)
            {
              searchResultLabel.setText(Messages.getString("AFPViewerPage.SearchTextNotFound"));
              searchResultLabel.getParent().layout();
            }
            else
            {
              mSearchPainter.setSelectedResult(currentIndex);
              searchResultLabel.setText(Messages.format("AFPViewerPage.SearchResultLabel", (currentIndex + 1), resultSize));
              searchResultLabel.getParent().layout();
            }
          }
          else
          {
            searchResultLabel.setText("");
          }
        }
      }
    }

    /**
     * Wraps at both ends: with 5 results, going forward from index 4 gives 0, and going backward
     * from 0 gives 4. The canvas is then redrawn to move the cyan highlight.
     */
    private void nextResult()
    {
      if (mSearchPainter.mResults == null)
      {
        return;
      }

      int resultSize = mSearchPainter.mResults.size();
      if (resultSize == 0)
      {
        searchResultLabel.setText(Messages.getString("AFPViewerPage.SearchTextNotFound"));
        searchResultLabel.getParent().layout();
      }
      else
      {
        currentIndex += inc;

        if (currentIndex == resultSize)
        {
          currentIndex = 0;
        }
        else if (currentIndex < 0)
        {
          currentIndex = resultSize - 1;
        }

        mSearchPainter.setSelectedResult(currentIndex);
        searchResultLabel.setText(Messages.format("AFPViewerPage.SearchResultLabel", (currentIndex + 1), resultSize));
        searchResultLabel.getParent().layout();
      }
      mCanvas.redraw();

    }

    /**
     * Keeps the history unique, with the newest entry first. A pattern already at index 0 leaves
     * the history and combo untouched. A pattern found further down is moved to the front. A new
     * one is inserted, and the eleventh entry is removed.
     */
    private void updateSearchHistory(String pattern)
    {
      int curr = mSearchHistory.indexOf(pattern);
      if (curr > 0)
      {
        mSearchHistory.remove(curr);
      }
      if (curr != 0)
      {
        mSearchHistory.add(0, pattern);
        if (mSearchHistory.size() > SEARCH_HISTORY_SIZE)
        {
          mSearchHistory.remove(SEARCH_HISTORY_SIZE);
        }
        searchField.setItems(mSearchHistory.toArray(new String[mSearchHistory.size()]));
        searchField.select(0);
      }
    }

    /**
     * Closing stops the running worker and drops the painter, so the next repaint shows no search
     * highlights.
     */
    @Override
    public boolean close()
    {
      boolean result = super.close();

      if (mSearchJob != null && mSearchJob.getWorker() != null)
      {
        mSearchJob.getWorker().stop();
      }

      mSearchPainter = null;
      mCanvas.redraw();

      return result;
    }
  }

  /**
   * The dialog is created once and opened again on later calls.
   */
  protected void showSearchDialog()
  {
    if (mSearchDialog == null)
    {
      mSearchDialog = new AFPSearchDialog(this.getShell());
    }

    mSearchDialog.open();
  }

  /**
   * Results keyed 0, 1, 2 and so on in the order they arrive, because each new key is the current
   * size. It therefore behaves like an indexed list, and getResult returns null for an index not
   * yet filled.
   */
  private class AFPSearchResults
  {

    Map<Integer, List<AFPSearchMatchArea>> mSearchResults;

    public AFPSearchResults()
    {
      mSearchResults = new HashMap<>();
    }

    public List<AFPSearchMatchArea> getResult(int index)
    {
      return mSearchResults.get(index);
    }

    public void addSearchResult(List<AFPSearchMatchArea> result)
    {
      mSearchResults.put(size(), result);
    }

    public int size()
    {
      return mSearchResults.size();
    }

    public boolean isEmpty()
    {
      return size() <= 0;
    }
  }

  /**
   * Each result is one match, stored as a list of areas because a match can cover several boxes.
   * selectedResult picks the one drawn in cyan; the others are drawn in yellow.
   */
  private class SearchPainter
  {

    private static final int MARGIN = 2;

    private AFPSearchResults mResults;

    private int selectedResult = 0;

    public SearchPainter()
    {
      mResults = new AFPSearchResults();
    }

    public void addResult(List<AFPSearchMatchArea> results)
    {
      mResults.addSearchResult(results);
    }

    public boolean hasResults()
    {
      if (mResults != null && !mResults.isEmpty())
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    /**
     * Same rotation and zoom mapping as BoundingBoxPainter.getTransformedBoundingBox, applied to
     * match boxes.
     */
    private Rectangle getTransformedBoundingBox(Rectangle2D boundingBox, Page selectedPage)
    {
      Rectangle transformed;

      Rectangle2D.Double rect = boundingBox instanceof Rectangle2D.Double
        ? (Rectangle2D.Double) boundingBox
        : new Rectangle2D.Double(
            boundingBox.getX(),
            boundingBox.getY(),
            boundingBox.getWidth(),
            boundingBox.getHeight()
          );

      // Rotate on the whole page in reference setting:
      Rectangle pageRef = selectedPage.getBoundsInReferenceWithRotation();
      Rectangle2D.Double swapped = null;

      switch (mRotationSteps)
      {
        case 1:
          swapped = new Rectangle2D.Double(pageRef.width - rect.height - rect.y, rect.x, rect.height, rect.width);
          break;
        case 2:
          swapped = new Rectangle2D.Double(pageRef.width - rect.width - rect.x, pageRef.height - rect.height - rect.y, rect.width,
              rect.height);
          break;
        case 3:
          swapped = new Rectangle2D.Double(rect.y, pageRef.height - rect.width - rect.x, rect.height, rect.width);
          break;
        default:
          swapped = rect;
          break;
      }

      // Transform to actual size on canvas:
      Rectangle pageDevice = selectedPage.getBoundsInDeviceWithRotation();

      AffineTransform affineTransform = new AffineTransform();
      affineTransform.translate(pageDevice.x, pageDevice.y);
      affineTransform.scale(mZoom / 100d, mZoom / 100d);

      transformed = awtRectToSwtRect(transform(affineTransform, swapped));
      return transformed;
    }

    /**
     * The selected match is drawn first. If paintArea scrolls instead of drawing, painting stops,
     * because the relayout and redraw will repaint everything. Other matches are drawn only on
     * pages visible at the last paint. With isNeedPaintAll false, areas already drawn are skipped,
     * which is how the progress updates add highlights incrementally.
     */
    public void paintResults(GC gc, boolean isNeedPaintAll)
    {
      if (hasResults())
      {
        // paint current match area at first
        for (Iterator iterator = mResults.getResult(selectedResult).iterator(); iterator.hasNext();)
        {
          AFPSearchMatchArea area = (AFPSearchMatchArea) iterator.next();
          if (!area.isPainted || isNeedPaintAll)
          {
            if (!paintArea(area, gc, true))
            {
              return;
            }
          }
        }

        for (int i = 0; i < mResults.size(); i++)
        {
          if (i != selectedResult)
          {
            List<AFPSearchMatchArea> result = mResults.getResult(i);

            if (result != null)
            {
              for (AFPSearchMatchArea area : result)
              {
                // Match page numbers start at 1, while the visible range holds mPages indices
                // starting at 0.
                int pageIndex = area.mPageNumber - 1;

                if (pageIndex >= mFirstVisblePageNumber && pageIndex <= mLastVisiblePageNumber)
                {
                  if (!area.isPainted || isNeedPaintAll)
                  {
                    paintArea(area, gc, false);
                  }
                }
              }
            }
          }
        }
      }
    }

    public void setSelectedResult(int index)
    {
      selectedResult = index;
    }

    /**
     * Draws the area when it fits wholly inside the viewport, or when it is larger than the
     * viewport and its centre is visible. Otherwise, right after Find, it scrolls to centre the
     * match and returns false. In the remaining case it returns true without drawing.
     */
    private boolean paintArea(AFPSearchMatchArea area, GC gc, boolean selected)
    {
      area.isPainted = true;
      Page desiredPage = mPages.get(area.mPageNumber - 1); // AFPText numbers starts with 1

      Rectangle matchBounds = getTransformedBoundingBox(area.mBoundingBox, desiredPage);
      Point matchCenter = new Point(matchBounds.x + matchBounds.width / 2, matchBounds.y + matchBounds.height / 2);

      Rectangle viewport = mViewport;

      if (isInsideRectangle(matchBounds, viewport)
          || (!(viewport.width >= matchBounds.width && viewport.height >= matchBounds.height) && viewport.contains(matchCenter)))
      {
        // Clearing the flag once a match is visible stops later repaints from scrolling the view.
        mFindPressed = false;
        Rectangle padded = growRectangle(matchBounds, MARGIN, MARGIN);

        gc.setBackground(Display.getDefault().getSystemColor(selected ? SWT.COLOR_CYAN : SWT.COLOR_YELLOW));
        gc.setForeground(Display.getDefault().getSystemColor(selected ? SWT.COLOR_CYAN : SWT.COLOR_YELLOW));

        gc.setLineWidth(2);
        gc.setAlpha(200);

        gc.drawRectangle(padded);

        gc.setAlpha(30);
        gc.fillRectangle(padded);
        gc.setAlpha(0xff);
      }
      else if (mFindPressed)
      {
        // Scroll the document so that the match gets centered in the viewport

        if (matchBounds.y + matchBounds.height >= viewport.height)
        {
          // Shift needed to bring the match centre to the viewport's centre line. With mDoc.y at
          // -200, a centre at 900 and a viewport height of 600, the shift is 600 and the target is
          // -800. That target is clamped so the document's bottom does not rise above the
          // viewport's bottom.
          int pageTopYdesired = matchCenter.y - viewport.height / 2;

          int docTopPageDesiredPosition = mDoc.y - pageTopYdesired;

          int maxBottomPagePos = -mDoc.height;
          int maxTopPagePos = maxBottomPagePos + viewport.height;

          docTopPageDesiredPosition = docTopPageDesiredPosition < maxTopPagePos ? maxTopPagePos : docTopPageDesiredPosition;

          mNext.y = docTopPageDesiredPosition;
        }
        else if (matchBounds.y <= 0)
        {
          int pageTopYdesired = matchCenter.y - viewport.height / 2;

          int docTopPageDesiredPosition = mDoc.y - pageTopYdesired;
          // Clamped to 0, so scrolling up never pushes the first page below the top edge.
          docTopPageDesiredPosition = docTopPageDesiredPosition > 0 ? 0 : docTopPageDesiredPosition;

          mNext.y = docTopPageDesiredPosition;
        }

        if (matchBounds.x + matchBounds.width >= viewport.width)
        {
          int pageLeftXdesired = matchCenter.x - viewport.width / 2;

          int docLeftPageDesiredPosition = mDoc.x - pageLeftXdesired;
          int maxRightPagePos = -mDoc.width;
          int maxLeftPagePos = maxRightPagePos + viewport.width;

          docLeftPageDesiredPosition = (docLeftPageDesiredPosition < maxLeftPagePos) ? maxLeftPagePos : docLeftPageDesiredPosition;

          // mNext.x is the document's centre, so half the width is added to the left-edge target.
          mNext.x = docLeftPageDesiredPosition + mDoc.width / 2;
        }
        else if (matchBounds.x <= 0)
        {
          int pageLeftXdesired = matchCenter.x - viewport.width / 2;
          int docLeftPageDesiredPosition = mDoc.x - pageLeftXdesired;
          docLeftPageDesiredPosition = docLeftPageDesiredPosition > 0 ? 0 : docLeftPageDesiredPosition;

          mNext.x = docLeftPageDesiredPosition + mDoc.width / 2;
        }

        recalculate();
        mCanvas.redraw();
        mFindPressed = false;

        // Tells paintResults to stop, because the recalculate and redraw above will paint again.
        return false;
      }

      return true;
    }
  }

  /**
   * Creates the painter before the job, because the job constructor captures it for its handler.
   * The dialog then shows match 0 and page 1, the history is updated, and the job is scheduled in
   * the single-thread group.
   */
  private void search(String searchPattern, AFPSearchConfig config) throws Exception
  {

    mSearchPainter = new SearchPainter();
    mSearchJob = new SearchJob("AFP Search", searchPattern, config);
    mSearchJob.setJobGroup(mSearchJobGroup);
    mSearchDialog.setCurrentIndex(0);
    mSearchDialog.updateSearchingInfo(1);
    mSearchDialog.updateSearchHistory(searchPattern);
    mSearchJob.schedule();
  }

  /**
   * Background job that runs AFPSearchWorker on a copy of the wrapper DOM and reports to an
   * AFPSearchResultHandler. The worker is exposed so that the dialog can stop it.
   */
  private final class SearchJob
      extends Job
  {
    private final AFPObjectNode mWrapperClone;

    private final AFPPaintContext mContext;

    private final String mSearchPattern;

    private final AFPSearchConfig mConfig;

    private AFPSearchWorker mWorker;

    private final SearchPainter mPainter;

    public SearchJob(String name, String pattern, AFPSearchConfig config) throws Exception
    {
      super(name);

      mWrapperClone = mWrapperRoot.clone(); // Do not work with the real DOM
      mSearchPattern = pattern;
      mConfig = config;
      mPainter = mSearchPainter;

      // The paint context comes from the plugin's platform context and not from mMainContext.
      mContext = AFPViewerPlugin.getPlatformContext().getAFPPaintContext();
    }

    /**
     * Runs off the UI thread, so the canvas redraw is posted with asyncExec. Progress work equals
     * the page count, one unit per started page. An IOException is logged and still ends with OK,
     * while a cancelled search returns CANCEL_STATUS.
     */
    @Override
    protected IStatus run(IProgressMonitor monitor)
    {
      try
      {
        AFPSearchResultHandler handler = new AFPSearchResultHandler(monitor, mSearchDialog, mPainter);

        getDisplay().asyncExec(() -> {
          mCanvas.redraw();
        });
        mWorker = new AFPSearchWorker(mSearchPattern, mWrapperClone, mContext, mConfig, handler);

        monitor.beginTask(
            Messages.format("AFPViewerPage.SearchProgressDescription", mSearchPattern),
            mPages.size()
          );

        mWorker.run();
        monitor.done();
      }
      catch (IOException e)
      {
        AFPViewerPlugin.logError(getClass(), e.getLocalizedMessage());
      }
      catch (AFPSearchWorker.SearchCancelledException e)
      {
        return Status.CANCEL_STATUS;
      }
      return Status.OK_STATUS;
    }

    /**
     * Null until run has created the worker. close checks for that.
     */
    public AFPSearchWorker getWorker()
    {
      return mWorker;
    }

  }

  /**
   * Receives worker callbacks on the job thread and hands every UI change to the display thread
   * with asyncExec.
   */
  private class AFPSearchResultHandler
      implements AFPSearchHandler
  {

    private IProgressMonitor mMonitor;

    private AFPSearchDialog mDialog;

    private int numberOfPages;
    private int mLastReportPageNumber;

    private final SearchPainter mPainter;

    public AFPSearchResultHandler(IProgressMonitor monitor, AFPSearchDialog dialog, SearchPainter painter)
    {
      numberOfPages = mPages.size();
      mLastReportPageNumber = 0;

      mMonitor = monitor;
      mDialog = dialog;
      mPainter = painter;
    }

    @Override
    public void pageStarted(int pageNumber)
        throws IOException
    {
      mMonitor.worked(1);
      
      // Throttles updates to roughly one per hundredth of the document. With 500 pages the step is
      // 5, so after page 10 the next update is at page 16. Below 100 pages the step is 0 and every
      // page reports.
      if (mLastReportPageNumber + numberOfPages / 100 < pageNumber)
      {
        mLastReportPageNumber = pageNumber;
        getDisplay().asyncExec(() -> {
          if (mSearchJob != null && mDialog != null)
          {
            // Job.NONE means the job is no longer scheduled or running, so updates posted after it
            // finished are skipped.
            if (mSearchJob.getState() != Job.NONE)
            {
              mDialog.updateResultText();
              mDialog.updateSearchingInfo(mLastReportPageNumber);
              if (mSearchPainter != null)
              {
                // Draws onto the canvas right away with a temporary GC instead of a full redraw,
                // adding only areas not yet drawn, and disposes the GC afterwards.
                GC gc = new GC(mCanvas);
                mSearchPainter.paintResults(gc, false);
                gc.dispose();
              }
            }
          }
        });
      }
    }

    @Override
    public void matchFound(List<AFPSearchMatchArea> areas)
        throws IOException
    {
      getDisplay().asyncExec(() -> {
        // Runs on the UI thread, so adding to the painter does not race with painting. Matches are
        // kept only if this handler's painter is still current; after a new search or a dialog
        // close they are dropped.
        if (mSearchPainter != null && mSearchPainter == mPainter)
        {
          mSearchPainter.addResult(areas);
        }
      });
    }

    @Override
    public void close()
        throws IOException
    {
      // Final update when the worker ends: shows the result count, clears the progress text and
      // repaints all highlights.
      getDisplay().asyncExec(() -> {
        mDialog.updateResultText();
        mDialog.updateSearchingInfo(-1);
        mCanvas.redraw();
      });
    }

  }
  
}
