/*
 * Modal dialog that edits the value checks of a variable: a mandatory check box, an optional
 * maximum length spinner, a radio group choosing one value type, a multi-line list of allowed
 * values and a date format field. setCheckings must supply a value before open, because
 * createDialogArea copies it into the widgets. okPressed builds a new VariableValueCheckings from
 * the widgets, which getCheckings returns. mButtons maps check types to buttons in both
 * directions, while the maximum length check has no button and is derived from the spinner value.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.model.ModelErrorType;
import de.dorrevia.mtext.workbench.common.syntax.VariableValueCheckings;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;
import de.dorrevia.mtext.workbench.modeldesigner.HelpIds;
import de.dorrevia.mtext.workbench.modeldesigner.Localizator;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.ModelDesignerPlugin;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Edit field checkings dialog
 *
 */
public class EditFieldCheckingsDialog extends Dialog 
{
    private Group mGroupBox = null;
    private Text mTextAreaValues = null;
    private Text mDateFormat = null;
    
    private Spinner mMaxLengthSpinner = null;
    /**
     * When false the spinner row is hidden, yet its value is still read on OK.
     */
    private final boolean mShowMaxLength;

    /* 
     * Map for obtaining checkings
     */
    private final HashMap<ModelErrorType, Button> mButtons = new HashMap<ModelErrorType, Button>();
    
    /**
     * Input value before open, replaced on OK and left as given on cancel.
     */
    private VariableValueCheckings mValue;
    
    /**
     * Supplies the localized window title.
     */
    private Localizator mLocalizator = ModelDesignerPlugin.getDefault().getLocalizator();
    
