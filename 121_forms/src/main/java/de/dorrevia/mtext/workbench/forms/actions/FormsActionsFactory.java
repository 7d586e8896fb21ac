/*
 * Defines workbench action factories for the forms editor commands, and each one builds a
 * RetargetAction through the shared createAction helper. Each create call passes the factory's own
 * id, a command definition id and a resource key. createAction registers the new action as a part
 * listener on the window's part service, so the action follows whichever part is active and
 * delegates to the handler that part supplies under the same id. Label, tooltip and both icons
 * come from the plugin's Localizator under the key "ac_" plus the resource key, so the plugin
 * instance must be available before any create call.
 */
package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Localizator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;

/**
 * Holds only static factory constants; handler actions such as GroupAction, PageUpAction and
 * PageDownAction read these ids back through getId, so their ids match the retarget actions built
 * here.
 */
public class FormsActionsFactory {

    /**
     * The resource key GROUP is the same one GroupAction.getResourceId returns, so the retarget
     * action and the handler action share label and icons.
     */
    public static final ActionFactory GROUP = new ActionFactory("group") { //$NON-NLS-1$
        public IWorkbenchAction create(IWorkbenchWindow window) {
            RetargetAction action = createAction(window, getId(), "de.dorrevia.mtext.workbench.forms.group", "GROUP"); //$NON-NLS-1$
            return action;
        }
    };

    public static final ActionFactory UNGROUP = new ActionFactory("ungroup") { //$NON-NLS-1$
        public IWorkbenchAction create(IWorkbenchWindow window) {
            return createAction(window, getId(), "de.dorrevia.mtext.workbench.forms.ungroup", "UNGROUP"); //$NON-NLS-1$
        }
    };

    public static final ActionFactory BRING_TO_FRONT = new ActionFactory("bringToFront") { //$NON-NLS-1$
        public IWorkbenchAction create(IWorkbenchWindow window) {
            return createAction(window, getId(), "de.dorrevia.mtext.workbench.forms.bringToFront", "BRING_TO_FRONT"); //$NON-NLS-1$
        }
    };

    public static final ActionFactory SEND_TO_BACK = new ActionFactory("sendToBack") { //$NON-NLS-1$
        public IWorkbenchAction create(IWorkbenchWindow window) {
            return createAction(window, getId(), "de.dorrevia.mtext.workbench.forms.sendToBack", "SEND_TO_BACK"); //$NON-NLS-1$
        }
    };

    public static final ActionFactory EDIT_TEXT_FRAME_CONTENT = new ActionFactory("editTextFrameContent") { //$NON-NLS-1$
        public IWorkbenchAction create(IWorkbenchWindow window) {
            return createAction(window, getId(), "de.dorrevia.mtext.workbench.forms.editTextFrameContent", "EDIT_TEXT_FRAME_CONTENT"); //$NON-NLS-1$
        }
    };

    /**
     * PAGE_UP and PAGE_DOWN pair with PageUpAction and PageDownAction, which return the same ids
     * and resource keys.
     */
    public static final ActionFactory PAGE_UP = new ActionFactory("pageUp") { //$NON-NLS-1$
        public IWorkbenchAction create(IWorkbenchWindow window) {
            return createAction(window, getId(), "de.dorrevia.mtext.workbench.forms.pageUp", "PAGE_UP"); //$NON-NLS-1$
        }
    };

    public static final ActionFactory PAGE_DOWN = new ActionFactory("pageDown") { //$NON-NLS-1$
        public IWorkbenchAction create(IWorkbenchWindow window) {
            return createAction(window, getId(), "de.dorrevia.mtext.workbench.forms.pageDown", "PAGE_DOWN"); //$NON-NLS-1$
        }
    };

