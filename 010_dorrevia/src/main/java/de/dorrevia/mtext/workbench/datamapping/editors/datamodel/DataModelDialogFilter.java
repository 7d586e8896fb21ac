/*
 * Accepts workspace files for a data-model file dialog: names starting with a dot are rejected,
 * then a .datamodel extension or the data-model content type accepts a file.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.ui.ide.IDE;

/**
 * FileDialog-Filter für *.datamodel-Dateien. 
 * 
 */
public class DataModelDialogFilter extends ResourceTypeFileDialogFilter
{
  public DataModelDialogFilter(IProject rootProject)
  {
    super(rootProject, WorkbenchResourceType.DATA_MODEL);
  }
  
  @Override
  public boolean accept(IFile file)
  {
    String fileName = file.getName();
    // Checked first, so a hidden file is excluded even when it ends with .datamodel.
    if (fileName.startsWith("."))
      return false;
    
    if (fileName.endsWith(".datamodel"))
      return true;
    
    // Files with another extension are accepted only when the IDE resolves their content type to
    // the data-model id; no content type means reject.
    IContentType contentType = IDE.getContentType(file);
    if (contentType != null)
    {
      String contentTypeId = contentType.getId();
      if ("de.dorrevia.mtext.workbench.datamapping.dataModelContentType".equals(contentTypeId))
        return true;
      else
        return false;
    }
    
    return false;
  }
}
