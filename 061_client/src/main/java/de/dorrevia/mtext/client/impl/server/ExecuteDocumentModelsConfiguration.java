/*
 * Distinct configuration type that adds nothing to ConfigurationImpl.
 */
package de.dorrevia.mtext.client.impl.server;

public class ExecuteDocumentModelsConfiguration 
			extends ConfigurationImpl  {
	
}
