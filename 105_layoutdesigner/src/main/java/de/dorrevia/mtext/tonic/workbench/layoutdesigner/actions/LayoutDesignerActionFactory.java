/*
 * Defines the layout designer's retargetable workbench actions as a set of ActionFactory constants
 * whose create methods all go through one shared helper. Each create call builds a RetargetAction
 * for a workbench window, registers it as a part listener on that window, binds it to an action
 * definition id and loads its label from Messages under the key "Action." plus the factory id. The
 * retarget action has no behaviour of its own: it forwards to whatever handler the active part
 * supplies under the same id, as NewRegionAction and ToggleRegionOrderAction do by taking their
 * ids from these constants. The class is never instantiated; only its static constants and helper
 * are used.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;

/**
 * The action factory for the layout designer's retargetable actions.
 * 
 */
public class LayoutDesignerActionFactory
{

	/**
	 * Prevent default instantiation
	 */
	private LayoutDesignerActionFactory()
	{
    }

	/**
     * Shows/hides the region order list.
     */
    public static final ActionFactory TOGGLE_REGION_ORDER = new ActionFactory("toggleRegionOrder", //$NON-NLS-1$
            "de.dorrevia.mtext.tonic.workbench.layoutDesigner.commands.toggleRegionOrder") //$NON-NLS-1$
    {
        // The definition id bound here is a different string from the command id given to the
        // constructor above, and the label key becomes "Action.toggleRegionOrder".
        @Override
        public IWorkbenchAction create(IWorkbenchWindow window)
        {
            return createAction(window, getId(), "de.dorrevia.mtext.tonic.workbench.layoutDesigner.toggleRegionOrder", //$NON-NLS-1$
                     "Action." + getId()); //$NON-NLS-1$
        }
    };

	/**
     * Moves the selected component to the front.
     */
    public static final ActionFactory BRING_TO_FRONT = new ActionFactory("bringToFront", //$NON-NLS-1$
            "de.dorrevia.mtext.tonic.workbench.layoutDesigner.commands.bringToFront") //$NON-NLS-1$
    {
        // The same pattern holds for the ordering actions below: a command id goes to the
        // constructor, a separate definition id goes to createAction, and getId() supplies both
        // the action id and the label key, here "Action.bringToFront".
        @Override
        public IWorkbenchAction create(IWorkbenchWindow window)
        {
            return createAction(window, getId(), "de.dorrevia.mtext.tonic.workbench.layoutDesigner.bringToFront", //$NON-NLS-1$
                     "Action." + getId()); //$NON-NLS-1$
        }
    };

	/**
     * Moves the selected component to the back.
     */
    public static final ActionFactory SEND_TO_BACK = new ActionFactory("sendToBack", //$NON-NLS-1$
            "de.dorrevia.mtext.tonic.workbench.layoutDesigner.commands.sendToBack") //$NON-NLS-1$
    {
        @Override
        public IWorkbenchAction create(IWorkbenchWindow window)
        {
            return createAction(window, getId(), "de.dorrevia.mtext.tonic.workbench.layoutDesigner.sendToBack", //$NON-NLS-1$
                     "Action." + getId()); //$NON-NLS-1$
        }
    };

    /**
     * Moves the selected component up in the model z-ordering.
     */
    public static final ActionFactory MOVE_UP = new ActionFactory("moveUp", //$NON-NLS-1$
            "de.dorrevia.mtext.tonic.workbench.layoutDesigner.commands.moveUp") //$NON-NLS-1$
    {
        @Override
        public IWorkbenchAction create(IWorkbenchWindow window)
        {
            return createAction(window, getId(), "de.dorrevia.mtext.tonic.workbench.layoutDesigner.moveUp", //$NON-NLS-1$
                     "Action." + getId()); //$NON-NLS-1$
        }
    };

    /**
     * Moves the selected component down in the model z-ordering.
     */
    public static final ActionFactory MOVE_DOWN = new ActionFactory("moveDown", //$NON-NLS-1$
            "de.dorrevia.mtext.tonic.workbench.layoutDesigner.commands.moveDown") //$NON-NLS-1$
    {
        @Override
        public IWorkbenchAction create(IWorkbenchWindow window)
        {
            return createAction(window, getId(), "de.dorrevia.mtext.tonic.workbench.layoutDesigner.moveDown", //$NON-NLS-1$
                     "Action." + getId()); //$NON-NLS-1$
        }
    };

