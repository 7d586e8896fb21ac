/*
 * Recognizes moms.conf names; its XML check accepts only the exact moms.conf.xml, never a prefixed
 * variant.
 */
package de.dorrevia.editor.xml.mtext.util;

public class MOmsXMLConfigEnviroment extends AbstractXMLConfigEnviroment {
	
	/**
	 * {@inheritDoc}
	 */
	protected String getBasePartFileName() {
		return "moms.conf";
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isConfigurationFile(String aFileName) {
		return isConfigurationBaseFile(aFileName);
	}
}
