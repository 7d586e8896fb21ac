/*
 * Serves as the abstract base of the workbench's multi-page model editors: it holds the
 * source-text page, feeds the parsed syntax tree to a syntax tree provider, and keeps the editor
 * in step with its file and with the model's translation property files. Setting an input connects
 * a document provider, whose state listener closes the editor when the file is deleted and follows
 * it when it is moved. An activation listener compares modification stamps whenever this editor
 * becomes the active part and asks the user how to handle a deleted or out-of-sync file. Dirty
 * state and saving combine the pages with a lazily built listener over the translation files,
 * which setSyntaxTree connects once a tree with a document name is present. Adding a language
 * walks the syntax tree with writeTranslatableStrings, gives each translatable property without a
 * key a resource key, and merges the labels into that language's property file; a subclass must
 * call setSourceEditor before anything reaches setSyntaxTree.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.i18n.ModelResourceBundle;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.InvalidVariableNameException;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.AbstractSyntaxElement;
import de.dorrevia.mtext.util.source.IRootSyntaxElement;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.IDebugListener;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;
import de.dorrevia.mtext.workbench.common.property.SelectLanguageDialog;
import de.dorrevia.mtext.workbench.common.property.TranslationDirtyStateListener;
import de.dorrevia.mtext.workbench.common.property.UndoableMultiValuePropertySheetEntry;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.syntax.AtomInitialFieldValueSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomTextLineSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelPreviewI18NText;
import de.dorrevia.mtext.workbench.common.syntax.ModelPreviewSyntax;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;
import de.dorrevia.mtext.workbench.common.views.ISyntaxTreeProvider;
import de.dorrevia.mtext.workbench.common.views.SyntaxTreeProvider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPageService;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.internal.EditorSite;
import org.eclipse.ui.internal.PartSite;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.part.MultiPageSelectionProvider;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IDocumentProviderExtension;
import org.eclipse.ui.texteditor.IDocumentProviderExtension3;
import org.eclipse.ui.texteditor.IElementStateListener;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.PropertySheetPage;

/**
 * This abstract base of all editors for the workbench.
 */
public abstract class MTextDesignerEditor extends MultiPageEditorPart implements IGotoMarker, IRefreshableEditor {
    /**
     * Maximum number of user objects in eclipse or more precise maximum number
     * of open editors.
     */
    private static int MAX_USER_OBJECTS = 9000;
    /**
     * The text editor of this multi page editor
     */
    private MTextSourceEditor mSourceEditor;
    /**
     * Provider for the syntax tree
     */
    private final SyntaxTreeProvider mSyntaxProvider;
    
    /**
     * The provider to exchange documents (=input) between the editor parts
     */
    private IDocumentProvider mDocumentProvider;
    /**
     * One shared instance, so that disconnectDocumentProvider removes exactly the listener that
     * updateDocumentProvider added to whichever provider is current.
     */
    private final IElementStateListener mElementStateListener = new ElementStateListener();
    /**
     * If true, the editor has already been disposed
     */
    private boolean mDisposed;
    /**
     * Activates or deactivates the action bars when the visibility of the
     * editor area changes in the perspective.
     */
    private IPerspectiveListener mPerspectiveListener;
    /**
     * Last seen visibility of the editor area. The perspective listener compares against it, so it
     * toggles the action bars only when the visibility actually flips and not on every perspective
     * event.
     */
    private boolean mEditorAreaVisible = true;
    /**
     * listener to react to editor getting active
     */
    private ActivationListener mActivationListener;
    /**
     * Stays false until handleActivation finishes its first sanity check. Until then
     * handleEditorInputChanged shows no out-of-sync question, so the check during the first
     * activation stays silent for a changed file.
     */
    private boolean mHasBeenActivated = false;
    /**
     * Modification stamp of the input as last seen by sanityCheckState; only a change of this
     * value leads to a synchronization check.
     */
    private long mModificationStamp;
    /**
     * Set from outside through setActionContributor. It is used to switch the action bars when the
     * editor area is shown or hidden, and to look up and register the translation actions.
     */
    private AbstractMultipageEditorContributor mActionContributor;
    /**
     * Cache for page source so we do not have to recreate it every time.
     */
    private PropertySheetPage mPropertyPage;
    /**
     * Listener for debug events
     */
    private IDebugListener mDebugListener;
    /**
     * Created on first use by getTranslationDirtyStateListener; dispose disconnects it only if it
     * was ever created.
     */
    private TranslationDirtyStateListener mTranslationDirtyStateListener;
    
    /**
     * The perspective listener built here is only registered with the page service in init and is
     * removed again in dispose.
     */
    public MTextDesignerEditor() {
        super();
        mSyntaxProvider = new MTextDesignerSyntaxTreeProvider(this);
        mPerspectiveListener = new IPerspectiveListener() {
            public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
                updateActionBars(page);
            }
            
            public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
                updateActionBars(page);
            }
            
