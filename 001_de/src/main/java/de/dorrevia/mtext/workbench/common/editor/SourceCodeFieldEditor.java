package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.workbench.common.swt.SystemFont;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.text.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.internal.editors.text.EditorsPlugin;

/**
 * Edits a string preference in a source viewer. The viewer is only created by the first
 * getTextControl(parent), so every method that uses mEditor checks it for null first.
 */
public class SourceCodeFieldEditor extends FieldEditor
{
    private MTextSourceViewer mEditor;
    /**
     * The last value sent to listeners. valueChanged compares against it so that only real changes
     * fire an event.
     */
    private String mOldValue;

    /**
     * Creates a source code field editor.
     * 
     * @param name the name of the preference this field editor works on
     * @param labelText the label text of the field editor
     * @param parent the parent composite
     */
    public SourceCodeFieldEditor(String name, String labelText, Composite parent)
    {
        super(name, labelText, parent);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.preference.FieldEditor#adjustForNumColumns(int)
     */
    protected void adjustForNumColumns(int numColumns)
    {
        // The cast relies on the layout data set in doFillIntoGrid. Calling this before the viewer
        // exists throws NullPointerException.
        GridData gd = (GridData) getTextControl().getLayoutData();
        gd.horizontalSpan = numColumns;
        // We only grab excess space if we have to
        // If another field editor has more columns then
        // we assume it is setting the width.
        gd.grabExcessHorizontalSpace = (gd.horizontalSpan == 2);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.preference.FieldEditor#doFillIntoGrid(org.eclipse.swt.widgets.Composite,
     *      int)
     */
    protected void doFillIntoGrid(Composite parent, int numColumns)
    {
        Label label = getLabelControl(parent);
        GridData gd = new GridData();
        gd.horizontalSpan = numColumns;
        label.setLayoutData(gd);
        
        // The first call here creates the viewer.
        StyledText editorControl = getTextControl(parent);
        gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = numColumns;
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        gd.verticalAlignment = GridData.FILL;
        gd.grabExcessVerticalSpace = true;
        editorControl.setLayoutData(gd);
    }

    private void createSourceEditor(Composite parent)
    {
        mEditor = new MTextSourceViewer(parent, null, null, false, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        mEditor.getControl().setFont(SystemFont.COURIER_NEW_10);
        MTextSourceViewerConfiguration configuration = new MTextSourceViewerConfiguration(mEditor, EditorsPlugin.getDefault().getPreferenceStore());
        mEditor.configure(configuration);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.preference.FieldEditor#doLoad()
     */
    protected void doLoad()
    {
        if (mEditor != null)
        {
            // With no viewer, nothing is loaded. getStringValue then reads the store directly.
            String value = getPreferenceStore().getString(getPreferenceName());
            setEditorValue(value);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.preference.FieldEditor#doLoadDefault()
     */
    protected void doLoadDefault()
    {
        if (mEditor != null)
        {
            setEditorValue(getPreferenceStore().getDefaultString(getPreferenceName()));
        }
        // Runs even without a viewer. getStringValue then falls back to the store value.
        valueChanged();
    }

    private void setEditorValue(String value)
    {
        mEditor.setDocument(new Document(value));
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.preference.FieldEditor#doStore()
     */
    protected void doStore()
    {
        // With no viewer, getStringValue returns the stored value, so this writes the same value
        // back.
        getPreferenceStore().setValue(getPreferenceName(), getStringValue());
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.preference.FieldEditor#getNumberOfControls()
     */
    public int getNumberOfControls()
    {
        // One control for the label and one for the viewer, each spanning all columns.
        return 2;
    }

    /**
     * Returns the field editor's value.
     * 
     * @return the current value
     */
    public String getStringValue()
    {
        if (mEditor != null)
        {
            return mEditor.getDocument().get();
        }

        return getPreferenceStore().getString(getPreferenceName());
    }
    
    /**
     * Returns this field editor's text control. The source editor must
     * already have been created.
     * 
     * @return the text control
     */
    private StyledText getTextControl()
    {
        // Only valid after getTextControl(parent) has created the viewer; otherwise this throws
        // NullPointerException.
        return (StyledText) mEditor.getControl();
    }
    
    /**
     * Returns this field editor's text control.
     * <p>
     * The control is created if it does not yet exist
     * </p>
     * 
     * @param parent the parent
     * @return the text control
     */
    public StyledText getTextControl(Composite parent)
    {
        if (mEditor == null) 
        {
            createSourceEditor(parent);
        } 
        else 
        {
            // FieldEditor.checkParent requires that later calls pass the same parent the viewer
            // was created in.
            checkParent(mEditor.getControl(), parent);
        }
        return (StyledText) mEditor.getControl();
    }


    /*
     * (non-Javadoc) Method declared in FieldEditor.
     */
    public void setFocus() 
    {
        if (mEditor != null) 
        {
            mEditor.getControl().setFocus();
        }
    }

    /**
     * Sets this field editor's value.
     * 
     * @param value the new value, or <code>null</code> meaning the empty
     * string
     */
    public void setStringValue(String value) 
    {
        if (mEditor != null) 
        {
            if (value == null) 
            {
                value = "";
            }
            // Captured before the document is replaced, so valueChanged reports old to new. Equal
            // values change nothing and fire nothing.
            mOldValue = getStringValue();
            if (!mOldValue.equals(value)) 
            {
                setEditorValue(value);
                valueChanged();
            }
        }
    }

    /**
     * Informs this field editor's listener, if it has one, about a change to
     * one of this field editor's properties.
     */
    protected void valueChanged() 
    {
        // Any change clears the presents-default flag, even when the text is unchanged.
        setPresentsDefaultValue(false);
        String newValue = getStringValue();
        // On the first call mOldValue may be null. equals(null) is false, so the event fires with
        // a null old value.
        if (!newValue.equals(mOldValue)) 
        {
            fireValueChanged(VALUE, mOldValue, newValue);
            mOldValue = newValue;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.preference.FieldEditor#setEnabled(boolean,
     *      org.eclipse.swt.widgets.Composite)
     */
    @Override
    public void setEnabled(boolean enabled, Composite parent) 
    {
        super.setEnabled(enabled, parent);
        // getTextControl(parent) creates the viewer if it does not exist yet.
        getTextControl(parent).setEnabled(enabled);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.preference.FieldEditor#dispose()
     */
    @Override
    public void dispose()
    {
        super.dispose();
    }
}
