package de.dorrevia.moms.configuration.model.stack;

/**
 * Object model of Persist element.
 * <p>
 * This class extends StackExtension so that the Persist element can occur inside a stack
 * as well as inside an extension pack (same as NewPass element).
 */
public class Persist extends StackExtension implements StackExtensionOrReference, StackExtensionOrReferenceBase
{
	private static final long serialVersionUID = 1L;

	/**
	 * Both fields stay null when the no-argument constructor is used.
	 */
	private String event;
	
	// group name of the group which should be persisted
	private String groupName;

	public Persist()
	{
	}

	/**
	 * Convenience constructor for creating a Persist element in code with both values set at once.
	 */
	public Persist(String event, String groupName)
	{
		this.event = event;
		this.groupName = groupName;
	}

	// --------------------------------------------------------------------------------------------
	// the getters and setters needed by beanutils
	// --------------------------------------------------------------------------------------------
	public void setEvent(String event)
	{
		this.event = event;
	}

	public String getEvent()
	{
		return event;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}
}
