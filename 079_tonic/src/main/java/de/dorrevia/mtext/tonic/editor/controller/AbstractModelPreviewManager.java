/*
 * Formats and shows a preview of a part model inside a document region; subclasses own the window
 * through prepare, doShow and doHide. showModelPreview stores its arguments so refresh can run it
 * again while a preview is showing. During formatting it pushes an exception collector into the
 * context registry and pops it afterwards. A collected ResourceLoadPendingException is rethrown
 * before anything is shown. hide clears all stored state, after which refresh does nothing.
 */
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

public abstract class AbstractModelPreviewManager {
    private final Supplier<Formatter> mFormatterSupplier;
    private boolean mShowing;
    private Root mDocument;
    private RegionView mCurrentRegion;
    private PartRef mModel;
    private AbstractPartInstance mInstance;

    public AbstractModelPreviewManager(Supplier<Formatter> formatterSupplier) {
        mFormatterSupplier = formatterSupplier;
    }

    public void prepareTitles(RegionView currentRegion, String name, String type) {
        // Without a region the A4 page size in mpt is used for both dimensions.
        int regionWidth = currentRegion == null ? PageSize.A4.getWidth().getMpt() : currentRegion.getWidth();
        int regionHeight = currentRegion == null ? PageSize.A4.getHeight().getMpt() : currentRegion.getHeight();
        // The default content size adds 2800 to the width and to a height of at least A4 height; a
        // 10000-wide region gets width 12800, and any region shorter than A4 gets A4 height plus
        // 2800.
        prepare(name, type, Point.valueOf(regionWidth + 2800, Math.max(regionHeight, PageSize.A4.getHeight().getMpt()) + 2800));
    }

    public void showModelPreview(Root document, RegionView currentRegion, PartRef model, AbstractPartInstance instance)
            throws ResourceLoadPendingException {
        // Arguments are stored before formatting so refresh can repeat the same call; a formatter
        // failure clears them again through hide.
        mDocument = document;
        mCurrentRegion = currentRegion;
        mModel = model;
        mInstance = instance;
        DocumentView preview = null;
        Formatter formatter = mFormatterSupplier.get();
        ContextExceptionCollector handler = new ContextExceptionCollector();
        // Exceptions reported through ContextExceptionHandler while formatting go into this
        // collector; the finally block pops it even when formatting throws.
        ContextRegistry.getInstance().push(ContextExceptionHandler.class, handler);
        try {
            final String regionName;
            final int pageHeight, pageWidth;
            if (currentRegion != null) {
                regionName = currentRegion.getProperty(FormatterStyleProperties.NAME);
                pageHeight = currentRegion.getHeight();
                pageWidth = currentRegion.getWidth();
            } else {
                // Without a region the preview formats into a region named "Body" on an A4 page.
                regionName = "Body";
                pageHeight = PageSize.A4.getHeight().getMpt();
                pageWidth = PageSize.A4.getWidth().getMpt();
            }
            // The page height passed on is never below A4 height.
            preview = formatter.formatModelPreview(document, model, instance, regionName, pageWidth,
                    Math.max(pageHeight, PageSize.A4.getHeight().getMpt()), 1400, 1400);
        } catch (FormatterException e) {
            // On formatter failure the preview stays null and all stored state is cleared, so a
            // later refresh is a no-op.
            hide();
        } finally {
            ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
        }
        // This check runs before show, so a pending resource load suppresses the preview even when
        // formatting produced one; only the first such exception is rethrown, and other collected
        // exceptions are ignored.
        if (handler.hasExceptions()) {
            for (Exception exception : handler.getAllExceptions()) {
                if (exception instanceof ResourceLoadPendingException)
                    throw (ResourceLoadPendingException) exception;
            }
        }
        // After a formatter exception there is no preview, and hide() has already run.
        if (preview != null) {
            show(preview);
        }
    }

    /**
     * @return true, if hide also resulted in removing the preview model
     */
    public final boolean hide() {
        // Evaluated before the fields are cleared; true only when a model was set and is still
        // attached.
        boolean modelRemoved = mModel != null && mModel.isAttached();
        mShowing = false;
        mDocument = null;
        mCurrentRegion = null;
        mInstance = null;
        mModel = null;
        doHide();
        return modelRemoved;
    }

    public abstract void doHide();

    protected abstract void prepare(String headerText, String footerText, Point contentWindowDefaultSize);

    /**
     * Setting mShowing is what lets refresh re-run the preview later.
     */
    protected final void show(DocumentView preview) {
        mShowing = true;
        doShow(preview);
    }

    protected abstract void doShow(DocumentView preview);

    /**
     * Re-runs with the stored arguments; a pending resource load is swallowed, so doShow is
     * skipped and the window is left as it is.
     */
    public void refresh() {
        if (mShowing) {
            try {
                showModelPreview(mDocument, mCurrentRegion, mModel, mInstance);
            } catch (ResourceLoadPendingException ignored) {
            }
        }
    }
}