    /** 
     * Creates a modal 'checkings' dialog
     * @param  parent 
     * @param  showMaxLength  whether to show the maximum length spinner
     */    
    public EditFieldCheckingsDialog(Shell parent, boolean showMaxLength)
    {
        super(parent);
        
        setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        
        mShowMaxLength = showMaxLength;
    }    
    protected Point getInitialSize()
    {    	
    	// Passes a 440 by 305 default to DialogUtils.computeDefaultSize.
    	return DialogUtils.computeDefaultSize(getShell(), new Point(440, 305));
    }
    
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText(mLocalizator.getString("CHECKINGS_HEADLINE"));  
    }
    
    
    /* (non-Javadoc)
     * Method declared on Dialog.
     */
    protected Control createDialogArea(Composite parent) 
    {
        Composite composite = (Composite) super.createDialogArea(parent);
        
        // Single column, so the mandatory and maximum length row sits above the type group.
        composite.setLayout(new GridLayout());
        
        createGroup(composite);
        
        // Needs the widgets from createGroup and a non-null mValue.
        updateDialogFromValue(mValue);
        
        HelpIds.setHelpContextId(composite, "ID_CheckVariables");
        
        return composite;
    }
    

    /**
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    protected void okPressed() 
    {
        // Must run before the superclass closes the dialog, since closing disposes the widgets it
        // reads.
        updateValueFromDialog();
        
        super.okPressed();
    }
    
    
    private void updateDialogFromValue(VariableValueCheckings newValue) 
    {
        // Checks without a button, such as MAX_LENGTH_ERROR, are skipped by the null test.
        ModelErrorType[] chk = newValue.getCheckings();
        
        for(int i=0; i<chk.length; i++)
        {
            Button btn = mButtons.get(chk[i]);
            if (btn != null) btn.setSelection(true);
        }
        // The String radio (NO_ERROR) is selected only when the value holds no checks at all.
        if (chk.length == 0)
            mButtons.get(ModelErrorType.NO_ERROR).setSelection(true);

        String[] values = newValue.getAlowedValues();
        StringBuffer text = new StringBuffer();
        String lineDelimiter = mTextAreaValues.getLineDelimiter();
        // Every allowed value is followed by the widget's delimiter. For example, {"A","B"}
        // becomes "A", delimiter, "B", delimiter; on OK the empty tail after the last delimiter is
        // ignored.
        for (String string : values)
        {
            text.append(string).append(lineDelimiter);
        }
        mTextAreaValues.setText(text.toString());      
         
        // The Spinner moves a value outside its 0 to 100 range into that range.
        mMaxLengthSpinner.setSelection(newValue.getMaxLength());
        // A null date format is shown as empty text.
        mDateFormat.setText(newValue.getDateFormat() == null ? "" : newValue.getDateFormat());
    }
    
    /**
     * Buttons share mGroupBox, so the radios are mutually exclusive; registering the same type
     * twice would replace the earlier entry.
     */
    private Button createRadioButton(String caption, ModelErrorType type)
    {
    	Button result = new Button(mGroupBox, SWT.RADIO);
        result.setText(caption);    	 
         
        mButtons.put(type, result);
        return result;
    }
    
    private void createGroup(Composite composite)
    {
    	GridData gridData2 = new GridData();
    	gridData2.widthHint = 200;
    	
        GridData gridData1 = new GridData();
        // The allowed values text spans four rows of the group's right column.
        gridData1.verticalSpan = 4;
        gridData1.horizontalAlignment = GridData.FILL;
        gridData1.verticalAlignment = GridData.FILL;
        gridData1.grabExcessVerticalSpace = false;

        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.heightHint = 20;
        
        // Create the group box 
        Composite initComp = createInitComp(composite);

        // Created after initComp, so it sits below that row in the one-column layout.
        mGroupBox = new Group(composite, SWT.NONE);
        mGroupBox.setText(Messages.getString("EditFieldCheckingsDialog.VARIABLE_TYPE_GROUP"));
        mGroupBox.setLayout(new GridLayout(2, true));

        // Create check box
        Button checkBox = new Button(initComp, SWT.CHECK);
        checkBox.setText(Messages.getString("EditFieldCheckingsDialog.MANDATORY_FIELD"));
        checkBox.setLayoutData(gridData);
        
        // A check box, so it can be combined with any type; being in the map, it is read and
        // restored like the radios.
        mButtons.put(ModelErrorType.MANDATORY_ERROR, checkBox);

        createMaxLengthComp(initComp);

        // 1. Create radio buttons
        Button radioButtonString = createRadioButton(Messages.getString("EditFieldCheckingsDialog.STRING_TYPE"), ModelErrorType.NO_ERROR);
        radioButtonString.setLayoutData(gridData2);
      
        // Values
        createRadioButton(Messages.getString("EditFieldCheckingsDialog.VALUES_TYPE"), ModelErrorType.VALUE_ERROR);         
               
        // Integer
        createRadioButton(Messages.getString("EditFieldCheckingsDialog.INTEGER_TYPE"), ModelErrorType.NUMERIC_ERROR);        
                
        // Values
        mTextAreaValues = new Text(mGroupBox, SWT.MULTI | SWT.H_SCROLL 
                | SWT.V_SCROLL | SWT.BORDER);
        
        // In the two equal columns, row 1 holds String and Values, and row 2 holds Integer with
        // the text area spanning rows 2 to 5. Real, Date and European date fill column 1 of rows 3
        // to 5, then Printer name and Date time format share row 6, and Time and the date format
        // field share row 7.
        mTextAreaValues.setLayoutData(gridData1);

        // Real number
        createRadioButton(Messages.getString("EditFieldCheckingsDialog.REAL_NUMBER_TYPE"), ModelErrorType.ARITHMETIC_ERROR);
       
        // Date
        createRadioButton(Messages.getString("EditFieldCheckingsDialog.DATE_TYPE"), ModelErrorType.DATE_ERROR);      
        
        // European date
        createRadioButton(Messages.getString("EditFieldCheckingsDialog.E_DATE_TYPE"), ModelErrorType.EURODATE_ERROR);      
        
        // Printer name
        createRadioButton(Messages.getString("EditFieldCheckingsDialog.PRINTER_NAME_TYPE"), ModelErrorType.PRINTER_NAME_ERROR);      

        // Date time format
        createRadioButton(Messages.getString("EditFieldCheckingsDialog.DATETIMEFORMAT_TYPE"), ModelErrorType.DATE_FORMAT_ERROR);      

        // Time
        createRadioButton(Messages.getString("EditFieldCheckingsDialog.TIME_TYPE"), ModelErrorType.TIME_ERROR);      

        mDateFormat = new Text(mGroupBox, SWT.BORDER);
        mDateFormat.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }


    private Composite createInitComp(Composite parent)
    {
        Composite initComp = new Composite(parent, SWT.NONE);
        initComp.setLayout(new GridLayout(2, true));
        initComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        return initComp;
    }
    
    private void createMaxLengthComp(Composite parent)
    {
        Composite spinnerComp = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        spinnerComp.setLayout(gl);
        
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = GridData.CENTER;
        gd.horizontalAlignment = GridData.BEGINNING;
        spinnerComp.setLayoutData(gd);

        Label label = new Label(spinnerComp, SWT.NONE);
        label.setText(Messages.getString("EditFieldCheckingsDialog.Maximum_length"));           //$NON-NLS-1$

        mMaxLengthSpinner = createMaxLengthSpinner(spinnerComp);
        
        // Hidden rather than left out, so mMaxLengthSpinner always exists for reading and
        // restoring.
        if (!mShowMaxLength) spinnerComp.setVisible(false);
    }

    
    /**
     * @param parent
     */
    private Spinner createMaxLengthSpinner(Composite parent)
    {
        Spinner spinner = new Spinner(parent, SWT.BORDER);
        // A range of 0 to 100, where 0 means no maximum length check on OK.
        spinner.setMinimum(0);
        spinner.setMaximum(100);
        spinner.setSelection(0);
        spinner.setIncrement(1);
        spinner.setPageIncrement(10);
        
        return spinner;
    }
    
    public void setCheckings(VariableValueCheckings newValue) 
    {
        mValue = newValue;
    }

    /**
     * Trims the value and drops it when blank, so empty lines never become allowed values.
     */
    private void addCheckValue(String value, ArrayList<String> values)
    {
        value = value.trim();
        if (value.length() > 0) values.add(value);
    }
    
    private void updateValueFromDialog()
    {
        ArrayList<ModelErrorType> checks = new ArrayList<ModelErrorType>();
        // HashMap order is unspecified, so the order of checks in the result can vary.
        for(ModelErrorType type : mButtons.keySet())
        {
            // NO_ERROR stands for the plain String type, which is the absence of a check, so it is
            // never stored.
            if (ModelErrorType.NO_ERROR.equals(type)) continue;
            
            Button btn = mButtons.get(type);
            if (btn.getSelection()) checks.add(type);
        }
        
        String text = mTextAreaValues.getText();
        int prev = 0;
        String lineDelimiter = mTextAreaValues.getLineDelimiter();
        // Splits on the widget's own delimiter. With "\r\n", the text "A\r\n  \r\nB" yields "A",
        // then a blank piece that is dropped, then the tail "B", giving {"A","B"}.
        int pos = text.indexOf(lineDelimiter);
        ArrayList<String> values = new ArrayList<String>();
        while (pos >= 0)
        {
            String value = text.substring(prev, pos);
            addCheckValue(value, values);
            prev = pos + lineDelimiter.length();
            pos = text.indexOf(lineDelimiter, prev);
        }
        
        // Picks up a last line that has no trailing delimiter.
        if (prev < text.length())
        {
            String value = text.substring(prev);
            addCheckValue(value, values);
        }
        
        int maxLen = mMaxLengthSpinner.getSelection();
        // Zero adds no check. For example, a spinner value of 20 adds MAX_LENGTH_ERROR and stores
        // 20.
        if (maxLen > 0) checks.add(ModelErrorType.MAX_LENGTH_ERROR);
        
        String dateFormat = null;
        // The date format is kept only when the Date time format radio is selected; otherwise it
        // is stored as null.
        if (checks.contains(ModelErrorType.DATE_FORMAT_ERROR))
            dateFormat = mDateFormat.getText();
        
        // maxLen is stored even when it is 0.
        mValue = new VariableValueCheckings(checks.toArray(new ModelErrorType[checks.size()]), 
                values.toArray(new String[values.size()]), maxLen, dateFormat);
    }
    
    public VariableValueCheckings getCheckings() 
    {
        return mValue;
    }
}
