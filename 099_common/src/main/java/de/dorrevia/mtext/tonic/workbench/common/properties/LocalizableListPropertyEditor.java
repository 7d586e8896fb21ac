/*
 * Edits a list of Localizable entries through a dialog, with a read-only text field that only
 * shows the list's string form. The list itself lives in mValues: doSetValue stores it, the dialog
 * starts from it and replaces it on confirm, and doGetValue returns it instead of the text.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.LocalizableListPropertyDialog;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;
import de.dorrevia.mtext.workbench.common.property.TextDialogCellEditor;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class LocalizableListPropertyEditor extends TextDialogCellEditor
{
    private final IProject mCurrentProject;

    private DefaultItemList<Localizable> mValues;

    public LocalizableListPropertyEditor(Composite parent, IProject currentProject)
    {
        super(parent);
        mCurrentProject = currentProject;
    }

    @Override
    protected Control createControl(Composite parent)
    {
        Control result = super.createControl(parent);
        // Typing is blocked because the text is a rendering of the list and is never parsed back.
        getTextControl().setEditable(false);

        return result;
    }

    @Override
    protected IResultDialog getCellEditorDialog(Control parent) throws Exception
    {
        return new LocalizableListPropertyDialog(parent.getShell(), mCurrentProject, mValues);
    }

    @Override
    protected Object openDialogBox(Control parent)
    {
        // A null result keeps the earlier list, so cancelling the dialog changes nothing.
        Object o = super.openDialogBox(parent);
        if (o != null)
        {
            mValues = (DefaultItemList) o;
        }
        return o;
    }

    @Override
    protected Object doGetValue()
    {
        return mValues;
    }

    @Override
    protected void doSetValue(Object value)
    {
        // For any other value, null included, the field shows empty text and mValues keeps
        // whatever list it held before.
        if (value instanceof DefaultItemList)
        {
            mValues = (DefaultItemList<Localizable>) value;
            super.doSetValue(mValues.toString());
        }
        else
            super.doSetValue("");
    }

}
