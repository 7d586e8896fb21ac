package de.dorrevia.editor.xml.mtext.util;

import org.eclipse.core.resources.IFile;

/**
 * Interface that modularizes the configuration enviroment knowledge of different applications.
 */
public interface IXMLConfigEnviroment {
	
	/**
	 * Returns true if the input file name points to a XML configuration file name (for example mtext-ams.conf.xml)
	 */
	boolean isConfigurationFile( final IFile aFile);
	
	/**
	 * Same test on a bare file name; matching uses the name only, never the path.
	 */
	boolean isConfigurationFile( final String aFileName);
	
	/**
	 * Returns true if the input file name points to a properties file  (for example mtext-ams.conf.properties)
	 */
	boolean isConfigurationPropertiesFile( final IFile aFile);
	
	/**
	 * Same test on a bare file name; matching uses the name only, never the path.
	 */
	boolean isConfigurationPropertiesFile( final String aFileName);
	
	/**
	 * Resolves the configuration prefix. 
	 */
	String resolveConfigurationServerSpecificPrefix( final IFile aFile);
	
	/**
	 * Resolves the configuration prefix. 
	 */
	String resolveConfigurationServerSpecificPrefix( final String aFileName);
	
	/**
	 * Returns true if the input file name points to a XML configuration file name. (that
	 * is not a explicit server specific file).
	 */
	boolean isConfigurationBaseFile( final IFile aFile);
	
	/**
	 * Returns true if the input file name points to a XML configuration file name. (that
	 * is not a explicit server specific file).
	 */
	boolean isConfigurationBaseFile( final String aFileName);
}
