/*
 * Describes one configured server entry with an editable name and description, a connection state
 * with two values, and a connect call that takes a user name and password. It also exposes the
 * MText handle, resource name, login provider, SSO flag and server type.
 */
package de.dorrevia.mtext.workbench.controlcenter.api;

import de.dorrevia.mtext.api.InsufficientPermissionsException;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.MText;
import de.dorrevia.mtext.api.MTextException;

import java.util.Date;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

public interface IServerDescriptor {

	public String getName();
	
	public void setName(String name);
	
	public String getDescription();
	
	public void setDescription(String description);
	
	public ServerState getState();

	/**
	 * Login and permission failures are declared as their own checked exceptions, next to the
	 * general MTextException.
	 */
	public void connect(String userName, String password) throws IllegalArgumentException, LoginFailedException, InsufficientPermissionsException, MTextException;
	
	public void disconnect();
	
	public MText getMText();

	public String getResourceName();
	
	@Deprecated
	public int getPackageNumber();

	@Deprecated
	public void sendPackages(Date packageDate, IFile[] files) throws ExecutionException;
	
	public String getLoginProvider();
	public boolean useSSO();
    public String getServerType();
	
	public enum ServerState { DISCONNECTED, CONNECTED };

}
