package de.dorrevia.mtext.workbench.common.views.actions;

import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.views.SyntaxTreeView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This class is used as action in the views to refresh the view content.
 */
public abstract class RefreshAction extends Action {

    /**
     * @see Action#Action()
     */
    public RefreshAction() {
        // The no-argument constructor takes its text from the messages; the String constructor
        // keeps the caller's text and sets only the image and the definition id.
        setDefaultText();
        setDefaultImageDescriptor();
        setDefaultDefinitionId();
    }

    /**
     * Sets a default image.
     */
    private void setDefaultImageDescriptor() {
        // The icon path is resolved relative to the package of SyntaxTreeView.
        ImageDescriptor refreshImgDesc = ImageDescriptor.createFromFile(SyntaxTreeView.class,
                Messages.getString("RefreshAction.REFRESH_ICON"));
        setImageDescriptor(refreshImgDesc);
    }

    /**
     * Sets the text for the action.
     */
    private void setDefaultText() {
        final String refresh = Messages.getString("RefreshAction.REFRESH");
        setText(refresh);
    }

    /**
     * Sets the definition for the action.
     */
    private void setDefaultDefinitionId() {
        // Tying the action to the workbench refresh command lets the refresh key binding be shown
        // for it.
        setActionDefinitionId("org.eclipse.ui.file.refresh");
    }

    /**
     * @see Action#Action(String)
     */
    public RefreshAction(final String text) {
        super(text);
        setDefaultImageDescriptor();
        setDefaultDefinitionId();
    }

    /**
     * Subclasses define what refreshing does.
     */
    @Override
    public abstract void run();
}
