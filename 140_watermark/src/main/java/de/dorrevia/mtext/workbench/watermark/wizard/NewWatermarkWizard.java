/*
 * Gives the shared new-file wizard what it needs for watermark models: a plugin id, a localized
 * title, the starting file content and a watermark-specific main page. The content is built in
 * memory as a two-line model header and returned as a byte stream.
 */
package de.dorrevia.mtext.workbench.watermark.wizard;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizard;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.mtext.workbench.watermark.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.ui.INewWizard;

/**
 * Wizard for creating a new watermark.
 */
public class NewWatermarkWizard extends SimpleNewFileWizard implements INewWizard
{
	@Override
	protected String getPluginId()
	{
		return "de.dorrevia.mtext.workbench.watermark";
	}

	@Override
	protected String getTitle()
	{
		return Messages.getString("NewWatermarkWizard.TITLE");
	}
	
	@Override
	protected InputStream openContentStream( IContainer modelFolder, IFile modelFile) throws IOException
	{
		// The first line break uses the system line separator.
		String crlf = Constants.getSystemLineSeparator();
		
		StringBuilder content = new StringBuilder();
		content.append(".MODEL type=WATERMARK");
		content.append( crlf);
		
		// No separator is added after this last line, so the file ends without a trailing line
		// break.
		content.append(".GRF .RGB TEXT 0/0/0");

		// The no-argument getBytes encodes with the platform default charset.
		return new ByteArrayInputStream( content.toString().getBytes());
	}

	@Override
	protected SimpleNewFileWizardMainPage createMainPage()
	{
		// The page receives the inherited workbench selection.
		return new NewWatermarkWizardPage( mWorkbenchSelection);
	}


}
