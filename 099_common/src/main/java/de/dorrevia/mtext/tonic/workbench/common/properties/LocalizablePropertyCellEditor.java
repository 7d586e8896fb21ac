/*
 * Edits a Localizable in a property cell: the text field holds its plain value, while its
 * translations are kept aside in mValue and reattached on every read. The dialog opened from the
 * field starts from that rebuilt value and honours the same maximum length.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Translation;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.LocalizableTranslationPropertyDialog;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;
import de.dorrevia.mtext.workbench.common.property.TextDialogCellEditor;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class LocalizablePropertyCellEditor extends TextDialogCellEditor
{
    protected final IProject mCurrentProject;

    private Localizable mValue;

    public LocalizablePropertyCellEditor(Composite parent, IProject currentProject)
    {
        this(parent, currentProject, -1);
    }

    public LocalizablePropertyCellEditor(Composite parent, IProject currentProject, int maxLength)
    {
        super(parent);
        mCurrentProject = currentProject;
        setMaxLength(maxLength);
    }
    
    public LocalizablePropertyCellEditor(Composite parent, int style, IProject currentProject)
    {
        this(parent, style, currentProject, -1);
    }
    
    public LocalizablePropertyCellEditor(Composite parent, int style, IProject currentProject, int maxLength)
    {
        super(parent, style, true);
        mCurrentProject = currentProject;
        setMaxLength(maxLength);
    }

    @Override
    protected IResultDialog getCellEditorDialog(Control parent) throws Exception
    {
        return new LocalizableTranslationPropertyDialog(parent.getShell(), mCurrentProject, 
                (Localizable) doGetValue(), false, getMaxLength());
    }

    @Override
    protected void doSetValue(Object value)
    {
        // Any other value, including null, clears the text but leaves mValue, and with it the
        // translations, unchanged.
        if (value instanceof Localizable)
        {
            mValue = (Localizable) value;
            super.doSetValue(((Localizable) value).getValue());
        }
        else
            super.doSetValue("");
    }

    @Override
    protected Object doGetValue()
    {
        // A new Localizable is built on each call from the current text, so edits typed into the
        // field are included even before the dialog is used.
        String result = (String) super.doGetValue();

        // Without a stored value the result carries an empty translation array rather than null.
        if (mValue != null)
            return new Localizable(result, mValue.getTranslations());
        else
            return new Localizable(result, new Translation[0]);

    }
}
