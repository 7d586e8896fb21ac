/*
 * Callback that receives each parameter as a name, a type and a persist-resource flag.
 */
package de.dorrevia.moms.configuration.validator.stack.rest;

import de.dorrevia.moms.configuration.extension.stack.ParameterType;

public interface IParameterHandler
{
    void handleParameter(String parameterName, ParameterType parameterType, boolean persistResource);
}