            private void updateActionBars(IWorkbenchPage page) {
                // Reacting only to a real change keeps repeated perspective events from activating
                // or deactivating the same action bars twice.
                if (page.isEditorAreaVisible() != mEditorAreaVisible) {
                    mEditorAreaVisible = page.isEditorAreaVisible();
                    
                    // Only the active editor owns the action bars, so every other open instance of
                    // this class ignores the event apart from recording the new visibility.
                    if (page.getActiveEditor() == MTextDesignerEditor.this) {
                        PartSite partSite = (EditorSite)getSite();
                        AbstractMultipageEditorContributor contributor = getActionContributor();
                        if (contributor != null) {
                            if (mEditorAreaVisible) {
                                // When the area is shown again, the contributor gets the current
                                // page back before the bars are activated; when it is hidden, the
                                // contributor's page is cleared so no page actions stay bound to a
                                // hidden editor.
                                contributor.setActivePage(getActiveEditor());
                                partSite.activateActionBars(true);
                            } else {
                                contributor.setActivePage(null);
                                partSite.deactivateActionBars(true);
                            }
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Switches to the source page and, if selectLine is set, selects the given zero-based document
     * line. IDocument.getLineLength counts the line delimiter, so for a line "abc\n" at offset 10
     * the offset is 10, the length 4, and the selection covers the three characters "abc".
     */
    public void openSourcePageAtPosition(int line, boolean selectLine) {
        if (mSourceEditor != null) {
            setActiveEditor(mSourceEditor);
            IDocumentProvider documentProvider = mSourceEditor.getDocumentProvider();
            IDocument document = documentProvider.getDocument(mSourceEditor.getEditorInput());
            if (selectLine) {
                try {
                    int lineOffset = document.getLineOffset(line);
                    int lineLength = document.getLineLength(line);
                    mSourceEditor.selectAndReveal(lineOffset, lineLength - 1);
                } catch (BadLocationException e) {
                    CommonPlugin.logError(getClass(), "Failed to locate source line.", e);
                }
            }
        }
    }
    
    /**
     * This will handle the save of the translation files if necessary or the
     * save of the model file if necessary.
     * 
     * @see MultiPageEditorPart#doSave(IProgressMonitor)
     */
    public void doSave(IProgressMonitor monitor) {
        // The whole save is handed to the translation listener together with the locales found for
        // the current model name; getModelName needs a syntax tree to be set.
        this.getTranslationDirtyStateListener().save(monitor, this.getAvailableTranslations(), this.getModelName());
    }
    
    /**
     * Saves the model under a new name via the source editor and carries the
     * translations over to the new model name.
     */
    public void doSaveAs() {
        // The old translations and model name are read before the source editor saves under a new
        // name, so the listener can carry the old model's translation files over to the name read
        // afterwards.
        List<Locale> previousTranslations = null;
        DocumentName oldModelName = null;
        previousTranslations = getAvailableTranslations();
        oldModelName = this.getModelName();
        mSourceEditor.doSaveAs();
        getTranslationDirtyStateListener().saveAs(null, previousTranslations, oldModelName, this.getModelName());
        // Both the model and the translation files may have changed state, so listeners are told
        // to re-read isDirty.
        firePropertyChange(IEditorPart.PROP_DIRTY);
    }
    
    /**
     * Will open Marker in text editor and try to set cursor at corresponding
     * position.
     * 
     * @param marker
     *            Marker to position cursor at
     * @see IGotoMarker#gotoMarker(IMarker)
     */
    public void gotoMarker(IMarker marker) {
        // Markers point into the source text, so the source page must be active before IDE moves
        // the cursor to the marker.
        setActiveEditor(mSourceEditor);
        IDE.gotoMarker(mSourceEditor, marker);
    }
    
    /**
     * Return true as file can be saved.
     * 
     * @see MultiPageEditorPart#isSaveAsAllowed()
     */
    public boolean isSaveAsAllowed() {
        return true;
    }
    
    protected void setInput(IEditorInput input) {
        // The previous input is read before super replaces it, so updateDocumentProvider can
        // compare both and disconnect the old one; the debug listener then forgets its cached
        // model path and recomputes it for the new file.
        IEditorInput previousInput = getEditorInput();
        super.setInput(input);
        updateDocumentProvider(previousInput, input);
        if (mDebugListener != null) {
            mDebugListener.resetModelPath();
        }
    }
    
    protected void setInputWithNotify(IEditorInput input) {
        // Same sequence as setInput, for the variant whose superclass also fires the input-changed
        // notification.
        IEditorInput previousInput = getEditorInput();
        super.setInputWithNotify(input);
        updateDocumentProvider(previousInput, input);
        if (mDebugListener != null) {
            mDebugListener.resetModelPath();
        }
    }
    
    protected void updateDocumentProvider(IEditorInput previousInput, IEditorInput input) {
        // Only a switch from one input to a different object clears the syntax tree; the very
        // first call, with no previous input, keeps it.
        if (previousInput != null && previousInput != input) {
            setSyntaxTree(null);
            if (input != null && input instanceof FileEditorInput) {
                FileEditorInput fileEditorInput = (FileEditorInput) input;
                IFile editorInputFile = fileEditorInput.getFile();
                // If the new file maps to another property file than the one the source editor
                // currently holds, the source editor's resource properties are dropped.
                IFile editorInputPropertyFile = ResourceProperties.getPropertyFile(editorInputFile);
                ResourceProperties resourceProperties = mSourceEditor.getResourceProperties();
                IFile resourcePropertyFile = resourceProperties.getPropertyFile();
                if (!(editorInputPropertyFile.equals(resourcePropertyFile))) {
                    mSourceEditor.setResourceProperties(null);
                }
            }
        }
        // A null input keeps the current part name.
        if (input != null) {
            setPartName(getNameFromInput(input));
        }
        
        // The old input is disconnected from the old provider before the provider for the new
        // input is looked up, because the provider can differ per input type.
        disconnectDocumentProvider(previousInput);
        
        // The registry may return null; then no provider is connected, and sanityCheckState and
        // handleEditorInputChanged treat the editor as having none.
        mDocumentProvider = DocumentProviderRegistry.getDefault().getDocumentProvider(input);
        if (mDocumentProvider != null) {
            try {
                mDocumentProvider.connect(input);
            } catch (CoreException e) {
                // A failed connect is only reported to the user; the state listener is still added
                // so disconnectDocumentProvider can remove it later.
                CommonPlugin.errorMessage(this.getClass(), Messages.getString("MTextDesignerEditor.ERROR_TITLE"), e.getLocalizedMessage());
            }
            mDocumentProvider.addElementStateListener(mElementStateListener);
        }
    }
    
    public void dispose() {
        // A second dispose is a no-op. The order is syntax provider, document provider,
        // perspective listener, activation listener, debug listener, translation files, then the
        // superclass, and the source editor last.
        if (mDisposed) {
            return;
        }
        mDisposed = true;
        
        mSyntaxProvider.dispose();
        
        disconnectDocumentProvider(getEditorInput());
        
        IPageService ps = getSite().getService(IPageService.class);
        ps.removePerspectiveListener(mPerspectiveListener);
        
        if (mActivationListener != null) {
            mActivationListener.dispose();
            // ActivationListener.dispose already removes itself from the part service it was
            // created with; this also removes it from the current window's part service.
            getSite().getWorkbenchWindow().getPartService().removePartListener(mActivationListener);
        }
        
        CommonPlugin.getInstance().removeDebugListener(mDebugListener);
        
        if (mTranslationDirtyStateListener != null) {
            mTranslationDirtyStateListener.disconnect(false);
        }
        
        super.dispose();
        
        // The field is set to null after disposal; the deferred close checks it and skips closing
        // an editor that was already disposed.
        if (mSourceEditor != null) {
            mSourceEditor.dispose();
            mSourceEditor = null;
        }
    }
    
    /**
     * The state listener is removed whenever a provider exists, but disconnect runs only for a
     * non-null input; the provider field itself keeps its value.
     */
    private void disconnectDocumentProvider(IEditorInput input) {
        if (mDocumentProvider != null) {
            mDocumentProvider.removeElementStateListener(mElementStateListener);
            if (input != null) {
                mDocumentProvider.disconnect(input);
            }
        }
    }
    
    public String getTitleToolTip() {
        IEditorInput input = getEditorInput();
        
        return input == null ? super.getTitleToolTip() : input.getToolTipText();
    }
    
    /**
     * Convenience method for other classes. This will mark/select the affected
     * elements in the source editor.
     * 
     * @param nodes
     *            Collection of the nodes that should be marked
     * @see MTextSourceEditor#selectSyntaxElements(ISyntaxElement[])
     */
    protected void selectSyntaxElements(ISyntaxElement[] nodes) {
        mSourceEditor.selectSyntaxElements(nodes);
    }
    
    /**
     * Finds the element belonging to the given syntax node. The default
     * implementation finds nothing.
     * 
     * @param node
     *            node to search for
     * @return found IAdaptable, or <code>null</code>
     */
    protected IAdaptable find(ISyntaxElement node) {
        return null;
    }
    
    /**
     * Every request for a property sheet page builds a new alphabetically sorted page and replaces
     * the cached one, so updatePropertyPageSource always works on the page handed out last.
     */
    public Object getAdapter(Class adapter) {
        if (adapter == ISyntaxTreeProvider.class) {
            return mSyntaxProvider;
        } else if (IEditorInput.class.equals(adapter)) {
            return getEditorInput();
        } else if (adapter == IPropertySheetPage.class) {
            SortedPropertySheetPage page = new SortedPropertySheetPage();
            page.setSorter(new EnhancedPropertySheetSorter(EnhancedPropertySheetSorter.SortType.alphabetic));
            mPropertyPage = page;
            updatePropertyPageSource();
            return mPropertyPage;
        }
        
        return super.getAdapter(adapter);
    }
    
    /**
     * A null tree clears the source editor and the provider, as updateDocumentProvider does on an
     * input switch, and skips the translation setup. A non-null tree connects the translation
     * files of its model.
     */
    protected void setSyntaxTree(MTextDocumentSyntax syntaxTree) {
        mSourceEditor.setSyntaxTree(syntaxTree);
        mSyntaxProvider.setRootElement(syntaxTree, mSourceEditor.getResourceProperties());
        
        if (syntaxTree != null) {
            initTranslationFiles();
        }
    }
    
    protected MTextDocumentSyntax getSyntaxTree() {
        // Returns null while no tree has been set.
        return (MTextDocumentSyntax) mSyntaxProvider.getRootElement();
    }
    
    protected SyntaxTreeProvider getSyntaxTreeProvider() {
        return mSyntaxProvider;
    }
    
    /**
     * Calls {@link IWorkbenchPage#closeEditor(IEditorPart, boolean)}
     * asynchronously through {@link CommonPlugin#asyncExec(Runnable)}.
     * 
     * @param save
     *            The save parameter passed to
     *            {@link IWorkbenchPage#closeEditor(IEditorPart, boolean)}.
     */
    public void close(final boolean save) {
        // Closing is deferred to the UI event loop so it never runs inside the listener callback
        // that asked for it; if the source editor was disposed in the meantime, nothing is closed.
        CommonPlugin.asyncExec(new Runnable() {
            public void run() {
                if (mSourceEditor != null) getSite().getPage().closeEditor(MTextDesignerEditor.this, save);
            }
        });
    }
    
    /**
     * Called by the {@link MTextDesignerEditor.ElementStateListener} whenever
     * the input of the domain specific parts of the designer shall be changed.
     * The default implementation will always return <code>true</code>.
     * Subclasses may override this method to indicate whether a specific input
     * can be handled by the designer.
     * 
     * @param originalElement
     *            The <code>original</code> element.
     * @param movedElement
     *            The new {@link IEditorInput} to which the target of the
     *            designer was moved.
     * @return <code>true</code> if the designer can properly handle the input
     *         change, <code>false</code> otherwise.
     */
    protected boolean canHandleMove(IEditorInput originalElement, IEditorInput movedElement) {
        return true;
    }
    
    /*
     * Closes the editor (without saving) when its element is deleted and
     * follows the element when it is moved.
     */
    private class ElementStateListener implements IElementStateListener {
        public void elementContentAboutToBeReplaced(Object element) {
        }
        
        public void elementContentReplaced(Object element) {
        }
        
        public void elementDeleted(Object element) {
            // Only the deletion of this editor's own input closes it, and unsaved changes are
            // discarded.
            if (element != null && element.equals(getEditorInput())) {
                close(false);
            }
        }
        
        public void elementDirtyStateChanged(Object element, boolean isDirty) {
        }
        
        public void elementMoved(final Object originalElement, final Object movedElement) {
            // A move is handled only when the element is this editor's input. The work is
            // deferred; if canHandleMove refuses, the editor closes with saving, otherwise
            // setInput switches to the moved element, which reconnects the provider and renames
            // the tab.
            if (originalElement != null) {
                if (originalElement.equals(getEditorInput())) {
                    Runnable r = new Runnable() {
                        public void run() {
                            if (!canHandleMove((IEditorInput) originalElement, (IEditorInput) movedElement)) {
                                close(true);
                                return;
                            }
                            setInput((IEditorInput) movedElement);
                        }
                    };
                    CommonPlugin.asyncExec(r);
                }
            }
        }
    }
    
    public boolean isDisposed() {
        return mDisposed;
    }
    
    public boolean isDirty() {
        // The editor counts as dirty when either a page or any connected translation file is
        // dirty; the call also creates the translation listener on first use.
        if (!super.isDirty() && !this.getTranslationDirtyStateListener().isDirty()) {
            return false;
        } else {
            return true;
        }
    }
    
    public MTextSourceEditor getSourceEditor() {
        return mSourceEditor;
    }
    
    protected void setSourceEditor(MTextSourceEditor sourceEditor) {
        mSourceEditor = sourceEditor;
    }
    
    /**
     * Return the selected editors IFile
     * 
     * @return The current IFile if available.
     */
    protected IFile getCurrentFile() {
        IEditorInput input = getEditorInput();
        if (input != null) {
            // Returns null when there is no input or the input cannot be adapted to a workspace
            // file.
            IFile file = input.getAdapter(IFile.class);
            if (file != null) {
                return file;
            }
        }
        return null;
    }
    
    protected String getNameFromInput(IEditorInput input) {
        if (input != null) {
            String name = input.getName();
            // FileEditorInput is itself a storage input, so this check keeps workspace file names
            // from being URL-decoded.
            if (input instanceof FileEditorInput) {
                return name;
            }
            if (input instanceof IStorageEditorInput) {
                try {
                    // Storage input names are URL-decoded as UTF-8, so "My%20Model" becomes "My
                    // Model". A malformed escape throws IllegalArgumentException, and then the raw
                    // name is kept.
                    name = URLDecoder.decode(name, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                } catch (IllegalArgumentException e) {
                }
            }
            return name;
        }
        // A null input yields an empty name.
        return "";
    }
    
    /**
     * @return Returns the pageCount.
     */
    public int getPageCount() {
        return super.getPageCount();
    }
    
    /**
     * @param pageIndex
     * @return Returns the page Nr pageIndex.
     */
    public IEditorPart getEditor(int pageIndex) {
        return super.getEditor(pageIndex);
    }
    
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // The superclass must run first so the site and input are set. Throwing PartInitException
        // aborts opening, and because the listeners are registered only after the check, a
        // rejected editor registers none.
        super.init(site, input);
        
        int userObj = calculateUserObjects();
        if (userObj >= MAX_USER_OBJECTS) {
            throw new PartInitException(Messages.getString("MTextDesignerEditor.MAX_EDITORS_ERROR_MSG"));
        }
        
        IPageService ps = site.getService(IPageService.class);
        ps.addPerspectiveListener(mPerspectiveListener);
        
        IPartService partService = site.getWorkbenchWindow().getPartService();
        mActivationListener = new ActivationListener(partService);
        
        mDebugListener = createDebugListener();
        CommonPlugin.getInstance().addDebugListener(mDebugListener);
    }
    
    private int calculateUserObjects() {
        // Sums getEditorUserObjects over the editors of this class in the active page.
        // getEditor(false) does not restore editors, so unrestored ones return null and are
        // skipped. Three editors reporting 4000, 3000 and 2500 give 9500, which reaches the limit
        // and blocks a new editor; with no active window or page the sum is 0.
        int userObjects = 0;
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window != null) {
            IWorkbenchPage page = window.getActivePage();
            if (page != null) {
                IEditorReference[] editorReferences = page.getEditorReferences();
                for (IEditorReference iEditorReference : editorReferences) {
                    IEditorPart editor = iEditorReference.getEditor(false);
                    if (editor instanceof MTextDesignerEditor) {
                        MTextDesignerEditor e = (MTextDesignerEditor) editor;
                        userObjects += e.getEditorUserObjects();
                    }
                }
                return userObjects;
            }
        }
        return userObjects;
    }
    
    /**
     * Calculates the number of the used user objects for the given editor.
     * 
     * @return the number of user objects used by this editor
     */
    public abstract int getEditorUserObjects();
    
    private IDebugListener createDebugListener() {
        // The model path is computed once and cached; resetModelPath clears it after an input
        // change. Inputs that are not workspace files cache an empty string, so they are not
        // recomputed on every call.
        return new IDebugListener() {
            private String mRefName = null;
            
            public String getDebugModelFileName() {
                if (mRefName == null) {
                    IFile file = getEditorInput().getAdapter(IFile.class);
                    if (file != null) {
                        mRefName = PathUtil.toMTextPath(file.getFullPath());
                    } else {
                        mRefName = "";
                    }
                }
                return mRefName;
            }
            
            public void resetModelPath() {
                mRefName = null;
            }
            
            // Variable values from a debug session become annotations in the source editor; when
            // debugging ends they are removed again.
            public void variablesChanged(IVariableValueProvider values) {
                getSourceEditor().calculateVariableAnnotations(values);
            }
            
            public void debuggingEnded() {
                getSourceEditor().removeVariableAnnotations();
            }
        };
    }
    
    /**
     * Registers itself with the part service and the workbench on construction and must be
     * released through dispose.
     */
    class ActivationListener implements IPartListener, IWindowListener {
        private IWorkbenchPart mActivePart;
        private boolean mIsHandlingActivation = false;
        private IPartService mPartService;
        
        public ActivationListener(IPartService partService) {
            mPartService = partService;
            mPartService.addPartListener(this);
            PlatformUI.getWorkbench().addWindowListener(this);
        }
        
        public void dispose() {
            mPartService.removePartListener(this);
            PlatformUI.getWorkbench().removeWindowListener(this);
            mPartService = null;
            mActivePart = null;
        }
        
        public void partActivated(IWorkbenchPart part) {
            // Any part's activation is recorded, but handleActivation acts only when that part is
            // this editor.
            mActivePart = part;
            handleActivation();
        }
        
        public void partBroughtToTop(IWorkbenchPart part) {
        }
        
        public void partClosed(IWorkbenchPart part) {
        }
        
        public void partDeactivated(IWorkbenchPart part) {
            // With the active part cleared, a later window activation causes no check until this
            // editor is activated as a part again.
            mActivePart = null;
        }
        
        public void partOpened(IWorkbenchPart part) {
        }
        
        private void handleActivation() {
            // The guard stops recursion, because sanityCheckState can open dialogs or reset the
            // input, which may fire new activation events. setActivated runs in finally, so
            // out-of-sync questions are enabled from then on even if the check throws.
            if (mIsHandlingActivation) {
                return;
            }
            if (MTextDesignerEditor.this.equals(mActivePart)) {
                mIsHandlingActivation = true;
                try {
                    sanityCheckState();
                } finally {
                    mIsHandlingActivation = false;
                    setActivated(true);
                }
            }
        }
        
        public void windowActivated(IWorkbenchWindow window) {
            /*
             * Only the window of this editor is of interest; handle the
             * activation asynchronously.
             */
            if (window == getEditorSite().getWorkbenchWindow()) {
                window.getShell().getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        handleActivation();
                    }
                });
            }
        }
        
        public void windowDeactivated(IWorkbenchWindow window) {
        }
        
        public void windowClosed(IWorkbenchWindow window) {
        }
        
        public void windowOpened(IWorkbenchWindow window) {
        }
    }
    
