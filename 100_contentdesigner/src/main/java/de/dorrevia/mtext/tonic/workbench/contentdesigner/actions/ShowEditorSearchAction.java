package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;

/**
 * Action for showing the find/replace dialog in the content designer editor
 */
public class ShowEditorSearchAction extends AbstractContentDesignerAction {

	/** Search action id */
	private static final String SEARCH_ACTION_ID = "editor.search";

	/** search text message key. */
	private static final String SEARCH_TEXT_MSG_KEY = "SearchAction";

	/**
	 * Constructor
	 *
	 * @param shell
	 *            the parent shell
	 */
	public ShowEditorSearchAction(Shell shell,
			ContentDesigner designer, String actionDefinitionId) {
		super(shell, designer);
		setActionDefinitionId(actionDefinitionId);
		setText(Messages.getString(SEARCH_TEXT_MSG_KEY));
		// The id is the same for every instance, while the definition id is supplied by the
		// caller.
		setId(SEARCH_ACTION_ID);
		setImageDescriptor(CommonPlugin.getImageDescriptor("icons/search.gif")); //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		Shell shell = getShell();
		// Open the find/replace dialog of the editor
		BusyIndicator.showWhile(shell.getDisplay(), new Runnable() {
			public void run() {
				ContentDesignerController controller = getContentDesigner()
						.getDesignerPage().getController();
				// The controller opens the find/replace dialog; the null argument carries no
				// parameter.
				controller.safePerformAction(
						ActionCode.SHOW_FIND_REPLACE_DIALOG, null);
			}
		});
	}

}
