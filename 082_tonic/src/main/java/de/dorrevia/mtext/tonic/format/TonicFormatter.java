/*
 * Formats a Document into a DocumentView by walking the DOM with one delegating visitor whose
 * delegate is always the top of a stack of partial formatters, so pushing or popping a formatter
 * changes who receives the next DOM events. format and formatModelPreview first build fresh
 * per-run helpers (view factory, deferred formatter, markers, notes, shared sizes), push the
 * contexts the traversal needs, run the traversal, then run a finishing phase for borders, image
 * updates, markers, notes and deferred work. Partial formatters reach that shared per-run state,
 * the current, break and initial instance paths and several flags through the getters and setters
 * here. Every push onto the formatter stack or the ContextRegistry is paired with a pop in a
 * finally block, and the pops depend on the same conditions as the pushes.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.TranslationLanguageContext;
import de.dorrevia.mtext.tonic.data.expression.DesignModeExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.data.validation.GlobalFunctionsContext;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.oms.OutputPaging;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.EscapeOptionsConfig;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.MediaQueryContext;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.DelegatingDOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.border.BordersFormatter;
import de.dorrevia.mtext.tonic.format.border.BoundariesAware;
import de.dorrevia.mtext.tonic.format.border.DocumentBoundariesRegister;
import de.dorrevia.mtext.tonic.format.border.FormattableBoundariesRegister;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfiguration;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfigurationFacade;
import de.dorrevia.mtext.tonic.format.configuration.FormattingDefaults;
import de.dorrevia.mtext.tonic.format.dimension.SharedSizeRegister;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.helper.DeferredFormatter;
import de.dorrevia.mtext.tonic.format.helper.FormatterCleanup;
import de.dorrevia.mtext.tonic.format.helper.FormatterCleanupImpl;
import de.dorrevia.mtext.tonic.format.helper.FormattingDetails;
import de.dorrevia.mtext.tonic.format.helper.InstancePathHandler;
import de.dorrevia.mtext.tonic.format.helper.ResponsiveContentSizeProvider;
import de.dorrevia.mtext.tonic.format.marker.MarkersManager;
import de.dorrevia.mtext.tonic.format.marker.NotesManager;
import de.dorrevia.mtext.tonic.format.partial.ParReformatManager;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.format.recycle.ViewTreeWalker;
import de.dorrevia.mtext.tonic.pli.PageLayoutImageConfiguration;
import de.dorrevia.mtext.tonic.resource.AttachmentManager;
import de.dorrevia.mtext.tonic.resource.ImageManager;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.resource.hyphenation.Hyphenator;
import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;
import de.dorrevia.mtext.tonic.utils.shared.logger.EventLogger;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class TonicFormatter implements Formatter, InstancePathHandler {

	/**
	 * Bottom visitor pushed by format: it keeps exactly one document's contexts on the registry at
	 * a time, and only for the selected document does it push the root partial formatter and
	 * forward the start event to it; any other document has its children skipped.
	 */
	class SelectedDocumentVisitor extends AbstractPartialFormatter {
		private final Document mSelectedDocument;
		private final PartialFormatterRoot mSelectedDocumentFormatter;
		private List<Class<? extends Context>> mRootContexts;
		private List<Class<? extends Context>> mDocumentContexts;
		
		SelectedDocumentVisitor(TonicFormatter pFormatter, Document pSelectedDocument, 
				PartialFormatterRoot pSelectedDocumentFormatter) {
			// The three nulls go straight to the base constructor; this visitor only filters
			// events and forwards them, so it builds no view of its own.
			super(pFormatter, null, null, null);
			mSelectedDocument = pSelectedDocument;
			mSelectedDocumentFormatter = pSelectedDocumentFormatter;
		}
		
		@Override
		public DOMVisitorResult visitDocumentStart(Document pElement, Map pUserData) throws DOMVisitorException {
			// The previous document's contexts are popped before the next document's are pushed,
			// so contexts from two sibling documents are never stacked together.
			if (mDocumentContexts != null) {
				ContextRegistry.getInstance().popContexts(mDocumentContexts);
			}
			mDocumentContexts = ContextRegistry.getInstance().pushContexts(new ContextSource[]{pElement});
			if (pElement.equals(mSelectedDocument)) {
				// After this push the delegate is the root formatter, so the call below reaches it
				// through the shared visitor rather than re-entering this method.
				pushPartialFormatter(mSelectedDocumentFormatter);
				return TonicFormatter.this.getDomVisitor().visitDocumentStart(pElement, pUserData);
			} else {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
		}
		
		@Override
		public String getName() {
			return "SelectedDocumentVisitor";
		}
		
		@Override
		public DOMVisitorResult visitRootStart(Root pElement, Map pUserData) throws DOMVisitorException {
			// Root contexts are pushed before the base handling so they are in place while the
			// root's children are visited; visitRootEnd pops them.
			mRootContexts = ContextRegistry.getInstance().pushContexts(new ContextSource[]{pElement});
			return super.visitRootStart(pElement, pUserData);
		}
		
		@Override
		public DOMVisitorResult visitRootEnd(Root pElement, DOMVisitorResult pResult) throws DOMVisitorException {
			// Document contexts were pushed after the root contexts, so they are popped first,
			// undoing the pushes in reverse order.
			if (mDocumentContexts != null) {
				ContextRegistry.getInstance().popContexts(mDocumentContexts);
			}
			ContextRegistry.getInstance().popContexts(mRootContexts);
			return super.visitRootEnd(pElement, pResult);
		}
		
	}
	
	public final static int INFINITE_BREAKING_SIZE = 2146293096;
	/**
	 * Top element is the current delegate of mDomVisitor; pushPartialFormatter and
	 * popPartialFormatter keep the two in step, and ParIdProvider scans it from the bottom up.
	 */
	private final Stack<AbstractPartialFormatter> mPartialFormatterStack = new Stack<AbstractPartialFormatter>();
		
	private final BordersFormatter mBordersFormatter;
	private final DocumentBoundariesRegister mBoundariesRegister;
	private final FontMetricsManager mFontMetricsManager;
	private final AttachmentManager mAttachmentManager;
	private final ImageManager mImageManager;
	private final Hyphenator mHyphenator;
	private final ParReformatManager mReformat;
	/**
	 * Reset to an empty path at the start of each run; setCurrentInstancePath also passes the new
	 * path on to the view factory.
	 */
	private PartInstancePath mCurrentInstancePath = new PartInstancePath();
	private PartInstancePath.InstancePathMarker mBreakInstancePath;
	private PartInstancePath.InstancePathMarker mInitialInstancePath;
	
	/**
	 * Created on the first push and set to null when the stack empties, so the last-event and
	 * progress getters return their defaults between runs.
	 */
	private EventTrackingDelegatingDOMVisitor mDomVisitor;
	private DeferredFormatter mDeferredFormatter;
	/**
	 * Only toggled by the enable and disable methods below; nothing in this class reads it except
	 * isDeferredFormattingDisabled.
	 */
	private boolean mDeferredFormattingDisabled;
	private MarkersManager mMarkersManager;
	private NotesManager mNotesManager;
	private ViewFactory mViewFactory;
	private SharedSizeRegister mSharedSize;
	private FormattingDetails mFormattingDetails;
	private FormatterConfigurationFacade mConfiguration;
	private EventLogger mEventLogger;
	private FormattingDefaults mDefaults;
	private boolean mAllowPageBreak = true;
	private String mCaseCorrectionRegion;
	private CaseCorrectionManager mCaseCorrectionManager;
	/**
	 * Non-null only while visitWithFilter runs; during that time getDomVisitor returns it instead
	 * of mDomVisitor.
	 */
	private DelegatingDOMVisitor mFilter;
	private boolean mDesignerFormatting = false;
	private ResponsiveContentSizeProvider mResponsiveContentSizeProvider;
	/**
	 * Nesting depth of stretched cells; incStretchedCells and decStretchedCells must be called in
	 * pairs for isInStretchedCell to stay correct.
	 */
	private int mStretchedCells;
	
	/**
	 * Kept across runs so cached media query matches from one format call can be checked against
	 * the current content width in the next one.
	 */
	private final ResponsiveContext mResponsiveContext = new ResponsiveContext();
	private boolean mResponsiveModeActive;
	private ResponsiveManager mResponsiveManager = new ResponsiveManager();
	private boolean mRTLProcessingNeeded;
	private Tabs mInlineCombFieldTabStops;
	private Stack<PartialFormatterTable> mNeedResolveDirectionTables;
	private boolean mIgnoreKeep;
	private ArrayList<ImageParamsUpdate> mImageParamsUpdate;
	private ParIdProvider mParIdProvider;
	private boolean mStaticContainerFormat;
	
	/**
	 * The hyphenator is assigned before updateConfiguration because the configuration facade is
	 * built with it.
	 */
	public TonicFormatter(FontMetricsManager pFontMetricsManager, Hyphenator pHyphenator,
			AttachmentManager pAttachmentManager, ImageManager pImageManager,
			FormatterConfiguration pConfiguration) {
		mFontMetricsManager = pFontMetricsManager;
		mAttachmentManager = pAttachmentManager;
		mImageManager = pImageManager;
		mHyphenator = pHyphenator;
		updateConfiguration(pConfiguration);
		
		mBordersFormatter = new BordersFormatter();
		mBoundariesRegister = new DocumentBoundariesRegister();
		mReformat = new ParReformatManager();
	}
	
	/**
	 * Runs a full formatting pass and returns the view of the root formatter; a
	 * DOMVisitorException whose cause is a FormatterException is rethrown as that cause, and any
	 * other is wrapped in a new FormatterException.
	 */
	@Override
	public DocumentView format(Document pDocument, FormatterEventListener pEventListener, DocumentView pPreviousResult) 
			throws FormatterException {
		// Must run first, because everything after it reads the fresh view factory, managers and
		// formatting details it creates.
		formatDependenciesInit(pEventListener, pPreviousResult);		
		// Responsive handling needs both the configuration flag and a content size provider;
		// without a provider the run takes the non-responsive branch.
		if (mConfiguration.isResponsivePageMode() && mResponsiveContentSizeProvider != null) {
			//reset cached media query results when responsive mode was inactive or the matches changed
			if (!mResponsiveModeActive || !mResponsiveContext.isStillMatching()) {
				mResponsiveContext.clear();
				pDocument.resetCachedMediaQueryProperties();
			}
			mResponsiveModeActive = true;
			// Pushed for the whole run; the outer finally pops it only when mResponsiveModeActive
			// is true, which is exactly when this push happened.
			ContextRegistry.getInstance().push(MediaQueryContext.class, mResponsiveContext);
		} else if (mResponsiveModeActive) {
			// When leaving responsive mode the cached media query properties are reset, so styles
			// are no longer resolved against the width from an earlier run.
			mResponsiveModeActive = false;
			pDocument.resetCachedMediaQueryProperties();
		}
		PartialFormatterRoot rootFormatter = new PartialFormatterRoot(this, pDocument);
		// The root formatter is not pushed here; SelectedDocumentVisitor pushes it when the
		// traversal reaches the selected document.
		pushPartialFormatter(new SelectedDocumentVisitor(this, pDocument, rootFormatter));
		// Global functions stay disabled during formatting; the previous state returned here is
		// restored in the outer finally.
		boolean gfEnabled = GlobalFunctionsContext.setEnabled(false);
		try {
			// Traversal starts at the root when there is one and at the document itself otherwise,
			// and the later context pushes depend on which case applies.
			Element element = pDocument.getRoot();
			if (element == null) {
				element = pDocument;
			}
			try {
				element.accept(getDomVisitor(), null);
			} catch (DOMVisitorException e) {
				if (e.getCause() instanceof FormatterException) {
					throw (FormatterException) e.getCause();
				} else {
					throw new FormatterException(e);
				}
			}
			// Contexts for the finishing phase are pushed here; each pop in the finally below is
			// guarded by the same condition as its push.
			boolean hasRoot = pDocument.getRoot() != null;
			if (hasRoot) {
				ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath((AbstractPartInstance) pDocument.getRoot().getRootPartInstance()));
			}
			DesignerContext dmc = ContextRegistry.getInstance().get(DesignerContext.class);
			if (dmc != null && dmc.isDesignModeEnabled(element)) {
				ContextRegistry.getInstance().push(ExpressionExecutorFactory.class, new DesignModeExpressionExecutorFactory());
			}
			// The root's language is pushed only when no translation language is already set, and
			// only when the traversal started at a Root.
			boolean pushLanguage = !TranslationLanguageContext.isSet() && element instanceof Root;
			if (pushLanguage) {
				ContextRegistry.getInstance().push(LanguageContext.class, ((Root) element).getLanguageContext());
			}

			if (hasRoot) {
				ContextRegistry.getInstance().push(Constants.StyleConstantsContext.class, 
				Constants.createContext((List) pDocument.getRoot().getRootPart().getDefaultStyles()));
			}
			try {
				formatDependenciesFinish(false);
			} finally {
				if (hasRoot) {
					ContextRegistry.getInstance().pop(PartInstancePath.class);
					ContextRegistry.getInstance().pop(Constants.StyleConstantsContext.class);
				}
				if (dmc != null && dmc.isDesignModeEnabled(element)) {
					ContextRegistry.getInstance().pop(ExpressionExecutorFactory.class);
				}
				if (pushLanguage) {
					ContextRegistry.getInstance().pop(LanguageContext.class);
				}
			}
			// The view is returned after the inner finally has popped the finishing contexts; the
			// outer finally still runs afterwards.
			return rootFormatter.getView();
		} finally {
			// Runs even when formatting fails, so the reformat manager always gets this run's
			// optional-container result.
			mReformat.setOptionalContainers(rootFormatter.isOptionalContainersFound());
			GlobalFunctionsContext.setEnabled(gfEnabled);
			// Balances the push made before the try; if the stack becomes empty, mDomVisitor is
			// dropped.
			popPartialFormatter();
			if (mResponsiveModeActive) {
				ContextRegistry.getInstance().pop(MediaQueryContext.class);
			}
		}
	}
	
	/**
	 * Formats one model into a preview view; with no SelectedDocumentVisitor here, it pushes the
	 * root and document contexts itself and pops them in reverse order in the finally.
	 */
	@Override
	public DocumentView formatModelPreview(Root pDocument, PartRef pModel, 
			AbstractPartInstance pInstance, String pRegion, int pWidth, int pHeight, 
			int pHorizontalMargin, int pVerticalMargin) throws FormatterException {
		ContextRegistry contextRegistry = ContextRegistry.getInstance();
		List<Class<? extends Context>> rootContexts = null;
		List<Class<? extends Context>> documentContexts = null;
		PartialFormatterModelPreview formatter = null;
		// No listener and no previous result, so the view factory builds every view fresh.
		formatDependenciesInit(null, null);
		boolean gfEnabled = GlobalFunctionsContext.setEnabled(false);
		try {
			rootContexts = contextRegistry.pushContexts(new ContextSource[]{pDocument.getRoot()});
			documentContexts = contextRegistry.pushContexts(new ContextSource[]{pDocument});
			formatter = new PartialFormatterModelPreview(
					this, pModel, pInstance, pRegion, pWidth, pHeight, pHorizontalMargin, pVerticalMargin);
			pushPartialFormatter(formatter);
			try {
				// An AbortOnPageBreakException is swallowed, so the traversal ends early and the
				// finishing phase and the view use whatever was formatted up to that point.
				pDocument.accept(getDomVisitor(), null);
			} catch (PartialFormatterModelPreview.AbortOnPageBreakException e) {
				//kann ignoriert werden
			} catch (DOMVisitorException e) {
				if (e.getCause() instanceof FormatterException) {
					throw (FormatterException) e.getCause();
				} else {
					throw new FormatterException(e);
				}
			}
			// Preview mode skips image parameter updates, marker resolution and deferred
			// formatting, but still formats borders and runs every cleanup.
			formatDependenciesFinish(true);
			return formatter.getView();
		} finally {
			GlobalFunctionsContext.setEnabled(gfEnabled);
			// formatter stays null if anything failed before it was pushed, so the stack is popped
			// only when this method actually pushed onto it.
			if (formatter != null) {
				popPartialFormatter();
			}
			if (documentContexts != null) {
				contextRegistry.popContexts(documentContexts);
			}
			if (rootContexts != null) {
				contextRegistry.popContexts(rootContexts);
			}
		}
	}
	
	/**
	 * Replaces the per-run helpers and resets per-run flags; the constructor-owned helpers
	 * (borders formatter, boundaries register, reformat manager) are kept.
	 */
	private void formatDependenciesInit(FormatterEventListener pEventListener,
			DocumentView pPreviousResult) {
		mDeferredFormatter = new DeferredFormatter();		
		mMarkersManager = new MarkersManager();
		mNotesManager = new NotesManager(this);
		mSharedSize = new SharedSizeRegister();
		mFormattingDetails = new FormattingDetails();
		FormatterCleanup formatterCleanup = FormatterCleanupImpl.create(mDeferredFormatter, mMarkersManager, mNotesManager); 
		mCurrentInstancePath = new PartInstancePath();
		clearBreakInstancePath();
		// A previous result marked toxic is dropped, so the view factory gets no tree walker and
		// cannot reuse views from it.
		if (pPreviousResult != null && ViewPropertiesHandler.isToxic(pPreviousResult)) {
			pPreviousResult = null;
		}
		mViewFactory = new ViewFactory(pEventListener, getConfiguration(), 
				formatterCleanup, isReformatEnabled(),
				pPreviousResult == null ? null : new ViewTreeWalker(pPreviousResult));
		mViewFactory.setCurrentInstancePath(mCurrentInstancePath);
		// Without reformatting the boundaries register is cleared on every run; with reformatting
		// its contents carry over into this run.
		if (!isReformatEnabled()) {
			mBoundariesRegister.clear();			
		}
		
		mIgnoreKeep = false;
		mAllowPageBreak = true;
		mImageParamsUpdate = null;
		DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
		// Set when a designer context is present and reset to false at the end of
		// formatDependenciesFinish.
		if (designerContext != null) {
			mDesignerFormatting = true;
		}
		// The escape options installed here are removed by EscapeOptionsConfig.uninstall at the
		// end of formatDependenciesFinish.
		if (mConfiguration.getDefaultEscapeOptions() != null) {
			EscapeOptionsConfig.install(mConfiguration.getDefaultEscapeOptions().getValue());
		}
	}

	
	/**
	 * The order matters: borders are formatted first, then image updates and marker resolution
	 * run, then notes cleanup, then deferred formatting, which needs the view factory before
	 * mViewFactory.cleanup.
	 */
	private void formatDependenciesFinish(boolean pPreview) throws CommandException {
		// Integer.MAX_VALUE means every remaining border register is processed.
		bordersFormatting(Integer.MAX_VALUE);
		if (!pPreview) {
			if (mImageParamsUpdate != null) {
				for (ImageParamsUpdate imageUpdate : mImageParamsUpdate) {
					imageUpdate.update();
				}
			}
			mMarkersManager.resolveMarkers();
		}
		mNotesManager.cleanup();
		if (!pPreview) {
			mDeferredFormatter.format(mViewFactory);
		}
		mDeferredFormatter.cleanup();
		mMarkersManager.cleanup();
		mDesignerFormatting = false;
		// After this, getNotesManager returns null until the next formatDependenciesInit.
		mNotesManager = null;
		mViewFactory.cleanup();
		EscapeOptionsConfig.uninstall();
	}
	
	/**
	 * Formats at most pUpto pending border registers from the front of the list and removes each
	 * one. Example: with 5 pending and pUpto 2, the first two are formatted and
	 * getBorderRegistrySize then returns 3. Does nothing while reformatting is enabled.
	 */
	void bordersFormatting(int pUpto) {
		if (!isReformatEnabled()) {
			logEvent("Borders", "begin");
			List<FormattableBoundariesRegister> formattableRegisters = mBoundariesRegister.getFormattableRegisters();
			// The bound is fixed before the loop because each iteration shrinks the list through
			// remove(0).
			int size = Math.min(pUpto, formattableRegisters.size());
			for (int i = 0; i < size; i++) {
				FormattableBoundariesRegister regionBox = formattableRegisters.remove(0);
				mBordersFormatter.format(regionBox, mViewFactory);
			}
			logEvent("Borders", "end");
		}
	}
	
	int getBorderRegistrySize() {
		return mBoundariesRegister.getFormattableRegisters().size();
	}
	
	@Override
	public void updateConfiguration(FormatterConfiguration pConfiguration) {
		mConfiguration = new FormatterConfigurationFacade(pConfiguration, mHyphenator);
	}

	public ViewFactory getViewFactory() {
		return mViewFactory;
	}

	/**
	 * The delegate is switched before the push; a BoundariesAware formatter also adds its margin,
	 * border and padding to the formatting details, and popPartialFormatter takes them off again.
	 */
	public void pushPartialFormatter(AbstractPartialFormatter pBoxView) {
		setDelegate(pBoxView);
		mPartialFormatterStack.push(pBoxView);
		if (pBoxView instanceof BoundariesAware) {
			getFormattingDetails().pushMarginBorderPadding((BoundariesAware) pBoxView);
		}
	}
	
	/**
	 * Reuses the one tracking visitor when it exists, so its last-event and progress state survive
	 * a change of delegate.
	 */
	void setDelegate(DOMVisitor pVisitor) {
		if (mDomVisitor == null) {
			mDomVisitor = new EventTrackingDelegatingDOMVisitor(pVisitor);
		} else {
			mDomVisitor.setDelegate(pVisitor);
		}
	}
	
	Element getLastEventElement() {
		return mDomVisitor == null ? null : mDomVisitor.getLastEventElement();
	}
	
	LastEventType getLastEventType() {
		return mDomVisitor == null ? LastEventType.NONE : mDomVisitor.getLastEventType();
	}
	
	int getProgressCounter() {
		return mDomVisitor == null ? 0 : mDomVisitor.getProgressCounter();
	}
	
	/**
	 * Requires a pushed formatter, since it reads the delegate of mDomVisitor and casts it to a
	 * partial formatter.
	 */
	AbstractPartialFormatter getTarget() {
		return (AbstractPartialFormatter) mDomVisitor.getTarget();
	}
	
	/**
	 * Runs actions last-in first-out until the stack is empty; each action gets the same stack and
	 * may push more actions onto it. Progress tracking is turned off while the actions run and
	 * turned back on even if one throws.
	 */
	public void runDelayedActions(Stack<DelayedAction> pActions, BreakContainerOptions pOptions) throws DOMVisitorException {
		mDomVisitor.setTrackProgress(false);
		try {
			while (!pActions.isEmpty()) {
				DelayedAction action = pActions.pop();
				action.run(this, pOptions, pActions);
			}
		} finally {
			mDomVisitor.setTrackProgress(true);
		}
	}
	
	public boolean isAllowPageBreak() {
		return mAllowPageBreak;
	}
	
	public void setAllowPageBreak(boolean pAllowPageBreak) {
		mAllowPageBreak = pAllowPageBreak;
	}

	/**
	 * finishFormatting runs before the delegate changes; when the stack becomes empty mDomVisitor
	 * is dropped, so the next push builds a new tracking visitor. Popping an empty stack throws
	 * EmptyStackException.
	 */
	public AbstractPartialFormatter popPartialFormatter() {
		AbstractPartialFormatter lBoxView = mPartialFormatterStack.pop();
		lBoxView.finishFormatting();
		if (mPartialFormatterStack.isEmpty()) {
			mDomVisitor = null;
		} else {
			setDelegate(mPartialFormatterStack.isEmpty() ? null : mPartialFormatterStack.peek());
		}
		if (lBoxView instanceof BoundariesAware) {
			getFormattingDetails().popMarginBorderPadding((BoundariesAware) lBoxView);
		}
		return lBoxView;
	}

	public AbstractPartialFormatter peekPartialFormatter() {
		return mPartialFormatterStack.peek();
	}

	FontMetricsManager getFontMetricsManager() {
		return mFontMetricsManager;
	}

	public AttachmentManager getAttachmentManager() {
		return mAttachmentManager;
	}

	public ImageManager getImageManager() {
		return mImageManager;
	}
	
	/**
	 * Partial formatters that forward events through this getter go through the filter while
	 * visitWithFilter is running.
	 */
	public DelegatingDOMVisitor getDomVisitor() {
	    return mFilter != null ? mFilter : mDomVisitor;
	}

	@Override
	public FormatterConfigurationFacade getConfiguration() {
		return mConfiguration;
	}

	public void setEventLogger(final EventLogger pEventLogger) {
		mEventLogger = pEventLogger;
	}
	
	public void logEvent(String pEvt, String pType) {
		if (mEventLogger != null) {
			mEventLogger.logEvent("Formatter", pEvt, pType);
		}
	}
	
	public boolean isReformatEnabled() {
		return mReformat.isEnabled();
	}
	
	public boolean isStaticContainerFormat() {
        return mStaticContainerFormat;
    }

    public void setStaticContainerFormat(boolean pStaticContainerFormat) {
        mStaticContainerFormat = pStaticContainerFormat;
    }

	/**
	 * Without reformatting every confirmation is passed on; with reformatting it is passed on only
	 * when the reformat manager accepts the id built from the element and its part instance.
	 */
	public void fireViewConfirmed(AbstractElement pElement, AbstractPartInstance pPartInstance, 
			ParentedView pBoxView) {
		if (!isReformatEnabled()) {
			getViewFactory().fireViewConfirmed(pElement, pBoxView, pPartInstance);
		} else {
			String gid = ViewFactory.makeViewId(pElement, pPartInstance);
			if (mReformat.confirmElementProcessed(gid)) {
				getViewFactory().fireViewConfirmed(pElement, pBoxView, pPartInstance);
			}
		}
	}

	public void fireViewReused(Par pElement, BoxView pBoxView) {
		getViewFactory().fireViewReused(pElement, pBoxView);
	}
	
	public BordersFormatter getBordersFormatter() {
		return mBordersFormatter;
	}

	public DocumentBoundariesRegister getBoundariesRegister() {
		return mBoundariesRegister;
	}

	@Override
	public ReformatManager getReformatManager() {
		return mReformat;
	}

	public NotesManager getNotesManager() {
		return mNotesManager;
	}

	public MarkersManager getMarkersManager() {
		return mMarkersManager;
	}

	public DeferredFormatter getDeferredFormatter() {
		return mDeferredFormatter;
	}
	
	public boolean isDeferredFormattingDisabled() {
		return mDeferredFormattingDisabled;
	}
	
	public void disableDeferredFormatting() {
		mDeferredFormattingDisabled = true;
	}
	
	public void enableDeferredFormatting() {
		mDeferredFormattingDisabled = false;
	}
	
	public FormattingDetails getFormattingDetails() {
		return mFormattingDetails;
	}
	
	public SharedSizeRegister getSharedSize() {
		return mSharedSize;
	}
	
	@Override
	public PartInstancePath getCurrentInstancePath() {
		return mCurrentInstancePath;
	}
	
	@Override
	public void setCurrentInstancePath(PartInstancePath pPatern) {
		// Requires the view factory from formatDependenciesInit, because the path is passed on to
		// it at once.
		mCurrentInstancePath = pPatern;
		mViewFactory.setCurrentInstancePath(pPatern);
	}
	
	public PartInstancePath.InstancePathMarker getBreakInstancePath() {
		return mBreakInstancePath;
	}
	
	public void setBreakInstancePath(PartInstancePath pPattern) {
		mBreakInstancePath = new PartInstancePath.InstancePathMarker(pPattern);
	}
	
	/**
	 * The old marker is marked consumed before it is dropped, so anyone still holding it sees that
	 * it has been used.
	 */
	public void clearBreakInstancePath() {
		if (mBreakInstancePath != null) {
			mBreakInstancePath.setConsumed();
		}
		mBreakInstancePath = null;
	}
	
	public PartInstancePath.InstancePathMarker getInitialInstancePath() {
		return mInitialInstancePath;
	}
	
	/**
	 * Passing null clears the initial path; otherwise the path is wrapped in a new marker.
	 */
	public void setInitialInstancePath(PartInstancePath pInitialPattern) {
		PartInstancePath.InstancePathMarker newInitialInstancePath = null;
		if (pInitialPattern != null) {
			newInitialInstancePath = new PartInstancePath.InstancePathMarker(pInitialPattern);
		}
		mInitialInstancePath = newInitialInstancePath;
	}

	public FormattingDefaults getDefaults() {
		return mDefaults;
	}

	public void setDefaults(FormattingDefaults pDefaults) {
		mDefaults = pDefaults;
	}

	public PageLayoutImageConfiguration getDrawPageLayout() {
		return mConfiguration.getDrawPageLayout();
	}

	public boolean isDrawCombFields() {		
		return mConfiguration.isDrawCombFields();
	}

	public boolean isEditorMode() {
		return mConfiguration.isEditorMode();
	}
	
	public boolean isEndUsersEditorMode() {
		return mConfiguration.isEndUsersEditorMode();
	}

	/**
	 * Holds a single region and manager pair; a second push overwrites the first.
	 */
	public void pushCaseCorrectionManager(String pRegion, CaseCorrectionManager pCaseCorrectionManager) {
		mCaseCorrectionRegion = pRegion;
		mCaseCorrectionManager = pCaseCorrectionManager;
	}
	
	/**
	 * Returns and clears the manager only when the region matches. Example: after push("a", m),
	 * pop("b") returns null and keeps the pair, and pop("a") returns m and clears it.
	 */
	public CaseCorrectionManager popCaseCorrectionManager(String pRegion) {
		if (mCaseCorrectionRegion != null && mCaseCorrectionRegion.equals(pRegion)) {
			CaseCorrectionManager ccManager = mCaseCorrectionManager;
			mCaseCorrectionRegion = null;
			mCaseCorrectionManager = null;
			return ccManager;
		}
		return null;
	}
	
	/**
	 * The filter is installed only for this one traversal and is removed in the finally, even if
	 * the visit throws.
	 */
	public void visitWithFilter(Element pElement, DelegatingDOMVisitor pFilter, Map pUserData) throws DOMVisitorException {
	    mFilter = pFilter;
	    try {
	        pElement.accept(pFilter, pUserData);
	    } finally {
	        mFilter = null;
	    }
	}

    public boolean isDesignerFormatting() {
        return mDesignerFormatting;
    }

    public boolean isIncludeSectionIndex() {
        return mConfiguration.isIncludeSectionIndex();
    }
    
    /**
     * True either from the configuration or when the output paging is PAGELESS.
     */
    public boolean isResponsivePageFormat() {
    	return mConfiguration.isResponsivePageMode() || isFreezingDomOnly();
    }
    
    public void setResponsiveContentSizeProvider(ResponsiveContentSizeProvider pResponsiveContentSizeProvider) {
        mResponsiveContentSizeProvider = pResponsiveContentSizeProvider;
    }
    
    public ResponsiveContentSizeProvider getResponsiveContentSizeProvider() {
        return mResponsiveContentSizeProvider;
    }

    public boolean isInStretchedCell() {
        return mStretchedCells > 0;
    }
    
    public void incStretchedCells() {
        mStretchedCells++;
    }
    
    public void decStretchedCells() {
        mStretchedCells--;
    }

    public boolean isFreezingDomOnly() {
        return getOutputPaging() == OutputPaging.PAGELESS;
    }
    
    public OutputPaging getOutputPaging() {
        return mConfiguration.getOutputPaging();
    }

    /**
     * Media query context backed by the current content width; it records which query matched for
     * each style, so the next format call can tell whether those cached results are still valid.
     */
    private class ResponsiveContext implements MediaQueryContext {

        /**
         * A query matches the half-open range from its own minimum width up to the next query's
         * minimum width, and a null bound leaves that side open. Example: min 600, next min 900
         * and width 750 gives true; width 900 gives false.
         */
        public boolean match(MediaQuery pQuery, MediaQuery pNextQuery) {
            //returns the current content size
            int px = mResponsiveContentSizeProvider.provideContentWidth();
            PixelValue minWidth = pQuery.getMinMediaWidth();
            PixelValue maxWidth = pNextQuery == null ? null : pNextQuery.getMinMediaWidth();
            if ((minWidth == null || minWidth.getValue() <= px) &&
                (maxWidth == null || maxWidth.getValue() > px)) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Only the first match stored for a style is kept; later calls for the same style leave it
         * unchanged.
         */
        public void storeMatch(AbstractStyle pStyle, MediaQuery pQuery, MediaQuery pNextQuery) {
            if (!mFoundMatches.containsKey(pStyle)) {
                mFoundMatches.put(pStyle, new MediaQueryInfo(pQuery, pNextQuery));
            }
        }
        
        private final HashMap<AbstractStyle, MediaQueryInfo> mFoundMatches = new HashMap<AbstractStyle, MediaQueryInfo>();

        private class MediaQueryInfo {
            private MediaQuery mNextQuery = null;
            private MediaQuery mQuery = null;
            
            public MediaQueryInfo(MediaQuery pQuery, MediaQuery pNextQuery) {
                mQuery = pQuery;
                mNextQuery = pNextQuery;
            }
            
            public MediaQuery getQuery() {
                return mQuery;
            }
            
            public MediaQuery getNextQuery() {
                return mNextQuery;
            }
        }

        /**
         * Returns false as soon as any cached entry no longer matches the current width or its
         * style's active variant has changed; an empty cache returns true, so format keeps it.
         */
        public boolean isStillMatching() {
            for (Map.Entry<AbstractStyle, MediaQueryInfo> e : mFoundMatches.entrySet()) {
                //Checks if every cached query still matches the current content width
                boolean matching = match(e.getValue().getQuery(), e.getValue().getNextQuery());
                //Checks if the new active style is the same as the matched
                //before.
                AbstractStyleVariant activeVariant = e.getKey().getActiveVariantByWidth(
                        mResponsiveContentSizeProvider.provideContentWidth());
                boolean isStillActive = (activeVariant == null ? 
                        e.getValue().getQuery().equals(MediaQuery.EMPTY) :
                            e.getKey() == null ? activeVariant.getMediaQuery() == null :
                                e.getValue().getQuery().equals(activeVariant.getMediaQuery()));
                
                if (!matching || !isStillActive) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Called by format when the cache is invalid and by clearResponsiveContext.
         */
        public void clear() {
            mFoundMatches.clear();
        }

    }

    public void addResponsiveFillView(ParentedView pView) {
        mResponsiveManager.addResponsiveFillView(pView);
    }

    public List<ParentedView> getResponsiveFillViews() {
        return mResponsiveManager.getResponsiveFillViews();
    }
    
    public ResponsiveManager getResponsiveManager() {
        return mResponsiveManager;
    }

    public void setRTLProcessingNeeded(boolean pRTLProcessingNeeded) {
        mRTLProcessingNeeded = pRTLProcessingNeeded;
    }
    
    public boolean isRTLProcessingNeeded() {
        return mRTLProcessingNeeded;
    }

    @Override
    public void clearResponsiveContext() {
        if (mResponsiveContext != null) {
            mResponsiveContext.clear();
        }
    }

    @Override
    public boolean isStillMatchingResponsiveContext() {
        return mResponsiveContext.isStillMatching();
    }

    public Tabs getInlineCombFieldTabStops() {
        return mInlineCombFieldTabStops;
    }
    
    public void setInlineCombFieldTabStops(Tabs pTabs) {
        mInlineCombFieldTabStops = pTabs;
    }
    
    /**
     * Tables are queued only when reformatting is disabled; the stack is created on first use.
     */
    public void pushNeedResolveDirectionTable(final PartialFormatterTable pPartialFormatterTable) {
        if (!isReformatEnabled()) {
            if (mNeedResolveDirectionTables == null) {
                mNeedResolveDirectionTables = new Stack<PartialFormatterTable>();
            }
            mNeedResolveDirectionTables.push(pPartialFormatterTable);
        }
    }

    /**
     * Pops only when the given table is on top; once the stack is empty it is set to null so the
     * next push creates a new one.
     */
    public void popNeedResolveDirectionTable(final PartialFormatterTable pPartialFormatterTable) {
        if (mNeedResolveDirectionTables != null) {
            if (mNeedResolveDirectionTables.peek() == pPartialFormatterTable) {
                mNeedResolveDirectionTables.pop();
            }
            if (mNeedResolveDirectionTables.isEmpty()) {
                mNeedResolveDirectionTables = null;
            }
        }
    }

    /**
     * Gives the direction to every queued table, innermost first, then empties the queue; without
     * queued tables it only clears the field.
     */
    public void setTableDefaultTextDirection(TextDirection pTextDirection) {
        if (mNeedResolveDirectionTables != null) {
            while (!mNeedResolveDirectionTables.isEmpty()) {
                mNeedResolveDirectionTables.pop().setDefaultTextDirection(pTextDirection);
            }
        }
        mNeedResolveDirectionTables = null;
    }
    
    boolean isIgnoreKeep() {
        return mIgnoreKeep;
    }
    
    void setIgnoreKeep(boolean pIgnoreKeep) {
        mIgnoreKeep = pIgnoreKeep;
    }

    /**
     * Collected during traversal and applied in formatDependenciesFinish for full runs only;
     * formatDependenciesInit resets the list to null.
     */
    public void addImageParamsUpdate(ImageParamsUpdate pImageParamsUpdate) {
        if (mImageParamsUpdate == null) {
            mImageParamsUpdate = new ArrayList<ImageParamsUpdate>();
        }
        mImageParamsUpdate.add(pImageParamsUpdate);
    }

    /**
     * java.util.Stack iterates from the bottom up, so this returns the element id of the outermost
     * paragraph formatter that has a view, skipping paragraph formatters whose view is still null;
     * it returns null when there is none.
     */
    public class ParIdProvider {
        
        public String provideActiveParId() {
            for (AbstractPartialFormatter pf : mPartialFormatterStack) {
                if (pf instanceof PartialFormatterParagraph) {
                    BoxView pv = pf.getView();
                    if (pv != null) {
                        return pv.getElementId();
                    }
                }    
            }
            return null;
        }
        
    }

    /**
     * Created lazily, and the same instance is returned on every later call for this formatter.
     */
    @Override
    public ParIdProvider getParIdProvider() {
        if (mParIdProvider == null) {
            mParIdProvider = new ParIdProvider();
        }
        return mParIdProvider;
    }
    

}