    protected void sanityCheckState() {
        // For providers with IDocumentProviderExtension3, a changed stamp leads to a question only
        // when the provider says the input is no longer synchronized. For example, with a stored
        // 100 and a current 105, the new value is stored, and a repeated activation at 105 does
        // nothing more.
        IEditorInput input = getEditorInput();
        
        if (mDocumentProvider == null) {
            return;
        }
        
        if (mDocumentProvider instanceof IDocumentProviderExtension3) {
            IDocumentProviderExtension3 extension = (IDocumentProviderExtension3) mDocumentProvider;
            long stamp = mDocumentProvider.getModificationStamp(input);
            if (stamp != mModificationStamp) {
                mModificationStamp = stamp;
                if (!extension.isSynchronized(input)) {
                    handleEditorInputChanged();
                }
            }
        } else {
            // Other providers take the synchronization stamp as the starting point when no stamp
            // is known yet, and report a change only when the new modification stamp differs from
            // the synchronization stamp.
            if (mModificationStamp == IDocumentExtension4.UNKNOWN_MODIFICATION_STAMP) {
                mModificationStamp = mDocumentProvider.getSynchronizationStamp(input);
            }
            
            long stamp = mDocumentProvider.getModificationStamp(input);
            if (stamp != mModificationStamp) {
                mModificationStamp = stamp;
                if (stamp != mDocumentProvider.getSynchronizationStamp(input)) {
                    handleEditorInputChanged();
                }
            }
        }
    }
    
