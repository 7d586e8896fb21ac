/*
 * Base JFace action that lazily wraps itself in an ActionHandler, so it can be registered with the
 * workbench handler service under its action definition id.
 */
package de.dorrevia.mtext.workbench.common.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.resource.ImageDescriptor;

public class AbstractAction extends Action {
	private ActionHandler mHandler;

	public AbstractAction(String text) {
		super(text);
	}

	public AbstractAction(String text, ImageDescriptor imageDescriptor) {
		super(text, imageDescriptor);
	}

	public AbstractAction() {
		super();
	}
	
	  /**
	   * @return this action's action handler for use with the platform's handler
	   *         service.
	   */
	  public ActionHandler getActionHandler() {
	    // Created on first request and reused afterwards, so every caller gets the same handler
	    // instance.
	    if (mHandler == null) {
	      mHandler = new ActionHandler(this);
	    }
	    
	    return mHandler;
	  }
}
