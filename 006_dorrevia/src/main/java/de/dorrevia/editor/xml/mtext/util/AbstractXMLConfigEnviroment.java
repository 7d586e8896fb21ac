/*
 * Classifies configuration file names by suffix and extracts the server-specific prefix in front
 * of that suffix. Subclasses supply only a base part such as mtext.conf, and every other name is
 * derived from it: the base XML name mtext.conf.xml and the specific suffixes -mtext.conf.xml and
 * -mtext.conf.properties. resolveConfigurationServerSpecificPrefix runs the base-file, XML and
 * properties checks in that order and cuts the name just before the matching suffix. The IFile
 * overloads of the two classification checks pass the file name to the String overloads.
 */
package de.dorrevia.editor.xml.mtext.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Default implementation for the IXMLConfigEnviroment interface.
 */
public abstract class AbstractXMLConfigEnviroment implements IXMLConfigEnviroment {
	
	/**
	 * Returns the Part of the file name that is common for all specific naming variants (For example mtext.conf)
	 */
	protected abstract String getBasePartFileName();
	
	protected String getConfSuffixName() {
		return getBasePartFileName() + ".xml";
	}

	protected String getPropSuffixName() {
		return getBasePartFileName() + ".properties";
	}
	
	/**
	 * Returns the suffix of specific XML configuration files. (For example mtext-plsupport.conf.xml)
	 */
	protected String getConfSpecificSuffixName() {
		// With base part mtext.conf this yields -mtext.conf.xml, so prod-mtext.conf.xml matches
		// while the bare mtext.conf.xml does not.
		return getSpecificSuffixName( getConfSuffixName());
	}
	
	/**
	 * Returns the suffix of specific properties files. (For example mtext-plsupport.conf.properties)
	 */
	protected String getPropSpecificSuffixName() {
		return getSpecificSuffixName( getPropSuffixName());
	}
	
	protected static String getSpecificSuffixName( final String aBaseName) {
		final String theSeparatorChar = "-";
		// The hyphen sits between the server prefix and the base name, so both suffix matching and
		// prefix extraction depend on it.
		return theSeparatorChar + aBaseName;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isConfigurationFile( final IFile aFile) {
		final String theFileName = aFile.getName();
		return isConfigurationFile( theFileName);
	}
	
	/**
	 * @see IXMLConfigEnviroment#isConfigurationPropertiesFile(String)
	 */
	public boolean isConfigurationPropertiesFile( final IFile aFile) {
		final String theFileName = aFile.getName();
		return isConfigurationPropertiesFile( theFileName);
	}
	
	/**
	 * @see IXMLConfigEnviroment#resolveConfigurationServerSpecificPrefix(String)
	 */
	public String resolveConfigurationServerSpecificPrefix( final String aFileName) {
		// The base file has no server prefix, so it maps to the empty string rather than null.
		if( isConfigurationBaseFile( aFileName)) {
			return "";
		}
		if( isConfigurationFile( aFileName)) {
			final String theSuffix = getConfSpecificSuffixName();
			// For prod-mtext.conf.xml (19 chars) and the suffix -mtext.conf.xml (15 chars), theI
			// starts at 4, the hyphen. The loop steps back over any characters that are not
			// letters or digits and stops on 'd' at 3, so substring(0, 4) gives prod.
			int theI = aFileName.length() - theSuffix.length();
			while( !Character.isLetterOrDigit( aFileName.charAt( theI))) {
				theI--;
			}
			final String theResult = aFileName.substring( 0, theI + 1);
			return theResult;
		}
		if( isConfigurationPropertiesFile( aFileName)) {
			final String theSuffix = getPropSpecificSuffixName();
			// Same trimming as the XML case, measured against the properties suffix, so
			// prod-mtext.conf.properties also gives prod.
			int theI = aFileName.length() - theSuffix.length();
			while( !Character.isLetterOrDigit( aFileName.charAt( theI))) {
				theI--;
			}
			final String theResult = aFileName.substring( 0, theI + 1);
			return theResult;
		}
		
		// Names that pass none of the three checks give null, which callers must handle.
		return null;
	}
	
	/**
	 * @see IXMLConfigEnviroment#isConfigurationFile(String)
	 */
	public boolean isConfigurationFile( final String aFileName) {
		final String theConfSpecificSuffixName = getConfSpecificSuffixName();
		// A null name is rejected before endsWith runs. Otherwise a name counts as XML
		// configuration if it is exactly the base name or ends with the specific suffix.
		if( (aFileName == null) ||
			(!isConfigurationBaseFile( aFileName) && !aFileName.endsWith( theConfSpecificSuffixName))) {
			return false;
		}
		return true;		
	}
	
	/**
	 * Tries to lookup the 'Configuration' project from the Workspace.
	 * @return The project or null when the project does not exist
	 */
	public static IProject getConfigurationProject() {
		// Looks up the workspace project named Configuration; when it is not accessible (missing
		// or closed), null is returned, so callers must check for it.
		IWorkspace theWorkspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot theRoot = theWorkspace.getRoot();
		IProject theProject = theRoot.getProject("Configuration");
		boolean theAccess = theProject.isAccessible();
		if( !theAccess) {
			return null;
		}
		return theProject;
	}
	
	/**
	 * @see IXMLConfigEnviroment#isConfigurationBaseFile(String)
	 */
	public boolean isConfigurationBaseFile( final String aFileName) {
		final String theConfSuffixName = getConfSuffixName();
		// Calling equals on the derived name makes a null argument simply false, and only an exact
		// match counts.
		return theConfSuffixName.equals( aFileName);
	}

	/**
	 * @see IXMLConfigEnviroment#isConfigurationPropertiesFile(String)
	 */
	public boolean isConfigurationPropertiesFile( final String aFileName) {
		final String thePropSpecificSuffixName = getPropSpecificSuffixName();
		// There is no base-file case here: a bare mtext.conf.properties does not end with
		// -mtext.conf.properties and is rejected.
		if( (aFileName == null) || !aFileName.endsWith( thePropSpecificSuffixName)) {
			return false;
		}
		return true;		
	}

	/**
	 * @see IXMLConfigEnviroment#resolveConfigurationServerSpecificPrefix(IFile)
	 */
	public String resolveConfigurationServerSpecificPrefix( final IFile aFile) {
		throw new UnsupportedOperationException( "Not yet implemented method");
	}

	/**
	 * @see IXMLConfigEnviroment#isConfigurationBaseFile(IFile)
	 */
	public boolean isConfigurationBaseFile( final IFile aFile) {
		throw new UnsupportedOperationException( "Not yet implemented method");
	}
}
