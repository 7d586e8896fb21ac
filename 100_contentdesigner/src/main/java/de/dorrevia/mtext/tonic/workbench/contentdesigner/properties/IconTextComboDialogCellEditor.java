/*
 * Cell editor whose control is an IconTextComboDialog, with the given model manager handed to it
 * so the dots dialog gets its data and text conversions. The constructor casts comboBox right
 * after the superclass constructor, so it relies on createControl having run by then. Keys,
 * selection, traversal and focus loss on the combo are routed into the editor's apply and
 * deactivate handling.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.workbench.common.property.IconTextComboCellEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

class IconTextComboDialogCellEditor extends IconTextComboCellEditor
{
    IconTextComboDialogModelManager mModelManager;

    /**
     * The model manager goes to the combo's dots button, not to the field here.
     */
    public IconTextComboDialogCellEditor(Composite parent, String[] items, Image[] images, int style,IconTextComboDialogModelManager modelManager)
    {
        super(parent, items, images, style);
        ((IconTextComboDialog)comboBox).setModelManager(modelManager);
    }

    protected Control createControl(Composite parent)
    {
        // The final true creates the combo in tree-editor mode.
        comboBox = new IconTextComboDialog(parent, getStyle(), true);
        comboBox.setFont(parent.getFont());
        populateComboBoxItems();

        comboBox.addKeyListener(new KeyAdapter()
        {

            public void keyPressed(KeyEvent e)
            {
                // Key handling runs on press rather than on release.
                keyReleaseOccured(e);
            }
        });

        comboBox.addSelectionListener(new SelectionAdapter()
        {
            public void widgetDefaultSelected(SelectionEvent event)
            {
                // Default selection, such as Enter, applies the value and closes the editor.
                applyEditorValueAndDeactivate();
            }

            public void widgetSelected(SelectionEvent event)
            {
                // A read-only combo stores the selected index as an Integer; otherwise it stores
                // the typed text.
                mSelection = mReadOnly ? (Object) Integer.valueOf(comboBox.getSelectionIndex()) : (Object) comboBox.getText();
            }
        });

        comboBox.addTraverseListener(new TraverseListener()
        {
            public void keyTraversed(TraverseEvent e)
            {
                // Escape and Return are not treated as traversal, so they reach the combo as key
                // events.
                if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN)
                    e.doit = false;
            }
        });

        comboBox.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                // Also runs on the synthetic focus-out the combo sends after its dialog closes.
                IconTextComboDialogCellEditor.this.focusLost();
            }
        });
        return comboBox;
    }
    
    /**
     * Subclasses must supply the data node container. Both conversion hooks return their input
     * unchanged unless overridden, so "abc" goes to the dialog as "abc" and comes back unchanged.
     */
    abstract static class IconTextComboDialogModelManager
    {

        public abstract DataNodeDialogObjectContainer getDataNodeObjectsContainer();
        
        /**
         * Method is invoked when model is handed over to dialog for input
         * 
         * @param input
         * @return model object which should be handed over to dialog
         */
        public String handleDialogInputValue(String input)
        {
            return input;
        }
        
        /**
         * Method is invoked when model is received from dialog.
         * 
         * @param input
         * @return model object
         */
        public String handleDialogOutputValue(String input)
        {
            return input;
        }
    }
}
