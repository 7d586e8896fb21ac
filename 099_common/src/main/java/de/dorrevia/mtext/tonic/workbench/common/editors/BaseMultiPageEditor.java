package de.dorrevia.mtext.tonic.workbench.common.editors;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IElementStateListener;

/**
 * Base implementation for a multi page editor.
 * 
 */
public abstract class BaseMultiPageEditor extends MultiPageEditorPart
{
	private IDocumentProvider mDocumentProvider;
	private IElementStateListener mElementStateListener;

	/**
	 * Set the input of this editor. All listeners will be notified.
	 * 
	 * @param input
	 *            the input object. Can be null.
	 */
	protected void setInput(IEditorInput input)
	{
		setInputWithNotify(input);
	}

	/**
	 * Routes every input change, including calls from the base class, through doSetInput so the
	 * document provider is reconnected. PROP_INPUT fires even when doSetInput throws.
	 */
	@Override
	protected void setInputWithNotify(IEditorInput input)
	{
		try
		{
			doSetInput(input);
		}
		catch (CoreException e)
		{
			// Errors are shown to the user, not rethrown, so the property change below still
			// fires.
			CommonPlugin.errorMessage(getClass(), Messages.getString("Common.ERROR_MESSAGE_TITLE"), e.getLocalizedMessage());
		}
		firePropertyChange(IEditorPart.PROP_INPUT);
	}

	/**
	 * Sets the editor input.
	 * 
	 * @param input
	 *            the input
	 * @exception CoreException
	 *                if an error occurred during initialization
	 */
	protected void doSetInput(final IEditorInput input) throws CoreException
	{
		// The old input must be read and disconnected before super.setInputWithNotify. After that
		// call getEditorInput returns the new input, and the old one would never be disconnected.
		IEditorInput previousInput = getEditorInput();
		disconnectDocumentProvider(previousInput);

		// Calls the MultiPageEditorPart version directly, because calling the override here would
		// recurse back into doSetInput.
		super.setInputWithNotify(input);

		if (input != null)
			setPartName(input.getName());

		connectDocumentProvider(input);
	}

	/**
	 * Connect a document provider for the input.
	 * 
	 * @param input
	 *            the input object.
	 * @throws CoreException
	 *             if an error occurred during initialization
	 */
	private void connectDocumentProvider(IEditorInput input) throws CoreException
	{
		DocumentProviderRegistry defaultDocumentProviderRegistry = DocumentProviderRegistry.getDefault();
		// The registry may return no provider. In that case no listener is attached and disconnect
		// later does nothing.
		mDocumentProvider = defaultDocumentProviderRegistry.getDocumentProvider(input);

		if (mDocumentProvider != null)
		{
			if (input != null)
				mDocumentProvider.connect(input);

			// A fresh listener is created on every connect and removed again in
			// disconnectDocumentProvider.
			mElementStateListener = createElementStateListener();
			mDocumentProvider.addElementStateListener(mElementStateListener);
		}
	}

	/**
	 * Disconnect the document provider from the input.
	 * 
	 * @param input
	 *            the input object.
	 */
	private void disconnectDocumentProvider(IEditorInput input)
	{
		if (mDocumentProvider != null)
		{
			if (mElementStateListener != null)
				mDocumentProvider.removeElementStateListener(mElementStateListener);

			if (input != null)
				mDocumentProvider.disconnect(input);

			// Clearing both fields makes a second disconnect a no-op, for example dispose after a
			// failed or empty connect.
			mDocumentProvider = null;
			mElementStateListener = null;
		}
	}

	/**
	 * Called when a document provider is connected for the input. The
	 * default implementation creates a simple listener that ensures that
	 * deleting the element closes the editor and moving the element sets the
	 * new input.
	 * 
	 * @return an element state listener.
	 */
	protected IElementStateListener createElementStateListener()
	{
		return new ElementStateListener();
	}

	/**
	 * Simple listener implementation that closes the editor on delete and sets
	 * the new input on moving the element.
	 * 
	 */
	private class ElementStateListener implements IElementStateListener
	{
		public void elementContentAboutToBeReplaced(Object element)
		{
		}

		public void elementContentReplaced(Object element)
		{
		}

		/**
		 * Closes the editor if its input has been removed.
		 * 
		 * @see IElementStateListener#elementDeleted(Object)
		 */
		public void elementDeleted(Object element)
		{
			if (element != null && element.equals(getEditorInput()))
			{
				close(false);
			}
		}

		public void elementDirtyStateChanged(Object element, boolean isDirty)
		{
		}

		/**
		 * Handles the moving of the editors input element by setting the new
		 * input if able to handle the move, otherwise the editor is closed.
		 * 
		 * @see IElementStateListener#elementMoved(Object, Object)
		 */
		public void elementMoved(final Object originalElement, final Object movedElement)
		{
			IEditorInput currentEditorInput = getEditorInput();
			if (originalElement != null && originalElement.equals(currentEditorInput))
			{
				// The move is handled later through CommonPlugin.asyncExec, not inside the
				// listener callback.
				Runnable r = new Runnable()
				{
					public void run()
					{
						if (!canHandleMove((IEditorInput) originalElement, (IEditorInput) movedElement))
						{
							// An unhandled move closes with saving, while a deletion closes
							// without saving.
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
	/**
	 * Closing is also deferred through CommonPlugin.asyncExec, so it runs after the current call
	 * returns.
	 */
	protected void close(final boolean save)
	{
		CommonPlugin.asyncExec(new Runnable()
		{
			public void run()
			{
				getSite().getPage().closeEditor(BaseMultiPageEditor.this, save);
			}
		});
	}
	/**
	 * By default every move is accepted and the moved element becomes the new input.
	 */
	protected boolean canHandleMove(IEditorInput originalElement, IEditorInput movedElement)
	{
		return true;
	}

	@Override
	public void dispose()
	{
		// Listener and provider are released before the part is torn down by super.dispose.
		IEditorInput previousInput = getEditorInput();
		disconnectDocumentProvider(previousInput);
		super.dispose();
	}
}
