/*
 * Checks how ExtensionConfigurationParser turns an element's class attribute into a loaded
 * extension class, and how ExtensionContext collects result entries under repeated keys.
 */
package de.dorrevia.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class ExtensionConfigurationParserTest
{
    /**
     * Subclass that reaches parseExtensionConfiguration and fixes the attribute name to class.
     */
    private static class Parser extends ExtensionConfigurationParser
    {
        ExtensionConfiguration parse(Element element) throws ExtensionException
        {
            return parseExtensionConfiguration(element, "class");
        }
    }

    /**
     * Builds a detached Extension element; a null name leaves the attribute out.
     */
    private static Element element(String className) throws Exception
    {
        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Extension");
        if (className != null)
        {
            element.setAttribute("class", className);
        }
        return element;
    }

    @Test
    void loadsTheNamedExtensionClass() throws Exception
    {
        // ExtensionContext serves only as a class that is sure to be loadable.
        Element element = element(ExtensionContext.class.getName());

        ExtensionConfiguration configuration = new Parser().parse(element);

        assertSame(ExtensionContext.class, configuration.getExtensionClass());
        // The configuration keeps the very same element.
        assertSame(element, configuration.getConfiguration());
        // A null element yields null rather than an exception.
        assertNull(new Parser().parse(null));
    }

    @Test
    void missingOrUnknownClassIsAnExtensionException() throws Exception
    {
        assertThrows(ExtensionException.class, () -> new Parser().parse(element(null)));
        // An empty attribute fails the same way as a missing one.
        assertThrows(ExtensionException.class, () -> new Parser().parse(element("")));

        ExtensionException e = assertThrows(ExtensionException.class, () -> new Parser().parse(element("no.such.Extension")));
        // The ClassNotFoundException is kept as the cause, and the message names the class.
        assertInstanceOf(ClassNotFoundException.class, e.getCause());
        assertTrue(e.getMessage().contains("no.such.Extension"));
    }

    @Test
    void repeatedResultEntriesAreCollected()
    {
        ExtensionContext context = new ExtensionContext();
        List<String> plainList = List.of("a");
        context.addResultEntry("list", plainList);
        context.addResultEntry("key", "1");
        // A first value is stored as it is.
        assertEquals("1", context.getResultEntries().get("key"));

        context.addResultEntry("key", "2");
        context.addResultEntry("key", "3");
        context.addResultEntry("list", "b");

        // Repeated adds turn the entry into a list in the order of addition.
        assertEquals(List.of("1", "2", "3"), context.getResultEntries().get("key"));
        // A value that already was a List is not merged; it becomes one element beside "b".
        assertEquals(List.of(plainList, "b"), context.getResultEntries().get("list"));
    }
}
