/*
 * Main page of the new-file wizard for responsive layouts, with a localized title, description and
 * default file name, and the fixed extension "responsiveLayout".
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.wizard;

import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.Messages;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import org.eclipse.jface.viewers.ISelection;

public class TonicResponsiveLayoutPage extends SimpleNewFileWizardMainPage
{
	public TonicResponsiveLayoutPage(ISelection selection)
	{
		super(selection);
		setTitle(Messages.getString("TonicResponsiveLayoutPage.PageTitle"));
		setDescription(Messages.getString("TonicResponsiveLayoutPage.PageDesc"));
	}

	protected String getDefaultFileName()
	{
		// The default name comes from the wizard's message key, not from one of this page's own
		// keys.
		return Messages.getString("TonicResponsiveLayoutWizard.DefaultTemplateName");
	}

	protected String getExtension()
	{
		return "responsiveLayout";
	}
}
