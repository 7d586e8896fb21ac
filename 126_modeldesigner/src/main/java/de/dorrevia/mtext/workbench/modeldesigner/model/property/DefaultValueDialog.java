/*
 * Modal dialog that edits a model field's default value: an expression typed with autocompletion,
 * optional partial-use settings (start and length) and, for date edit fields only, a check box
 * that fixes the expression to the current date. Callers pass the value to setDefaultValue before
 * opening. createDialogArea builds the widgets, fills them from that value and connects the
 * proposal provider to the model object and locale. okPressed rebuilds the value from the widgets
 * for getFieldValue, adding the stored translation label back as a prefix.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.common.syntax.FieldValue;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;
import de.dorrevia.mtext.workbench.modeldesigner.HelpIds;
import de.dorrevia.mtext.workbench.modeldesigner.Localizator;
import de.dorrevia.mtext.workbench.modeldesigner.ModelDesignerPlugin;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.DateEditFieldObject;

import java.util.Locale;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for creating/modifying MetaText expressions for the default values
 * of model fields.  
 */
public class DefaultValueDialog extends TrayDialog {
     
  /**
   * Holds the value handed in before opening and is replaced with a newly built FieldValue on OK;
   * if it is null, the widgets start empty.
   */
  private FieldValue mValue;  
  /**
   * Stays empty when no value was given, so saving then adds no prefix to the expression or start
   * text.
   */
  private String mTranslationLabel = "";
  private Localizator mLocalizator = ModelDesignerPlugin.getDefault().getLocalizator();
 
  private Group group = null; 
  private Group group1 = null;
  private Text mDefaultValueText = null;
  private Label label = null;
  private Label label1 = null;
  private Label label2 = null;
  private Button checkBoxUsePartOnly = null;
  private Text textFrom = null;
  private Text textLength = null;
  
  private AbstractModelObject mModelObject;
  
  /**
   * Owns the expression text widget; its proposal provider comes from
   * DefaultValueContentProposalProviderFactory and is cast to DefaultValueContentProposalProvider
   * when it is connected.
   */
  private AutoCompleteTextHelper mHelper;
  /**
   * Created only for DateEditFieldObject models and null otherwise, so every use of it checks for
   * null first.
   */
  private Button mCurrentDateButton;
  /**
   * Passed to the proposal provider to translate list item labels and may be null.
   */
  private Locale mCurrentLocale;

