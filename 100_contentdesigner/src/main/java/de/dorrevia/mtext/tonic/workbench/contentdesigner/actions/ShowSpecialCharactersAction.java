/*
 * Check-box action that toggles the editor's display of special-character markers through the
 * content designer controller. Each run asks the controller for the current state and requests the
 * opposite.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.swt.widgets.Shell;

/**
 * Action for indicating start and end of special characters.
 */
public class ShowSpecialCharactersAction extends AbstractAction
{
    /** The action's definition id */
    public static final String ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.showSpecialCharacters";

    /**
     * Controller that both reports and changes the special-character display state.
     */
    private final ContentDesignerController mController;

    /**
     * Constructor
     *
     * @param controller
     *            the content designer controller to call the
     *            {@link ActionCode#SHOW_SPECIAL_CHARACTERS} on
     */
    public ShowSpecialCharactersAction (
            ContentDesignerController controller,
            Shell shell
            )
    {
        super (
                shell,
                Messages.getString ( "ShowSpecialCharactersAction.label" ),
                AS_CHECK_BOX );
        setImageDescriptor ( ContentDesignerPlugin.getImageDescriptor ( "icons/special_characters.gif" ) );
        setToolTipText ( Messages.getString ( "ShowSpecialCharactersAction.tooltip" ) );
        mController = controller;
        setActionDefinitionId ( ACTION_DEFINITION_ID );
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.action.Action#run()
     */
    public void run ()
    {
        try {
        	// The new state comes from the controller, not from the check box, so each run flips
        	// what the editor shows, e.g. false becomes true.
        	mController.performAction ( ActionCode.SHOW_SPECIAL_CHARACTERS, Boolean.valueOf( !mController.isShowSpecialCharacters() ) );
        } 
        catch (OperationFailedException e) 
        {
        	// A failed toggle is only logged; the user sees no dialog.
        	CommonPlugin.logError (this.getClass(), e.getLocalizedMessage());
        }
    }

	/**
	 * Showing markers changes the view, not the document content.
	 */
	@Override
	protected boolean isContentModification() {
		return false;
	}

}