    protected void handleEditorInputChanged() {
        Shell shell = getSite().getShell();
        
        IDocumentProvider provider = mDocumentProvider;
        // Without a document provider nothing can be reloaded, so the editor is closed unsaved.
        if (provider == null) {
            close(false);
            return;
        }
        
        final IEditorInput input = getEditorInput();
        String inputName = input.getToolTipText();
        
        if (provider.isDeleted(input)) {
            // A deleted file offers Save (button 0) or Close. A save whose monitor ends canceled
            // shows the question again; with the default isSaveAsAllowed this branch is always
            // taken.
            if (isSaveAsAllowed()) {
                String title = Messages.getString("Editor_error_activated_deleted_save_title");
                String msg = Messages.format("Editor_error_activated_deleted_save_message", inputName);
                String[] buttons = new String[] { Messages.getString("Editor_error_activated_deleted_save_button_save"),
                        Messages.getString("Editor_error_activated_deleted_save_button_close") };
                MessageDialog dialog = new MessageDialog(shell, title, null, msg, MessageDialog.QUESTION, buttons, 0);
                if (dialog.open() == 0) {
                    IProgressMonitor pm = new org.eclipse.core.runtime.NullProgressMonitor();
                    doSave(pm);
                    if (pm.isCanceled()) {
                        // save was canceled -> retry
                        handleEditorInputChanged();
                    }
                } else {
                    close(false);
                }
            } else {
                String title = Messages.getString("Editor_error_activated_deleted_close_title");
                String msg = Messages.format("Editor_error_activated_deleted_close_message", inputName);
                if (MessageDialog.openConfirm(shell, title, msg)) {
                    close(false);
                }
            }
        } else {
            String title = Messages.getString("Editor_error_activated_outofsync_title");
            String msg = Messages.format("Editor_error_activated_outofsync_message", inputName);
            // Changed content is only offered for reloading after the first activation has
            // finished. Providers with IDocumentProviderExtension synchronize in place; others are
            // reloaded by setting the same input again.
            if (mHasBeenActivated) {
                if (MessageDialog.openQuestion(shell, title, msg)) {
                    try {
                        if (provider instanceof IDocumentProviderExtension) {
                            IDocumentProviderExtension extension = (IDocumentProviderExtension) provider;
                            extension.synchronize(input);
                        } else {
                            setInput(input);
                        }
                    } catch (CoreException x) {
                        IStatus status = x.getStatus();
                        // A cancelled reload stays silent; any other failure is shown in an error
                        // dialog.
                        if (status == null || status.getSeverity() != IStatus.CANCEL) {
                            title = Messages.getString("Editor_error_refresh_outofsync_title");
                            msg = Messages.format("Editor_error_refresh_outofsync_message", inputName);
                            ErrorDialog.openError(shell, title, msg, x.getStatus());
                        }
                    }
                }
            }
        }
    }
    
