/*
 * Edits a list of template file paths as rows of a one-column table and stores them as one
 * semicolon-separated string. setControlValue splits the incoming string into Template rows and
 * hands that same list to the viewer as input. Rows are added by performAdd or edited in place,
 * either by typing or through a workspace dialog that picks an xml file. Each edit writes into the
 * shared list and pushes the list, joined again, through changeValue. getSelectedFiles maps the
 * selected rows back to accessible workspace files.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.DocumentNameUriUtil;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.SimpleFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.property.EditableDialogCellEditor;
import de.dorrevia.mtext.workbench.common.provider.PathConverter;
import de.dorrevia.tools.xml.config.ui.resource.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableItem;

/**
 * Node-Editor for table of templates
 * this special editor provides just one value,
 * which is a semicolon separated string to encapsulate all templates.
 */
public class PdfVtGroupTemplateTableNodeEditor extends MultiValueTableNodeEditor
{
    /**
     * Separator used both for joining rows in getValuesString and for splitting in
     * resolveFromNodeString.
     */
    private static final String VALUES_DELIMITER = ";";

    /**
     * Row list shared with the table viewer as its input; it stays null until setControlValue has
     * run, so performAdd and getValuesString depend on that call coming first.
     */
    private List<Template> mTemplates;

    public PdfVtGroupTemplateTableNodeEditor()
    {
        super(true);
    }

    @Override
    protected void createTableColumns()
    {
        TableViewerColumn col1 = createTableViewerColumn(Messages.getString("PdfVtGroupTemplateTableNodeEditor.TEMPLATE_PATH_LABEL"), 400);
        // Editing works on the Template object itself, so a change shows up in mTemplates without
        // copying.
        col1.setEditingSupport(new TemplateValueEditingSupport(getViewer()));
        col1.setLabelProvider(new ColumnLabelProvider()
        {
            @Override
            public String getText(Object element)
            {
                return ((Template)element).getValue();
            }
        });
    }

    @Override
    protected IFile[] getSelectedFiles()
    {
        // The cell text in column 0 is the stored path string, so it can be converted straight
        // back into a workspace resource.
        TableItem[] selection = getViewer().getTable().getSelection();
        ArrayList<IFile> result = new ArrayList<IFile>();
        if (selection != null)
        {
            for (TableItem e : selection)
            {
                String fn = e.getText(0);
                // Rows whose text cannot be parsed as a document name give null and are skipped.
                DocumentName documentName = DocumentNameUriUtil.fromUri(fn.toString(), null);
                if (documentName != null)
                {
                    // Only accessible IFile resources are kept; folders, missing files and
                    // unresolved paths are dropped.
                    IResource resource = PathConverter.convertToResource(null, documentName.toReference());
                    if (resource instanceof IFile)
                    {
                        IFile file = (IFile)resource;
                        if (file.isAccessible())
                        {
                            result.add(file);
                        }
                    }
                }
            }
        }
        return result.toArray(new IFile[result.size()]);
    }

    @Override
    protected MultiValueTableNodeEditor.EditObjectContainer performAdd(IStructuredSelection selection)
    {
        // New rows start empty, and an empty row adds nothing to the joined value until a path is
        // entered.
        Template template = new Template(new String(""));
        if (selection.isEmpty())
        {
            mTemplates.add(template);
        }
        else
        {
            // The new row goes right after the last selected element; for example, with rows [a,
            // b, c] and b selected, the result is [a, b, new, c].
            List list = selection.toList();
            int size = selection.size();
            Object object = list.get(size - 1);
            if (object instanceof Template)
            {
                Template t = (Template)object;
                // Template does not override equals, so indexOf finds the selected row by
                // identity.
                int index = mTemplates.indexOf(t);
                mTemplates.add(index + 1, template);
            }
        }
        // Returns the new row together with column index 0.
        return new EditObjectContainer(template, 0);
    }

