/*
 * Adapts a module action to a JFace action: when JFace runs it, run calls perform on the wrapped
 * module action, which subclasses can reach through getAction.
 */
package de.dorrevia.mtext.tonic.swt.action;

import org.eclipse.jface.action.Action;

public class SWTAction extends Action
  {
    private final de.dorrevia.mtext.tonic.module.Action mAction;

    public SWTAction(de.dorrevia.mtext.tonic.module.Action action)
      {
        mAction = action;
      }

    @Override
    public void run()
      {
        mAction.perform();
      }

    protected de.dorrevia.mtext.tonic.module.Action getAction()
      {
        return mAction;
      }
  }
