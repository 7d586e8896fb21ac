package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.asynch.AsyncResourceLoadingExecutor;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfiguration;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ActionHandler;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.tonic.module.IDialogManager;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.module.Shortcut;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsKey;
import de.dorrevia.mtext.tonic.resource.font.FontServiceListener;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationLoaderService;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.ComponentInitializationException;
import de.dorrevia.mtext.tonic.ui.common.ContributionLanguage;
import de.dorrevia.mtext.tonic.ui.common.DialogHandlerListener;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.ui.common.ModelPreviewType;
import de.dorrevia.mtext.tonic.ui.common.Settings;
import de.dorrevia.mtext.tonic.ui.common.UIModification;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationTree;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Central editor controller. It owns the caret, selection handler, input handlers and listener
 * lists, and routes operations, dialogs, zoom and settings between the document, formatter and UI.
 */
public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider,
	RuntimeErrorHandler, UndoManager.UndoAffectedRefResourcesProvider
{
    private Logger mLogger;

    private ContributionLanguage mContributionLanguage = null;

    /**
     * Never null; it starts empty until roles are loaded.
     */
    private String[] mUserRoles = UserRolesContext.EMPTY;

    protected Document mDocument;

    private final FormatterFactory mFormatterFactory;

    private final List<ControllerEventListener> mControllerListeners = new ArrayList<ControllerEventListener>();
    private final List<OperationListener> mOperationListeners = new ArrayList<OperationListener>();
    private final List<ZoomListener> mZoomListeners = new ArrayList<ZoomListener>();
    private final List<PartChangeListener> mPartChangeListeners = new ArrayList<PartChangeListener>();

    private SpellCheckManager mSpellCheckManager;

    private final Caret mCaret = new Caret();
    protected final FormatterConfiguration mFormatterConfiguration;
    private SpanStyle.Builder mChangeStyleValue;

    private KeyboardEventHandler mKeyboardHandler;
    private FocusEventHandler mFocusHandler;
    private MouseEventHandler mMouseHandler;

    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

    protected final ActionStateManager mActionManager;

    /**
     * Zoom in percent; 100 means no scaling.
     */
    private int mCurrentZoom = 100;

    private ReformatManager.ReformatType mLastReformatType;
    private AbstractClipboardManager mClipboardManager;
    protected AbstractUIContributionManager mUIContributionManager;
    protected AbstractValidationManager mValidationManager;
    private boolean mUseInternalExceptionCollector;
    private AsyncResourceLoadingExecutor mAsynchExecutor;

    private IDialogManager mDialogManager;
    private Enum mCurrentAction;
    private Object mCurrentActionParameter;

    protected boolean mShowingModelPreview;
    protected ISettingsConsumer mSettingConsumer;

    protected TextInsertionChecker mTextInsertionChecker;
    private ModelPreviewType mModelPreviewType = ModelPreviewType.INLINE;
    private Long mShowSpinnerThreshold = 1000L;

    private boolean mAllowSaveAnywayInConflict;
    private boolean mOpenInResponsiveMode;

    protected InsertModelHighlightInfo mInsertModelHighlightInfo;
    public SupportModelHighlight mSupportModelHighlight;

    private void fireReformattingFinished(ReformatManager.ReformatType reformatType)
    {
	// This ends the "Formatting" log event and starts "Rendering", which fireDocumentRendered
	// ends. The last reformat type is kept for later reads.
	mLastReformatType = reformatType;
	logEvent("Formatting", false);
	// Listeners only learn whether this was a complete reformat, not the exact type.
	boolean complete = reformatType == ReformatManager.ReformatType.COMPLETE_REFORMAT;
	for (ControllerEventListener l : mControllerListeners)
	{
	    l.reformattingFinished(complete);
	}
	logEvent("Rendering", true);
    }

    private void fireDocumentRendered(AbstractEditor editor)
    {
	logEvent("Rendering", false);

	for (ControllerEventListener l : mControllerListeners)
	{
	    l.documentRendered(editor);
	}
    }

    protected void fireEditorFocusLost()
    {
	for (ControllerEventListener l : mControllerListeners)
	{
	    l.editorFocusLost();
	}
    }

    protected void fireEditorFocusGained()
    {
	for (ControllerEventListener l : mControllerListeners)
	{
	    l.editorFocusGained();
	}
    }

    private void firePropertiesShown(boolean shown)
    {
	for (ControllerEventListener l : mControllerListeners)
	{
	    l.propertiesShown(shown);
	}
    }

    private void fireShowFormatterSymbols(boolean enabled)
    {
	for (ControllerEventListener l : mControllerListeners)
	{
	    l.showFormatterSymbols(enabled);
	}
    }

    protected void fireToggleResponsivePageMode(boolean enabled)
    {
	for (ControllerEventListener l : mControllerListeners)
	{
	    l.toggleResponsivePageMode(enabled);
	}
    }


    public void showDialog(Enum code, Object parameter)
    {
	showDialog(code, parameter, null);
    }

    /**
     * Does nothing without a dialog manager. Initialisation failures are logged and not rethrown.
     */
    protected void showDialog(Enum code, Object parameter, DialogHandlerListener listener)
    {
	if (mDialogManager != null)
	{
	    try
	    {
		mDialogManager.showDialog(code, parameter, listener);
	    }
	    catch (ComponentInitializationException e)
	    {
		mLogger.warn(e.getMessage(), e);
	    }
	}
    }

    private void hideDialog(Enum code)
    {
	if (mDialogManager != null)
	{
	    mDialogManager.hideDialog(code);
	}
    }

    protected void fireDocumentAction(ActionCode code, Object data)
    {
	for (ControllerEventListener l : mControllerListeners)
	{
	    l.documentAction(code, data);
	}
    }

    public void fireEditorAction(ActionCode code, Object data)
    {
	for (ControllerEventListener l : mControllerListeners)
	{
	    l.editorAction(code, data);
	}
    }

    /**
     * Notifies the part change listeners with the user roles and the currently selected elements.
     *
     * @param previous the previous part
     * @param current the current part
     */
    private void firePartChanged(Part previous, Part current)
    {
	// The base context is pushed before the try so the finally block can always pop it. The
	// exception collector is pushed only when the internal collector is enabled and no handler is
	// registered yet, and it is popped only in that case.
	ContextExceptionCollector collector = null;
	ContextExceptionHandler contextExceptionHandler = (ContextExceptionHandler) ContextRegistry.getInstance()
		.get(ContextExceptionHandler.class);
	pushBaseContext();
	try
	{
	    // if the context exception handler is not set push local collector
	    if (mUseInternalExceptionCollector && contextExceptionHandler == null)
	    {
		collector = new ContextExceptionCollector();
		ContextRegistry.getInstance().push(ContextExceptionHandler.class, collector);
	    }
	    // Listeners get the elements for the current selection, or the caret element when nothing
	    // is selected.
	    List<Element> selectedElements = getSelectedElements(mTextSelectionHandler.getTextSelection());
	    for (PartChangeListener l : mPartChangeListeners)
	    {
		l.partChanged(previous, current, mUserRoles, selectedElements);
	    }
	}
	finally
	{
	    ContextRegistry.getInstance().pop(BaseContext.class);
	    if (collector != null)
	    {
		ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
	    }
	}
    }

    private void fireOperationFinished(Operation operation, TreePosition result)
    {
	for (OperationListener l : mOperationListeners)
	{
	    // The action and parameter in progress are passed along so listeners can tell which
	    // command produced the operation.
	    l.operationFinished(mCurrentAction, mCurrentActionParameter, operation, result);
	}
    }

    protected void fireBeforeOperationExecute()
    {
	for (OperationListener l : mOperationListeners)
	{
	    l.beforeExecuteOperation();
	}
    }

    protected void fireAfterOperationExecute()
    {
	for (OperationListener l : mOperationListeners)
	{
	    l.afterExecuteOperation();
	}
    }

    private void fireOperationExecuted(Operation operation, TreePosition result)
    {
	for (OperationListener l : mOperationListeners)
	{
	    l.operationExecuted(operation, result);
	}
    }

    private void fireUserRolesLoaded(String[] userRoles)
    {
	for (ControllerEventListener l : mControllerListeners)
	{
	    l.userRolesLoaded(userRoles);
	}
    }

    public HandlerRegistration addZoomListener(final ZoomListener l)
    {
	mZoomListeners.add(l);
	// The registration removes this same listener. Because the list allows duplicates, each
	// removal drops only one occurrence.
	return new HandlerRegistration()
	    {
		@Override
		public void removeHandler()
		{
		    removeZoomListener(l);
		}
	    };
    }

    public void removeZoomListener(ZoomListener l)
    {
	mZoomListeners.remove(l);
    }

    private void fireZoomChanged(double value)
    {
	// The selection is cleared before the listeners rescale and restored afterwards, so its
	// highlight is rebuilt at the new zoom. Spell-check marks and special-character markers are
	// then re-fired for the same reason.
	TextSelection selection = mTextSelectionHandler.getTextSelection();
	mTextSelectionHandler.clearTextSelection();

	for (ZoomListener l : mZoomListeners)
	{
	    l.zoomChanged(value);
	}
	mTextSelectionHandler.handleTextSelection(selection);
	if (mSpellCheckManager != null)
	{
	    mSpellCheckManager.fireChecked();
	}
	fireSpecialCharactersFound(true);
    }

    /**
     * Created on first use through an overridable factory, so subclasses can supply their own
     * handler.
     */
    public KeyboardEventHandler getKeyboardHandler()
    {
	if (mKeyboardHandler == null)
	{
	    mKeyboardHandler = createKeyboardEventHandler();
	}
	return mKeyboardHandler;
    }

    protected KeyboardEventHandler createKeyboardEventHandler()
    {
	return new KeyboardEventHandler(this);
    }

    public FocusEventHandler getFocusHandler()
    {
	if (mFocusHandler == null)
	{
	    mFocusHandler = new FocusEventHandler(this);
	}
	return mFocusHandler;
    }

    public MouseEventHandler getMouseHandler()
    {
	if (mMouseHandler == null)
	{
	    mMouseHandler = new MouseEventHandler(this);
	}
	return mMouseHandler;
    }

    public FormatterFactory getFormatterFactory()
    {
	return mFormatterFactory;
    }

    public FormatterConfiguration getFormatterConfiguration()
    {
	return mFormatterConfiguration;
    }

    public TextSelectionHandler getTextSelectionHandler()
    {
	return mTextSelectionHandler;
    }

    public SpanStyle.Builder getChangeStyleValue()
    {
	return mChangeStyleValue;
    }

    public AbstractDocumentEditorUI.UILoadingListener newUILoadingListener()
    {
	return new ControllerUILoadingListener();
    }

    public static class ElementInfo<T extends Element>
    {
	private final T mElement;
	private final AbstractPartInstance mCurrentInstance;

	public ElementInfo(T element, AbstractPartInstance currentInstance)
	{
	    mElement = element;
	    mCurrentInstance = currentInstance;
	}

	public T getElement()
	{
	    return mElement;
	}

	public AbstractPartInstance getCurrentInstance()
	{
	    return mCurrentInstance;
	}

	/**
	 * Equality and hash use only the element; the part instance is ignored. getClass() keeps an
	 * ElementInfo from ever equalling a SpanElementInfo. For an element hash of 7, hashCode is 31
	 * * 1 + 7 = 38.
	 */
	@Override
	public boolean equals(Object obj)
	{
	    if (obj == null || getClass() != obj.getClass())
	    {
		return false;
	    }
	    ElementInfo other = (ElementInfo) obj;
	    if (!getElement().equals(other.getElement()))
	    {
		return false;
	    }
	    return true;
	}

	@Override
	public int hashCode()
	{
	    int prime = 31;
	    int result = 1;
	    result = prime * result + getElement().hashCode();
	    return result;
	}
    }

    public static class SpanElementInfo extends ElementInfo<Span>
    {
	private final int mOffset;

	public SpanElementInfo(Span element, int offset, AbstractPartInstance currentInstance)
	{
	    super(element, currentInstance);
	    mOffset = offset;
	}

	public int getOffset()
	{
	    return mOffset;
	}

	/**
	 * Equal only when both the span and the offset match. For offset 2 and span hash 7, hashCode
	 * is (31 + 2) * 31 + 7 = 1030.
	 */
	@Override
	public boolean equals(Object obj)
	{
	    if (!(obj instanceof SpanElementInfo))
	    {
		return false;
	    }
	    SpanElementInfo other = (SpanElementInfo) obj;
	    if (!getElement().equals(other.getElement()))
	    {
		return false;
	    }
	    if (mOffset != other.getOffset())
	    {
		return false;
	    }
	    return true;
	}

	@Override
	public int hashCode()
	{
	    int prime = 31;
	    int result = 1;
	    result = prime * result + mOffset;
	    result = prime * result + getElement().hashCode();
	    return result;
	}
    }

    protected class ServiceListenerImpl implements HyphenationLoaderService.HyphenationLoaderServiceListener,
	    FontServiceListener
    {
	private ContextExceptionHandler mContextExceptionHandler;

	public void hyphenationLoaded(Language language, HyphenationTree hyphenationTree)
	{
	    // A null tree still reaches checkReformat, so a failed load does not keep the reformat
	    // waiting.
	    if (hyphenationTree != null)
	    {
		mFormatterFactory.getHyphenationManager().addHyphenationTree(language, hyphenationTree);
	    }
	    checkReformat();
	}

	public void fontMetricLoaded(FontMetricsKey font, FontMetrics metric)
	{
	    if (metric != null)
	    {
		mFormatterFactory.getFontMetricsManager().updateFontMetrics(font, metric);
	    }
	    checkReformat();
	}

	// reformats the document once no formatter resources are pending anymore
	private void checkReformat()
	{
	    if (!hasPendingFormatterRequests())
	    {
		if (mContextExceptionHandler != null)
		{
		    ContextRegistry.getInstance().push(ContextExceptionHandler.class, mContextExceptionHandler);
		}
		// The executor is re-initialised only when idle. A load that finishes while a run is in
		// progress adds its promise to that run rather than starting a new one.
		if (!mAsynchExecutor.isBusy())
		{
		    mAsynchExecutor.init();
		}
		beginValidation(null, true);
		// Everything queued here runs after every pending hyphenation and font load has arrived.
		// The finally step always ends the validation begun above and pops the exception handler
		// pushed above, so begin and end stay paired.
		mAsynchExecutor.addPromise(() -> {
		    if (getInsertModelHighlightInfo().isValid())
		    {
			getInsertModelHighlightInfo().getHighlightingIdGenerator()
				.generateElementIds(getInsertModelHighlightInfo().getInsertedPart());
			addControllerEventListener((ControllerEventListener) getInsertModelHighlightInfo()
				.getHighlightingIdGenerator());
		    }
		    reformatDocumentAfterAllLoadsFinished(!mShowingModelPreview);
		}).doFinally(() -> {
		    endValidation(null);
		    if (mSupportModelHighlight != null && mInsertModelHighlightInfo.isValid())
		    {
			mSupportModelHighlight.highlightModel(mInsertModelHighlightInfo.getInsertModelParameter());
		    }
		    if (mContextExceptionHandler != null)
		    {
			ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
		    }
		});
		try
		{
		    mAsynchExecutor.execute();
		}
		catch (Exception e)
		{
		    mLogger.warn(e.getMessage(), e);
		    showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
		}
	    }
	}

	public void availableFontMetricsLoaded(Set<FontMetricsKey> metrics)
	{
	    mFormatterFactory.getFontMetricsManager().setAvailableFonts(metrics);
	    mActionManager.updateAvailableFonts(mFormatterFactory.getFontMetricsManager().getAvailableFonts());
	}

	void setContextExceptionHandler(ContextExceptionHandler value)
	{
	    mContextExceptionHandler = value;
	}
    }

    private class ControllerActionHandler implements ActionHandler<ActionCode>
    {
	@Override
	public void performAction(Action<ActionCode> action)
	{
	    safePerformAction(action.getCode(), action.getProperty(Action.PARAMETER));
	}

	@Override
	public void setActionShortcut(ActionCode actionCode, Object parameter, Shortcut shortcut)
	{
	    mKeyboardHandler.addShortcut(actionCode, parameter, shortcut);
	}
    }

    protected boolean isOpenInResponsiveMode()
    {
	return mOpenInResponsiveMode;
    }

    /**
     * Applies UI settings once the UI has loaded. The caret is hidden and re-initialised first.
     */
    protected class ControllerUILoadingListener implements AbstractDocumentEditorUI.UILoadingListener
    {
	@Override
	public void onUILoaded(AbstractDocumentEditorUI ui)
	{
	    mCaret.setHidden(true);
	    initCaret(true);

	    mContributionLanguage = ui.getUI().getContributionLanguage();

	    Settings settings = ui.getUI().getSettings();
	    if (settings != null)
	    {
		if (mDialogManager != null)
		{
		    mDialogManager.setSettings(settings);
		}
		mTextInsertionChecker.setSettings(settings);
		// A null setting counts as responsive mode on. Save-anyway is enabled only by an explicit
		// TRUE.
		mOpenInResponsiveMode = settings.getOpenInResponsiveMode() != Boolean.FALSE;
		mModelPreviewType = settings.getModelPreviewType();
		mShowSpinnerThreshold = settings.getShowSpinnerThreshold();
		mAllowSaveAnywayInConflict = Boolean.TRUE == settings.getAllowSaveAnywayInConflict();
		int zoom = settings.getZoom();
		// A zoom of 100 leaves the defaults untouched. Any other value is first passed through
		// getZoomFromRange. The listeners receive a factor: 150 percent becomes 1.5.
		if (zoom != 100)
		{
		    mCurrentZoom = getZoomFromRange(zoom);
		    mActionManager.updateZoomValue(mCurrentZoom);
		    fireZoomChanged(mCurrentZoom / 100.0);
		}
	    }
	    updateValidationLanguage();

	    // fire setting event if the consumer has been initialized
	    if (mSettingConsumer != null)
	    {
		mSettingConsumer.setSettings(settings);
	    }
	}

	@Override
	public void onUILoadingFailed(Exception error)
	{
	}

	@Override
	public void onUIModified(UIModification modification)
	{
	    // Shortcuts are rebuilt whenever the UI reports a modification.
	    mKeyboardHandler.updateShortcuts(modification);
	}
    }

    public interface ISettingsConsumer
    {
	/**
	 * Called after the UI has been loaded.
	 *
	 * @param settings the new settings, could be <code>null</code>
	 */
	void setSettings(Settings settings);

	/**
	 * @param position the position to scroll to
	 */
	void scrollTo(ViewTreePosition position, boolean animated);
    }

    public List<Element> getSelectedElements(TextSelection selection)
    {
	Document document = getDocument();
	List<Element> result = new ArrayList<Element>();
	// No document yields an empty list. No selection yields only the element at the caret.
	if (document == null)
	{
	    return result;
	}
	if (selection == null)
	{
	    TreePosition caretPosition = getCaret().getPosition();
	    Element element = caretPosition.resolve(document);
	    result.add(element);
	}
	else if (selection.isTableSelection(document))
	{
	    result.addAll(selection.getSelectedCells(document));
	}
	else
	{
	    // Start, the elements between them in the start element's region, and end, in document
	    // order. A missing region reference is searched as "". If the end is never reached, the
	    // walk stops at null and the end element is still appended. When start equals end, only
	    // one element is returned.
	    Element startElement = selection.getStartPosition().resolve(document);
	    Element endElement = selection.getEndPosition().resolve(document);
	    result.add(startElement);
	    if (!startElement.equals(endElement))
	    {
		AbstractContainer topLevelContainer = ElementFinder.getTopLevelAbstractContainer(startElement);
		String regionRef = (String) topLevelContainer.getStyle().getPropertyValue(RegionProperties.REGION_REF);
		Element next = ElementFinder.findNextElementInRegion(regionRef == null ? "" : regionRef, startElement,
			true);
		while (next != null && !next.equals(endElement))
		{
		    result.add(next);
		    next = ElementFinder.findNextElementInRegion(regionRef == null ? "" : regionRef, next, true);
		}
		result.add(endElement);
	    }
	}
	return result;
    }

    /**
     * Deletes all elements in the list of elements. Elements whose ancestor is also in the list are removed together
     * with that ancestor.
     *
     * @param elements the list of elements which should be deleted
     * @throws OperationFailedException if the delete operation fails
     */
    public void deleteElements(List<Element> elements) throws OperationFailedException
    {
	List<Element> toDelete = new ArrayList<Element>();
	for (Element element : elements)
	{
	    Element parent = element.getParent();
	    boolean add = true;
	    while (parent != null)
	    {
		if (elements.contains(parent))
		{
		    add = false;
		    break;
		}
		parent = parent.getParent();
	    }
	    if (add)
	    {
		// Inserting at index 0 reverses the input order, so elements are deleted last-listed
		// first. Elements with an ancestor in the list are skipped because deleting the ancestor
		// removes them.
		toDelete.add(0, element);
	    }
	}
	ComplexOperation deleteOperation = new ComplexOperation(false);
	for (Element element : toDelete)
	{
	    // All positions are taken before the combined operation executes, so none reflects an
	    // earlier deletion in the same batch.
	    TreePosition pos = new TreePosition(element);
	    deleteOperation.addOperation(
		    getElementOperator().delete(pos, element, true, getCurrentInstance()));
	}
	executeOperation(deleteOperation.unwind());
    }

    private boolean isDocumentAvailable()
    {
	return mDocument != null;
    }

    public void copy()
    {
	mClipboardManager.copy();
    }

    public boolean canCopy()
    {
	return mClipboardManager.canCopy();
    }

    public void cut()
    {
	mClipboardManager.cut();
    }

    public boolean canCut()
    {
	// Cutting is offered whenever copying is.
	return mClipboardManager.canCopy();
    }

    public void paste()
    {
	mClipboardManager.paste();
    }

    /**
     * Paste to the document. All styling formation will be removed and paste only text to the document.
     */
    public void pasteOnlyText()
    {
	mClipboardManager.pasteOnlyText();
    }

    public boolean canPaste()
    {
	return mClipboardManager.canPaste();
    }

    public void setClipboardManager(AbstractClipboardManager clipboardManager)
    {
	mClipboardManager = clipboardManager;
    }

    public void setUIContributionManager(AbstractUIContributionManager manager)
    {
	mUIContributionManager = manager;
	// With no document yet, nothing is loaded here.
	if (mDocument != null)
	{
	    loadUIContribution(mDocument);
	}
    }

    public void setValidationManager(AbstractValidationManager validationManager)
    {
	mValidationManager = validationManager;
    }

    public AbstractValidationManager getValidationManager()
    {
	return mValidationManager;
    }

}
