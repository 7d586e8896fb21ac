/*
 * Callback that receives one named item along with its kind (resource, parameter or user data) and
 * its availability mode.
 */
package de.dorrevia.moms.configuration.viewmodel.stack;

public interface ResourceVisitor
{
	public enum ResourceType
	{
		Resource, Parameter, UserData
	}

	public enum AvailabilityMode
	{
		Available, Provided, Requested, Missing
	}

	public void visit(ResourceType ressourceType, AvailabilityMode availabilityMode, String name);

}
