/*
 * Provides the wizard page for choosing template and model documents, reusing the resource
 * selection page with a filter.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;

public class TonicTranslationsImportInputPage extends TonicSelectResourcesPage {
	public TonicTranslationsImportInputPage(IStructuredSelection mWorkbenchSelection) {
		// Files pass only with a template or model extension, ignoring case; any resource that
		// isn't a file, such as a folder, passes.
		super(mWorkbenchSelection, resource -> {
			if (resource instanceof IFile) {
				if ("template".equalsIgnoreCase(resource.getFileExtension())
						|| "model".equalsIgnoreCase(resource.getFileExtension())) {
					return true;
				} else {
					return false;
				}
			}

			return true;
		});

		setTitle(Messages.getString("TonicTranslationsImportInputPage.PageTitle"));
		setDescription(Messages.getString("TonicTranslationsImportInputPage.PageDesc"));
	}
}
