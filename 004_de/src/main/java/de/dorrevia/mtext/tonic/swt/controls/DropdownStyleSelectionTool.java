package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.swt.AwtFontMetricsManager;
import de.dorrevia.mtext.tonic.swt.viewpainter.ViewModelPainterImage;
import de.dorrevia.mtext.tonic.ui.tool.AbstractStyleToolController;
import de.dorrevia.mtext.tonic.ui.tool.AbstractToolController;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dropdown popup for showing a list of rendered style previews. If the user clicks on one of the previews the tool
 * selects the preview's associated style at the controller. The tool registers as listener to the
 * AbstractStyleToolController and only shows itself if the controller data model contains styles. It renders images
 * for all styles of the data model whenever the model changes.
 */
public class DropdownStyleSelectionTool implements
        DropdownButtonActionAdapter.DropDownTool,
        AbstractToolController.Listener<AbstractToolController, AbstractStyleToolController.AbstractStyleButtonToolModel> {
    /** Tool controller which executes style changes if the user clicks on a preview image */
    private final AbstractStyleToolController mController;
    /** AwtFontMetricsManager for accessing glyph metrics if creating images */
    private final de.dorrevia.mtext.tonic.swt.AwtFontMetricsManager mFontMetricsManager;
    /** Image data for style previews which will be shown in the dropdown popup */
    private final List<ImageData> mImages = new ArrayList<ImageData>();

    /** Handle to the dropdown window (only valid while the dropdown is shown) */
    private Shell mWindow;


    public DropdownStyleSelectionTool(AbstractStyleToolController controller,
                                      de.dorrevia.mtext.tonic.swt.AwtFontMetricsManager fontManager) {
        mController = controller;
        mFontMetricsManager = fontManager;
        // Registers before rendering, so later model changes refresh the previews. This must run
        // on the UI thread, because updatePreviews needs Display.getCurrent().
        controller.addListener(this);
        updatePreviews((AbstractStyleToolController.AbstractStyleButtonToolModel) controller.getModel());
    }

    /** {@inheritDoc} */
    public void show(Control parent, Rectangle bounds) {
        // With no previews the popup is not opened at all.
        if (mImages.size() == 0) return;

        // compute window size and location
        final Point windowSize = new Point(305, 205);
        Shell parentShell = ToolItemActionAdapter.findParentShell(parent);
        mWindow = new Shell(parentShell, SWT.NONE);
        mWindow.setSize(windowSize);
        // The button origin is the parent's top-left corner in display coordinates. The parent
        // shell's bounds limit the placement.
        final Point loc = computeLocation(parentShell.getBounds(), parent.toDisplay(0, 0), new Point(bounds.width, bounds.height), windowSize);
        mWindow.setLocation(loc);

        // One disposer is shared by the window, the panel and every cell, so the popup disappears
        // when focus leaves it.
        ToolItemActionAdapter.FocusLostDisposer focusDisposer = new ToolItemActionAdapter.FocusLostDisposer(mWindow);
        mWindow.addFocusListener(focusDisposer);

        mWindow.setLayout(new FillLayout());
        ScrolledComposite scrollComposite = new ScrolledComposite(mWindow, SWT.V_SCROLL | SWT.H_SCROLL);
        scrollComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        Composite panel = new Composite(scrollComposite, SWT.NONE);
        panel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        // Three equal-width columns; for example, 10 previews give 4 rows.
        panel.setLayout(new GridLayout(3, true));
        panel.addFocusListener(focusDisposer);
        scrollComposite.setContent(panel);

        for (int i = 0; i < mImages.size(); i++) {
            createCell(panel, mImages.get(i), i, focusDisposer);
        }

        // The panel takes its preferred size, and the scrolled composite scrolls when that exceeds
        // the fixed 305x205 window.
        panel.pack();

        // now make the shell visible
        mWindow.setVisible(true);
        // The window needs focus so that losing it later triggers the disposer.
        mWindow.setFocus();
    }

    /**
     * Private utility to create the cell which shows the image for one style
     * @param parent Parent composite used for creating the cell
     * @param image Image to be shown in the cell
     * @param index Index of the cell within the dropdown popup
     * @param focusDisposer Disposer listener which disposes the window as soon as it recognizes a focus lost event
     */
    private void createCell(Composite parent, ImageData image, int index, ToolItemActionAdapter.FocusLostDisposer focusDisposer) {
        Composite labelCell = new Composite(parent, SWT.BORDER);
        labelCell.addFocusListener(focusDisposer);
        labelCell.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));

        GridData gridData;
        gridData = new GridData();
        // Each cell is 10 pixels wider and taller than its preview image.
        gridData.heightHint = image.height + 10;
        gridData.widthHint = image.width + 10;
        labelCell.setLayoutData(gridData);
        labelCell.setLayout(new GridLayout());

        Label label = new Label(labelCell, SWT.NONE);
        // The cell index is read back by DropdownToolMouseAdapter and passed to the controller as
        // the style index.
        label.setData(Integer.valueOf(index));

        Image swtImage = new Image(label.getDisplay(), image);
        label.setImage(swtImage);
        // The SWT image holds a native resource, so it is freed together with its label.
        label.addDisposeListener(disposeEvent -> swtImage.dispose());
        label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        label.addMouseListener(new DropdownToolMouseAdapter());
    }

    /**
     * Tries to compute a location for the dropdown window so that it is closest to the button but also does not exceed the
     * bounds of the window or screen.
     * @param bounds Bounds for the screen or window in which the shell is positioned
     * @param buttonLocation Location of the button
     * @param buttonSize Size of the button
     * @param windowSize Size of the dropdown window
     * @return Location of the dropdown window
     */
    private Point computeLocation(Rectangle bounds, Point buttonLocation, Point buttonSize, Point windowSize) {
        // If the window would cross the right edge, its right side is placed 5 pixels inside it.
        // Example: bounds x=0, width=1000, button x=800, window width 305: 1105 > 1000, so x =
        // 690. Otherwise the window starts at the button's x.
        final int x = buttonLocation.x - bounds.x + windowSize.x > bounds.width ? bounds.x + bounds.width - windowSize.x - 5 : buttonLocation.x;
        // If the window does not fit below the button it opens above it. Example: button y=700,
        // height 24, window height 205, bounds height 900: 929 > 900, so y = 495.
        final int y = buttonLocation.y - bounds.y + buttonSize.y + windowSize.y > bounds.height ? buttonLocation.y - windowSize.y : buttonLocation.y + buttonSize.y;
        return new Point(x, y);
    }

    /**
     * Updates style previews for the current data model. This method renders images for each style entry and should only be
     * called if the underlying style model has been changed.
     * @param model Data model whose style models will be rendered
     */
    private void updatePreviews(AbstractStyleToolController.AbstractStyleButtonToolModel model) {
        // compute the clipping area based on the current screen resolution
        de.dorrevia.mtext.tonic.view.proptypes.Point buttonSize = model.getButtonSize();
        Display display = Display.getCurrent();
        Point dpi = display.getDPI();
        // Converts model units of 1/72000 inch to pixels. At 96 dpi, 72000 units become 96 pixels.
        double xFactor = (double) dpi.x / 72000.0;
        double yFactor = (double) dpi.y / 72000.0;
        AffineTransform tr = AffineTransform.getScaleInstance(xFactor, yFactor);
        // The AWT clip is in model units, while the SWT clip below is the same area in pixels.
        java.awt.Rectangle awtClip = new java.awt.Rectangle(0, 0, buttonSize.getX(), buttonSize.getY());
        org.eclipse.swt.graphics.Rectangle clip = new org.eclipse.swt.graphics.Rectangle(0, 0, (int) Math.round(buttonSize.getX() * xFactor), (int) Math.round(buttonSize.getY() * yFactor));
        // Rebuilt from scratch, so image i always belongs to model entry i, which is the index
        // later passed to select.
        mImages.clear();
        for (int i = 0; i < model.size(); i++) {
            ViewModelPainterImage painter = new ViewModelPainterImage(clip, Color.WHITE);
            painter.init(tr, tr, awtClip, mFontMetricsManager, Collections.emptyList(), Collections.emptyList(), Collections.emptyMap(), null, false);
            painter.acceptAndFinish(model.getView(i));
            mImages.add(painter.getResult());
        }
    }

    @Override
    public void modelChanged(AbstractToolController.ModelChangedEvent<AbstractToolController, AbstractStyleToolController.AbstractStyleButtonToolModel> event) {
        // The images are replaced, but a popup that is already open keeps its cells until it is
        // shown again.
        updatePreviews(event.getModel());
    }

    @Override
    public void close(AbstractToolController.Event<AbstractToolController> controllerEvent) {
    }


    private class DropdownToolMouseAdapter extends MouseAdapter {
        public void mouseDown(MouseEvent mouseEvent) {
            final int index = ((Integer) ((Label) mouseEvent.getSource()).getData()).intValue();
            mController.select(index);
            // The window is closed and disposed right after selection. mWindow keeps referring to
            // the disposed shell until the next show.
            mWindow.close();
            mWindow.dispose();
        }
    }

}
