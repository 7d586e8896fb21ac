/*
 * A check-box toolbar action that turns the content designer's page layout visualization on and
 * off, starting checked when the designer already has it on.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;

public class PageLayoutVisualizationAction extends AbstractContentDesignerAction {
	public static final String ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.pageLayoutVisualization";

	public PageLayoutVisualizationAction(ContentDesignerPage page) {
		this(page.getShell(), page.getContentDesigner());
	}

	public PageLayoutVisualizationAction(Shell shell, ContentDesigner contentDesigner) {
		super(shell, contentDesigner, IAction.AS_CHECK_BOX);
		setActionDefinitionId(ACTION_DEFINITION_ID);
		setId(ACTION_DEFINITION_ID);
		setText(Messages.getString("PageLayoutVisualizationAction.Title"));
		setToolTipText(Messages.getString("PageLayoutVisualizationAction.Hint"));
		// The initial state mirrors the designer, so the button matches the view when the page
		// opens.
		setChecked(contentDesigner.isPageLayoutVisualization());
		setImageDescriptor(ImageDescriptor.createFromFile(getClass(), "/icons/layoutVisualization.gif"));
	}

	public void run() {
		// JFace flips the checked state of a check-box action before calling run, so isChecked
		// here is the newly wanted state.
		getContentDesigner().setPageLayoutVisualization(isChecked());
	}
}
