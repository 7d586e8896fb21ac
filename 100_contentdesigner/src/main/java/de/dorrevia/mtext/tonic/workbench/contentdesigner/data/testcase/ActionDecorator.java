package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Event;

/**
 * An action that runs the decorated action. It shows the decorated action's text, tool tip,
 * image, ids and enabled state and follows their changes, so it can stand in for that action
 * (e.g. as a global action handler); subclasses add work around the run.
 */
public class ActionDecorator extends Action
{
    private final IAction mAction;

    public ActionDecorator(IAction action)
    {
        super(action.getText(), action.getStyle());
        mAction = action;
        copyProperties();
        setEnabled(action.isEnabled());
        action.addPropertyChangeListener(event -> {
            if (IAction.ENABLED.equals(event.getProperty()))
            {
                setEnabled(mAction.isEnabled());
            }
            else
            {
                copyProperties();
            }
        });
    }

    private void copyProperties()
    {
        setId(mAction.getId());
        setActionDefinitionId(mAction.getActionDefinitionId());
        setText(mAction.getText());
        setToolTipText(mAction.getToolTipText());
        setImageDescriptor(mAction.getImageDescriptor());
        setDisabledImageDescriptor(mAction.getDisabledImageDescriptor());
    }

    @Override
    public void run()
    {
        mAction.run();
    }

    @Override
    public void runWithEvent(Event event)
    {
        mAction.runWithEvent(event);
    }
}
