/*
 * Shows one push button per entry of a style tool model, each with a rendered preview image and
 * the entry's name as tooltip, and forwards a button press to the controller as a selection of
 * that entry's index. The adapter registers itself as a listener on the controller and rebuilds
 * every button when the model reports a value change. Button images are rendered by painting the
 * entry's view into an off-screen image scaled to the button. Disposing the widget also disposes
 * the controller.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.swt.AwtFontMetricsManager;
import de.dorrevia.mtext.tonic.swt.viewpainter.ViewModelPainterImage;
import de.dorrevia.mtext.tonic.ui.tool.AbstractStyleToolController;
import de.dorrevia.mtext.tonic.ui.tool.AbstractToolController;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * Displays a number of buttons depending on a model provided by
 * a model provider and calls some action depending on which button is pushed.
 */
public class StyleButtonsActionAdapter<C extends AbstractToolController, M extends AbstractStyleToolController.AbstractStyleToolModel>
extends AbstractWidgetActionAdapter
        implements AbstractToolController.Listener<C, M>, SelectionListener {
    /**
     * Receives selections and model events; shared by every button this adapter creates.
     */
    private final AbstractStyleToolController<C, M> mController;
    protected final AwtFontMetricsManager mFontMetricsManager;

    /**
     * Button size in pixels; used both for each button's grid cell and, inset by 4 pixels, as the
     * preview image size.
     */
    private final Point mButtonSize;

    /**
     * Creates the empty composite that updateFromModel later fills with buttons.
     */
    public static class StyleButtonsWidgetFactory extends AbstractWidgetFactory {

        public StyleButtonsWidgetFactory(Composite parent) {
            super(parent);
        }

        @Override
        public Widget createWidget(Action action, Composite parent) {
            return new StyleButtonsComposite(parent, SWT.NONE);
        }
    }

    public StyleButtonsActionAdapter(WidgetFactory widgetFactory, Action action, Class resourceAccessor,
                                     AbstractStyleToolController<C, M> controller, AwtFontMetricsManager fontMetricsManager,
                                     Point buttonSize) {
        super(widgetFactory, action, resourceAccessor);
        mFontMetricsManager = fontMetricsManager;
        mController = controller;
        mButtonSize = buttonSize;
        // Listener registration and the first build happen here, so the widget must already exist
        // when the constructor runs, because updateFromModel looks it up through findWidget.
        controller.addListener(this);
        updateFromModel(controller.getModel());
    }

    @Override
    protected void applyEnabled(boolean value) {
        super.applyEnabled(value);
        // The composite enables or disables each button it holds, not just itself.
        getComposite().applyEnabled(value);
    }

    /**
     * Rebuilds every button from scratch; the cast below assumes the model is an
     * AbstractStyleButtonToolModel and throws ClassCastException otherwise.
     */
    private void updateFromModel(M model) {
        StyleButtonsComposite composite = getComposite();
        // Disposing the old buttons first makes the index stored in each new button equal to the
        // model index i.
        composite.clear();

        for (int i = 0; i < model.size(); i++) {
            final Button button = composite.addButton(mButtonSize);
            button.addSelectionListener(this);
            button.setToolTipText(model.getName(i));

            ImageData imageData = renderPreview(model.getView(i), button.getDisplay(),
                    ((AbstractStyleToolController.AbstractStyleButtonToolModel) model).getButtonSize());
            // SWT images are not released with the button, so the dispose listener frees each
            // image when clear() or widget disposal disposes its button.
            final Image image = new Image(button.getDisplay(), imageData);
            button.setImage(image);
            button.addDisposeListener(e -> {
                if (!image.isDisposed())
                    image.dispose();
            });

        }
        composite.layout();
        // Newly created buttons start enabled, so the action's current enabled state is applied
        // again.
        applyEnabled(getAction().isEnabled());
    }

    /**
     * Paints the view's enclosing RegionView into a white image that is 4 pixels smaller than the
     * button on each axis; with a null view or display it returns the blank white image.
     */
    protected ImageData renderPreview(ParentedView view, Display display,
            de.dorrevia.mtext.tonic.view.proptypes.Point buttonSizeMpt) {
        Rectangle clipRectPx = new Rectangle(0, 0, mButtonSize.x - 4, mButtonSize.y - 4);
        ViewModelPainterImage painter =
                new ViewModelPainterImage(clipRectPx, Color.WHITE);

        if (view == null || display == null) {
            painter.finishImage();
        } else {
            org.eclipse.swt.graphics.Point dpi = display.getDPI();
            double pxToMptX = 72000.0 / dpi.x;
            double pxToMptY = 72000.0 / dpi.y;
            // The pxToMpt factors cancel, leaving clip width divided by view width: a 40-pixel
            // button gives a 36-pixel clip, so a view 72000 units wide gets scaleX = 36 / 72000 =
            // 0.0005.
            double scaleX = 1.0 / (pxToMptX * (view.getSize().getX() / (pxToMptX * clipRectPx.width)));
            double scaleY = 1.0 / (pxToMptY * (view.getSize().getY() / (pxToMptY * clipRectPx.height)));

            AffineTransform tr = AffineTransform.getScaleInstance(scaleX, scaleY);

            java.awt.Rectangle clipRect =
                        new java.awt.Rectangle(0, 0,
                                view.getSize().getX(), view.getSize().getY());
            painter.init(tr, tr, clipRect,
                        mFontMetricsManager, Collections.EMPTY_LIST, Collections.EMPTY_LIST,
                        Collections.EMPTY_MAP, null, false);
            // Painting starts at the nearest RegionView ancestor of the view, using the same
            // transform for both transform arguments.
            painter.acceptAndFinish(ViewFinder.getParentView(view, RegionView.class));
        }
        return painter.getResult();
    }

    private StyleButtonsComposite getComposite() {
        return (StyleButtonsComposite) findWidget();
    }

    @Override
    <T extends Widget> Class<T> getWidgetClass() {
        // The raw Class cast is needed because StyleButtonsComposite.class cannot be converted
        // directly to Class<T>.
        return (Class<T>) (Class) StyleButtonsComposite.class;
    }

    /**
     * Lays the buttons out four per row in equal-width columns and keeps them in creation order.
     */
    static class StyleButtonsComposite extends Composite {
        private final ArrayList<Button> mButtons = new ArrayList<>();

        public StyleButtonsComposite(Composite parent, int style) {
            super(parent, style);
            setLayout(new GridLayout(4, true));
        }

        Button addButton(Point buttonSize) {
            Button result = new Button(this, SWT.PUSH);
            // Stores the button's position (0 for the first) as its data; widgetSelected reads it
            // back as the selection index.
            result.setData(size());
            result.setLayoutData(new GridData(buttonSize.x, buttonSize.y));
            mButtons.add(result);
            return result;
        }

        void applyEnabled(boolean value) {
            for (Button button : mButtons) {
                button.setEnabled(value);
            }
        }

        Button getButton(int index) {
            return mButtons.get(index);
        }

        int size() {
            return mButtons.size();
        }

        /**
         * Disposing each button also fires its dispose listener, which releases the button's
         * image.
         */
        void clear() {
            for (Button button : mButtons) {
                button.dispose();
            }
            mButtons.clear();
        }
    }

    /** {@inheritDoc} */
    public void modelChanged(AbstractToolController.ModelChangedEvent<C, M> e) {
        // Other change types leave the buttons in place; only a VALUES change rebuilds them.
        if (mController.getLastChangeType() == AbstractStyleToolController.ChangeType.VALUES)
            updateFromModel(e.getModel());
    }

    /** {@inheritDoc} */
    public void close(AbstractToolController.Event<C> e) {
    }

    public void widgetSelected(SelectionEvent e) {
        Button b = (Button) e.widget;
        // Buttons with no Integer data are ignored.
        Integer index = (Integer) b.getData();
        if (index != null) {
            mController.select(index);
        }
    }

    public void widgetDefaultSelected(SelectionEvent e) {
        // Pressing Enter on a button is handled the same as a click.
        widgetSelected(e);
    }

    @Override
    public void widgetDisposed() {
        // The controller is disposed before the superclass runs its own disposal steps.
        mController.dispose();
        super.widgetDisposed();
    }
}