    public void setActivated(boolean activated) {
        mHasBeenActivated = activated;
    }
    
    public AbstractMultipageEditorContributor getActionContributor() {
        return mActionContributor;
    }
    
    public void setActionContributor(AbstractMultipageEditorContributor actionContributor) {
        mActionContributor = actionContributor;
    }
    
    /**
     * Set the correct source for the properties page. 
     * Current view should be set here as soon as possible.
     */
    protected void updatePropertyPageSource() {
        // The active page's command stack is used so that property edits land in that page's undo
        // history; a page without one gets a fresh stack whose history is shared with nothing.
        if (mPropertyPage != null) {
            IEditorPart activeEditor = getActiveEditor();
            if (activeEditor != null) {
                // set the command stack
                CommandStack cs = activeEditor.getAdapter(CommandStack.class);
                
                if (cs == null)
                    cs = new CommandStack();
                mPropertyPage.setRootEntry(new UndoableMultiValuePropertySheetEntry(cs));
                ISelectionProvider selectionProvider = activeEditor.getSite().getSelectionProvider();
                // A page without a selection provider would leave the sheet showing the old
                // selection, so an empty selection is fired through the multi-page provider.
                if (selectionProvider == null) {
                    // Selection reset!
                    MultiPageSelectionProvider sp = (MultiPageSelectionProvider) getSite().getSelectionProvider();
                    sp.fireSelectionChanged(new SelectionChangedEvent(sp, new StructuredSelection(Collections.EMPTY_LIST)));
                }
            } else {
                // With no active page, the sheet gets an empty root and an empty selection
                // directly.
                mPropertyPage.setRootEntry(new UndoableMultiValuePropertySheetEntry(new CommandStack()));
                mPropertyPage.selectionChanged(null, new StructuredSelection(Collections.EMPTY_LIST));
            }
        }
    }
    
