package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.internalapi.activation.ActivationPackageInformation;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.RemoveActivationPackageException;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;

/**
 * Removes an activation package from the product activation server. The handler asks the user before removing the package
 * and throws an exception in case of problems. 
 */
public class RemoveActivationPackageHandler extends ActivationPackageInformationHandler implements IHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		// Returns whether the packages were removed.
		ActivationPackageInformationVisitor visitor = new ActivationPackageInformationVisitor() {
			@Override
			public boolean visit(List<ActivationPackageInformation> infos) throws ExecutionException
			{
				return removePackage(infos);
			}
		};
		run(event, visitor);
		return null;
	}

	/**
	 * The method is called by execute for each activation server. Asks the user if the packages should be removed, removes them and
	 * returns true if successful. If the user decides not to remove the packages, false is returned.
	 * 
	 * @param infos infos which identify the packages
	 * @return true if packages were removed, false otherwise
	 * @throws ExecutionException if not connected or removing fails
	 */
	private boolean removePackage(List<ActivationPackageInformation> infos) throws ExecutionException
	{
		// Declining here returns false without touching the server.
		boolean confirmed = CommonPlugin.confirmMessage(Messages.getString("RemoveActivationPackageHandler.title_confirm_remove_package"), //$NON-NLS-1$
				Messages.getString("RemoveActivationPackageHandler.msg_remove_package")); //$NON-NLS-1$
		if (confirmed)
		{
			MTextActivationServer server = getMTextActivationServer();
			if (server != null)
			{
				try
				{
					
					boolean isInProgress = false;
					
					// version -2 marks a package that is still being imported
					for(ActivationPackageInformation info: infos) {						
						// One package at -2 is enough to require the extra warning.
						if(-2L == info.getVersion()) {
							isInProgress = true;
							break;
						}
					}					
					
					if(isInProgress) {
						// Second confirmation; declining it returns false and removes nothing.
						confirmed = CommonPlugin.confirmMessage(Messages.getString("RemoveActivationPackageHandler.WarningTitle"), //$NON-NLS-1$
								Messages.getString("RemoveActivationPackageHandler.InProgressWarning")); //$NON-NLS-1$
					}
					
					if(confirmed) {
						server.removeActivationPackage(infos);
						return true;
					}
					return false;
				}
				catch (RemoveActivationPackageException e)
				{
					// Logged and shown to the user, then rethrown so the command fails.
					ControlCenterPlugin.logError(RemoveActivationPackageHandler.class, e.getMessage(), e);
					CommonPlugin.errorMessage(this.getClass(), Messages.getString("RemoveActivationPackageHandler.ERROR_REMOVE_PACKAGE"), e.getLocalizedMessage()); //$NON-NLS-1$
					throw new ExecutionException(e.getLocalizedMessage(), e);
				}
			}
			else
			{
				// Reached only after the user confirmed, when no server is available.
				throw new ExecutionException(Messages.getString("RemoveActivationPackageHandler.msg_not_connected")); //$NON-NLS-1$	
			}
		}
		return false;		
	}

	@Override
	boolean isEnabledForPackageVersion(long version)
	{
		// Removal is offered only for versions -1, -4 and -2; every other version disables the
		// handler.
		if (-1L == version ||
				-4L == version || 
				-2L == version) {
			return true;
		}
		return false;
	}
	
}
