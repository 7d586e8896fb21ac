/*
 * Reads the execute-template launch settings: the template location, with an empty string as its
 * default, and the test case, with null as its default. It also holds the launch configuration
 * type id.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.debug;

import org.eclipse.debug.core.ILaunchConfiguration;

public class ExecuteTemplateConfigurationParameters extends LaunchConfigurationParameters
{

    public static final String EXECUTE_TEMPLATE_CONFIGURATION_ID = "de.dorrevia.mtext.tonic.workbench.debug.executeTemplateConfiguration";
    public static final String TEMPLATE_LOCATION = "templateDocumentLocation";
    public static final String TESTCASE = "testcase";
    
    public ExecuteTemplateConfigurationParameters(ILaunchConfiguration launchConfiguration)
    {
        super(launchConfiguration);
    }
    
	public String getTemplateLocation()
    {
    	return getAttribute(TEMPLATE_LOCATION, "");
    }

	public String getTestCase()
    {
    	// Null means no test case is set, or the attribute could not be read.
    	return getAttribute(TESTCASE, null);
    }
}
