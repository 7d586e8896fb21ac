/*
 * Supplies actions for the multipage forms editor. Translatable-value and graphical-editor
 * contributions go to delegates. Two retarget actions, for arranging objects equally horizontally
 * and vertically, are added after the base actions.
 */
package de.dorrevia.mtext.workbench.forms.editors;

import de.dorrevia.mtext.workbench.common.editor.AbstractGraphicalEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.TranslatableValuesEditorContributor;
import de.dorrevia.mtext.workbench.forms.Messages;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.RetargetAction;
import org.eclipse.ui.texteditor.ITextEditor;

public class FormsDesignerEditorContributor extends AbstractMultipageEditorContributor {

	public FormsDesignerEditorContributor() {
		addContributorDelegate(new TranslatableValuesEditorContributor());
		addContributorDelegate(new AbstractGraphicalEditorContributor());
	}

	@Override
	protected void buildActions() {
		super.buildActions();

		// A RetargetAction forwards to whatever handler the active part registers under the same
		// id. Its label comes from the message bundle.
		addRetargetAction(new RetargetAction("de.dorrevia.mtext.workbench.forms"
				+ ".arrange_equally_horizontal", Messages
				.getString("ArrangeEquallyAction_HorizontalTitle")));
		addRetargetAction(new RetargetAction("de.dorrevia.mtext.workbenchc.forms"
				+ ".arrange_equally_vertical", Messages
				.getString("ArrangeEquallyAction_VerticalTitle")));
	}

	/**
	 * Looks up the action by id in a text editor or in the forms graphical editor. Any other
	 * editor gives null.
	 */
	protected IAction getAction(IEditorPart editor, String actionID) {
		if (editor instanceof ITextEditor) {
			return (((ITextEditor)editor).getAction(actionID));
		}
		if (editor instanceof FormsDesignerGraphicalEditor) {
			return (((FormsDesignerGraphicalEditor)editor).getAction(actionID));
		}
		return null;
	}
}
