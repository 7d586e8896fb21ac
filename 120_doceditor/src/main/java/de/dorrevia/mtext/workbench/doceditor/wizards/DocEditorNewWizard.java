/*
 * Builds the starting contents of a new document file: a base line naming the container's project,
 * then a paragraph command, each ending with the system line separator. When the chosen file's
 * extension is "mtxz", the text is compressed through Content. Otherwise it is encoded as plain
 * bytes in the container's default charset.
 */
package de.dorrevia.mtext.workbench.doceditor.wizards;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizard;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.mtext.workbench.doceditor.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.INewWizard;

public class DocEditorNewWizard extends SimpleNewFileWizard implements INewWizard
{
	protected SimpleNewFileWizardMainPage createMainPage()
	{
		return new DocEditorNewWizardMainPage(mWorkbenchSelection);
	}
	
	protected String getPluginId()
	{
		return "de.dorrevia.mtext.workbench.doceditor";
	}

	protected String getTitle()
	{
		return Messages.getString("DocEditorNewWizard.WIZARD_TITLE");
	}

	protected InputStream openContentStream(IContainer container, IFile file) throws IOException
	{
		StringBuilder content = new StringBuilder(".BASE " + container.getProject().getName());
		content.append(Constants.getSystemLineSeparator());
		content.append(MTextCommand.PAR.getValue());
		content.append(Constants.getSystemLineSeparator());

		// The check ignores case, so "MTXZ" also selects the compressed form. Any other extension
		// falls through to plain text.
		if (file.getFileExtension().equalsIgnoreCase("mtxz"))
		{
			Content data = new Content();
			data.setMainContent(new StringReader(content.toString()), "UTF-8");
			try
			{
				return data.getCompressedDataStream();
			}
			catch (Content.ContentCompressionException e)
			{
				// The compression failure is rethrown as whatever unwind yields, keeping within
				// this method's IOException clause.
				throw e.unwind();
			}
		}

		try {
			return new ByteArrayInputStream(content.toString().getBytes(container.getDefaultCharset()));
		}
		catch (CoreException e1) {
			// A failure to read the container's default charset is reported as an IOException that
			// carries only the CoreException's text.
			throw new IOException(e1.toString());
		}
	}
}
