package de.dorrevia.mtext.docstore.provider;

/**
 * This special provider supports the {@link de.dorrevia.mtext.resource.DocumentName} resolving from an external class.
 * Provider implementations that support resolving must implement this interface.
 */
public interface IResolvingResourceProvider extends IResourceProvider
{
	/**
	 * Controls if references must not have precedence over newly created resources.
	 * 
	 * @param checkReferences if true resources in referenced projects take precedence
	 *           over resources in the active project. If this flag is set to false, resources in the
	 *           active project have precedence over resources in referenced projects.
	 */
	public void setCheckReferencesAtResolve(boolean checkReferences);
}
