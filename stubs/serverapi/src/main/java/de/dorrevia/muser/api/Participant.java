/*
 * Stand-in: a participant (a user or group) of the document server's user administration, which is
 * not in the code base. It holds just what this code base asks of it.
 */
package de.dorrevia.muser.api;

/**
 * A user known to the server, by its unique id and its login name.
 */
public interface Participant
{
	/** The participant's unique id. */
	String getUID();

	/** The login name the participant signs in with. */
	String getName();
}
