/*
 * Reads the explain settings stored as attributes of a launch configuration, each with a fixed
 * default.
 */
package de.dorrevia.mtext.workbench.debug.model;

import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Parameters for explain launch.
 */
public class ExplainLaunchConfigurationParameters extends LaunchConfigurationParameters
{

    /**
     * Attribute keys; the getters use these defaults: close after explain true, use template
     * document true, update template false, template location empty, scenario null.
     */
    public static final String TEMPLATE_DOCUMENT_LOCATION = "templateDocumentLocation";
    public static final String SCENARIO = "scenario";
    public static final String USE_TEMPLATE_DOCUMENT = "useTemplateDocument";
    public static final String UPDATE_TEMPLATE = "updateTemplate";
    public static final String CLOSE_AFTER_EXPLAIN = "closeAfterExplain";

    public ExplainLaunchConfigurationParameters(ILaunchConfiguration launchConfiguration)
    {
        super(launchConfiguration);
    }

    public boolean isCloseAfterExplain()
    {
        return getAttribute(CLOSE_AFTER_EXPLAIN, true);
    }

    public boolean isUseTemplateDocument()
    {
        return getAttribute(USE_TEMPLATE_DOCUMENT, true);
    }

    public boolean isUpdateTemplate()
    {
        return getAttribute(UPDATE_TEMPLATE, false);
    }

    public String getTemplateLocation()
    {
        return getAttribute(TEMPLATE_DOCUMENT_LOCATION, "");
    }

    public String getScenario()
    {
        // The cast selects the String overload of getAttribute for the null default.
        return getAttribute(SCENARIO, (String) null);
    }

}
