/*
 * Command handler that forwards execution to a JFace action and mirrors that action's enablement.
 * setAction registers the handler as a property listener on the action. Any property change on the
 * action then fires a handler-changed event, so the enablement from isEnabled is queried again.
 * execute runs the action only while an XMLMultiPageEditor is the active editor. The run goes
 * through CommonPlugin.syncExec and checks the action's enabled and handled state once more right
 * before running it.
 */
package de.dorrevia.tools.xml.config.ui.handlers;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class HandlerWithAction extends AbstractHandler implements IPropertyChangeListener
{
    /**
     * Package-visible. Assign it only through setAction, so that the listener registration stays
     * paired with the current action.
     */
    IAction mAction;

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        IEditorPart activeEditor = HandlerUtil.getActiveEditor(event);
        if (activeEditor instanceof XMLMultiPageEditor)
        {
            runAction();
        }
        // Returns null in every case, whether or not the action ran.
        return null;
    }

    /**
     * @return Returns the action.
     */
    public IAction getAction()
    {
        return mAction;
    }

    /**
     * Sets the action to delegate to. Can be
     * <code>null</code> to clear the action delegation. An <code>IPropertyChangeListener</code> will
     * be installed on the action to adapt to property changes that affect enablement.
     * @param action The action to set.
     */
    public void setAction(IAction action)
    {
        // The same-action guard avoids a duplicate listener registration and a redundant change
        // event.
        if (mAction != action)
        {
            if (mAction != null)
            {
                mAction.removePropertyChangeListener(this);
            }
            mAction = action;
            if (mAction != null)
            {
                mAction.addPropertyChangeListener(this);
            }
            // The flags mark the enabled state as changed and the handled state as unchanged.
            fireHandlerChanged(new HandlerEvent(this, true, false));
        }
    }

    @Override
    public boolean isEnabled()
    {
        // True only when the base handler is enabled, an action is set, and that action reports
        // itself enabled.
        if (super.isEnabled() && mAction != null && mAction.isEnabled())
        {
            return true;
        }
        return false;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Any property change, not only a change of enablement, fires the event.
        fireHandlerChanged(new HandlerEvent(this, true, false));
    }

    private void runAction()
    {
        if (mAction != null)
        {
            CommonPlugin.syncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    // The action's own enabled and handled state are tested again inside the
                    // runnable, just before run is called.
                    if (mAction.isEnabled() && mAction.isHandled())
                    {
                        mAction.run();
                    }
                }
            });
        }
    }
}
