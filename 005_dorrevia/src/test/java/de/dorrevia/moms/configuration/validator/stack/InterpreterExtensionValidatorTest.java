/*
 * Checks which resources the interpreter extension validator requests for event 2 after it has
 * validated an empty configuration element.
 */
package de.dorrevia.moms.configuration.validator.stack;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.moms.configuration.validator.NodeResolver;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class InterpreterExtensionValidatorTest {

    @Test
    void requestsDocumentAndMcjAtEvent2() throws Exception {
        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
                .createElement("InterpreterExtensionConfiguration");
        InterpreterExtensionValidator validator = new InterpreterExtensionValidator();
        // Validation runs first, on an element with no attributes or children, with null or empty
        // values for every other argument.
        validator.validateConfiguration(element, new NodeResolver(), null, null, null, new ArrayList<>(), null, null);

        // List equality depends on order, so ORIG_DOC must be requested before
        // PREV_OR_CURR_STACK_MCJ.
        assertEquals(List.of("ORIG_DOC", "PREV_OR_CURR_STACK_MCJ"), validator.getResourceNamesOfRequestedResources(2));
    }
}
