/*
 * Customizes the shared new-file main page for watermarks: localized title, description, name
 * label and default name, the "mtxm" extension, a "#" default prefix and a help context id.
 */
package de.dorrevia.mtext.workbench.watermark.wizard;

import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.mtext.workbench.watermark.HelpIds;
import de.dorrevia.mtext.workbench.watermark.Messages;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;

public class NewWatermarkWizardPage extends SimpleNewFileWizardMainPage
{
	public NewWatermarkWizardPage( ISelection workbenchSelection)
	{
		super( workbenchSelection);
		setTitle( Messages.getString( "NewWatermarkWizard.TITLE"));
		setDescription( Messages.getString( "NewWatermarkWizardPage.MODEL_WIZARD_PAGE1_DESCRIPTION"));
	}
	
	@Override
	public void createControl(Composite parent)
	{
		// The base controls are built first; the label caption and help id are set only
		// afterwards.
		super.createControl(parent);
		
		setFileNameLabelCaption( Messages.getString( "NewWatermarkWizardPage.WATERMARK_NAME_LABEL"));
		
		HelpIds.setHelpContextId( parent, "ID_NewWatermarkWizardMainPage");
	}

	@Override
	protected String getDefaultFileName()
	{
		return Messages.getString( "NewWatermarkWizardPage.DEFAULT_WATERMARK_NAME");
	}

	@Override
	protected String getExtension()
	{
		// The extension is returned without a leading dot.
		return "mtxm";
	}

	@Override
	protected String getDefaultPrefix()
	{
		return "#";
	}

}
