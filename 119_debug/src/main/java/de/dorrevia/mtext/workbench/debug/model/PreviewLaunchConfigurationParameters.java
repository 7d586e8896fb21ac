/*
 * Typed access to preview launch configuration attributes: the template location, which defaults
 * to an empty string when unset, and the scenario, which defaults to null. The two constants are
 * the attribute keys.
 */
package de.dorrevia.mtext.workbench.debug.model;

import org.eclipse.debug.core.ILaunchConfiguration;

public class PreviewLaunchConfigurationParameters extends LaunchConfigurationParameters
{
    public static final String          TEMPLATE_DOCUMENT_LOCATION = "templateDocumentLocation";
    public static final String          SCENARIO = "scenario";
    
    public PreviewLaunchConfigurationParameters(ILaunchConfiguration launchConfiguration)
    {
        super(launchConfiguration);
    }
    
    public String getTemplateLocation()
    {
        return getAttribute(TEMPLATE_DOCUMENT_LOCATION, "");
    }
    
    public String getScenario()
    {
        return getAttribute(SCENARIO, null);
    }
        
}
