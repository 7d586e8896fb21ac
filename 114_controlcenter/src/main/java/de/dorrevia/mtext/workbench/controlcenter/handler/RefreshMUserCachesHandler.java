/*
 * Clears the M/User cache on a connected server, reloads its lists and then tells the registry the
 * descriptor changed. execute hands an anonymous visitor to the inherited run; the visitor turns
 * any failure of refreshMUserCache into a logged ExecutionException, and the info message is shown
 * once run returns.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;

/**
 * Refresh M/User Informations.
 */
public class RefreshMUserCachesHandler extends ServerConfigHandler implements IHandler{
	
	@Override
	public Object execute(
			ExecutionEvent event)
			throws ExecutionException {
		
		ServerDescriptorVisitor visitor = new ServerDescriptorVisitor() {
			
			@Override
			public void visit(boolean editorSelection, IServerDescriptor descriptor) throws ExecutionException
			{
				try{
					refreshMUserCache(descriptor);
				}
				catch (Exception e) {
					ControlCenterPlugin.logError(RefreshMUserCachesHandler.class, "Refresh M/User Information failed", e);
					throw new ExecutionException("Refresh M/User Information failed", e);
				}
				
				
			}
		};		
		run(event, visitor);	
		
		CommonPlugin.displayMessage(null, Messages.getString("RefreshMUserCachesHandler.INFO_TITLE"), Messages.getString("RefreshMUserCachesHandler.INFO_MESSAGE"));
		
		return(null);
	}	
	
	private void refreshMUserCache(IServerDescriptor descriptor)
	{
		MTextActivationServer mtext = (MTextActivationServer) descriptor.getMText();
		
		// Cleaning runs before the refresh; with a null MText both are skipped, but the registry
		// is still notified below.
		if(mtext != null) {
			mtext.cleanServerCache(de.dorrevia.mtext.api.activation.MTextActivationServer.ServerCacheType.MUSER);
			mtext.refresh(MTextActivationServer.ListType.ALL);
		}		
		ServerDescriptorRegistry registry = getServerDescriptorRegistry();
		// A null registry just skips the notification.
		if (registry != null) {
			registry.fireActiveServerDescriptorUpdated(descriptor);
		}		
	}

	@Override
	IServerDescriptor.ServerState getEnabledState() {
		return(IServerDescriptor.ServerState.CONNECTED);
	}
}
