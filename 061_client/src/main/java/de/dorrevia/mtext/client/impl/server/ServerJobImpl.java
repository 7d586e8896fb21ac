/*
 * A server job that adds nothing to JobImpl beyond the ServerJob interface.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.server.ServerJob;

public class ServerJobImpl extends JobImpl implements ServerJob
{
	public ServerJobImpl( MTextImpl aMText )
	{
		super( aMText );
	}
}
