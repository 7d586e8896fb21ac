/*
 * Pops up an undecorated shell holding a grid of 16x16 pixel cells and a label, for picking the
 * number of table rows and columns. Mouse moves and single clicks on the grid go to a new
 * TableInsertionToolController, whose model supplies the available and selected rows and columns.
 * Each model change grows the window when more cells become available (otherwise it redraws the
 * grid) and refreshes the "rows x cols" label. Losing focus or the controller's close event
 * disposes the window.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.swt.MouseAdapter;
import de.dorrevia.mtext.tonic.ui.tool.AbstractToolController;
import de.dorrevia.mtext.tonic.ui.tool.TableInsertionToolController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Small tool for selecting the size of a table.
 */
class TableInsertionTool {
    /**
     * Passed to each controller created in show.
     */
    private final Action mAction;
    /**
     * Replaced, together with the window, grid and label, on every call to show.
     */
    private TableInsertionToolController mController;
    private Shell mWindow;
    private Grid mGrid;
    private Label mLabel;
    private final static int CELL_WIDTH = 16;
    private final static int CELL_HEIGHT = 16;

    public TableInsertionTool(Action action) {
        mAction = action;
    }

    /**
     * Compute the location where the tool window will appear.
     */
    private Point computeLocation(Control relativeTo, Point shift) {
        // Adds the locations of the control and its parents up to and including the Shell, which
        // gives screen coordinates; a control at (10,20) in a shell at (100,200) with shift (30,5)
        // gives (140,225).
        int x = 0, y = 0;
        while (relativeTo != null) {
            Point location = relativeTo.getLocation();
            x += location.x;
            y += location.y;
            if (relativeTo instanceof Shell)
                break;
            relativeTo = relativeTo.getParent();
        }
        if (shift != null) {
            x += shift.x;
            y += shift.y;
        }
        return new Point(x, y);
    }

    /**
     * Compute the window size from the available rows / columns.
     */
    private boolean updateWindowSize(TableInsertionToolController.Model model, boolean force) {
        // An 8-pixel margin around the cells; 5 available columns give 5 * 16 + 8 = 88 pixels, and
        // the label height is added to the height.
        int w = model.getAvailableCols() * CELL_WIDTH + 8;
        int h = model.getAvailableRows() * CELL_HEIGHT + 8 + mLabel.getSize().y;
        Point size = mWindow.getSize();
        // Unless forced, the window only grows. The return value tells the caller whether a resize
        // happened.
        if (!force && w <= size.x && h <= size.y)
            return false;

        mWindow.setSize(w, h);
        return true;
    }