    private IFile getWorkbenchFile(String initialSelection)
    {
        // The dialog only offers files with the xml extension, and the cell's current text is
        // passed as its initial selection.
        IFileDialogFilter fileDialogFilter = new SimpleFileDialogFilter(null, new String[] {"xml"});
        WorkspaceFileDialog dialog =
            new WorkspaceFileDialog(getViewer().getControl().getShell(), fileDialogFilter, initialSelection, false, false);
        if (dialog.open() == Window.OK)
        {
            Object[] selection = dialog.getResult();
            // Returns null when the dialog is cancelled or when the first result is not a file.
            if (selection.length > 0 && selection[0] instanceof IResource)
            {
                Object result = dialog.getFirstResult();
                if (result instanceof IFile)
                {
                    return (IFile)result;
                }
            }
        }
        return null;
    }

    @Override
    protected String getValue()
    {
        return getValuesString();
    }

    private String getValuesString()
    {
        StringBuilder sb = new StringBuilder();
        for (Template temp : mTemplates)
        {
            String template = temp.getValue();
            // A delimiter is only added before a non-empty value that follows earlier text, so
            // empty rows leave no gaps; for example, rows ["a", "", "b"] give "a;b".
            if (sb.length() > 0 && !template.isEmpty())
            {
                sb.append(VALUES_DELIMITER);
            }
            sb.append(template);
        }
        return sb.toString();
    }

    @Override
    protected void setControlValue(String newValue, boolean disableFireListener)
    {
        if (disableFireListener)
        {
            disableFireChangeValue();
        }
        try
        {
            // A null value is treated as empty, which the tokenizer turns into an empty row list.
            if (newValue == null)
            {
                newValue = "";
            }
            mTemplates = resolveFromNodeString(newValue);
            // The viewer now displays the same list object that later edits modify.
            setInput(mTemplates);
        }
        finally
        {
            // Runs even if parsing or setInput throws, so firing is re-enabled whether or not it
            // was disabled above.
            enableFireChangeValue();
        }
    }

    private ArrayList<Template> resolveFromNodeString(String value)
    {
        // StringTokenizer skips empty tokens, so "a;;b" yields two rows and empty rows do not
        // survive a save and reload.
        StringTokenizer st = new StringTokenizer(value, VALUES_DELIMITER);
        ArrayList<Template> list = new ArrayList<Template>();
        while (st.hasMoreTokens())
        {
            list.add(new Template(st.nextToken()));
        }
        return list;
    }

    class TemplateValueEditingSupport extends EditingSupport
    {
        private TableViewer mViewer;

        public TemplateValueEditingSupport(TableViewer viewer)
        {
            super(viewer);
            mViewer = viewer;
        }

        @Override
        protected CellEditor getCellEditor(final Object element)
        {
            return new EditableDialogCellEditor(mViewer.getTable())
            {
                @Override
                protected Object openDialogBox(Control cellEditorWindow)
                {
                    // The dialog starts at the row's current path.
                    IFile workbenchFile = getWorkbenchFile(((Template)element).getValue());
                    if (workbenchFile == null)
                    {
                        return null;
                    }
                    // The chosen file is stored as PathConverter's text form, the same form
                    // getSelectedFiles converts back.
                    String result = PathConverter.convertToText(workbenchFile, false);
                    ((Template)element).setValue(result);
                    TemplateValueEditingSupport.this.mViewer.update(element, null);
                    // The row is updated directly, so the new value is pushed here instead of
                    // through setValue.
                    changeValue(getValuesString());
                    // Returns null because the row and the editor value have already been updated
                    // above.
                    return null;
                }
            };
        }

        @Override
        protected boolean canEdit(Object element)
        {
            return true;
        }

        @Override
        protected Object getValue(Object element)
        {
            return ((Template)element).getValue();
        }

        @Override
        protected void setValue(Object element, Object value)
        {
            ((Template)element).setValue(String.valueOf(value));
            mViewer.update(element, null);
            changeValue(getValuesString());
        }
    }

    /**
     * Mutable holder for one path; rows are told apart by object identity.
     */
    class Template
    {
        private String mValue;

        Template(String value)
        {
            mValue = value;
        }

        public String getValue()
        {
            return mValue;
        }

        public void setValue(String value)
        {
            mValue = value;
        }
    }
}
