/*
 * Combo box with a "..." button at its right edge: pressing the button opens a
 * DataNodeSelectionDialog seeded with the current text, and an OK result replaces that text. The
 * model manager supplies the dialog's data container and converts the text on the way into and out
 * of the dialog. Layout and size calculations reserve room for the dots button next to the
 * inherited arrow button. Focus moving to the dots button is not treated as leaving the combo, and
 * on dispose the button's listener is detached.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeSelectionDialog;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.swt.IconTextCombo;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

class IconTextComboDialog extends IconTextCombo
{
    private Button mDotsButton;
    private SelectionListener mSelectionListener;
    /**
     * Until setModelManager is called, this default supplies a null container and keeps the base
     * class's unchanged-text conversions.
     */
    private IconTextComboDialogCellEditor.IconTextComboDialogModelManager mModelManager = new IconTextComboDialogCellEditor.IconTextComboDialogModelManager()
    {

        @Override
        public DataNodeDialogObjectContainer getDataNodeObjectsContainer()
        {
            return null;
        }
    };

    public IconTextComboDialog(Composite parent, int style, boolean usedAsTreeEditor)
    {
        super(parent, style, usedAsTreeEditor);
        mDotsButton = new Button(this, 1024);
        mDotsButton.setText("...");

        // Create listener for dots button
        mSelectionListener = new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                // Create the dialog object
                if(mModelManager != null)
                {
                    DataNodeSelectionDialog dlg;
                    dlg = new DataNodeSelectionDialog(getShell(), mModelManager.getDataNodeObjectsContainer(),
                            null, false);
                    
                    // Retrieve data node value
                    String input = mModelManager.handleDialogInputValue(getText());
                    dlg.initValue(input);

                    // Show the data node dialog; the deactivate listener is detached meanwhile
                    Shell shell = getShell();
                    // The modal dialog takes activation away from this shell, so the inherited
                    // deactivate handler is detached while the dialog is open. It is reattached
                    // after the dialog closes, whichever way it was closed.
                    shell.removeListener(SWT.Deactivate, mListener);
                    if(dlg.open() == Window.OK)
                    {                        
                        // Update combo text with data node value
                        String selectedDataNode = (String)dlg.getDialogResult();
                        selectedDataNode = mModelManager.handleDialogOutputValue(selectedDataNode);
                        setText(selectedDataNode);
                    }

                    shell.addListener(SWT.Deactivate, mListener);

                    // Notify focus out
                    notifyListeners(SWT.FocusOut, new Event());
                }
                else
                {
                	CommonPlugin.logError(getClass(), "Model manager has to be set!");
                }
            }
        };

        mDotsButton.addSelectionListener(mSelectionListener);
    }


    /**
     * Lays out icon, edit field, arrow and dots from left to right. With width 200, arrow 16 wide,
     * dots 24 wide and an icon: icon 0–16, edit field 16 with width 144, arrow at 160, dots at
     * 176.
     */
    protected void internalLayout(boolean changed)
    {
        // Any open popup is closed before the parts are moved.
        if (isDropped())
            dropDown(false);
        Rectangle rect = getClientArea();
        int width = rect.width;
        int height = rect.height;
        Point arrowSize = mArrowButton.computeSize(SWT.DEFAULT, height, changed);
        Point dotsSize = mDotsButton.computeSize(SWT.DEFAULT, height, changed);
        // The icon cell takes the arrow's width when an icon is shown and is zero-wide otherwise.
        int iconWidth = mCurrentIcon == null ? 0 : arrowSize.x;

        mIconField.setBounds(0, 0, iconWidth, arrowSize.y);
        mEditField.setBounds(iconWidth, 0, width - arrowSize.x - dotsSize.x - iconWidth, height);
        mDotsButton.setBounds(width - dotsSize.x, 0, dotsSize.x, dotsSize.y);
        mArrowButton.setBounds(width - arrowSize.x - dotsSize.x, 0, arrowSize.x, arrowSize.y);
    }

    /**
     * The width fits the widest of the current text and all items, plus one space on each side,
     * the arrow, the dots and two borders, unless the popup table is wider. With text 100, space
     * 4, arrow 16, dots 24 and border 1, that is 150, returned as 152.
     */
    public Point computeSize(int wHint, int hHint, boolean changed)
    {
        checkWidget();
        int width = 0;
        int height = 0;
        String[] items = getItems();
        int itemCount = items.length;
        int spacer = 0;
        int textWidth = 0;

        // The GC is disposed in finally so it is released even if measuring throws.
        GC gc = new GC(mEditField);
        try
        {
            spacer = gc.stringExtent(" ").x;
            textWidth = gc.stringExtent(mEditField.getText()).x;
            for (int i = 0; i < itemCount; i++)
            {
                textWidth = Math.max(gc.stringExtent(items[i]).x, textWidth);
            }
        }
        finally
        {
            gc.dispose();
        }
        Point textSize = mEditField.computeSize(SWT.DEFAULT, SWT.DEFAULT, changed);
        Point arrowSize = mArrowButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, changed);
        Point dotsSize = mDotsButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, changed);
        
        Point listSize = mPopupTable.computeSize(SWT.DEFAULT, SWT.DEFAULT, changed);
        final int borderWidth = getBorderWidth();
        height = Math.max(textSize.y, Math.max(arrowSize.y, dotsSize.y));
        width = Math.max(textWidth + 2 * spacer + arrowSize.x + dotsSize.x + 2 * borderWidth, listSize.x);
        // Explicit hints replace the computed sizes, but the borders are still added around them.
        if (wHint != SWT.DEFAULT)
            width = wHint;
        if (hHint != SWT.DEFAULT)
            height = hHint;
        return new Point(width + 2 * borderWidth, height + 2 * borderWidth);
    }
  
    
    public void redraw() {
    	super.redraw();
    	// The dots button is a child added here, so it is repainted together with the combo.
    	mDotsButton.redraw();
	}

	protected void handleFocus(int type)
    {
        if (isDisposed())
            return;
        switch (type)
        {
            case SWT.FocusOut:
                Control focusControl = getDisplay().getFocusControl();
                // Focus passing to the dots button ends handling here, so clicking "..." does not
                // trigger the inherited focus-out behaviour.
                if (focusControl == mDotsButton)
                    return;
        }
        
        super.handleFocus(type);
    }
    
    /**
     * On dispose, the dots listener is removed unless the button is already disposed, and the
     * reference is cleared. Every event is still passed to the inherited handler.
     */
    protected void comboEvent(Event event)
    {
        switch(event.type)
        {
            case SWT.Dispose:
                if(mDotsButton != null && !mDotsButton.isDisposed())
                {
                    mDotsButton.removeSelectionListener(mSelectionListener);
                }
                mDotsButton = null;
                break;                
        }
        
        super.comboEvent(event);
    }
    
    /**
     * Replaces the default manager; passing null makes the dots button only log an error.
     */
    public void setModelManager(IconTextComboDialogCellEditor.IconTextComboDialogModelManager manager)
    {
        this.mModelManager = manager;
    }
}
