package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Property descriptor that edits a workspace file reference through a FileDialogCellEditor.
 */
public class FileDialogPropertyDescriptor extends DefaultPropertyDescriptor
{
   protected final WorkbenchResourceType[] mAllowedWorkbenchResourceTypes;
   protected final boolean mUseMTextFormattPath;
   /**
    * Not final: each editor gets the values these fields hold when createPropertyEditor runs.
    */
   protected boolean mResourceFileName;
   protected boolean mAllowRelativePath;
   protected IFileDialogFilter mFilter;
   /**
    * Copied into each editor. Only the nine-argument constructor lets a caller choose false.
    */
   protected boolean mMultiplePages;

   public FileDialogPropertyDescriptor( Object id, String displayName, boolean isDefault, WorkbenchResourceType[] allowedWorkbenchResourceTypes, boolean mTextFormattPath )
   {
      // Defaults: no resource file name, relative paths allowed, multiple pages and no filter.
      this(id, displayName, isDefault, allowedWorkbenchResourceTypes, mTextFormattPath, false, true);
   }
   
   /**
    * Creates the FileDialogPropertyDescriptor
    *
    * @param id id of the descriptor
    * @param displayName name for the property
    * @param isDefault whether is default or to be displayed
    * @param allowedWorkbenchResourceTypes array of WorkspceresourceType which will be allowed for selection
    * @param mTextFormattPath sets the mTextFormat path  
    * @param resourceFileName whether we shall write the resource file name
    * @param allowRelativePath whether relative path is allowed
    */
   public FileDialogPropertyDescriptor( Object id, String displayName, boolean isDefault, WorkbenchResourceType[] allowedWorkbenchResourceTypes, boolean mTextFormattPath, boolean resourceFileName, boolean allowRelativePath )
   {
      this(id, displayName, isDefault, allowedWorkbenchResourceTypes, mTextFormattPath, resourceFileName, allowRelativePath, true, null);
   }

   
   /**
    * Creates the FileDialogPropertyDescriptor
    *
    * @param id id of the descriptor
    * @param displayName name for the property
    * @param isDefault whether is default or to be displayed
    * @param allowedWorkbenchResourceTypes array of WorkspceresourceType which will be allowed for selection
    * @param mTextFormattPath sets the mTextFormat path  
    * @param resourceFileName whether we shall write the resource file name
    * @param allowRelativePath whether relative path is allowed
    * @param filter filter for the file dialog
    */
   public FileDialogPropertyDescriptor( Object id, String displayName, boolean isDefault, WorkbenchResourceType[] allowedWorkbenchResourceTypes, boolean mTextFormattPath,
         boolean resourceFileName, boolean allowRelativePath, IFileDialogFilter filter )
   {
      // Multiple pages are always shown with this constructor.
      this(id, displayName, isDefault, allowedWorkbenchResourceTypes, mTextFormattPath, resourceFileName, allowRelativePath, true, filter);
   }
    
   
   /**
    * Creates the FileDialogPropertyDescriptor
    *
    * @param id id of the descriptor
    * @param displayName name for the property
    * @param isDefault whether is default or to be displayed
    * @param allowedWorkbenchResourceTypes array of WorkspceresourceType which will be allowed for selection
    * @param mTextFormattPath sets the mTextFormat path  
    * @param resourceFileName whether we shall write the resource file name
    * @param allowRelativePath whether relative path is allowed
    * @param multiplePages whether the file dialog should show multiple pages
    * @param filter filter for the file dialog
    */
   public FileDialogPropertyDescriptor( Object id, String displayName, boolean isDefault, WorkbenchResourceType[] allowedWorkbenchResourceTypes, boolean mTextFormattPath, boolean resourceFileName, boolean allowRelativePath, boolean multiplePages, IFileDialogFilter filter )
   {
      super( id, displayName, isDefault );
      mAllowedWorkbenchResourceTypes = allowedWorkbenchResourceTypes;
      mUseMTextFormattPath = mTextFormattPath;
      mResourceFileName = resourceFileName;
      mAllowRelativePath = allowRelativePath;
      mMultiplePages = multiplePages;
      mFilter = filter;
   }


   /* (non-Javadoc)
    * @see org.eclipse.ui.views.properties.PropertyDescriptor#createPropertyEditor(org.eclipse.swt.widgets.Composite)
    */
   public CellEditor createPropertyEditor( Composite parent )
   {

      // Read through getFilter so that subclasses can supply their own. With null, each new cell
      // editor builds a filter from the current project and the allowed resource types when its
      // dialog first needs one.
      IFileDialogFilter filter = getFilter();
      // A new editor per call, always single-line and filling the width. The flags are copied at
      // this point.
      CellEditor editor = new FileDialogCellEditor( parent, mAllowedWorkbenchResourceTypes, mUseMTextFormattPath, mResourceFileName, mAllowRelativePath, mMultiplePages, filter);
      // The descriptor's validator is passed on to the editor.
      if( getValidator() != null )
         editor.setValidator( getValidator() );
      return editor;
   }
   
   /**
    * Returns the filter for the file dialog.
    *
    * @return the filter or null if no special filter is needed
    */
   protected IFileDialogFilter getFilter()
   {
      return mFilter;
   }
}
