/*
 * The tests build a Configuration with one Stack named Letters, serialize it with ObjectMarshaller
 * and parse the string into a DOM. XPaths made by ExtensionOwner and MarkingWrapper are then
 * evaluated against that DOM. In two tests the DOM is first passed to saveConfigurations, and one
 * of these reads it back through ConfigurationParser. Extensions enter the stack either directly
 * or through createMarkingConfigurationWrapper, which adds a new extension to the stack's list.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.moms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.dorrevia.moms.configuration.ConfigurationParser;
import de.dorrevia.moms.configuration.DOMforConfigurationParser;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Marking;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.mtext.workbench.markingdesigner.utils.ObjectMarshaller;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The marking designer saves the moms configuration, and a stack's extension stands where the
 * designer's owner of that stack looks for it.
 */
class ExtensionOwnerTest {

    @Test
    void savedStackExtensionIsFoundByItsOwnersPath() throws Exception {
        StackExtension extension = new StackExtension();
        extension.setName("Marks");
        // The class name is stored as given; only the name attribute is asserted.
        extension.setClassName("de.dorrevia.moms.server.stack.extension.extensions.marking.MarkingExtension");
        Stack stack = new Stack();
        stack.setName("Letters");
        stack.getStackExtensionsOrReferences().add(extension);
        Configuration configuration = new Configuration();
        configuration.getStacks().add(stack);

        String xml = ObjectMarshaller.serializeConfiguration(configuration);
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml)));
        // The owner's path for this stack must select the StackExtension element in the serialized
        // document.
        Element found = (Element) XPathFactory.newInstance().newXPath()
            .evaluate(new ExtensionOwner(null, stack).createXPath(), document, XPathConstants.NODE);

        assertEquals("Marks", found.getAttribute("name"));
    }

    @Test
    void newMarkingExtensionOfAStackIsSaved() throws Exception {
        Stack stack = new Stack();
        stack.setName("Letters");
        Configuration configuration = new Configuration();
        configuration.getStacks().add(stack);
        // The stack's list was empty; this call adds the new extension to it, and the returned
        // wrapper is not kept.
        new ExtensionOwner(null, stack).createMarkingConfigurationWrapper("", true);

        // the new extension's configuration is a placeholder until the designer fills it in on saving
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(ObjectMarshaller.serializeConfiguration(configuration))));

        // local-name() matches the elements whatever namespace the marshaller writes.
        assertNotNull(XPathFactory.newInstance().newXPath().evaluate(
            "//*[local-name()='StackExtension']/*[local-name()='ExtensionConfiguration']", document, XPathConstants.NODE));
    }

    @Test
    void savedMarkingComesBackWhenTheFileIsReadAgain() throws Exception {
        Stack stack = new Stack();
        stack.setName("Letters");
        Configuration configuration = new Configuration();
        configuration.getStacks().add(stack);
        ExtensionOwner owner = new ExtensionOwner(null, stack);
        Marking marking = new Marking();
        marking.setName("OMR");
        // The wrapper's creation puts the extension into the stack, so get(0) below finds it; the
        // marking is added to its configuration afterward.
        owner.createMarkingConfigurationWrapper("", false).getMarkingConfiguration().getMarkings().add(marking);
        StackExtension extension = (StackExtension) stack.getStackExtensionsOrReferences().get(0);
        // The extension gets id 1 before it is serialized.
        extension.setId(1);

        // saved as the designer saves it, then read back as it reads a file
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(ObjectMarshaller.serializeConfiguration(configuration))));
        Element saved = (Element) document.getElementsByTagName("StackExtension").item(0);
        // saveConfigurations receives the saved element and its TMP_DOM_NODE_ID attribute node and
        // writes the owner's markings into the DOM, which the read below depends on.
        owner.saveConfigurations(saved.getAttributeNode(MomsConfigurationHandler.TMP_DOM_NODE_ID), saved);
        // The namespace is stripped from the document element before it is handed to the parser.
        Configuration read = new ConfigurationParser().loadMomsConfigurationFromDomNode(
            DOMforConfigurationParser.stripNamespaceFromConf(document.getDocumentElement()));
        // The owner is built on the stack read back, not on the original, so the marking can only
        // come from the DOM.
        ExtensionOwner reopened = new ExtensionOwner(null, read.getStacks().get(0));
        reopened.loadExtensionConfiguration();

        assertEquals("OMR", reopened.getAllMarkingWrappers().get(0).getMarking().getName());
    }

    @Test
    void savedMarkingWithAnApostropheInItsNameIsFoundByItsPath() throws Exception {
        Stack stack = new Stack();
        stack.setName("Letters");
        Configuration configuration = new Configuration();
        configuration.getStacks().add(stack);
        ExtensionOwner owner = new ExtensionOwner(null, stack);
        MarkingConfigurationWrapper markings = owner.createMarkingConfigurationWrapper("", false);
        Marking marking = new Marking();
        // An apostrophe cannot stand inside an XPath 1.0 string literal quoted with the same
        // character, so the path must handle the name some other way.
        marking.setName("Peter's OMR");
        markings.getMarkingConfiguration().getMarkings().add(marking);
        ((StackExtension) stack.getStackExtensionsOrReferences().get(0)).setId(1);
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(ObjectMarshaller.serializeConfiguration(configuration))));
        Element saved = (Element) document.getElementsByTagName("StackExtension").item(0);
        owner.saveConfigurations(saved.getAttributeNode(MomsConfigurationHandler.TMP_DOM_NODE_ID), saved);

        // A MarkingWrapper for the marking inside the saved configuration supplies the path looked
        // up here.
        Element found = (Element) XPathFactory.newInstance().newXPath()
            .evaluate(new MarkingWrapper(null, marking, markings, false).createXPath(), document, XPathConstants.NODE);

        assertEquals("Peter's OMR", found.getAttribute("name"));
    }
}
