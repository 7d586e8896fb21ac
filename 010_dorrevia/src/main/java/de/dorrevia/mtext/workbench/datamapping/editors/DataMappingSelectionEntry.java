/*
 * A file selection field for mapping files whose text is a serialized DataMappingDialogData value
 * rather than just a file name. Browsing parses the current text, opens a DataMappingFileDialog on
 * the referenced workspace file and, on OK, returns the dialog's data as text. getData and
 * getSelectedFileName parse the same text again on each call. The optional data model filter is
 * stored here and handed to the dialog, so it must be set before browsing to take effect.
 */
package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionEntry;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.dialogs.DataMappingFileDialog;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A composite offering the selection functionality of a selection entry, which has functionality
 * of a simple mapping entry file.
 */
public final class DataMappingSelectionEntry extends FileSelectionEntry
{

    /**
     * Limits the file dialog to simple mapping resources.
     */
    private static final WorkbenchResourceType[] MAPPING_RESOURCE_TYPES = { WorkbenchResourceType.SIMPLE_MAPPING };

    /**
     * Stays null until setDataModelFilenameFilter is called; fileBrowse passes it to the dialog
     * unchanged.
     */
    private String mDataModelFilenameFilter;


    public DataMappingSelectionEntry(Composite parent, FormToolkit formToolkit, String labelText)
    {

        this(parent, formToolkit, labelText, false);
    }


    public DataMappingSelectionEntry(Composite parent, FormToolkit formToolkit, String labelText, boolean showClearButton)
    {

        // Forwards the label, an empty initial value and the .mapping extension to the base entry.
        super(parent, SWT.NONE, formToolkit, labelText, "", ".mapping", true, showClearButton);
    }


    protected ResourceTypeFileDialogFilter createResourceTypeFileDialogFilter()
    {

        // Delegates to the static factory, so this entry and other callers of getDialogFilter
        // build the same filter.
        return DataMappingSelectionEntry.getDialogFilter();
    }


    protected String getWizardId()
    {

        return "de.dorrevia.mtext.workbench.datamapping.wizard";
    }


    protected String getOpenEditorId()
    {

        return "de.dorrevia.mtext.workbench.datamapping.editors.DataMappingEditor";
    }


    protected String fileBrowse(String fileName)
    {

        // The current text is parsed first so that load can preset the dialog with the existing
        // selection.
        DataMappingDialogData dialogData = new DataMappingDialogData(fileName);
        String mappingFilename = dialogData.getFilename();
        IFile file = WorkspaceResourceUtils.getFile(mappingFilename);

        Shell shell = getParent().getShell();
        String dataModelFilename = getDataModelFilenameFilter();
        DataMappingFileDialog dialog = new DataMappingFileDialog(shell, file, dataModelFilename);
        dialog.setTitle(Messages.getString("TitleMappingBrowseDialog"));
        dialog.load(dialogData);

        if (dialog.open() == Window.OK)
        {
            dialog.save(dialogData);
            String text = dialogData.toText();
            return text;
        }
        // A cancelled dialog returns null instead of text.
        return null;
    }


    public DataMappingDialogData getData()
    {

        String text = this.getText();
        // A new object is built from the text on each call, so changes to the returned data do not
        // reach the field.
        DataMappingDialogData dialogData = new DataMappingDialogData(text);
        return dialogData;
    }


    @Override
    public String getSelectedFileName()
    {

        DataMappingDialogData dialogData = this.getData();
        return dialogData.getFilename();
    }


    public String getBrowseInitValue()
    {

        return this.getText();
    }


    protected boolean isEditable()
    {

        return false;
    }


    public String getDataModelFilenameFilter()
    {

        return mDataModelFilenameFilter;
    }


    public void setDataModelFilenameFilter(String dataModelFilenameFilter)
    {

        mDataModelFilenameFilter = dataModelFilenameFilter;
    }


    public static ResourceTypeFileDialogFilter getDialogFilter()
    {

        return new ResourceTypeFileDialogFilter(null, true, DataMappingSelectionEntry.MAPPING_RESOURCE_TYPES);
    }
}
