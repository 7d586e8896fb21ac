/*
 * Paints the content designer view with the shared GC-based painter and adds two things: the
 * document visitor it creates receives the activated view manager, and each paint pass runs with
 * the designer's exception handler registered in the context registry. acceptAndFinish first
 * initialises the listener with the handler and pushes the handler. Afterwards it pops the handler
 * and lets the listener handle the collected errors, in a finally block so the registry stays
 * balanced even when painting throws. Both setters must be called before painting, because those
 * steps use the handler and the listener directly.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.tonic.editor.controller.PartInstanceProvider;
import de.dorrevia.mtext.tonic.resource.ImagePreviewCache;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.controls.InlineFieldManager;
import de.dorrevia.mtext.tonic.swt.viewpainter.AbstractViewModelPainter;
import de.dorrevia.mtext.tonic.swt.viewpainter.ActivatedViewManager;
import de.dorrevia.mtext.tonic.swt.viewpainter.PaintDocumentVisitor;
import de.dorrevia.mtext.tonic.swt.viewpainter.ViewModelPainterGC;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler.ContentDesignerExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerExceptionHandlerListener;

import java.awt.Color;

import org.apache.fop.fonts.FontInfo;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class ContentDesignerViewModelPainter extends ViewModelPainterGC {
    private ContentDesignerExceptionHandler mExceptionHandler;

    private ContentDesignerExceptionHandlerListener mExceptionHandlerListener;

    private ActivatedViewManager mActivatedViewManager;

    public ContentDesignerViewModelPainter(Display display, GC graphics, Rectangle clipRectPx, int contentWidthMpt,
            Color backgroundColor, IResourceProvider resourceProvider, ImagePreviewCache imageCache,
            AbstractViewModelPainter.ViewStateProvider viewStateProvider, PartInstanceProvider instanceProvider,
            InlineFieldManager inlineFieldManager, FontInfo fontInfo, ActivatedViewManager activatedViewManager) {
        // The editable-inline-fields flag is read from the plugin once, when the painter is built.
        super(display, graphics, clipRectPx, contentWidthMpt, backgroundColor, // NOSONAR
                resourceProvider, imageCache, instanceProvider, inlineFieldManager, fontInfo,
                ContentDesignerPlugin.getDefault().isEditableInlineFields());
        // The view state provider is not passed to the superclass; it is stored in the inherited
        // field instead.
        this.mViewStateProvider = viewStateProvider;
        mActivatedViewManager = activatedViewManager;
    }

    public void setExceptionHandler(ContentDesignerExceptionHandler exceptionHandler) {
        this.mExceptionHandler = exceptionHandler;
    }

    public void setExceptionHandlerListener(ContentDesignerExceptionHandlerListener exceptionHandlerListener) {
        this.mExceptionHandlerListener = exceptionHandlerListener;
    }

    @Override
    public void acceptAndFinish(ParentedView view) {
        prepareExceptionHandler();
        try {
            super.acceptAndFinish(view);
        } finally {
            finishExceptionHandler();
        }
    }

    @Override
    protected PaintDocumentVisitor createDocumentVisitor() {
        PaintDocumentVisitor documentVisitor = super.createDocumentVisitor();
        documentVisitor.setActivatedViewManager(mActivatedViewManager);
        return documentVisitor;
    }

    private void prepareExceptionHandler() {
        mExceptionHandlerListener.init(mExceptionHandler);
        ContextRegistry.getInstance().push(ContextExceptionHandler.class, mExceptionHandler);
    }

    private void finishExceptionHandler() {
        // The handler is popped before the listener processes the errors, so the listener works
        // with the registry already restored.
        ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
        mExceptionHandlerListener.handleErrors(mExceptionHandler);
    }
}
