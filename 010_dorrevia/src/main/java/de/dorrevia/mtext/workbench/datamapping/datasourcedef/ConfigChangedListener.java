/*
 * Callback with a single method, invoked when a data source configuration changes.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

public interface ConfigChangedListener {

	public void  configChanged();
	
}
