/*
 * Runnable that, when run, disposes the mEditorComposite held by the given DisposeSwingComponent.
 */
package de.dorrevia.mtext.workbench.doceditor.core;

class EditorCompositeDisposer implements Runnable
{
	final AbstractDocumentEditor.DisposeSwingComponent disposeSwingComponent;

	EditorCompositeDisposer( AbstractDocumentEditor.DisposeSwingComponent component )
	{
		disposeSwingComponent = component;
	}

	@Override
	public void run()
	{
		disposeSwingComponent.mEditorComposite.dispose();
	}

}
