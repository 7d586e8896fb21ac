package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.client.MTextClient;

/**
 * A server side provider that gives access to the M/TEXT client.
 */
public interface IClientServerSideProvider extends IServerSideProvider {
	/**
	 * Returns the M/TEXT client for allowing to derive the necessary
	 * components from it manually.
	 */
	MTextClient getMTextCLient();
}
