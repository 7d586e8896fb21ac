/*
 * Holds a group name and whether the group runs in parallel; toString returns only the name, so
 * the group displays as its name.
 */
package de.dorrevia.moms.configuration.viewmodel.stack;

public class DocumentGroup
{
	private String name;
	private boolean runParallel;
	
	public DocumentGroup(String name, boolean runParallel)
	{
		this.name = name;
		this.runParallel = runParallel;
	}

	@Override
	public String toString()
	{
		return name;
	}

	public String getName()
	{
		return name;
	}

	public boolean isRunParallel()
	{
		return runParallel;
	}
	
}
