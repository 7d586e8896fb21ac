/*
 * Imports user data from an XML file into a connected activation server, for users with the user
 * rights admin permission. execute passes a visitor to the inherited run; the visitor calls
 * importMUserData, which asks for the file, reads it whole with getBytesFromFile, imports it,
 * refreshes the server and notifies the registry. The visitor's mDone flag carries the result
 * back, so execute shows the info message only after a successful import.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.MText;
import de.dorrevia.mtext.api.UserPermission;
import de.dorrevia.mtext.internalapi.activation.ImportUserException;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.internal.Workbench;

public class ImportMUserDataHandler extends ServerConfigHandler implements IHandler{
	
	private static class ImportMuserDataPackagesVisitor implements ServerDescriptorVisitor
	{
		/**
		 * Set by each visit and read by execute; it is false after a cancelled dialog, a missing
		 * server or a handled import error.
		 */
		boolean mDone = false;
		
		@Override
		public void visit(boolean editorSelection, IServerDescriptor descriptor) throws ExecutionException
		{
			try{
				mDone = importMUserData(descriptor);
			}
			catch (Exception e) {
				ControlCenterPlugin.logError(ImportMUserDataHandler.class, "Importing M/User data failed.", e);
				throw new ExecutionException("Importing M/User data failed.", e);
			}
		}		
	}


	
	@Override
	protected boolean checkPermissions(MText server)
	{
		return(server.isUserPermissionGranted(UserPermission.USER_RIGHTS_ADMIN));
	} 

	@Override
	public Object execute(
			ExecutionEvent event)
			throws ExecutionException {
		
		
		
		ImportMuserDataPackagesVisitor visitor = new ImportMuserDataPackagesVisitor();
		
		run(event, visitor);
		
		if(visitor.mDone) {
			CommonPlugin.displayMessage(null, Messages.getString("ImportMUserDataHandler.INFO_TITLE"), Messages.getString("ImportMUserDataHandler.INFO_MESSAGE"));
		}
		
		return null;
	}
	
	public static byte[] getBytesFromFile(File file) throws IOException {
	    InputStream is = new FileInputStream(file);

	    long length = file.length();
	    byte[] bytes = new byte[(int)length];
	    
	    int offset = 0;
	    int numRead = 0;
	    // read may deliver fewer bytes than requested, so offset advances by numRead; e.g. a
	    // 10-byte file read as 6 then 4 bytes ends with offset 10, while a result of -1 ends the
	    // loop early.
	    while (offset < bytes.length
	           && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
	        offset += numRead;
	    }
	    
	    // The stream ended before the array was full, so the data is incomplete.
	    if (offset < bytes.length) {
	        is.close();
	        throw new IOException("Could not completely read file "+file.getName());
	    }
	    
	    is.close();
	    return bytes;
	}
	
	private static boolean importMUserData(IServerDescriptor descriptor)
	{
		MTextActivationServer mtext = (MTextActivationServer) descriptor.getMText();
		// A null MText skips the dialog and returns false without a message.
		if(mtext != null) {
			// open load dialog
			FileDialog dialog = new FileDialog(Workbench.getInstance().getActiveWorkbenchWindow().getShell(), SWT.OPEN);
			dialog.setFilterExtensions(new String[] {"*.xml"});
			String val = dialog.open();
			if(val != null) {
				File f = new File(val);
				try {
					try {
						mtext.importUser(getBytesFromFile(f), false);
						// Runs only when importUser returned without an exception.
						mtext.refresh(MTextActivationServer.ListType.ALL);
					} catch (ImportUserException e) {
						CommonPlugin.errorMessage(ImportMUserDataHandler.class, "Error", e.getLocalizedMessage());
						return(false);
					}
					
				} catch (IOException e) {
					CommonPlugin.errorMessage(ImportMUserDataHandler.class, "Error", e.getLocalizedMessage());
					return(false);
				}
				
				// Only a successful import reaches this point; a null registry just skips the
				// notification.
				ServerDescriptorRegistry registry = getServerDescriptorRegistry();
				if (registry != null) {

						registry.fireActiveServerDescriptorUpdated(descriptor);

				}
				return(true);							
			}
		}
		return(false);
	}

	@Override
	protected IServerDescriptor.ServerState getEnabledState() {
		return(IServerDescriptor.ServerState.CONNECTED);
	}
	
}
