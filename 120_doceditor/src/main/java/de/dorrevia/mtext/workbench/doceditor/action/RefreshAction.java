package de.dorrevia.mtext.workbench.doceditor.action;

import de.dorrevia.mtext.workbench.doceditor.DocEditor;
import de.dorrevia.mtext.workbench.doceditor.Messages;
import de.dorrevia.mtext.workbench.doceditor.core.AbstractDocumentEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.commands.ActionHandler;

/**
 * Action that refreshes the document of an editor.
 */
public class RefreshAction extends Action {

	private AbstractDocumentEditor mDocumentEditor;
	private ActionHandler mHandler;

    /**
     * Creates the refresh action for the specified document editor.
     *
     * @param documentEditor the editor in which the action is executed ({@code null} allowed)
     */
    public RefreshAction(AbstractDocumentEditor documentEditor) {
		super(Messages.getString("RefreshAction.REFRESH_ACTION_NAME"), IAction.AS_PUSH_BUTTON);
		setToolTipText(Messages.getString("RefreshAction.HINT_REFRESH_ACTION"));
        setImageDescriptor(DocEditor.getImageDescriptor("icons/refresh.gif"));
        setActionDefinitionId("de.dorrevia.mtext.workbench.doceditor.refresh");
		// The handler is registered from construction on whenever an editor is given.
		setEditor(documentEditor);
	}	
	
	@Override
	public void run() {
		// Without an editor, refreshing does nothing.
		if( mDocumentEditor != null ) {
			mDocumentEditor.refresh();
		}
	}
	
	/**
	 * Sets the editor this action is associated with.
	 * @param documentEditor the editor ({@code null} allowed)
	 */
	public void setEditor(AbstractDocumentEditor documentEditor) {
		// The handler is removed from the old editor first, so only the current editor holds it.
		if( mDocumentEditor != null ) {
			mDocumentEditor.unregisterActionHandler(getActionHandler());
		}
		mDocumentEditor = documentEditor;
		if( mDocumentEditor != null ) {
			mDocumentEditor.registerActionHandler(getActionHandler());
		}
	}

	/**
	 * One handler is created lazily and reused, so the instance unregistered is the same one that
	 * was registered.
	 */
	private ActionHandler getActionHandler() {
		if( mHandler == null ) {
			mHandler = new ActionHandler(this);
		}
		return mHandler;
	}
}