    /**
     * Here the resource key, DETACH_FROM_GUIDELINE, is not the upper-case form of the id, so the
     * Localizator entries are looked up under ac_DETACH_FROM_GUIDELINE.
     */
    public static final ActionFactory DETACH_GUIDELINES = new ActionFactory("detachGuideLines") { //$NON-NLS-1$
        public IWorkbenchAction create(IWorkbenchWindow window) {
            RetargetAction action = createAction(window, getId(), "de.dorrevia.mtext.workbench.forms.detachGuideLines", "DETACH_FROM_GUIDELINE"); //$NON-NLS-1$
            return action;
        }
    };

    public static final ActionFactory ATTACH_TOUCHING_GUIDELINES = new ActionFactory("attachTouchingGuidelines") { //$NON-NLS-1$
        public IWorkbenchAction create(IWorkbenchWindow window) {
            RetargetAction action = createAction(window, getId(), "de.dorrevia.mtext.workbench.forms.attachTouchingGuidelines", "ATTACH_TOUCHING_GUIDELINES"); //$NON-NLS-1$
            return action;
        }
    };

    public static final ActionFactory COMBINE_TEXT_FIELDS_WITH_SPACES = new ActionFactory("combineTextFieldsWithSpaces") { //$NON-NLS-1$
        public IWorkbenchAction create(IWorkbenchWindow window) {
            RetargetAction action = createAction(window, getId(), "de.dorrevia.mtext.workbench.forms.combineTextFieldsWithSpaces", "COMBINE_TEXT_FIELDS_WITH_SPACES"); //$NON-NLS-1$
            return action;
        }
    };

    public static final ActionFactory COMBINE_TEXT_FIELDS = new ActionFactory("combineTextFields") { //$NON-NLS-1$
        public IWorkbenchAction create(IWorkbenchWindow window) {
            RetargetAction action = createAction(window, getId(), "de.dorrevia.mtext.workbench.forms.combineTextFields", "COMBINE_TEXT_FIELDS"); //$NON-NLS-1$
            return action;
        }
    };

    public static final ActionFactory DUPLICATE = new ActionFactory("duplicate") { //$NON-NLS-1$
        @Override
        public IWorkbenchAction create(IWorkbenchWindow window) {
            RetargetAction action = createAction(window, getId(), "de.dorrevia.mtext.workbench.forms.duplicate", "DUPLICATE"); //$NON-NLS-1$
            return action;
        }
    };

	/**
	 * Creates a retarget action helper.
	 * 
	 * @param window
	 *            the window
	 * @param actionId
	 *            the action id
	 * @param actionDefinitionId
	 *            the action definition id or <code>null</code>
	 * @param resourceId
	 *            the prefix for the resource bundle (icons etc.)
	 * @return the action
	 * @throws IllegalArgumentException
	 *             if <code>window</code> is <code>null</code>
	 */
    private static RetargetAction createAction(IWorkbenchWindow window, String actionId, String actionDefinitionId, String resourceId) {
        // A null window is rejected before the part service is read from it.
        if (window == null) {
            throw new IllegalArgumentException();
        }
        // The text argument is null here; the real label is set from the Localizator further down.
        RetargetAction action = new RetargetAction(actionId, null);
        // Registering as a part listener is what lets the retarget action bind to the active
        // part's handler; without it the action would never pick up a handler and would stay
        // disabled.
        window.getPartService().addPartListener(action);
        action.setActionDefinitionId(actionDefinitionId);

        // Worked example: the GROUP factory passes GROUP, so icons, label and hint are all read
        // under ac_GROUP, the same key GroupAction uses for its command label.
        resourceId = "ac_" + resourceId; //$NON-NLS-1$
        Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();

        // Unlike SelectionManipulationAction.init, these descriptors are set even when the
        // Localizator returns null for them.
        ImageDescriptor imgDesc = localizator.getSmallIcon(resourceId);
        action.setImageDescriptor(imgDesc);
        ImageDescriptor disabledImgDesc = localizator.getDisabledIcon(resourceId);
        action.setDisabledImageDescriptor(disabledImgDesc);

        action.setText(localizator.getLabel(resourceId));
        action.setToolTipText(localizator.getHint(resourceId));

        return action;
    }
}
