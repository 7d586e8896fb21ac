package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.internal.InternalGEFPlugin;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.ui.palette.FlyoutPaletteComposite;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.gef.ui.palette.PaletteViewerProvider;
import org.eclipse.gef.ui.parts.GraphicalEditor;
import org.eclipse.gef.ui.properties.UndoablePropertySheetEntry;
import org.eclipse.gef.ui.views.palette.PalettePage;
import org.eclipse.gef.ui.views.palette.PaletteViewerPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IElementStateListener;
import org.eclipse.ui.views.properties.IPropertySheetPage;

/**
 * Default implementation of a GEF graphical editor.
 */
public abstract class GraphicalEditorBase extends GraphicalEditor
{
    /**
     * Created lazily by getPaletteViewerProvider, so the flyout and every palette page share this
     * one provider.
     */
    private PaletteViewerProvider provider;
    /**
     * Null until createPartControl runs; getAdapter and CustomPalettePage check it to tell whether
     * the part controls exist yet.
     */
    private FlyoutPaletteComposite splitter;
    /**
     * Holds a palette page handed out before the controls existed; cleared once its viewer is
     * linked to the flyout.
     */
    private CustomPalettePage page;

    /**
     * Provider and listener belong to the current input and are both reset to null together on
     * disconnect.
     */
    private IDocumentProvider mDocumentProvider;
    private IElementStateListener mElementStateListener;

    /**
     * Ensures that the flyout palette is closed when a drag occurs from palette
     * to editor.
     */
    protected void initializeGraphicalViewer()
    {
        // splitter is assigned before super.createPartControl runs, so it is already set when this
        // is reached from there.
        splitter.hookDropTargetListener(getGraphicalViewer());
    }

    /**
     * Extremely useful shortcut
     * 
     * @return a new PaletteViewerProvider
     */
    protected PaletteViewerProvider createPaletteViewerProvider()
    {
        return new PaletteViewerProvider(getEditDomain());
    }

    /**
     * Partial implementation of the PalettePage interface supports viewing the
     * Palette while in outline mode.
     * 
     * @return a new page for viewing the palette.
     */
    protected CustomPalettePage createPalettePage()
    {
        return new CustomPalettePage(getPaletteViewerProvider());
    }

    /**
     * @see org.eclipse.gef.ui.parts.GraphicalEditor#createPartControl(org.eclipse.swt.widgets.Composite)
     */
    public void createPartControl(Composite parent)
    {
        // The flyout must exist first because it becomes the parent of the graphical viewer
        // created by the super call.
        splitter = new FlyoutPaletteComposite(parent, SWT.NONE, getSite().getPage(), getPaletteViewerProvider(), getPalettePreferences());

        super.createPartControl(splitter);

        // Only possible after the super call, since getGraphicalControl needs the viewer it
        // creates.
        splitter.setGraphicalControl(getGraphicalControl());

        // hook the viewers together
        if (page != null)
        {
            // Links a page created early through getAdapter; clearing the field makes this link
            // happen only once.
            splitter.setExternalViewer(page.getPaletteViewer());
            page = null;
        }

    }

    /**
     * The default adapter includes getting the Palette associated with this
     * editor, a sorted property sheet page and the command stack.
     * 
     * @return the adapter for the given type
     */
    public Object getAdapter(Class type)
    {
        if (type == PalettePage.class)
        {
            // Before the controls exist, the page is remembered so createPartControl can link it;
            // later pages link themselves in createControl.
            if (splitter == null)
            {
                // the outline view can create an editor before the GEF editor
                // has created the palette.
                page = createPalettePage();
                return page;
            }
            else
            {
                // Every call returns a new page.
                return createPalettePage();
            }
        }
        if (type == IPropertySheetPage.class)
        {
            SortedPropertySheetPage propertyPage = new SortedPropertySheetPage();
            propertyPage.setSorter(new EnhancedPropertySheetSorter(EnhancedPropertySheetSorter.SortType.alphabetic));
            // Property edits go through the editor's command stack, so they can be undone like
            // other commands.
            propertyPage.setRootEntry(new UndoablePropertySheetEntry(getCommandStack()));
            return propertyPage;
        }
        if (type == CommandStack.class)
        {
            return getCommandStack();
        }
        return super.getAdapter(type);
    }

    /**
     * We use this method so we can hook the drop-target listener.
     */
    protected Control getGraphicalControl()
    {
        return getGraphicalViewer().getControl();
    }

    /**
     * Returns the flyout preferences for this palette. Flyout styles include
     * flyout that is minimized by default, or one that is pinned open by
     * default
     */
    protected FlyoutPaletteComposite.FlyoutPreferences getPalettePreferences()
    {
        // Flyout state is read from GEF's own plugin preferences, not from this plugin's.
        return FlyoutPaletteComposite.createFlyoutPreferences(InternalGEFPlugin.getDefault().getPluginPreferences());
    }

    /**
     * Returns the PaletteRoot for this palette.
     */
    protected abstract PaletteRoot getPaletteRoot();

    /**
     * Returns this editor's palette viewer provider, creating it on first use.
     */
    protected final PaletteViewerProvider getPaletteViewerProvider()
    {
        // Final, so subclasses customize the provider through createPaletteViewerProvider instead.
        if (provider == null)
            provider = createPaletteViewerProvider();
        return provider;
    }