    @Override
    protected void pageChange(int newPageIndex) {
        updatePropertyPageSource();
        super.pageChange(newPageIndex);
    }
    
    public void refresh() {
        // Every page implementing IRefreshableEditor is refreshed, not only the active one; other
        // pages are skipped.
        for (int i = 0; i < getPageCount(); i++) {
            IEditorPart activeEditor = getEditor(i);
            if (activeEditor instanceof IRefreshableEditor) {
                IRefreshableEditor refreshable = (IRefreshableEditor) activeEditor;
                refreshable.refresh();
            }
        }
        
    }
    
    /**
     * Get the listener tracking the dirty state of the translation files
     */
    protected TranslationDirtyStateListener getTranslationDirtyStateListener() {
        // The anonymous subclass turns every dirty change of a translation file into a dirty
        // property event for the whole editor. Its entries are the labels gathered from the
        // current syntax tree, keyed by resource key; when two labels share a key, whichever the
        // set yields last is kept.
        if (mTranslationDirtyStateListener == null) {
            mTranslationDirtyStateListener = new TranslationDirtyStateListener() {
                protected void dirtyStateChanged(IFile element, boolean isDirty) {
                    firePropertyChange(PROP_DIRTY);
                }
                
                protected Map<String, InternationalLabel> getTranslatedEntries() {
                    IRootSyntaxElement rootSyntax = getSyntaxTree();
                    HashSet<InternationalLabel> translatedEntries = new HashSet<InternationalLabel>();
                    CommonPlugin.getInstance().gatherTranslatedEntries(rootSyntax, translatedEntries);
                    HashMap<String, InternationalLabel> translated = new HashMap<String, InternationalLabel>();
                    for (InternationalLabel entry : translatedEntries) {
                        translated.put(entry.getResourceKey(), entry);
                    }
                    return translated;
                }
            };
        }
        return mTranslationDirtyStateListener;
    }
    
    /**
     * Get the name of the model in the current editor
     */
    protected DocumentName getModelName() {
        // Needs a syntax tree to be set.
        return this.getSyntaxTree().getDocumentName();
    }
    
    /**
     * Initialize the status for the translation files, so the dirty state works
     * correctly.
     */
    private void initTranslationFiles() {
        try {
            // No Document Name then we don't know about the translation files.
            DocumentName modelName = this.getModelName();
            // Without a document name no translation files can be found, so no files are connected
            // and isDirty then depends on the pages alone.
            if (modelName == null || StringUtilities.isEmpty(modelName.getFullName())) {
                return;
            }
            List<Locale> translations = CommonPlugin.getInstance().getAllTranslations(modelName);
            // Each non-null locale connects its property file; for [de, null, fr] two files are
            // connected. A CoreException stops the loop, and the locales not yet reached stay
            // unconnected.
            for (Locale locale : translations) {
                if (locale != null) {
                    IFile file = CommonPlugin.getInstance().getTranslationPropertyFile(this.getModelName(), locale);
                    getTranslationDirtyStateListener().connect(file);
                }
            }
        } catch (CoreException e) {
            // do nothing
        }
    }
    
