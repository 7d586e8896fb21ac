/*
 * Lists the object kinds a task can target, transmitted by their ordinal.
 */
package de.dorrevia.mtext.clientserver.userprops;

public enum ObjectType
{
	PARTICIPANT,
	ROLE,
	/**
	 * TaskUserData decodes these by position, so inserting or reordering constants changes their
	 * meaning on the stream.
	 */
	ATTRIBUTE_DEF,
	ROLE_DICTIONARY,
	ATTR_DICTIONARY,
	DEPARTMENT,
	COMPANY;
}
