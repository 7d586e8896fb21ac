/*
 * Abstract string editor that puts a push button after the text field, where subclasses supply the
 * new value by implementing changePressed. Clicking the button or pressing Ctrl+Enter in the text
 * field runs changePressed and applies a non-null result through changeValue and refreshValue.
 * pressButton only returns the result without applying it. The button label comes from the
 * "button-label" parameter, then the JFace "openBrowse" string, and "openChange" is used if no
 * text was set before the button is created. The button is created lazily during layout, and a
 * dispose listener clears the field so it can be rebuilt.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.tools.xml.config.ui.nodeeditor.IButton;

import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class StringButtonNodeEditor extends StringNodeEditor implements IButton
{
    /** button label parameter name */
    public static final String PARAM_NAME_BUTTON_LABEL = "button-label";

    /**
     * Null until createChangeControl runs and again after the widget is disposed, so every use
     * checks for null first.
     */
    private Button mChangeButton;
    private String mChangeButtonText;
    private Image mChangeButtonIcon;

    protected StringButtonNodeEditor()
    {
        /* nop */
    }

    @Override
    protected void getControls(List<Control> controls)
    {
        super.getControls(controls);
        controls.add(mChangeButton);
    }

    @Override
    protected int doFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns)
    {
        // The base text editor gets one column less so the button fills the last column; for
        // example, with numColumns 3, the base editor lays out in 2.
        super.doFillIntoGrid(parent, toolkit, numColumns - 1);

        GridData gd = (GridData)getTextControl().getLayoutData();
        // The text field is centred vertically so it lines up with the button and the centred
        // label from createLabel.
        gd.verticalAlignment = SWT.CENTER;

        createChangeControl(parent, toolkit);

        GridData gdButton = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        int widthHint = convertHorizontalDLUsToPixels(mChangeButton, IDialogConstants.BUTTON_WIDTH);
        // The button is at least the standard dialog button width converted from DLUs, and wider
        // if its own text or icon needs more room.
        gdButton.widthHint = Math.max(widthHint, mChangeButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
        mChangeButton.setLayoutData(gdButton);

        return 0;
    }

    @Override
    public int getNumberOfControls()
    {
        // Adds one control for the button to the base count, which matches the column taken away
        // in doFillIntoGrid.
        return super.getNumberOfControls() + 1;
    }

    protected void createChangeControl(Composite parent, FormToolkit toolkit)
    {
        if (mChangeButton == null)
        {
            if (mChangeButtonText == null)
            { // no text set, so use default
                // Falls back only when no text was set earlier, for example by
                // loadEditorParameters.
                mChangeButtonText = JFaceResources.getString("openChange"); //$NON-NLS-1$
            }
            if (toolkit != null)
            {
                mChangeButton = toolkit.createButton(parent, mChangeButtonText, SWT.PUSH | SWT.FLAT);
            }
            else
            {
                mChangeButton = new Button(parent, SWT.PUSH | SWT.FLAT);
                mChangeButton.setText(mChangeButtonText);
            }
            mChangeButton.setFont(parent.getFont());
            if (mChangeButtonIcon != null)
            {
                mChangeButton.setImage(mChangeButtonIcon);
            }

            mChangeButton.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent evt)
                {
                    doSelectedChangeButton();
                }
            });
            // Clearing the field lets the next createChangeControl call make a new button.
            mChangeButton.addDisposeListener(new DisposeListener()
            {
                @Override
                public void widgetDisposed(DisposeEvent event)
                {
                    mChangeButton = null;
                }
            });

            // Ctrl+Enter in the text field acts like pressing the change button
            getTextControl().addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyPressed(KeyEvent e)
                {
                    // SWT.CR and SWT.KEYPAD_CR cover the main and the keypad Enter keys.
                    if (e.keyCode == SWT.KEYPAD_CR || e.keyCode == SWT.CR)
                    {
                        // The state mask must be exactly CTRL, so Ctrl+Shift+Enter does not
                        // trigger the button.
                        if (e.stateMask == SWT.CTRL)
                        {
                            doSelectedChangeButton();
                        }
                    }
                }
            });
        }
        else
        {
            checkParent(mChangeButton, parent);
        }
    }

    private void doSelectedChangeButton()
    {
        String newValue = changePressed();
        // Null means nothing was chosen, so the current value is kept.
        if (newValue != null)
        {
            changeValue(newValue);
            // Refreshes the controls from the value that was just applied.
            refreshValue();
        }
    }

    /**
     * Method is called when the change button was pressed
     * 
     * @return the new value or null if no new value was set
     */
    protected abstract String changePressed();

    /**
     * Sets the label to use for the change button.
     * 
     * @param text
     *            the label to use for the change button
     * @pre text != null
     */
    protected void setChangeButtonText(String text)
    {
        // After the button exists, its layout data must already be a GridData, which
        // doFillIntoGrid sets.
        Assert.isNotNull(text);
        mChangeButtonText = text;

        if (mChangeButton != null)
        {
            mChangeButton.setText(text);

            // Re-calculate the size of the button and its width hint. Otherwise, space
            // for the new text might not be reserved.
            Point minimumButtonSize = mChangeButton.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            GridData lGridData = (GridData)mChangeButton.getLayoutData();
            // SWT.DEFAULT is -1, so this takes the button's natural width; unlike doFillIntoGrid,
            // it does not apply the standard button width as a minimum.
            lGridData.widthHint = Math.max(SWT.DEFAULT, minimumButtonSize.x);
        }
    }

    protected void setChangeButtonIcon(Image image)
    {
        // Like setChangeButtonText, this resizes the button's width hint to fit the new image.
        Assert.isNotNull(image);
        mChangeButtonIcon = image;
        if (mChangeButton != null)
        {
            mChangeButton.setImage(mChangeButtonIcon);
            Point minimumButtonSize = mChangeButton.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            GridData lGridData = (GridData)mChangeButton.getLayoutData();
            lGridData.widthHint = Math.max(SWT.DEFAULT, minimumButtonSize.x);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled, Composite parent, FormToolkit toolkit)
    {
        super.setEnabled(enabled, parent, toolkit);
        if (mChangeButton != null)
        {
            mChangeButton.setEnabled(enabled);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String pressButton()
    {
        // Returns the subclass's value without applying it; the caller decides what to do with it.
        return changePressed();
    }

    /**
     * @return Returns the changeButton.
     */
    protected Button getChangeButton()
    {
        return mChangeButton;
    }

    @Override
    public void dispose()
    {
        // The button is disposed before the base controls, and the field is cleared here as well
        // as in the dispose listener.
        if (mChangeButton != null && !mChangeButton.isDisposed())
        {
            mChangeButton.dispose();
            mChangeButton = null;
        }
        super.dispose();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        if (mChangeButton != null)
        {
            mChangeButton.setEnabled(enabled);
        }
    }

    @Override
    protected Label createLabel(Composite parent, FormToolkit formToolkit, String labelText)
    {
        Label result = super.createLabel(parent, formToolkit, labelText);

        // Vertically centred so the label lines up with the centred text field.
        result.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

        return result;
    }

    @Override
    protected void loadEditorParameters()
    {
        super.loadEditorParameters();
        String buttonText = getEditorParamValue(PARAM_NAME_BUTTON_LABEL, null);
        // A missing, empty or whitespace-only parameter is replaced with the JFace "openBrowse"
        // string.
        if (StringUtilities.isEmptyWithIgnoreWhiteSpace(buttonText))
        {
            buttonText = JFaceResources.getString("openBrowse");
        }
        if (buttonText != null)
        {
            setChangeButtonText(buttonText);
        }
    }
}
