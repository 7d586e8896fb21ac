/*
 * Saves the editor's current content together with the active test case as a compressed test
 * document. The user picks the target in a save dialog, which suggests a name built from the
 * current file and test case.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.testcase.TestCases;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.util.escapers.FilenameEscaper;
import de.dorrevia.mtext.util.streamio.StringInputStream;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.part.FileEditorInput;

public class SaveTestDocumentAction extends AbstractAction
{
	private ContentDesignerPage mContentDesignerPage;
	public static final String ACTION_DEFINITION_ID= "de.kwoft.mtext.tonic.workbench.contentdesigner.saveTestDocument"; //$NON-NLS-1$

	public SaveTestDocumentAction(ContentDesignerPage page)
	{
		super(page.getShell(), Messages.getString("ContentDesignerPage.SaveTestDocumentTitle"), IAction.AS_PUSH_BUTTON); //$NON-NLS-1$
		setActionDefinitionId(ACTION_DEFINITION_ID);
		setId(ACTION_DEFINITION_ID);
		setImageDescriptor(ContentDesignerPlugin.getImageDescriptor("icons/saveTestDocument.png")); //$NON-NLS-1$
		mContentDesignerPage = page;
	}
	
	@Override
	public void run()
	{
		ContentDesignerController controller = mContentDesignerPage.getController();
		TestCase activeTestCase = mContentDesignerPage.getTestCaseManager().getActiveTestCase();
		//Use a save file dialog to get the filename, proposing a name next to the current file
		SaveAsDialog dialog = new SaveAsDialog(mContentDesignerPage.getShell());
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IFile original = controller.getCurrentFile();
		// Removing the extension and then the last segment leaves the folder that holds the
		// current file.
		IPath newName = original.getFullPath().removeFileExtension();
		newName = newName.removeLastSegments(1);
		
		String activeTestCaseName="";
		if (activeTestCase!=null)
		{
			activeTestCaseName=activeTestCase.getName();
			// The default test case adds no suffix; any other case adds "-" and its escaped name.
			if (activeTestCaseName.equals(TestCases.getDefaultTestCaseName()))
				activeTestCaseName="";
			else
				activeTestCaseName = "-" + FilenameEscaper.escape(activeTestCaseName);
		}
		// The base name is cut at the first '.', so for letter.v2.mtx with case "A" the suggestion
		// is letter-A.mtxz in the same folder.
		newName = newName.append(original.getName().substring(0, original.getName().indexOf('.'))+activeTestCaseName);
		newName = newName.addFileExtension("mtxz");
		
		IFile file = workspace.getRoot().getFile(newName);
		dialog.setOriginalFile(file);
		
		dialog.create();
		if (dialog.open() == Window.CANCEL)
			return;
		IPath filePath = dialog.getResult();
		if (filePath==null)
			return;
		
		file = workspace.getRoot().getFile(filePath);
		IEditorInput newInput = new FileEditorInput(file);	
		try
		{
			IFile existingFile = newInput.getAdapter(IFile.class);
			String content = controller.getDocumentContent();
			// The content starts with a ".BASE" line naming the document's project, and the editor
			// text is stored as UTF-8 bytes.
			Content tonicContent = new Content(new StringInputStream(".BASE "+controller.getDocument().getBase().getProjectName()));
			tonicContent.setTonicContent(content.getBytes("UTF-8"));

			// Embedded objects are only saved when a test case is active.
			if (activeTestCase!=null)
			{
				EmbeddedObjects emObj= activeTestCase.getEmbeddedObjects();
				emObj.saveToContent(tonicContent);
			}

			// Creates the file when it is new, and otherwise overwrites it, keeping local history.
			if (!existingFile.exists())
				file.create(tonicContent.getCompressedDataStream(), true, null);
			else
				existingFile.setContents(tonicContent.getCompressedDataStream(), true, true, null);
		} catch (CoreException | IOException x)
		{
			// Failures are shown to the user instead of being passed on.
			CommonPlugin.displayMessage(CommonPlugin.getActiveShell(), Messages.getString("ContentDesignerPage.ErrorMsgTitle"),
					Messages.format("ContentDesignerPage.ErrorSavingTestDocument", file, x.getMessage()));
		}
	}
	
	/**
	 * Returns false; the base class is told that saving a copy leaves the edited content
	 * unchanged.
	 */
	protected boolean isContentModification()
	{
		return false;
	}
}
