/*
 * Shows a ColorPickerWidget in a JFace dialog and turns the user's choice into a ColorPickerColor.
 * createDialogArea builds the widget from the constructor arguments, then initializeButtons puts
 * its own OK and Cancel buttons inside it, because createButtonBar suppresses the standard bar. On
 * OK, the radio buttons and spinners exposed by the widget's options are read into mResult, and
 * the dialog closes with return code OK. getColor hands that result back after open returns.
 */
package de.dorrevia.mtext.swtcomponents.colorpicker;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ColorPickerDialog extends Dialog {

	private ColorPickerColor mDefaultColor;
	private ColorPickerColor[] mPaletteColors;
	private ColorPickerColor mResult = null;
	private ColorPickerWidget mColorPicker;
	private boolean mShowDefaultColorOption = false;
	private boolean mShowNoColorOption = false;
	private boolean mAllowTransparency = false;
	/**
	 * The title is applied to the shell only in createDialogArea, so setText must be called before
	 * the dialog opens to have any effect.
	 */
	private String mTitleLabel = Messages.getString("SwtColorPicker.COLOR_DIALOG_TITLE");
	
	
	/**
	 * Convenience form that keeps transparency switched off.
	 */
	public ColorPickerDialog(Shell parentShell, ColorPickerColor defaultColor, ColorPickerColor[] paletteColors, boolean showDefaultColorOption, boolean showNoColorOption) {
		this(parentShell, defaultColor, paletteColors, showDefaultColorOption, showNoColorOption, false);
	}
	
	public ColorPickerDialog(Shell parentShell, ColorPickerColor defaultColor, ColorPickerColor[] paletteColors, boolean showDefaultColorOption, boolean showNoColorOption, boolean allowTransparency) {
		super(parentShell);
		mDefaultColor = defaultColor;
		mPaletteColors = paletteColors;
		mShowDefaultColorOption = showDefaultColorOption;
		mShowNoColorOption = showNoColorOption;
		mAllowTransparency = allowTransparency;
		
	}

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite container = (Composite) super.createDialogArea(parent);
    GridLayoutFactory.fillDefaults().applyTo(container);
    
    mColorPicker = new ColorPickerWidget(container, SWT.NONE, mDefaultColor, mPaletteColors, mShowDefaultColorOption, mShowNoColorOption, mAllowTransparency);
    
    // The button group is a child of the widget, so the widget has to exist first.
    initializeButtons(mColorPicker);
    
    getShell().setText(mTitleLabel);
    
    return container;
  }
  
  public void setText(String text) {
  	mTitleLabel = text;
  }
	
  private void initializeButtons(final ColorPickerWidget colorPickerWidget) {
    
  	// The OK and Cancel buttons are added to the color picker widget itself instead of the standard button bar
    Composite buttonGroup = new Composite(colorPickerWidget, SWT.NONE);
    GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(true).applyTo(buttonGroup);
    
    Button okButton = new Button(buttonGroup, SWT.NO_FOCUS);
    okButton.setData(IDialogConstants.OK_ID);
    okButton.setText(IDialogConstants.OK_LABEL);
    okButton.addSelectionListener(new SelectionAdapter() {
    	public void widgetSelected(SelectionEvent e) {
    		// Options are checked in a fixed order: RGB, CMYK, default, then no color. The default
    		// and no-color radios are only consulted when their option flag was set, since
    		// otherwise those controls may not have been created.
    		if (colorPickerWidget.getOptions().mRgbRadio.getSelection()) {
        	setResult(new ColorPickerColor(colorPickerWidget.getOptions().mRedSpinner.getSelection(),
            colorPickerWidget.getOptions().mGreenSpinner.getSelection(),
            colorPickerWidget.getOptions().mBlueSpinner.getSelection(),
            colorPickerWidget.getOptions().getTransparency()));
        } else if (colorPickerWidget.getOptions().mCmykRadio.getSelection()) {
        	// CMYK spinner values are divided by 100 to reach the 0.0f to 1.0f range that the
        	// constructor clamps to. For example, a spinner value of 45 becomes 0.45f.
        	setResult(new ColorPickerColor(colorPickerWidget.getOptions().mCyanSpinner.getSelection() / 100f,
            colorPickerWidget.getOptions().mMagentaSpinner.getSelection() / 100f,
            colorPickerWidget.getOptions().mYellowSpinner.getSelection() / 100f,
            colorPickerWidget.getOptions().mBlackSpinner.getSelection() / 100f,
            colorPickerWidget.getOptions().getTransparency()));
        } else if (mShowDefaultColorOption && colorPickerWidget.getOptions().mDefaultRadio.getSelection()) {
        	// The black RGB values are a placeholder; only the DEFAULT return type carries the
        	// user's choice.
        	ColorPickerColor defaultModel = new ColorPickerColor(0, 0, 0);
        	defaultModel.setReturnType(ColorPickerColor.ReturnType.DEFAULT);
          setResult(defaultModel);
        } else if (mShowNoColorOption && colorPickerWidget.getOptions().mNoColorRadio.getSelection()) {
          ColorPickerColor defaultModel = new ColorPickerColor(0, 0, 0);
        	defaultModel.setReturnType(ColorPickerColor.ReturnType.NONE);
        	setResult(defaultModel);
        }
        // The return code is OK even when no branch matched, and in that case mResult keeps its
        // previous value.
        setReturnCode(OK);
        close();
    	}
    });
    
    Button cancelButton = new Button(buttonGroup, SWT.NO_FOCUS);
    cancelButton.setData(IDialogConstants.CANCEL_ID);
    cancelButton.setText(IDialogConstants.CANCEL_LABEL);
    cancelButton.addSelectionListener(new SelectionAdapter() {
    	public void widgetSelected(SelectionEvent e) {
        setReturnCode(CANCEL);
        close();
    	}
    });
    
    GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BOTTOM).minSize(80, SWT.DEFAULT).grab(true, false).applyTo(okButton);
    GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BOTTOM).minSize(80, SWT.DEFAULT).grab(true, false).applyTo(cancelButton);
    
    GridDataFactory.fillDefaults().align(SWT.RIGHT, SWT.BOTTOM).applyTo(buttonGroup);
    
  } 
  
  /**
   * Returning null leaves out the standard OK and Cancel bar; the dialog's only buttons come from
   * initializeButtons.
   */
  @Override
  protected Control createButtonBar(Composite parent) {
  	// Do not create the standard buttons
  	return null;
  }
  	
  /**
   * Returns null after Cancel, unless a result was set earlier through OK or setResult.
   */
  public ColorPickerColor getColor() {
		return mResult;
	}

	public void setResult(ColorPickerColor mResult) {
		this.mResult = mResult;
	}

}
