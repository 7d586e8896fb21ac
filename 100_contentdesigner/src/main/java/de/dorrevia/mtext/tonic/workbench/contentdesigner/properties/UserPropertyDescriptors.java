package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

/**
 * The properties of a user, e.g. the author of a message: the id and the name, neither of them
 * editable.
 */
public class UserPropertyDescriptors extends PropertyDescriptors
{
	public static final UserPropertyDescriptors INSTANCE = new UserPropertyDescriptors();

	public UserPropertyDescriptors()
	{
		// No element-type row: a user is no element.
		super(false);
		add(CATEGORY_ANNOTATIONS, ID_PROPERTY, new ReadOnlyTextPropertyDescriptorFactory());
		add(CATEGORY_ANNOTATIONS, NAME_PROPERTY, new ReadOnlyTextPropertyDescriptorFactory());
	}
}
