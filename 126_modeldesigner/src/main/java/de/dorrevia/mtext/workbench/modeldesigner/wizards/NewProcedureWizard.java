package de.dorrevia.mtext.workbench.modeldesigner.wizards;

import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizard;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;

/**
 * The wizard for new procedures
 */
public class NewProcedureWizard extends SimpleNewFileWizard
{
	/**
	 * The page supplies the implicit autoexec procedure names offered to the user.
	 */
	protected SimpleNewFileWizardMainPage createMainPage()
	{
		return new NewProcedureWizardPage(mWorkbenchSelection);
	}

	protected String getPluginId()
	{
		return "de.dorrevia.mtext.workbench.modeldesigner";
	}

	protected String getTitle()
	{
		return Messages.getString("NewProcedureWizard.NEW_PROCEDURE_DIALOG_TITLE");
	}

	/**
	 * Returns a stream on the initial content of the new procedure.
	 * @param container the container in which the file is created
	 * @param file the file in which the text is inserted
	 * @return the input stream on the template
	 */
	protected InputStream openContentStream(IContainer container, IFile file) {
		// Every new procedure starts with a single ".DSC " line ended by CR LF, whatever container
		// or file is given; getBytes encodes it with the platform default charset.
		StringBuilder s = new StringBuilder(".DSC \r\n");
		return new ByteArrayInputStream(s.toString().getBytes());
	}

}
