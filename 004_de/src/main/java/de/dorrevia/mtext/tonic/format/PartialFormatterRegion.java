/*
 * Formats one page region. The constructor records the region and takes over a case-correction
 * manager queued under the region's name, or makes a fresh one if none is queued. For an
 * artificial region it also pushes an exception handler onto the context registry and disables
 * deferred formatting, and popPartialFormatter undoes both. That handler drops element and
 * formatter exceptions and passes every other exception to the handler that was registered before
 * it. An automatic break of the region while no page content has been detected is reported as
 * content too big and refused.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.data.DataException;
import de.dorrevia.mtext.tonic.data.DataExceptionHandler;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.RegionView;

public class PartialFormatterRegion extends AbstractPartialFormatterRegion {

    private final Region mRegion;

    /**
     * Set only for artificial regions. A non-null value tells popPartialFormatter to pop the
     * handler and re-enable deferred formatting.
     */
    private IgnoreFormattingExceptionHandler mExceptionHandler;

    private static final class IgnoreFormattingExceptionHandler
            implements ContextExceptionHandler, DataExceptionHandler, ResourceLoaderExceptionHandler {

        private final ContextExceptionHandler mOriginalHandler;

        public IgnoreFormattingExceptionHandler() {
            // Reads the handler that is registered when this handler is built. The region
            // constructor builds it before pushing it, so this is the previous handler, which may
            // be null.
            mOriginalHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
        }

        @Override
        public void handleUncategorizedException(Exception e) {
            // ElementException and FormatterException are dropped without a trace. Any other
            // exception goes to the previous handler, or is rethrown wrapped in a RuntimeException
            // when there was no previous handler.
            if (!(e instanceof ElementException || e instanceof FormatterException)) {
                if (mOriginalHandler == null) {
                    throw new RuntimeException("Unhandled exception", e);
                }
                mOriginalHandler.handleUncategorizedException(e);
            }
        }

        @Override
        public void handleResourceLoadPending(ResourceLoadPendingException exception) {
            // Delegates only when the previous handler also implements the specialised interface.
            // Otherwise the exception takes the uncategorized path, so it ends up rethrown if no
            // previous handler exists.
            if (mOriginalHandler instanceof ResourceLoaderExceptionHandler) {
                ((ResourceLoaderExceptionHandler) mOriginalHandler).handleResourceLoadPending(exception);
            } else {
                handleUncategorizedException(exception);
            }
        }

        @Override
        public void handleResourceLoaderException(ResourceLoaderException e) {
            if (mOriginalHandler instanceof ResourceLoaderExceptionHandler) {
                ((ResourceLoaderExceptionHandler) mOriginalHandler).handleResourceLoaderException(e);
            } else {
                handleUncategorizedException(e);
            }
        }

        @Override
        public void handleDataException(DataException e) {
            if (mOriginalHandler instanceof DataExceptionHandler) {
                ((DataExceptionHandler) mOriginalHandler).handleDataException(e);
            } else {
                handleUncategorizedException(e);
            }
        }
    }

    public PartialFormatterRegion(TonicFormatter formatter, PartialFormatterPage parent, RegionView regionView, Region region, boolean artificialRegion) {
        super(formatter, parent, regionView, null);
        mRegion = region;

        CaseCorrectionManager ccm = formatter.popCaseCorrectionManager(region.getName());
        // A manager popped for this region name is reused as-is. A null result falls back to a
        // new, empty manager.
        mCaseCorrectionManager = ccm == null ? new CaseCorrectionManager() : ccm;

        if (artificialRegion) {
            mExceptionHandler = new IgnoreFormattingExceptionHandler();
            // This push must be balanced by the pop in popPartialFormatter, or the handler stays
            // active for later formatting.
            ContextRegistry.getInstance().push(ContextExceptionHandler.class, mExceptionHandler);
            formatter.disableDeferredFormatting();
        }
    }

    @Override
    protected boolean initContentBefore(PartialFormatterPage parentFormatter) {
        return false;
    }

    /**
     * returns the region which is represented by the partial formatter region
     */
    private Region getRegion() {
        return mRegion;
    }

    @Override
    public String findRegionName() {
        return getRegion().getName();
    }

    @Override
    protected boolean checkCanBreakContainer(boolean manualBreak, boolean moveCompletely, boolean isLastLine, boolean pageContentDetected) {
        if (super.checkCanBreakContainer(manualBreak, moveCompletely, isLastLine, pageContentDetected)) {
            // The superclass allows the break, but a break that is neither manual nor preceded by
            // any detected page content is reported as content too big for the current region, and
            // the break is refused.
            if (!manualBreak && !pageContentDetected) {
                ElementException.globalHandler(new ElementException(null, FormatterMessagesService.Instance.get().
                        contentTooBig(getFormatter().getFormattingDetails().getCurrentRegionName())));
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean isOnlyViewOnCurrentPage() {
        BoxView view = getView();
        // True only when the region's view holds exactly one child view.
        if (view.getChildCount() == 1) {
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------
    // utility methods
    // ---------------------------------------------------------------------

    @Override
    public void popPartialFormatter() {
        super.popPartialFormatter();
        // The handler field doubles as the marker that this region was artificial and changed the
        // shared state in its constructor.
        if (mExceptionHandler != null) {
            ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
            getFormatter().enableDeferredFormatting();
        }
    }
}
