/*
 * Provides an MText source editor on top of the Eclipse text editor. It keeps the latest syntax
 * tree passed to setSyntaxTree and derives folding regions, per-line command and model
 * annotations, and completion data (variables, data providers, styles, notes, labels) from it
 * through the plugin's shared SyntaxAnalysisHelper. Occurrence highlighting and debug variable
 * annotations come from scanning the document text directly rather than the tree. Resource
 * properties are loaded in doSetInput, feed the dirty state and are stored together with the text
 * on save. Optionally the text area sits inside a GEF flyout palette, and custom drag and drop
 * inserts text, resource references or data model paths.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.ISyntaxPropertyChangeListener;
import de.dorrevia.mtext.util.source.SyntaxPropertyChangeEvent;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.DelayedExecuteScheduler;
import de.dorrevia.mtext.workbench.common.IDebugListener;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dnd.DataModelDragSourceData;
import de.dorrevia.mtext.workbench.common.dnd.DataModelNodeTransfer;
import de.dorrevia.mtext.workbench.common.property.ModelPropertyChangeAdapter;
import de.dorrevia.mtext.workbench.common.property.ModelPropertyChangeListener;
import de.dorrevia.mtext.workbench.common.property.ModelResourcePropertySource;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;
import de.dorrevia.mtext.workbench.common.syntax.AbstractEditFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomEtxSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormPageSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxCheckCompilator;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelPreviewSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ParagraphSyntax;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxAnalysisHelper;
import de.dorrevia.mtext.workbench.common.syntax.UsesData;
import de.dorrevia.mtext.workbench.common.util.ExtensionPointUtils;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.ui.palette.DefaultPaletteViewerPreferences;
import org.eclipse.gef.ui.palette.FlyoutPaletteComposite;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.gef.ui.palette.PaletteViewerProvider;
import org.eclipse.gef.ui.views.palette.PalettePage;
import org.eclipse.gef.ui.views.palette.PaletteViewerPage;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ISynchronizable;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationRulerColumn;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.DefaultAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.jface.text.source.IAnnotationModelExtension2;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.IVerticalRulerColumn;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.dnd.IDragAndDropService;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.ResourceTransfer;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.eclipse.ui.texteditor.ContentAssistAction;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.texteditor.TextOperationAction;
import org.eclipse.ui.views.properties.IPropertySource;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Subclasses supply the resource properties through createResourceProperties, and the constructor
 * flag decides whether the palette is shown; the three implemented interfaces are served by
 * presentationChanged, updateFoldingStructure and refresh among others.
 */
