package de.dorrevia.editor.xml.mtext.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;

/**
 * This IResourceVisitor serves as information builder for configuration servers. This work is done by
 * means of IXMLConfigEnviroment subclasses.
 */
public class ConfigurationResourceVisitor implements IResourceVisitor {
	private IXMLConfigEnviroment[] mXMLConfigEnviroments;
	private Set<IFile> mResources = new HashSet<IFile>();
	private Set<String> mPrefixes = new HashSet<String>();
	
	/**
	 * Creates a new instance of this class.
	 * @param aXMLConfigEnviroments The list of configuration enviroments
	 */
	public ConfigurationResourceVisitor( final List<IXMLConfigEnviroment> aXMLConfigEnviroments) {
		// The set drops duplicate environments but leaves their order unspecified, so when two
		// claim a file, which one wins is not fixed. The array type requires every element to
		// extend AbstractXMLConfigEnviroment, otherwise ArrayStoreException is thrown.
		this.mXMLConfigEnviroments = new HashSet<IXMLConfigEnviroment>( aXMLConfigEnviroments).
				toArray( new AbstractXMLConfigEnviroment[0]);
	}

	/**
	 * @see org.eclipse.core.resources.IResourceVisitor#visit(org.eclipse.core.resources.IResource)
	 */
	public boolean visit( final IResource aResource) throws CoreException {
		final int theType = aResource.getType();
		
		if( theType == IResource.FILE) {
			final IFile theFile = (IFile) aResource;
			final String theName = theFile.getName();
			final int thesize = mXMLConfigEnviroments.length;
			for( int theI = 0; theI < thesize; theI++) {
				final IXMLConfigEnviroment theXMLConfigEnviroment = mXMLConfigEnviroments[ theI];
				if( theXMLConfigEnviroment.isConfigurationFile( theName)||
					theXMLConfigEnviroment.isConfigurationPropertiesFile( theName)) {
					mResources.add( theFile);
					// Never null here because an environment has just claimed the name; the base
					// file adds "".
					final String theServerSpecificPrefix = theXMLConfigEnviroment.resolveConfigurationServerSpecificPrefix( theName);
					mPrefixes.add( theServerSpecificPrefix);
					return true;
				}
			}
		}
		// Always true so the walk descends into every folder.
		return true;
	}
	
	/**
	 * Returns all the data collected in the tree walk.
	 */
	public IFile[] getFiles() {
		// Order is unspecified; each file appears once.
		return mResources.toArray( new IFile[ mResources.size()]);
	}
	
	/**
	 * Returns all unique configuration prefixes found in the tree walk.
	 */
	public String[] getPrefixes() {
		return mPrefixes.toArray( new String[ mPrefixes.size()]);
	}
}
