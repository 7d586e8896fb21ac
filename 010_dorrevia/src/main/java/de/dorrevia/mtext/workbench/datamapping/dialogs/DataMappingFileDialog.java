/*
 * Builds a workspace file dialog with one page for choosing a data mapping file, limited by the
 * edited file's project and a data model filename; load and save pass a DataMappingDialogData to
 * that page, which copies the filename in and out.
 */
package de.dorrevia.mtext.workbench.datamapping.dialogs;

import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.datamapping.editors.DataMappingDialogData;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Shell;

public class DataMappingFileDialog extends WorkspaceFileDialog<DataMappingFileDialogPage>
  {
    public DataMappingFileDialog(Shell parent, IFile editedFile,
      String dataModelFilename)
      {
      super(parent);

      // add a page for the mapping path
      final DataMappingFileDialogPage page = new DataMappingFileDialogPage(
        this, editedFile, dataModelFilename);

      // initialize the dialog
      initialize(page);
      }

    public void load(DataMappingDialogData dataProvider)
      {
      getPage().load(dataProvider);
      }

    public void save(DataMappingDialogData dataProvider)
      {
      getPage().save(dataProvider);
      }
  }