    /**
     * Ensures that the getPaletteRoot method is used. Sets its result as the
     * PaletteRoot of the new EditDomain.
     * 
     * @see org.eclipse.gef.ui.parts.GraphicalEditor#setEditDomain(org.eclipse.gef.DefaultEditDomain)
     */
    protected void setEditDomain(DefaultEditDomain ed)
    {
        super.setEditDomain(ed);
        // getPaletteRoot runs on every call, so each new edit domain gets its palette root.
        getEditDomain().setPaletteRoot(getPaletteRoot());
    }

    /**
     * By default, the PaletteViewerProvider is not capable of creating a page
     * viewer. This inner class is used to solve that problem.
     */
    protected class CustomPalettePage extends PaletteViewerPage
    {
        /** Creates a new palette page with the provider */
        public CustomPalettePage(PaletteViewerProvider provider)
        {
            super(provider);
        }

        /** Creates the control for the page and initializes the viewer */
        public void createControl(Composite parent)
        {
            super.createControl(parent);
            // Lets the flyout use this page's viewer; the null at dispose unlinks it before the
            // viewer goes away.
            if (splitter != null)
                splitter.setExternalViewer(viewer);
        }

        /** Disposes the viewer */
        public void dispose()
        {
            if (splitter != null)
                splitter.setExternalViewer(null);
            super.dispose();
        }

        /**
         * Returns the viewer for this page; could be <code>null</code>.
         */
        public PaletteViewer getPaletteViewer()
        {
            return viewer;
        }
    }

    public void setFocus()
    {
        super.setFocus();
        // Selection-dependent actions are refreshed whenever the editor gains focus.
        updateActions(getSelectionActions());
    }

    protected void setInput(IEditorInput input)
    {
        // All input changes go through here, so the document provider is reconnected and
        // PROP_INPUT is fired each time.
        setInputWithNotify(input);
    }

    protected void setInputWithNotify(IEditorInput input)
    {
        try
        {
            doSetInput(input);
        }
        catch (CoreException e)
        {
            // The error is shown, not rethrown; PROP_INPUT still fires even if doSetInput failed
            // partway.
            CommonPlugin.errorMessage(getClass(), Messages.getString("Common.ERROR_MESSAGE_TITLE"), e.getLocalizedMessage());
        }
        firePropertyChange(IEditorPart.PROP_INPUT);        
    }

    protected void doSetInput(IEditorInput input) throws CoreException
    {
        IEditorInput previousInput = getEditorInput();

        // Must run before the input is replaced, while the old input can still be passed to
        // disconnect.
        disconnectDocumentProvider(previousInput);

        // Calls the inherited version directly; this class's override would call doSetInput again
        // and recurse.
        super.setInputWithNotify(input);

        if (input != null)
            setPartName(input.getName());

        connectDocumentProvider(input);
    }

    private void connectDocumentProvider(IEditorInput input) throws CoreException
    {
        DocumentProviderRegistry defaultDocumentProviderRegistry = DocumentProviderRegistry.getDefault();
        // With no provider for this input, neither a connection nor a listener is set up.
        mDocumentProvider = defaultDocumentProviderRegistry.getDocumentProvider(input);

        if (mDocumentProvider != null)
        {
            if (input != null)
                mDocumentProvider.connect(input);

            mElementStateListener = createElementStateListener();
            mDocumentProvider.addElementStateListener(mElementStateListener);
        }
    }

    private void disconnectDocumentProvider(IEditorInput input)
    {
        if (mDocumentProvider != null)
        {
            // The listener is removed before disconnecting, so no callbacks arrive for the old
            // input.
            if (mElementStateListener != null)
                mDocumentProvider.removeElementStateListener(mElementStateListener);
            if (input != null)
                mDocumentProvider.disconnect(input);

            // Clearing both makes a second disconnect do nothing.
            mDocumentProvider = null;
            mElementStateListener = null;
        }
    }

    public void dispose()
    {
        disconnectDocumentProvider(getEditorInput());
        super.dispose();
    }

    /**
     * Subclasses can override this to handle renamings.
     * 
     * @return an {@link ElementStateListener}
     */
    protected IElementStateListener createElementStateListener()
    {
        return new ElementStateListener();
    }

    private class ElementStateListener implements IElementStateListener
    {

        public void elementContentAboutToBeReplaced(Object element)
        {
        }

        public void elementContentReplaced(Object element)
        {
        }

        public void elementDeleted(Object element)
        {
            // Only deletion of this editor's own input closes it, without saving.
            if (element != null && element.equals(getEditorInput()))
            {
                close(false);
            }
        }

        public void elementDirtyStateChanged(Object element, boolean isDirty)
        {
        }

        public void elementMoved(Object originalElement, final Object movedElement)
        {
            final IEditorInput currentEditorInput = getEditorInput();
            if (originalElement != null && originalElement.equals(currentEditorInput))
            {
                // Handled later on the UI thread: if canHandleMove refuses, the editor closes with
                // saving, otherwise it switches to the moved input.
                Runnable r = new Runnable()
                {
                    public void run()
                    {
                        if (!canHandleMove((IEditorInput) originalElement, (IEditorInput) movedElement))
                        {
                            close(true);
                            return;
                        }
                        setInputWithNotify((IEditorInput) movedElement);
                    }
                };
                CommonPlugin.asyncExec(r);
            }
        }

    }

    protected void close(final boolean save)
    {
        // Closing is deferred, so it does not run inside the calling listener callback.
        CommonPlugin.asyncExec(new Runnable()
        {
            public void run()
            {
                getSite().getPage().closeEditor(GraphicalEditorBase.this, save);
            }
        });
    }

    protected boolean canHandleMove(IEditorInput originalElement, IEditorInput movedElement)
    {
        // By default every move is followed; subclasses return false to close instead.
        return true;
    }
    
}
