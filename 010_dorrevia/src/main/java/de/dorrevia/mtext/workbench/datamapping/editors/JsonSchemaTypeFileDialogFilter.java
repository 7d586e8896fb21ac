/*
 * Lets a file dialog also offer JSON Schema files: anything the base filter accepts passes,
 * otherwise dot-named files are refused and a file passes only if its workbench resource type is
 * JSON_SCHEMA.
 */
package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class JsonSchemaTypeFileDialogFilter extends ResourceTypeFileDialogFilter {
    public JsonSchemaTypeFileDialogFilter(IProject rootProject, WorkbenchResourceType[] allowedResourceTypes) {
        super(rootProject, allowedResourceTypes);
    }

    @Override
    public boolean accept(IFile file) {
        boolean accept = super.accept(file);
        if (accept) return true;

        String name = file.getName();
        // Reached only after the base filter has declined, so a dot-named file that the base
        // filter accepts still passes.
        if (name.startsWith(".")) return false;

        WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(file);
        if (WorkbenchResourceType.JSON_SCHEMA.equals(resourceType)) return true;
        return false;
    }
}
