package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.common.property.AutoCompleteTextPropertyValue;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Localizator;

import java.text.MessageFormat;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * An implementation of a cell editor which invokes the TextDialog.
 */
public class TextDialogCellEditor extends CellEditor 
{

    /**
     * The control.
     */
    private Composite mEditor;

    /**
     * Default label for cell editor.
     */
    private Label mDefaultLabel;

    /**
     * The value of the cell.
     */
    private Object mValue = null;

    /**
     * Default constructor of the cell editor which does not instantiate
     * anything.
     */
    public TextDialogCellEditor()
    {
    }

    /**
     * Constructor of the cell editor creating the controls of it.
     * @param parent Parent composite.
     */
    public TextDialogCellEditor(Composite parent) 
    {
        this(parent, SWT.NONE);
    }

    /**
     * Constructor of the cell editor creating the controls of it with
     * the given style.
     * @param parent Parent composite.
     * @param style The style of the editor.
     */
    public TextDialogCellEditor(Composite parent, int style)
    {
        // The CellEditor constructor calls createControl(), and through it createContents(), so
        // mDefaultLabel already exists on the next line. mValue's "= null" initializer runs only
        // after this call returns.
        super(parent, style);
        
        Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
        // The leading space keeps the label text from touching the cell border.
        mDefaultLabel.setText(" " + localizator.getString("TEXT_PROPERTY_LABEL"));
    }

    protected Control createContents(Composite cell)
    {
        mDefaultLabel = new Label(cell, SWT.LEFT);
        mDefaultLabel.setFont(cell.getFont());
        mDefaultLabel.setBackground(cell.getBackground());
        return mDefaultLabel;
    }


    /**
     * Opens the custom dialog to change the content of this table cell.
     * @return The new value (or null if none).
     */
    protected Object openDialogBox(Control cellEditorWindow)
    {
        // The cell value must be an AutoCompleteTextPropertyValue, otherwise this cast fails.
        AutoCompleteTextPropertyValue oldValue = (AutoCompleteTextPropertyValue)getValue();
        TextDialog dialog = new TextDialog(cellEditorWindow.getShell());

        dialog.load(oldValue);
        if (dialog.open() == Window.OK)
        {
            oldValue = dialog.getValue();
        }
        else
        {
            // null tells editValue() that the dialog was cancelled.
            oldValue = null;
        }
        dialog.close();

        return oldValue;
    }


    @Override
    protected Control createControl(Composite parent)
    {
        Font font = parent.getFont();
        Color bg = parent.getBackground();

        mEditor = new Composite(parent, getStyle());
        mEditor.setFont(font);
        mEditor.setBackground(bg);
        mEditor.setLayout(new FillLayout());

        createContents(mEditor);

        updateContents(mValue);

        setValueValid (true);

        return mEditor;
    }

    protected void updateContents(Object value) 
    {
        if (mDefaultLabel == null) 
        {
            return;
        }

        // A null value shows as an empty label. Long text is shortened by cropPropertyText.
        String text = "";
        if (value != null) 
        {
            text = value.toString();
        }
        mDefaultLabel.setText(AutoCompleteTextPropertyValue.cropPropertyText(text));
    }

    /**
     * Giving the cell focus opens the dialog right away. There is no inline editing.
     */
    protected void doSetFocus() 
    {
        editValue();
    }
    
    private void editValue()
    {
        Object newValue = openDialogBox(getControl());
        if (newValue != null)
        {
            // An invalid value is not stored. Only the error message is set, but apply is still
            // fired.
            boolean newValidState = isCorrect(newValue);
            if (newValidState)
            {
                markDirty();
                doSetValue(newValue);
            }
            else
            {
                // Try to insert the current value into the error message.
                setErrorMessage (MessageFormat.format(getErrorMessage(),
                                                      newValue.toString()));
            }
            fireApplyEditorValue();
        }
        else
        {
            // Cancelling leaves mValue and the label unchanged.
            fireCancelEditor();
        }
    }

    protected Object doGetValue() 
    {
        return mValue;
    }

    protected void doSetValue(Object value)
    {
        mValue = value;
        updateContents(value);
    }
    
}
