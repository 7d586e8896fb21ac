/*
 * A dialog cell editor that also clears its value when the Delete key is pressed. The key listener
 * is attached in create, after the control exists. The cleared value is then committed through the
 * normal apply path. createControl makes the editor's composite take on the parent's background.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class DeletableDialogCellEditor extends DialogCellEditor
{

    public DeletableDialogCellEditor(Composite parent)
    {
        super(parent);
    }

    public DeletableDialogCellEditor()
    {
        super();
    }

    public DeletableDialogCellEditor(Composite parent, int style)
    {
        super(parent, style);
    }

    @Override
    public void create(Composite parent)
    {
        super.create(parent);

        // Runs after super.create() so that the control exists when the listener is attached.
        addDeleteSupport();
    }

    /**
     * Subclasses return false to turn off clearing by the Delete key.
     */
    public boolean isDeleteEnabled()
    {
        return true;
    }

    private boolean addDeleteSupport()
    {
        try
        {
            Composite comp = (Composite) getControl();
            // The listener is attached to the second child of the editor's composite. If that
            // child is missing or the control is not a Composite, the catch block below handles
            // it.
            comp.getChildren()[1].addKeyListener(new KeyListener()
            {
                public void keyPressed(KeyEvent e)
                {
                    if (e.keyCode == SWT.DEL && DeletableDialogCellEditor.this.isDeleteEnabled())
                    {
                        // Setting null and then firing apply commits the empty value exactly as if
                        // the user had accepted it.
                        DeletableDialogCellEditor.this.doSetValue(null);
                        DeletableDialogCellEditor.this.fireApplyEditorValue();
                    }
                }

                public void keyReleased(KeyEvent e)
                {
                }
            });

            return true;
        }
        catch (Exception e)
        {
            // On failure the editor still works; only the Delete shortcut is missing.
            CommonPlugin.logError(this.getClass(), Messages.getString("DeletableDialogCellEditor.Deleting_not_supported"));
        }

        return false;
    }

    @Override
    protected Control createControl(Composite cell)
    {
        Composite result = (Composite) super.createControl(cell);
        // A null background together with INHERIT_FORCE makes the composite and all its children
        // draw with the parent's background.
        result.setBackground(null);
        result.setBackgroundMode(SWT.INHERIT_FORCE);
        return result;
    }

}
