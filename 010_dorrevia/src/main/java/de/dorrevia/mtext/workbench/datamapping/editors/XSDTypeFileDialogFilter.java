package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.ui.ide.IDE;

/**
 * Lässt zusätzlich zu den vom übergeordneten Filter akzeptierten Dateien
 * XML- und XSD-Dateien zu.
 * 
 */
public class XSDTypeFileDialogFilter
        extends JsonSchemaTypeFileDialogFilter {
    /**
     * Erzeugt ein {@link XSDTypeFileDialogFilter} basierend auf dem übergebenen
     * Resourcetypen.
     * 
     * @param rootProject Root-Projekt für den Filter
     * @param allowedResourceTypes Array mit den erlaubten Resourcetypen
     */
    public XSDTypeFileDialogFilter(IProject rootProject,
            WorkbenchResourceType[] allowedResourceTypes) {
        super(rootProject, allowedResourceTypes);
    }

    /*
     * (non-Javadoc)
     * 
     * @see JsonSchemaTypeFileDialogFilter#accept(org.eclipse.core.resources.IFile)
     */
    public boolean accept(IFile file) {
        // Anything the JSON schema filter accepts passes at once; the checks below only widen the
        // filter.
        boolean accept = super.accept(file);
        if (accept) {
            return true;
        }

        String name = file.getName();
        // Hidden files are rejected, but only those the parent filter did not already accept.
        if (name.startsWith(".")) {
            return false;
        }

        WorkbenchResourceType resourceType = WorkbenchResourceType
                .getResourceType(file);
        // The resource type is checked first; the content type lookup below is needed only when it
        // is neither XSD nor XML.
        if (WorkbenchResourceType.XSD_FILE.equals(resourceType)
                || WorkbenchResourceType.XML_FILE.equals(resourceType)) {
            return true;
        } else {
            // Finds XSD content in files with other extensions. A null content type means it could
            // not be determined, and the file is rejected.
            IContentType contentType = IDE.getContentType(file);
            if (contentType != null) {
                String id = contentType.getId();
                if ("org.eclipse.wst.xsd.core.xsdsource".equals(id)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }
}
