/*
 * A file selection field for data model files whose text holds a serialized DataProviderDialogData
 * value. Browsing parses the text with DataProviderDialogData.valueOf, opens a DataModelFileDialog
 * on the referenced workspace file and, on OK, returns the dialog's data as text, or null on
 * cancel. getData and getSelectedFileName parse the current text again each time. A resource
 * created through the wizard is turned into field text with PathUtil.toMTextPath.
 */
package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionEntry;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.dialogs.DataModelFileDialog;
import de.dorrevia.mtext.workbench.datamapping.dialogs.DataProviderDialogData;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A composite offering the selection functionality of a selection entry, which has functionality
 * of a simple data model entry file.
 */
public final class DataModelSelectionEntry extends FileSelectionEntry
{

    /**
     * Limits the file dialog to data model resources.
     */
    private static final WorkbenchResourceType[] DATA_MODEL_RESOURCE_TYPES = {
        WorkbenchResourceType.DATA_MODEL
    };


    public DataModelSelectionEntry(Composite parent, FormToolkit formToolkit, String labelText)
    {

        // Uses the six-argument base constructor with an empty initial value and the .datamodel
        // extension, unlike the mapping entry, which passes two further flags.
        super(parent, SWT.NONE, formToolkit, labelText, "", ".datamodel");
    }


    protected ResourceTypeFileDialogFilter createResourceTypeFileDialogFilter()
    {

        return new ResourceTypeFileDialogFilter(null, true,
            DataModelSelectionEntry.DATA_MODEL_RESOURCE_TYPES);
    }


    protected String getWizardId()
    {

        return "de.dorrevia.mtext.workbench.datamapping.datamodel.wizard";
    }


    protected String getOpenEditorId()
    {

        return "de.dorrevia.mtext.workbench.datamapping.editors.DataModelEditor";
    }


    protected String fileBrowse(String fileName)
    {

        // Only the data model file part of the parsed text is used to locate the workspace file,
        // but the whole data object is loaded into the dialog.
        DataProviderDialogData dialogData = DataProviderDialogData.valueOf(fileName);
        String dataModelFile = dialogData.getDataModelFile();
        IFile file = WorkspaceResourceUtils.getFile(dataModelFile);

        Shell shell = getParent().getShell();
        DataModelFileDialog dialog = new DataModelFileDialog(shell, file);
        dialog.setTitle(Messages.getString("TitleDataModelBrowseDialog"));
        dialog.load(dialogData);

        if (dialog.open() == Window.OK)
        {
            dialog.save(dialogData);
            String text = dialogData.toText();
            return text;
        }
        return null;
    }


    public DataProviderDialogData getData()
    {

        String text = this.getText();
        // Parsed again on each call, so the result reflects the text at that moment.
        DataProviderDialogData d = DataProviderDialogData.valueOf(text);
        return d;
    }


    @Override
    public String getSelectedFileName()
    {

        DataProviderDialogData dialogData = this.getData();
        return dialogData.getDataModelFile();
    }


    public String getBrowseInitValue()
    {

        return this.getText();
    }


    protected String convertCreatedResourceToText(IResource resource)
    {

        IPath path = resource.getFullPath();
        // The created resource's full workspace path is converted before it becomes the field
        // text.
        String mtextPath = PathUtil.toMTextPath(path, true, false);
        return mtextPath;
    }


    protected boolean isEditable()
    {

        return false;
    }
}
