/*
 * Gives an editor part that connects a document provider for its input and reacts when that input
 * is deleted or moved. doSetInput is the single path for changing input: it disconnects the old
 * provider, sets the new input and part name, then connects a provider and listener for the new
 * input. init, setInput, setInputWithNotify and the move handling all go through doSetInput, and
 * dispose disconnects. Closing and move handling are deferred through CommonPlugin.asyncExec.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IElementStateListener;

public abstract class CommonEditorPart extends EditorPart
{
    /**
     * Created in connectDocumentProvider and removed in disconnectDocumentProvider, always
     * together with mDocumentProvider.
     */
    private IElementStateListener mElementStateListener;

    /**
     * Null when the registry has no provider for the input, or after a disconnect.
     */
    protected IDocumentProvider mDocumentProvider;

    public void init(final IEditorSite site, final IEditorInput input)
            throws PartInitException
    {
        setSite(site);
        try
        {
            // A CoreException is rethrown as a PartInitException that keeps its severity, plugin,
            // code and message, with the original exception as cause.
            doSetInput(input);
        }
        catch (final CoreException e)
        {
            final IStatus status = e.getStatus();
            throw new PartInitException(new Status(status.getSeverity(), status
                    .getPlugin(), status.getCode(), status.getMessage(), e));
        }
        setPartName(input.getName());

        // Installed after the input is set because its selection wraps the current editor input.
        final ISelectionProvider createSiteSelectionProvider = createSiteSelectionProvider();
        getSite().setSelectionProvider(createSiteSelectionProvider);
    }

    protected ISelectionProvider createSiteSelectionProvider()
    {
        // The selection is always a one-element StructuredSelection of the editor input. Listeners
        // are not stored and setSelection is ignored, so no selection-change events are sent.
        return new ISelectionProvider()
        {

            public void setSelection(final ISelection selection)
            {
            }

            public void removeSelectionChangedListener(
                    final ISelectionChangedListener listener)
            {
            }

            public ISelection getSelection()
            {
                return new StructuredSelection(getEditorInput());
            }

            public void addSelectionChangedListener(
                    final ISelectionChangedListener listener)
            {
            }
        };
    }

    /**
     * Hook for subclasses. They can wrap the default listener in ElementStateListenerDecorator and
     * override single callbacks.
     */
    protected IElementStateListener createElementStateListener()
    {
        return new ElementStateListener();
    }

    private void connectDocumentProvider(final IEditorInput input)
            throws CoreException
    {
        final DocumentProviderRegistry defaultDocumentProviderRegistry = DocumentProviderRegistry
                .getDefault();
        // The registry may return null; in that case nothing is connected and no listener is
        // added.
        mDocumentProvider = defaultDocumentProviderRegistry
                .getDocumentProvider(input);
        if (mDocumentProvider != null)
        {
            // With a null input the provider is kept but not connected, while the listener is
            // still added.
            if (input != null)
            {
                mDocumentProvider.connect(input);
            }
            mElementStateListener = createElementStateListener();
            mDocumentProvider.addElementStateListener(mElementStateListener);
        }
    }

    private void disconnectDocumentProvider(final IEditorInput input)
    {
        if (mDocumentProvider != null)
        {
            // The listener is removed before disconnecting. Both fields are then reset, so a
            // second call does nothing.
            if (mElementStateListener != null)
            {
                mDocumentProvider
                        .removeElementStateListener(mElementStateListener);
            }
            if (input != null)
            {
                mDocumentProvider.disconnect(input);
            }
            mDocumentProvider = null;
            mElementStateListener = null;
        }
    }

    /**
     * Listener for content having been deleted or moved.
     */
    private class ElementStateListener implements IElementStateListener
    {
        public void elementContentAboutToBeReplaced(final Object element)
        {
        }

        public void elementContentReplaced(final Object element)
        {
        }

        public void elementDeleted(final Object element)
        {
            // Only the current input counts. It closes without saving, and the close happens
            // asynchronously.
            if (element != null
                    && element.equals(CommonEditorPart.this.getEditorInput()))
            {
                close(false);
            }
        }

        public void elementDirtyStateChanged(final Object element,
                final boolean isDirty)
        {
        }

        public void elementMoved(final Object originalElement,
                final Object movedElement)
        {
            final IEditorInput currentEditorInput = CommonEditorPart.this
                    .getEditorInput();
            if (originalElement != null
                    && originalElement.equals(currentEditorInput))
            {
                // Runs later: if canHandleMove refuses, the editor closes with saving; otherwise
                // it switches to the moved element and fires PROP_INPUT. Both elements are cast to
                // IEditorInput.
                final Runnable r = new Runnable()
                {
                    public void run()
                    {
                        if (!canHandleMove((IEditorInput) originalElement,
                                (IEditorInput) movedElement))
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
        // Deferred, and skipped if the site has no page by the time it runs. When called from move
        // handling, this schedules a second asynchronous step.
        CommonPlugin.asyncExec(new Runnable()
        {
            public void run()
            {
                final IWorkbenchPage page = getSite().getPage();
                if (page != null)
                {
                    page.closeEditor(CommonEditorPart.this, save);
                }
            }
        });
    }

    protected boolean canHandleMove(final IEditorInput originalElement,
            final IEditorInput movedElement)
    {
        // By default a moved editor follows its input instead of closing.
        return true;
    }

    protected void setInput(final IEditorInput input)
    {
        try
        {
            doSetInput(input);
        }
        catch (final CoreException e)
        {
            // Errors are shown as a message, not thrown, and unlike setInputWithNotify no property
            // change is fired.
            CommonPlugin.errorMessage(getClass(), Messages
                    .getString("Common.ERROR_MESSAGE_TITLE"), e
                    .getLocalizedMessage());
        }
    }

    protected void setInputWithNotify(final IEditorInput input)
    {
        try
        {
            doSetInput(input);
        }
        catch (final CoreException e)
        {
            CommonPlugin.errorMessage(getClass(), Messages
                    .getString("Common.ERROR_MESSAGE_TITLE"), e
                    .getLocalizedMessage());
        }
        // Fired even if doSetInput failed and the message was shown.
        firePropertyChange(IEditorPart.PROP_INPUT);
    }

    protected void doSetInput(final IEditorInput input) throws CoreException
    {
        // Read before super replaces the input, so the old input can be disconnected.
        final IEditorInput previousInput = getEditorInput();
        disconnectDocumentProvider(previousInput);
        // Calls EditorPart's version, which stores the input and fires PROP_INPUT.
        super.setInputWithNotify(input);
        if (input != null)
        {
            setPartName(input.getName());
        }
        connectDocumentProvider(input);
    }

    /**
     * Forwards each callback unchanged to the wrapped listener; subclasses override only the
     * callbacks they need.
     */
    protected static class ElementStateListenerDecorator implements
            IElementStateListener
    {

        private IElementStateListener listener;

        public ElementStateListenerDecorator(final IElementStateListener listener)
        {
            this.listener = listener;
        }

        public void elementDirtyStateChanged(final Object element,
                final boolean isDirty)
        {
            listener.elementDirtyStateChanged(element, isDirty);
        }

        public void elementContentAboutToBeReplaced(final Object element)
        {
            listener.elementContentAboutToBeReplaced(element);
        }

        public void elementContentReplaced(final Object element)
        {
            listener.elementContentReplaced(element);
        }

        public void elementDeleted(final Object element)
        {
            listener.elementDeleted(element);
        }

        public void elementMoved(final Object originalElement,
                final Object movedElement)
        {
            listener.elementMoved(originalElement, movedElement);
        }
    }

    public void dispose()
    {
        // The provider is disconnected only when an input is set.
        final IEditorInput currentEditorInput = getEditorInput();
        if (currentEditorInput != null)
        {
            disconnectDocumentProvider(currentEditorInput);
        }
        super.dispose();
    }

    protected IDocumentProvider getDocumentProvider()
    {
        return mDocumentProvider;
    }

}