    /**
     * Detaches the selected guide lines.
     */
    public static final ActionFactory DETACH_GUIDELINES = new ActionFactory(
    		"detachGuideLines") //$NON-NLS-1$
    {
        // Built with the one-argument ActionFactory constructor, so no command id is given to the
        // factory; the commands string appears only as the definition id passed to createAction.
        @Override
        public IWorkbenchAction create(IWorkbenchWindow window)
        {
        	RetargetAction action = createAction(window, getId(),
        	        "de.dorrevia.mtext.tonic.workbench.layoutDesigner.commands.detachGuideLines", //$NON-NLS-1$
                    "Action." + getId()); //$NON-NLS-1$
            return action;
        }
    };

	/**
     * Attaches touching guidelines.
     */
    public static final ActionFactory ATTACH_TOUCHING_GUIDELINES = new ActionFactory(
    		"attachTouchingGuidelines") //$NON-NLS-1$
    {
        // Like DETACH_GUIDELINES, only the action id goes to the constructor, and the commands
        // string is used solely as the definition id.
        @Override
        public IWorkbenchAction create(IWorkbenchWindow window)
        {
        	RetargetAction action = createAction(window, getId(),
        	        "de.dorrevia.mtext.tonic.workbench.layoutDesigner.commands.attachTouchingGuidelines", //$NON-NLS-1$
                    "Action." + getId()); //$NON-NLS-1$
            return action;
        }
    };

    /**
     * Creates a new region.
     */
    public static final ActionFactory NEW_REGION = new ActionFactory("newRegion", //$NON-NLS-1$
            "de.dorrevia.mtext.tonic.workbench.layoutDesigner.commands.newRegion") //$NON-NLS-1$
    {
        // Unlike the ordering actions, the constructor's command id and the definition id passed
        // to createAction are the same string.
        @Override
        public IWorkbenchAction create(IWorkbenchWindow window)
        {
        	RetargetAction action = createAction(window, getId(),
        	        "de.dorrevia.mtext.tonic.workbench.layoutDesigner.commands.newRegion", //$NON-NLS-1$
                    "Action." + getId()); //$NON-NLS-1$
            return action;
        }
    };

	/**
     * Change order of selected regions.
     */
    public static final ActionFactory CHANGE_REGION_ORDER_ACTION = new ActionFactory("changeRegionOrder", //$NON-NLS-1$
            "de.dorrevia.mtext.tonic.workbench.layoutDesigner.commands.changeRegionOrder") //$NON-NLS-1$
    {
        // The command id and the definition id are again identical, and the label is looked up
        // under "Action.changeRegionOrder".
        @Override
        public IWorkbenchAction create(IWorkbenchWindow window)
        {
        	RetargetAction action = createAction(window, getId(),
        	        "de.dorrevia.mtext.tonic.workbench.layoutDesigner.commands.changeRegionOrder", //$NON-NLS-1$
                    "Action." + getId()); //$NON-NLS-1$
            return action;
        }
    };

    /**
     * Shared builder for every create method above; resourceId is a Messages key, not display
     * text.
     */
    private static RetargetAction createAction(IWorkbenchWindow window, String actionId, String actionDefinitionId, 
            String resourceId)
    {
        // Rejects a missing window before anything is registered, so no listener is ever attached
        // for a failed call.
        if (window == null)
            throw new IllegalArgumentException();
        // The label is passed as null here because it is set from Messages just below.
        RetargetAction action = new RetargetAction(actionId, null);
        // RetargetAction is a part listener; once registered it follows part activation and picks
        // up the handler the active part provides for actionId. Without this registration it never
        // finds a handler and stays disabled.
        window.getPartService().addPartListener(action);
        action.setActionDefinitionId(actionDefinitionId);    
        // For example, SEND_TO_BACK looks up the key "Action.sendToBack".
        action.setText(Messages.getString(resourceId));
        return action;
    }
	
}
