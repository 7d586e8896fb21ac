package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.format.Formatter;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.function.Supplier;

/**
 * Keeps the inputs of the last shown preview so that refresh can format it again with the same
 * arguments.
 */
public abstract class AbstractModelPreviewManager {
    /** Supplies a formatter for formatting a model preview document view */
    private final Supplier<Formatter> mFormatterSupplier;

    private boolean mShowing;

    private Root mDocument;
    private RegionView mCurrentRegion;
    private PartRef mModel;
    private AbstractPartInstance mInstance;

    /**
     * Creates a new model preview manager
     *
     * @param formatterSupplier supplies a formatter for formatting the model preview
     */
    public AbstractModelPreviewManager(Supplier<Formatter> formatterSupplier) {
        mFormatterSupplier = formatterSupplier;
    }

    /**
     * Prepares title or description definition of a model
     *
     * @param currentRegion current region the model is about
     * @param titleText title text (or <code>null</code>)
     * @param descriptionText description text (or <code>null</code>)
     */
    public void prepareTitles(RegionView currentRegion, String titleText, String descriptionText) {
        // Without a region, the A4 page size in mpt is used.
        int width = (currentRegion == null) ? PageSize.A4.getWidth().getMpt() : currentRegion.getWidth();
        int height = (currentRegion == null) ? PageSize.A4.getHeight().getMpt() : currentRegion.getHeight();

        // The point lies 2800 mpt beyond the width, and 2800 mpt beyond the height raised to at
        // least the A4 height. For example, a 100000 by 50000 region gives x = 102800 and y = A4
        // height + 2800.
        prepare(titleText, descriptionText, Point.valueOf(width + 2800, Math.max(height, PageSize.A4.getHeight().getMpt()) + 2800));
    }

    /**
     * Shows a model preview at the current position
     *
     * @param document root of the document
     * @param currentRegion currently displayed region of the document
     * @param model model to show
     * @param instance instance of the model the preview is auto-generated for
     * @throws ResourceLoadPendingException if a resource is not yet fully loaded
     */
    public void showModelPreview(Root document, RegionView currentRegion, PartRef model, AbstractPartInstance instance) throws ResourceLoadPendingException {
        // The inputs are stored before formatting so refresh can repeat the call. A
        // FormatterException clears them again through hide().
        mDocument = document;
        mCurrentRegion = currentRegion;
        mModel = model;
        mInstance = instance;

        DocumentView modelPreview = null;
        boolean formatFailed = false;
        Formatter tonicFormatter = mFormatterSupplier.get();
        ContextExceptionCollector exceptionCollector = new ContextExceptionCollector();
        // Exceptions raised while formatting go to this collector instead of propagating. The pop
        // in finally keeps the registry stack balanced when formatting throws.
        ContextRegistry.getInstance().push(ContextExceptionHandler.class, exceptionCollector);
        try {
            String currentRegionName;
            int width, height;
            if (currentRegion != null) {
                currentRegionName = currentRegion.getProperty(FormatterStyleProperties.NAME);
                width = currentRegion.getWidth();
                height = currentRegion.getHeight();
            } else {
                currentRegionName = "Body";
                width = PageSize.A4.getWidth().getMpt();
                height = PageSize.A4.getHeight().getMpt();
            }
            // The height passed is never less than the A4 height, the same rule as in
            // prepareTitles.
            modelPreview = tonicFormatter.formatModelPreview(document, model, instance, currentRegionName, width,
                    Math.max(height, PageSize.A4.getHeight().getMpt()), 1400, 1400);

        } catch (FormatterException e) {
            // Execution continues after hide(). A pending resource load is still rethrown below,
            // but show is then not called.
            formatFailed = true;
            hide();
        } finally {
            ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
        }

        // Only the first collected ResourceLoadPendingException is rethrown, and the preview is
        // then not shown. Other collected exceptions are dropped. The stored inputs stay set, so a
        // later refresh can retry.
        if (exceptionCollector.hasExceptions()) {
            for (Object exception : exceptionCollector.getAllExceptions()) {
                if (exception instanceof ResourceLoadPendingException) {
                    // A pending resource load is passed on to the caller
                    throw (ResourceLoadPendingException) exception;
                }
            }
        }

        if (!formatFailed) {
            show(modelPreview);
        }
    }

    /**
     * Hides the model preview
     *
     * @return <code>true</code>, if the previewed model was attached at time of calling the method; <code>false</code> otherwise
     */
    public final boolean hide() {
        // The result depends on whether the model is attached, not on mShowing.
        boolean wasShowing = mModel != null && mModel.isAttached();
        mShowing = false;
        mDocument = null;
        mCurrentRegion = null;
        mInstance = null;
        mModel = null;
        doHide();
        return wasShowing;
    }

    public abstract void doHide();
    /**
     * Prepares the title and description texts of the preview
     *
     * @param titleText title text (or <code>null</code>)
     * @param descriptionText description text (or <code>null</code>)
     * @param position point derived from the region size
     */
   protected abstract void prepare(String titleText, String descriptionText, Point position);

    /**
     * Shows a view after it was successfully formatted
     * @param modelPreview the preview visualized
     */
    protected final void show(DocumentView modelPreview) {
        mShowing = true;
        doShow(modelPreview);
    }

    /**
     * Shows the model preview
     * @param modelPreview model preview definition
     */
    protected abstract void doShow(DocumentView modelPreview);

    /**
     * Re-formats the current model preview
     */
    public void refresh() {
        // Runs only after a successful show. It reuses the inputs stored by the last
        // showModelPreview.
        if (mShowing) {
            try {
                showModelPreview(mDocument, mCurrentRegion, mModel, mInstance);
            } catch (ResourceLoadPendingException e) {
                // Pending resources are ignored on refresh
            }
        }
    }
}
