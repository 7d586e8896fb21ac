/*
 * Plugs layout-specific values into the generic new-file wizard it extends: a main page built from
 * the workbench selection, the plugin id, a localized title and the template content for the new
 * file.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizard;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.ui.INewWizard;

public class LayoutDesignerWizard extends SimpleNewFileWizard implements INewWizard {

	/**
	 * The leading slash makes the lookup start at the classpath root instead of this class's
	 * package.
	 */
	private final String TEMPLATE_PATH = "/templates/empty.pageLayout";

	@Override
	protected SimpleNewFileWizardMainPage createMainPage() {
		return new LayoutDesignerWizardMainPage(mWorkbenchSelection);
	}

	@Override
	protected String getPluginId() {
		return "de.dorrevia.mtext.tonic.workbench.layoutDesigner";
	}

	@Override
	protected String getTitle() {
		return Messages.getString("LayoutDesignerWizard.Title");
	}

	@Override
	protected InputStream openContentStream(IContainer container, IFile newFile) {
		// Every new file gets this same template, whatever its name or folder; the stream is null
		// if the resource is not on the classpath.
		return getClass().getResourceAsStream(TEMPLATE_PATH);
	}
}
