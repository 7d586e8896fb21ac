/*
 * Provides one shared static instance; because equals is not overridden, instances compare by
 * identity.
 */
package de.dorrevia.mtext.clientserver.userprops;

public class ResultRemovedValue
{
	public static ResultRemovedValue REMOVED_VALUE = new ResultRemovedValue();
}
