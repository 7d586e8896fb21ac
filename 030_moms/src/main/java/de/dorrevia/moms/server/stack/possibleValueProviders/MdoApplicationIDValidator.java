/*
 * Says which parameter types the MDO application ID value provider accepts and gives its name,
 * looked up in MdoValidatorMessages.
 */
package de.dorrevia.moms.server.stack.possibleValueProviders;

import de.dorrevia.moms.configuration.util.passedRuntimeParameters.PossibleValueProviderValidatorIf;
import de.dorrevia.moms.configuration.validator.MdoValidatorMessages;

public class MdoApplicationIDValidator implements PossibleValueProviderValidatorIf
{
    public static final String NAME_KEY = "PassedParameterUtil.valueProvider.MdoApplicationID";

    @Override
    public boolean isTypeValid(String typeName)
    {
        // Only the exact strings Integer and Long pass, and a null gives false because equals is
        // called on the literal.
        return "Integer".equals(typeName) || "Long".equals(typeName);
    }

    @Override
    public String getName()
    {
        return MdoValidatorMessages.getString(NAME_KEY);
    }

}
