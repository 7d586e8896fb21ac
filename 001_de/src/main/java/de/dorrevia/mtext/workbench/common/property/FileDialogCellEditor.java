package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Cell editor for selecting a workspace file via a file dialog.
 */
public class FileDialogCellEditor extends TextDialogCellEditor
{
   /** array of workspce resource type supported */
   private final WorkbenchResourceType[] mAllowedWorkbenchResourceTypes;

   /** boolean if the format of the path should be specified as a Source reference. Example: /invoice.mtx$source(invoice) */
   protected boolean mUseMTextFormattPath;

   /** boolean if only the resource file name (without path) should be used */
   protected boolean mResourceFileName;

   /** boolean flag indicating whether relative paths are allowed */
   protected boolean mAllowRelativePath;

   /** filter for file dialog */
   private IFileDialogFilter mFilter;

   /** whether the file dialog should show multiple pages */
   private boolean mMultiplePages = true;

   /**
    * Creates a dialog cell editor for a given WorkspaceResourceType[]
    *
    *
    * @param parent               The parent Composite widget owning this cell editor
    * @param allowedWorkbenchResourceTypes array of WorkspceresourceType which will be allowed for selection
    * @param absolutePath         sets absolute path instead of relative path
    * @param resourceFileName     shall we write the file name only as the value and attribute or file reference
    * @param allowRelativePath    whether relative path is allowed 
    */
   public FileDialogCellEditor( Composite parent, WorkbenchResourceType[] allowedWorkbenchResourceTypes, boolean absolutePath, boolean resourceFileName, boolean allowRelativePath )
   {
      // Single-line text that fills the available width. Multiple pages are shown, and the filter
      // is built on first use.
      this( parent, SWT.SINGLE, allowedWorkbenchResourceTypes, absolutePath, resourceFileName, allowRelativePath, true );
   }


   /**
    * Creates a dialog cell editor for a given WorkspaceResourceType[]
    *
    *
    * @param parent   The parent Composite widget owning this cell editor
    * @param style    style bits to adjust behaviour
    * @param allowedWorkbenchResourceTypes array of WorkspaceResourceType which will be allowed for selection
    * @param absolutePath    sets absolute path instead of relative path
    * @param resourceFileName whether the resource file name should be used
    * @param horizontalTextFill whether the available horizontal space shall be filled with text.
    *                If false, only the necessary place will be used. If true, the available space
    *                in the  of the containing GridLayout will be relevant for the width of the cell editor.
    * @param allowRelativePath    whether relative path is allowed
    */
   public FileDialogCellEditor( Composite parent, int style, WorkbenchResourceType[] allowedWorkbenchResourceTypes, boolean absolutePath, boolean resourceFileName, boolean allowRelativePath, boolean horizontalTextFill )
   {
      // The absolutePath argument sets the MTEXT format flag.
      super( parent, style, horizontalTextFill );
      mAllowedWorkbenchResourceTypes = allowedWorkbenchResourceTypes;
      mUseMTextFormattPath = absolutePath;
      mResourceFileName = resourceFileName;
      mAllowRelativePath = allowRelativePath;
   }


   /**
    * Creates a dialog cell editor for a given WorkspaceResourceType[]
    *
    *
    * @param parent      The parent Composite widget owning this cell editor
    * @param allowedWorkbenchResourceTypes  Array of WorkspceresourceType which will be allowed for selection
    * @param absolutePath   sets absolute path instead of relative path
    * @param resourceFileName   shall we write the file name only as the value and attribute or file reference
    * @param allowRelativePath    whether relative path is allowed
    * @param multiplePages - whether the file dialog should show multiple pages
    * @param filter - filter for file dialog
    */
   public FileDialogCellEditor( Composite parent, WorkbenchResourceType[] allowedWorkbenchResourceTypes, boolean absolutePath, boolean resourceFileName,
         boolean allowRelativePath, boolean multiplePages, IFileDialogFilter filter )
   {
      this( parent, allowedWorkbenchResourceTypes, absolutePath, resourceFileName, allowRelativePath );
      // Set after the chained constructor, overriding the default of true.
      mMultiplePages = multiplePages;
      mFilter = filter;
   }


   /**
    * Creates a dialog cell editor for a given WorkspaceResourceType[]
    *
    *
    * @param parent              The parent Composite widget owning this cell editor
    * @param allowedWorkbenchResourceTypes   Array of WorkspceresourceType which will be allowed for selection
    * @param absolutePath        sets absolute path instead of relative path
    * @param resourceFileName    shall we write the file name only as the value and attribute or file reference
    * @param allowRelativePath   whether relative path is allowed
    * @param filter              filter for file dialog
    */
   public FileDialogCellEditor(Composite parent, WorkbenchResourceType[] allowedWorkbenchResourceTypes, boolean absolutePath,
         boolean resourceFileName, boolean allowRelativePath, IFileDialogFilter filter)
   {
      // Multiple pages are always shown with this constructor.
      this(parent, allowedWorkbenchResourceTypes, absolutePath, resourceFileName, allowRelativePath,
            true, filter);
   }

   /**
    * Get a IResultDialog to choose file resource.
    *
    * @param parent parent control
    * @return THe result dialog for this cell editor
    * @throws Exception if something goes wrong
    * 
    * @see de.dorrevia.mtext.workbench.common.property.TextDialogCellEditor#getCellEditorDialog(org.eclipse.swt.widgets.Control)
    */
   protected IResultDialog getCellEditorDialog( Control parent ) throws Exception
   {
      // The value must be a String or null.
      String fileName = (String) getValue( );
      // With the MTEXT format, the stored document name is turned into a path for the dialog. URLs
      // and a null value are passed unchanged.
      if( mUseMTextFormattPath && fileName != null && !EclipseUtils.isUrl( fileName ) )
      {
         fileName = PathUtil.fromDocumentName( fileName, null ).toString( );
      }

      // create file dialog filter
      IFileDialogFilter filter = getFileDialogFilter();

      // The flags are read when the dialog result is taken, not when the dialog is created.
      IResultDialog dialog = new WorkspaceFileDialog( Display.getDefault( ).getActiveShell( ), filter, fileName , false, false, true, mMultiplePages )
      {
         public Object getDialogResult( )
         {
            // A URL is returned as entered. For files, the full resource name is taken when the
            // MTEXT format is set. If the resource file name is also wanted, getResourceFileName
            // replaces it, so mResourceFileName wins when both are set. With neither flag, the
            // dialog text is returned.
            String result = getFileText( );
            if( !EclipseUtils.isUrl( result ) )
            {
               if( mUseMTextFormattPath )
               {
                  result = getResourceName( ).getFullName( );
               }
               if( mResourceFileName )
               {
                  result = getResourceFileName( mAllowRelativePath );
               }
            }
            return result;
         }
      };
      return dialog;
   }

   /**
    * Returns the filter for the dialog.
    *
    * @return the filter
    */
   protected IFileDialogFilter getFileDialogFilter()
   {
      // When no filter was given, one is built once from the current project and the allowed
      // resource types, then cached. A filter passed to a constructor is used as is.
      if (mFilter == null)
         mFilter = new ResourceTypeFileDialogFilter(EclipseUtils.getCurrentProject(), mAllowedWorkbenchResourceTypes);
      return mFilter;
   }
}
