/*
 * Adapts the IParameterHandler callback: handleParameter bundles the name, type and persist flag
 * into a ConfigurationParameter and passes it to the package-private hook handleConfigParameter.
 */
package de.dorrevia.moms.configuration.validator.stack.rest;

import de.dorrevia.moms.configuration.extension.stack.ParameterType;
import de.dorrevia.moms.configuration.extension.stack.rest.model.ConfigurationParameter;

public abstract class ConfigurationParameterHandler implements IParameterHandler
{
    @Override
    public void handleParameter(String parameterName, ParameterType parameterType, boolean persistResource)
    {
        ConfigurationParameter configurationParameter = new ConfigurationParameter(parameterType, parameterName, persistResource);

        handleConfigParameter(configurationParameter);
    }

    /**
     * Subclasses in this package decide what happens to each bundled parameter.
     */
    abstract void handleConfigParameter(ConfigurationParameter configurationParameter);
}
