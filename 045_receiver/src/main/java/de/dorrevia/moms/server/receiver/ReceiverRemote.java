/*
 * Makes the Receiver property key constants available under a second interface type that adds no
 * members of its own.
 */
package de.dorrevia.moms.server.receiver;

public interface ReceiverRemote extends Receiver {

}
