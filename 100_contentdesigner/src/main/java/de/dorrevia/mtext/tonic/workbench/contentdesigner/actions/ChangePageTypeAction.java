/*
 * A check-box action bound to one page type. Running it switches the designer page to that type,
 * and it shows as checked while that type is current. Its label key and its command id both end in
 * the type's name, so each type gets its own.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Shell;

public class ChangePageTypeAction extends AbstractAction {

	private ContentDesigner mContentDesigner;
	private PageType mType;
	private static final String CHANGE_PAGE_TYPE_ACTION_ID =
			"de.kwoft.mtext.tonic.workbench.contentdesigner.pageType.";

	public ChangePageTypeAction(PageType type,
			ContentDesigner contentDesinger, Shell shell) {
		super(shell, Messages.getString("ChangePageTypeAction." + type.name()),
				IAction.AS_CHECK_BOX);
		mContentDesigner = contentDesinger;
		mType = type;

		setActionDefinitionId(CHANGE_PAGE_TYPE_ACTION_ID + mType.name());
	}

	@Override
	public void run() {
		mContentDesigner.getDesignerPage().switchPageType(mType);
	}

	@Override
	public boolean isChecked() {		
		return mType.equals(mContentDesigner.getDesignerPage().getPageType());
	}
	
	/**
	 * Not a content change, so the action stays enabled in a read-only designer.
	 */
	@Override
	protected boolean isContentModification() {
	    return false;
	}
}
