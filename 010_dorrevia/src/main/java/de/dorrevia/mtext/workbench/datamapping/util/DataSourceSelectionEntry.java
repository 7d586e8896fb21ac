package de.dorrevia.mtext.workbench.datamapping.util;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionEntry;
import de.dorrevia.mtext.workbench.datamapping.editors.DataSourceEditor;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A composite offering the selection of a data source file; the browse dialog shows the data
 * sources of the project that {@link #getProject()} gives and the projects it references.
 */
public abstract class DataSourceSelectionEntry extends FileSelectionEntry
{
    private static final WorkbenchResourceType[] DATA_SOURCE_RESOURCE_TYPES = { WorkbenchResourceType.DATA_SOURCE };

    public DataSourceSelectionEntry(Composite parent, int style, FormToolkit formToolkit, String labelText,
        String defaultEditValue, String fileExtension)
    {
        super(parent, style, formToolkit, labelText, defaultEditValue, fileExtension);
    }

    /**
     * @return the project the data source is chosen for, null for all projects
     */
    protected abstract IProject getProject();

    protected ResourceTypeFileDialogFilter createResourceTypeFileDialogFilter()
    {
        return new ResourceTypeFileDialogFilter(getProject(), true, DATA_SOURCE_RESOURCE_TYPES);
    }

    protected String getOpenEditorId()
    {
        return DataSourceEditor.ID;
    }
}
