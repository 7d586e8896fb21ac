package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.model.DocumentUserInformation;
import de.dorrevia.mtext.resource.FolderName;

/**
 * Script entry point. Any failure must surface as OperationFailedException, the only checked
 * exception it declares.
 */
public interface IProcedureScript {
	/**
	 * The script execution function. 
	 *   
	 * @throws OperationFailedException if the script execution fails.
	 */
	public void execute(
		IProcedureTargetWindow targetWindow,
		DocumentUserInformation scriptingHelper,
		FolderName currentFolder,
		String[] arguments)
		throws OperationFailedException;
}
