/*
 * Opens a workspace file dialog for choosing a parent page layout and returns the choice in the
 * path format that the editor's flags ask for. The dialog starts from the current value, checks
 * each new selection with the editor's validator and shows any error on its page. Filter reporting
 * on the shared filter is switched on only while the dialog is being created. A listener added in
 * create copies each new valid state into the editor.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialogPage;
import de.dorrevia.mtext.workbench.common.property.FileDialogCellEditor;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class ParentLayoutFileDialogCellEditor extends FileDialogCellEditor
{
    public ParentLayoutFileDialogCellEditor(Composite parent, WorkbenchResourceType[] allowedWorkbenchResourceTypes, boolean mTextFormattPath, boolean resourceFileName,
        boolean allowRelativePath, AbstractParentLayoutReportingFileFilter filter)
    {
        super(parent, allowedWorkbenchResourceTypes, mTextFormattPath, resourceFileName, allowRelativePath, filter);
    }

    protected IResultDialog getCellEditorDialog(final Control dialogParent) throws Exception
    {
        // With the mText path flag set, the value is a document name and is turned into a plain
        // path so the dialog can preselect it.
        String fileName = (String) getValue();
        if (mUseMTextFormattPath && fileName != null)
        {
            fileName = PathUtil.fromDocumentName(fileName, null).toString();
        }

        final IFileDialogFilter fileDialogFilter = getFileDialogFilter();
        // The cast holds only if the filter returned here is an
        // AbstractParentLayoutReportingFileFilter, as the constructor's parameter type requires.
        final AbstractParentLayoutReportingFileFilter filter = (AbstractParentLayoutReportingFileFilter) fileDialogFilter;

        return new WorkspaceFileDialog(Display.getDefault().getActiveShell(), filter, fileName, false, false)
        {

            private boolean mAllowRelativePath = ParentLayoutFileDialogCellEditor.this.mAllowRelativePath;

            @Override
            public Object getDialogResult()
            {
                // Later flags win: a resource file name replaces a document name, which replaces
                // the raw field text.
                String result = getFileText();

                if (mUseMTextFormattPath)
                {
                    result = getResourceName().getFullName();
                }

                if (mResourceFileName)
                {
                    result = getResourceFileName(mAllowRelativePath);
                }

                return result;
            }

            @Override
            protected WorkspaceFileDialogPage createPage(IFileDialogFilter dialogFilter, String defaultFileName, boolean showEmpty, boolean allowMultipleSelection)
            {
                final WorkspaceFileDialogPage page = super.createPage(dialogFilter, defaultFileName, showEmpty, allowMultipleSelection);

                page.addSelectionChangedListener(new WorkspaceFileDialogPage.SelectionChangedListener()
                {
                    @Override
                    public void selectionChanged(List<IFile> selectedList)
                    {
                        // Only the first selected file is checked; the editor must have a
                        // validator set before the dialog opens, since it is used without a null
                        // check.
                        if (!selectedList.isEmpty())
                        {
                            final ICellEditorValidator validator = getValidator();
                            String path = PathUtil.toMTextPath(selectedList.get(0).getFullPath(), true);
                            String valid = validator.isValid(path);
                            if (valid != null)
                            {
                                // The duplicate flag is only meaningful after an accept call, such
                                // as the one isValid makes through a ParentLayoutValidator, so
                                // this check must follow isValid; when the flag is set, the
                                // duplicate-region message replaces the generic rejection.
                                if (validator instanceof ParentLayoutValidator && ((AbstractParentLayoutReportingFileFilter) dialogFilter).isCreatesDuplicities())
                                {
                                    valid = Messages.getString("ParentLayoutFileFilter.CreatesDuplicateRegion");
                                }
                                page.updateErrorStatus(valid);
                            }
                        }
                    }
                });

                return page;
            }

            @Override
            public void create()
            {
                // Reporting covers creation of the dialog so that errors raised by filtering
                // during it are collected, and finally ends reporting even when create throws.
                filter.startFilterReporting();
                try
                {
                    super.create();
                }
                finally
                {
                    filter.endFilterReporting();
                }
            }
        };
    }

    @Override
    public void create(Composite compositeParent)
    {
        super.create(compositeParent);
        // Added after super.create; the listener sets the editor's valid flag to each new state
        // and ignores cancel and apply.
        addListener(createChangeValidationListener());
    }

    private ICellEditorListener createChangeValidationListener()
    {
        return new ICellEditorListener()
        {

            @Override
            public void editorValueChanged(boolean oldValidState, boolean newValidState)
            {
                setValueValid(newValidState);
            }

            @Override
            public void cancelEditor()
            {
            }

            @Override
            public void applyEditorValue()
            {
            }
        };
    }

}
