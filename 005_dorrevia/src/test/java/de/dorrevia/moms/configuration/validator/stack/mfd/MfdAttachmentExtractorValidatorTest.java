/*
 * Checks that MfdAttachmentExtractorValidator.configure fails with ConfigurationException when it
 * gets a named stack and the extension class name but no configuration element.
 */
package de.dorrevia.moms.configuration.validator.stack.mfd;

import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.model.stack.Stack;

import org.junit.jupiter.api.Test;

class MfdAttachmentExtractorValidatorTest {

    @Test
    void configureWithoutConfigurationElementFails() {
        Stack stack = new Stack();
        stack.setName("Orders");

        // Every argument except the stack and the class name is null; assertThrows also passes on
        // a subclass of ConfigurationException.
        assertThrows(ConfigurationException.class, () -> new MfdAttachmentExtractorValidator().configure(null, null,
                stack, "de.dorrevia.moms.server.stack.extension.extensions.mfd.MfdAttachmentExtractor", null));
    }
}
