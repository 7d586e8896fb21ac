package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.eclipse.ui.services.IDisposable;
import org.eclipse.ui.texteditor.spelling.SpellingReconcileStrategy;
import org.eclipse.ui.texteditor.spelling.SpellingService;

/**
 * All source viewers for mtext use this class for configuration. 
 */
public class MTextSourceViewerConfiguration extends TextSourceViewerConfiguration
{
    /**
     * Exactly one of mSourceEditor and mSourceViewer is set by the constructors. Which one is set
     * decides the preference store, the refresh path, content assist and the syntax check.
     */
    private final MTextSourceEditor mSourceEditor;

    private final ISourceViewer mSourceViewer;

    /**
     * Assigned only in addPropertyChangeListener. Until then it is null and
     * removePropertyChangeListener does nothing.
     */
    private IPreferenceStore mPreferenceStore;

    /**
     * Null means no listener has been registered yet. addPropertyChangeListener uses it as its
     * once-only guard.
     */
    private IPropertyChangeListener mPropertyChangeListener = null;

    private MTextSourceDamagerRepairer mRepairer;

    private ContentAssistant mContentAssistant;

    /**
     * Filled by addStrategy and disposed in dispose(). Each getReconciler call appends its
     * disposable strategies here.
     */
    private final ArrayList<IDisposable> mDisposableStrategies = new ArrayList<IDisposable>();

    /**
     * Constructor. 
     * <p>This constructor is used if the configured source viewer belongs to a {@link MTextSourceEditor}.</p>
     *
     * @param sourceEditor The source editor containing the configured source viewer.
     * @param preferenceStore The preference store passed to the super-class.
     */
    public MTextSourceViewerConfiguration(MTextSourceEditor sourceEditor, IPreferenceStore preferenceStore)
    {
        super(preferenceStore);
        mSourceEditor = sourceEditor;
        // Editor-backed configuration: presentation refreshes go through the editor, not a viewer.
        mSourceViewer = null;
    }

    /**
     * Constructor. 
     * <p>This constructor must be used if a configured source viewer does not belong to a {@link MTextSourceEditor}.</p>
     *
     * @param sourceViewer The configured source viewer.
     * @param preferenceStore The preference store passed to the super-class.
     */
    public MTextSourceViewerConfiguration(SourceViewer sourceViewer, IPreferenceStore preferenceStore)
    {
        super(preferenceStore);
        mSourceEditor = null;
        // Viewer-only configuration: there is no content assistant and no syntax check, and
        // refreshes invalidate this viewer directly.
        mSourceViewer = sourceViewer;
    }

    /** All content types partitions for a given document type. */
    static final String[] CONFIGURED_CONTENT_TYPES = { IDocument.DEFAULT_CONTENT_TYPE, "variable", 
        "formattedText", "command", 
        "invalidCommand", "modelCall", "comment" };

    /**
     * Overrides a method from {@link TextSourceViewerConfiguration} 
     * <p>Returns the supported content types for the configured source viewer.</p>
     *
     * @param sourceViewer The configured source viewer.
     * @return The supported content types for the configured source viewer.
     */
    @Override
    public String[] getConfiguredContentTypes(ISourceViewer sourceViewer)
    {
        // The shared array is returned as is. It must stay unmodified, because the damager,
        // repairer, content-assist and dispose loops all iterate it.
        return CONFIGURED_CONTENT_TYPES;
    }