    /**
     * Get the available translations for the current model name.
     * 
     * @return the list of available translations - empty list if none exists
     *         or they cannot be determined
     */
    List<Locale> getAvailableTranslations() {
        DocumentName modelName = this.getModelName();
        
        try {
            // A CoreException yields an empty list, so saving and Save As still work without
            // translation data.
            return CommonPlugin.getInstance().getAvailableTranslations(modelName);
        } catch (CoreException e) {
            return Collections.emptyList();
        }
    }
    
    /**
     * Called to add one new language as a translation. The language is chosen
     * by the user in a dialog.
     */
    public void performAddTranslation() {
        // Choose a locale here
        SelectLanguageDialog dlg = new SelectLanguageDialog(Display.getDefault().getActiveShell(), Collections.emptySet());
        // Cancelling the dialog or returning no locale adds nothing.
        if (dlg.open() != Window.OK) {
            return;
        }
        Locale add = dlg.getResult();
        if (add != null) {
            performAddTranslation(add);
        }
    }
    
    /**
     * Add translations for all languages of the project the model belongs to.
     * Used by {@link MTextDesignerEditor#getAddProjectLanguagesAction()}.
     */
    public void performAddProjectLanguages() {
        MTextDocumentSyntax syntaxTree = this.getSyntaxTree();
        // Each project language runs a full performAddTranslation, so each file is read, merged
        // and written on its own.
        List<Locale> languages = CommonPlugin.getInstance().getProjectLanguages(syntaxTree.getDocumentName());
        
        for (Locale locale : languages) {
            this.performAddTranslation(locale);
        }
    }
    
    /**
     * Add the translation for a language
     * 
     * @param add
     *            The locale representing the language you want to add.
     */
    public void performAddTranslation(Locale add) {
        // Existing entries are loaded first so their translations are kept; the walk then adds
        // only missing keys, the list is sorted lexically and written back. The walk may rewrite
        // properties of the syntax tree itself when it assigns new resource keys.
        MTextDocumentSyntax syntaxTree = this.getSyntaxTree();
        IRootSyntaxElement rootSyntax = syntaxTree.getRoot();
        
        IFile file = CommonPlugin.getInstance().getTranslationPropertyFile(syntaxTree.getDocumentName(), add);
        
        try {
            InternationalLabelList list = new InternationalLabelList();
            if (file.exists()) {
                // Only load it if it exists
                ModelResourceBundle bundle = CommonPlugin.getInstance().readResourceBundle(file, add);
                list.load(bundle);
            }
            
            // Fresh singleton and key sets start each walk, and no model preview collector exists
            // at the root.
            writeTranslatableStrings(rootSyntax, list, new HashSet<Class>(), new HashSet<String>(), null);
            // now sort them - afterwards
            Collections.sort(list, UI.getInstance().getLexicalComparator());
            
            // Finally write the changes to the translation file
            NullProgressMonitor monitor = new NullProgressMonitor();
            CommonPlugin.getInstance().updateTranslationFile(monitor, file, list);
            
        } catch (IOException e) {
            CommonPlugin.errorMessage(this.getClass(), Messages.getString("ModelDesignerGraphicalEditor.ERROR_MESSAGE_TITLE"), e.getLocalizedMessage());
        } catch (CoreException e) {
            CommonPlugin.errorMessage(this.getClass(), Messages.getString("ModelDesignerGraphicalEditor.ERROR_MESSAGE_TITLE"), e.getLocalizedMessage());
        }
    }
    
    /**
     * Fill the 'result' with all translatable strings from the model described
     * by tree.
     */
    public static void writeTranslatableStrings(ISyntaxElement root, InternationalLabelList result, HashSet<Class> addedSingletons,
            Collection<String> addedKeys, ModelPreviewI18NText modelPreviewTranslation) throws IOException {
        // The tree is walked depth first, parents before children. A class in
        // TRANSLATABLE_SINGLETONS is translated only at its first occurrence in that order,
        // because addedSingletons is shared across the recursion.
        if (root == null) {
            return;
        }
        
        boolean translate = true;
        Class<? extends ISyntaxElement> rootClass = root.getClass();
        if (CommonPlugin.TRANSLATABLE_SINGLETONS.contains(rootClass)) {
            if (addedSingletons.contains(rootClass)) {
                // Element is a "singleton" and we already have one of this
                // type, so it won't considered to be translated.
                translate = false;
            } else {
                addedSingletons.add(rootClass);
            }
        } else if (CommonPlugin.TRANSLATABLE_PARENT.containsKey(rootClass)) {
            // A class listed in TRANSLATABLE_PARENT is translated only under a parent of the
            // mapped class; an initial field value must also pass checkTranslateDscSet.
            ISyntaxElement parent = root.getParent();
            
            // test - if the root has the right parent
            translate = CommonPlugin.TRANSLATABLE_PARENT.get(rootClass).isInstance(parent);
            
            /*
             * An AtomInitialFieldValueSyntax whose expression consists only of
             * variables and data providers is not translated.
             */
            if (translate && (root instanceof AtomInitialFieldValueSyntax)) {
                AtomInitialFieldValueSyntax ifv = (AtomInitialFieldValueSyntax) root;
                translate = checkTranslateDscSet(ifv);
            }
        }
        // this is a special hack for the ModelPreview syntax to add some more
        // text in the right order
        if (translate && root instanceof AtomTextLineSyntax && root.getParent() instanceof ModelPreviewSyntax) {
            if (modelPreviewTranslation != null && modelPreviewTranslation.getLabel() != null) {
                modelPreviewTranslation.append((AtomTextLineSyntax) root);
                translate = false;
            }
        }
        
        // A model preview collects the text lines of its children
        if (root instanceof ModelPreviewSyntax) {
            // A new collector for each preview node is handed down to its descendants only, so
            // separate previews never share text.
            modelPreviewTranslation = new ModelPreviewI18NText();
        }
        
        if (translate) {
            // Now do the "real" work
            String properties[] = CommonPlugin.TRANSLATABLE.get(rootClass);
            if (properties != null) {
                for (String property : properties) {
                    Object value = ((AbstractSyntaxElement) root).getPropertyValue(property);
                    if (value != null) {
                        InternationalLabel label = new InternationalLabel(value.toString());
                        String resourceKey = label.getResourceKey();
                        if (resourceKey == null) {
                            resourceKey = CommonPlugin.getInstance().getFreeTranslationResourceKey(root.getRoot(), addedKeys);
                            
                            label.setResourceKey(resourceKey);
                            root.setPropertyValue(property, label.toString());
                        }

                        // A key already in the result, for example one loaded from the existing
                        // file, keeps its entry; only missing keys are added with the default
                        // value marked as still to be translated.
                        InternationalLabel intl = result.findLabelKey(resourceKey);
                        if (intl == null) {
                            intl = new InternationalLabel(resourceKey, CommonPlugin.formatToBeTranslatedLabel(label.getDefaultValue()));
                            result.add(intl);
                        }
                        if (root instanceof AtomTextLineSyntax && root.getParent() instanceof ModelPreviewSyntax && modelPreviewTranslation != null) {
                            modelPreviewTranslation.setLabel(intl);
                        }
                    }
                } /* for */
            }
        }
        
        // go through the children
        for (int i = 0; i < root.getChildCount(); i++) {
            // Children are visited in index order with the same sets and collector.
            writeTranslatableStrings(root.getChild(i), result, addedSingletons, addedKeys, modelPreviewTranslation);
        }
    }
    
