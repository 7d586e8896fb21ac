package de.dorrevia.editor.xml.mtext.util;

import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Manager for a list of IXMLConfigEnviroment instances.
 */
public class XMLConfigEnviromentManager implements IXMLConfigEnviroment {

	
	private IXMLConfigEnviroment[] mXMLConfigEnviromentList;
	
	/**
	 * Creates a new instance of this class.
	 * @param aXMLConfigEnviroments The list of IXMLConfigEnviroment instances to manage.
	 */
	public XMLConfigEnviromentManager(final IXMLConfigEnviroment ...aXMLConfigEnviroments) {
		// Shallow copy, so later changes to the caller's array do not alter this list.
		this.mXMLConfigEnviromentList = aXMLConfigEnviroments.clone();
	}

	/**
	 * Resolves the configuration files inside the 'Configuration' project.
	 * @return The list of configuration files that was found.
	 */
	public IFile[] resolveConfigurationFiles() {
		final IProject theProject = getConfigurationProject();
		// A missing or closed project yields an empty array rather than an error.
		if( theProject == null || !theProject.isAccessible()) {
			return new IFile[0];
		}
		// A fresh visitor per call keeps results from piling up across calls; each call walks the
		// whole project again.
		final ConfigurationResourceVisitor theVisitor = new ConfigurationResourceVisitor( 
				Arrays.asList( this.mXMLConfigEnviromentList));
		try {
			theProject.accept( theVisitor);
		} catch( final CoreException aCoreException) {
			// Wrapped unchecked so callers need not declare CoreException.
			throw new RuntimeException( aCoreException);
		}
		final IFile[] theResult = theVisitor.getFiles();
		return theResult;
	}
	
	/**
	 * Resolves all configuration prefixes found. Configuration prefixes are single examples of the mtext-prefix.conf.xml source files.
	 */
	public String[] resolveConfigurationPrefixes() {
		IProject theProject = getConfigurationProject();
		if( theProject == null || !theProject.isAccessible()) {
			return new String[0];
		}
		final ConfigurationResourceVisitor theVisitor = new ConfigurationResourceVisitor( 
				Arrays.asList( this.mXMLConfigEnviromentList));
		try {
			theProject.accept( theVisitor);
		} catch( final CoreException aCoreException) {
			throw new RuntimeException( aCoreException);
		}
		// Duplicates are removed; the base file contributes "".
		final String[] theResult = theVisitor.getPrefixes();
		return theResult;
	}
    
	/**
	 * Tries to lookup the 'Configuration' project from the Workspace.
	 * @return The project or null when the project does not exist
	 */
	public static IProject getConfigurationProject() {
		final IWorkspace theWorkspace = ResourcesPlugin.getWorkspace();
		final IWorkspaceRoot theRoot = theWorkspace.getRoot();
		final IProject theProject = theRoot.getProject("Configuration");
		boolean theAccess = theProject.isAccessible();
		if( !theAccess) {
			return null;
		}
		return theProject;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isConfigurationFile(IFile aFile) {
		String theFileName = aFile.getName();
		return isConfigurationFile(theFileName);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isConfigurationFile(String aFileName) {
		int thesize = this.mXMLConfigEnviromentList.length;
		// True as soon as any environment accepts the name, in constructor order; an empty list
		// always gives false.
		for( int theI = 0; theI < thesize; ++theI) {
			IXMLConfigEnviroment theXMLConfigEnviroment = this.mXMLConfigEnviromentList[theI];
			if( theXMLConfigEnviroment.isConfigurationFile(aFileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isConfigurationPropertiesFile(IFile aFile) {
		String theFileName = aFile.getName();
		return isConfigurationPropertiesFile(theFileName);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isConfigurationPropertiesFile(String aFileName) {
		int thesize = this.mXMLConfigEnviromentList.length;
		for( int theI = 0; theI < thesize; ++theI) {
			IXMLConfigEnviroment theXMLConfigEnviroment = this.mXMLConfigEnviromentList[theI];
			if( theXMLConfigEnviroment.isConfigurationPropertiesFile(aFileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isConfigurationBaseFile(IFile aFile) {
		String theFileName = aFile.getName();
		return isConfigurationBaseFile(theFileName);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isConfigurationBaseFile(String aFileName) {
		int thesize = this.mXMLConfigEnviromentList.length;
		for( int theI = 0; theI < thesize; ++theI) {
			IXMLConfigEnviroment theXMLConfigEnviroment = this.mXMLConfigEnviromentList[theI];
			if( theXMLConfigEnviroment.isConfigurationBaseFile(aFileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public String resolveConfigurationServerSpecificPrefix(IFile aFile) {
		String theFileName = aFile.getName();
		return resolveConfigurationServerSpecificPrefix(theFileName);
	}

	/**
	 * {@inheritDoc}
	 */
	public String resolveConfigurationServerSpecificPrefix(String aName) {
		// Null when no managed environment claims the name.
		IXMLConfigEnviroment theXMLConfigEnviroment = getXMLConfigEnviroment(aName);
		if( theXMLConfigEnviroment != null) {
			return theXMLConfigEnviroment.resolveConfigurationServerSpecificPrefix( aName);
		}
		return null;
	}

	/**
	 * Returns that IXMLConfigEnviroment instance that handles the given configuration file name.
	 */
	public IXMLConfigEnviroment getXMLConfigEnviroment(IFile aFile) {
		String theFileName = aFile.getName();
		return getXMLConfigEnviroment(theFileName);
	}

	/**
	 * Returns that IXMLConfigEnviroment instance that handles the given configuration file name.
	 */
	public IXMLConfigEnviroment getXMLConfigEnviroment(String aName) {
		int thesize = this.mXMLConfigEnviromentList.length;
		for( int theI = 0; theI < thesize; ++theI) {
			IXMLConfigEnviroment theXMLConfigEnviroment = this.mXMLConfigEnviromentList[theI];
			// The first environment in constructor order that claims the name as XML or properties
			// wins, so order decides overlapping names.
			if( theXMLConfigEnviroment.isConfigurationFile(aName) || theXMLConfigEnviroment.isConfigurationPropertiesFile( aName)) {
				return theXMLConfigEnviroment;
			}
		}
		return null;
	}
}
