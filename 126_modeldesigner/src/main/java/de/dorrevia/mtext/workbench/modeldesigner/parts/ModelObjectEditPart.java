package de.dorrevia.mtext.workbench.modeldesigner.parts;

import de.dorrevia.mtext.editor.device.IControl;
import de.dorrevia.mtext.editor.device.ILabel;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.device.swing.SwingWidgetFactory;
import de.dorrevia.mtext.editor.model.IDialogItem;
import de.dorrevia.mtext.editor.ui.ModelDialogFactory;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.util.source.IRootSyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.parts.CommonFigureHelper;
import de.dorrevia.mtext.workbench.common.swing.SwingComponentDrawer;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.policy.AbstractModelWidgettEditPolicy;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Locale;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Edit part to display model objects with the representation of the model dialog.
 */
public class ModelObjectEditPart extends AbstractModelObjectEditPart {

    /**
     * These are instance fields despite their constant-style names. Every edit part builds its own
     * creation options and its own Swing widget factory, which uses the default locale and the UI
     * dialog configuration.
     */
    private final ModelDialogFactory.ControlCreationOptions CONTROL_OPTIONS = new ModelDialogFactory.ControlCreationOptions(
        true, true);

    private final WidgetFactory WIDGET_FACTORY = new SwingWidgetFactory(Locale.getDefault(), UI.getInstance()
        .getDialogConfiguration(), null);

    private FormsDesignerGraphicalEditor.IModelRequestListener mModelRequestListener;

    private boolean mDeactivated;

    /**
     * Constructor for ModelObjectEditPart.
     * 
     * @param modelObject is the model object.
     * @param dialogFactoryProvider is the dialog factory provider.
     */
    public ModelObjectEditPart(AbstractModelObject modelObject, ModelDialogFactoryProvider dialogFactoryProvider) {
        super(modelObject, dialogFactoryProvider);
    }

    /**
     * Refresh visual properties of this edit part.
     * 
     * @param global is true if a common properties have changed affecting all model objects.
     */
    @Override
    public void refreshVisualProperties(boolean global) {
        refreshVisuals();
    }

    /**
     * Called if figure needs to be updated.
     * 
     * @see de.dorrevia.mtext.workbench.modeldesigner.parts.AbstractModelObjectEditPart#refreshBounds()
     */
    @Override
    protected void refreshBounds() {
        refreshFigureImage((ImageFigure) figure);
    }

    /**
     * Refresh visuals; called for figures.
     */
    public void refreshVisuals() {
        refreshFigureImage((ImageFigure) figure);
    }

    /**
     * Internal class called to paint dialog by using AWT.
     */
    private class AwtDialogPainter implements Runnable {

        private final ImageFigure mFigureImage;
        private final boolean mLoading;

        public AwtDialogPainter(ImageFigure figure, boolean loading) {
            mFigureImage = figure;
            mLoading = loading;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        public void run() {
            // Runs on the AWT event queue, so the Swing control is built and printed there. The
            // result goes to SwtFigureUpdater through CommonPlugin.asyncExec.
            BufferedImage buffImage = null;
            Rectangle newBounds = null;

            // get dialog item of model
            IDialogItem dialogItem = getModel().getDialogItem();

            // create model dialog from existing syntax of model dialog objects without children
            ModelDialogFactory dialogFactory = mDialogFactoryProvider.getModelDialogFactory();
            // The provider's current setup is applied on every paint, so a changed setup shows on
            // the next refresh.
            dialogFactory.setModelDialogSetup(mDialogFactoryProvider.getModelDialogSetup());
            // The control is created with no parent. That is why a label that uses its parent's
            // font gets the default model dialog font below.
            IControl control = dialogFactory.createControlFromDialogItem(null, dialogItem, WIDGET_FACTORY,
                CONTROL_OPTIONS);
            // set font if default font should be used
            if (control instanceof ILabel && control.getUseParentFont()) {
                if (control.getParent() == null) {
                    control.setFont(UI.getInstance().getDefaultModelDialogFont());
                }
            }

            boolean controlVisible = control != null;
            // if a control exists create BufferedImage, else complete empty image
            if (controlVisible) {
                Component swingComp = (Component) control.getNativeControl();
                buffImage = SwingComponentDrawer.printComponent(swingComp);
                // Bounds are taken from the control only when printing produced an image.
                // Otherwise newBounds stays null and the model bounds are left unchanged.
                if (buffImage != null) {
                    newBounds = new Rectangle(control.getLocation().getX(), control.getLocation().getY(),
                        control.getWidth(), control.getHeight());
                }
            }
            // A missing control and a failed print both fall back to a placeholder image sized
            // from the current model bounds.
            if (buffImage == null) {
                buffImage = createEmptyBufferedImage();
            }

            SwtFigureUpdater swtFigureUpdater = new SwtFigureUpdater(mFigureImage, buffImage, newBounds, mLoading);
            CommonPlugin.asyncExec(swtFigureUpdater);
        }

    }

    /*
     * Updates the SWT figure image with the assigned AWT buffered image. This updater instance is called after the AWT
     * painting request of the initiating edit part.
     */
    private class SwtFigureUpdater implements Runnable {

        private final ImageFigure mFigureImage;
        private final BufferedImage mBuffImage;
        private final Rectangle mNewBounds;
        private final boolean mLoading;