    /**
     * Checks whether the initial field value needs to be translated.
     * 
     * @param ifv
     *            Set to check
     * @return true if the value needs to be translated, false otherwise
     */
    private static boolean checkTranslateDscSet(AtomInitialFieldValueSyntax ifv) {
        // The default does not need to be translated.
        boolean translate = false;
        
        // Values with a from or length part are never translated. An expression that is empty
        // after trimming returns false.
        if (ifv.getFrom() == null && ifv.getLength() == null) {
            String expression = ifv.getExpression().trim();
            int skip;
            
            for (int i = 0; i < expression.length(); i++) {
                char ch = expression.charAt(i);
                StringBuilder name = new StringBuilder();
                skip = -1;
                
                // Character.isSpaceChar covers Unicode space separators only; a tab falls through
                // to the final branch and forces translation.
                if (!Character.isSpaceChar(ch)) {
                    if (ch == '*') {
                        try {
                            skip = EditSet.resolveVariableName(expression, i, name, null);
                        } catch (InvalidVariableNameException e) {
                            skip = -1;
                        } 
                    } else if (ch == '$') { // data provider
                        try {
                            try {
                                // $ should not be the last char
                                char nextCh = expression.charAt(i + 1);
                                // A '$' followed by a space, or standing last, is treated as plain
                                // text: "$ x" is translated.
                                if (Character.isSpaceChar(nextCh)) {
                                    // This is no data provider instead of the
                                    // expression ...
                                    translate = true;
                                }
                            } catch (StringIndexOutOfBoundsException e) {
                                translate = true;
                            }
                            if (translate) {
                                break;
                            } else {
                                skip = EditSet.resolveDataProviderName(expression, i, name);
                            }
                        } catch (EditSet.MissingRightBracketException e) {
                            skip = -1;
                        }
                    } else {
                        // found something different to variable or data
                        // provider - thus translate
                        translate = true;
                        break;
                    } /* token */
                    
                    // A parser result of -1 (failure) or i (no progress) counts as an unparsed
                    // token, so the value is translated.
                    if (skip == i || skip == -1) {
                        // Not of the known pattern, or the end quote missing
                        // Thus translate so show this to the developer
                        translate = true;
                        break;
                    } else {
                        // new i position calculated before and incremented
                        // later.
                        i = skip - 1;
                    }
                } /* if isSpace */
            } /* for */
        }
        return translate;
    }
    
    /**
     * Get the action to add a translation for a new language. The action is
     * registered only once, so we do not register the action for every
     * opened editor.
     * 
     * @return the registered action
     */
    public IAction getAddTranslationAction() {
        String actionId = "_AddTranslation";
        // The action is looked up by id in the contributor's registry and created and registered
        // only when absent, so later editors reuse the same action object.
        IAction result = getActionContributor().getAction(null, actionId);
        if (result == null) {
            result = new Action(Messages.getString("MTextDesignerEditor.ADD_TRANSLATION_TITLE")) {
                public void run() {
                    performAddTranslation();
                }
            };
            result.setId(actionId);
            getActionContributor().getActionRegistry().registerAction(result);
        }
        return result;
    }
    
    /**
     * Get the action to add translations for all languages used in the project
     * the opened editor is based on. The action is registered only once, so we
     * do not register the action for every opened editor.
     * 
     * @return the registered action
     */
    public IAction getAddProjectLanguagesAction() {
        String actionId = "_AddProjectLanguages";
        // Same lookup-or-register pattern as getAddTranslationAction, under its own id.
        IAction result = getActionContributor().getAction(null, actionId);
        if (result == null) {
            result = new Action(Messages.getString("MTextDesignerEditor.ADD_PROJECT_LANGUAGES_TITLE")) {
                public void run() {
                    performAddProjectLanguages();
                }
            };
            result.setId(actionId);
            getActionContributor().getActionRegistry().registerAction(result);
        }
        return result;
    }
}
