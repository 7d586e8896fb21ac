/*
 * Opens a model dialog for the selected model object, working on the document behind the current
 * editor input. The dialog helper receives the project name of the edited file, the text of the
 * object's starting source line and that line's index within its element's source code. A
 * non-empty result string is sent to listeners as an EDIT change. Nothing happens when there is no
 * selection, no edited file or no document provider for the input.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.actions;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.handlers.OpenModelDialogHelper;
import de.dorrevia.mtext.workbench.templatedesigner.model.ModelObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class OpenModelDialogAction extends AbstractAction
{
	@Override
	public void run()
	{
		if (isEnabled())
		{
			ModelObject mModelObject = (ModelObject) getSelectedObject();

			if (mModelObject != null)
			{
				if (getEditedFile() != null)
				{
					String lBase = getEditedFile().getProject().getName();

					OpenModelDialogHelper lHelper = new OpenModelDialogHelper();

					IEditorInput lEditorInput = getEditor().getEditorInput();

					IDocumentProvider lDocumentProvider = DocumentProviderRegistry.getDefault().getDocumentProvider(lEditorInput);

					if (lDocumentProvider != null)
					{
						try
						{
							// The provider must be connected before getDocument can return the
							// document, and the finally block always disconnects it, even when
							// connect itself throws or the dialog call fails.
							lDocumentProvider.connect(lEditorInput);
							IDocument lDocument = lDocumentProvider.getDocument(lEditorInput);

							ISourceCodeLine lStartingLine = mModelObject.getStartingSourceLine();
							ISourceCode lSourceCode = mModelObject.getElement().getSourceCode();

							List<String> lErrorMessages = new ArrayList<String>();
							String lModel = lHelper.openModelDialog(
								lDocument,
								lBase,
								lStartingLine.getText(),
								lSourceCode.indexOf(lStartingLine),
								lErrorMessages
							);

							// A null or empty result fires no notification.
							if (lModel != null && lModel.length() > 0)
							{
								notifyActionExecuted(lModel, IContentActionListener.DesignerObjectChangeType.EDIT);
							}
						}
						catch (CoreException e)
						{
							CommonPlugin.logError(this.getClass(), "Error connecting document provider");
						}
						finally
						{
							lDocumentProvider.disconnect(lEditorInput);
						}
					}
				}
			}
		}
	}
}
