/*
 * Gives mailbox target path entries their own type: it adds no state or behaviour and passes its
 * three constructor arguments unchanged to ConfigurationParameter.
 */
package de.dorrevia.moms.configuration.extension.stack.email2;

import de.dorrevia.moms.configuration.extension.stack.ParameterType;
import de.dorrevia.moms.configuration.extension.stack.rest.model.ConfigurationParameter;

/**
 * Instances are the values of the string-keyed mailboxTargetPathParameters map in
 * EmailExtension2Configuration.
 */
public class MailboxTargetPathParameter extends ConfigurationParameter {

    public MailboxTargetPathParameter(ParameterType parameterType, String parameterNameOrResourceNameOrConstantValue, boolean persistResource) {
        super(parameterType, parameterNameOrResourceNameOrConstantValue, persistResource);
    }
}
