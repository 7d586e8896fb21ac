/*
 * Checks that RestServiceExtensionValidator, given an ExtensionConfiguration element without
 * attributes, reports the missing HTTP method on the httpMethod attribute. The validator adds its
 * findings to the passed list instead of throwing, so the test reads them back from that list.
 */
package de.dorrevia.moms.configuration.validator.stack.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class RestServiceExtensionValidatorTest {

    @Test
    void missingHttpMethodIsReportedAtThatAttribute() throws Exception {
        // The element is created in a new empty document and gets no attributes or children, so
        // httpMethod is absent.
        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
                .createElement("ExtensionConfiguration");
        Stack stack = new Stack();
        stack.setName("Orders");
        List<InvalidConfigurationInfo> infos = new ArrayList<>();

        new RestServiceExtensionValidator().validateConfiguration(element, new NodeResolver(), null, null, null,
                infos, stack, null);

        // get(0) throws IndexOutOfBoundsException if nothing was reported, so the test also fails
        // when no problem is found.
        assertEquals("httpMethod", infos.get(0).getChildNodeName());
    }
}
