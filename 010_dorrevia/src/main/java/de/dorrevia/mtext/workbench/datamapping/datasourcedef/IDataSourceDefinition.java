/*
 * Contract for one kind of data source: it builds its own SWT settings panel from a property
 * prefix and a property set, loads default values, creates the DataSource from an input object and
 * tells registered listeners when its configuration changes.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.resource.IProperties;

import org.eclipse.swt.widgets.Composite;

public interface IDataSourceDefinition
{
	Composite getConfigUI(Composite parent, String propertiesPrefix, IProperties properties);
	
	void loadDefaultConfigValues(String propertiesPrefix, IProperties properties);
	
	IDataSourceDefinitionAction createTitleLinkActivatedRunable();

	DataSource createDataSource(Object input) throws Exception;

	void addConfigChangedListener(ConfigChangedListener configChangedListener);

	void removeConfigChangedListener(ConfigChangedListener configChangedListener);
}
