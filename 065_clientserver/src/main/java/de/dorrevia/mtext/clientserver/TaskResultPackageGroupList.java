/*
 * Typed list of package group infos; createElement supplies a blank TaskResultPackageGroupInfo
 * with a null ident for each element.
 */
package de.dorrevia.mtext.clientserver;

/**
 * The package group list task result.
 */
public class TaskResultPackageGroupList
	extends TaskResultList<TaskResultPackageGroupInfo>
{
	public TaskResultPackageGroupList(String ident)
	{
		super(ident);
	}
	
	public int getStreamParseableId()
	{
		return 3035;
	}
	
    TaskResultPackageGroupInfo createElement()
	{
		return new TaskResultPackageGroupInfo(null);
	}
}
