/*
 * Opens the test destination drop-down menu from a command. It scans the content designer's
 * toolbar for items whose action is a TestDestinationDropDownAction and shows that action's menu
 * just below the tool item. When no such item exists, nothing opens.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ShowDestinationAction extends AbstractContentDesignerAction {

	/** The action's definition id */
	public static final String ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.showDestination";

	/**
	 * Constructor
	 * 
	 * @param page the parent Page instance.
	 */
	public ShowDestinationAction(ContentDesignerPage page) {
		super(page.getShell(), page.getContentDesigner());
		setActionDefinitionId(ACTION_DEFINITION_ID);
		setId(ACTION_DEFINITION_ID);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		IToolBarManager tm = getContentDesigner().getToolBarManager();
		// Each matching item opens its menu; the loop does not stop at the first match.
		for (IContributionItem item : tm.getItems()) {
			if (item instanceof ActionContributionItem && ((ActionContributionItem)item).getAction() instanceof TestDestinationDropDownAction) {
				ActionContributionItem aci = (ActionContributionItem)item;
				ToolItem ti = (ToolItem)aci.getWidget();
				ToolBar toolBar = ti.getParent();
				TestDestinationDropDownAction action = (TestDestinationDropDownAction) ((ActionContributionItem)ti.getData()).getAction();
				Rectangle rect = ti.getBounds();
				// The point is the tool item's bottom-left corner: bounds x=40, y=2, height=22
				// give (40, 24) in toolbar coordinates, which are then converted to screen
				// coordinates for the menu.
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = toolBar.toDisplay(pt);
				Menu menu = action.getTestDestinationActionHelper().getMenuCreator().getMenu (ti.getParent());
				menu.setLocation(pt);
				menu.setVisible(true);
			}
		}
	}

	@Override
	protected boolean isContentModification() {
		return false;
	}
}
