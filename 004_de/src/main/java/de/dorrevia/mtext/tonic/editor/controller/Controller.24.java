package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.data.DataSource;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.InstantiateVisitor;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractDataChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.editor.controller.asynch.AsyncResourceLoadingExecutor;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.format.Formatter;
import de.dorrevia.mtext.tonic.format.FormatterEventListener;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ActionHandler;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.IDialogManager;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.module.Shortcut;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsKey;
import de.dorrevia.mtext.tonic.resource.font.FontServiceListener;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationLoaderService;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.ContributionLanguage;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.ui.common.ModelPreviewType;
import de.dorrevia.mtext.tonic.ui.common.Settings;
import de.dorrevia.mtext.tonic.ui.common.UIModification;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationTree;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import java.util.List;
import java.util.Set;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
	UndoManager.UndoAffectedRefResourcesProvider {

    //
    // /////////////////////////////////////////////////////////////////////////
    // members
    //
    // /////////////////////////////////////////////////////////////////////////
    //

    private Logger mLogger;

    private ContributionLanguage mContributionLanguage = null;

    private final FormatterFactory mFormatterFactory;

    private final Caret mCaret = new Caret();

    private KeyboardEventHandler mKeyboardHandler;

    protected final ActionStateManager mActionManager;

    /**
     * Zoom in percent; 100 is a factor of 1.0.
     */
    private int mCurrentZoom = 100;

    private AsyncResourceLoadingExecutor mAsynchExecutor;

    private IDialogManager mDialogManager;

    protected boolean mShowingModelPreview;

    protected ISettingsConsumer mSettingConsumer;

    protected TextInsertionChecker mTextInsertionChecker;

    private ModelPreviewType mModelPreviewType = ModelPreviewType.INLINE;

    private Long mShowSpinnerThreshold = 1000L;
    private boolean mAllowSaveAnywayInConflict;

    private boolean mOpenInResponsiveMode;

    protected InsertModelHighlightInfo mInsertModelHighlightInfo;

    public SupportModelHighlight mSupportModelHighlight;

    //
    // /////////////////////////////////////////////////////////////////////////
    // internal handling
    //
    // /////////////////////////////////////////////////////////////////////////
    //
    protected class ControllerUILoadingListener implements AbstractDocumentEditorUI.UILoadingListener {

	@Override
	public void onUILoaded(AbstractDocumentEditorUI ui) {
	    // The caret is hidden before initCaret runs.
	    mCaret.setHidden(true);
	    initCaret(true);
	    // detect editor contribution language
	    mContributionLanguage = ui.getUI().getContributionLanguage();
	    Settings settings = ui.getUI().getSettings();

	    if (settings != null) {
		if (mDialogManager != null) {
		    mDialogManager.setSettings(settings);
		}

		mTextInsertionChecker.setSettings(settings);

		// Only an explicit FALSE turns responsive mode off; an unset (null) value keeps it on.
		mOpenInResponsiveMode = settings.getOpenInResponsiveMode() != Boolean.FALSE;
		mModelPreviewType = settings.getModelPreviewType();
		mShowSpinnerThreshold = settings.getShowSpinnerThreshold();
		// Only an explicit TRUE allows saving anyway in a conflict; null counts as not allowed.
		mAllowSaveAnywayInConflict = Boolean.TRUE == settings.getAllowSaveAnywayInConflict();

		int zoom = settings.getZoom();
		// The default of 100 needs no update or event. Any other value goes through
		// getZoomFromRange first, and listeners get a factor, e.g. 150 becomes 1.5.
		if (zoom != 100) {
		    mCurrentZoom = getZoomFromRange(zoom);
		    mActionManager.updateZoomValue(mCurrentZoom);
		    fireZoomChanged((double)mCurrentZoom / 100.0);
		}
	    }

	    // update validation messages for new language
	    updateValidationLanguage();

	    // The consumer is called even when settings is null, so it must accept null.
	    if (mSettingConsumer != null) { // give the registered consumer the ability to pick up settings
		mSettingConsumer.setSettings(settings);
	    }
	}

	@Override
	public void onUIModified(UIModification modification) {
	    mKeyboardHandler.updateShortcuts(modification);
	}

	@Override
	public void onUILoadingFailed(Exception error) {
	}
    }

    private class ControllerActionHandler implements ActionHandler<ActionCode> {

	@Override
	public void performAction(Action<ActionCode> action) {
	    safePerformAction(action.getCode(), action.getProperty(Action.PARAMETER));
	}

	@Override
	public void setActionShortcut(ActionCode actionCode, Object parameter, Shortcut shortcut) {
	    mKeyboardHandler.addShortcut(actionCode, parameter, shortcut);
	}
    }

    public static class ElementInfo<T extends Element> {
	private final T mElement;
	private final AbstractPartInstance mCurrentInstance;

	public ElementInfo(T element, AbstractPartInstance currentInstance) {
	    mElement = element;
	    mCurrentInstance = currentInstance;
	}

	public T getElement() {
	    return mElement;
	}

	public AbstractPartInstance getCurrentInstance() {
	    return mCurrentInstance;
	}

	/**
	 * Equality and hash depend only on the element; the current instance is ignored.
	 */
	@Override
	public boolean equals(Object obj) {
	    if (getClass() != obj.getClass()) {
		return false;
	    }
	    ElementInfo other = (ElementInfo) obj;
	    if (!getElement().equals(other.getElement())) {
		return false;
	    }
	    return true;
	}

	@Override
	public int hashCode() {
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + getElement().hashCode();
	    return result;
	}
    }

    public interface SupportModelHighlight {
        void highlightModel(PartRef partRef);
    }

    public interface ISettingsConsumer{
    	void setSettings(Settings settings);

    	void scrollTo(ViewTreePosition viewTreePosition, boolean disableRelayout);
    }

    public interface HighlightingIdGenerator {
        void generateElementIds(Part newPart);
    }


    /**
     * Durations are held in static fields, so they are shared by every controller and hold only
     * the most recent run.
     */
    public static class DurationProvider {
        private static long mLastInstantiateDuration = 0;
        private static long mLastFormatDuration = 0;

        public static void instantiate(Root root, boolean undoDetected) {
            long startingTime = System.currentTimeMillis();

            try {
                root.instantiate(undoDetected);

            } finally {
                // Recorded in finally, so a failed instantiation still updates the duration.
                mLastInstantiateDuration = System.currentTimeMillis() - startingTime;
            }
        }

        private static void instantiate(Document document, InstantiateVisitor.Change change) {
            long startingTime = System.currentTimeMillis();

            try {
                document.getRoot().instantiate(change, false, false, false, new DataSource[0]);

            } finally {
                mLastInstantiateDuration = System.currentTimeMillis() - startingTime;
            }
        }

        private static DocumentView format(Formatter formatter, Document document, FormatterEventListener eventListener,
                DocumentView existingView, boolean ignoreFormatTime) throws FormatterException {
            long startingTime = 0;
            // With ignoreFormatTime set, the previous format duration is kept unchanged.
            if (!ignoreFormatTime) {
                startingTime = System.currentTimeMillis();
            }

            try {
                return formatter.format(document, eventListener, existingView);

            } finally {
                if (!ignoreFormatTime) {
                    mLastFormatDuration = System.currentTimeMillis() - startingTime;
                }
            }
        }

        /**
         * Sum of the last instantiate and last format duration, e.g. 300 + 800 = 1100.
         */
        private static long getDuration() {
            return mLastFormatDuration + mLastInstantiateDuration;
        }
    }

    public static class SpanElementInfo extends ElementInfo<Span> {
	private final int mOffset;

	public SpanElementInfo(Span element, int offset, AbstractPartInstance currentInstance) {
	    super(element, currentInstance);
	    mOffset = offset;
	}

	public int getOffset() {
	    return mOffset;
	}

        /**
         * Two span infos are equal when they hold the same span and offset; the part instance is
         * not compared.
         */
        @Override
        public boolean equals(Object obj) {
            SpanElementInfo other = (SpanElementInfo) obj;
            if (!getElement().equals(other.getElement())) {
                return false;
            }
            if (mOffset != other.getOffset()) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + mOffset;
            result = prime * result + getElement().hashCode();
            return result;
        }
    }

    protected class ServiceListenerImpl implements HyphenationLoaderService.HyphenationLoaderServiceListener, FontServiceListener {
        private ContextExceptionHandler mContextExceptionHandler;

        @Override
	public void hyphenationLoaded(Language language, HyphenationTree hyphenationTree) {
	    // A failed load (null tree) still calls checkReformat, so one missing resource does not
	    // keep the document from being reformatted.
	    if (hyphenationTree != null) {
		mFormatterFactory.getHyphenationManager().addHyphenationTree(language, hyphenationTree);
	    }
	    checkReformat();
	}

	@Override
	public void fontMetricLoaded(FontMetricsKey font, FontMetrics metric) {
	    // As with hyphenation, a null metric is not stored but still counts as a finished load.
	    if (metric != null) {
		mFormatterFactory.getFontMetricsManager().updateFontMetrics(font, metric);
	    }
	    checkReformat();
	}

	private void checkReformat() {
	    // Reformatting starts only once no formatter resource requests are pending, so a burst of
	    // font and hyphenation loads leads to a single reformat after the last one arrives.
	    if (!hasPendingFormatterRequests()) {
	        if (mContextExceptionHandler != null) {
                // This push is paired with the pop in the doFinally block, so the handler stays
                // registered for the whole asynchronous reformat.
                ContextRegistry.getInstance().push(ContextExceptionHandler.class, mContextExceptionHandler);
	        }
            // If the executor is already running, the promise below joins its current chain rather
            // than starting a new one.
            if (!mAsynchExecutor.isBusy()) {
                mAsynchExecutor.init();
            }

            // Paired with endValidation in the doFinally block, so validation is closed whether or
            // not the reformat succeeds.
            beginValidation(null, true);

            mAsynchExecutor.addPromise(()->{
                if (getInsertModelHighlightInfo().isValid()) {
                    getInsertModelHighlightInfo().getHighlightingIdGenerator().generateElementIds(
                        getInsertModelHighlightInfo().getInsertedPart());
                    // The id generator is registered as a controller listener only after ids exist
                    // for the inserted part.
                    addControllerEventListener((ControllerEventListener) getInsertModelHighlightInfo().getHighlightingIdGenerator());
                }
                reformatDocumentAfterAllLoadsFinished(!mShowingModelPreview);
            }).doFinally(()-> {
                endValidation(null);
                if(mSupportModelHighlight!=null && mInsertModelHighlightInfo.isValid()) {
                    mSupportModelHighlight.highlightModel(mInsertModelHighlightInfo.getInsertModelParameter());
                }
                if (mContextExceptionHandler != null) {
                    ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
                }
            });

            try {
                mAsynchExecutor.execute();
            } catch (Exception e) {
                mLogger.warn(e.getMessage(), e);
                showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
            }
	    }
	}

	@Override
	public void availableFontMetricsLoaded(Set<FontMetricsKey> metrics) {
	    mFormatterFactory.getFontMetricsManager().setAvailableFonts(metrics);
	    mActionManager.updateAvailableFonts(mFormatterFactory.getFontMetricsManager().getAvailableFonts());
	}

        void setContextExceptionHandler(ContextExceptionHandler value) {
            mContextExceptionHandler = value;
        }
    }

    private static class RepeatedViewIndexInfo {
        private final AbstractPartInstance mInstance;
        private final int mRepeatedViewIndexOffset;

        private RepeatedViewIndexInfo(AbstractPartInstance instance, int repeatedViewIndexOffset) {
            mInstance = instance;
            mRepeatedViewIndexOffset = repeatedViewIndexOffset;
        }

        /**
         * Returns 0 when the instance has no part or the part has no instance index. If the
         * instance is not in the list, indexOf yields -1.
         */
        private static int instanceIndex(AbstractPartInstance instance) {
            AbstractPart part = instance.getPart();
            if (part == null) {
                return 0;
            }
            PartInstanceIndex partInstanceIndex = part.getPartInstanceIndex();
            if (partInstanceIndex == null) {
                return 0;
            }
            List<AbstractPartInstance> instanceList = partInstanceIndex.getPartInstanceList(part);
            return instanceList.indexOf(instance);
        }

        static RepeatedViewIndexInfo save(AbstractPartInstance instance, Caret caret) {
            // The offset is stored relative to the instance's position in its part's instance
            // list, so the caret follows the instance if instances are added or removed before it.
            // Example: repeated view index 5 with the instance at index 2 saves offset 3; if the
            // instance later sits at index 4, restore sets 7.
            int offset = caret.getRepeatedViewIndex() - instanceIndex(instance);
            return new RepeatedViewIndexInfo(instance, offset);
        }

        void restore(Caret caret) {
            caret.setRepeatedViewIndex(instanceIndex(mInstance) + mRepeatedViewIndexOffset);
        }
    }

    // data change operation that does nothing and cannot be undone or redone
    private static final class DummyDataChangeOperation extends AbstractDataChangeOperation {

	private DummyDataChangeOperation(boolean inverted, TreePosition position) {
	    super(inverted, position);
	}

	@Override
	public boolean isUndoRedoAllowed() {
	    return false;
	}

	@Override
	protected TreePosition doUndo(Element dom) throws OperationFailedException {
	    return null;
	}

	@Override
	protected TreePosition doRedo(Element dom) throws OperationFailedException {
	    return null;
	}
    }
}
