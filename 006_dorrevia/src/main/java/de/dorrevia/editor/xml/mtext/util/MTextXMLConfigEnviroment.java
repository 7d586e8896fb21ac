/*
 * Recognizes mtext.conf names using the inherited suffix and prefix rules unchanged.
 */
package de.dorrevia.editor.xml.mtext.util;

public class MTextXMLConfigEnviroment extends AbstractXMLConfigEnviroment {
	
	/**
	 * {@inheritDoc}
	 */
	protected String getBasePartFileName() {
		return "mtext.conf";
	}
}
