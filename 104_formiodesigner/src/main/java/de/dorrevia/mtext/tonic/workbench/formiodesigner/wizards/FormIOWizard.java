/*
 * Supplies the parts a generic new-file wizard needs to create a formio file: a localized title, a
 * main page for name and location, the bundle's symbolic name as plugin id, and initial content
 * streamed from a template bundled with the plugin.
 */
package de.dorrevia.mtext.tonic.workbench.formiodesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.formiodesigner.FormIODesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.formiodesigner.Messages;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizard;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;

public class FormIOWizard extends SimpleNewFileWizard {

	/**
	 * The leading slash makes getResourceAsStream resolve the template from the classpath root,
	 * not from this class's package.
	 */
	private final String  TEMPLATE_PATH = "/templates/template.formio";

	public FormIOWizard() {
	}

	@Override
	protected InputStream openContentStream(IContainer container, IFile file) throws IOException {
		return getClass().getResourceAsStream(TEMPLATE_PATH);
	}

	@Override
	protected String getTitle() {
		return Messages.getString("FormIOWizard.title");
	}

	@Override
	protected SimpleNewFileWizardMainPage createMainPage() {
		// Passes the base wizard's workbench selection on to the page's base class.
		return new FormIOWizardPage(mWorkbenchSelection);
	}

	@Override
	protected String getPluginId() {
		return FormIODesignerPlugin.getInstance().getBundle().getSymbolicName(); 
	}
}
