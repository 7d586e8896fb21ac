package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.format.line.helpers.ViewFontMetricsContainer;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.ui.tool.TableElementResizeParameter;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.EditableView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.SpanDataView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Collections;
import java.util.List;

/**
 * The mouse event handler of a {@link Controller}
 */
public class MouseEventHandler extends AbstractHandler {

    /**
     * IDs to define which button triggered the mouseEvent
     */
    public static final int NO_BUTTON = 0, BUTTON_LEFT = 1, BUTTON_MIDDLE = 4, BUTTON_RIGHT = 2;

    /**
     * Distance from a cell edge within which hovering fires a resize action, in the same units as
     * the cell's size and position.
     */
    public static final int CELL_DRAGGER_SIZE_MPT = 5250;

    private static final SelectedViewVisitorForTooltip OFFSET_VISITOR_FOR_MOUSE = new SelectedViewVisitorForTooltip();

    private Point mMouseDownPosition;

    private boolean mDragging;

    /**
     * Anchor of the current drag selection. It is null between drags and until the first drag step
     * resolves it.
     */
    private SelectionStart mTextSelectionStart;

    /**
     * Data view whose editor was opened on hover, or null when none is open.
     */
    private SpanDataView mDataView = null;
    /**
     * View last highlighted as a hyperlink by ctrl-hover; ctrl-clicks are matched against it.
     */
    private ParentedView mHyperlinkView = null;

    /**
     * Creates a new MouseEventHandler
     *
     * @param controller
     *            the controller which owns this handler
     */
    MouseEventHandler(Controller controller) {
        super(controller);
    }

    /**
     * Performs the handling of the mouse down
     *
     * @param x
     *            absolute x offset
     * @param y
     *            absolute y offset
     * @param button
     *            the button of the mouse which was pressed
     *
     */
    public void mouseDown(int x, int y, int button) {
        // mDragging stays true from the first drag step until the next mouseDown. This makes
        // mouseClick ignore the click that follows a drag.
        mDragging = false;
        if (button == BUTTON_LEFT) {
            // Only a left press can start a drag.
            mMouseDownPosition = Point.valueOf(x, y);
        }
    }

    /**
     * Performs the handling of the mouse move
     *
     * @param x
     *            x position of the click in PT
     * @param y
     *            y position of the click in PT
     * @param button
     *            the button of the mouse which was pressed
     * @param keyCode
     *            the code of the pressed keyboard key
     *
     */
    public void mouseMove(int x, int y, int button, int keyCode) {
        // Without a left press, any drag anchor is dropped together with its selection. Hover
        // handling runs only when no button is down.
        if (button != BUTTON_LEFT || mMouseDownPosition == null) {
            if (mTextSelectionStart != null) {
                getController().getTextSelectionHandler().clearTextSelection();
                mMouseDownPosition = null;
                mTextSelectionStart = null;
            }
            if (button == NO_BUTTON) {
                handleEditorMouseMove(x, y, keyCode);
            }
        } else if (mMouseDownPosition.getX() != x || mMouseDownPosition.getY() != y) {
            mDragging = true;
            handleEditorMouseDraggingMove(mMouseDownPosition.getX(), mMouseDownPosition.getY(), x, y, false);
        }
    }

    /**
     * Performs the handling of the mouse up event
     * 
     * @param x
     *            x position of the click in PT
     * @param y
     *            y position of the click in PT
     * @param button
     *            the button of the mouse which was pressed
     */
    public void mouseUp(int x, int y, int button) {
        if (button == BUTTON_LEFT) {
            if (mDragging && mMouseDownPosition != null) {
                // The final drag step commits the selection, and any data editor is then closed.
                handleEditorMouseDraggingMove(mMouseDownPosition.getX(), mMouseDownPosition.getY(), x, y, true);
                cancelDataElementEditing(true);
            }
            // Cleared on every left release, so moves without a new press never drag.
            mMouseDownPosition = null;
            mTextSelectionStart = null;
        }
    }

