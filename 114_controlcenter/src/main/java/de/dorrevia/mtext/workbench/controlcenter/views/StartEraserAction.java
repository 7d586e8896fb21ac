package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Action to start the eraser job. The action will call the start method
 * on the eraser view.
 */
public class StartEraserAction extends Action {
    /**
     * Target of run(); must be non-null when the action runs.
     */
    private ErasersView mView;

    /**
     * Creates a new action. The icon image, command id and label
     * text will be set as default values.
     *
     * @param erasersView eraser view to control
     */
    public StartEraserAction(ErasersView erasersView) {
        // Sets label, icon and command id at construction, so the action is ready to contribute
        // without further setup.
        mView = erasersView;
        setDefaultText();
        setDefaultImageDescriptor();
        setDefaultDefinitionId();
    }

    /**
     * Sets the image descriptor for the action.
     */
    private void setDefaultImageDescriptor() {
        // The icon file is resolved relative to the ControlCenterPlugin class.
        String filename = Messages.getString("StartEraserAction.ICON"); //$NON-NLS-1$
        ImageDescriptor imgDesc =
            ImageDescriptor.createFromFile(ControlCenterPlugin.class, filename);
        setImageDescriptor(imgDesc);
    }

    /**
     * Sets the text for the action.
     */
    private void setDefaultText() {
        String text = Messages.getString("StartEraserAction.TEXT");
        setText(text);
    }

    /**
     * sets the command ID for the action.
     */
    private void setDefaultDefinitionId() {
        // Links the action to this command id so the command's key bindings trigger it.
        setActionDefinitionId("de.dorrevia.mtext.workbench.controlcenter.starteraser"); //$NON-NLS-1$
    }

    /**
     * Calls the run method on the eraser view.
     */
    @Override
    public void run() {
        mView.startEraser();
    }

}
