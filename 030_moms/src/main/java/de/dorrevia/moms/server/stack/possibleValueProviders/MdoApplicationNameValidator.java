/*
 * Accepts only the Character type for the MDO application name value provider and looks up its
 * name in MdoValidatorMessages under NAME_KEY.
 */
package de.dorrevia.moms.server.stack.possibleValueProviders;

import de.dorrevia.moms.configuration.util.passedRuntimeParameters.PossibleValueProviderValidatorIf;
import de.dorrevia.moms.configuration.validator.MdoValidatorMessages;

public class MdoApplicationNameValidator implements PossibleValueProviderValidatorIf
{

    public static final String NAME_KEY = "PassedParameterUtil.valueProvider.MdoApplicationName";

    @Override
    public boolean isTypeValid(String typeName)
    {
        // The match is case-sensitive, and a null typeName returns false instead of throwing.
        return "Character".equals(typeName);
    }

    @Override
    public String getName()
    {
        return MdoValidatorMessages.getString(NAME_KEY);
    }

}