  /**
   * Creates a new default value dialog.
   * @param parent the parent shell
   * @param modelObject Currently handled model object.
   * @param currentLocale Current locale.
   */
  public DefaultValueDialog(Shell parent, AbstractModelObject modelObject, Locale currentLocale) {
    super(parent);
    setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    mModelObject = modelObject;
    mCurrentLocale = currentLocale;
  }
  
  
  /*
   * @see org.eclipse.jface.window.Window#getInitialSize()
   */
  protected Point getInitialSize() {
    // Asks DialogUtils for the initial size, passing 350 by 260 as the default.
    return DialogUtils.computeDefaultSize(getShell(), new Point(350, 260));
  }
  
  
  /*
   * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
   */
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(mLocalizator.getString("DEFAULT_VALUES_HEADLINE"));
  }

  
  
  /*
   * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(Composite)
   */
  protected Control createDialogArea(Composite parent) {
    Composite composite = (Composite) super.createDialogArea(parent);
    composite.setLayout(new GridLayout());

    HelpIds.setHelpContextId(composite, "ID_DefaultValueDialog");
    
    // Widgets must exist before updateDialogFromValue writes into them and connects the helper's
    // proposal provider.
    initialize(composite);
    updateDialogFromValue(mValue);
    
    return composite;
  }

  
  private void initialize(Composite parent) {
    createGroup(parent);
    createGroup1(parent);
  }
  
  
  private void createGroup(Composite parent) {    
    // Uses two columns so the current-date check box sits to the left of the expression field.
    boolean hasCurrentDate = mModelObject instanceof DateEditFieldObject;       
    GridLayout gridLayout = new GridLayout(hasCurrentDate ? 2:1, false);
    gridLayout.marginWidth = 10;    
    GridData gridData = new GridData();
    gridData.horizontalAlignment = GridData.FILL;
    gridData.grabExcessHorizontalSpace = true;
    gridData.heightHint = 40;
    gridData.verticalAlignment = GridData.FILL;    
    group = new Group(parent, SWT.NONE);
    group.setText(Messages.getString("DefaultValueDialog.TEXT_CAPTION"));
    group.setLayout(gridLayout);
    group.setLayoutData(gridData);
    
    if (hasCurrentDate) {
      mCurrentDateButton = new Button(group, SWT.CHECK);
      mCurrentDateButton.setText(Messages.getString("DefaultValueDialog.CURRENT_DATE_CAPTION"));
      mCurrentDateButton.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          boolean selected = mCurrentDateButton.getSelection();
          // While checked, autocompletion is disabled and the text is fixed to the date keyword;
          // unchecking clears the text and returns focus to it for typing.
          mHelper.setEnabled(!selected);
          if (selected) {
            mDefaultValueText.setText("*MT-SDATE");
          } else {            
            mDefaultValueText.setText("");
            mDefaultValueText.setFocus();
          }
        }
      });
    }
    
    mHelper = new AutoCompleteTextHelper(group, null, true, true, SWT.SINGLE | SWT.BORDER, true, 
        new DefaultValueContentProposalProviderFactory());
    mDefaultValueText = mHelper.getTextWidget();
  }

  
  private void createGroup1(Composite parent) {
    GridData gridData7 = new GridData();
    gridData7.grabExcessHorizontalSpace = true;
    gridData7.verticalAlignment = GridData.CENTER;
    gridData7.horizontalAlignment = GridData.FILL;
    GridData gridData6 = new GridData();
    gridData6.grabExcessHorizontalSpace = true;
    gridData6.verticalAlignment = GridData.CENTER;
    gridData6.horizontalAlignment = GridData.FILL;
    GridData gridData5 = new GridData();
    gridData5.horizontalAlignment = GridData.FILL;
    gridData5.verticalAlignment = GridData.CENTER;
    GridData gridData4 = new GridData();
    gridData4.widthHint = 100;
    gridData4.verticalAlignment = GridData.CENTER;
    gridData4.grabExcessHorizontalSpace = true;
    gridData4.horizontalAlignment = GridData.FILL;
    GridData gridData3 = new GridData();
    gridData3.widthHint = 160;
    GridLayout gridLayout1 = new GridLayout();
    gridLayout1.numColumns = 2;
    gridLayout1.horizontalSpacing = 10;
    gridLayout1.verticalSpacing = 10;
    gridLayout1.marginHeight = 10;
    GridData gridData1 = new GridData();
    gridData1.horizontalAlignment = GridData.FILL;
    gridData1.grabExcessVerticalSpace = true;
    gridData1.verticalAlignment = GridData.FILL;
    group1 = new Group(parent, SWT.NONE);
    group1.setText(Messages.getString("DefaultValueDialog.OPTIONS_CAPTION"));
    group1.setLayout(gridLayout1);
    group1.setLayoutData(gridData1);
    label = new Label(group1, SWT.NONE);
    label.setText(Messages.getString("DefaultValueDialog.PARTIAL_CAPTION"));
    label.setLayoutData(gridData3);
    
    checkBoxUsePartOnly = new Button(group1, SWT.CHECK);
    label1 = new Label(group1, SWT.NONE);
    label1.setText(Messages.getString("DefaultValueDialog.START_CAPTION"));
    
    textFrom = new Text(group1, SWT.BORDER);
    textFrom.setLayoutData(gridData6);
    textFrom.setLayoutData(gridData4);
    
    label2 = new Label(group1, SWT.NONE);
    label2.setText(Messages.getString("DefaultValueDialog.LENGTH_CAPTION"));
    
    textLength = new Text(group1, SWT.BORDER);
    textLength.setLayoutData(gridData7);
    textLength.setLayoutData(gridData5);
    
    checkBoxUsePartOnly.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        boolean selection = checkBoxUsePartOnly.getSelection();
        textFrom.setEnabled(selection);
        textLength.setEnabled(selection);                
      }

      public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
      }           
    });
    // Start and length fields begin disabled and are enabled only through the partial-use check
    // box or updateDialogFromValue.
    textFrom.setEnabled(false);
    textLength.setEnabled(false);   
  }


  /**
   * Updates the dialog from a given value.
   */ 
  private void updateDialogFromValue(FieldValue value) {
    if (value != null) {
      if (isSet(value.getExpressionValue())) {
        mDefaultValueText.setText(value.getExpressionValue());
      }
      
      // Partial use counts as on if either part is set. For example, start "3" with an empty
      // length checks the box, puts "3" in the start field and leaves the length field empty.
      boolean selected = isSet(value.getFromValue()) || isSet(value.getLength());
      checkBoxUsePartOnly.setSelection(selected);
      textFrom.setEnabled(selected);
      textLength.setEnabled(selected);
      if (selected) {
        if (isSet(value.getFromValue())) {
          textFrom.setText(value.getFromValue());
        }
        if (isSet(value.getLength())) {
          textLength.setText(value.getLength());
        }
      } else {
        textFrom.setText("");
        textLength.setText("");
      }
      
      // The label is kept apart from the widgets and is added back only when the dialog is saved.
      mTranslationLabel = value.getTranslationLabel();
    }
    
    ((DefaultValueContentProposalProvider) mHelper.getProposalProvider()).connect(mModelObject, mCurrentLocale);
    
    // Runs after the text has been filled, so a stored value equal to the date keyword in any
    // letter case checks the box and turns off autocompletion.
    if (mCurrentDateButton != null && 
        mDefaultValueText.getText().equalsIgnoreCase("*MT-SDATE")) {
      mCurrentDateButton.setSelection(true);
      mHelper.setEnabled(false);
    }
  }



  /**
   * Checks if a given value is defined.
   * @param value A value definition
   * @return boolean
   */
  @SuppressWarnings({"SimplifiableIfStatement"})
  boolean isSet(String value) {
    // Only null and the empty string count as unset; a string of spaces counts as set.
    if (value != null && value.length() > 0) {
      return true;
    } else {
      return false;
    }
  }
  

  /**
   * This method is called when 'OK' button pressed.
   */
  protected void okPressed() {       
    // mValue has to be rebuilt before super.okPressed closes the dialog, so that getFieldValue
    // returns the edited value afterwards.
    updateValueFromDialog();
    super.okPressed();
  }

  
  /*
   * Update the value from the dialog.
   */
  private void updateValueFromDialog() {
    String from = null;
    String length = null;
    String expression = null;
        
    // The translation label goes in front of the start text when partial use is on, and in front
    // of the expression otherwise. With label "L", start "2" and expression "X": checked gives
    // start "L2", expression "X"; unchecked gives expression "LX" with start and length null.
    if (checkBoxUsePartOnly.getSelection()) {
      from = mTranslationLabel + textFrom.getText();
      length = textLength.getText();
      expression = mDefaultValueText.getText();
    } else {
      expression = mTranslationLabel + mDefaultValueText.getText();
    }
    mValue = new FieldValue(expression, from, length);    
  }
  
  
  // -----------------------------------------------------------------------
  // Getter/setter methods for value
  // -----------------------------------------------------------------------
  
  /**
   * Sets the default value for this dialog. 
   * @param value  the current value
   */
  public void setDefaultValue(FieldValue value) {
    // Must be called before the dialog opens, because createDialogArea reads mValue to fill the
    // widgets.
    mValue = value;   
  }
  
  
  /**
   * Gets value.
   * @return Syntax field value.
   */
  public FieldValue getFieldValue() {
    // After Cancel this is still the value given to setDefaultValue; after OK it is the value
    // rebuilt from the widgets.
    return mValue;
  }     
}
