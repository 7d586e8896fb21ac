package de.dorrevia.afpviewer.standalone.rcp.instance;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Instance controller
 */
public interface IInstanceController extends Remote {

	/**
	 * Open files and step into foreground
	 * @param paths The paths of the file to open
	 */
	public void openFiles(String[] paths) throws RemoteException;
}
