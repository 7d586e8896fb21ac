/*
 * Checks that a line spacing typed as a number or chosen by its label is turned into a property
 * value and shown back as the same text.
 */
package de.dorrevia.mtext.workbench.common.property;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class FontLinespacingPropertyDescriptorTest {

    private static Object roundTrip(String text) {
        // The proxy returns null from every ISyntaxElement method, giving an element without a
        // font size; a method with a primitive return type would throw instead.
        ISyntaxElement withoutFontSize = (ISyntaxElement) Proxy.newProxyInstance(ISyntaxElement.class.getClassLoader(),
            new Class<?>[] { ISyntaxElement.class }, (proxy, method, args) -> null);
        FontLinespacingPropertyDescriptor descriptor = new FontLinespacingPropertyDescriptor("id", "name");
        return descriptor.propertyToEditor(withoutFontSize, descriptor.editorToProperty(withoutFontSize, text));
    }

    @Test
    void aTypedOrChosenSpacingShowsAgainAsEntered() {
        assertEquals("130", roundTrip("130"));
        // The label comes from Messages, so the test uses the same text the descriptor offers.
        String doubleSpacing = Messages.getString("FontLinespacingPropertyDescriptor.Double");
        assertEquals(doubleSpacing, roundTrip(doubleSpacing));
    }
}
