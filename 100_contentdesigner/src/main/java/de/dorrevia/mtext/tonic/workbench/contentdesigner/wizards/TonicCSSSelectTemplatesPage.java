/*
 * Sets up a resource selection page for picking template files by passing its superclass a filter
 * and setting a localized title and description.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;

public class TonicCSSSelectTemplatesPage extends TonicSelectResourcesPage {

    public TonicCSSSelectTemplatesPage(IStructuredSelection selection) {
        // Only *.template files are shown; containers are always kept
        super(selection, resource -> {
            if (resource instanceof IFile) {
                // The check ignores case, so a file named a.TEMPLATE passes, while a file with no
                // extension fails because equalsIgnoreCase returns false for null.
                return "template".equalsIgnoreCase(resource.getFileExtension());
            } else {
                return true;
            }
        });
        setTitle(Messages.getString("TonicCSSSelectTemplatesPage.PageTitle"));
        setDescription(Messages.getString("TonicCSSSelectTemplatesPage.PageDesc"));
    }

}
