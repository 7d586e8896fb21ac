/*
 * Turns a DOM document into a DocumentView tree by walking the DOM with one event-tracking visitor
 * whose delegate is always the partial formatter on top of a stack. format pushes a
 * document-selecting formatter, which pushes the root formatter when it reaches the given
 * document, so DOM events reach whichever partial formatter is innermost. Per-run helpers
 * (deferred formatter, markers, notes, shared sizes, view factory) are built in
 * formatDependenciesInit before the walk and finished in formatDependenciesFinish after it. The
 * finish step formats pending borders, applies image updates, resolves markers and runs deferred
 * formatting, in that order. Contexts pushed into the global ContextRegistry are popped in finally
 * blocks, and a responsive context keeps media-query matches across calls until the content width
 * no longer fits them.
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

/**
 * Formatter of DOM Tree.
 * Produces DocumentView tree from the DOM objects.
 *
 *
 */
public class TonicFormatter implements Formatter, InstancePathHandler
{
    public static final int INFINITE_BREAKING_SIZE = 2146293096;

    /**
     * The top entry receives DOM events through mDomVisitor; pushPartialFormatter and
     * popPartialFormatter must be paired, and popping the last entry discards the visitor.
     */
    private final Stack<AbstractPartialFormatter> mPartialFormatterStack = new Stack<AbstractPartialFormatter>();


    /**
     * These are created once in the constructor and kept across format calls; the boundaries
     * register is cleared at each run start only when reformatting is disabled.
     */
    private final BordersFormatter mBordersFormatter;
    private final DocumentBoundariesRegister mBoundariesRegister;
    private final FontMetricsManager mFontMetricsManager;
    private final AttachmentManager mAttachmentManager;
    private final ImageManager mImageManager;
    private final Hyphenator mHyphenator;
    private final ParReformatManager mReformat;

    /**
     * Replaced by a fresh path at each run start and kept in step with the view factory by
     * setCurrentInstancePath.
     */
    private PartInstancePath mCurrentInstancePath = new PartInstancePath();
    private PartInstancePath.InstancePathMarker mBreakInstancePath;
    private PartInstancePath.InstancePathMarker mInitialInstancePath;
    /**
     * Created lazily by setDelegate and set to null when the formatter stack empties, so each
     * format run starts with a new visitor and new progress counters.
     */
    private EventTrackingDelegatingDOMVisitor mDomVisitor;
    private DeferredFormatter mDeferredFormatter;
    /**
     * Only the enable and disable methods change this flag; formatDependenciesInit leaves it
     * alone, so its value carries over between runs.
     */
    private boolean mDeferredFormattingDisabled;

    /**
     * Per-run helpers, all null before the first run; formatDependenciesInit replaces them, and
     * mNotesManager is set back to null by formatDependenciesFinish.
     */
    private MarkersManager mMarkersManager;
    private NotesManager mNotesManager;
    private ViewFactory mViewFactory;
    private SharedSizeRegister mSharedSize;
    private FormattingDetails mFormattingDetails;
    private FormatterConfigurationFacade mConfiguration;

    private EventLogger mEventLogger;
    private FormattingDefaults mDefaults;
    /**
     * Reset to true at every run start by formatDependenciesInit.
     */
    private boolean mAllowPageBreak = true;
    /**
     * These two fields form a single slot rather than a stack: a push overwrites any earlier
     * manager, and a pop succeeds only for the region that was stored.
     */
    private String mCaseCorrectionRegion = null;
    private CaseCorrectionManager mCaseCorrectionManager = null;
    /**
     * Non-null only during visitWithFilter, and getDomVisitor returns it in preference to
     * mDomVisitor.
     */
    private DelegatingDOMVisitor mFilter;
    /**
     * Set to true at run start when a DesignerContext is registered, and reset to false in
     * formatDependenciesFinish.
     */
    private boolean mDesignerFormatting = false;
    private ResponsiveContentSizeProvider mResponsiveContentSizeProvider;
    /**
     * Nesting depth of stretched cells; incStretchedCells and decStretchedCells must be paired so
     * that isInStretchedCell returns to false.
     */
    private int mStretchedCells = 0;
    /**
     * Kept for the lifetime of the formatter, so media-query matches recorded in one run can be
     * reused by the next.
     */
    private final ResponsiveContext mResponsiveContext = new ResponsiveContext();
    /**
     * Tells whether the previous run was responsive, so that entering or leaving responsive mode
     * resets the document's cached media-query properties.
     */
    private boolean mResponsiveModeActive;
    private ResponsiveManager mResponsiveManager = new ResponsiveManager();
    private boolean mRTLProcessingNeeded = false;
    private Tabs mInlineCombFieldTabStops;
    /**
     * Created on first push and set back to null whenever it empties, so null means no tables are
     * pending.
     */
    private Stack<PartialFormatterTable> mNeedResolveDirectionTables;
    private boolean mIgnoreKeep;
    /**
     * Set to null at each run start and filled lazily by addImageParamsUpdate; its entries run in
     * formatDependenciesFinish.
     */
    private ArrayList<ImageParamsUpdate> mImageParamsUpdate;
    private ParIdProvider mParIdProvider;
    private boolean mStaticContainerFormat;

