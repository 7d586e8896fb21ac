/*
 * Input page of the translations export wizard that limits the selectable files to template and
 * model files.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;

public class TonicTranslationsExportInputPage extends TonicSelectResourcesPage {
    public TonicTranslationsExportInputPage(IStructuredSelection selection) {
        super(selection, resource -> {
            // Non-file resources always pass. A file passes only if its extension is template or
            // model in any letter case, so Report.MODEL passes and notes.txt fails. A file with no
            // extension also fails, because equalsIgnoreCase(null) is false.
            if (resource instanceof IFile) {
                if (!"template".equalsIgnoreCase(resource.getFileExtension())
                        && !"model".equalsIgnoreCase(resource.getFileExtension())) {
                    return false;
                }
                return true;
            }
            return true;
        });

        setTitle(Messages.getString("TonicTranslationsExportInputPage.PageTitle"));
        setDescription(Messages.getString("TonicTranslationsExportInputPage.PageDesc"));
    }
}
