/*
 * Asks a connected server to refresh its resource cache and then notifies the descriptor registry.
 * execute gives the inherited run an anonymous visitor that calls refreshResourceCaches and turns
 * any exception, including the declared NotificationClientNotificationException, into a logged
 * ExecutionException; the info message is shown once run returns.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.notifications.api.client.NotificationClientNotificationException;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;

/**
 * Refresh resource caches.
 */
public class RefreshResourceCachesHandler extends ServerConfigHandler implements IHandler{
	
	@Override
	public Object execute(
			ExecutionEvent event)
			throws ExecutionException {
		
		ServerDescriptorVisitor visitor = new ServerDescriptorVisitor() {
			
			@Override
			public void visit(boolean editorSelection, IServerDescriptor descriptor) throws ExecutionException
			{
				try{
					refreshResourceCaches(descriptor);
				}
				catch (Exception e) {
					ControlCenterPlugin.logError(RefreshResourceCachesHandler.class, "Refresh Resource Caches failed", e);
					throw new ExecutionException("Refresh Resource Caches failed", e);
				}
				
				
			}
		};		
		run(event, visitor);	
		
		CommonPlugin.displayMessage(null, Messages.getString("RefreshResourceCachesHandler.INFO_TITLE"), Messages.getString("RefreshResourceCachesHandler.INFO_MESSAGE"));
		
		return(null);
	}	
	
	/**
	 * Unlike the M/User handler it refreshes only the RESOURCES cache and reloads no lists.
	 */
	public void refreshResourceCaches(IServerDescriptor descriptor) throws NotificationClientNotificationException
	{
		MTextActivationServer mtext = (MTextActivationServer) descriptor.getMText();
		
		// A null MText skips the refresh, but the registry is still notified below.
		if(mtext != null) {
			mtext.refreshServerCache(de.dorrevia.mtext.api.activation.MTextActivationServer.ServerCacheType.RESOURCES);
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