    /**
     * Constructor.
     *
     * @param fontMetricsManager the font metric manager to use. Must not be null.
     * @param hyphenator              the hyphenator to use. May be null if no hyphenation is used.
     * @param attachmentManager       to embed and extract embedded attachments
     * @param imageManager            provides Images
     * @param configuration           the formatter's configuration
     */
    public TonicFormatter(FontMetricsManager fontMetricsManager,
                      Hyphenator hyphenator,
                      AttachmentManager attachmentManager,
                      ImageManager imageManager,
                      FormatterConfiguration configuration)
    {
        mFontMetricsManager = fontMetricsManager;
        mAttachmentManager = attachmentManager;
        mImageManager = imageManager;
        mHyphenator = hyphenator;
        // Must come after mHyphenator is assigned, because the configuration facade is built with
        // the hyphenator field.
        updateConfiguration(configuration);

        mBordersFormatter = new BordersFormatter();
        mBoundariesRegister = new DocumentBoundariesRegister();
        mReformat = new ParReformatManager();
    }

    /**
     * Builds a view tree for the DOM tree starting from the given document node.
     *
     * @param document    the document node
     * @param eventListener an optimal event listener to receive events during formatting (may be null if not used)
     * @param previousResult optional result of a previous call to format() on a redefined document. The method may use existing
     *                    contents of the tree during the current formatting call and optimise format results.
     *                    Pass null for the <code>previousResult</code> if such optimization is not possible or needed.
     * @throws FormatterException in case of any formatting error
     * @return the root of view tree (document view) if successful
     */
    @Override
    public DocumentView format(Document document, FormatterEventListener eventListener, DocumentView previousResult) throws FormatterException
    {
        // Builds fresh per-run helpers and the view factory before any partial formatter is
        // pushed, since pushPartialFormatter reads the formatting details.
        formatDependenciesInit(eventListener, previousResult);
        // Responsive handling needs both the configuration flag and a size provider, because
        // matching reads the provider's content width.
        if (mConfiguration.isResponsivePageMode() && mResponsiveContentSizeProvider != null)
        {
            // Cached matches are dropped when responsive mode has just been entered or a recorded
            // match no longer fits; for example, a style matched with min widths 600 and 900 stays
            // valid at width 750 but is stale at 950.
            if (!mResponsiveModeActive || !mResponsiveContext.isStillMatching())
            {
                mResponsiveContext.clear();
                document.resetCachedMediaQueryProperties();
            }
            mResponsiveModeActive = true;
            // Popped in the outer finally, which checks mResponsiveModeActive, so a push here is
            // always paired with a pop.
            ContextRegistry.getInstance().push(MediaQueryContext.class, mResponsiveContext);
        }
        else if (mResponsiveModeActive)
        {
            // On leaving responsive mode the cached media-query properties are reset, so styles
            // resolve again without width-based variants; no MediaQueryContext is pushed in this
            // branch.
            mResponsiveModeActive = false;
            document.resetCachedMediaQueryProperties();
        }

        PartialFormatterRoot rootFormatter = new PartialFormatterRoot(this, document);
        // The document-selecting formatter sits at the bottom; it pushes rootFormatter only when
        // the visit reaches the given document, so any other documents are skipped.
        pushPartialFormatter(new SelectedDocumentVisitor(this, document, rootFormatter));
        // Global functions stay disabled for the whole run; the previous setting is restored in
        // the outer finally.
        boolean gfEnabled = GlobalFunctionsContext.setEnabled(false);
        try
        {
            Element element = document.getRoot();
            if (element == null)
            {
                // With no root, the walk starts at the document node itself.
                element = document;
            }
            try
            {
                element.accept(getDomVisitor(), null);
            }
            catch (DOMVisitorException e)
            {
                // A FormatterException thrown inside a visitor callback is unwrapped, so callers
                // see the original exception; any other cause is wrapped in a new
                // FormatterException.
                if (e.getCause() instanceof FormatterException)
                {
                    throw (FormatterException) e.getCause();
                }
                throw new FormatterException(e);
            }

			boolean hasRoot = document.getRoot() != null;
			if (hasRoot)
			{
				// The root part instance path is made available to the finishing steps below and
				// popped in the inner finally.
				ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(document.getRoot().getRootPartInstance()));
			}

            // use design mode expressions if design mode is enabled for the element:
            DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
            // Design-mode expression evaluation applies only when a DesignerContext exists and
            // enables design mode for the start element.
            if (designerContext != null && designerContext.isDesignModeEnabled(element))
            {
                ContextRegistry.getInstance().push(ExpressionExecutorFactory.class, new DesignModeExpressionExecutorFactory());
            }
            // A language context is pushed only when no translation language is set and the walk
            // started at a Root.
            boolean pushLanguage = !TranslationLanguageContext.isSet() && element instanceof Root;
            if (pushLanguage)
            {
                ContextRegistry.getInstance().push(LanguageContext.class, ((Root) element).getLanguageContext());
            }
            if (hasRoot)
            {
                // Style constants are built from the root part's default styles, so the finishing
                // steps resolve constants against that part.
                ContextRegistry.getInstance().push(Constants.StyleConstantsContext.class, Constants.createContext((List) document.getRoot().getRootPart().getDefaultStyles()));
            }
            try
            {
                // The finishing steps run with the contexts above in place; the finally block uses
                // the same conditions as the pushes, so each pushed context is popped exactly
                // once.
                formatDependenciesFinish(false);
            }
            finally
            {
				if (hasRoot)
				{
					ContextRegistry.getInstance().pop(PartInstancePath.class);
					ContextRegistry.getInstance().pop(Constants.StyleConstantsContext.class);
				}
                if (designerContext != null && designerContext.isDesignModeEnabled(element))
                {
                    ContextRegistry.getInstance().pop(ExpressionExecutorFactory.class);
                }
                if (pushLanguage)
                {
                    ContextRegistry.getInstance().pop(LanguageContext.class);
                }
            }
            return rootFormatter.getView();
        }
        finally
        {
            // keep information whether optional containers were found during formatting for
            // later usage if formatting is not repeated
            mReformat.setOptionalContainers(rootFormatter.isOptionalContainersFound());
            GlobalFunctionsContext.setEnabled(gfEnabled);
            // Pops the document-selecting formatter pushed at the start; this calls its
            // finishFormatting and, once the stack is empty, drops the visitor.
            popPartialFormatter();
            if (mResponsiveModeActive)
            {
				ContextRegistry.getInstance().pop(MediaQueryContext.class);
            }
        }
    }

    @Override
    public DocumentView formatModelPreview(Root document, PartRef model,
										   AbstractPartInstance instance, String regionName, int targetWidth,
										   int targetHeight, int horizontalMargin, int verticalMargin)
			throws FormatterException {
        ContextRegistry contextRegistry = ContextRegistry.getInstance();

        // These start as null so that the finally block pops only what was actually pushed before
        // a failure.
        List<Class<? extends Context>> rootContexts = null, documentContexts = null;
        PartialFormatterModelPreview formatter = null;
        // Starts without an event listener or previous result, so the view factory gets no tree
        // walker and builds every view fresh.
        formatDependenciesInit(null, null);
        boolean gfEnabled = GlobalFunctionsContext.setEnabled(false);
        try {
            // Root contexts are pushed before document contexts, and the finally block pops them
            // in the reverse order.
            rootContexts = contextRegistry.pushContexts(document.getRoot());
            documentContexts = contextRegistry.pushContexts(document);
            formatter = new PartialFormatterModelPreview(this, model, instance,
                    regionName, targetWidth, targetHeight, horizontalMargin,
                    verticalMargin);
            pushPartialFormatter(formatter);
            try {
                // AbortOnPageBreakException ends the walk early, and the views built up to that
                // point are still finished and returned.
                document.accept(getDomVisitor(), null);
            } catch (PartialFormatterModelPreview.AbortOnPageBreakException e) {
                // exception is used to abort formatting after first page has
                // been detected, no action is necessary
            } catch (DOMVisitorException e) {
                if (e.getCause() instanceof FormatterException) {
                    throw (FormatterException) e.getCause();
                }
                throw new FormatterException(e);
            }
            // With modelPreview set, the finish skips image updates, marker resolution and
            // deferred formatting, but still formats borders and cleans up.
            formatDependenciesFinish(true);
            return formatter.getView();
        } finally {
            GlobalFunctionsContext.setEnabled(gfEnabled);
            // The formatter is popped only if it was pushed, because constructing it may throw
            // before the push.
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

    private void formatDependenciesInit(FormatterEventListener eventListener, DocumentView previousResult) {
        // Every run gets new managers, so marks, notes and deferred work from an earlier run do
        // not carry over; the cleanup object bundles the three for the view factory.
        mDeferredFormatter = new DeferredFormatter();
        mMarkersManager = new MarkersManager();
        mNotesManager = new NotesManager(this);
        mSharedSize = new SharedSizeRegister();
        mFormattingDetails = new FormattingDetails();
        FormatterCleanup formatterCleanup = FormatterCleanupImpl.create(mDeferredFormatter, mMarkersManager, mNotesManager);
        mCurrentInstancePath = new PartInstancePath();
        clearBreakInstancePath();
        // A previous result flagged as toxic by ViewPropertiesHandler is not reused, and the view
        // factory then builds every view fresh.
        if (previousResult != null && ViewPropertiesHandler.isToxic(previousResult))
        {
        	previousResult = null;
        }
        // When a usable previous result exists, the view factory receives a ViewTreeWalker over
        // it, so it can reuse existing views.
        mViewFactory = new ViewFactory(eventListener, getConfiguration(),
        		formatterCleanup, isReformatEnabled(),
        		previousResult == null ? null : new ViewTreeWalker(previousResult));
        mViewFactory.setCurrentInstancePath(mCurrentInstancePath);
        // Borders registered in an earlier run are kept only in reformat mode; otherwise each run
        // starts with an empty register.
        if (!isReformatEnabled())
        {
            mBoundariesRegister.clear();
        }
        mIgnoreKeep = false;
        mAllowPageBreak = true;
        mImageParamsUpdate = null;
        DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
        if (designerContext != null)
        {
            mDesignerFormatting = true;
        }
        // Installed for the whole run and uninstalled at the end of formatDependenciesFinish.
        if (mConfiguration.getDefaultEscapeOptions() != null)
        {
            EscapeOptionsConfig.install(mConfiguration.getDefaultEscapeOptions().getValue());
        }
    }

    private void formatDependenciesFinish(boolean modelPreview) throws CommandException {
        // Integer.MAX_VALUE lets bordersFormatting take every pending register.
        bordersFormatting(Integer.MAX_VALUE);

        if(!modelPreview) {
            if (mImageParamsUpdate != null)
            {
                for (ImageParamsUpdate u : mImageParamsUpdate)
                {
                    u.update();
                }

            }
            // Markers are resolved after the image updates and before notes cleanup and deferred
            // formatting.
            mMarkersManager.resolveMarkers();
        }
        mNotesManager.cleanup();
        if (!modelPreview)
        {
            // run deferred formatting *after* everything else has been done
            mDeferredFormatter.format(mViewFactory);
        }
        mDeferredFormatter.cleanup();
        mMarkersManager.cleanup();
        // The teardown resets per-run state, so getNotesManager returns null until the next run
        // starts.
        mDesignerFormatting = false;
        mNotesManager = null;
        mViewFactory.cleanup();
        EscapeOptionsConfig.uninstall();
    }

    /**
     * Formats at most upto pending border registers, always taking the head of the list and
     * removing it; for example, upto 2 with five pending formats two and leaves three. The loop
     * bound is computed once before any removal, so the shrinking list does not cut the loop
     * short. Nothing is done in reformat mode.
     */
    void bordersFormatting(int upto)
    {
        if (!isReformatEnabled())
        {
            logEvent("Borders", "begin");
            List<FormattableBoundariesRegister> formattableRegisters = mBoundariesRegister.getFormattableRegisters();
            for (int i = 0, size = Math.min(upto, formattableRegisters.size()); i < size; i++)
            {
                FormattableBoundariesRegister regionBox = formattableRegisters.remove(0);
                mBordersFormatter.format(regionBox, mViewFactory);
            }
            logEvent("Borders", "end");
        }
    }

    int getBorderRegistrySize()
    {
        return mBoundariesRegister.getFormattableRegisters().size();
    }

    @Override
    public void updateConfiguration(FormatterConfiguration configuration)
    {
        // Called from the constructor as well, so the facade always wraps the current hyphenator.
        mConfiguration = new FormatterConfigurationFacade(configuration, mHyphenator);
    }

    public ViewFactory getViewFactory()
    {
        return mViewFactory;
    }

    /**
     * The delegate is switched before the push, so the next DOM event goes to this formatter;
     * BoundariesAware formatters also push their margin, border and padding into the formatting
     * details.
     */
    public void pushPartialFormatter(AbstractPartialFormatter formatter)
    {
        setDelegate(formatter);
        mPartialFormatterStack.push(formatter);
        if (formatter instanceof BoundariesAware)
        {
            getFormattingDetails().pushMarginBorderPadding((BoundariesAware) formatter);
        }
    }

    /**
     * The first call creates the tracking visitor, and later calls only swap its delegate, so
     * event and progress tracking continue across nested formatters.
     */
    void setDelegate(DOMVisitor visitor)
    {
        if (mDomVisitor == null)
        {
            mDomVisitor = new EventTrackingDelegatingDOMVisitor(visitor);
        } else
        {
            mDomVisitor.setDelegate(visitor);
        }
    }

    /**
     * These three accessors are null-safe, returning neutral values when no format run is active.
     */
    Element getLastEventElement()
    {
        return mDomVisitor == null ? null : mDomVisitor.getLastEventElement();
    }

    LastEventType getLastEventType()
    {
        return mDomVisitor == null ? LastEventType.NONE : mDomVisitor.getLastEventType();
    }

    int getProgressCounter()
    {
        return mDomVisitor == null ? 0 : mDomVisitor.getProgressCounter();
    }

    /**
     * Requires an active run; with no visitor this fails with a NullPointerException.
     */
    AbstractPartialFormatter getTarget()
    {
        return (AbstractPartialFormatter) mDomVisitor.getTarget();
    }

    /**
     * Actions are popped in LIFO order, and an action may push more actions onto the same stack,
     * which the loop also runs until the stack is empty. Progress tracking is off while they run
     * and is restored even if an action throws.
     */
    public void runDelayedActions(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException
    {
        mDomVisitor.setTrackProgress(false);
        try
        {
            while (!actions.isEmpty())
            {
                DelayedAction action = actions.pop();
                action.run(this, options, actions);
            }
        }
        finally
        {
            mDomVisitor.setTrackProgress(true);
        }
    }

    public boolean isAllowPageBreak()
    {
        return mAllowPageBreak;
    }

    public void setAllowPageBreak(boolean allowPageBreak)
    {
        mAllowPageBreak = allowPageBreak;
    }

    /**
     * finishFormatting runs before the delegate moves back to the next formatter, and the
     * boundaries pop mirrors the push in pushPartialFormatter; popping an empty stack throws
     * EmptyStackException.
     */
    public AbstractPartialFormatter popPartialFormatter()
    {
        AbstractPartialFormatter formatter = mPartialFormatterStack.pop();
        formatter.finishFormatting();
        if (mPartialFormatterStack.isEmpty())
        {
            mDomVisitor = null;
        } else
        {
            setDelegate(mPartialFormatterStack.isEmpty() ? null : mPartialFormatterStack.peek());
        }
        if (formatter instanceof BoundariesAware)
        {
            getFormattingDetails().popMarginBorderPadding((BoundariesAware) formatter);
        }
        return formatter;
    }

    /**
     * Throws EmptyStackException when no partial formatter is pushed.
     */
    public AbstractPartialFormatter peekPartialFormatter()
    {
        return mPartialFormatterStack.peek();
    }

    FontMetricsManager getFontMetricsManager()
    {
        return mFontMetricsManager;
    }

    public AttachmentManager getAttachmentManager()
    {
        return mAttachmentManager;
    }

    public ImageManager getImageManager()
    {
        return mImageManager;
    }

    public DelegatingDOMVisitor getDomVisitor()
    {
        // A filter set by visitWithFilter takes precedence, so nested accept calls made during
        // filtering go through the filter.
        return mFilter != null ? mFilter : mDomVisitor;
    }

    @Override
    public FormatterConfigurationFacade getConfiguration()
    {
        return mConfiguration;
    }

    public void setEventLogger(EventLogger eventLogger)
    {
        this.mEventLogger = eventLogger;
    }

    /**
     * Does nothing when no logger is set.
     */
    public void logEvent(String evtGroup, String type)
    {
        if (mEventLogger != null)
        {
            mEventLogger.logEvent("Formatter", evtGroup, type);
        }
    }

    public boolean isReformatEnabled()
    {
        return mReformat.isEnabled();
    }

	public boolean isStaticContainerFormat() { return mStaticContainerFormat; }

	public void setStaticContainerFormat(boolean staticContainerFormat) { this.mStaticContainerFormat = staticContainerFormat; }

    /**
     * In reformat mode the view is confirmed only when the reformat manager accepts the id built
     * from the element and the part instance; otherwise every confirmation is passed on to the
     * view factory.
     */
    public void fireViewConfirmed(AbstractElement element, AbstractPartInstance currentInstance, ParentedView view)
    {
        if (!isReformatEnabled())
        {
            getViewFactory().fireViewConfirmed(element, view, currentInstance);
        } else
        {
            String gid = ViewFactory.makeViewId(element, currentInstance);
            if (mReformat.confirmElementProcessed(gid))
            {
                getViewFactory().fireViewConfirmed(element, view, currentInstance);
            }
        }
    }

    public void fireViewReused(Par element, BoxView view)
    {
        getViewFactory().fireViewReused(element, view);
    }

    public BordersFormatter getBordersFormatter()
    {
        return mBordersFormatter;
    }

    public DocumentBoundariesRegister getBoundariesRegister()
    {
        return mBoundariesRegister;
    }

    @Override
    public ReformatManager getReformatManager()
    {
        return mReformat;
    }

    public NotesManager getNotesManager()
    {
        return mNotesManager;
    }

    public MarkersManager getMarkersManager()
    {
        return mMarkersManager;
    }

    public DeferredFormatter getDeferredFormatter()
    {
        return mDeferredFormatter;
    }

    public boolean isDeferredFormattingDisabled()
    {
        return mDeferredFormattingDisabled;
    }

    public void disableDeferredFormatting()
    {
        this.mDeferredFormattingDisabled = true;
    }

    public void enableDeferredFormatting()
    {
        this.mDeferredFormattingDisabled = false;
    }

    public FormattingDetails getFormattingDetails()
    {
        return mFormattingDetails;
    }

    public SharedSizeRegister getSharedSize()
    {
        return mSharedSize;
    }

    @Override
    public PartInstancePath getCurrentInstancePath()
    {
        return mCurrentInstancePath;
    }

    @Override
    public void setCurrentInstancePath(PartInstancePath instancePath)
    {
        // Also updates the view factory, so it must only be called once a run has created one.
        this.mCurrentInstancePath = instancePath;
        mViewFactory.setCurrentInstancePath(instancePath);
    }

    public PartInstancePath.InstancePathMarker getBreakInstancePath()
    {
        return mBreakInstancePath;
    }

    public void setBreakInstancePath(PartInstancePath breakPattern)
    {
        // Each call wraps the path in a new marker object.
        this.mBreakInstancePath = new PartInstancePath.InstancePathMarker(breakPattern);
    }

    /**
     * The old marker is marked consumed before it is dropped, so any holder of that marker sees it
     * as used.
     */
    public void clearBreakInstancePath()
    {
        if (mBreakInstancePath != null)
        {
            mBreakInstancePath.setConsumed();
        }
        this.mBreakInstancePath = null;
    }

    public PartInstancePath.InstancePathMarker getInitialInstancePath()
    {
        return mInitialInstancePath;
    }

    /**
     * Passing null clears the initial marker.
     */
    public void setInitialInstancePath(PartInstancePath initialPattern)
    {
        PartInstancePath.InstancePathMarker newInitialInstancePath = null;
        if (initialPattern != null)
        {
            newInitialInstancePath = new PartInstancePath.InstancePathMarker(initialPattern);
        }
        this.mInitialInstancePath = newInitialInstancePath;
    }

    public FormattingDefaults getDefaults()
    {
        return mDefaults;
    }

    public void setDefaults(FormattingDefaults defaults)
    {
        mDefaults = defaults;
    }

    /**
     * For each style, records the media query, and the following one, that matched when the style
     * was first resolved; isStillMatching later checks those records against the current content
     * width.
     */
    private class ResponsiveContext implements MediaQueryContext
    {
        private class MediaQueryInfo
        {
            private MediaQuery mNextQuery = null;
            private MediaQuery mQuery = null;

            public MediaQueryInfo(MediaQuery query, MediaQuery nextQuery)
            {
                mQuery = query;
                mNextQuery = nextQuery;
            }

            public MediaQuery getQuery()
            {
                return mQuery;
            }

            public MediaQuery getNextQuery()
            {
                return mNextQuery;
            }
        }

        /**
         * Keyed by style; storeMatch keeps only the first entry for each style.
         */
        private final HashMap<AbstractStyle, MediaQueryInfo> mFoundMatches = new HashMap<AbstractStyle, MediaQueryInfo>();

        @Override
        public boolean match(MediaQuery query, MediaQuery nextQuery)
        {
            // Matches when minWidth <= px < the next query's min width, and a missing bound leaves
            // that side open; for example, with min widths 600 and 900, px 600 matches while px
            // 900 and 599 do not.
            int px = mResponsiveContentSizeProvider.provideContentWidth();
            PixelValue minWidth = query.getMinMediaWidth();
            PixelValue maxWidth = nextQuery == null ? null : nextQuery.getMinMediaWidth();

            boolean bMatch = true;

            if ((minWidth != null && !(minWidth.getValue() <= px)) || (maxWidth != null && !(maxWidth.getValue() > px)))
            {
                bMatch = false;
            }
            return bMatch;
        }

        @Override
        public void storeMatch(AbstractStyle style, MediaQuery query, MediaQuery nextQuery)
        {
            // Later matches for a style that is already recorded are ignored, so the first
            // resolution decides what is checked later.
            if (!mFoundMatches.containsKey(style))
            {
                mFoundMatches.put(style, new MediaQueryInfo(query, nextQuery));
            }
        }

        /**
         * Returns false at the first recorded entry that no longer matches or is no longer active,
         * and true when nothing is recorded.
         */
        public boolean isStillMatching()
        {
            for (Map.Entry<AbstractStyle, MediaQueryInfo> e : mFoundMatches.entrySet())
            {
                boolean bMatch = match(e.getValue().getQuery(), e.getValue().getNextQuery());
                // Besides matching the width, the style's active variant for the current width
                // must carry the recorded query; when there is no active variant, the record is
                // valid only if it holds MediaQuery.EMPTY.
                AbstractStyleVariant activeVariant = e.getKey().getActiveVariantByWidth(mResponsiveContentSizeProvider.provideContentWidth());
                boolean bIsStillActive = activeVariant == null
                        ? e.getValue().getQuery().equals(MediaQuery.EMPTY)
                        : e.getKey() == null ? activeVariant.getMediaQuery() == null : e.getValue().getQuery().equals(activeVariant.getMediaQuery());
                if (!bMatch || !bIsStillActive)
                {
                    return false;
                }
            }
            return true;
        }

        public void clear()
        {
            mFoundMatches.clear();
        }
	}

	/**
	 * Restricts formatting to one document: document-start events push that document's contexts,
	 * and only for the selected document is the root formatter pushed; for any other document the
	 * contexts are popped again and its children are skipped.
	 */
	class SelectedDocumentVisitor extends AbstractPartialFormatter {
        private final Document mSelectedDocument;
        private final PartialFormatterRoot mSelectedDocumentFormatter;
        private List<Class<? extends Context>> mRootContexts;
        private List<Class<? extends Context>> mDocumentContexts;

        SelectedDocumentVisitor(TonicFormatter formatter, Document selectedDocument,
				PartialFormatterRoot selectedDocumentFormatter) {
			super(formatter, null, null, null);
            mSelectedDocument = selectedDocument;
            mSelectedDocumentFormatter = selectedDocumentFormatter;
        }

        @Override
        public DOMVisitorResult visitDocumentStart(Document element, Map userData)
				throws DOMVisitorException {
            List<Class<? extends Context>> contexts = ContextRegistry.getInstance().pushContexts(element);
            if (element.equals(mSelectedDocument)) {
                mDocumentContexts = contexts;
                pushPartialFormatter(mSelectedDocumentFormatter);
                // After the root formatter is pushed, the same document-start event is sent again
                // through the visitor, so the root formatter also receives it.
                return TonicFormatter.this.getDomVisitor().visitDocumentStart(element, userData);
            }
            ContextRegistry.getInstance().popContexts(contexts);
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        @Override
        public String getName() {
            return "SelectedDocumentVisitor";
        }

        @Override
        public DOMVisitorResult visitRootStart(Root element, Map userData)
                throws DOMVisitorException {
            // Root contexts pushed here are popped in visitRootEnd, together with the selected
            // document's contexts.
            mRootContexts = ContextRegistry.getInstance().pushContexts(element);
            return super.visitRootStart(element, userData);
        }

        @Override
        public DOMVisitorResult visitRootEnd(Root element,
                                             DOMVisitorResult currentResult) throws DOMVisitorException {
            // Document contexts exist only if the selected document was reached.
            if (mDocumentContexts != null) {
                ContextRegistry.getInstance().popContexts(mDocumentContexts);
            }
            ContextRegistry.getInstance().popContexts(mRootContexts);
            return super.visitRootEnd(element, currentResult);
        }
    }

    /**
     * True when responsive page mode is configured or the output paging is PAGELESS.
     */
    public boolean isResponsivePageFormat()
    {
        if (!mConfiguration.isResponsivePageMode() && !isFreezingDomOnly())
        {
            return false;
        }
        return true;
    }

    public boolean isEditorMode()
    {
        return mConfiguration.isEditorMode();
    }

    public boolean isEndUsersEditorMode()
    {
        return mConfiguration.isEndUsersEditorMode();
    }

    public boolean isDrawCombFields()
    {
        return mConfiguration.isDrawCombFields();
    }

    public PageLayoutImageConfiguration getDrawPageLayout()
    {
        return mConfiguration.getDrawPageLayout();
    }

    public void pushCaseCorrectionManager(String region, CaseCorrectionManager caseCorrectionManager)
    {
        mCaseCorrectionRegion = region;
        mCaseCorrectionManager = caseCorrectionManager;
    }

    /**
     * Returns the stored manager and empties the slot only when the region matches; otherwise it
     * returns null and leaves the slot unchanged.
     */
    public CaseCorrectionManager popCaseCorrectionManager(String region)
    {
        if (mCaseCorrectionRegion != null && mCaseCorrectionRegion.equals(region))
        {
            CaseCorrectionManager result = mCaseCorrectionManager;
            mCaseCorrectionRegion = null;
            mCaseCorrectionManager = null;
            return result;
        }
        return null;
    }

    /**
     * The filter is visible through getDomVisitor for the whole walk and is cleared even if the
     * walk throws.
     */
    public void visitWithFilter(Element element, DelegatingDOMVisitor filter, Map userData) throws DOMVisitorException
    {
        mFilter = filter;
        try
        {
            element.accept(filter, userData);
        }
        finally
        {
            mFilter = null;
        }
    }

    public boolean isDesignerFormatting()
    {
        return mDesignerFormatting;
    }

    public boolean isIncludeSectionIndex()
    {
        return mConfiguration.isIncludeSectionIndex();
    }

    public void setResponsiveContentSizeProvider(ResponsiveContentSizeProvider responsiveContentSizeProvider)
    {
        this.mResponsiveContentSizeProvider = responsiveContentSizeProvider;
    }

    public ResponsiveContentSizeProvider getResponsiveContentSizeProvider()
    {
        return mResponsiveContentSizeProvider;
    }

    /**
     * True while at least one stretched cell is open, that is, while increments exceed decrements.
     */
    public boolean isInStretchedCell()
    {
        if (mStretchedCells > 0)
        {
            return true;
        }
        return false;
    }

    public void incStretchedCells()
    {
        mStretchedCells++;
    }

    public void decStretchedCells()
    {
        mStretchedCells--;
    }

    public boolean isFreezingDomOnly()
    {
        if (getOutputPaging() == OutputPaging.PAGELESS)
        {
            return true;
        }
        return false;
    }

    public OutputPaging getOutputPaging()
    {
        return mConfiguration.getOutputPaging();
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

    public void addResponsiveFillView(ParentedView view)
    {
        mResponsiveManager.addResponsiveFillView(view);
    }

    public List<ParentedView> getResponsiveFillViews()
    {
        return mResponsiveManager.getResponsiveFillViews();
    }

    public ResponsiveManager getResponsiveManager() {
        return mResponsiveManager;
    }

    public void setRTLProcessingNeeded(boolean rTLProcessingNeeded)
    {
        this.mRTLProcessingNeeded = rTLProcessingNeeded;
    }

    public boolean isRTLProcessingNeeded()
    {
        return mRTLProcessingNeeded;
    }

    public Tabs getInlineCombFieldTabStops()
    {
        return mInlineCombFieldTabStops;
    }

    public void setInlineCombFieldTabStops(Tabs inlineCombFieldTabStops)
    {
        this.mInlineCombFieldTabStops = inlineCombFieldTabStops;
    }

    /**
     * Tables are recorded only when reformatting is disabled; the stack is created on first use.
     */
    public void pushNeedResolveDirectionTable(PartialFormatterTable table)
    {
        if (!isReformatEnabled())
        {
            if (mNeedResolveDirectionTables == null)
            {
                mNeedResolveDirectionTables = new Stack<>();
            }
            mNeedResolveDirectionTables.push(table);
        }
    }

    /**
     * The table is removed only if it is on top; in any case the stack is released once it is
     * empty.
     */
    public void popNeedResolveDirectionTable(PartialFormatterTable table)
    {
        if (mNeedResolveDirectionTables != null)
        {
            if (mNeedResolveDirectionTables.peek() == table)
            {
                mNeedResolveDirectionTables.pop();
            }
            if (mNeedResolveDirectionTables.isEmpty())
            {
                mNeedResolveDirectionTables = null;
            }
        }
    }

    public void setTableDefaultTextDirection(TextDirection direction)
    {
        // apply the given text direction to all pending tables and forget them
        if (mNeedResolveDirectionTables != null)
        {
            // Tables receive the direction from the most recently pushed outward, and clearing the
            // stack means later calls affect only tables pushed afterwards.
            while (!mNeedResolveDirectionTables.isEmpty())
            {
                mNeedResolveDirectionTables.pop().setDefaultTextDirection(direction);
            }
        }
        mNeedResolveDirectionTables = null;
    }

    boolean isIgnoreKeep()
    {
        return mIgnoreKeep;
    }

    void setIgnoreKeep(boolean ignoreKeep)
    {
        this.mIgnoreKeep = ignoreKeep;
    }

    /**
     * Updates gathered during the walk run in formatDependenciesFinish for normal runs only, not
     * for model previews.
     */
    public void addImageParamsUpdate(ImageParamsUpdate update)
    {
        if (mImageParamsUpdate == null)
        {
            mImageParamsUpdate = new ArrayList<ImageParamsUpdate>();
        }
        mImageParamsUpdate.add(update);
    }

    public class ParIdProvider
    {
        /**
         * Iterates the java.util.Stack from bottom to top, so it returns the element id of the
         * outermost paragraph formatter that has a view; with two nested paragraphs that both have
         * views, the outer one's id is returned, and null when none qualifies.
         */
        public String provideActiveParId()
        {
            for (AbstractPartialFormatter partialFormatter : mPartialFormatterStack)
            {
                if (partialFormatter instanceof PartialFormatterParagraph)
                {
                    final BoxView view = partialFormatter.getView();
                    if (view != null)
                    {
                        return view.getElementId();
                    }
                }
            }
            return null;
        }
    }

    @Override
    public ParIdProvider getParIdProvider()
    {
        // Created lazily and reused; it reads the live formatter stack each time it is asked.
        if (mParIdProvider == null)
        {
            mParIdProvider = new ParIdProvider();
        }
        return mParIdProvider;
    }
}