public abstract class MTextSourceEditor extends TextEditor implements ISyntaxAnalyzer,
		IFoldingPresentation, IRefreshableEditor
{
	/**
	 * These constants select the editor action contribution for ruler double clicks: the
	 * org.eclipse.ui.editorActions element whose targetID is this editor's id, then its "action"
	 * child whose actionID is RulerDoubleClick, whose "class" attribute is instantiated.
	 */
	private static final String ACTION_CONTRIBUTION_NAME = "action";
    private static final String CLASS_ATTR = "class";
    private static final String ACTION_ID_ATTR = "actionID";
	private static final String RULER_DOUBLE_CLICK_VALUE = "RulerDoubleClick";
	private static final String TARGET_ID_ATTR = "targetID";
	private static final String MTEXT_SOURCE_EDITOR_ID = "de.dorrevia.mtext.workbench.common.editor.MTextSourceEditor";
	/**
	 * Context id activated by createPartControl and deactivated again in dispose, so key bindings
	 * scoped to the source page apply only while this editor has a control.
	 */
	private static final String CONTEXT_EDITOR_SOURCE_PAGE = "de.dorrevia.mtext.workbench.common.editorSourcePage";
	/**
     * Die Root Node des aktuellen Syntaxbaums.
     */
    private ISyntaxElement mSyntaxTree;
    /**
     * Created and installed in createPartControl once the projection viewer exists; it is not
     * touched again here afterwards.
     */
    private ProjectionSupport mProjectionSupport;
    private IPropertySource mPropertySource;
    /**
     * Projection annotations currently in the model, matched by position on every folding update
     * so that unchanged folds keep their collapsed state; doSetInput resets it because the
     * annotations belong to the previous document.
     */
    private ArrayList<Annotation> mOldAnnotations = new ArrayList<Annotation>();
    private ResourceProperties mResourceProperties;
    private IPropertyChangeListener mPreferenceChangeListener;
    private final IPreferenceStore mSpellPreferences;
    /**
     * True only while calculateFolding(true) runs, which makes updateFoldingStructure apply
     * changes synchronously instead of through asyncExec; the finally block in calculateFolding
     * resets it.
     */
    private boolean mInitial;
    private IContextActivation mActivationSourcePageContext;
	private FlyoutPaletteComposite mPaletteSplitter;
	private PaletteViewerProvider mPaletteProvider;
	private CustomPalettePage mPalettePage;
	private PaletteRoot mPaletteModel;
	private DefaultEditDomain mEditDomain;
	private final boolean mShowPalette;
	/**
	 * Variable and data provider annotations grouped by the resolved name; null means none are
	 * installed and makes the next calculateVariableAnnotations call rebuild them.
	 */
	private Map<String, List<VariableAnnotation>> mVariableAnnotations;
	/**
	 * Document instance the variable annotations were built for; a different document forces a
	 * rebuild.
	 */
	private IDocument mLastDocument;
	/**
	 * Set to the drag listener in dragSetData and cleared on dragEnter, at the end of a drop and
	 * in dragFinished, so a non-null value during a drop means the drag started in this same text
	 * widget.
	 */
	private Object mTextDragAndDropToken;
	private boolean mIsTextDragAndDropInstalled = false;
	/**
	 * Any change to the resource properties only fires PROP_DIRTY, so the workbench re-queries
	 * isDirty, which also checks mResourceProperties.isModified.
	 */
	private ModelPropertyChangeListener mModelPropertyChangeListener = new ModelPropertyChangeAdapter()
	{
		@Override
		public void propertyChange(String propertyName, String newValue,
				String oldValue)
		{
			firePropertyChange(IWorkbenchPartConstants.PROP_DIRTY);
		}
	};
	/**
	 * Whether occurrence marking is on; setMarkOccurrences compares against it so the caret
	 * listener is installed or removed only on a real change.
	 */
	private boolean mMarkOccurrenceAnnotations;
	private CaretListener mCaretListener;
	/**
	 * Occurrence annotations currently in the model; each update replaces this whole set in a
	 * single replaceAnnotations call.
	 */
	private Annotation[] mPreviousOccurrenceAnnotations = new Annotation[0];
	/**
	 * Created lazily by getPalettePreferences and flushed in dispose so palette width, state and
	 * dock location survive restarts.
	 */
	private FlyoutPreferenceStore mPalettePreferences;

    public MTextSourceEditor(boolean showPalette)
    {
    	mShowPalette = showPalette;
    	// The viewer configuration receives this editor and its preference store and has to be set
    	// before the part control is created.
    	IPreferenceStore preferenceStore = getPreferenceStore();
        setSourceViewerConfiguration(new MTextSourceViewerConfiguration(this, preferenceStore));

        // A separate instance-scope store for the spell plugin; its listener forces a reconcile
        // for every key under that prefix, so spelling results follow preference changes.
        mSpellPreferences = new ScopedPreferenceStore(new InstanceScope(),
                "de.dorrevia.mtext.workbench.spell");
        mSpellPreferences.addPropertyChangeListener(getPreferenceChangeListener());
    }

    @Override
	public void dispose()
    {
    	// Teardown order: source page context, palette preferences, resource properties, then the
    	// recompile check, the viewer configuration and the spell listener before the superclass
    	// disposes the viewer.
    	deactivateSourcePageContext();
    	if (mPalettePreferences != null)
    	{
    		mPalettePreferences.flush();
    	}
        // The properties listener is removed before release so that releasing cannot fire a dirty
        // notification into an editor that is going away.
        if (mResourceProperties != null)
        {
            mResourceProperties.removeModelPropertyChangeListener(mModelPropertyChangeListener);
            mResourceProperties.release();
            mResourceProperties = null;
        }

        // mResourceProperties has just been set to null, so this check reflects only the text
        // document's unsaved state; unsaved text triggers a background syntax check compile of the
        // workspace file.
        if (this.isDirty())
        {
            RecompileJob job = new RecompileJob(getCurrentFile());
            job.schedule();
        }

        MTextSourceViewerConfiguration viewerConfig = (MTextSourceViewerConfiguration) getSourceViewerConfiguration();
        if (viewerConfig != null)
        {
            viewerConfig.dispose();
        }

        mSpellPreferences.removePropertyChangeListener(getPreferenceChangeListener());
        super.dispose();
    }

    /**
     * Forces the viewer to recompute styling, for example after color preferences change; before
     * createPartControl there is no viewer and nothing happens.
     */
    public void presentationChanged()
    {
        ISourceViewer viewer = getSourceViewer();
        if (viewer != null)
        {
            viewer.invalidateTextPresentation();
        }
    }

    /**
     * Created once and cached so the very same listener instance added in the constructor can be
     * removed in dispose.
     */
    private IPropertyChangeListener getPreferenceChangeListener()
    {
        if (mPreferenceChangeListener == null)
        {
            mPreferenceChangeListener = new IPropertyChangeListener()
                {
                    public void propertyChange(PropertyChangeEvent event)
                    {
                        if (event.getProperty().startsWith("de.dorrevia.mtext.workbench.spell"))
                        {
                            invokeReconcile();
                        }
                    }
                };
        }

        return mPreferenceChangeListener;
    }

    /**
     * Background job that runs a syntax check compile of one file with the default search handle
     * access; the job is named from the message bundle plus the file.
     */
    private class RecompileJob extends Job
    {
        private final IFile mFile;

        private RecompileJob(IFile file)
        {
            super(Messages.getString("MTextSourceEditor.COMPILE_JOB") + file);
            mFile = file;
        }

        @Override
		protected IStatus run(IProgressMonitor monitor)
        {
            // The compiler is built and run entirely inside the job, and the job reports OK_STATUS
            // whatever the compiler finds.
            MTextSyntaxCheckCompilator compilator =
            	new MTextSyntaxCheckCompilator(mFile,
                    new MTextSyntaxCheckCompilator.DefaultSearchHandleAccess());
            compilator.compile();
            return Status.OK_STATUS;
        }
    }

    @Override
	protected void createActions()
    {
        super.createActions();
        // The action definition ids link both actions to the standard content assist key bindings;
        // marking them state dependent makes their enablement follow the editor's read-only state.
        IAction action = new ContentAssistAction(Messages.getBundle(), "ContentAssistProposal.",
                this);
        action
                .setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);
        setAction("ContentAssistProposal", action);
        markAsStateDependentAction("ContentAssistProposal", true);

        action = new TextOperationAction(Messages.getBundle(),
                "ContentAssistContextInformation.", this, ISourceViewer.CONTENTASSIST_CONTEXT_INFORMATION);
        action.setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_CONTEXT_INFORMATION);
        setAction("ContentAssistContextInformation", action);
        markAsStateDependentAction("ContentAssistContextInformation", true);
    }

	/**
     * Selektiert die in "nodes" enthaltenen Nodes im Text.
     *
     * @param nodes
     *            Ein Array von Nodes, die im Text markiert werden sollen.
     */
    public void selectSyntaxElements(ISyntaxElement[] nodes)
    {
        // The selection becomes the union of all lines of all nodes: from keeps the smallest line
        // start, to the largest line end. For example, lines at offsets 40 to 52 and 70 to 85 give
        // the range 40 with length 45, which also covers the lines in between.
        IDocument document = getDocumentProvider().getDocument(getEditorInput());
        int from = Integer.MAX_VALUE;
        int to = Integer.MIN_VALUE;

        for (int i = 0; i < nodes.length; i++)
        {
            ISyntaxElement element = nodes[i];
            ISourceCode source = element.getSourceCode();
            if (source != null)
            {
                int[] lines = source.getSelectionLineNumbers(element);
                for (int j = 0; j < lines.length; j++)
                {
                    // Entries of zero or below are skipped, so line index 0 never contributes; an
                    // invalid line number is logged and the other lines still count.
                    if (lines[j] > 0)
                    {
                        try
                        {
                            IRegion line = document.getLineInformation(lines[j]);
                            int lineStart = line.getOffset();
                            if (from > lineStart)
                            {
                                from = lineStart;
                            }
                            int lineEnd = lineStart + line.getLength();
                            if (to < lineEnd)
                            {
                                to = lineEnd;
                            }
                        }
                        catch (BadLocationException e)
                        {
                            CommonPlugin.logError(getClass(), "Failed in selectSyntaxElements", e);
                        }
                    }
                }
            }
        }
        // When no line could be resolved, both sentinels are unchanged and the current selection
        // is left alone.
        if (from != Integer.MAX_VALUE && to != Integer.MIN_VALUE)
        {
            getSourceViewer().setSelectedRange(from, to - from);
            getSourceViewer().revealRange(from, to-from);
        }
    }

    public DocumentUserInformationProvider getDocumentUser()
    {
        return CommonPlugin.getInstance().getDocumentUserInformationProvider();
    }

    @Override
	protected void doSetInput(IEditorInput input)
        throws CoreException
    {
        // The old partitioner is detached from the previous document and disconnected before the
        // superclass switches input, so it stops tracking a document this editor no longer shows.
        IEditorInput previousInput = getEditorInput();
        IDocumentProvider prevDocumentProvider = getDocumentProvider();
        if (prevDocumentProvider != null)
        {
            IDocument prevDocument = getDocumentProvider().getDocument(previousInput);
            IDocumentPartitioner documentPartitioner = prevDocument.getDocumentPartitioner();
            prevDocument.setDocumentPartitioner(null);
            documentPartitioner.disconnect();
        }
        super.doSetInput(input);

        // Folding annotations referred to the old document's annotation model, so matching starts
        // from an empty list for the new input.
        mOldAnnotations = new ArrayList<Annotation>();
        IDocumentProvider documentProvider = getDocumentProvider();
        IDocument document = documentProvider.getDocument(input);
        getDocumentUser();
        // A fresh partitioner is connected to the new document first and then set on it, which is
        // the order the JFace partitioner contract expects.
        IDocumentPartitioner partitioner =
        	new MTextSourceDocumentPartitioner();
        partitioner.connect(document);
        document.setDocumentPartitioner(partitioner);

        // The subclass builds new properties for each input; a read failure is only logged and the
        // properties are installed anyway.
        ResourceProperties resourceProperties = createResourceProperties();
        try
        {
            resourceProperties.load(null);
        }
        catch (IOException e)
        {
            CommonPlugin.logError(getClass(), "Error reading model properties for "
                + getCurrentFile(), e);
        }
        // If different properties were installed before, setResourceProperties copies their values
        // into the new ones and releases the old ones.
        setResourceProperties(resourceProperties);
    }

    /**
     * Removes the caret listener and clears all occurrence markers; does nothing when the finder
     * is not installed.
     */
    private void uninstallOccurrencesFinder()
    {
		if (mCaretListener != null)
		{
			getSourceViewer().getTextWidget().removeCaretListener(mCaretListener);
			mCaretListener = null;
			setOccurrenceMarkers(java.util.Collections.EMPTY_LIST);
		}
	}

	/**
	 * The caret listener passes the caret offset converted from widget to model coordinates,
	 * because collapsed folds make the two differ, together with the current selection length, so
	 * no markers are computed while text is selected.
	 */
	private void installOccurrencesFinder(boolean forceUpdate)
	{
		if (mCaretListener == null)
		{
			mCaretListener = new CaretListener()
			{
				@Override
				public void caretMoved(CaretEvent event)
				{
					ITextSelection selection = (ITextSelection) getSelectionProvider()
							.getSelection();

					updateOccurrenceMarkers(
							((TextViewer) getSourceViewer())
									.widgetOffset2ModelOffset(event.caretOffset),
							selection.getLength());
				}
			};
			getSourceViewer().getTextWidget().addCaretListener(mCaretListener);
			// forceUpdate computes markers for the current caret right away instead of waiting for
			// the next caret move.
			if (forceUpdate)
			{
				ITextSelection selection = (ITextSelection) getSelectionProvider()
						.getSelection();
				updateOccurrenceMarkers(selection.getOffset(),
						selection.getLength());
			}
		}
	}
	
	/**
	 * Returns true when the three characters before offset are '*', a character accepted by
	 * EditSet.isM and one accepted by EditSet.isT, or when the five before it are '*', an isM
	 * character and "oms" in any case. For a '-' at index 3 the indices 0 to 2 are checked; the
	 * offset guards keep both reads from going below index 0.
	 */
	private boolean isMVariable(IDocument document, int offset)
			throws BadLocationException
	{
		if (offset < 3)
		{
			return false;
		}
		if (document.getChar(offset - 3) == '*'
				&& EditSet.isM(document.getChar(offset - 2))
				&& EditSet.isT(document.getChar(offset - 1)))
		{
			return true;
		}

		if (offset < 5)
		{
			return false;
		}
		if (document.getChar(offset - 5) == '*'
				&& EditSet.isM(document.getChar(offset - 4))
				&& "oms".equals(document.get(offset - 3, 3).toLowerCase()))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Scans back from offset, including the character at offset, to the document start: reaching
	 * '$' or '*' first means the position is inside a variable or data provider name, reaching a
	 * separator first means it is not. Because allowWordStart is true, '$' and '*' are not treated
	 * as separators here.
	 */
	private boolean isVariable(IDocument document, int offset)
			throws BadLocationException
	{
		for (int i = offset; i >= 0; i--)
		{
			char c = document.getChar(i);
			if (c == '$' || c == '*')
			{
				return true;
			}
			if (isWordSeparator(c, true))
			{
				return false;
			}
		}
		return false;
	}

	private void updateOccurrenceMarkers(int offset, int length)
	{
		// Only a plain caret without selection is handled; with a selection the existing markers
		// stay unchanged.
		if (length == 0)
		{
			int start = offset;
			int end = offset;
			IDocument document = getDocumentProvider()
					.getDocument(getEditorInput());
			ArrayList<Occurrence> occurrences;
			try
			{
				// Backward scan: start moves left over word characters and stops on a separator,
				// or after taking in a leading '$' or '*'. A '-' ends the word when it lies inside
				// a variable name that is not the isMVariable prefix; otherwise the scan steps
				// over it without moving start.
				for (int i = offset; i >= 0; i--)
				{
					char c = document.getChar(i);
					if (c == '-')
					{
						if (!isMVariable(document, i) && isVariable(document, i))
						{
							break;
						}
					}
					else
					{
						if (isWordSeparator(c, true))
						{
							break;
						}
						start = i;
						if (c == '$' || c == '*')
						{
							break;
						}
					}
				}
				int documentLength = document.getLength();
				// Forward scan: end moves right until a separator; here '$' and '*' count as
				// separators, so a following variable marker is not taken into the word, and the
				// same '-' rule applies.
				for (int i = offset; i < documentLength; i++)
				{
					char c = document.getChar(i);
					if (c == '-')
					{
						if (!isMVariable(document, i) && isVariable(document, i))
						{
							break;
						}
					}
					else
					{
						if (isWordSeparator(c, false))
						{
							break;
						}
						end = i;
					}
				}
				// start equal to end means no word was found around the caret, so all markers are
				// cleared.
				if (end == start)
				{
					setOccurrenceMarkers(java.util.Collections.EMPTY_LIST);
					return;
				}
				
				// '.' is never a separator, so trailing dots would stay in the word; they are
				// trimmed, and "*abc.def." becomes "*abc.def".
				while(document.getChar(end) == '.')
				{
					end--;
				}
				
				int searchLen = end - start + 1;
				occurrences = new ArrayList<Occurrence>();
				String search = document.get(start, searchLen);
				int pos = 0;
				// Matching ignores case: each candidate must start where wordStart is true, begin
				// with the search's first character and be followed by a word end, and then its
				// remaining characters are compared from the last one back to the second.
				char firstChar = Character.toLowerCase(search.charAt(pos));
				boolean wordStart = true;
				for (int i = 0; i < documentLength - searchLen; i++)
				{
					char c = Character.toLowerCase(document.getChar(i));
					// wordStart is updated only on characters that do not start a candidate, so it
					// reflects whether the previous non-candidate character was a separator; it
					// starts true for document index 0.
					if (wordStart && c == firstChar && isWordEnd(document, i + searchLen))
					{
						boolean match = true;
						// j walks the document and k the search string, both from the last
						// character back; the first character has already matched, so the loop
						// stops before index i.
						for (int j = i + searchLen - 1,k=searchLen-1; j > i; j--,k--)
						{
							c = Character.toLowerCase(document
									.getChar(j));
							char c2 = Character.toLowerCase(search.charAt(k));
							if (c != c2)
							{
								match = false;
								break;
							}
						}
						if (match)
						{
							occurrences.add(new Occurrence(i, searchLen));
						}
					}
					else
					{
						wordStart = isWordSeparator(c, false);
					}
				}
			}
			catch (BadLocationException e)
			{
				setOccurrenceMarkers(java.util.Collections.EMPTY_LIST);
				return;
			}
			setOccurrenceMarkers(occurrences);
		}
	}

	/**
	 * A match must be followed by '.' or a separator, so "*abc" also matches in "*abc.x"; a match
	 * ending exactly at the document end is not accepted.
	 */
	private boolean isWordEnd(IDocument document, int i) throws BadLocationException
	{
		if (i >= document.getLength())
		{
			return false;
		}
		char c = document.getChar(i);
		if (c != '.' && !isWordSeparator(c, false))
		{
			return false;
		}
		return true;
	}

	/**
	 * Each occurrence gets a new non-persistent annotation of the occurrences type; the previous
	 * set is swapped for the new one in one call under the model's lock, and the new keys are
	 * remembered for the next swap.
	 */
	private void setOccurrenceMarkers(List<Occurrence> occurrences)
	{
		int cnt = occurrences.size();
		Map<Annotation, Position> annotationMap =
			new HashMap<Annotation, Position>(cnt);
		for (int i = 0; i < cnt; i++)
		{
			Occurrence o = occurrences.get(i);
			Annotation anno =
				new Annotation("de.dorrevia.mtext.workbench.common.occurrences", false,
					"");
			Position position = new Position(o.getStart(), o.getLength());
			annotationMap.put(anno, position);
		}
		IAnnotationModelExtension annotationModel =
			(IAnnotationModelExtension) getDocumentProvider()
				.getAnnotationModel(getEditorInput());

		synchronized (getLockObject((IAnnotationModel) annotationModel))
		{
			annotationModel.replaceAnnotations(mPreviousOccurrenceAnnotations,
				annotationMap);
		}
		mPreviousOccurrenceAnnotations =
			annotationMap.keySet().toArray(new Annotation[cnt]);
	}	
	
	/**
	 * Uses the lock object an ISynchronizable model exposes, falling back to the model itself, so
	 * these changes synchronize with other writers of the same model.
	 */
	private Object getLockObject(IAnnotationModel annotationModel)
	{
		if (annotationModel instanceof ISynchronizable)
		{
			Object lock= ((ISynchronizable) annotationModel).getLockObject();
			if (lock != null)
			{
				return lock;
			}
		}
		return annotationModel;
	}	

	/**
	 * Immutable offset and length of one occurrence in document coordinates.
	 */
	private static class Occurrence
	{
		private final int mStart;
		private final int mLength;
		
		public Occurrence(int start, int length)
		{
			mStart = start;
			mLength = length;
		}
		
		public int getStart()
		{
			return mStart;
		}

		public int getLength()
		{
			return mLength;
		}
	}
	
	/**
	 * Line breaks always separate words; '$' and '*' separate only when allowWordStart is false,
	 * that is in forward scans, so they can begin a word; '.' never separates, keeping dotted
	 * paths whole; everything else is decided by EditSet.isVariableNameTerminator.
	 */
	private boolean isWordSeparator(char c, boolean allowWordStart)
	{
		switch (c)
		{
			case '\n':
			case '\r':
				return true;
			case '$':
			case '*':
				return !allowWordStart;
			case '.':
				return false;
		}
		return EditSet.isVariableNameTerminator(c);
	}
	
    /**
     * Liefert die Root Node des aktuellen Syntaxtrees.
     *
     * @return Die Node.
     */
    public ISyntaxElement getSyntaxTree()
    {
        // Null until setSyntaxTree is first called with a tree.
        return mSyntaxTree;
    }

    /**
     * Rebuilds only when the document instance changed or removeVariableAnnotations cleared the
     * map; otherwise the existing annotations stay and this call does nothing. The new annotations
     * are added without removing any, so removing old ones is left to removeVariableAnnotations.
     */
    public void calculateVariableAnnotations(IDebugListener.IVariableValueProvider values)
    {
        ISourceViewer sourceViewer = getSourceViewer();
        if (sourceViewer == null)
        {
        	return;
        }
        IAnnotationModel annotationModel = sourceViewer.getAnnotationModel();
        if (annotationModel == null)
        {
        	return;
        }
        IDocument document = getDocumentProvider().getDocument(getEditorInput());
        if (!document.equals(mLastDocument) || mVariableAnnotations == null)
        {
			mVariableAnnotations = new HashMap<String, List<VariableAnnotation>>();
			mLastDocument = document;
			try
			{
				HashMap<Annotation, Position> additions =
						new HashMap<Annotation, Position>();
				// Each line is parsed on its own with its document offset as base, so annotation
				// positions come out as absolute document offsets.
				for (int i = 0; i < document.getNumberOfLines(); i++)
				{
					IRegion lineRegion = document.getLineInformation(i);
					int len = lineRegion.getLength();
					int ofs = lineRegion.getOffset();
					String line = document.get(ofs, len);
					parseAnnotation(line, ofs, additions, values);
				}
				synchronized (getLockObject(annotationModel))
				{
					((IAnnotationModelExtension) annotationModel)
							.replaceAnnotations(null, additions);
				}
			}
			catch (BadLocationException e)
			{
				CommonPlugin.logError(getClass(), "Failed to update annotations.",
					e);
			}
		}
    }
    
    /**
     * Finds each '*' variable and '$' data provider in text, whichever comes first, records an
     * annotation per name in mVariableAnnotations and a position in annotations. Returns two
     * offsets: the start of the first name found and the end of the last one, both offset-based,
     * which an enclosing call uses to bound its own annotation.
     */
    private int[] parseAnnotation(String text, Integer offset,
                                  HashMap<Annotation, Position> annotations,
                                  IDebugListener.IVariableValueProvider values)
    {
        int[] result = new int[2];

        StringBuilder sb = new StringBuilder();
        StringBuilder sbIndex = new StringBuilder();
        String name = " ";
        int lastIndex = 0;
        int strOffset = offset;
        boolean firstRun = true;

        int providerIndex = text.indexOf('$', lastIndex);
        int varIndex = text.indexOf('*', lastIndex);

        while (providerIndex >= 0 || varIndex >= 0)
        {
        	// The '*' branch is taken when no '$' remains or when a '*' comes before the next '$'.
        	if (providerIndex < 0 || (varIndex >= 0 && providerIndex >= varIndex))
        	{
        		// Variable
                lastIndex =
                	EditSet.resolveVariableName(text, varIndex, sb, sbIndex);
	
	            // Falls es sich um kein gueltiges Variablenformat handelt,
	            // jeweils eins weiterspringen
	            if (lastIndex == varIndex) { lastIndex++; }
	            else
	            {
	                name = sb.toString();
	                strOffset = offset + varIndex;
	                // Only the first name found sets result[0]; result[1] is overwritten by every
	                // name, ending at the last one. For a line at offset 100 whose first '*' is at
	                // index 2, strOffset and result[0] are 102.
	                if (firstRun)
	                {
	                    result[0] = strOffset;
	                    firstRun = false;
	                }
	                result[1] = strOffset + name.length();
	
	                String index = sbIndex.toString();
	
	                VariableAnnotation annotation = new VariableAnnotation(name, index, values);
	                List<VariableAnnotation> annotationList = mVariableAnnotations.get(name);
	                if (annotationList == null)
	                {
	                	mVariableAnnotations.put(name, annotationList = new ArrayList<VariableAnnotation>());
	                }
	                annotationList.add(annotation);
	                // Jetzt noch checken, ob die Variable geschachtelt ist
	                // Wenn ja, rekursiv weiterparsen und alles speichern.
	                if (index != null && index.length() > 0)
	                {
	                    // A nested marker exists when the two indexOf results differ, because both
	                    // are -1 when neither occurs and two found markers cannot share an index;
	                    // the earlier found marker gives the base offset for the recursive parse.
	                    int vIndex = index.indexOf('*', varIndex + 1);
	                    int pIndex = index.indexOf('$', varIndex + 1);
	                    if (vIndex != pIndex)
	                    {
	                        int varOffset;
	                        if (vIndex >= 0 && (pIndex < 0 || vIndex < pIndex))
	                        {
	                            varOffset = offset + vIndex;
	                        }
	                        else
	                        {
	                            varOffset = offset + pIndex;
	                        }
	                        result = parseAnnotation(index, varOffset, annotations, values);
	                        annotations.put(annotation, new Position(result[1], offset + lastIndex - result[1]));
	                        annotations.put(annotation, new Position(strOffset, result[0] - strOffset));
	                    }
	                    else
	                    {
	                        annotations.put(annotation, new Position(strOffset, lastIndex - varIndex));
	                    }
	                }
	                else
	                {
	                    // Without index text the annotation covers the characters from the '*' up
	                    // to the index resolveVariableName returned.
	                    annotations.put(annotation, new Position(strOffset, lastIndex - varIndex));
	                }
	            }
        	}
            else
            {
            	// Data Provider
                lastIndex = EditSet.resolveDataProviderName(text, providerIndex, sb);

                name = sb.toString();
                strOffset = offset + providerIndex;
                if (firstRun)
                {
                    result[0] = strOffset;
                    firstRun = false;
                }
                result[1] = offset + lastIndex;
                
                String cleanName = name.substring(1);
                VariableAnnotation annotation = new VariableAnnotation(name, null, values);
                List<VariableAnnotation> annotationList = mVariableAnnotations.get(name);
                if (annotationList == null)
                {
                	mVariableAnnotations.put(name, annotationList = new ArrayList<VariableAnnotation>());
                }
                annotationList.add(annotation);
                // An embedded variable is parsed recursively with a base one past the provider's
                // start, matching the dropped first character; otherwise the annotation covers the
                // resolved name's length.
                if (EditSet.containsVariable(cleanName))
                {
                    result = parseAnnotation(cleanName, strOffset + 1, annotations, values);
                    annotations.put(annotation, new Position(result[1], offset + lastIndex - result[1]));
                    annotations.put(annotation, new Position(strOffset, result[0] - strOffset));
                }
                else
                {
                    annotations.put(annotation, new Position(strOffset, name.length()));
                }
            }
            // The name buffer is emptied for the next match, and both searches resume at the index
            // where the current name ended.
            sb.setLength(0);
            final int search = lastIndex;
            providerIndex = text.indexOf('$', search);
            varIndex = text.indexOf('*', search);
        }
        // Ergebnis, die Indizes des gefundenen Variablenpfades, zurückliefern.
        return result;
    }

    /**
     * For each line, decides the command with MTextCommand.getCommand and keeps one documentation
     * annotation in step with it: lines starting with '#' get a model annotation, unknown commands
     * lose theirs, and other commands get a command annotation keyed by the help key. All removals
     * and additions are applied in one replaceAnnotations call under the model's lock.
     */
    private void calculateDocumentationAnnotations()
    {
        ISourceViewer sourceViewer = getSourceViewer();
        if (sourceViewer == null)
        {
        	return;
        }
        IAnnotationModel annotationModel = sourceViewer.getAnnotationModel();
        if (annotationModel == null)
        {
        	return;
        }
        IAnnotationModelExtension2 ext =
        	(IAnnotationModelExtension2) annotationModel;

        IDocument document = getDocumentProvider().getDocument(getEditorInput());
        try
        {
            HashMap<Annotation, Position> additions =
            	new HashMap<Annotation, Position>();
            ArrayList<Annotation> removals =
            	new ArrayList<Annotation>();
            for (int i = 0; i < document.getNumberOfLines(); i++)
            {
                IRegion lineRegion = document.getLineInformation(i);
                int len = lineRegion.getLength();
                int ofs = lineRegion.getOffset();
                String line = document.get(ofs, len);
                MTextCommand cmd = MTextCommand.getCommand(line);

                int cmdLen = cmd.getValue().length();
                MTextSourceEditorBaseAnnotation
                	annotation = null;

                // With both flags false, only annotations lying entirely within the command's span
                // are returned; if several match, the last base annotation seen is taken.
                Iterator<Annotation> it =
                	ext.getAnnotationIterator(ofs, cmdLen, false, false);
                while (it.hasNext())
                {
                	Annotation next = it.next();
                	if (next instanceof MTextSourceEditorBaseAnnotation)
                	{
						annotation = (MTextSourceEditorBaseAnnotation) next;
                	}
                }

				if (line.startsWith("#"))
				{
                	// The model name runs from the '#' to the first ';' or the end of the line, so
                	// "#Letters;x" gives "#Letters"; it is resolved against the project and the
                	// current fragments.
                	String modelName = line.substring(0, line
							.contains(";") ? line
							.indexOf(";")
							: line.length());
					IProject currentProject = getCurrentProject();
					String modelDef =
						WorkspaceResourceUtils.resolveResourceReference(currentProject,
                            getFragments(), modelName, ResourceType.MODEL,
                            true, true);

                    if (modelDef != null)
                    {
                        IPath path = new Path(modelDef);
                        IFile modelFile =
                            ResourcesPlugin.getWorkspace().getRoot().getFile(path);
                        // A previous model annotation on the line is dropped and a new one
                        // spanning the whole line is added whenever the reference resolves; an
                        // unresolved reference leaves the line untouched.
                        if (annotation instanceof ModelAnnotation)
                        {
                        	removals.add(annotation);
                        }
                        annotation = new ModelAnnotation(modelFile);
                        Position position = new Position(ofs, len);
                        additions.put(annotation, position);
                    }
				}
				else if (MTextCommand.UNKNOWN.equals(cmd))
				{
					if (annotation != null)
					{
						removals.add(annotation);
					}
				}
				else
				{
					String key =
						SyntaxAnalysisHelper.getCommandHelpKey(line, true);
					// A command annotation is replaced only when none exists or its key no longer
					// matches the line's help key, so unchanged lines keep their annotations
					// between passes.
					if (annotation == null || (annotation instanceof CommandAnnotation &&
						!key.equals(((CommandAnnotation)annotation).getCommandKey())))
					{
						if (annotation != null)
						{
							removals.add(annotation);
						}
						annotation = new CommandAnnotation(key);
						Position position = new Position(ofs, cmdLen);
						additions.put(annotation, position);
					}
				}
            }
			synchronized (getLockObject(annotationModel))
			{
				((IAnnotationModelExtension) annotationModel).replaceAnnotations(
					removals.toArray(new Annotation[removals.size()]), additions);
			}
        }
        catch (BadLocationException e)
        {
            CommonPlugin.logError(getClass(), "Failed to update annotations.", e);
        }
    }

    /**
     * Sets the root node of the syntax tree
     * @param syntaxTree The syntax tree.
     */
    public void setSyntaxTree(ISyntaxElement syntaxTree)
    {
        // The field is set before anything else because the listener below reads mSyntaxTree, the
        // current tree, rather than the argument.
        mSyntaxTree = syntaxTree;
        if (syntaxTree != null)
        {
            // The first pass passes true, so elements chosen by checkFoldElement start collapsed.
            calculateFolding(true);
            calculateDocumentationAnnotations();
            mSyntaxTree.getRoot().addPropertyChangeListener(new ISyntaxPropertyChangeListener() {
                public void propertyChanged(SyntaxPropertyChangeEvent event)
                {
                    String property = event.getPropertyName();
                    // Recalculation waits until the tree reports neither loading nor a full update
                    // and is then queued on DelayedExecuteScheduler under this editor; later
                    // passes use false, so folds are never auto-collapsed again.
                    if ("loading".equals(property) || "fullUpdate".equals(property))
                    {
                        if (!mSyntaxTree.isLoading() && !mSyntaxTree.isFullUpdate())
                        {
                            Runnable r = new Runnable() {
                                public void run()
                                {
                                    calculateFolding(false);
                                    calculateDocumentationAnnotations();
                                }
                            };
                            DelayedExecuteScheduler.getInstance().add(MTextSourceEditor.this, r);
                        }
                    }
                }
            });
        }
    }

    public Set<VariableProposal> getLocalVariables()
    {
        return getLocalVariables(mSyntaxTree);
    }

    /**
     * Local variables exist only for a model dialog, either the root itself or the model dialog of
     * a document root; any other root or no tree gives an empty set. The TreeSet orders and
     * de-duplicates through VariableProposal's ordering.
     */
    private Set<VariableProposal> getLocalVariables(ISyntaxElement root)
    {
        if (root == null)
        {
            return Collections.EMPTY_SET;
        }

        if (root instanceof ModelDialogSyntax)
        {
            Set<VariableProposal> result = new TreeSet<VariableProposal>();
            getLocalVariables(result, root);
            return result;
        }

        if (root instanceof MTextDocumentSyntax)
        {
            return getLocalVariables(((MTextDocumentSyntax) root).getModelDialog());
        }

        return Collections.EMPTY_SET;
    }

    /**
     * Depth-first walk that stops at edit fields: a field contributes its target variable unless
     * that is a data provider name or absent, and its children are not visited.
     */
    private void getLocalVariables(Set<VariableProposal> result, ISyntaxElement root)
    {
        for (int i = 0; i < root.getChildCount(); i++)
        {
            ISyntaxElement e = root.getChild(i);
            if (e instanceof AbstractEditFieldSyntax)
            {
                AbstractEditFieldSyntax field = (AbstractEditFieldSyntax) e;
                VariableName targetVariable = field.getTargetVariable();
                if (targetVariable != null && !targetVariable.isDataProviderName())
                {
                    VariableProposal value = new VariableProposal(targetVariable, field.getDescription());
                    result.add(value);
                }
            }
            else
            {
                getLocalVariables(result, e);
            }
        }
    }

	public Set<VariableProposal> getGlobalVariables(Predicate<String> filter)
	{
		Set<VariableProposal> result = new TreeSet<VariableProposal>();
		SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
        helper.getGlobalVariables(getCurrentProject(), mSyntaxTree, null, result, true, filter);

        return result;
    }

	/**
	 * The helper is a shared plugin instance, so the test metadata source is set on it right
	 * before each data provider query.
	 */
	public Set<DataProviderProposal> getDataProviders(int position)
	{
		Set<DataProviderProposal> result = new TreeSet<DataProviderProposal>();
        SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
        helper.setTestMetadataSource(getTestMetadataSource());
        helper.getDataProviders(getCurrentProject(), mSyntaxTree, position, result, true);

        return result;
    }

    public Set<ScriptDataProviderProposal> getScriptDataProviders(int position)
    {
    	Set<ScriptDataProviderProposal> result = new TreeSet<ScriptDataProviderProposal>();
        SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
        helper.getScriptDataProviders(getCurrentProject(), mSyntaxTree, position, result);

        return result;
    }

    public String[] getFragments()
    {
        // Order comes from the TreeSet, so fragments are returned sorted and without duplicates.
        Set<String> fragments = getFragmentsSet();

        String[] fs = fragments.toArray(new String[fragments.size()]);
        return fs;
    }

    private Set<String> getFragmentsSet()
    {
        Set<String> result = new TreeSet<String>();

        SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
        helper.getFragments(getCurrentProject(), mSyntaxTree, result);

		return result;
	}

    public Set<String> getDefinedStyles()
    {
        // The UI lexical comparator both orders the names and decides which ones count as
        // duplicates; the same holds for notes, layouts and goto labels below.
        Set<String> result = new TreeSet<String>(UI.getInstance().getLexicalComparator());
        SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
        helper.getStyleNames(getCurrentProject(), mSyntaxTree, null, result);

        return result;
    }

    public Set<String> getDefinedNotes()
    {
        Set<String> result = new TreeSet<String>(UI.getInstance().getLexicalComparator());
        SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
        ISourceViewer sourceViewer = getSourceViewer();
        Point sel = sourceViewer.getSelectedRange();
        int lineNumber;
        try
        {
            // Note names depend on the caret's line; an invalid offset is passed on as line -1.
            lineNumber = sourceViewer.getDocument().getLineOfOffset(sel.x);
        }
        catch (BadLocationException e)
        {
            lineNumber = -1;
        }
        helper.getNoteNames(getCurrentProject(), mSyntaxTree, null, lineNumber, result);

        return result;
    }

    public Set<String> getDefinedLayouts()
    {
        Set<String> result = new TreeSet<String>(UI.getInstance().getLexicalComparator());
        SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
        helper.getLayoutsNames(getCurrentProject(), mSyntaxTree, null, result);

        return result;
    }

    public Set<String> getGotoLabels()
    {
        Set<String> result = new TreeSet<String>(UI.getInstance().getLexicalComparator());
        SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
        helper.getGotoLabels(getCurrentProject(), mSyntaxTree, null, result);

        return result;
    }

    /**
     * Liefert das aktuelle Projekt zurück.
     * @return die {@link IProject} Instanz oder null, wenn das Dokument nicht existiert.
     */
    public IProject getCurrentProject()
    {
        IFile file = getCurrentFile();
        if (file != null)
        {
            return file.getProject();
        }
        return null;
    }

    /**
     * Liefert die aktuelle Datei zurück.
     * @return Die {@link IFile} Instanz oder null, wenn das Dokument nicht existiert.
     */
	public IFile getCurrentFile()
    {
        IEditorInput input = getEditorInput();
        if (input != null)
        {
        	// Adapters.adapt with activation allowed can load plugins to find an adapter; inputs
        	// not backed by a workspace file give null, and so does getCurrentProject.
        	IFile file = Adapters.adapt(input, IFile.class, true);
            if (file != null)
            {
                return file;
            }
        }
        return null;
    }

	/**
     * Creates the editor area, optionally inside a flyout palette.
     */
    @Override
	public void createPartControl(Composite parent)
    {
    	Composite editorArea;
		if (mShowPalette)
		{
			// With the palette, the text editor lives in a composite owned by the flyout splitter,
			// which gets the palette viewer provider and the persisted palette preferences.
			mPaletteSplitter =
					new FlyoutPaletteComposite(parent, SWT.NONE, getSite()
							.getPage(), getPaletteViewerProvider(),
							getPalettePreferences());
			editorArea = new Composite(mPaletteSplitter, SWT.NONE);
			mPaletteSplitter.setGraphicalControl(editorArea);
			editorArea.setLayout(new FillLayout());
			// If getAdapter handed out a palette page before the splitter existed, that page's
			// viewer is now attached as the external viewer and the remembered page is dropped.
			if (mPalettePage != null)
			{
				mPaletteSplitter.setExternalViewer(mPalettePage.getPaletteViewer());
				mPalettePage = null;
			}
		}
		else
		{
			editorArea = parent;
		}    	
        super.createPartControl(editorArea);
        ProjectionViewer viewer = (ProjectionViewer) getSourceViewer();
        
        // Projection support can only be installed after the superclass has created the viewer;
        // TOGGLE then switches the viewer into projection mode so folding annotations take effect.
        mProjectionSupport = new ProjectionSupport(viewer, getAnnotationAccess(), getSharedColors());
        mProjectionSupport.install();
        viewer.doOperation(ProjectionViewer.TOGGLE);
        
		if (canActivateSourcePageContext())
		{
			activateSourcePageContext();
		}
	}

    /**
     * Hook for subclasses to prevent the source page context from being activated; here it returns
     * true.
     */
    protected boolean canActivateSourcePageContext()
    {
    	return true;
	}

	protected IVerticalRulerColumn createAnnotationRulerColumn(
            CompositeRuler ruler)
    {
        // The ruler column is 12 pixels wide and uses the editor's annotation access for drawing.
        AnnotationRulerColumn result =
            new AnnotationRulerColumn(
                12,
                getAnnotationAccess())
        {
        	@Override
			protected void mouseDoubleClicked(int rulerLine)
        	{
				// On a double click the matching editor action contribution is instantiated and
				// run with this editor as its active editor; the first one that can be created
				// runs, and one that fails with CoreException is skipped so the next candidate is
				// tried.
				IExtensionPoint ep =
						ExtensionPointUtils.getExtensionPoint("org.eclipse.ui.editorActions");
        		if (ep != null)
				{
					IConfigurationElement element = ExtensionPointUtils.getElementById(ep, TARGET_ID_ATTR, MTEXT_SOURCE_EDITOR_ID);
					IConfigurationElement[] children = element.getChildren();
					for (int i = 0; i < children.length; i++)
					{
						if (ACTION_CONTRIBUTION_NAME.equals(children[i].getName()))
						{
							if (RULER_DOUBLE_CLICK_VALUE.equals(children[i].getAttribute(ACTION_ID_ATTR)))
							{
								try
								{
									IEditorActionDelegate action = (IEditorActionDelegate) children[i]
											.createExecutableExtension(CLASS_ATTR);
									action.setActiveEditor(null, MTextSourceEditor.this);
									action.run(null);
									break;
								}
								catch (CoreException e)
								{
									// Do nothing.
								}
							}
						}
					}
				}
        	}
        };

        // Command and model annotations derive from MTextSourceEditorBaseAnnotation and are left
        // out of the ruler hover, so only other annotations such as problems are shown there.
        result.setHover(new DefaultAnnotationHover()
	        {
				protected boolean isIncluded(Annotation annotation)
				{
					return !(annotation instanceof MTextSourceEditorBaseAnnotation);
				}
	        }
        );
        return result;
    }

    @Override
	protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles)
    {
        ISourceViewer viewer =
            new MTextSourceViewer(parent,
                ruler,
                getOverviewRuler(),
                isOverviewRulerVisible(),
                styles);
    	// Called for its effect of creating the decoration support bound to the new viewer before
    	// the superclass goes on configuring it.
    	getSourceViewerDecorationSupport(viewer);
        return viewer;
    }

    public void updateFoldingStructure(final List<FoldingPositon> positions)
    {
        // New positions are matched against existing fold annotations by exact position: matches
        // are kept with their collapsed state, unmatched old ones are removed and unmatched new
        // ones are added, collapsed when the position says so. For old folds (0,120) and (300,80)
        // and new (0,120),(500,60), the first is kept, (300,80) removed and (500,60) added.
        Runnable updateFoldingRunnable = new Runnable()
            {
                public void run()
                {
                    ProjectionViewer viewer =
                        (ProjectionViewer) getSourceViewer();
                    ProjectionAnnotationModel annotationModel =
                        viewer == null ? null : viewer.getProjectionAnnotationModel();

                    if (annotationModel == null)
                    {
                        return;
                    }

                    HashMap<Annotation, Position> additions = new HashMap<Annotation, Position>();
                    ArrayList<Annotation> newAnnotations = new ArrayList<Annotation>();
                    for (int i = 0; i < positions.size(); i++)
                    {
                        boolean found = false;
                        FoldingPositon position = positions.get(i);
                        for (int j = 0, sizej = mOldAnnotations.size(); j < sizej; j++)
                        {
                            Annotation old = mOldAnnotations.get(j);
                            Position annotationPosition = annotationModel.getPosition(old);
                            if (position.equals(annotationPosition))
                            {
                                newAnnotations.add(old);
                                // A matched annotation is taken out of mOldAnnotations so it
                                // cannot match twice and so the entries left over are exactly the
                                // ones to remove.
                                mOldAnnotations.remove(j);
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                        {
                            ProjectionAnnotation annotation = new ProjectionAnnotation();
                            if (position.isCollapsed())
                            {
                                annotation.markCollapsed();
                            }
                            additions.put(annotation, position);
                            newAnnotations.add(annotation);
                        }
                    }
                    annotationModel.modifyAnnotations(mOldAnnotations.toArray(new Annotation[mOldAnnotations
                        .size()]), additions, null);
                    mOldAnnotations = newAnnotations;
                }
            };

        // During the initial pass the update runs at once on the calling thread; later updates are
        // posted to the display thread with asyncExec and touch mOldAnnotations only there.
        if (mInitial)
        {
            updateFoldingRunnable.run();
        }
        else
        {
            Display.getDefault().asyncExec(updateFoldingRunnable);
        }
    }

    private void calculateFolding(boolean initial)
    {
        IDocumentProvider documentProvider = getDocumentProvider();
        if (documentProvider == null)
        {
            return;
        }

        IDocument document = documentProvider.getDocument(getEditorInput());
        ISyntaxElement root = getSyntaxTree();
        if (root == null)
        {
            return;
        }
        ISourceCode source = root.getSourceCode();
        if (source != null)
        {
            // Set before the work and reset in finally, so only updateFoldingStructure calls made
            // during this pass see the initial state.
            mInitial = initial;
            try
            {
            	PositionAppender positions = new PositionAppender();
            	// Lines of form pages are collected first; element folds absorb the form lines
            	// that fill their gaps, and whatever is left is folded on its own afterwards.
            	List<FormPageSyntax> forms = findForms(root);
            	HashSet<Integer> formLines = new HashSet<Integer>();
            	for (int i = 0; i < forms.size(); i++)
				{
					int[] lines = source.getLineNumbers(forms.get(i));
					for (int l = 0; l < lines.length; l++)
					{
						formLines.add(lines[l]);
					}
				}
            	
            	calculateElementFolding(document, root, source, positions,
                        initial, formLines);
            	if (!formLines.isEmpty())
            	{
            		int[] lines = new int[formLines.size()];
            		Iterator<Integer> it = formLines.iterator();
            		for (int l = 0; l < lines.length; l++)
					{
            			lines[l] = it.next();
					}
            		// Leftover form lines are collapsed only on the initial pass.
            		boolean collapse = initial;
					applyFolding(document, positions, lines, collapse);
            	}
            	updateFoldingStructure(positions.getPositions());
            }
            finally
            {
                mInitial = false;
            }
        }
    }

    /**
     * Model dialogs, vector graphics and model previews are the only elements that start collapsed
     * on the initial pass.
     */
    private boolean checkFoldElement(ISyntaxElement element)
    {
    	if (element instanceof ModelDialogSyntax)
    	{
    		return true;
    	}
    	else if (element instanceof GrfVectorGraphicSyntax)
    	{
    		return true;
    	}
    	else if (element instanceof ModelPreviewSyntax)
    	{
    		return true;
    	}
    	return false;
    }

    private void calculateModelDialogFolding(IDocument document,
            ModelDialogSyntax dialog, ISourceCode source,
            PositionAppender positions, boolean initial)
    {
        int childCount = dialog.getChildCount();
        int etx = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; i++)
        {
            ISyntaxElement element = dialog.getChild(i);
            if (element instanceof AtomEtxSyntax)
            {
                int[] next = source.getLineNumbers(element);
                if (next.length > 0)
                {
                    etx = next[0];
                }
            }
        }

        ArrayList<Integer> first = new ArrayList<Integer>();
        ArrayList<Integer> second = new ArrayList<Integer>();
        for (int i = 0; i < childCount; i++)
        {
            ISyntaxElement element = dialog.getChild(i);
            int[] next = source.getLineNumbers(element);
            for (int j = 0; j < next.length; j++)
            {
                if (next[j] > etx)
                {
                    second.add(next[j]);
                }
                else
                {
                    first.add(next[j]);
                }
            }
        }
        applyFolding(document, positions, initial, first);
        applyFolding(document, positions, initial, second);
    }

    /**
     * Converts the list to an array for the array-based applyFolding; note the different parameter
     * order of the two overloads.
     */
    private void applyFolding(IDocument document, PositionAppender positions,
                 boolean initial, ArrayList<Integer> lineList)
    {
        int[] lines = new int[lineList.size()];
        for (int i = 0; i < lines.length; i++)
        {
            lines[i] = lineList.get(i).intValue();
        }

        applyFolding(document, positions, lines, initial);
    }
    
	private List<FormPageSyntax> findForms(ISyntaxElement root)
	{
		ArrayList<FormPageSyntax> result = new ArrayList<FormPageSyntax>();

		findForms(root, result);
		return result;
	}
	
	/**
	 * Depth-first search that collects form pages but does not descend into a form page once
	 * found, so nested form pages are not collected separately.
	 */
	private void findForms(ISyntaxElement root, List<FormPageSyntax> result)
	{
		if (!(root instanceof FormPageSyntax))
		{
			int cnt = root.getChildCount();
			for (int i = 0; i < cnt; i++)
			{
				findForms(root.getChild(i), result);
			}
			return;
		}
		else
		{
			result.add((FormPageSyntax) root);
		}
	}
	
    /**
     * Paragraphs are searched recursively, model dialogs get their split folding, form pages are
     * skipped because their lines are handled through formLines, and every other element folds its
     * own lines.
     */
    private void calculateElementFolding(IDocument document,
        ISyntaxElement root, ISourceCode source, PositionAppender positions,
        boolean initial, HashSet<Integer> formLines)
    {
        // Iterate directly through child elements so we can modify the folding line
        // numbers before sending these off for collapsing.
    	final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            ISyntaxElement element = root.getChild(i);
            if (element instanceof ParagraphSyntax)
            {
                calculateElementFolding(document, element, source, positions, initial, formLines);
            }
            else if (element instanceof ModelDialogSyntax)
            {
                calculateModelDialogFolding(document, (ModelDialogSyntax) element, source, positions, initial);
            }
            else if (element instanceof FormPageSyntax)
            {
            	// nothing to do here
            }
            else
            {
                int[] lines = source.getLineNumbers(element);
                // Form lines lying in gaps of this element's lines are merged in, so a fold is not
                // broken up by an embedded form.
                if (!formLines.isEmpty())
                {
                	ArrayList<Integer> add = mergeFormLines(formLines, lines);
					if (!add.isEmpty())
					{
						lines = addLines(lines, add);
					}
                }
                
                final boolean collapse = initial && checkFoldElement(element);
				applyFolding(document, positions, lines, collapse);
            }
        }
    }

	/**
	 * Walks lines in the given order and, for each gap between consecutive entries, moves form
	 * lines inside the gap from formLines into the result; since they are removed, each form line
	 * joins at most one element. For lines [3,4,8] and form lines {5,6,10}, the gap 5 to 7 yields
	 * [5,6] and leaves {10}.
	 */
	protected ArrayList<Integer> mergeFormLines(HashSet<Integer> formLines,
			int[] lines)
	{
		ArrayList<Integer> add = new ArrayList<Integer>();
		int prev = -1;
		for (int line = 0; line < lines.length; line++)
		{
			if (prev > -1 && lines[line] != (prev + 1))
			{
				for (int miss = prev + 1; miss < lines[line]; miss++)
				{
					Integer val = Integer.valueOf(miss);
					if (formLines.contains(val))
					{
						formLines.remove(val);
						add.add(val);
					}
				}
			}
			prev = lines[line];
		}
		return add;
	}

	/**
	 * Appends the added lines after the existing ones without sorting; applyFolding sorts the
	 * combined array.
	 */
	protected int[] addLines(int[] lines, ArrayList<Integer> add)
	{
		int[] added = new int[lines.length + add.size()];
		System.arraycopy(lines, 0, added, 0, lines.length);
		for (int a = 0; a < add.size(); a++)
		{
			added[a+lines.length] = add.get(a).intValue();
		}
		lines = added;
		return lines;
	}

	private void applyFolding(IDocument document, PositionAppender positions,
			int[] lines, boolean collapse)
	{
		Arrays.sort(lines);
		int prev = -1;
		for (int i = 0; i < lines.length; i++)
		{
			if (lines[i] > 0)
			{
				try
				{
					if (prev != -1 && lines[i] != prev + 1) // we changed our line, so terminate fold
					{
						positions.closeRegion(collapse);
					}
					prev = lines[i];
					int lineStart = document.getLineOffset(lines[i]);
					// getLineLength includes the line delimiter, so a region ends at the start of
					// the line after its last line.
					int lineEnd = lineStart + document.getLineLength(lines[i]);
					positions.addLine(lineStart, lineEnd);
				}
				catch (BadLocationException e)
				{
					CommonPlugin.logError(getClass(), "Failed in calculateElementFolding", e);
				}
			}
		}
		positions.closeRegion(collapse);
	}

    /**
     * Accumulates the span of the lines added since the last close and turns it into one folding
     * position on closeRegion.
     */
    private static class PositionAppender
    {
        private final ArrayList<FoldingPositon> mPositions =
            new ArrayList<FoldingPositon>();
        private int mFrom = Integer.MAX_VALUE;
        private int mTo = Integer.MIN_VALUE;
        private int mLineCount = 0;

        public void addLine(int lineStart, int lineEnd)
        {
            if (mFrom > lineStart)
            {
                mFrom = lineStart;
            }
            if (mTo < lineEnd)
            {
                mTo = lineEnd;
            }
            mLineCount++;
        }

        public void closeRegion(boolean collapse)
        {
			// Only spans of more than two lines become folds; the bounds and count are reset
			// either way so the next region starts empty.
			if (mLineCount > 2 && mFrom != Integer.MAX_VALUE
					&& mTo != Integer.MIN_VALUE)
			{
				mPositions.add(new FoldingPositon(mFrom, mTo
						- mFrom, collapse));
			}
            mFrom = Integer.MAX_VALUE;
            mTo = Integer.MIN_VALUE;
            mLineCount = 0;
        }

        public ArrayList<FoldingPositon> getPositions()
        {
            return mPositions;
        }
    }

    /**
     * Called from doSetInput for every new input; the result is loaded there and then installed
     * with setResourceProperties.
     */
    protected abstract ResourceProperties createResourceProperties();

    public ResourceProperties getResourceProperties()
    {
        return mResourceProperties;
    }

    /**
     * Equal properties are ignored. Otherwise the listener moves from the old properties to the
     * new ones, the old values are copied into the new ones before the old are released, and null
     * simply clears the properties.
     */
    void setResourceProperties(ResourceProperties modelProperties)
    {
        if (modelProperties != null && modelProperties.equals(mResourceProperties))
            return;
        if (mResourceProperties != null)
        {
            mResourceProperties.removeModelPropertyChangeListener(mModelPropertyChangeListener);
            if (modelProperties != null)
            {
                try
                {
                    modelProperties.copyFrom(mResourceProperties);
                }
                catch (Exception e)
                {
                    CommonPlugin.logError(getClass(), "Error reading model properties for "
                        + getCurrentFile(), e);
                }
            }
            mResourceProperties.release();
        }

        mResourceProperties = modelProperties;
        if (mResourceProperties != null)
        {
            mResourceProperties.addModelPropertyChangeListener(mModelPropertyChangeListener);
        }
    }

    /**
     * Built lazily for the file current at the first call and then reused.
     */
    IPropertySource getPropertySource()
    {
        if (mPropertySource == null)
        {
            mPropertySource = new ModelResourcePropertySource(getCurrentFile());
        }

        return mPropertySource;
    }

    @Override
	public void doSave(IProgressMonitor progressMonitor)
    {
        // Saving proceeds only when resource properties exist; then the file is validated for
        // editing first and a refused validation cancels the monitor without writing anything.
        if (mResourceProperties != null)
        {
            IEditorInput input = getEditorInput();

        	IStatus validation = Status.OK_STATUS;
        	// Inputs other than FileEditorInput skip validation and are treated as OK.
        	if (input instanceof FileEditorInput)
			{
				IFile file = ((FileEditorInput) input).getFile();
				validation = CommonPlugin.validateEdit(file);
        	}

            if (validation.isOK())
            {
                // The text is saved before the properties, and a properties failure goes through
                // the normal save error handling.
                super.doSave(progressMonitor);
                try
                {
                    mResourceProperties.store(progressMonitor);
                }
                catch (CoreException e)
                {
                    handleExceptionOnSave(e, progressMonitor);
                }
            }
            else
            {
            	progressMonitor.setCanceled(true);
            }
        }
    }

    @Override
	@SuppressWarnings("unchecked")
	public Object getAdapter(Class adapter)
    {
		// Before the splitter exists the created page is remembered so createPartControl can
		// attach its viewer; afterwards every request gets a new page.
		if (adapter == PalettePage.class && mShowPalette)
		{
			if (mPaletteSplitter == null)
			{
				mPalettePage = createPalettePage();
				return mPalettePage;
			}
			else
			{
				return createPalettePage();
			}
		}
        else if (adapter == IPropertySource.class)
        {
            return getPropertySource();
        }
        else if (adapter == IEditorInput.class)
        {
            return getEditorInput();
        }
        else if (adapter == IResource.class)
        {
            return getCurrentFile();
        }
        else if (adapter == EditDomain.class)
        {
        	return getEditDomain();
        }
        else if (adapter == IStructuredSelection.class)
        {
            // Maps the line at the selection start to the syntax element owning it, or null when
            // none is found; when there is no tree or the line lies beyond the source code, the
            // request falls through to the superclass.
            Point sel = getSourceViewer().getSelectedRange();
            try
            {
                int lineNumber = getSourceViewer().getDocument().getLineOfOffset(sel.x);
                ISourceCode sourceCode = mSyntaxTree == null ? null : mSyntaxTree.getSourceCode();
                if (sourceCode != null && lineNumber < sourceCode.size())
                {
                    ISourceCodeLine line = sourceCode.get(lineNumber);
                    ISyntaxElement element = mSyntaxTree.findLine(line);
                    return element == null ? null : new StructuredSelection(element);
                }
            }
            catch (BadLocationException e)
            {
                return null;
            }
        }
        else if (adapter == ITextViewer.class)
        {
            return getSourceViewer();
        }
        else if (adapter == ISyntaxElement.class)
        {
            return mSyntaxTree;
        }

        return super.getAdapter(adapter);
    }

    @Override
	public boolean isDirty()
    {
        // Unsaved resource property changes count as dirty just like unsaved text.
        if (super.isDirty() || mResourceProperties != null
            && mResourceProperties.isModified())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Inserts a model as a separate line at or after the caret line of the text editor.
     *
     * @param modelName The model name.
     */
    public void insertModel(String modelName)
    {
        // Caret offsets are converted between widget and model coordinates because collapsed folds
        // make them differ.
        StyledText styledText = getSourceViewer().getTextWidget();
        int caret = widgetOffset2ModelOffset(getSourceViewer(), styledText.getCaretOffset());
        IDocument document = getSourceViewer().getDocument();
        try
        {
            int line = document.getLineOfOffset(caret);
            int offset;
            boolean crlfAfterModel = false;
            String crlf = Constants.getSystemLineSeparator();
            // A caret inside the last line appends a line separator and the model at the document
            // end. Otherwise the model goes to the start of the caret line when the caret is at
            // its start, or the start of the next line, followed by a separator, so existing text
            // moves down.
            if (line == document.getNumberOfLines() - 1 && caret != document.getLineOffset(line))
            {
                offset = document.getLength();
                document.replace(offset, 0, crlf);
                offset = document.getLength();
            }
            else
            {
                if (caret != document.getLineOffset(line)) line++;
                offset = document.getLineOffset(line);
                crlfAfterModel = true;
            }
            document.replace(offset, 0, modelName);
            int newCaretOffset = offset + modelName.length();

            if (crlfAfterModel)
            {
                document.replace(newCaretOffset, 0, crlf);
            }
            newCaretOffset = modelOffset2WidgetOffset(getSourceViewer(), newCaretOffset);
            styledText.setCaretOffset(newCaretOffset);
        }
        catch (BadLocationException e)
        {
            CommonPlugin.logError(getClass(), "Failed in insertModelToText", e);
        }
    }

	/**
	 * Removes the merged drop target and disposes the DragSource that SWT keeps under the widget's
	 * "DragSource" data key; does nothing when not installed or when the site has no drag and drop
	 * service.
	 */
	protected void uninstallTextDragAndDrop(ISourceViewer viewer)
	{
		if (viewer != null && mIsTextDragAndDropInstalled)
		{
			IDragAndDropService dndService=
				getSite().getService(
					IDragAndDropService.class);
			if (dndService == null)
			{
				return;
			}
			StyledText st = viewer.getTextWidget();
			dndService.removeMergedDropTarget(st);
			DragSource dragSource = (DragSource) st.getData("DragSource");
			if (dragSource != null)
			{
				dragSource.dispose();
				st.setData("DragSource", null);
			}

			mIsTextDragAndDropInstalled = false;
		}
	}

	protected void installTextDragAndDrop(ISourceViewer viewer)
	{
		if (viewer != null && !mIsTextDragAndDropInstalled)
		{
			IDragAndDropService dndService=
				getSite().getService(
					IDragAndDropService.class);
			if (dndService == null)
			{
				return;
			}

			final ISourceViewer fViewer = viewer;
			final StyledText st = fViewer.getTextWidget();
			final ISelectionProvider selectionProvider =
				fViewer.getSelectionProvider();

			// The drag source offers the selection as plain text and allows move and copy.
			DragSource source = new DragSource(st, DND.DROP_MOVE | DND.DROP_COPY);
			source.setTransfer(new Transfer[] {TextTransfer.getInstance()});
			source.addDragListener(new DragSourceAdapter()
				{
					private String fSelectedText;
					private Point fSelection;

					@Override
					public void dragStart(DragSourceEvent event)
					{
						// A new drag clears the token from any earlier one; the drag is allowed
						// only when the pointer is inside the current selection.
						mTextDragAndDropToken = null;
						try
						{
							fSelection = st.getSelection();
							int offset =
								st.getOffsetAtLocation(new Point(event.x,
									event.y));
							Point p = st.getLocationAtOffset(offset);
							// The offset is stepped back by one when its location lies right of
							// the pointer, so the character under the pointer is the one tested
							// against the selection.
							if (p.x > event.x)
							{
								offset--;
							}
							event.doit =
									offset >= fSelection.x
											&& offset < fSelection.y;

							ISelection selection =
								selectionProvider.getSelection();
							if (selection instanceof ITextSelection)
							{
								fSelectedText =
									((ITextSelection) selection).getText();
							}
							else
							{
								fSelectedText = st.getSelectionText();
							}
						}
						catch (IllegalArgumentException e)
						{
							event.doit = false;
						}
					}

					// Storing the listener as the token tells the drop handler that this drag
					// started in the same widget.
					@Override
					public void dragSetData(DragSourceEvent event)
					{
						event.data = fSelectedText;
						mTextDragAndDropToken = this;
					}

					@Override
					public void dragFinished(DragSourceEvent event)
					{
						try
						{
							// For a move, the original text is deleted afterwards; if the drop
							// inserted text before it, the original has moved right by its own
							// length. With selection 10 to 15 and a drop at offset 3, the deletion
							// starts at 15 with length 5.
							if (event.detail == DND.DROP_MOVE && validateEditorInputState())
							{
								Point newSelection = st.getSelection();

								int length = fSelection.y - fSelection.x;
								int delta = 0;
								if (newSelection.x < fSelection.x)
								{
									delta = length;
								}
								st.replaceTextRange(fSelection.x + delta,
										length, ""); // $NON-NLS-1$
								// A null token here means the drop handler already ran and cleared
								// it, so the compound change it began is closed now, making insert
								// and delete one undo step.
								if (mTextDragAndDropToken == null)
								{
									IRewriteTarget target =
										((IRewriteTarget) getAdapter(IRewriteTarget.class));
									if (target != null)
									{
										target.endCompoundChange();
									}
								}
							}
						}
						finally
						{
							mTextDragAndDropToken = null;
						}
					}
				});

			installDropTargets(viewer);

			mIsTextDragAndDropInstalled = true;
		}
	}

	/**
	 * Registers one merged drop target for plain text, data model nodes and workspace resources.
	 */
	void installDropTargets(ISourceViewer viewer)
	{
		IDragAndDropService dndService =
   			getSite()
   				.getService(IDragAndDropService.class);
   		if (dndService == null) { return; }

		final ISourceViewer fViewer = viewer;
		final StyledText st = fViewer.getTextWidget();

		DropTargetListener dropTargetListener = new DropTargetAdapter()
			{
				private Point fSelection;

				@Override
				public void dragEnter(DropTargetEvent event)
				{
					mTextDragAndDropToken = null;
					this.fSelection = st.getSelection();
					updateDndType(event);
				}

				private void updateDndType(DropTargetEvent event)
				{
					// Only the default operation is adjusted: text moves when moving is allowed,
					// other data is copied when allowed, and otherwise the drop is refused.
					if (event.detail == DND.DROP_DEFAULT)
					{
						// Text is moved if possible, everything else is copied
						if ((event.operations & DND.DROP_MOVE) != 0
								&& TextTransfer.getInstance().isSupportedType(event.currentDataType))
						{
							event.detail = DND.DROP_MOVE;
						}
						else if ((event.operations & DND.DROP_COPY) != 0)
						{
							event.detail = DND.DROP_COPY;
						}
						else
						{
							event.detail = DND.DROP_NONE;
						}
					}
				}

				@Override
				public void dragOperationChanged(DropTargetEvent event)
				{
					updateDndType(event);
				}

				@Override
				public void dragOver(DropTargetEvent event)
				{
					event.feedback |= DND.FEEDBACK_SCROLL;
				}

                // Builds the text for a dropped resource: a model reference for models, a variable
                // name from the file name without its extension for variable files, and otherwise
                // a path relative to the project when in the editor's project, else the full
                // workspace path. Slashes become backslashes, so "data/a.txt" becomes
                // "data\a.txt".
                private String getDropPath(IResource path)
				{
					String result;
					IFile current =
							getEditorInput().getAdapter(IFile.class);
					IProject currentProject = null;
					if (current != null)
					{
						currentProject = current.getProject();
                    }

					WorkbenchResourceType resourceType =
							WorkbenchResourceType.getResourceType(path
									.getFullPath());
					if (WorkbenchResourceType.MODEL.equals(resourceType))
					{
						result = WorkspaceResourceUtils.getModelReference(path);
					}
					else if (WorkbenchResourceType.VARIABLE.equals(resourceType))
					{
						String name = path.getName();
						int idx = name.lastIndexOf('.');
						name = name.substring(0, idx);
						result = VariableName.newVariableName(name, null).getOriginalName();
					}
					else
					{
						if (path.getProject().equals(currentProject))
						{
							result = path.getProjectRelativePath().toString();
						}
						else
						{
							result = path.getFullPath().toString();
						}
					}
					return result.replace('/', '\\');
				}

				public void dropText(DropTargetEvent event)
				{
					try
					{
						// Moving text within this widget onto its own selection is refused;
						// otherwise a compound change begins, and dragFinished ends it after
						// deleting the original text.
						if (mTextDragAndDropToken != null
								&& event.detail == DND.DROP_MOVE)
						{
							int caretOffset = st.getCaretOffset();
							if (fSelection.x <= caretOffset
									&& caretOffset <= fSelection.y)
							{
								event.detail = DND.DROP_NONE;
								return;
							}

							IRewriteTarget target =
								(IRewriteTarget) getAdapter(IRewriteTarget.class);
							if (target != null)
							{
								target.beginCompoundChange();
							}
						}

						if (validateEditorInputState())
						{
							String text = (String) event.data;

							Point newSelection = st.getSelection();
							try
							{
								// The insertion point is the widget selection converted to a model
								// offset, and the inserted text becomes the new selection.
								int modelOffset =
									widgetOffset2ModelOffset(
										fViewer,
										newSelection.x);
								fViewer.getDocument().replace(modelOffset, 0,
									text);
							}
							catch (BadLocationException e)
							{
								return;
							}
							st.setSelectionRange(newSelection.x, text.length());
						}
						else
						{
							event.detail = DND.DROP_NONE;
						}
					}
					finally
					{
						mTextDragAndDropToken = null;
					}
				}

				public void dropResource(DropTargetEvent event)
				{
					if (!validateEditorInputState())
					{
						event.detail = DND.DROP_NONE;
						return;
					}

					// Several dropped resources are joined with the system line separator, and any
					// separator marks the drop as multi-line.
					StringBuffer text = new StringBuffer();

					final String crlf = Constants.getSystemLineSeparator();
					boolean singleLine = true;

					if (event.data instanceof IResource[])
					{
						IResource[] lines = (IResource[])event.data;
						for (int i = 0; i < lines.length; i++)
						{
							if (text.length() > 0)
							{
								text.append(crlf);
								singleLine = false;
							}
							text.append(getDropPath(lines[i]));
						}
					}

					// A single dropped path ending in ".datamodel" is handled as a data model
					// named by the text between the last backslash and the extension, so
					// "models\Orders.datamodel" gives "Orders".
					if (singleLine)
					{
						String name = text.toString();
                        if (name.endsWith(".datamodel"))
                        {
                            int end = name.lastIndexOf('.');
                            int start = name.lastIndexOf('\\') + 1;
                            name = name.substring(start, end);
                            dropDataModel(name);
                            return;
                        }
                    }

                    if (text.length() > 0)
					{
						Point newSelection = st.getSelection();
						try
						{
							int modelOffset =
									widgetOffset2ModelOffset(
											fViewer,
											newSelection.x);
                            IDocument document = fViewer.getDocument();
                            // Text not starting with '*' is placed on lines of its own: a
                            // separator is appended at a line start and prepended at a line end,
                            // and multi-line text in mid-line gets both. Empty lines receive no
                            // separators.
                            if (text.charAt(0) != '*')
                            {
                                IRegion line = document.getLineInformationOfOffset(modelOffset);
                                if (line.getLength() > 0)
                                {
                                    if (line.getOffset() == modelOffset)
                                    {
                                        text.append(crlf);
                                    }
                                    else if (line.getOffset() + line.getLength() == modelOffset)
                                    {
                                        text.insert(0, crlf);
                                    }
                                    else if (!singleLine)
                                    {
                                        text.insert(0, crlf);
                                        text.append(crlf);
                                    }
                                    else
                                    {
                                        String lineText = document.get(line.getOffset(), line.getLength());
                                        MTextCommand cmd = MTextCommand.getCommand(lineText);
                                        boolean newLines = true;
                                        // For single-line text in mid-line the line's command
                                        // identifier decides: for the first three listed
                                        // identifiers no separators are added when the text starts
                                        // with '#', for the last one when the drop offset is five
                                        // characters into the line.
                                        switch (cmd.getIdent())
                                        {
                                            case 4:
                                            case 10:
                                            case 61:
                                                if (text.charAt(0) == '#')
                                                {
                                                    newLines = false;
                                                }
                                                break;
                                            case 39:
                                            {
                                                if (modelOffset - line.getOffset() == 5)
                                                {
                                                    newLines = false;
                                                }
                                            }
                                        }
                                        if (newLines)
                                        {
                                            text.insert(0, crlf);
                                            text.append(crlf);
                                        }
                                    }
                                }
                            }
                            document.replace(modelOffset, 0, text.toString());
						}
						catch (BadLocationException e)
						{
							return;
						}
						st.setSelectionRange(newSelection.x, text.length());
					}
				}
                // Dragged data model nodes are inserted through their metadata key, the same way
                // as a dropped .datamodel file.
                private void dropDataModel(DataModelDragSourceData data)
                {
                    String name = data.getDataModelNode().getMetadataKey();
                    dropDataModel(name);
                }
                private void dropDataModel(String name)
                {
                    Point newSelection = st.getSelection();
                    int modelOffset = widgetOffset2ModelOffset(fViewer, newSelection.x);
                    IDocument document = fViewer.getDocument();
                    try
                    {
                        // Inserts only when a uses declaration for the name is found for the drop
                        // line: the provider's MText string followed by the part of the name
                        // beyond the root node. With root "Order" and name "Order.Items" the
                        // provider text gets ".Items" appended.
                        UsesData usesData = checkUses(document, modelOffset, name);
                        if (usesData != null)
                        {
                            String text = usesData.getProvider().toMTextString();
                            String root = usesData.getRootNode();
                            if (root.length() < name.length())
                            {
                                text += name.substring(root.length());
                            }
                            document.replace(modelOffset, 0, text);
                            st.setSelectionRange(newSelection.x, text.length());
                        }
                    }
                    catch (BadLocationException e)
                    {
                    }
                }

                private UsesData checkUses(IDocument document, int modelOffset, String name) throws BadLocationException
                {
                    SyntaxAnalysisHelper helper =
                        CommonPlugin.getInstance().getSyntaxAnalysisHelper();
                    UsesData usesData = helper.checkUsesForDataModel(getCurrentProject(), mSyntaxTree,
                            document.getLineOfOffset(modelOffset), VariableName.newDataProviderName(name), true);
                    return usesData;
                }

				// Dispatches on the type of the dropped data; anything that is neither a string
				// nor a data model node is handled as resources, and focus returns to the editor
				// afterwards.
				public void drop(DropTargetEvent event)
				{
					if (event.data instanceof String)
					{
						dropText(event);
					}
                    else if (event.data instanceof DataModelDragSourceData)
                    {
                        dropDataModel((DataModelDragSourceData) event.data);
                    }
                    else
					{
                        dropResource(event);
                    }

					MTextSourceEditor.this.setFocus();
				}
			};

		dndService.addMergedDropTarget(st, DND.DROP_MOVE | DND.DROP_COPY,
			new Transfer[] {TextTransfer.getInstance(), DataModelNodeTransfer.getInstance(), ResourceTransfer.getInstance()},
			dropTargetListener);
	}

	/**
	 * Any earlier activation is deactivated first, so the editor holds at most one activation of
	 * the context.
	 */
	private void activateSourcePageContext()
	{
		deactivateSourcePageContext();
		IContextService contextService=
				getSite().getService(IContextService.class);
		mActivationSourcePageContext =
				contextService.activateContext(CONTEXT_EDITOR_SOURCE_PAGE);
	}

	private void deactivateSourcePageContext()
	{
		if (mActivationSourcePageContext != null)
		{
			mActivationSourcePageContext.getContextService().deactivateContext(
					mActivationSourcePageContext);
			mActivationSourcePageContext = null;
		}
	}

	/**
	 * Acts only on a real change; enabling computes markers for the current caret immediately.
	 */
	public void setMarkOccurrences(boolean value)
	{
        if (value != mMarkOccurrenceAnnotations)
        {
			this.mMarkOccurrenceAnnotations = value;
			if (!mMarkOccurrenceAnnotations)
			{
				uninstallOccurrencesFinder();
			}
			else
			{
				installOccurrencesFinder(true);
			}
		}
	}
	
	protected final PaletteViewerProvider getPaletteViewerProvider()
	{
		if (mPaletteProvider == null)
			mPaletteProvider = createPaletteViewerProvider();
		return mPaletteProvider;
	}

	protected PaletteViewerProvider createPaletteViewerProvider()
	{
		// Palette viewers created by this provider show vertical scrollbars automatically, use the
		// given auto collapse setting and are then configured and hooked by the provider.
		return new PaletteViewerProvider(getEditDomain())
		{
			public PaletteViewer createPaletteViewer(Composite parent)
			{
				PaletteViewer pViewer = new PaletteViewer()
				{
					@Override
					protected void hookControl()
					{
						super.hookControl();
						FigureCanvas canvas = getFigureCanvas();
		    			canvas.setVerticalScrollBarVisibility(
		    					FigureCanvas.AUTOMATIC);
					}
				};
	    		DefaultPaletteViewerPreferences prefs = new DefaultPaletteViewerPreferences();
	    		prefs.setAutoCollapseSetting(1);
	    		pViewer.setPaletteViewerPreferences(prefs);
	    		pViewer.enableVerticalScrollbar(true);
				pViewer.createControl(parent);
				configurePaletteViewer(pViewer);
				hookPaletteViewer(pViewer);
				return pViewer;
			}
		};
	}

	/**
	 * Created once with the palette root attached, so the flyout palette and any palette page
	 * share the same edit domain.
	 */
	private DefaultEditDomain getEditDomain()
	{
		if (mEditDomain == null)
		{
			mEditDomain = new DefaultEditDomain(this);
			mEditDomain.setPaletteRoot(getPaletteRoot());
		}
		return mEditDomain;
	}
	
	protected FlyoutPaletteComposite.FlyoutPreferences getPalettePreferences()
	{
		if (mPalettePreferences == null)
		{
			// Stored in an instance scope node of its own; setters only change the node, and flush
			// in dispose writes it out.
			InstanceScope scope = new InstanceScope();
			mPalettePreferences =
					new FlyoutPreferenceStore(scope
							.getNode("de.dorrevia.mtext.workbench.common.sourceEditorPalette"));
		}
		return mPalettePreferences;
	}
	
	/**
	 * Adapts an Eclipse preference node to the flyout palette's preference interface, with fixed
	 * defaults for values that were never stored.
	 */
	private static class FlyoutPreferenceStore implements FlyoutPaletteComposite.FlyoutPreferences
	{
		private static final String PALETTE_WIDTH = "paletteWidth";
		private static final String PALETTE_STATE = "paletteState";
		private static final String DOCK_LOCATION = "dockLocation";
		private final IEclipsePreferences mPreferences;
		
		public FlyoutPreferenceStore(IEclipsePreferences preferences)
		{
			mPreferences = preferences;
		}
		
		public int getDockLocation()
		{
			return mPreferences.getInt(DOCK_LOCATION, 0);
		}
		
		public int getPaletteState()
		{
			return mPreferences.getInt(PALETTE_STATE, 4);
		}
		public int getPaletteWidth()
		{
			return mPreferences.getInt(PALETTE_WIDTH, 0);
		}
		
		public void setDockLocation(int location)
		{
			mPreferences.putInt(DOCK_LOCATION, location);
		}
		public void setPaletteState(int state)
		{
			mPreferences.putInt(PALETTE_STATE, state);			
		}
		public void setPaletteWidth(int width)
		{
			mPreferences.putInt(PALETTE_WIDTH, width);
		}

		/**
		 * Failures to write the backing store are ignored, so closing the editor never fails
		 * because of palette settings.
		 */
		public void flush()
		{
			try
			{
				mPreferences.flush();
			}
			catch (BackingStoreException e)
			{
				// Ignore.
			}
		}
	}
	
	protected CustomPalettePage createPalettePage()
	{
		return new CustomPalettePage(getPaletteViewerProvider());
	}

	/**
	 * Palette page that attaches its viewer to the flyout splitter as the external viewer when
	 * created and detaches it when disposed.
	 */
	protected class CustomPalettePage extends PaletteViewerPage
	{
		public CustomPalettePage(PaletteViewerProvider provider)
		{
			super(provider);
		}

		@Override
		public void createControl(Composite parent)
		{
			super.createControl(parent);
			if (mPaletteSplitter != null)
			{
				mPaletteSplitter.setExternalViewer(viewer);
			}
		}

		@Override
		public void dispose()
		{
			if (mPaletteSplitter != null)
			{
				mPaletteSplitter.setExternalViewer(null);
			}
			super.dispose();
		}

		public PaletteViewer getPaletteViewer()
		{
			return viewer;
		}
	}

	/**
	 * Built once by the palette factory for this editor and then reused.
	 */
	protected PaletteRoot getPaletteRoot()
	{
		if (mPaletteModel == null)
		{
			mPaletteModel = MTextSourceEditorPaletteFactory.getInstance()
					.createPalette(this);
		}
		return mPaletteModel;
	}
	
	/**
	 * Collects the source code lines from the line of the selection start through the line of the
	 * selection end, skipping lines beyond the source code or without an entry. Needs a syntax
	 * tree, and returns null when an offset cannot be mapped to a line.
	 */
	public ISourceCodeLine[] getSelectedSourceLines()
	{
		List<ISourceCodeLine> lines = new ArrayList<ISourceCodeLine>();
		
		Point sel = getSourceViewer().getSelectedRange();
        try
		{
        	int start = getSourceViewer().getDocument().getLineOfOffset(sel.x);
        	int end = getSourceViewer().getDocument().getLineOfOffset(sel.x + sel.y);
			ISourceCode sourceCode = mSyntaxTree.getSourceCode();
			for (int i = start; i <= end; i++)
			{
				if (i < sourceCode.size())
	            {
					ISourceCodeLine line = sourceCode.get(i);
	                if (line != null)
	                {
	                	lines.add(line);
	                }
	            }
			}
		}
        catch (BadLocationException e)
		{
            return null;
		}
		
		return lines.toArray(new ISourceCodeLine[lines.size()]);
	}
	
	/**
	 * Groups the following edits into one undo step until endCompoundChange; without a viewer
	 * nothing happens.
	 */
	public void beginCompoundChange()
	{
		MTextSourceViewer sourceViewer = (MTextSourceViewer) getSourceViewer();
		if (sourceViewer != null)
		{
			 sourceViewer.getUndoManager().beginCompoundChange();
		}
	}
	
	public void endCompoundChange()
	{
		MTextSourceViewer sourceViewer = (MTextSourceViewer) getSourceViewer();
		if (sourceViewer != null)
		{
			sourceViewer.getUndoManager().endCompoundChange();
		}		
	}

	/**
	 * Removes every recorded variable annotation in one call under the model's lock and clears the
	 * map, so the next calculateVariableAnnotations rebuilds from scratch.
	 */
	public void removeVariableAnnotations()
	{
		if (mVariableAnnotations == null)
		{
			return;
		}
        ISourceViewer sourceViewer = getSourceViewer();
        if (sourceViewer == null)
        {
        	return;
        }
        IAnnotationModel annotationModel = sourceViewer.getAnnotationModel();
        if (annotationModel == null)
        {
        	return;
        }

        List<Annotation> removals =
        	new ArrayList<Annotation>();
		for (List<VariableAnnotation> annotationList : mVariableAnnotations.values())
		{
			removals.addAll(annotationList);
		}

		synchronized (getLockObject(annotationModel))
		{
			((IAnnotationModelExtension) annotationModel).replaceAnnotations(
				removals.toArray(new Annotation[removals.size()]), null);
		}
		
		mVariableAnnotations = null;
	}
	
    /**
     * Liefert die in der Datenzuweisung verwendete Quelldatendatei zurück.
     *
     * @return Die IFile Instanz auf die Quelldatendatei.
     */
    public IFile getTestMetadataSource()
    {
        return null;
    }

    public void invokeReconcile()
    {
        // Forcing the viewer's reconciler to run again is how both spelling preference changes and
        // refresh requests reach the document.
        MTextSourceViewer sourceViewer = (MTextSourceViewer) getSourceViewer();
        MTextSourceViewerConfiguration.MTextSourceReconciler reconciler =
        	(MTextSourceViewerConfiguration.MTextSourceReconciler) sourceViewer.getReconciler();
        if (reconciler != null)
        {
            reconciler.forceReconciling();
        }
    }

	public ISourceViewer getEditorSourceViewer()
	{
		return getSourceViewer();
	}

	public SourceViewerConfiguration getEditorSourceViewerConfiguration()
	{
		return getSourceViewerConfiguration();
	}
	
	public void refresh()
	{
		invokeReconcile();
	}

	@Override
	public void doSaveAs()
	{
		// The text is saved under the new name first, and then the resource properties are stored
		// using the editor's progress monitor.
		super.doSaveAs();
		if (mResourceProperties != null)
		{
            try
			{
				mResourceProperties.store(getProgressMonitor());
			}
            catch (CoreException e)
            {
                handleExceptionOnSave(e, getProgressMonitor());
            }			
		}
	}
}