        public SwtFigureUpdater(ImageFigure figureImage, BufferedImage buffImage, Rectangle newBounds, boolean loading) {
            mFigureImage = figureImage;
            mBuffImage = buffImage;
            mNewBounds = newBounds;
            mLoading = loading;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        public void run() {
            // set bounds of model object if not null
            if (mNewBounds != null) {
                MTextDocumentSyntax doc = null;
                // Bounds computed from the rendered control are written in loading mode.
                // refreshFigureImage always passes true, so these updates never mark the document
                // dirty.
                if (mLoading) {
                    // set 'loading' mode to avoid dirty marker and using shared reference mode
                    IRootSyntaxElement root = getModel().getElement().getRoot();
                    if (root instanceof MTextDocumentSyntax) {
                        doc = (MTextDocumentSyntax) root;
                        doc.setLoading(true, false);
                    }
                }
                // The finally block resets loading mode even if setBoundsInternal throws.
                try {
                    getModel().setBoundsInternal(mNewBounds);
                } finally {
                    if (doc != null) {
                        // reset 'loading' mode
                        doc.setLoading(false, false);
                    }
                }
            }

            // A new SWT image is created for every update, and the setImage override in
            // createFigure disposes the one it replaces. The figure bounds are then read from the
            // model, which may have changed just above.
            // No image is created once the part is deactivated, because nothing would dispose it.
            if (!mDeactivated) {
                mFigureImage.setImage(new Image(Display.getDefault(), CommonFigureHelper.convertImageToSWT(mBuffImage)));
            }
            // set bounds of figure image to be compatible with model object and parent container layout
            mFigureImage.setBounds(getModel().getBounds());
        }
    }

    /*
     * Refresh image of figure.
     */
    private void refreshFigureImage(ImageFigure figureImage) {
        // Paint dialog by using AWT; internally the calculated image data has to be converted to SWT and the
        // figure image has to be set.
        // The visual effect of the first painting stage is a change of the visual appearence of one or more children!
        // Be aware of the fact that the initiated refresh does not involve all children images in sync with the main
        // image!
        AwtDialogPainter dialogPainter = new AwtDialogPainter(figureImage, true);
        // Painting is always asynchronous. Callers return before the image changes, and a new
        // figure gets its first image only after createFigure has returned.
        EventQueue.invokeLater(dialogPainter);
    }

    /*
     * Create empty buffered image with black outlines; all outlines have the dimension of bounds, which must be
     * initialized before.
     */
    private BufferedImage createEmptyBufferedImage() {
        // a 1@1 image is used in case of 0-dimension
        Dimension size = getModel().getBounds().getSize();
        // A width or height of zero or less gives a 1x1 ARGB image, which starts fully
        // transparent.
        if (size.width <= 0 || size.height <= 0) {
            return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        }

        // For bounds of 40x20, this draws an outline from (0,0) to (39,19) plus two diagonals that
        // cross in the middle.
        BufferedImage buffImage = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = buffImage.createGraphics();
        g2.setColor(Color.black);
        g2.drawRect(0, 0, buffImage.getWidth() - 1, buffImage.getHeight() - 1);
        g2.drawLine(0, 0, buffImage.getWidth(), buffImage.getHeight());
        g2.drawLine(buffImage.getWidth(), 0, 0, buffImage.getHeight());
        g2.dispose();
        return buffImage;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createFigure()
     */
    @Override
    protected IFigure createFigure() {
        // return a ImageFigure
        ImageFigure result = new ImageFigure() {

            @Override
            public void setImage(Image image) {
                // Passing the same instance again must not dispose it. Any other previous image is
                // disposed here, so the figure owns the images set on it.
                Image previous = getImage();
                if (previous == image)
                    return;
                if (previous != null) {
                    previous.dispose();
                }
                super.setImage(image);
            }
        };
        // The new figure is passed in directly because the figure field is assigned only after
        // createFigure returns. refreshBounds and refreshVisuals read that field.
        refreshFigureImage(result);
        return result;
    }

    /**
     * Delegates to the model object.
     */
    public boolean needsRefreshOnParentChange() {
        return getModel().needsRefreshOnParentChange();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.EditPart#performRequest(org.eclipse.gef.Request)
     */
    @Override
    public void performRequest(Request req) {
        // "open" is the GEF request type sent on double-click. It asks the listener to locate the
        // model element and is dropped when no listener is set.
        if ("open".equals(req.getType())) { //$NON-NLS-1$
            if (mModelRequestListener != null) {
                mModelRequestListener.handleLocateElementRequest(getModel().getElement());
            }
        } else {
            super.performRequest(req);
        }
    }

    /**
     * Get model request listener.
     * 
     * @return model request listener.
     */
    public FormsDesignerGraphicalEditor.IModelRequestListener getModelRequestListener() {
        return mModelRequestListener;
    }

    /**
     * Set model request listener.
     * 
     * @param modelRequestListener is the model request listener.
     */
    public void setModelRequestListener(FormsDesignerGraphicalEditor.IModelRequestListener modelRequestListener) {
        mModelRequestListener = modelRequestListener;
    }

    @Override
    public void activate() {
        super.activate();
        if (mDeactivated) {
            mDeactivated = false;
            refreshVisuals();
        }
    }

    /**
     * Deactivate edit part.
     * 
     * @see org.eclipse.gef.EditPart#deactivate()
     */
    @Override
    public void deactivate() {
        mDeactivated = true;
        // image must be disposed!
        Image image = ((ImageFigure) figure).getImage();
        // SWT images hold operating system resources that garbage collection does not free. The
        // current image is therefore disposed before the part is deactivated.
        if (image != null) {
            image.dispose();
        }
        super.deactivate();
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.workbench.modeldesigner.parts.AbstractModelObjectEditPart#createEditPoliciesModifying()
     */
    @Override
    protected void createEditPoliciesModifying() {
        // This is reached only for editable inputs, through createEditPolicies in the base class.
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new AbstractModelWidgettEditPolicy());
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.workbench.modeldesigner.parts.AbstractModelObjectEditPart#createEditPoliciesGlobal()
     */
    @Override
    void createEditPoliciesGlobal() {
        // no global edit policy
    }

}