    void show(Control relativeTo, Point shift) {
        // Each call builds a new controller and shell; the previous window is not reused.
        mController = new TableInsertionToolController(mAction, CELL_WIDTH, CELL_HEIGHT);

        mWindow = new Shell(ToolItemActionAdapter.findParentShell(relativeTo), SWT.NONE);
        mWindow.setLocation(computeLocation(relativeTo, shift));

        // Both the shell and the grid get the disposer, so focus leaving either one closes the
        // popup.
        ToolItemActionAdapter.FocusLostDisposer focusDisposer = new ToolItemActionAdapter.FocusLostDisposer(mWindow);
        mWindow.addFocusListener(focusDisposer);

        mWindow.setLayout(new FormLayout());
        mGrid = new Grid(mController.getModel(), mWindow);
        mGrid.addFocusListener(focusDisposer);

        mGrid.addMouseMoveListener(new MouseMoveListener() {
            @Override
            public void mouseMove(MouseEvent e) {
                // Grid coordinates go straight to the controller, which maps them to cells using
                // the cell size it was given.
                mController.mouseMoved(e.x, e.y, MouseAdapter.convertButtonId(e.button));
            }
        });
        mGrid.addMouseListener(new MouseListener() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
            }

            @Override
            public void mouseDown(MouseEvent e) {
            }

            @Override
            public void mouseUp(MouseEvent e) {
                // Only the first click counts; the second click of a double click has count 2 and
                // is ignored.
                if (e.count == 1)
                    mController.mouseClicked(e.x, e.y, MouseAdapter.convertButtonId(e.button));
            }
        });
        mLabel = new Label(mWindow, SWT.CENTER);

        FormData gridLayoutData = new FormData();
        gridLayoutData.left = new FormAttachment(0,0);
        gridLayoutData.top = new FormAttachment(0,0);
        gridLayoutData.right = new FormAttachment(100, 0);
        // The grid fills the space above the label with a 1-pixel gap; the label is pinned to the
        // bottom.
        gridLayoutData.bottom = new FormAttachment(mLabel, 1);
        mGrid.setLayoutData(gridLayoutData);

        FormData labelLayoutData = new FormData();
        labelLayoutData.left = new FormAttachment(0,0);
        labelLayoutData.bottom = new FormAttachment(100, 0);
        labelLayoutData.right = new FormAttachment(100, 0);
        mLabel.setLayoutData(labelLayoutData);

        mController.addListener(new TableInsertionToolController.Listener() {
            @Override
            public void modelChanged(AbstractToolController.ModelChangedEvent<TableInsertionToolController, TableInsertionToolController.Model> e) {
                TableInsertionToolController.Model model = e.getModel();
                // The grid is redrawn explicitly only when the window size did not change.
                if (!updateWindowSize(model, false))
                    mGrid.redraw();
                updateLabel(model);
            }

            @Override
            public void close(AbstractToolController.Event<TableInsertionToolController> e) {
                // The field is cleared before the shell is closed, so a second close event finds
                // null and does nothing.
                Shell window = mWindow;
                mWindow = null;
                if (window != null) {
                    window.close();
                    window.dispose();
                }
            }
        });
        // The label text is set before layout so its height is known when updateWindowSize adds it
        // to the window height.
        updateLabel(mController.getModel());

        mWindow.layout();
        // Forced, so the window always gets its computed size once, even if its default size is
        // already larger.
        updateWindowSize(mController.getModel(), true);

        mWindow.setVisible(true);
        mWindow.setFocus();
    }

    private void updateLabel(TableInsertionToolController.Model model) {
        mLabel.setText(model.getSelectedRows() + " x " + model.getSelectedCols());
    }

    /**
     * Paints from the shared model on every repaint and keeps no state of its own.
     */
    static class Grid extends Canvas {
        final TableInsertionToolController.Model mModel;

        public Grid(TableInsertionToolController.Model model, Composite parent) {
            super(parent, SWT.NONE);

            mModel = model;

            addPaintListener(new PaintListener() {
                @Override
                public void paintControl(PaintEvent e) {
                    e.gc.setBackground(e.display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
                    e.gc.fillRectangle(getClientArea());

                    e.gc.setBackground(e.display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
                    // Shades the selected block from the top-left corner; 2 rows by 3 columns fill
                    // 48 by 32 pixels.
                    e.gc.fillRectangle(0, 0, mModel.getSelectedCols() * CELL_WIDTH, mModel.getSelectedRows() * CELL_HEIGHT);

                    int width = mModel.getAvailableCols() * CELL_WIDTH;
                    int height = mModel.getAvailableRows() * CELL_HEIGHT;

                    // The loops run to the available count inclusive, so 3 columns draw 4 lines,
                    // at x = 0, 16, 32 and 48.
                    for (int i = 0; i <= mModel.getAvailableCols(); i++)
                        e.gc.drawLine(i * CELL_WIDTH, 0, i * CELL_WIDTH, height);
                    for (int i = 0; i <= mModel.getAvailableRows(); i++)
                        e.gc.drawLine(0, i * CELL_HEIGHT, width, i * CELL_HEIGHT);
                }
            });
        }
    }
}
