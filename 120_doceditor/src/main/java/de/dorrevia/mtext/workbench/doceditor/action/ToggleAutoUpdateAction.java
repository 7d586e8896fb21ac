/*
 * Offers a check-box toolbar action that switches the document editor's live auto-update on or off
 * and keeps its checked state in line with the current editor.
 */
package de.dorrevia.mtext.workbench.doceditor.action;

import de.dorrevia.mtext.workbench.doceditor.DocEditor;
import de.dorrevia.mtext.workbench.doceditor.Messages;
import de.dorrevia.mtext.workbench.doceditor.core.AbstractDocumentEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class ToggleAutoUpdateAction extends Action
{
	private AbstractDocumentEditor mDocumentEditor;

	public ToggleAutoUpdateAction(AbstractDocumentEditor documentEditor)
	{
		super( Messages.getString( "ToggleAutoUpdateAction.LIVE_UPDATE_ACTION_NAME" ), IAction.AS_CHECK_BOX );
		setToolTipText( Messages.getString( "ToggleAutoUpdateAction.HINT_LIVE_UPDATE_BUTTON" ) );
		setImageDescriptor( DocEditor.getImageDescriptor( "icons/synced.gif" ) );
		mDocumentEditor = documentEditor;
	}

	/**
	 * The check state has already toggled when run is called, so isChecked gives the new value;
	 * without an editor nothing happens.
	 */
	@Override
	public void run()
	{
		if (mDocumentEditor != null)
			mDocumentEditor.setAutoUpdate( isChecked(), true );
	}

	/**
	 * A change event fires only when the new editor's auto-update state differs from the current
	 * check state.
	 */
	public void setEditor(AbstractDocumentEditor documentEditor)
	{
		mDocumentEditor = documentEditor;
		boolean checked = isChecked();
		if ((mDocumentEditor != null) && (mDocumentEditor.isAutoUpdateActive() != checked))
		{
			setChecked( mDocumentEditor.isAutoUpdateActive() );
			firePropertyChange( CHECKED, checked, isChecked() );
		}
	}

}
