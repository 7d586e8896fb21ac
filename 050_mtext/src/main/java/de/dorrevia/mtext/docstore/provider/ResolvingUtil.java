package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;

/**
 * Static helpers only; the class cannot be instantiated.
 */
public final class ResolvingUtil
{
	private ResolvingUtil()
	{
	}

	/**
	 * Resolves the folder of the internal (unresolved, possibly relative) name of a
	 * document against a base project folder. 
	 * 
	 * @param base a folder name which serves as the base of the relative document name,
	 *             or null to keep the folder of the document name
	 * @param name an internal (unresolved, possibly relative) document name
	 * @return the resolved folder name
	 */
	public static FolderName resolveFolderName(FolderName base, DocumentName name)
	throws ProviderException
	{
		try
		{
			// With a null base, the folder is returned as is and cannot fail.
			if (base == null)
				return name.getFolderName();
			
			FolderName resolvedFolderName = base.resolve(name.getFolderName());
			return resolvedFolderName;
		}
		catch (InvalidFolderNameException ex)
		{
			// Wrapped so callers see only ProviderException. The localized message is taken from
			// the cause.
			throw new ProviderException(ex);
		}
	}

	/**
	 * Resolves the internal (unresolved, possibly relative) name of a document
	 * against a base project folder. 
	 * 
	 * @param base a folder name which serves as the base of the relative document name,
	 *             or null to keep the folder of the document name
	 * @param name an internal (unresolved, possibly relative) document name
	 * @return the resolved document name
	 */
	public static DocumentName resolveName(FolderName base, DocumentName name)
	throws ProviderException
	{
		FolderName resolvedFolderName = resolveFolderName(base, name);
		// Only the folder is resolved. The document's own name part is kept unchanged.
		return new DocumentName(resolvedFolderName, name.getName());
	}
}
