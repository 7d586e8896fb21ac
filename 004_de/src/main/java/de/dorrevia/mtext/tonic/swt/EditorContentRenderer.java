/*
 * Renders a document view tree onto an SWT canvas with scrollbars, rulers, a caret, selection
 * highlights, misspelling marks and a table-resize guide line, and maps controller events onto
 * that canvas. The constructor builds the canvas and its helpers and attaches scroll, resize,
 * paint, keyboard, focus and mouse listeners. Each render call stores the new DocumentView,
 * recomputes the total page size, and then redraws either the modified screen region or the whole
 * canvas. The paint listener draws through a view-model painter set up with the ViewportTracker
 * transforms. View positions are in mpt and are converted to pixels through the one shared
 * ViewportTracker; absolute positions come from visitor walks over the document, and caret and
 * selection callbacks invalidate only the screen rectangles they affect.
 */
package de.dorrevia.mtext.tonic.swt;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.editor.controller.AbstractContentRenderer;
import de.dorrevia.mtext.tonic.editor.controller.AbstractEditor;
import de.dorrevia.mtext.tonic.editor.controller.CaretListener;
import de.dorrevia.mtext.tonic.editor.controller.CaretPosition;
import de.dorrevia.mtext.tonic.editor.controller.ContentRenderer;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.editor.controller.ElementSelectionViewInfo;
import de.dorrevia.mtext.tonic.editor.controller.HyperlinkActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.MouseEventHandler;
import de.dorrevia.mtext.tonic.editor.controller.PartInstanceProvider;
import de.dorrevia.mtext.tonic.editor.controller.ResponsiveReformatHandler;
import de.dorrevia.mtext.tonic.editor.controller.SpecialCharacter;
import de.dorrevia.mtext.tonic.editor.controller.TextSelectionHandlerEventListener;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.editor.controller.ZoomListener;
import de.dorrevia.mtext.tonic.editor.controller.event.AbstractControllerEventListener;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.format.helper.ResponsiveContentSizeProvider;
import de.dorrevia.mtext.tonic.format.partial.ModifiedViewInfo;
import de.dorrevia.mtext.tonic.format.partial.ModifiedViews;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.resource.ImagePreviewCache;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.controls.InlineFieldManager;
import de.dorrevia.mtext.tonic.swt.controls.RulerManager;
import de.dorrevia.mtext.tonic.swt.viewpainter.AbstractViewModelPainter;
import de.dorrevia.mtext.tonic.swt.viewpainter.ViewModelPainterGC;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.tool.TableElementResizeParameter;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.view.AbsoluteViewPositionVisitor;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.EditableView;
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
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.ViewCollection;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.ViewVisitor;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.propgroup.MetadataProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Caret;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Editor surface that owns the canvas and all screen-side state: the current document, the caret,
 * the selection list, misspelling marks and the resize guide line.
 */
