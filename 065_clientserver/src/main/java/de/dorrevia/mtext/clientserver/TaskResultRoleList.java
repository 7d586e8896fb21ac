/*
 * Typed list of ResultRoleInformation; createElement gives a new, empty ResultRoleInformation for
 * each entry.
 */
package de.dorrevia.mtext.clientserver;

public class TaskResultRoleList extends TaskResultList<ResultRoleInformation>
{
	public TaskResultRoleList(String ident)
	{
		super(ident);
	}

	public int getStreamParseableId()
	{
		return 3040;
	}

	ResultRoleInformation createElement()
	{
		return new ResultRoleInformation();
	}
}
