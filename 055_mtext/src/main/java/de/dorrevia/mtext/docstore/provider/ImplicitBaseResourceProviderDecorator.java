/*
 * Wraps another resource provider and replaces a null base folder with a fixed implicit base
 * before delegating. Only the five overloads overridden here make that substitution; each calls
 * resolveBase first and then the same overload on the superclass with the resolved base, so any
 * other overload hands a null base to the superclass unchanged.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class ImplicitBaseResourceProviderDecorator extends ResourceProviderDecorator {

	/**
	 * Fallback folder set once in the constructor; it may itself be null, in which case
	 * resolveBase also returns null.
	 */
	private FolderName mImplicitBase;

	public ImplicitBaseResourceProviderDecorator(IResourceProvider provider, FolderName implicitBase) {
		super(provider);
		mImplicitBase = implicitBase;
	}
	
	/**
	 * A non-null base always wins: with an implicit base P, a null base yields P, while an
	 * explicit base Q yields Q even though P is set.
	 */
	private FolderName resolveBase(FolderName base) {
		return base != null 
			? base 
			: mImplicitBase;
	}

	@Override
	public IResource loadResource(FolderName base, DocumentName name, ResourceType resourceType, String password, Date validAt, String versionHash) throws ProviderException {
		base = resolveBase(base);
		return super.loadResource(base, name, resourceType, password, validAt, versionHash);
	}

	@Override
	public void listResources(IResourceInfoCollection listCollector, FolderName base, String namePrefix, ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale language)
			throws ProviderException {
		base = resolveBase(base);
		super.listResources(listCollector, base, namePrefix, resourceType, validAt, recurseSubdirectories, language);
	}

	@Override
	public void listProjectResources(IResourceInfoCollection listCollector, FolderName base, String namePrefix, ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale language)
			throws ProviderException {
		base = resolveBase(base);
		super.listProjectResources(listCollector, base, namePrefix, resourceType, validAt, recurseSubdirectories, language);
	}

	@Override
	public DocumentName resolveResourceName(FolderName base, DocumentName name, ResourceType resourceType, Date versionDate) throws ProviderException {
		base = resolveBase(base);
		return super.resolveResourceName(base, name, resourceType, versionDate);
	}
	

	/**
	 * Substituted here as well so that bulk loads resolve relative names against the same folder
	 * as a single load.
	 */
	@Override
	public <T extends IResource> void loadResources(FolderName base, DocumentName name, ResourceType resourceType, String password, Date versionDate, Collection<T> resources) throws ProviderException {
		base = resolveBase(base);
		super.loadResources(base, name, resourceType, password, versionDate, resources);
	}
	
	
}