    /**
     * Overrides a method from {@link TextSourceViewerConfiguration}.
     * <p>Creates the presentation reconciler.</p>
     *
     * @param sourceViewer The configured source viewer.
     * @return The presentation reconciler for the submitted source viewer.
     */
    @Override
    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer)
    {
        // The cast assumes the inherited implementation returns a PresentationReconciler. The
        // entries for the configured types are overwritten below.
        PresentationReconciler result = (PresentationReconciler)super.getPresentationReconciler(sourceViewer);
        // A new repairer is created on each call. The listener reads mRepairer when an event
        // arrives, so it always reloads attributes on the latest one.
        mRepairer = new MTextSourceDamagerRepairer(new MTextSourceScanner());

        /* Monitor the style properties. */
        addPropertyChangeListener();
        // One repairer serves as damager and repairer for every configured partition type, so a
        // single loadTextAttribute call updates all seven.
        for (int i = 0; i < CONFIGURED_CONTENT_TYPES.length; i++)
        {
            final String type = CONFIGURED_CONTENT_TYPES[i];
            result.setDamager(mRepairer, type);
            result.setRepairer(mRepairer, type);
        }
        return result;
    }

    /**
     * Remove the property change listener
     */
    public void removePropertyChangeListener()
    {
        if (mPreferenceStore != null)
        {
            mPreferenceStore.removePropertyChangeListener(mPropertyChangeListener);
        }
    }

    /**
     * Adds the property change listener if it has not been added already.
     */
    protected void addPropertyChangeListener()
    {
        // Both getPresentationReconciler and getContentAssistant call this method, and the guard
        // keeps the registration to one.
        if (mPropertyChangeListener == null)
        {
            /* Source editors use the plugin's preference store. For all other viewers (e.g. the modeldialog), the
               preference store passed to the constructor is used. */
            if (mSourceEditor != null)
            {
                // Editors listen on the plugin store, not on the store passed to the constructor.
                // The constructor's store is still what the spelling check reads.
                mPreferenceStore = CommonPlugin.getInstance().getPreferenceStore();
            }
            else
            {
                mPreferenceStore = fPreferenceStore;
            }

            /* Add the propertyChangeListener. */
            mPropertyChangeListener = getPropertyChangeListener();
            // The store is remembered in mPreferenceStore so that removePropertyChangeListener
            // detaches from the same one.
            mPreferenceStore.addPropertyChangeListener(mPropertyChangeListener);
        }
    }

    /** 
     * Returns the property change listener to handle changes of the mtext editor properties.
     *
     * @return The property change listener.
     */
    private IPropertyChangeListener getPropertyChangeListener()
    {
        return new IPropertyChangeListener()
        {
            /** {@inheritDoc} */
            public void propertyChange(PropertyChangeEvent event)
            {
                // Expects the event's new value to be a Boolean. This has an effect only once a
                // content assistant exists.
                if ("autoInsertSingle".equals(event.getProperty()))
                {
                    if (mContentAssistant != null)
                    {
                        final boolean value = ((Boolean)event.getNewValue()).booleanValue();
                        mContentAssistant.enableAutoInsert(value);
                    }
                }
                else if (mRepairer != null && mRepairer.loadTextAttribute(event.getProperty(), mPreferenceStore))
                {
                    /* The text attribute has been reloaded, so refresh the presentation. */
                    if (mSourceEditor != null)
                    {
                        // An editor refreshes through presentationChanged, while a plain viewer
                        // invalidates its text presentation.
                        mSourceEditor.presentationChanged();
                    }
                    else if (mSourceViewer != null)
                    {
                        mSourceViewer.invalidateTextPresentation();
                    }
                }
            }
        };
    }

    /**
     * Overrides a method from {@link TextSourceViewerConfiguration}.
     * <p>Return the content assistant for mtext-documents.</p>
     *
     * @param sourceViewer The configured source viewer.
     * @return The ContentAssistant to use with the source viewer.
     */
    @Override
    public IContentAssistant getContentAssistant(ISourceViewer sourceViewer)
    {
        // Only editor-backed configurations get content assist. A plain viewer gets null, which
        // means no assist.
        if (mSourceEditor != null)
        {
            mContentAssistant = new ContentAssistant();
            // One processor instance is registered for every configured content type.
            final IContentAssistProcessor processor = new MTextSourceContentAssistProcessor(mSourceEditor, mContentAssistant);
            for (int i = 0; i < CONFIGURED_CONTENT_TYPES.length; i++)
            {
                final String type = CONFIGURED_CONTENT_TYPES[i];
                mContentAssistant.setContentAssistProcessor(processor, type);
            }

            // Proposals pop up automatically after 100 ms.
            mContentAssistant.setAutoActivationDelay(100);
            mContentAssistant.enableAutoActivation(true);
            // This is the initial value only. Later changes arrive through the "autoInsertSingle"
            // property listener.
            mContentAssistant.enableAutoInsert(CommonPlugin.getInstance().isCodeCompletionAutoInsertSingleProposals());
            mContentAssistant.enableColoredLabels(true);
            mContentAssistant.setRepeatedInvocationMode(true);
            mContentAssistant.setShowEmptyList(true);
            mContentAssistant.setStatusLineVisible(true);
            // The popup size is saved in and restored from a dialog settings section of the
            // plugin.
            mContentAssistant.setRestoreCompletionProposalSize(getDialogSettings());

            // Ensures the listener exists even if the presentation reconciler has not been
            // requested yet.
            addPropertyChangeListener();
            return mContentAssistant;
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the dialog settings section used to save the size of the code completion window.
     * @return The dialog settings section, created if it does not exist yet.
     */
    private IDialogSettings getDialogSettings()
    {
        // The saved popup size is stored under this fixed section name, so renaming it drops sizes
        // saved earlier.
        final String sectionName = "de.dorrevia.mtext.workbench.common.ContentAssistant"; //$NON-NLS-1$
        final IDialogSettings dialogSettings = CommonPlugin.getInstance().getDialogSettings();
        IDialogSettings section = dialogSettings.getSection(sectionName);
        if (section == null)
        {
            // The section is created on first use, so the method never returns null.
            section = dialogSettings.addNewSection(sectionName);
        }
        return section;
    }

    /**
     * Disposes the source viewer configuration.
     * <p>Disposes the content assist processors and all disposable reconciling strategies.</p>
     */
    public void dispose()
    {
        if (mContentAssistant != null)
        {
            // Every type maps to the same processor, so its dispose runs once per configured type
            // (seven times) and must tolerate repeated calls.
            for (int i = 0; i < CONFIGURED_CONTENT_TYPES.length; ++i)
            {
                final String type = CONFIGURED_CONTENT_TYPES[i];
                MTextSourceContentAssistProcessor processor = (MTextSourceContentAssistProcessor)mContentAssistant
                        .getContentAssistProcessor(type);
                // The cast holds for processors created by getContentAssistant.
                processor.dispose();
            }
        }

        /* Dispose all disposable reconciling strategies. */
        for (int i = 0; i < mDisposableStrategies.size(); i++)
        {
            // Runs for every disposable strategy collected across all getReconciler calls.
            mDisposableStrategies.get(i).dispose();
        }
    }

    /**
     * Creates a spell reconcile strategy
     * <p>If spelling is not enabled or the spelling engine is not available, <code>null</code>
     * is returned, otherwise a new reconcile strategy is returned.</p>
     * 
     * @param sourceViewer The viewer for which to create a reconciler.
     * @return A spell reconcile strategy or <code>null</code>
     */
    private IReconcilingStrategy getSpellReconcileStrategy(ISourceViewer sourceViewer)
    {
        // Reads the constructor's store, not mPreferenceStore. Spelling is off when that store is
        // null or the preference is false.
        if ((fPreferenceStore != null) && fPreferenceStore.getBoolean(SpellingService.PREFERENCE_SPELLING_ENABLED))
        {
            SpellingService spellingService = EditorsUI.getSpellingService();
            // If spelling is enabled but no engine is active, no spelling strategy is created.
            if (spellingService.getActiveSpellingEngineDescriptor(fPreferenceStore) == null)
            {
                return null;
            }
            return new SpellingReconcileStrategy(sourceViewer, spellingService);
        }
        return null;
    }

    /**
     * MonoReconciler implementation with a forceReconciling-method. 
     */
    static class MTextSourceReconciler extends MonoReconciler
    {
        /**
         * Constructor. Calls the constructor of the super-class.
         *
         * @param strategy The strategy to reconcile the document.
         * @param isIncremental <code>true</code> if incremental.
         */
        public MTextSourceReconciler(IReconcilingStrategy strategy, boolean isIncremental)
        {
            super(strategy, isIncremental);
        }

        /**
         * Calls the protected forceReconciling-method of the super-class. 
         */
        @Override
        protected void forceReconciling()
        {
            // Redeclared so that classes in this package can force a reconcile.
            super.forceReconciling();
        }
    }

    /**
     * Overrides a method from {@link TextSourceViewerConfiguration}.
     * <p>Returns a reconciler for mtext sourceviewer.</p>
     *
     * @param sourceViewer The viewer for which to create a reconciler.
     * @return A reconciler.
     */
    @Override
    public IReconciler getReconciler(ISourceViewer sourceViewer)
    {
        // Order matters: spelling runs before the syntax check, because
        // MultipleReconcilingStrategy calls strategies in list order.
        final ArrayList<IReconcilingStrategy> strategies = new ArrayList<IReconcilingStrategy>();

        /* Spell checking */
        IReconcilingStrategy spellingStrategy = getSpellReconcileStrategy(sourceViewer);
        addStrategy(strategies, spellingStrategy);

        /* Source code check. */
        if (mSourceEditor != null)
        {
            IReconcilingStrategy compilerStrategy = new SyntaxCheckReconcileStrategy(mSourceEditor, sourceViewer);
            addStrategy(strategies, compilerStrategy);
        }

        // The array may be empty (spelling off and no editor). The reconciler then runs but does
        // nothing.
        final MultipleReconcilingStrategy strategy = new MultipleReconcilingStrategy(strategies
                .toArray(new IReconcilingStrategy[strategies.size()]));
        final MTextSourceReconciler reconciler = new MTextSourceReconciler(strategy, true);
        // An incremental reconcile runs 500 ms after editing pauses.
        reconciler.setDelay(500);
        return reconciler;
    }

    /**
     * Adds the submitted strategy to the list of all strategies, if the strategy is not <code>null</code>.
     * 
     * @param strategies The list of all strategies.
     * @param spellingStrategy The strategy to add.
     */
    private void addStrategy(ArrayList<IReconcilingStrategy> strategies, IReconcilingStrategy spellingStrategy)
    {
        // Null means the strategy is unavailable and is skipped.
        if (spellingStrategy != null)
        {
            strategies.add(spellingStrategy);
            if (spellingStrategy instanceof IDisposable)
            {
                // Tracked so that dispose() can release the strategy.
                mDisposableStrategies.add((IDisposable)spellingStrategy);
            }
        }
    }

    /**
     * Overrides a method from {@link TextSourceViewerConfiguration} to return a TextHover
     * for the sourceviewer.
     * 
     * <p>Forwards the request to <code>getTextHover(ISourceViewer sourceViewer, String contentType)</code>.</p>
     *  
     * @param sourceViewer The configured source viewer.
     * @param contentType The document partition to return a text hover for (the content type of a partition).
     * @param stateMask The state mask, which is ignored.
     *
     * @return The text hover for the content type.
     */
    @Override
    public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType, int stateMask)
    {
        /* Just get the text hover, the state mask has not been considered yet. */
        return getTextHover(sourceViewer, contentType);
    }

    /**
     * Overrides a method from {@link TextSourceViewerConfiguration}.
     * <p>Decides whether the given annotation is shown in the text.</p>
     *
     * @param annotation The annotation for which to return whether to show it or not
     *
     * @return <code>true</code> if annotation should be shown, or <code>false</code> if not.
     */
    @Override
    protected boolean isShownInText(Annotation annotation)
    {
        // Both custom annotation types are always drawn in the text. All other types defer to the
        // framework's rules, which also cover spelling annotations.
        if ("de.dorrevia.mtext.workbench.common.documentation".equals(annotation.getType())) //$NON-NLS-1$
        {
            return true;
        }
        if ("de.dorrevia.mtext.workbench.common.variableAnnotation".equals(annotation.getType())) //$NON-NLS-1$
        {
            /* Show the variable annotations. */
            return true;
        }

        /* The MTextSourceEditor must also handle the annotations defined by the eclipse framework (e.g. the annotations for the spell checker). */
        return super.isShownInText(annotation);
    }

    /**
     * Sets the content assistant.
     *
     * @param assistant The content assistant to use.
     */
    protected void setContentAssistant(ContentAssistant assistant)
    {
        // Replaces the assistant that the auto-insert listener and dispose() work on.
        mContentAssistant = assistant;
    }

    /**
     * Overrides a method from {@link TextSourceViewerConfiguration} to return strings that can be
     * used as a default prefixes when using the comment undo, redo operator.
     *
     * @param sourceViewer The source viewer to be configured by this configuration.
     * @param contentType The content type for which to delete the prefix.
     * @return The prefixes to be used
     */
    @Override
    public String[] getDefaultPrefixes(ISourceViewer sourceViewer, String contentType)
    {
        // The same prefixes apply to every content type: ".DSC " first, then the empty string.
        return new String[]{".DSC ",""}; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Reconciling strategy consisting of one or more reconciling strategies.
     */
    private static class MultipleReconcilingStrategy implements IReconcilingStrategy, IReconcilingStrategyExtension
    {

        /** The document */
        private IDocument mDocument;

        /** The reconciling strategies */
        private final IReconcilingStrategy[] mStrategies;

        /**
         * Creates a new instance.
         *
         * @param strategies The strategies
         */
        public MultipleReconcilingStrategy(IReconcilingStrategy[] strategies)
        {
            // The array is kept as given, and its order is the order in which strategies run.
            mStrategies = strategies;
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.text.reconciler.IReconcilingStrategy#reconcile(org.eclipse.jface.text.IRegion)
         */
        public void reconcile(IRegion partition)
        {
            for (int i = 0; i < mStrategies.length; i++)
            {
                // A RuntimeException from one strategy is logged and the loop continues, so the
                // remaining strategies still run.
                try
                {
                    mStrategies[i].reconcile(partition);
                }
                catch (RuntimeException e)
                {
                    CommonPlugin.logError(getClass(), e.getMessage(), e);
                }
            }
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.text.reconciler.IReconcilingStrategy#reconcile(org.eclipse.jface.text.reconciler.DirtyRegion,
         *      org.eclipse.jface.text.IRegion)
         */
        public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion)
        {
            for (int i = 0; i < mStrategies.length; i++)
            {
                try
                {
                    mStrategies[i].reconcile(dirtyRegion, subRegion);
                }
                catch (RuntimeException e)
                {
                    CommonPlugin.logError(getClass(), e.getMessage(), e);
                }
            }
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.text.reconciler.IReconcilingStrategy#setDocument(org.eclipse.jface.text.IDocument)
         */
        public void setDocument(IDocument document)
        {
            // The document is kept because initialReconcile needs its length.
            mDocument = document;
            for (int i = 0; i < mStrategies.length; i++)
            {
                mStrategies[i].setDocument(document);
            }
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension#initialReconcile()
         */
        public void initialReconcile()
        {
            // Requires setDocument first. It reconciles the whole document; a 120-character
            // document gives Region(0, 120). Sub-strategies receive reconcile(IRegion), not their
            // own initialReconcile.
            reconcile(new Region(0, mDocument.getLength()));
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension#setProgressMonitor(IProgressMonitor)
         */
        public void setProgressMonitor(IProgressMonitor monitor)
        {
            for (int i = 0; i < mStrategies.length; i++)
            {
                final IReconcilingStrategy s = mStrategies[i];
                // Only strategies that implement the extension interface receive the monitor.
                if (s instanceof IReconcilingStrategyExtension)
                {
                    ((IReconcilingStrategyExtension)s).setProgressMonitor(monitor);
                }
            }
        }
    }
}
