/*
 * Action bound to the workbench Refresh command that makes the content designer reload its input.
 * The page must be set through setEditor first; while none is set, run does nothing.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractAction;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.WorkbenchMessages;

public class DesignerRefreshAction extends AbstractAction {
	private ContentDesignerPage mEditor;
	
	public DesignerRefreshAction( Shell aShell )
	{
		super( aShell );

		ActionFactory actionFactory = ActionFactory.REFRESH;

		// Command id and action id come from ActionFactory.REFRESH so the standard refresh binding
		// applies; the texts are the workbench's own refresh strings and the icon comes from the
		// plugin.
		setActionDefinitionId( ActionFactory.REFRESH.getCommandId() );
		setId( actionFactory.getId() );
		setText( WorkbenchMessages.Workbench_refresh );
		setToolTipText( WorkbenchMessages.Workbench_refreshToolTip );
		setImageDescriptor( ContentDesignerPlugin.getImageDescriptor( "icons/refreshdoc.gif" ) );
	}

	/*
	 * @see IAction#run()
	 */
	public void run()
	{
		if ( mEditor != null )
		{
			ContentDesigner contentDesigner = mEditor.getContentDesigner();
			// Reload is delegated to the page's ContentDesigner through reInputDirect.
			contentDesigner.reInputDirect();
		}
	}

	/**
	 * @return Returns the editor.
	 */
	protected ContentDesignerPage getEditor()
	{
		return mEditor;
	}

	/**
	 * @param editor The editor to set.
	 */
	protected void setEditor( ContentDesignerPage editor )
	{
		mEditor = editor;
	}
	
	/*
	* @see AbstractAction#isContentModification
	*/
	protected boolean isContentModification()
	{
		// Reports that refreshing does not modify content.
		return false;
	}
}
