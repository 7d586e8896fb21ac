package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;

/**
 * Data view node action that copies a reference expression to the selected node to the clipboard.
 */
public class CopyReferenceExpressionAction extends AbstractDataViewNodeAction {

	private static final String VALUE_FUNCTION_SUFFIX = ".valueOf()"; //$NON-NLS-1$
	
	public CopyReferenceExpressionAction() {
		super(Messages.getString("CopyReferenceExpressionAction.Text"), ContentDesignerPlugin.getImageDescriptor("icons/copy.gif")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Requires a selection, because the selected object is used without a null check. A node path
	 * P is copied as P followed by ".valueOf()".
	 */
	@Override
	public void run() {
		// create reference expression to current selected node
		String path = getSelectedDataNodeObject().getPath() + VALUE_FUNCTION_SUFFIX;
		
		// store it in clipboard
		Clipboard clipboard = new Clipboard(null);
		TextTransfer textTransfer = TextTransfer.getInstance();
		clipboard.setContents(new String[]{path}, new Transfer[] {textTransfer});
		// Each run creates its own clipboard and disposes of it once the text contents are set.
		clipboard.dispose();
	}
}