    public boolean mouseScroll(int x, int y, int count, int keyCode) {
        // 17: control key
        if (keyCode == 17) {
            // With ctrl and a zero count nothing happens and false is returned. The method returns
            // true only when a zoom action was issued.
            if (count > 0) {
                getController().safePerformAction(ActionCode.ZOOM_IN, null);
                return true;
            } else if (count < 0) {
                getController().safePerformAction(ActionCode.ZOOM_OUT, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Performs the handling of the mouse click
     *
     * @param x
     *            x position of the click in PT
     * @param y
     *            y position of the click in PT
     * @param button
     *            the button of the mouse which was pressed
     */
    public void mouseClick(int x, int y, int button, int clickCount, int keyState) {
        if (!mDragging) {
            if (button == BUTTON_LEFT) {
                // Click counts above 3 are ignored.
                if (clickCount == 1) {
                    handleEditorClick(x, y, button, keyState);
                } else if (clickCount == 2) {
                    handleEditorDoubleClick(x, y);
                } else if (clickCount == 3) {
                    handleEditorTripleClick(x, y);
                }
                mTextSelectionStart = null;
            } else if (button == BUTTON_RIGHT) {
                // Stored for the context menu, which reads and clears it.
                mMouseDownPosition = Point.valueOf(x, y);
                handleEditorClick(x, y, button, keyState);
            }
            // Any data editor closes after a click, whatever the button.
            cancelDataElementEditing(true);
        }
    }

    public void mouseOver(int x, int y) {
        handleEditorMouseOver(x, y);
    }

    /**
     * Handles the mouse over.
     */
    private void handleEditorMouseOver(int xOffsetPT, int yOffsetPT) {
        Controller controller = getController();
        PageView page = controller.findPageView(xOffsetPT, yOffsetPT);
        if (page == null) { return; }
        int x = controller.getHorizontalOffsetOnPage(page, xOffsetPT);
        int y = controller.getVerticalOffsetOnPage(page, yOffsetPT);
        EditableView view = findViewAtPosition(page, x, y, true, true);
        controller.handleEditorMouseOver(view, x, y);
    }

    /**
     * Finds the view at a specific point. Can be images or static containers.
     * 
     * @param parent
     *            the parent view
     * @param xOffsetPT
     *            x position of the click in PT
     * @param yOffsetPT
     *            y position of the click in PT
     * @param includingImages
     *            whether to include images
     * @param includingStaticContainers
     *            whether to include static containers
     * @return the view at the specific point
     */
    private EditableView findViewAtPosition(BoxView parent, int xOffsetPT, int yOffsetPT, boolean includingImages,
            boolean includingStaticContainers) {

        // init resets the single static visitor before each traversal; its result is read right
        // after the traversal.
        OFFSET_VISITOR_FOR_MOUSE.init(Point.valueOf(xOffsetPT, yOffsetPT), includingImages, includingStaticContainers);
        parent.accept(OFFSET_VISITOR_FOR_MOUSE, null);
        return OFFSET_VISITOR_FOR_MOUSE.getSelectedView();
    }

    /**
     * Finds the editable view which contains a specific absolute position
     * 
     * @param parent
     *            the parent box view, which includes all possible views to be
     *            returned
     * @param xOffsetPT
     *            x position of the click in PT
     * @param yOffsetPT
     *            y position of the click in PT
     * @param includingImages
     *            whether to include images or not
     * @param includingStaticContainers
     *            whether to include static containers or not
     * @return the content view at the desired position or null if found a blank
     *         area
     */
    private EditableView resolveEditableView(BoxView parent, int xOffsetPT, int yOffsetPT, boolean includingImages,
            boolean includingStaticContainers, boolean ignoreInlineFields) {
        Controller controller = getController();

        // this might be some dynamic view, not an editable one
        EditableView view = ViewFinder.findEditableView(parent, xOffsetPT, yOffsetPT, true, includingImages,
                includingStaticContainers, ignoreInlineFields);

        if (view == null) {
            // it is possible having some string between the parent left
            // border and the children left border,
            // so let's ask the parent for the last child

            BoxView lastBoxView = ViewFinder.findLastBoxView(parent, xOffsetPT, yOffsetPT, includingStaticContainers);
            // Only a blank spot inside a table gets the fallback; anywhere else a miss yields
            // null.
            if (lastBoxView == null || !ViewFinder.isInsideTable(lastBoxView)) { return null; }
            CellView cellView = ViewFinder.getParentCellView(lastBoxView);
            List<CellView> viewList = (List<CellView>) controller.getElementViews(controller.getElementInfo(cellView)
                    .getElement());
            // Earlier views of the same cell element are probed, nearest first. If the cell view
            // is the first one or is absent (index -1), the loop does not run and null is
            // returned.
            int currentIndex = viewList.indexOf(cellView);
            for (int i = currentIndex - 1; i >= 0; i--) {
                lastBoxView = viewList.get(i);
                // Integer.MAX_VALUE for both coordinates asks for the last editable view in that
                // cell view.
                view = ViewFinder.findEditableView(lastBoxView, Integer.MAX_VALUE, Integer.MAX_VALUE, includingImages,
                        includingStaticContainers);
                if (view != null) { return view; }
            }
            return null;
        }
        return view;
    }

    /**
     * Finds the editable view which contains a specific absolute position
     * 
     * @param parent
     *            the parent box view, which includes all possible views to be
     *            returned
     * @param xOffsetPT
     *            x position of the click in PT
     * @param yOffsetPT
     *            y position of the click in PT
     * @param includingImages
     *            whether to include images or not
     * @param includingStaticContainers
     *            whether to include static containers or not
     * @return the content view at the desired position or null if found a blank
     *         area
     */
    private EditableView findEditableView(BoxView parent, int xOffsetPT, int yOffsetPT, boolean includingImages,
            boolean includingStaticContainers) {
        // This overload always ignores inline fields.
        return findEditableView(parent, xOffsetPT, yOffsetPT, includingImages, includingStaticContainers, true);
    }

    /**
     * Finds the editable view which contains a specific absolute position
     * 
     * @param parent
     *            the parent box view, which includes all possible views to be
     *            returned
     * @param xOffsetPT
     *            x position of the click in PT
     * @param yOffsetPT
     *            y position of the click in PT
     * @param includingImages
     *            whether to include images or not
     * @param includingStaticContainers
     *            whether to include static containers or not
     * @param ignoreInlineFields
     *            whether to ignore inline field content
     * @return the content view at the desired position or null if found a blank
     *         area
     */
    private EditableView findEditableView(BoxView parent, int xOffsetPT, int yOffsetPT, boolean includingImages,
            boolean includingStaticContainers, boolean ignoreInlineFields) {

        // this might be some dynamic view, not an editable one
        EditableView view = resolveEditableView(parent, xOffsetPT, yOffsetPT, includingImages,
                includingStaticContainers, ignoreInlineFields);

        // if we hit a formatter based view, skip ahead to the next view
        // which is not formatter based
        if (view instanceof ContentView) {
            ContentView contentView = (ContentView) view;

            // Formatter-based content views are skipped forward. If no other view follows, the
            // result becomes null.
            while (contentView != null && contentView.isFormatterBasedContent()) {
                contentView = ViewFinder.findNextView(contentView, true);
            }
            view = contentView;
        }
        return view;
    }

    /**
     * Finds the editable view which contains a specific absolute position
     * 
     * @param parent
     *            the parent box view, which includes all possible views to be
     *            returned
     * @param xOffsetPT
     *            x position of the click in PT
     * @param yOffsetPT
     *            y position of the click in PT
     * @param includingStaticContainers
     *            whether to include static containers or not
     * @return the content view at the desired position or null if found a blank
     *         area
     */
    private ContentView findEditableContentView(BoxView parent, int xOffsetPT, int yOffsetPT,
            boolean includingStaticContainers) {
        // Images are excluded from this search.
        return (ContentView) findEditableView(parent, xOffsetPT, yOffsetPT, false, includingStaticContainers);
    }

    /**
     * Finds the content view which contains a specific absolute position
     * 
     * @param parent
     *            the parent box view, which includes all possible views to be
     *            returned
     * @param xOffsetPT
     *            x position of the click in PT
     * @param yOffsetPT
     *            y position of the click in PT
     * @param includingImages
     *            whether to include images or not
     * @param includingStaticContainers
     *            whether to include static containers or not
     * @return the content view at the desired position or null if found a blank
     *         area
     */
    private ContentView findEditableContentView(BoxView parent, int xOffsetPT, int yOffsetPT, boolean includingImages,
            boolean includingStaticContainers) {

        // this might be some dynamic view, not an editable one
        EditableView view = findEditableView(parent, xOffsetPT, yOffsetPT, includingImages, includingStaticContainers);

        if (view instanceof ContentView) {
            return (ContentView) view;
        } else if (view instanceof ImageView && ViewFinder.getParentLineView((ParentedView) view) != null) {
            return getController().getInlineObjectView((ParentedView) view);
        }
        return null;
    }

    /**
     * Handles a click on a region editor content.
     * 
     * @param view
     *            the content view to be handled
     * @param offsetPT
     *            the click position
     */
    private void handleSpanClick(ContentView view, int offsetPT, boolean autoScroll) {
        Controller controller = getController();
        // The caret is reset before the new position is set.
        controller.resetCaret();
        controller.handleOffsetPosition(view, offsetPT, autoScroll);
    }

    /**
     * Handles the click on a page
     * 
     * @param parent
     *            the parent view (page view)
     * @param xOffsetPT
     *            x position of the click in PT
     * @param yOffsetPT
     *            y position of the click in PT
     * @param button
     *            the button of the mouse which was pressed
     * @param keyCode
     *            the code of the pressed keyboard key
     */
    private void handleBoxClick(PageView parent, int xOffsetPT, int yOffsetPT, int button, int keyCode) {
        // This first attempt passes ignoreInlineFields false. The retry below uses the overload
        // that passes true.
        EditableView view = findEditableView(parent, xOffsetPT, yOffsetPT, true, true, false);

        if (view != null) {
            handleBoxClick(parent, view, xOffsetPT, yOffsetPT, button, keyCode);
        } else {
            // we did not find a content region, let's look if we are
            // rather on a blank region (which is not editable)
            RegionView region = new SelectedRegionViewVisitor().getRegion(parent, Point.valueOf(xOffsetPT, yOffsetPT));
            // The page index is taken before handleUneditableRegion runs, because afterwards the
            // page is fetched again from the document view by that index.
            int pageNumber = ((BoxView) parent.getParent()).getChildIndex(parent);
            // The empty view is looked up only when a region was found; otherwise null is passed
            // on.
            ParentedView last = region == null ? null : new EmptyBoxViewVisitor().findEmptyView(parent, xOffsetPT,
                    yOffsetPT);

            getController().handleUneditableRegion(region, last);
            // an uneditable region might have changed the view, so lets
            // see if we can re-resolve the failure
            parent = getController().getDocumentView().getChild(pageNumber);
            view = findEditableView(parent, xOffsetPT, yOffsetPT, true, true);
            // If the retry still finds nothing, the click is dropped.
            if (view != null) {
                handleBoxClick(parent, view, xOffsetPT, yOffsetPT, button, keyCode);
            }
        }
    }

    /**
     * Handles the click on a page
     * 
     * @param parent
     *            the parent view (page view)
     * @param view
     *            the real view which was hit by the click
     * @param xOffsetPT
     *            x position of the click in PT
     * @param yOffsetPT
     *            y position of the click in PT
     * @param button
     *            the button of the mouse which was pressed
     * @param keyCode
     *            the code of the pressed keyboard key
     */
    private void handleBoxClick(PageView parent, EditableView view, int xOffsetPT, int yOffsetPT, int button, int keyCode) {
        if (button == BUTTON_LEFT) {
            // 17: control key
            if (keyCode == 17 && mHyperlinkView == view) {
                getController().fireEditorAction(ActionCode.HYPERLINK, new HyperlinkActionParameter((ParentedView) view, true, true));
            } else {
                if (view instanceof ParentedView) {
                    // Only x is taken from the rotation-adjusted point, since the click handlers
                    // below use only a horizontal offset.
                    Point adjustedPoint = RotationHandler.adjustToFormattedPositionIfNeeded((ParentedView) view,
                            Point.valueOf(xOffsetPT, yOffsetPT));
                    xOffsetPT = adjustedPoint.getX();
                }

                if (view instanceof ContentView) {
                    handleTextClick((ContentView) view, parent, xOffsetPT);

                } else if (view instanceof ImageView) {
                    handleImageClick((ImageView) view, parent, xOffsetPT);
                }
            }
        } else if (button == BUTTON_RIGHT) {
            handleBoxRightClick(parent, view, xOffsetPT, yOffsetPT);
        }
    }

    /**
     * Handles the right click on a page
     * 
     * @param parent
     *            the parent view (box view)
     * @param view
     *            the real view which was hit by the click
     * @param xOffsetPT
     *            x position of the click in PT
     * @param yOffsetPT
     *            y position of the click in PT
     */
    private void handleBoxRightClick(BoxView parent, EditableView view, int xOffsetPT, int yOffsetPT) {
        // Turns the page-relative click into view-local coordinates. Example: parent left 1000,
        // click 5000 and view absolute left 4000 give x 2000.
        int xPT = ViewPropertiesHandler.getLeft(parent) + xOffsetPT
                - ViewPropertiesHandler.getAbsoluteLeft((ParentedView) view);
        int yPT = ViewPropertiesHandler.getTop(parent) + yOffsetPT
                - ViewPropertiesHandler.getAbsoluteTop((ParentedView) view);

        getController().handleContextMenu((ParentedView) view, xPT, yPT, mMouseDownPosition);
        // The stored right-click position is used once for the context menu and then cleared.
        mMouseDownPosition = null;
    }

    /**
     * Handles the click on text
     * 
     * @param view
     *            the content view which was hit
     * @param parent
     *            the parent view
     * @param xOffsetPT
     *            x position of the click in PT
     */
    private void handleTextClick(ContentView view, BoxView parent, int xOffsetPT) {
        if (view.isHyphenView()) {
            view = ViewFinder.findNextView(view, false);
        }

        int clickOffsetPT = ViewPropertiesHandler.getLeft(parent) + xOffsetPT
                - ViewPropertiesHandler.getAbsoluteLeft(view);
        handleSpanClick(view, clickOffsetPT, true);
    }

    /**
     * Handles the click on an image.
     * 
     * @param view
     *            the content view which was hit
     * @param parent
     *            the parent view
     * @param xOffsetPT
     *            x position of the click in PT
     */
    private void handleImageClick(ImageView view, BoxView parent, int xOffsetPT) {
        Controller controller = getController();
        LineView line = ViewFinder.getParentView(view, LineView.class);

        if (line != null) {
            int clickOffsetPT = ViewPropertiesHandler.getLeft(parent) + xOffsetPT
                    - ViewPropertiesHandler.getAbsoluteLeft(view);
            // Example: with width 3000, an offset of 3500 or -200 counts as a click beside the
            // image. It places the caret through the inline object view instead of selecting the
            // image.
            if (clickOffsetPT < 0 || clickOffsetPT > view.getWidth()) {
                handleSpanClick(controller.getInlineObjectView(view), clickOffsetPT, true);
                return;
            }
        }

        controller.handleImagePosition(view, false);
    }

    /**
     * Handles the click on the editor.
     * 
     * @param xOffsetPT
     *            x position of the click in PT
     * @param yOffsetPT
     *            y position of the click in PT
     * @param button
     *            the button of the mouse which was pressed
     * @param keyCode
     *            the code of the pressed keyboard key
     */
    private void handleEditorClick(int xOffsetPT, int yOffsetPT, int button, int keyCode) {
        Controller controller = getController();

        PageView page = controller.findPageView(xOffsetPT, yOffsetPT);
        if (page == null) { return; }
        int x = controller.getHorizontalOffsetOnPage(page, xOffsetPT);
        int y = controller.getVerticalOffsetOnPage(page, yOffsetPT);

        if (controller.isShowingModelPreview()) {
            // A shown model preview is inserted before the click is positioned.
            controller.fireInsertModel();
        }

        handleBoxClick(page, x, y, button, keyCode);
    }

    /**
     * Handles the double click on the editor.
     * 
     * @param xOffsetPT
     *            x position of the click in PT
     * @param yOffsetPT
     *            y position of the click in PT
     */
    private void handleEditorDoubleClick(int xOffsetPT, int yOffsetPT) {
        Controller controller = getController();
        PageView page = controller.findPageView(xOffsetPT, yOffsetPT);
        if (page == null) { return; }
        int x = controller.getHorizontalOffsetOnPage(page, xOffsetPT);
        int y = controller.getVerticalOffsetOnPage(page, yOffsetPT);

        EditableView view = findEditableView(page, x, y, true, true);
        if (view == null) {
            return;
        }

        if (view instanceof ParentedView) {
            Point adjustedPoint = RotationHandler.adjustToFormattedPositionIfNeeded((ParentedView) view,
                    Point.valueOf(x, y));
            x = adjustedPoint.getX();
        }

        if (view instanceof ContentView) {
            x -= ViewPropertiesHandler.getAbsoluteLeft((ContentView) view);
            // Clamped at 0, so a click left of the view's start goes to offset 0.
            handleSpanDoubleClick((ContentView) view, x > 0 ? x : 0);
        } else if (view instanceof ImageView) {
            controller.handleImagePosition((ImageView) view, false);
            controller.showProperties(true);
        }
    }

    /**
     * Handles the double click of a content in the editor.
     * 
     * @param view
     *            the content view
     * @param offsetPT
     *            the offset in the view
     */
    private void handleSpanDoubleClick(ContentView view, int offsetPT) {
        Controller controller = getController();
        CaretPosition caretPosition = controller.calculateCaretPosition(view, offsetPT);
        int offset = caretPosition.getOffset();

        // we need to discover which view to use for the whole match
        // based on calculateCaretPosition results.

        if (view.isHyphenView()) {
            view = ViewFinder.findNextView(view.getParent(), view, false);

            // if we have hyphen span in a word, we want the offset to
            // be at the
            // end of the word, to be able to find the word on both sides
            offset = view.length(true) - 1;

        } else if (view.isLastChild() && caretPosition.getOffset() == view.length(true) && !view.isEmpty()) {
            // "-1": if we hit the exact end of a span
            // (i.e. offset==length)
            // we want to find the word before it
            offset--;

        } else if (view != caretPosition.getContentView()) {
            // When the caret landed in another view than the clicked one, the word search starts
            // at offset 0 of the clicked view.
            offset = 0;
        }

        ParView parView = ViewFinder.getParentView(view, ParView.class);
        List<ParView> parViews;

        // Repeated content searches only its own paragraph view. Otherwise all paragraph views of
        // the element in this part instance are passed, so a word can be found across view
        // boundaries.
        if (ViewFinder.isRepeatedContent(parView)) {
            parViews = Collections.singletonList(parView);
        } else {
            parViews = (List<ParView>) controller.getElementViews(controller.getElementInfo(parView).getElement(),
                    controller.getPartInstance(parView));
        }

        WordFinder finder = new WordFinder();
        ViewTextSelection selection = finder.getWordAt(new ViewTreePosition(view, offset), parViews);

        if (selection == null) {
            // fallback to single click
            handleSpanClick(view, offsetPT, true);
        } else {
            controller.getTextSelectionHandler().handleTextSelection(selection);
        }
    }

    /**
     * Handles the triple click of a content in the editor.
     */
    private void handleEditorTripleClick(int xOffsetPT, int yOffsetPT) {
        Controller controller = getController();
        PageView page = controller.findPageView(xOffsetPT, yOffsetPT);
        if (page == null) { return; }
        int x = controller.getHorizontalOffsetOnPage(page, xOffsetPT);
        int y = controller.getVerticalOffsetOnPage(page, yOffsetPT);

        ContentView view = findEditableContentView(page, x, y, true);
        if (view == null) {
            return;
        }

        ParView par = ViewFinder.getParentView(view, ParView.class);
        ContentView start, end;
        int min, max;

        List<ParView> pars = (List<ParView>) controller.getElementViews(controller.getElementInfo(par).getElement(),
                controller.getPartInstance(par));

        ContainerView container = ViewFinder.getTopLevelContainerView(par);
        // In a repeated container only paragraph views inside this same top-level container are
        // kept. Entries are removed from the returned list, walking backwards so no entry is
        // skipped.
        if (ViewPropertiesHandler.isRepeatedContainer(container)) {
            for (int i = pars.size() - 1; i >= 0; i--) {
                if (ViewFinder.getTopLevelContainerView(pars.get(i)) != container) {
                    pars.remove(i);
                }
            }
        }
        // Nothing is left to select.
        if (pars.size() == 0) { return; }

        min = 0;
        max = pars.size() - 1;

        par = pars.get(min);
        start = ViewFinder.findFirstView(par, ContentView.class);
        // Leading content views without element info are skipped, so the selection starts on
        // element content.
        while (controller.getElementInfo(start) == null) {
            start = ViewFinder.findNextView(par, start, true);
        }

        // The selection ends on the last content view of the last paragraph, at its full length.
        end = ViewFinder.findLastView(pars.get(max), ContentView.class);

        ViewTextSelection selection = new ViewTextSelection(new ViewTreePosition(start), new ViewTreePosition(end,
                end.length(true)), true);

        // The old selection is cleared before the new one is applied.
        controller.getTextSelectionHandler().clearTextSelection();
        controller.getTextSelectionHandler().handleTextSelection(selection);
    }

    /**
     * Handles the mouse move on the editor
     * 
     * @param x
     *            x position of the click in PT
     * @param y
     *            y position of the click in PT
     */
    private void handleEditorMouseMove(int x, int y, int keyCode) {
        Controller controller = getController();

        PageView page = controller.findPageView(x, y);
        if (page == null) { return; }
        x = controller.getHorizontalOffsetOnPage(page, x);
        y = controller.getVerticalOffsetOnPage(page, y);
        EditableDataViewVisitor visitor = new EditableDataViewVisitor(controller.getFormatterFactory()
                .getFontMetricsManager());
        EditableView view = visitor.findEditableView(page, x, y);

        // 17: control key
        if (view instanceof ParentedView && 17 == keyCode) {
            // Only with ctrl held does a view with a hyperlink property get highlighted. The
            // return then skips data view and table border handling.
            String hyperlink = ((ParentedView) view).getProperty(FormatterStyleProperties.HYPERLINK);
            
            if (hyperlink != null) {
                handleHyperlink((ParentedView) view);
                return;
            }
        }
        
        // Any other move ends an active highlight.
        handleHyperlink(null);
        handleEditorMouseMove(view, visitor.getLastBoxView(), x, y);
    }

    /**
     * Fires HYPERLINK only when the highlighted view changes. The old view is sent with a false
     * last flag and the new one with true; the same view twice fires nothing.
     */
    private void handleHyperlink(ParentedView view) {
        if (mHyperlinkView == null) {
            if (view != null) {
                getController().fireEditorAction(ActionCode.HYPERLINK, new HyperlinkActionParameter(view, false, true));
            }
        } else if (view == null) {
            getController().fireEditorAction(ActionCode.HYPERLINK, new HyperlinkActionParameter(mHyperlinkView, false, false));
        } else if (mHyperlinkView != view) {
            getController().fireEditorAction(ActionCode.HYPERLINK, new HyperlinkActionParameter(mHyperlinkView, false, false));
            getController().fireEditorAction(ActionCode.HYPERLINK, new HyperlinkActionParameter(view, false, true));
        }
        mHyperlinkView = view;
    }

    /**
     * Handles the mouse move on the editor
     * 
     * @param view
     *            the view on which the mouse is currently placed
     * @param x
     *            x position of the click (absolute PT)
     * @param y
     *            y position of the click (absolute PT)
     */
    private void handleEditorMouseMove(EditableView view, ParentedView last, int x, int y) {

        // no views means that we have to cancel any current dataViews
        if (view != null) {
            Controller controller = getController();
            if (view instanceof SpanDataView) {

                // only react if the mouse moved onto a different data view
                if (mDataView != view) {
                    // The old data editor is closed first, even when text is selected and no new
                    // one opens.
                    cancelDataElementEditing(false);

                    // don't fire if we have selected text
                    if (!controller.getTextSelectionHandler().isSelected()) {
                        // mDataView is set only when no text is selected, so a later hover over
                        // the same data view tries to open it again.
                        mDataView = (SpanDataView) view;
                        EditDataParameter parameter = controller.getEditDataParameter(mDataView, -1);
                        if (parameter != null) {
                            controller.fireEditorAction(ActionCode.EDIT_DATA, parameter);
                        }
                    }
                }
            } else {
                BoxView parent = (BoxView) ((ParentedView) view).getParent();
                int index = parent.getChildIndex((ParentedView) view);

                // this might be a collapsed data view
                if (index > 0) {
                    ParentedView prev = parent.getChild(index - 1);
                    // A zero-width data view just before the hovered view counts as hovered while
                    // x lies within getDataViewMinWidth to the right of the view's start. Example:
                    // start 20000 and min width 6000 make x from 20000 to 26000 hover the data
                    // view.
                    if (prev instanceof SpanDataView && prev.getSize().getX() == 0) {
                        int absX = ViewPropertiesHandler.getAbsoluteLeft((ParentedView) view);
                        if (x < absX || (x - absX > getDataViewMinWidth((SpanDataView) prev))) {
                            cancelDataElementEditing(false);
                        } else {
                            // The recursive call takes the SpanDataView branch, and the return
                            // skips the table border check.
                            handleEditorMouseMove((EditableView) prev, last, x, y);
                            return;
                        }
                    } else {
                        cancelDataElementEditing(false);
                    }
                } else {
                    cancelDataElementEditing(false);
                }
            }
        } else {
            cancelDataElementEditing(false);
        }

        // resize if we are hovering over the table border
        CellView cell = ViewFinder.getParentCellView(last);
        // The box view from the visitor decides whether the pointer is inside a table cell.
        if (cell != null) {
            handleTableResizing(cell, x, y);
        }
    }

    /**
     * Returns the minimum width in pt the element editor component occupies.
     * 
     * @param view
     *            the data view
     * @return width in pt
     */
    private int getDataViewMinWidth(SpanDataView view) {
        ViewFontMetricsContainer container = getController().createFontMetricsContainer(view);
        // Width of 'H' in the view's font, or 10000 when no font metrics are available.
        return container == null ? 10000 : container.getCharWidth('H');
    }

    /**
     * Ends all current editing data element.
     * 
     * @param forced
     *            force the cancelation of the editable data element even if
     *            mDataView is currently null
     */
    private void cancelDataElementEditing(boolean forced) {
        // EDIT_DATA with a null parameter ends data editing. With forced set it fires even when no
        // data view is tracked, as after clicks and drags.
        if (forced || mDataView != null) {
            getController().fireEditorAction(ActionCode.EDIT_DATA, null);
            mDataView = null;
        }
    }

    private void handleTableResizing(CellView cell, int x, int y) {
        Controller controller = getController();
        Controller.ElementInfo info = controller.getElementInfo(cell);

        if (info != null) {
            boolean rtl = cell.getRow().isRtl();

            // no resizing is possible if the cell is in a part not allowed
            // for this user
            Part part = ElementFinder.getParentPart(info.getElement());
            // A cell outside any part is resizable; inside a part, the user's roles need EDIT.
            if (part == null || part.isAllowed(controller.getUserRoles(), PartOperation.EDIT)) {
                Point size = ViewPropertiesHandler.getSizeProperty(cell);
                Point position = ViewPropertiesHandler.getAbsolutePosition(cell);

                // Distances are measured from the cell's top-left corner; Math.abs keeps them
                // non-negative.
                x = Math.abs(x - position.getX());
                y = Math.abs(y - position.getY());

                boolean onLeft = x < CELL_DRAGGER_SIZE_MPT;
                // Example: cell width 100000 and x 97000 lie on the right edge, since 3000 <
                // CELL_DRAGGER_SIZE_MPT.
                boolean onRight = Math.abs(size.getX() - x) < CELL_DRAGGER_SIZE_MPT;

                if (onLeft || onRight) {
                    // In a right-to-left row the flag reports the right edge instead of the left.
                    controller.fireEditorAction(ActionCode.RESIZE_COLUMN, new TableElementResizeParameter(cell, x,
                            rtl ? onRight : onLeft));
                }

                // Row and column are checked separately, so near a corner both actions fire.
                boolean onStart = y < CELL_DRAGGER_SIZE_MPT;
                if (onStart || Math.abs(size.getY() - y) < CELL_DRAGGER_SIZE_MPT) {
                    controller.fireEditorAction(ActionCode.RESIZE_ROW, new TableElementResizeParameter(cell, y, onStart));
                }
            }
        }
    }

    /**
     * Performs the dragging of the mouse on the editor
     * 
     * @param mouseDownX
     *            x position of the mouse down in PT
     * @param mouseDownY
     *            y position of the mouse down in PT
     * @param mouseUpX
     *            x position of the mouse up in PT
     * @param mouseUpY
     *            y position of the mouse up in PT
     * @param end
     *            whether the mouse is still in dragging state or its dragging
     *            ended
     */
    private void handleEditorMouseDraggingMove(int mouseDownX, int mouseDownY, int mouseUpX, int mouseUpY, boolean end) {
        Controller controller = getController();
        ContentView startView, endView;
        int downX = mouseDownX, downY = mouseDownY, upX = mouseUpX, upY = mouseUpY;
        // The anchor is resolved only once per drag. Only the first step after a press clears the
        // old selection and builds mTextSelectionStart; later steps reuse it and only move the
        // end.
        if (mTextSelectionStart == null) {
            controller.getTextSelectionHandler().clearTextSelection();
            PageView page = controller.findPageView(downX, downY);
            if (page == null) { return; }
            downX = controller.getHorizontalOffsetOnPage(page, downX);
            downY = controller.getVerticalOffsetOnPage(page, downY);

            EditableView start = findEditableView(page, downX, downY, true, true);
            if (start == null) {
                return;
            }

            if (start instanceof ContentView) {
                startView = (ContentView) start;
                // A view that maintains focus gets only a caret at offset 0 and no anchor. Every
                // further step of the same drag repeats this, so no selection is made.
                if (startView.maintainsFocus()) {
                    controller.handleOffsetPosition(startView, 0, false);
                    return;
                }
            } else if (start instanceof ImageView) {
                // An image outside any line is selected as an object and ends the step. An image
                // inside a line is replaced by its inline object view, so the text selection can
                // go on.
                if (ViewFinder.getParentLineView((ParentedView) start) == null) {
                    controller.handleImagePosition((ImageView) start, false);
                    return;
                }

                startView = controller.getInlineObjectView((ParentedView) start);
            } else {
                // unknown
                return;
            }

            Point adjustedPoint = RotationHandler.adjustToFormattedPositionIfNeeded(startView,
                    Point.valueOf(downX, downY));
            downX = adjustedPoint.getX();
            downY = adjustedPoint.getY();

            downX -= ViewPropertiesHandler.getAbsoluteLeft(startView);

            // A drag starting on a hyphen anchors in the neighbouring view, with the largest
            // possible x offset.
            if (startView.isHyphenView()) {
                startView = ViewFinder.findNextView(startView, false);
                downX = Integer.MAX_VALUE;
            }

            Caret caret = controller.getCaret();
            caret.setRepeatedViewIndex(controller.getContentViewIndex(startView));

            CaretPosition caretPosition = controller.calculateCaretPosition(startView, downX);
            // Without a caret position no anchor is stored, and the next drag step tries again.
            if (caretPosition == null) { return; }
            mTextSelectionStart = new SelectionStart(caretPosition);
        }

        PageView page = controller.findPageView(upX, upY);
        if (page == null) { return; }
        upX = controller.getHorizontalOffsetOnPage(page, upX);
        upY = controller.getVerticalOffsetOnPage(page, upY);

        // support text selection over different elements inside the same
        // static container
        if (mTextSelectionStart.isInLabelContainer()) {
            Point up = getOffsetOnView(mTextSelectionStart.getLabelContainer(), page, upX, upY);
            endView = findEditableContentView(mTextSelectionStart.getLabelContainer(), up.getX(), up.getY(), true, true);
        } else if (mTextSelectionStart.isInStaticContainer()) {
            Point up = getOffsetOnView(mTextSelectionStart.getContainer(), page, upX, upY);
            endView = findEditableContentView(mTextSelectionStart.getContainer(), up.getX(), up.getY(), true, true);
        } else {
            endView = findEditableContentView(page, upX, upY, true, false);
        }

        if (endView != null) {
            Point adjustedPoint = RotationHandler.adjustToFormattedPositionIfNeeded(endView, Point.valueOf(upX, upY));
            upX = adjustedPoint.getX();
            upY = adjustedPoint.getY();

            upX -= ViewPropertiesHandler.getAbsoluteLeft(endView);
            // Clamped at 0, so a pointer left of the end view never passes a negative offset.
            upX = upX > 0 ? upX : 0;

            controller.getTextSelectionHandler().handleTextSelectionMove(mTextSelectionStart.getCaretPosition(),
                    endView, upX);

            // Only the final step commits the selection and drops the anchor; earlier steps only
            // show the moving selection.
            if (end) {
                controller.getTextSelectionHandler().handleTextSelection(mTextSelectionStart.getCaretPosition(),
                        endView, upX);
                mTextSelectionStart = null;
            }
        } else if (end) {
            controller.getTextSelectionHandler().clearTextSelection();
            controller.setCaretPosition(mTextSelectionStart.getCaretPosition(), false);
            mTextSelectionStart = null;
        }

    }

    private Point getOffsetOnView(ParentedView view, PageView parent, int x, int y) {
        Point adjustedPoint = RotationHandler.adjustToFormattedPositionIfNeeded(view, Point.valueOf(x, y));
        x = adjustedPoint.getX();
        y = adjustedPoint.getY();
        // Subtracts the view's own position and then each ancestor's, until the page is reached.
        // This turns page-relative coordinates into coordinates relative to the container.
        // Example: a view at 3000 inside a region at 20000 turns x 25000 into 2000.
        while (view != parent) {
            Point position = view.getPosition();
            x -= position.getX();
            y -= position.getY();
            view = view.getParent();

            // if we have left the parent, we need to determine whether we
            // are above or below the parent. we use 0 if above and
            // infinity if below, in order to produce a new position
            if (view instanceof PageView && view != parent) {
                DocumentView document = (DocumentView) parent.getParent();
                // The walk reached another page than the pointer's page. If the pointer page comes
                // after the container's page, y becomes Integer.MAX_VALUE - 1 (below it);
                // otherwise y becomes 0 (above it). x keeps whatever was subtracted so far.
                y = document.getChildIndex(parent) > document.getChildIndex((PageView) view) ? Integer.MAX_VALUE - 1
                        : 0;
                break;
            }
        }
        return Point.valueOf(x, y);
    }

    /**
     * Anchor of a drag selection, together with the containers it lies in. It is computed once, so
     * every later step limits the selection end the same way.
     */
    private static class SelectionStart {

        private final CaretPosition mCaretPosition;

        private final boolean mStatic;

        private final ContainerView mContainer;

        private final ContainerView mLabelContainer;

        public SelectionStart(CaretPosition caretPosition) {
            mCaretPosition = caretPosition;
            mContainer = ViewFinder.getTopLevelContainerView(caretPosition.getContentView());
            // adds possiblity to select inside a label-repeater only
            mLabelContainer = (ContainerView) ViewFinder.getLabelContainer(caretPosition.getContentView());
            // The static flag is taken from isRepeatedContainer.
            mStatic = ViewPropertiesHandler.isRepeatedContainer(mContainer);

        }

        public CaretPosition getCaretPosition() {
            return mCaretPosition;
        }

        public boolean isInStaticContainer() {
            return mStatic;
        }

        public boolean isInLabelContainer() {
            if (mLabelContainer != null) { return true; }
            return false;
        }

        public ContainerView getContainer() {
            return mContainer;
        }

        public ContainerView getLabelContainer() {
            return mLabelContainer;
        }

    }

    /**
     * Sets the text selection start to <code>null</code>, so it can be
     * identified who removed the selection
     */
    public void resetTextSelectionStart() {
        // Only drops the anchor; the current selection itself stays.
        mTextSelectionStart = null;
    }

    public static interface TableElementResizeListener {

        public void tableRowResized(TableElementResizeParameter data);

        public void tableColumnResized(TableElementResizeParameter data);

    }

}
