/*
 * Works like the application name provider: only Character is accepted, and the name is read from
 * MdoValidatorMessages using NAME_KEY.
 */
package de.dorrevia.moms.server.stack.possibleValueProviders;

import de.dorrevia.moms.configuration.util.passedRuntimeParameters.PossibleValueProviderValidatorIf;
import de.dorrevia.moms.configuration.validator.MdoValidatorMessages;

public class MdoModeValidator implements PossibleValueProviderValidatorIf
{
    public static final String NAME_KEY = "PassedParameterUtil.valueProvider.MdoMode";

    @Override
    public boolean isTypeValid(String typeName)
    {
        return "Character".equals(typeName);
    }

    @Override
    public String getName()
    {
        // The name is looked up on each call, and this class keeps no copy of the result.
        return MdoValidatorMessages.getString(NAME_KEY);
    }
}
