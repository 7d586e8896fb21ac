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

/**
 * A partial formatter for the region element.
 */
public class PartialFormatterRegion extends AbstractPartialFormatterRegion {

	private final Region mRegion;

	/** Non-null only for artificial regions; handler that ignores formatting exceptions */
	private IgnoreFormattingExceptionHandler mExceptionHandler;
	
	/**
	 * Construct the formatter instance
	 * @param formatter the formatter
	 * @param parent parent formatter
	 * @param view region view
	 * @param region instance of the region element
	 * @param artificialRegion whether the region is artificially added without existence in template
	 */
	public PartialFormatterRegion(TonicFormatter formatter,
			PartialFormatterPage parent, RegionView view, Region region, boolean artificialRegion) {
		super(formatter, parent, view, null);
		mRegion = region;
		
		// get CCM for this region, or create a new one if there is none
		CaseCorrectionManager ccm = formatter.popCaseCorrectionManager(region.getName());
		// A manager stored for this region name is taken over and removed from the formatter. A
		// fresh one is used when none is stored.
		mCaseCorrectionManager = (ccm == null) ? new CaseCorrectionManager() : ccm;
		
		if (artificialRegion) {
			// ignore formatting exceptions, pass on all others
			mExceptionHandler = new IgnoreFormattingExceptionHandler();
			// The handler is built, and so reads the handler already on top of the registry,
			// before it is pushed. It stays in force until popPartialFormatter pops it again.
			ContextRegistry.getInstance().push(ContextExceptionHandler.class, mExceptionHandler);
			
			// switch off the use of deferred formatting
			formatter.disableDeferredFormatting();
		}
	}

	/**
	 * Nothing to initialize before the content of a region.
	 * @param parentFormatter
	 * 		parent formatter
	 * @return always false
	 */
	@Override
	protected boolean initContentBefore(PartialFormatterPage parentFormatter) {
		return false;
	}

	/**
	 * Return the region element the partial formatter works with
	 * @return region element
	 */
	private Region getRegion() {
		return mRegion;
	}
	
	/**
	 * Return the name of the region
	 * @return name of the region
	 */
	@Override
	public String findRegionName() {
		return getRegion().getName();
	}

	@Override
	protected boolean checkCanBreakContainer(boolean manualBreak, boolean moveCompletely,
			boolean isLastLine, boolean pageContentDetected) {
		// A break the parent allows is still refused when it is not manual and the page has no
		// content yet. That case is reported as content too big.
		if (super.checkCanBreakContainer(manualBreak, moveCompletely, isLastLine, pageContentDetected)) {
			// report the content as too big if the break is not manual and no page content was detected
			if (!manualBreak && !pageContentDetected) {
				ElementException.globalHandler(new ElementException(null, 
						FormatterMessagesService.Instance.get().contentTooBig(
						getFormatter().getFormattingDetails().getCurrentRegionName())));
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}


	/**
	 * Indicate whether the view of this region has exactly one child.
	 * @return true if the view has exactly one child, false otherwise
	 */
	@Override
	protected boolean isOnlyViewOnCurrentPage() {
		BoxView thisView = this.getView();
		if (thisView.getChildCount() == 1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void popPartialFormatter() {
		super.popPartialFormatter();
		// Only artificial regions set mExceptionHandler, so this undoes exactly the push and the
		// disabling of deferred formatting done in the constructor.
		if (mExceptionHandler != null) {
			// pop back the normal handling
			ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
			
			// switch back deferred formatting
			getFormatter().enableDeferredFormatting();
		}
	}

	private static final class IgnoreFormattingExceptionHandler implements ContextExceptionHandler, DataExceptionHandler, ResourceLoaderExceptionHandler {
		
		/** Possibly original global handler that exists before this one was created */
		private final ContextExceptionHandler mOriginalHandler;
		
		/**
		 * Construct the handler and get the original handler for passing on other exceptions
		 */
		public IgnoreFormattingExceptionHandler() {
			mOriginalHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
		}

		@Override
		public void handleUncategorizedException(Exception ex) {
			// ElementException and FormatterException are silently dropped. Any other exception
			// goes to the earlier handler, or is thrown as a RuntimeException when there was none.
			if (!(ex instanceof ElementException || ex instanceof FormatterException)) {
				if (mOriginalHandler == null) {
					throw new RuntimeException("Unhandled exception", ex);
				} else {
					mOriginalHandler.handleUncategorizedException(ex);
				}
			}
		}

		@Override
		public void handleResourceLoadPending(
				ResourceLoadPendingException ex) {
			// The earlier handler gets this only if it implements the matching handler interface.
			// Otherwise the exception takes the uncategorized path.
			if (mOriginalHandler instanceof ResourceLoaderExceptionHandler) {
				((ResourceLoaderExceptionHandler)mOriginalHandler).handleResourceLoadPending(ex);
			} else {
				handleUncategorizedException(ex);
			}
		}

		@Override
		public void handleResourceLoaderException(
				ResourceLoaderException ex) {
			if (mOriginalHandler instanceof ResourceLoaderExceptionHandler) {
				((ResourceLoaderExceptionHandler)mOriginalHandler).handleResourceLoaderException(ex);
			} else {
				handleUncategorizedException(ex);
			}
		}

		@Override
		public void handleDataException(DataException ex) {
			// Data exceptions follow the same rule: the matching interface on the earlier handler,
			// otherwise the uncategorized path.
			if (mOriginalHandler instanceof DataExceptionHandler) {
				((DataExceptionHandler)mOriginalHandler).handleDataException(ex);
			} else {
				handleUncategorizedException(ex);
			}
		}

	}

}
