/*
 * Adds a regressionTest flag to the inherited key-value configuration; when unset, it reads as
 * false.
 */
package de.dorrevia.mtext.client.impl.server;

public class ExecuteDocumentDataBindingConfiguration 
			extends ConfigurationImpl  {
	
    public void setRegressionTest(boolean value) {
        put("regressionTest", value);
    }

    public boolean isRegressionTest() {
        return getBooleanValue("regressionTest", false);
    }
	
}
