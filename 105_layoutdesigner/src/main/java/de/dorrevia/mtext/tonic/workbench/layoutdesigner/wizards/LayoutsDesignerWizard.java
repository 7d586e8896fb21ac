/*
 * Mirrors the single-layout wizard for pageLayouts files: it creates a
 * LayoutsDesignerWizardMainPage from the workbench selection, reports the plugin id and a
 * localized title, and fills each new file from /templates/empty.pageLayouts.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizard;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.ui.INewWizard;

public class LayoutsDesignerWizard extends SimpleNewFileWizard implements INewWizard {

	/**
	 * The path is absolute on the classpath because of the leading slash.
	 */
	private final String TEMPLATE_PATH = "/templates/empty.pageLayouts";

	@Override
	protected SimpleNewFileWizardMainPage createMainPage() {
		return new LayoutsDesignerWizardMainPage(mWorkbenchSelection);
	}

	@Override
	protected String getPluginId() {
		return "de.dorrevia.mtext.tonic.workbench.layoutDesigner";
	}

	@Override
	protected String getTitle() {
		return Messages.getString("LayoutsDesignerWizard.Title");
	}

	@Override
	protected InputStream openContentStream(IContainer container, IFile newFile) {
		// Neither container nor newFile affects the content, and the stream is null when the
		// template resource is missing.
		return getClass().getResourceAsStream(TEMPLATE_PATH);
	}
}