public class EditorContentRenderer extends AbstractContentRenderer implements ContentRenderer, AbstractEditor, CaretListener,
        ZoomListener, TextSelectionHandlerEventListener {
    /**
     * Canvas that all painting, scrolling, the caret and the listeners attach to; its setFocus
     * takes the focus itself.
     */
    private final Canvas mTarget;
    
    /**
     * Passed to every painter; its isEmpty decides whether a scroll may blit, and finish is called
     * after each paint, even one that throws.
     */
    protected final InlineFieldManager mInlineFieldManager;
    
    /**
     * Document shown now; null until the first render, and paint returns early while it is null.
     */
    private DocumentView mDocument;

    private final AwtFontMetricsManager mFontManager;

    private final PartInstanceProvider mInstanceProvider;

    /**
     * Shared with the rulers, the mouse adapter and the modified-region search; holds zoom, scroll
     * offsets and content size and converts between mpt and screen pixels.
     */
    protected final ViewportTracker mViewportTracker = new ViewportTracker();

    private final MouseAdapter mMouseAdapter;

    /**
     * Created lazily on the first RESIZE_ROW or RESIZE_COLUMN action; until then getGuideline
     * returns null, so the painter gets no guide line.
     */
    private TableCellResizeHandler mResizeHandler;

    /**
     * Receives the final row or column offset when a resize drag ends; when it is null, the drag
     * only redraws.
     */
    private MouseEventHandler.TableElementResizeListener mResizeListener;

    /**
     * Caret as last applied by caretPositionChanged; imageSelected sets it to null, which makes
     * updateCaretUI and the mouse-up caret restore do nothing.
     */
    protected CaretPosition mCaretPosition;

    /**
     * Absolute mpt position of the caret's view, nudged next to inline fields;
     * computeCaretRectangle needs it together with mCaretPosition.
     */
    protected Point mAbsCaretPosition;

    /**
     * Set when a scroll blits existing pixels and cleared when the next paint starts; while it is
     * set, later scroll events repaint the whole client area instead of blitting again.
     */
    private boolean mPendingScrollPaint;

    /**
     * Read from the tracker once in the constructor; the size checker and both position visitors
     * use it, so page offsets agree between sizing and locating.
     */
    private int mInterPageGap;

    /**
     * Ordered selection highlights; the indexes passed to textSelectionViewRemoved and
     * textSelectionRemoved refer to this order. Each paint works on a copy of it.
     */
    private final List<SingleSelection> mSelection;

    /**
     * Sorted with compareSelection, so marks of one paragraph are adjacent, which viewReplaced
     * relies on when it walks a tail set. It is cleared whenever a different document object is
     * rendered.
     */
    private final TreeSet<SingleSelection> mMisspelled = new TreeSet<>(EditorContentRenderer::compareSelection);

    /**
     * Set to null when the canvas is disposed.
     */
    private PaintEventHandler mPainter;

    /**
     * Finds the screen rectangle that changed between renders; its getRepaintArea is reused when
     * special characters arrive.
     */
    private ModifiedRegionsSearch mModifiedRegionsSearch;

    /**
     * Guard against re-entry: a paint event that arrives while a paint is running is dropped.
     */
    private boolean mPainting;

    private final FocusDispatchStrategy mFocusDispatcher;

    private boolean mEndUserEditor;

    private ContentDesignerResponsiveContentSizeProvider mContentSizeProvider;

    /**
     * Optional; when set, each canvas resize asks it whether the new width needs a reformat.
     */
    private ResponsiveReformatHandler mReformatHandler;

    private RulerManager mRulerManager;

    /**
     * Orders marks by the element id of their enclosing paragraph, then by absolute y, x, start
     * position and width. Example: two marks in the same paragraph at y 1000 and y 2000 sort by y,
     * the first one first.
     */
    private static int compareSelection(SingleSelection s1, SingleSelection s2) {
        ParView p1 = ViewFinder.getParentView(s1.getView(), ParView.class);
        ParView p2 = ViewFinder.getParentView(s2.getView(), ParView.class);
        String id1 = p1.getElementId();
        String id2 = p2.getElementId();
        // Element ids are compared as strings, so a paragraph's position in the document does not
        // decide its place in the order.
        int result = id1.compareTo(id2);
        if (result == 0) {
            Point pos1 = s1.getAbsoluteViewPosition();
            Point pos2 = s2.getAbsoluteViewPosition();
            int res = Integer.compare(pos1.getY(), pos2.getY());
            if (res != 0) {
                return res;
            }
            res = Integer.compare(pos1.getX(), pos2.getX());
            if (res != 0) {
                return res;
            }
            res = Integer.compare(s1.getStartPosition(), s2.getStartPosition());
            if (res != 0) {
                return res;
            }
            res = Integer.compare(s1.getWidth(), s2.getWidth());
            if (res != 0) {
                return res;
            }
            // Equal objects return 0 and the TreeSet keeps just one of them; otherwise identity
            // hash codes break the tie, so distinct marks with the same geometry both stay.
            return Objects.equals(s1, s2) ? 0 : System.identityHashCode(s1)
                    - System.identityHashCode(s2);
        }
        return result;
    }

    /**
     * The parent's layout must be a GridLayout, because it is cast. It is switched to two columns
     * so the rulers and the canvas sit side by side, and the canvas fills its cell in both
     * directions.
     */
    public EditorContentRenderer(Composite parent, AwtFontMetricsManager fontManager, Controller controller,
            IResourceProvider resourceProvider, ImagePreviewCache imageCache, FocusDispatchStrategy focusDispatcher) {
        mFocusDispatcher = focusDispatcher;
        ((GridLayout) parent.getLayout()).numColumns = 2;
        mRulerManager = new RulerManager(parent, mViewportTracker);
        mRulerManager.showRulers();
        controller.addCaretListener(mRulerManager);
        // NO_BACKGROUND skips SWT's background clearing before each paint, and NO_REDRAW_RESIZE
        // stops SWT from repainting everything on resize, which the resize handler does itself.
        mTarget = new EditorContentRendererCanvas(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE | SWT.NO_RADIO_GROUP);
        mTarget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        // The SWT caret belongs to the canvas; updateCaretUI moves and resizes it, and hideCaret
        // and showCaret only toggle its visibility.
        mTarget.setCaret(new Caret(mTarget, SWT.NONE));
        mFocusDispatcher.addControl(mTarget);

        mFontManager = fontManager;
        mInstanceProvider = controller;

        mPainter = new PaintEventHandler(resourceProvider, imageCache);
        mTarget.addPaintListener(mPainter);

        mInlineFieldManager = new InlineFieldManager(
                controller.getValueChangeHandler(),
                mTarget,
                fontManager,
                imageCache.getImageContext()
        );

        ScrollBar hBar = mTarget.getHorizontalBar();
        hBar.addListener(SWT.Selection, new HScrollEventHandler(hBar));
        ScrollBar vBar = mTarget.getVerticalBar();
        // The vertical arrow step is 20 pixels; page steps are set to the client height in
        // updateScrollbars.
        vBar.setIncrement(20);
        vBar.addListener(SWT.Selection, new VScrollEventHandler(vBar));

        mTarget.addListener(SWT.Resize, new ResizeEventHandler());

        mTarget.addKeyListener(new KeyboardAdapter(controller.getKeyboardHandler()));
        mTarget.addFocusListener(new FocusAdapter(controller.getFocusHandler()));
        // One adapter serves the click, move, track and wheel events; it is kept in a field so the
        // resize handler can toggle its resize mode and dispose can detach it.
        mMouseAdapter = new MouseAdapter(controller.getMouseHandler(), mViewportTracker);
        mTarget.addMouseListener(mMouseAdapter);
        mTarget.addMouseMoveListener(mMouseAdapter);
        mTarget.addMouseTrackListener(mMouseAdapter);
        mTarget.addMouseWheelListener(mMouseAdapter);
        // A second mouse listener handles forced focus and hiding and showing the caret around
        // left clicks.
        mTarget.addMouseListener(new Mouse());

        // On dispose, inline field controls are released and the paint listener is detached, so no
        // paint runs on a painter set to null.
        mTarget.addDisposeListener(e -> {
            mInlineFieldManager.dispose();
            mTarget.removePaintListener(mPainter);
            mPainter = null;

            mTarget.removeMouseListener(mMouseAdapter);
            mTarget.removeMouseMoveListener(mMouseAdapter);
            mTarget.removeMouseTrackListener(mMouseAdapter);
        });

        // The gap is taken once, so later changes in the tracker do not reach the size and
        // position visitors.
        mInterPageGap = mViewportTracker.getInterPageGapMpt();
        mSelection = new ArrayList<>();

        mModifiedRegionsSearch = new ModifiedRegionsSearch(mViewportTracker);

        mContentSizeProvider = new ContentDesignerResponsiveContentSizeProvider();
    }

    /**
     * Forwards the element supplier and the UI to the rulers.
     */
    public void setUI(Supplier<Element> elementSupplier, AbstractDocumentEditorUI ui) {
        mRulerManager.setUI(elementSupplier, ui);
    }

    protected Control getControl() {
        return mTarget;
    }

    /**
     * Replaces any earlier listener; passing null turns off the resize notifications.
     */
    public void setResizeListener(MouseEventHandler.TableElementResizeListener listener) {
        mResizeListener = listener;
    }

    // canvas that always takes the focus itself
    private static class EditorContentRendererCanvas extends Canvas {
        /**
         * Passes the style bits straight to Canvas.
         */
        private EditorContentRendererCanvas(Composite parent, int style) {
            super(parent, style);
        }

        /**
         * forceFocus gives the focus to this canvas itself; a plain Composite setFocus may pass it
         * to a child control instead.
         */
        @Override
        public boolean setFocus() {
            return forceFocus();
        }
    }

    @Override
    public AbstractEditor render(DocumentView document) {
        if (mDocument != document) {
            mMisspelled.clear();
        }
        DocumentView previous = mDocument;
        mDocument = document;
        // Must run before the comparison: besides returning whether the size changed, it updates
        // the scrollbars and the caret for a new size.
        boolean updated = isUpdatedDocumentSize(document);
        Rectangle modifiedRect = null;
        if (previous != null) {
            String prevId = previous.getProperty(MetadataProperties.IDENTIFIER);
            if (prevId != null && prevId.equals(document.getProperty(MetadataProperties.IDENTIFIER)) && !updated) {
                modifiedRect = checkDocument(previous, document);
            }
        }
        performRedraw(modifiedRect);
        return this;
    }

    @Override
    public AbstractEditor renderPartially(DocumentView document, ModifiedViews modifiedViews) {
        if (mDocument != document) {
            mMisspelled.clear();
        }
        mDocument = document;
        Rectangle modifiedRect = null;
        if (!isUpdatedDocumentSize(document)) {
            modifiedRect = checkDocument(document, modifiedViews.getModifiedViews());
        }
        performRedraw(modifiedRect);
        return this;
    }

    /**
     * A null rectangle means the whole canvas is invalid. update then runs the pending paint at
     * once instead of waiting for the event loop.
     */
    private void performRedraw(Rectangle modifiedRect) {
        if (modifiedRect == null) {
            mTarget.redraw();
        } else {
            performRedrawModified(modifiedRect);
        }
        mTarget.update();
    }

    private void performRedrawModified(Rectangle modifiedRect) {
        // Widens the rectangle by 2 pixels on each side, so (10, 20, 5, 5) becomes (8, 18, 9, 9)
        // and edges drawn slightly outside the views are repainted too.
        mTarget.redraw(modifiedRect.x - 2, modifiedRect.y - 2, modifiedRect.width + 4, modifiedRect.height + 4, false);
    }

    private Rectangle checkDocument(DocumentView previous, DocumentView document) {
        return mModifiedRegionsSearch.findModifiedRegion(mTarget.getClientArea(), previous, document);
    }

    private Rectangle checkDocument(DocumentView document, Iterator<ModifiedViewInfo> modifiedViews) {
        return mModifiedRegionsSearch.findModifiedRegion(mTarget.getClientArea(), document, modifiedViews);
    }

    /**
     * Walks the pages with a fresh checker and hands the measured width and height to the tracker;
     * it returns true only when the tracker accepted a new content size.
     */
    private boolean isUpdatedDocumentSize(DocumentView document) {
        DocumentSizeChecker checker = new DocumentSizeChecker(mInterPageGap);
        document.accept(checker, null);
        return updateContentSize(checker.getWidth(), checker.getHeight());
    }

    /**
     * On a size change the scrollbars are rebuilt before the caret is repositioned, because the
     * caret rectangle depends on the scroll offset.
     */
    private boolean updateContentSize(int width, int height) {
        if (mViewportTracker.updateContentSize(width, height)) {
            updateScrollbars();
            updateCaretUI();
            return true;
        }
        return false;
    }

    /**
     * Resizes both scrollbars to the content and keeps the relative scroll position when a maximum
     * changes. Example: selection 500 of maximum 2000, new maximum 4000 gives selection 1000.
     * Content that fits in the client area scrolls back to 0. scrollHV then clamps the values and
     * moves the canvas.
     */
    private void updateScrollbars() {
        Rectangle client = mTarget.getClientArea();
        ScrollBar hBar = mTarget.getHorizontalBar();
        ScrollBar vBar = mTarget.getVerticalBar();

        int scrollWidth = mViewportTracker.getContentWidthWithGapPx();
        int scrollHeight = mViewportTracker.getContentHeightPx();

        int hSelection = hBar.getSelection();
        int vSelection = vBar.getSelection();

        int hMaximum = hBar.getMaximum();
        int vMaximum = vBar.getMaximum();

        hBar.setMaximum(scrollWidth);
        vBar.setMaximum(scrollHeight);
        // The thumb is the visible part, capped at the content size, so content smaller than the
        // client area fills the whole bar.
        hBar.setThumb(Math.min(scrollWidth, client.width));
        vBar.setThumb(Math.min(scrollHeight, client.height));
        hBar.setPageIncrement(client.width);
        vBar.setPageIncrement(client.height);

        // The maxima are read back after setting, so the comparison uses the values the bars
        // actually hold.
        int newHMaximum = hBar.getMaximum();
        int newVMaximum = vBar.getMaximum();

        int newHSelection;
        if (hMaximum != newHMaximum) {
            newHSelection = (scrollWidth <= client.width) ? 0 :
                    Math.round((float) hSelection / hMaximum * newHMaximum);
            if (newHSelection < 0) {
                newHSelection = 0;
            }
        } else {
            newHSelection = hSelection;
        }

        int newVSelection;
        if (vMaximum != newVMaximum) {
            newVSelection = (scrollHeight <= client.height) ? 0 :
                    Math.round((float) vSelection / vMaximum * newVMaximum);
            if (newVSelection < 0) {
                newVSelection = 0;
            }
        } else {
            newVSelection = vSelection;
        }

        scrollHV(newHSelection, newVSelection);
        mTarget.redraw();
    }

    /**
     * Handles a horizontal scrollbar move: the tracker returns the pixel delta for the new
     * selection, and a delta of 0 leaves the pixels as they are.
     */
    private class HScrollEventHandler implements Listener {
        private final ScrollBar mHBar;

        private HScrollEventHandler(ScrollBar hBar) {
            mHBar = hBar;
        }

        @Override
        public void handleEvent(Event e) {
            int hSelection = mHBar.getSelection();
            int destX = mViewportTracker.scrollToX(hSelection);
            if (destX != 0) {
                Rectangle client = mTarget.getClientArea();
                // Blits only when no earlier blit is waiting for its paint and no inline field
                // controls exist; otherwise the whole client area is repainted.
                if (!mPendingScrollPaint && mInlineFieldManager.isEmpty()) {
                    mPendingScrollPaint = true;
                    mTarget.scroll(destX, 0, 0, 0, client.width, client.height, false);
                } else {
                    mTarget.redraw(0, 0, client.width, client.height, false);
                }
            }
            // The caret is moved after every scroll event, and only the horizontal ruler is
            // redrawn.
            updateCaretUI();
            mRulerManager.redraw(true, false);
        }
    }

    /**
     * Same as the horizontal handler, for the y axis and the vertical ruler.
     */
    private class VScrollEventHandler implements Listener {
        private final ScrollBar mVBar;

        private VScrollEventHandler(ScrollBar vBar) {
            mVBar = vBar;
        }

        @Override
        public void handleEvent(Event e) {
            int vSelection = mVBar.getSelection();
            int destY = mViewportTracker.scrollToY(vSelection);
            if (destY != 0) {
                Rectangle client = mTarget.getClientArea();
                if (!mPendingScrollPaint && mInlineFieldManager.isEmpty()) {
                    mPendingScrollPaint = true;
                    mTarget.scroll(0, destY, 0, 0, client.width, client.height, false);
                } else {
                    mTarget.redraw(0, 0, client.width, client.height, false);
                }
            }
            updateCaretUI();
            mRulerManager.redraw(false, true);
        }
    }

    /**
     * The client width is converted to mpt to ask the reformat handler whether the layout must
     * change. The page position is updated before the scrollbars, because the scrollbars use the
     * canvas width stored in the tracker.
     */
    private class ResizeEventHandler implements Listener {
        @Override
        public void handleEvent(Event e) {
            if (mReformatHandler != null) {
                int width = (int) mContentSizeProvider.providePxToMptConversion(mTarget.getClientArea().width);
                if (mReformatHandler.needReformat(width)) {
                    mReformatHandler.handleReformat();
                }
            }
            updatePagePosition();
            updateScrollbars();
            updateCaretUI();
        }
    }

    /**
     * The tracker gets the canvas width minus the vertical scrollbar, so pages are placed inside
     * the visible area.
     */
    private void updatePagePosition() {
        int width = mTarget.getSize().x;
        int vBarWidth = mTarget.getVerticalBar().getSize().x;
        mViewportTracker.setCanvasWidth(width - vBarWidth);
    }

    /**
     * Subclasses can override this to paint with another painter; the default paints with the GC,
     * a light gray colour and the image context's font info.
     */
    protected AbstractViewModelPainter createPainter(Display display, GC gc, int contentWidth, Rectangle clipRectPx,
                                                     IResourceProvider resourceProvider, ImagePreviewCache imageCache,
                                                     PartInstanceProvider instanceProvider, InlineFieldManager inlineFieldManager) {
        return new ViewModelPainterGC(display, gc, clipRectPx, contentWidth, Color.LIGHT_GRAY, resourceProvider, 
                imageCache, instanceProvider, inlineFieldManager, imageCache.getImageContext().getFontInfo(), true);
    }

    private class PaintEventHandler implements PaintListener {
        private final IResourceProvider mResourceProvider;
        private final ImagePreviewCache mImageCache;
        /**
         * Special characters grouped by the content view they belong to; handed to the painter on
         * every paint.
         */
        private Map<ContentView, Set<SpecialCharacter>> mSpecialCharacters = new HashMap<>();
        /**
         * Written by the controller listener; read at the start of each paint.
         */
        private boolean mShowFormatterSymbols;

        PaintEventHandler(IResourceProvider resourceProvider, ImagePreviewCache imageCache) {
            mResourceProvider = resourceProvider;
            mImageCache = imageCache;
        }

        /**
         * Paints only the event's clip rectangle, converted to mpt for the painter and kept in
         * pixels for the GC. Paints are skipped when there is no document or a paint is already
         * running.
         */
        @Override
        public void paintControl(PaintEvent e) {
            if (mDocument == null) {
                return;
            }

            if (mPainting) {
                return;
            }

            mPainting = true;
            try {
                // Clearing this flag here lets the next scroll event blit again.
                mPendingScrollPaint = false;

                // One transform maps from the clip origin; the second one, built from (0, 0), maps
                // from the canvas origin.
                AffineTransform tr = mViewportTracker.getScreenToMptTransform(e.x, e.y);

                int clipX = mViewportTracker.screenToMptX(e.x);
                int clipY = mViewportTracker.screenToMptY(e.y);
                int clipWidth = mViewportTracker.screenToMptDistX(e.width);
                int clipHeight = mViewportTracker.screenToMptDistY(e.height);

                java.awt.Rectangle clipRect = new java.awt.Rectangle(clipX, clipY, clipWidth, clipHeight);

                Rectangle clipRectPx = new Rectangle(e.x, e.y, e.width, e.height);

                // A copy, so selection callbacks that run during painting cannot change the list
                // being drawn.
                ArrayList<SingleSelection> selection = new ArrayList<>(mSelection);
                AbstractViewModelPainter painter = createPainter(e.display, e.gc, mViewportTracker.getContentWidthMpt(),
                        clipRectPx, mResourceProvider, mImageCache, mInstanceProvider, mInlineFieldManager);
                painter.init(tr, mViewportTracker.getScreenToMptTransform(0, 0), clipRect,
                        mFontManager, selection, mMisspelled, mSpecialCharacters, getGuideline(), isDrawPageBorder());
                painter.showFormatterSymbols(mShowFormatterSymbols);
                painter.acceptAndFinish(mDocument);
            } finally {
                mInlineFieldManager.finish();
                mPainting = false;
            }
        }

        /**
         * A null or empty set removes every entry. With replaceAll the map is emptied before the
         * new characters are added; otherwise only entries whose view no longer belongs to the
         * current document are dropped, and the new ones are merged in. Duplicates collapse in
         * each per-view HashSet.
         */
        private void prepareSpecialCharacters(Set<SpecialCharacter> specialCharacters, boolean replaceAll) {
            if (specialCharacters != null && !specialCharacters.isEmpty()) {
                if (replaceAll) {
                    mSpecialCharacters.clear();
                } else {
                    removeOldSpecialCharacters();
                }
                for (SpecialCharacter character : specialCharacters) {
                    ContentView view = character.getViewPosition().getContentView();
                    Set<SpecialCharacter> relatedSet = mSpecialCharacters.get(view);
                    if (relatedSet == null) {
                        relatedSet = new HashSet<>();
                        mSpecialCharacters.put(view, relatedSet);
                    }
                    relatedSet.add(character);
                }
            } else {
                mSpecialCharacters.clear();
            }
        }

        /**
         * Removes through the iterator, so the map can change while it is being walked.
         */
        private void removeOldSpecialCharacters() {
            Iterator<ContentView> iterator = mSpecialCharacters.keySet().iterator();
            while (iterator.hasNext()) {
                ContentView view = iterator.next();
                if (ViewFinder.getParentDocumentView(view) != mDocument) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Measures only pages: the width is that of the widest page, and the height is the sum of page
     * heights plus one gap for every page, the last one included. Example: pages 21000 x 29700 and
     * 29700 x 21000 with gap 500 give width 29700 and height 51700.
     */
    private static class DocumentSizeChecker extends ViewVisitorAdapter implements ViewVisitor {
        private int mHeight;

        private int mWidth;

        private int mInterPageGap;

        public DocumentSizeChecker(int interPageGap) {
            mInterPageGap = interPageGap;
        }

        @Override
        public ViewVisitorResult visitPageStart(PageView element, Map userData) {
            Point size = element.getSize();
            if (size.getX() > mWidth) {
                mWidth = size.getX();
            }
            mHeight += size.getY() + mInterPageGap;
            // Children are skipped because only page sizes matter for the content size.
            return ViewVisitorResult.SKIP_CHILDREN;
        }

        int getHeight() {
            return mHeight;
        }

        int getWidth() {
            return mWidth;
        }
    }

    @Override
    public int getPageScrollPosition(boolean moveUp) {
        ScrollBar vBar = mTarget.getVerticalBar();
        int scrollPosition = vBar.getSelection();
        Rectangle client = mTarget.getClientArea();
        int pageHeight = client.height;
        scrollPosition = moveUp ? scrollPosition - pageHeight : scrollPosition + pageHeight;
        return scrollV(scrollPosition);
    }

    /**
     * Passes -1 for the horizontal axis, so only the vertical bar moves.
     */
    private int scrollV(int scrollPosition) {
        return scrollHV(-1, scrollPosition).getY();
    }

    /**
     * A negative value leaves that axis alone and yields -1 in the returned point. Each given axis
     * is clamped, applied to the tracker and its bar, and reported in mpt; a single scroll call
     * then moves both axes.
     */
    private Point scrollHV(Integer hScrollPosition, Integer vScrollPosition) {
        int x = -1;
        int y = -1;
        int destX = 0;
        int destY = 0;
        Rectangle client = mTarget.getClientArea();
        if (hScrollPosition >= 0) {
            ScrollBar hBar = mTarget.getHorizontalBar();
            hScrollPosition = adjustScroll(hScrollPosition, client.width,
                    mViewportTracker.getContentWidthPx());
            destX = mViewportTracker.scrollToX(hScrollPosition);
            hBar.setSelection(hScrollPosition);
            x = mViewportTracker.screenToMptDistX(hScrollPosition);
        }
        if (vScrollPosition >= 0) {
            ScrollBar vBar = mTarget.getVerticalBar();
            vScrollPosition = adjustScroll(vScrollPosition, client.height,
                    mViewportTracker.getContentHeightPx());
            destY = mViewportTracker.scrollToY(vScrollPosition);
            vBar.setSelection(vScrollPosition);
            y = mViewportTracker.screenToMptDistY(vScrollPosition);
        }
        mTarget.scroll(destX, destY, 0, 0, client.width, client.height, false);
        return Point.valueOf(x, y);
    }

    @Override
    public int getInterPageGap() {
        return mInterPageGap;
    }

    @Override
    public int getFirstPageGap() {
        // No extra gap before the first page.
        return 0;
    }

    @Override
    public int getWidth() {
        // Content width in mpt, as stored in the tracker.
        return mViewportTracker.getContentWidthMpt();
    }

    @Override
    public boolean isEndUserEditor() {
        return mEndUserEditor;
    }

    public void setEndUserEditor(boolean endUserEditor) {
        mEndUserEditor = endUserEditor;
    }

    /**
     * Walks the whole document from its root until the view is reached; the result stays null when
     * the view is not in the current document.
     */
    private Point getAbsolutePosition(ParentedView view, boolean applyRotation) {
        ViewPositionSearch search = new ViewPositionSearch(applyRotation, view, mInterPageGap);
        mDocument.accept(search, null);
        return search.getResult();
    }

    /**
     * Stops at the first start callback whose element is the wanted view and records the running
     * offset. Each override calls super first, so the offset already includes the element itself.
     * Only the view kinds overridden here can be found.
     */
    private static class ViewPositionSearch extends AbsoluteViewPositionVisitor {
        private final ParentedView mView;

        private Point mResult;

        private int mInterPageGap;
        
        public ViewPositionSearch(boolean applyRotation, ParentedView view, int interPageGap) {
            super(applyRotation);
            mView = view;
            mInterPageGap = interPageGap;
        }

        /**
         * Comparison is by identity, so an equal-looking view from another tree never matches.
         */
        private ViewVisitorResult checkElement(ParentedView element) {
            if (element == mView) {
                mResult = Point.valueOf(getCurrentOffsetX(), getCurrentOffsetY());
                return ViewVisitorResult.ABORT;
            }
            return ViewVisitorResult.CONTINUE;
        }

        @Override
        public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
            super.visitSpanStart(element, userData);
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitLineStart(LineView element, Map userData) {
            super.visitLineStart(element, userData);
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitNumberingStart(NumberingView element, Map userData) {
            super.visitNumberingStart(element, userData);
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData) {
            super.visitSymbolStart(element, userData);
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitCellStart(CellView element, Map userData) {
            super.visitCellStart(element, userData);
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitTableStart(TableView element, Map userData) {
            super.visitTableStart(element, userData);
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitImageStart(ImageView element, Map userData) {
            super.visitImageStart(element, userData);
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitImageBoxStart(ImageBoxView element, Map userData) {
            super.visitImageBoxStart(element, userData);
            return checkElement(element);
        }

        @Override
        public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData) {
            super.visitInlineFieldStart(element, userData);
            return checkElement(element);
        }

        public Point getResult() {
            return mResult;
        }

        /**
         * Supplies the renderer's gap, so page offsets match the ones DocumentSizeChecker added.
         */
        @Override
        public int getInterPageGap() {
            return mInterPageGap;
        }

    }

    @Override
    public void caretPositionChanged(CaretPosition position, boolean autoScroll) {
        if (position.getContentView().maintainsFocus() && !position.isForcedEditorFocus()) {
            mInlineFieldManager.focusInlineField(position.getContentView().getElementId());
            hideCaret();
            if (mSelection.size() == 1 && !mSelection.get(0).isTextSelection()) {
                clearSelection();
            }
            highlightView(false, position.getContentView());
        } else {
            // Flushes pending paints before the caret moves.
            mTarget.update();
            CaretFocusContext context = ContextRegistry.getInstance().get(CaretFocusContext.class);
            // A missing context counts as focus allowed; only a context with the disable flag set
            // keeps the focus where it is.
            if (context == null || !context.isDisableCaretFocusOnChangeCaretPosition()) {
                mFocusDispatcher.setFocus();
            }
            mCaretPosition = position;
            ParentedView view = position.getContentView();
            // Inline object views are located through their original view, because that one is
            // part of the document tree.
            if (view instanceof InlineObjectView) {
                view = ((InlineObjectView) view).getOriginalView();
            }
            mAbsCaretPosition = getAbsoluteCaretPosition(position, view);
            if (mSelection.size() == 1 && !mSelection.get(0).isTextSelection()) {
                clearSelection();
            }
            // Auto-scroll only runs when the caret's view was found; the caret rectangle is
            // computed once and used for both the scroll and the caret.
            if (autoScroll && mAbsCaretPosition != null) {
                Rectangle rectangle = computeCaretRectangle();
                doAutoScroll(rectangle);
                updateCaretUI(rectangle);
            } else {
                updateCaretUI();
            }
        }
    }

    /**
     * Adds the content rotations of the view and its ancestors up to and including the nearest
     * RegionView, modulo 360. Example: 270 on a cell plus 180 on its region gives 90.
     */
    private int getRotationAngle(ParentedView child) {
        int rotationAngle = 0;
        while (child != null) {
            Rotation rotation = ViewPropertiesHandler.getContentRotation(child);
            if (rotation != null) {
                rotationAngle = (rotationAngle + rotation.getAngle()) % 360;
            }
            if (child instanceof RegionView) {
                break;
            }
            child = child.getParent();
        }
        return rotationAngle;
    }

    /**
     * Applies the offset along the rotated text direction and swaps or negates the pixel width and
     * height for 90, 180 and 270 degrees; any other angle is drawn unrotated. Example for 90: view
     * (1000, 5000), offset 200, size 1 x 16 gives anchor (1000, 4800), width 16 and height -1,
     * which becomes height 1 one pixel higher.
     */
    Rectangle getRotatedRectangle(ParentedView view, int absViewX, int absViewY, int viewOffset, int rectWidth,
            int rectHeight) {
        int rotation = getRotationAngle(view);
        int caretX;
        int caretY;
        int width;
        int height;
        switch (rotation) {
            case 90:
                caretX = absViewX;
                caretY = absViewY - viewOffset;
                width = rectHeight;
                height = -rectWidth;
                break;
            case 180:
                caretX = absViewX - viewOffset;
                caretY = absViewY;
                width = -rectWidth;
                height = -rectHeight;
                break;
            case 270:
                caretX = absViewX;
                caretY = absViewY + viewOffset;
                width = -rectHeight;
                height = rectWidth;
                break;
            default:
                caretX = absViewX + viewOffset;
                caretY = absViewY;
                width = rectWidth;
                height = rectHeight;
                break;
        }

        // The x position also gets the tracker's x correction for this view, converted as a
        // distance.
        int x = mViewportTracker.mptToScreenX(caretX) + mViewportTracker.mptToScreenDistX(
                mViewportTracker.getXPositionCorrectionMpt(view));
        int y = mViewportTracker.mptToScreenY(caretY);
        Rectangle result = new Rectangle(x, y, width, height);
        // normalize negative width or height after rotation
        if (result.width < 0) {
            result.x += result.width;
            result.width = -result.width;
        }
        if (result.height < 0) {
            result.y += result.height;
            result.height = -result.height;
        }
        return result;
    }

    /**
     * A caret one pixel wide and as tall as its content view. It needs mCaretPosition and
     * mAbsCaretPosition to be set.
     */
    public Rectangle computeCaretRectangle() {
        return getRotatedRectangle(mCaretPosition.getContentView(), mAbsCaretPosition.getX(),
                mAbsCaretPosition.getY(), mCaretPosition.getOffsetMPT(), 1, getCaretHeight());
    }

    /**
     * Does nothing until a caret position and its absolute position are known.
     */
    private void updateCaretUI() {
        if (mCaretPosition != null && mAbsCaretPosition != null) {
            Rectangle caretRectangle = computeCaretRectangle();
            updateCaretUI(caretRectangle);
        }
    }

    /**
     * Every update makes the caret visible again, including after scrolling and zooming.
     */
    private void updateCaretUI(Rectangle caretRectangle) {
        Caret caret = mTarget.getCaret();
        caret.setLocation(caretRectangle.x, caretRectangle.y);
        caret.setSize(caretRectangle.width, caretRectangle.height);
        showCaret();
    }

    /**
     * Scrolls just enough to bring a screen rectangle into view, with some margin. It does nothing
     * while the client height is 0, and only scrolls when at least one axis would change. Both
     * axes are clamped, applied to the tracker and the bars, then blitted and repainted.
     */
    private void doAutoScroll(Rectangle rectangle) {
        Rectangle client = mTarget.getClientArea();
        if (client.height != 0) {
            ScrollBar vBar = mTarget.getVerticalBar();
            int scrollToY = getScrollPosition(rectangle.y, rectangle.height, client.height,
                    vBar.getSelection());

            ScrollBar hBar = mTarget.getHorizontalBar();
            int scrollToX = getScrollPosition(rectangle.x, rectangle.width, client.width,
                    hBar.getSelection());
            if (scrollToY != vBar.getSelection() || scrollToX != hBar.getSelection()) {
                scrollToY = adjustScroll(scrollToY, client.height, mViewportTracker.getContentHeightPx());
                int destY = mViewportTracker.scrollToY(scrollToY);
                vBar.setSelection(scrollToY);
                scrollToX = adjustScroll(scrollToX, client.width, mViewportTracker.getContentWidthPx());
                int destX = mViewportTracker.scrollToX(scrollToX);
                hBar.setSelection(scrollToX);
                mTarget.scroll(destX, destY, 0, 0, client.width, client.height, false);
                mTarget.redraw(destX, destY, client.width, client.height, false);
            }
        }
    }

    /**
     * Returns a new scroll position that brings the span [position, position+size) into a client
     * of clientSize, adding a fifth of the client size as margin. Example: client 500, scroll
     * 1000, position 480, size 30 gives 1110; position -40, size 16 gives 844. A span already
     * inside keeps the scroll position.
     */
    private int getScrollPosition(int position, int size, int clientSize, int scrollPosition) {
        if (position < 0) {
            int shift = position - size;
            return scrollPosition + shift - (clientSize / 5);
        } else if (position + size >= clientSize) {
            int shift = position + size - clientSize;
            return scrollPosition + shift + (clientSize / 5);
        }
        return scrollPosition;
    }

    /**
     * Clamps to the range 0 to maxSize - clientSize. Example: max 2000, client 500, request 1800
     * gives 1500. When the content is smaller than the client, only the lower bound of 0 applies.
     */
    private int adjustScroll(int scrollTo, int clientSize, int maxSize) {
        if (scrollTo < 0) {
            return 0;
        }
        int page = maxSize - clientSize;
        if (scrollTo > page && page >= 0) {
            scrollTo = page;
        }
        return scrollTo;
    }

    /**
     * Moves the caret one screen pixel, converted to mpt, beside inline fields. Inside an inline
     * field view it moves left at offset 0 and right otherwise; in a content view it moves right
     * at offset 0 when getNeighbourInlineField with false finds a field, and left at the end when
     * it finds one with true.
     */
    private Point getAbsoluteCaretPosition(CaretPosition position, ParentedView view) {
        Point result = getAbsolutePosition(view, true);
        if (view instanceof InlineFieldView) {
            int adjustment = (position.getOffset() == 0) ? -mViewportTracker.screenToMptDistX(1) :
                    mViewportTracker.screenToMptDistX(1);
            return Point.valueOf(result.getX() + adjustment, result.getY());
        } else if (position.getOffset() == 0 && ViewFinder.getNeighbourInlineField(position.getContentView(), false) != null) {
            return Point.valueOf(result.getX() + mViewportTracker.screenToMptDistX(1), result.getY());
        } else if (position.getOffset() == position.getContentView().length(false) && ViewFinder.getNeighbourInlineField(position.getContentView(), true) != null) {
            return Point.valueOf(result.getX() - mViewportTracker.screenToMptDistX(1), result.getY());
        }
        return result;
    }

    /**
     * The height of the caret's content view, in pixels.
     */
    private int getCaretHeight() {
        int size = mCaretPosition.getContentView().getHeight();
        return mViewportTracker.mptToScreenDistY(size);
    }

    @Override
    public void imageSelected(ImageView view, boolean autoScroll) {
        clearSelection();
        mCaretPosition = null;
        highlightImage(view, autoScroll);
    }

    /**
     * The image's parent is cast to BoxView, so an image must sit inside a box.
     */
    private void highlightImage(ImageView view, boolean autoScroll) {
        BoxView box = (BoxView) view.getParent();
        highlightView(autoScroll, box);
    }

    /**
     * Adds a non-text selection sized to the view's box in pixels and repaints it. Auto-scroll
     * targets a 1 x 1 rectangle at the box's top-left corner, so only that corner is brought into
     * view.
     */
    private void highlightView(boolean autoScroll, ParentedView box) {
        Point absolutePosition = getAbsolutePosition(box, false);
        Point size = box.getSize();
        Rectangle rectangle = new Rectangle(
                mViewportTracker.mptToScreenX(absolutePosition.getX()),
                mViewportTracker.mptToScreenY(absolutePosition.getY()),
                mViewportTracker.mptToScreenDistX(size.getX()),
                mViewportTracker.mptToScreenDistY(size.getY()));
        // Marking it as a non-text selection lets caretPositionChanged drop it when the caret
        // moves.
        SingleSelection sel = new SingleSelection(box, absolutePosition,
                mViewportTracker.getXPositionCorrectionMpt(box), 0, rectangle.width, rectangle.height) {
            @Override
            public boolean isTextSelection() {
                return false;
            }
        };
        mSelection.add(sel);
        redrawSelection(sel);
        if (autoScroll) {
            rectangle.width = 1;
            rectangle.height = 1;
            doAutoScroll(rectangle);
        }
    }

    @Override
    public void zoomChanged(double value) {
        mViewportTracker.setZoom(value);
        updatePagePosition();
        updateScrollbars();
        updateCaretUI();
        mRulerManager.redraw(true, true);
    }

    private void hideCaret() {
        mTarget.getCaret().setVisible(false);
    }

    private void showCaret() {
        mTarget.getCaret().setVisible(true);
    }

    @Override
    public void textSelectionViewAdded(ElementSelectionViewInfo selectionInfo) {
        SingleSelection sel = createSingleSelection(selectionInfo);
        if (selectionInfo.getSelectedView() instanceof CellView) {
            mSelection.add(selectionInfo.getSelectionListPosition(), sel);
        } else {
            mSelection.add(sel);
        }
        redrawSelection(sel);
    }

    @Override
    public void textSelectionViewUpdated(ElementSelectionViewInfo selectionInfo) {
        SingleSelection sel = createSingleSelection(selectionInfo);
        for (int i = 0; i < mSelection.size(); i++) {
            SingleSelection s = mSelection.get(i);
            if (s.getView() == sel.getView()) {
                mSelection.set(i, sel);
                redrawSelection(s);
                redrawSelection(sel);
                break;
            }
        }
    }

    @Override
    public void textSelectionViewRemoved(int index) {
        SingleSelection removed = mSelection.remove(index);
        redrawSelection(removed);
    }

    /**
     * Builds a pixel-sized highlight. For content views the height reaches down to the next line's
     * top when both lines are in the same container and the gap is positive but below the view
     * height plus 3000 mpt, so line spacing is covered. A selection ending at the view's right
     * edge is widened up to the next sibling in the line.
     */
    private SingleSelection createSingleSelection(ElementSelectionViewInfo selectionInfo) {
        ParentedView view = selectionInfo.getSelectedView();
        if (view instanceof InlineObjectView) {
            view = ((InlineObjectView) view).getOriginalView();
        }
        Point absolutePosition = getAbsolutePosition(view, false);
        int height = mViewportTracker.mptToScreenDistY(view.getSize().getY());
        int width = mViewportTracker.mptToScreenDistX(selectionInfo.getWidth());
        if (view instanceof ContentView) {
            LineView next = ViewFinder.findNextView(
                    ViewFinder.getParentView(view.getParent(), LineView.class),
                    true, true);
            if (next != null) {
                Point nextAbsolutePosition = getAbsolutePosition(next, false);
                int diff = nextAbsolutePosition.getY() - absolutePosition.getY();
                if (ViewFinder.getParentView(view, ContainerView.class) ==
                        ViewFinder.getParentView(next, ContainerView.class)
                        && diff > 0
                        && diff < view.getSize().getY() + 3000) { // at most 3000 mpt beyond the view height
                    height = mViewportTracker.mptToScreenDistY(nextAbsolutePosition.getY())
                            - mViewportTracker.mptToScreenDistY(absolutePosition.getY());
                }
            }
            // Example: view width 4000, selection start 1000, width 3000 reaches the edge; with
            // the view at x 0 and the next child at x 4500, the width becomes px(4500) - px(0) -
            // px(1000).
            if (selectionInfo.getStartPosition() + selectionInfo.getWidth() == view.getSize().getX() &&
                    !view.isLastChild()) {
                LineView parent = ViewFinder.getParentView(view.getParent(), LineView.class);
                ParentedView lineChild = view;
                int index = parent.getChildIndex(view);
                // When the view is not a direct child of the line, its parent is used as the line
                // child instead, unless that parent is the last child.
                if (index == -1 && !view.getParent().isLastChild()) {
                    lineChild = view.getParent();
                    index = parent.getChildIndex(lineChild);
                }
                if (index != -1) {
                    ParentedView neighbour = parent.getChild(index + 1);
                    width = mViewportTracker.mptToScreenDistX(neighbour.getPosition().getX())
                            - mViewportTracker.mptToScreenDistX(lineChild.getPosition().getX())
                            - mViewportTracker.mptToScreenDistX(selectionInfo.getStartPosition());
                }
            }
        }
        return new SingleSelection(view, absolutePosition, mViewportTracker.getXPositionCorrectionMpt(view),
                mViewportTracker.mptToScreenDistX(selectionInfo.getStartPosition()),
                width, height);
    }

    /**
     * Recomputes the rotated screen rectangle of a highlight and invalidates it. Image boxes get
     * one extra pixel in each direction. Highlights whose view is no longer in the document are
     * skipped.
     */
    private void redrawSelection(SingleSelection sel) {
        Point viewPosition = getAbsolutePosition(sel.getView(), true);
        if (viewPosition != null) {
            int width = sel.getWidth();
            int height = sel.getHeight();
            if (sel.getView() instanceof ImageBoxView) {
                width++;
                height++;
            }
            // The start position is stored in pixels and converted back to mpt, because
            // getRotatedRectangle applies the offset before converting.
            Rectangle selRectangle = getRotatedRectangle(sel.getView(), viewPosition.getX(), viewPosition.getY(),
                    mViewportTracker.screenToMptDistX(sel.getStartPosition()), width, height);
            mTarget.redraw(selRectangle.x, selRectangle.y, selRectangle.width, selRectangle.height, false);
        }
    }

    @Override
    public void textSelectionRemoved(int fromIndex) {
        for (int i = mSelection.size() - 1; i >= fromIndex; i--) {
            SingleSelection removed = mSelection.remove(i);
            redrawSelection(removed);
        }
    }

    @Override
    public void textSelectionViewsRemoved() {
        clearSelection();
    }

    /**
     * Removes one by one from the end so each removed highlight's area is repainted.
     */
    private void clearSelection() {
        for (int i = mSelection.size() - 1; i >= 0; i--) {
            SingleSelection removed = mSelection.remove(i);
            redrawSelection(removed);
        }
        mSelection.clear();
    }

    /**
     * A left press hides the caret; the release shows it again if a caret exists and its view does
     * not keep its own focus.
     */
    private class Mouse implements MouseListener {
        @Override
        public void mouseDoubleClick(MouseEvent e) {
        }

        @Override
        public void mouseDown(MouseEvent e) {
            // The widget is focused with forceFocus, so the canvas takes the focus even with child
            // controls present.
            if (e.widget instanceof Composite) {
                ((Composite) e.widget).forceFocus();
            }
            if (e.button == 1) {
                hideCaret();
            }
        }

        @Override
        public void mouseUp(MouseEvent e) {
            if (mCaretPosition != null) {
                ContentView contentView = mCaretPosition.getContentView();
                if (!contentView.maintainsFocus()) {
                    showCaret();
                }
            }
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {

    }

    /**
     * Returns a new listener for the given controller; the caller has to register it.
     */
    public ControllerEventListener createControllerListener(Controller controller) {
        return new ControllerListener(controller);
    }

    /**
     * Subclasses can return false to paint without page borders.
     */
    protected boolean isDrawPageBorder() {
        return true;
    }

    /**
     * Null until the first resize action and outside an active drag.
     */
    private java.awt.Rectangle getGuideline() {
        return mResizeHandler == null ? null : mResizeHandler.getGuideline();
    }

    public boolean isRulersVisible() {
        return mRulerManager.isVisible();
    }

    public void setRulersVisible(boolean value) {
        if (value) {
            mRulerManager.showRulers();
        } else {
            mRulerManager.hideRulers();
        }
    }

    /**
     * Turns controller events into caret visibility, painter options, cursor changes, resize
     * handling and hyperlink navigation.
     */
    private class ControllerListener extends AbstractControllerEventListener {
        private Controller mController;

        public ControllerListener(Controller controller) {
            mController = controller;
        }

        @Override
        public void editorFocusLost() {
            hideCaret();
        }

        @Override
        public void editorFocusGained() {
            showCaret();
        }

        @Override
        public void showFormatterSymbols(boolean enabled) {
            // The painter reads the flag at the next paint; only switching it off forces an
            // immediate full redraw.
            mPainter.mShowFormatterSymbols = enabled;
            if (!enabled) {
                mTarget.redraw();
            }
        }

        @Override
        public void specialCharactersFound(Set<SpecialCharacter> specialCharacters, boolean replaceAll) {
            mPainter.prepareSpecialCharacters(specialCharacters, replaceAll);
            Rectangle modifiedRect = mModifiedRegionsSearch.getRepaintArea();
            if (replaceAll || modifiedRect == null) {
                mTarget.redraw();
            } else {
                performRedrawModified(modifiedRect);
            }
            mTarget.update();
        }

        @Override
        public void editorAction(ActionCode actionCode, Object data) {
            // Row and column resize actions create the resize handler if needed and arm it. A
            // hyperlink click follows the link, while hovering switches between the hand and
            // I-beam cursors. A null hyperlink payload and any other action code are ignored.
            switch (actionCode) {
                case RESIZE_ROW:
                case RESIZE_COLUMN:
                    if (mResizeHandler == null) {
                        mResizeHandler = new TableCellResizeHandler();
                    }
                    mResizeHandler.resizeAction(actionCode, (TableElementResizeParameter) data);
                    break;
                case HYPERLINK:
                    if (data != null) {
                        HyperlinkActionParameter parameter = (HyperlinkActionParameter) data;
                        if (parameter.isClicked()) {
                            hyperlinkClicked(parameter.getView().getProperty(FormatterStyleProperties.HYPERLINK));
                        } else {
                            int cursorId = parameter.isShow() ? SWT.CURSOR_HAND : SWT.CURSOR_IBEAM;
                            mTarget.setCursor(mTarget.getDisplay().getSystemCursor(cursorId));
                        }
                    }
                    break;
                default:
            }
        }

        @Override
        public void editorMouseOver(EditableView view, int xOffset, int yOffset) {
            handleEditorMouseOver(view, mController, xOffset, yOffset);
        }
    }

    /**
     * A link starting with # scrolls to the element with the rest of the link as its id; any other
     * link opens in the system browser when the Desktop API is available, and failures are logged.
     */
    private void hyperlinkClicked(String url) {
        if (!Utils.isEmpty(url)) {
            if (url.charAt(0) == '#') {
                ParentedView root = ViewFinder.findViewByElementId(mDocument, url.substring(1));
                if (root != null) {
                    if (root instanceof EditableView) {
                        scrollToView((EditableView) root);
                    } else {
                        // A non-editable target must be a BoxView; the first editable view inside
                        // it is the scroll target.
                        scrollToView(ViewFinder.findEditableView((BoxView) root, 0, 0, true, true));
                    }
                }
            } else {
                Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
                if (desktop != null) {
                    try {
                        desktop.browse(new URI(url));
                    } catch (IOException | URISyntaxException e) {
                        StaticLoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Content views get the caret at offset 0 with auto-scroll; for images only the view scrolls
     * to the image box and the caret stays put. Other editable views are ignored.
     */
    private void scrollToView(EditableView view) {
        if (view instanceof ContentView) {
            caretPositionChanged(new CaretPosition((ContentView) view, 0, 0), true);
        } else if (view instanceof ImageView) {
            ImageBoxView box = (ImageBoxView) ((ImageView) view).getParent();
            Point absolutePosition = getAbsolutePosition(box, true);
            Rectangle rectangle = new Rectangle(
                    mViewportTracker.mptToScreenX(absolutePosition.getX()),
                    mViewportTracker.mptToScreenY(absolutePosition.getY()),
                    mViewportTracker.mptToScreenDistX(box.getSize().getX()),
                    mViewportTracker.mptToScreenDistY(box.getSize().getY()));
            doAutoScroll(rectangle);
        }
    }

    /**
     * Drag handler for table resizing: resizeAction arms it, a left press records the start and
     * the first guide line, moves with button 1 redraw the line, and the release ends resize mode
     * and reports the offset. It listens to the canvas only while armed.
     */
    private class TableCellResizeHandler implements MouseListener, MouseMoveListener {
        private int mCurrentCursor = SWT.CURSOR_IBEAM;

        private ActionCode mAction = null;

        private TableElementResizeParameter mParameter;

        private org.eclipse.swt.graphics.Point mDownPosition;

        private java.awt.Rectangle mGuideline = null;

        /**
         * Only column resizing arms the handler; row actions set nothing.
         */
        private void resizeAction(ActionCode code, TableElementResizeParameter param) {
            if (code == ActionCode.RESIZE_COLUMN) {
                mAction = code;
                mParameter = param;
                initHandler(SWT.CURSOR_SIZEE);
            }
            // TODO resize row
        }

        /**
         * The I-beam cursor marks the handler as not yet listening, so re-arming does not register
         * the listeners twice.
         */
        private void initHandler(int cursorStyle) {
            if (mCurrentCursor == SWT.CURSOR_IBEAM) {
                mTarget.addMouseListener(this);
                mTarget.addMouseMoveListener(this);
            }
            mCurrentCursor = cursorStyle;
            mTarget.setCursor(mTarget.getDisplay().getSystemCursor(cursorStyle));
            mMouseAdapter.setResize(true);
        }

        java.awt.Rectangle getGuideline() {
            return mGuideline;
        }

        @Override
        public void mouseMove(MouseEvent event) {
            // The first move without buttons after arming only resets mAction; the next such move
            // leaves resize mode. With mAction null, computeLine and mouseUp use the column
            // branch.
            if (event.stateMask == 0) {
                if (mAction == null) {
                    disableResizeMode();
                }
                mAction = null;
            } else if ((event.stateMask & SWT.BUTTON1) != 0) {
                java.awt.Rectangle line = computeLine(event.x, event.y);
                moveLine(line);
            }
        }

        /**
         * Restores the I-beam cursor, which also tells initHandler that the listeners are gone.
         */
        private void disableResizeMode() {
            mCurrentCursor = SWT.CURSOR_IBEAM;
            mTarget.setCursor(mTarget.getDisplay().getSystemCursor(mCurrentCursor));
            mMouseAdapter.setResize(false);
            mGuideline = null;
            mTarget.removeMouseListener(this);
            mTarget.removeMouseMoveListener(this);
        }

        /**
         * Builds a one-pixel guide line across the table that holds the cell: vertical at the
         * mouse x for columns, horizontal at the mouse y for rows.
         */
        private java.awt.Rectangle computeLine(int eventX, int eventY) {
            java.awt.Rectangle rectangle = new java.awt.Rectangle();
            TableView table = ViewFinder.getParentView(mParameter.getCell(), TableView.class);
            Point position = getAbsolutePosition(table, true);
            Point size = table.getSize();
            if (mAction == ActionCode.RESIZE_ROW) {
                rectangle.x = mViewportTracker.mptToScreenX(position.getX());
                rectangle.y = eventY;
                rectangle.width = mViewportTracker.mptToScreenDistX(size.getX());
                rectangle.height = 1;
            } else {
                rectangle.x = eventX;
                rectangle.y = mViewportTracker.mptToScreenY(position.getY());
                rectangle.width = 1;
                rectangle.height = mViewportTracker.mptToScreenDistY(size.getY());
            }
            return rectangle;
        }

        /**
         * Repaints the band between the old and new line positions. Example for a column: old x
         * 100, new x 130, height 400 repaints (100, y, 30, 400), widened by 2 pixels on each side.
         */
        private void moveLine(java.awt.Rectangle line) {
            int x = Math.min(mGuideline.x, line.x);
            int y = Math.min(mGuideline.y, line.y);
            int width;
            int height;
            if (mAction == ActionCode.RESIZE_ROW) {
                width = line.width;
                height = Math.abs(mGuideline.y - line.y);
            } else {
                width = Math.abs(mGuideline.x - line.x);
                height = line.height;
            }
            mGuideline = line;
            performRedrawModified(new Rectangle(x, y, width, height));
        }

        @Override
        public void mouseDown(MouseEvent event) {
            if (event.button == 1) {
                // The press point is the base for the drag distance reported on release.
                mDownPosition = new org.eclipse.swt.graphics.Point(event.x, event.y);
                mGuideline = computeLine(event.x, event.y);
                performRedrawModified(new Rectangle(mGuideline.x, mGuideline.y, mGuideline.width, mGuideline.height));
            }
        }

        @Override
        public void mouseUp(MouseEvent event) {
            if (event.button != 1) {
                return;
            }
            java.awt.Rectangle line = mGuideline;
            disableResizeMode();
            performRedrawModified(new Rectangle(line.x, line.y, line.width, line.height));
            if (mResizeListener != null) {
                CellView cell = mParameter.getCell();
                if (cell != null) {
                    if (mAction == ActionCode.RESIZE_ROW) {
                        int offset = mViewportTracker.screenToMptDistY(event.y - mDownPosition.y);
                        mResizeListener.tableRowResized(
                                new TableElementResizeParameter(cell, offset, mParameter.isTopLeft()));
                    } else {
                        boolean rtl = cell.getRow().isRtl();
                        int offset = mViewportTracker.screenToMptDistX(event.x - mDownPosition.x);
                        if (rtl) {
                            offset = -offset;
                        }
                        mResizeListener.tableColumnResized(
                                new TableElementResizeParameter(cell, offset, mParameter.isTopLeft()));
                    }
                }
            }
        }

        @Override
        public void mouseDoubleClick(MouseEvent event) {
        }
    }

    /**
     * Subclasses can react to the mouse hovering over an editable view; the default does nothing.
     */
    protected void handleEditorMouseOver(EditableView view, Controller controller, int xOffset, int yOffset) {
    }

    public AwtFontMetricsManager getFontManager() {
        return mFontManager;
    }

    /**
     * Returns a new listener that updates this renderer's misspelling marks.
     */
    public SpellCheckManager.SpellCheckListener createSpellCheckListener() {
        return new SpellCheckListenerImpl();
    }

    /**
     * paragraphCheckFinished stores the repaint area of one paragraph; the next spellCheckFinished
     * then adds its marks to the existing ones and repaints just that area. Without a stored area
     * the marks are replaced and the whole canvas is repainted.
     */
    private class SpellCheckListenerImpl implements SpellCheckManager.SpellCheckListener {
        private Rectangle mModified;

        SpellCheckListenerImpl() {
        }

        @Override
        public void spellCheckFinished(Collection<SpellCheckManager.WordInfo> misspelled) {
            if (mModified == null) {
                mMisspelled.clear();
            }
            mMisspelled.addAll(createMisspelledSingleSelections(misspelled));
            performRedraw(mModified);
            mModified = null;
        }

        @Override
        public void paragraphCheckFinished(ParView par) {
            ArrayList<ModifiedViewInfo> views = new ArrayList<ModifiedViewInfo>();
            views.add(new ModifiedViewInfo(par, new ViewTreePosition(par)));
            // Uses the same modified-region search as renderPartially, with the paragraph as the
            // only modified view.
            mModified = checkDocument(mDocument, views.iterator());
        }

        @Override
        public void correctionsLoaded(String[] corrections) {
        }

        /**
         * Moves the marks of a replaced paragraph over to the matching spans of its replacement
         * and removes those that cannot be matched. Because marks are sorted by paragraph element
         * id first, the loop stops at the first span mark that belongs to another paragraph; marks
         * on non-span views are passed over.
         */
        @Override
        public void viewReplaced(ParentedView original, ParentedView replacement) {
            if (original instanceof ParView) {
                // create fake selection to find the start position
                SingleSelection startKey = new SingleSelection(original, Point.valueOf(Integer.MIN_VALUE, Integer.MIN_VALUE), Integer.MIN_VALUE,
                        Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
                // The key's minimum coordinates sort it before every real mark with the same
                // element id, so the tail set starts at this paragraph's first mark.
                Iterator<SingleSelection> it = mMisspelled.tailSet(startKey, true).iterator();
                while (it.hasNext()) {
                    SingleSelection next = it.next();
                    if (next.getView() instanceof SpanView) {
                        ParView originalPar = ViewFinder.getParentView(next.getView(), ParView.class);
                        if (originalPar == original) {
                            if (!replaceViewInSelection(originalPar, (SpanView) next.getView(), (ParView) replacement, next)) {
                                it.remove();
                            }
                        } else {
                            // no more selections with the original paragraph
                            break;
                        }
                    }
                }
            }

        }

        /**
         * Looks for a span at the same line index and span index in the replacement paragraph and
         * accepts it only when its text equals the old span's text; then the mark points to the
         * new span.
         */
        private boolean replaceViewInSelection(ParView originalPar, SpanView originalSpan, ParView replacementPar, SingleSelection selection) {
            ParentedView line = originalSpan.getParent();
            int spanIdx = ((ViewCollection) line).getChildIndex(originalSpan);
            int lineIdx = originalPar.getChildIndex((BoxView) line);
            if (lineIdx < replacementPar.getChildCount()) {
                BoxView newLine = replacementPar.getChild(lineIdx);
                if (newLine.getChildCount() > spanIdx) {
                    ParentedView newSpan = newLine.getChild(spanIdx);
                    if (newSpan instanceof SpanView && ((SpanView) newSpan).getValue(false).equals(originalSpan.getValue(false))) {
                        selection.setView(newSpan);
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Unlike createSingleSelection, the mark is exactly the word width and view height, with no
     * stretching to the next line or sibling.
     */
    private SingleSelection createMisspelledSingleSelection(ElementSelectionViewInfo selectionInfo, Point absolutePosition) {
        ParentedView view = selectionInfo.getSelectedView();
        int height = mViewportTracker.mptToScreenDistY(view.getSize().getY());
        int width = mViewportTracker.mptToScreenDistX(selectionInfo.getWidth());
        return new SingleSelection(view, absolutePosition, mViewportTracker.getXPositionCorrectionMpt(view),
                mViewportTracker.mptToScreenDistX(selectionInfo.getStartPosition()), width, height);
    }

    /**
     * A single document walk finds positions for all misspelled words.
     */
    private List<SingleSelection> createMisspelledSingleSelections(Collection<SpellCheckManager.WordInfo> misspelled) {
        MisspelledPositionSearch search = new MisspelledPositionSearch(misspelled);
        mDocument.accept(search, null);
        return search.getResult();
    }

    /**
     * Groups the word selections by view before the walk; at each span start it removes that
     * span's list, so each view is handled once, and builds marks at the span's running offset.
     * Selections on views that are not spans produce no marks.
     */
    private class MisspelledPositionSearch extends AbsoluteViewPositionVisitor {
        private final Map<ParentedView, List<ElementSelectionViewInfo>> mSelections = new HashMap<>();
        private final List<SingleSelection> mResult = new ArrayList<>();

        MisspelledPositionSearch(Collection<SpellCheckManager.WordInfo> misspelled) {
            for (SpellCheckManager.WordInfo info : misspelled) {
                for (ElementSelectionViewInfo selection : info.getSelections()) {
                    ParentedView selectedView = selection.getSelectedView();
                    List<ElementSelectionViewInfo> list = mSelections.get(selectedView);
                    if (list == null) {
                        list = new ArrayList<>();
                        mSelections.put(selectedView, list);
                    }
                    list.add(selection);
                }
            }
        }

        @Override
        public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
            super.visitSpanStart(element, userData);
            List<ElementSelectionViewInfo> list = mSelections.remove(element);
            if (list != null) {
                Point absolutePosition = Point.valueOf(getCurrentOffsetX(), getCurrentOffsetY());
                for (ElementSelectionViewInfo selection : list) {
                    mResult.add(createMisspelledSingleSelection(selection, absolutePosition));
                }
            }
            return ViewVisitorResult.CONTINUE;
        }

        public List<SingleSelection> getResult() {
            return mResult;
        }

        @Override
        public int getInterPageGap() {
            return mInterPageGap;
        }
    }

    @Override
    public void handleNullDocumentView() {
    }

    public InlineFieldManager getInlineFieldManager() {
        return mInlineFieldManager;
    }

    public ContentDesignerResponsiveContentSizeProvider getResponsiveContentSizeProvider() {
        return mContentSizeProvider;
    }

    public void setReformatHandler(ResponsiveReformatHandler handler) {
        mReformatHandler = handler;
    }

    /**
     * Reports the content width for responsive layout: -1 means the canvas client width minus the
     * tracker's horizontal margins, and any other value set through setContentWidth is used as is.
     * Both conversions use the tracker's vertical distance scale.
     */
    public class ContentDesignerResponsiveContentSizeProvider implements ResponsiveContentSizeProvider {
        private double mContentWidth = -1;
        
        @Override
        public int provideContentWidth() {
            if (mContentWidth == -1) {
                return mTarget.getClientArea().width - mViewportTracker.getHorizontalTotalMargin();
            }
            return (int)mContentWidth;
        }

        @Override
        public double providePxToMptConversion(double value) {
            return mViewportTracker.screenToMptDistY(value);
        }

        @Override
        public double provideContentWidthMpt() {
            return mViewportTracker.screenToMptDistX(provideContentWidth());
        }

        @Override
        public double provideMptToPxConversion(double value) {
            return mViewportTracker.mptToScreenDistY(value);
        }

        public void setContentWidth(double contentWidth) {
            mContentWidth = contentWidth;
        }
        
        public double getContentWidth() {
            return mContentWidth;
        }
    }

    /**
     * Gives subclasses the adapter that receives click, move, track and wheel events.
     */
    protected MouseAdapter getMouseAdapter() {
        return mMouseAdapter;
    }
}
