/*
 * Wraps a Swing action as a JFace action. Text, tooltip, enabled and checked state and the icon
 * are copied from the Swing action, and a property listener keeps the enabled and checked states
 * in step afterwards. Running the JFace action schedules the Swing action on the AWT event queue
 * and copies its selected value back straight away.
 */
package de.dorrevia.mtext.workbench.doceditor.editors;

import de.dorrevia.mtext.workbench.doceditor.DocEditor;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class SwingAction extends Action
{
    private javax.swing.Action mSwingAction;

    private PropertyChangeListener mSwingListener;

    private static final String SWING_SELECTED_PROPERTY = "selected";

    /**
     * Hands only the style to the JFace base with no text; text, tooltip, state and icon come from
     * setSwingAction.
     */
    public SwingAction(javax.swing.Action swingAction, int style)
    {
        super(null, style);
        setSwingAction(swingAction);
    }

    /**
     * actionPerformed runs later on the AWT thread with a null event. The checked state set here
     * therefore reflects the Swing selected value before that run, and success is reported without
     * waiting.
     */
    public void run()
    {
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                mSwingAction.actionPerformed(null);
            }
        });

        // sync the checked state with the Swing "selected" property
        setChecked(booleanValue(mSwingAction.getValue(SWING_SELECTED_PROPERTY)));
        notifyResult(true);
    }

    /**
     * Treats null and any non-Boolean value as false.
     */
    private boolean booleanValue(Object value)
    {
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : false;
    }

    /**
     * Follows only enabled and selected changes; later changes to the name, tooltip or icon are
     * not mirrored.
     */
    private class SwingActionPropertyChangeListener implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            if ("enabled".equals(evt.getPropertyName()))
                setEnabled(booleanValue(evt.getNewValue()));
            else if (SWING_SELECTED_PROPERTY.equals(evt.getPropertyName()))
                setChecked(booleanValue(evt.getNewValue()));
        }
    }

    /**
     * @return Returns the swingAction.
     */
    public javax.swing.Action getSwingAction()
    {
        return mSwingAction;
    }

    /**
     * @param swingAction
     *            The swingAction to set.
     */
    public void setSwingAction(javax.swing.Action swingAction)
    {
        // Detaches the listener from the previous action first so that the old action stops
        // updating this one.
        if (mSwingAction != null && mSwingListener != null)
            mSwingAction.removePropertyChangeListener(mSwingListener);
        mSwingAction = swingAction;

        // With null the field is cleared and the old listener removed; the earlier text, state and
        // image stay.
        if (swingAction != null)
        {
            mSwingListener = new SwingActionPropertyChangeListener();
            mSwingAction.addPropertyChangeListener(mSwingListener);

            setToolTipText((String) swingAction.getValue(javax.swing.Action.SHORT_DESCRIPTION));
            setText((String) swingAction.getValue(javax.swing.Action.NAME));
            setEnabled(swingAction.isEnabled());
            setChecked(booleanValue(swingAction.getValue(SWING_SELECTED_PROPERTY)));

            // The icon's description is used as an image URL. A malformed description is logged
            // and the previous image stays; with no icon the image is cleared.
            ImageIcon icon = (ImageIcon) swingAction.getValue(javax.swing.Action.SMALL_ICON);
            if (icon != null)
            {
                try
                {
                    URL url = new URL(icon.getDescription());
                    setImageDescriptor(ImageDescriptor.createFromURL(url));
                }
                catch (MalformedURLException e)
                {
                    DocEditor.logError(SwingAction.class, e.getMessage(), e);
                }
            }
            else
            {
                setImageDescriptor(null);
            }

        }
    }
}
