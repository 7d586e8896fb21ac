package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Switches keyboard focus between the designer's editor and its structure tree.
 */
public class SelectTreeOrEditorAction extends AbstractContentDesignerAction
{
	public static final String ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.selectTreeOrEditor";

	public SelectTreeOrEditorAction(ContentDesignerPage page)
	{
		super(page.getShell(), page.getContentDesigner());
		setActionDefinitionId(ACTION_DEFINITION_ID);
		setId(ACTION_DEFINITION_ID);
	}

	public void run()
	{
		Control currentControl = Display.getDefault().getFocusControl();

		Control editor = getContentDesigner().getDesignerPage().getSWTEditor().getControl();

		Control tree = getContentDesigner().getDesignerPage().getStructureTree().getControl();

		// Only focus in the editor moves to the tree; focus anywhere else, including the tree,
		// goes to the editor.
		if (currentControl == editor)
			tree.forceFocus();
		else
			editor.forceFocus();
	}

	/**
	 * Returns false, since moving focus changes no content.
	 */
	protected boolean isContentModification()
	{
		return false;
	}

}
