/*
 * Command handler that disconnects servers: execute passes an anonymous visitor to the inherited
 * run, and the visitor calls disconnect for each descriptor it receives. Before disconnecting, the
 * registry, if there is one, is asked whether the active descriptor may change. If it refuses, the
 * disconnect is skipped without an error.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;

/**
 * Handler disconnectiong from server.
 * 
 */
@SuppressWarnings("restriction")
public class DisconnectHandler extends ServerConfigHandler implements IHandler
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		ServerDescriptorVisitor visitor = new ServerDescriptorVisitor()
		{
			@Override
			public void visit(boolean editorSelection, IServerDescriptor descriptor) throws ExecutionException
			{
				try
				{
					// Any failure here, including runtime exceptions, is logged and rethrown as an
					// ExecutionException with the original as its cause.
					disconnect(descriptor);
				}
				catch (Exception e)
				{
					ControlCenterPlugin.logError(DisconnectHandler.class, "Disconnect failed", e); //$NON-NLS-1$
					throw new ExecutionException("Disconnect failed", e); //$NON-NLS-1$
				}
			}
		};

		run(event, visitor);
		return null;
	}

	/**
	 * Disconnects the server.
	 * 
	 * @param descriptor Descriptor of the server to disconnect.
	 */
	private void disconnect(IServerDescriptor descriptor)
	{
		ServerDescriptorRegistry registry = getServerDescriptorRegistry();
		// With no registry the disconnect goes ahead without a check. The cast requires the
		// descriptor to be a ServerDescriptor.
		if (registry != null && !registry.allowActiveServerDescriptorChange((ServerDescriptor) descriptor, true))
		{
			return;
		}
		descriptor.disconnect();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return {@link IServerDescriptor.ServerState#CONNECTED}.
	 */
	@Override
	IServerDescriptor.ServerState getEnabledState()
	{
		return IServerDescriptor.ServerState.CONNECTED;
	}
}
