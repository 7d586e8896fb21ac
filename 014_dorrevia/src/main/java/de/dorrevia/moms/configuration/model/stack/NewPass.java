package de.dorrevia.moms.configuration.model.stack;

/**
 * Object model of NewPass element.
 * <p>
 * NewPass is used to start a new pass in a stack processing the current documents again.
 */
public class NewPass extends StackExtension implements StackExtensionOrReference, StackExtensionOrReferenceBase
{
	/**
	 * No fields of its own; all configuration comes from StackExtension.
	 */
	private static final long serialVersionUID = 1L;

}
