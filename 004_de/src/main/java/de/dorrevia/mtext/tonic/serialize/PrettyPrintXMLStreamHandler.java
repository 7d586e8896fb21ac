/*
 * Adds line breaks and two-space indentation to the XML written through a proxied XMLStreamWriter,
 * then forwards each call to the wrapped writer by reflection. A depth counter and a per-depth map
 * of whether an element has had a child element decide where breaks go, so calls must arrive in
 * document order.
 */
package de.dorrevia.mtext.tonic.serialize;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamWriter;

/**
 * Indents the XML written through a proxied {@link XMLStreamWriter}.
 */
public class PrettyPrintXMLStreamHandler implements InvocationHandler {
    private final XMLStreamWriter target;
    private int depth = 0;
    /**
     * Keyed by depth: true once the element open at that depth gets a child element, which puts
     * its end tag on a new line.
     */
    private final Map<Integer, Boolean> hasChildElement = new HashMap<>();
    private boolean startElementPassed;
    private static final String INDENT_CHAR = "  ";
    private static final String LINEFEED_CHAR = "\n";

    public PrettyPrintXMLStreamHandler(XMLStreamWriter target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        // Example: start a, start b, end, end. Element a starts at depth 0 with no break. Element
        // b gets a break and two spaces. The end tag of b follows it directly because b had no
        // child, while the end tag of a goes on a new line.
        if ("writeStartElement".equals(methodName)) {
            if (depth > 0) {
                hasChildElement.put(depth - 1, true);
            }
            hasChildElement.put(depth, false);
            if (depth > 0) {
                target.writeCharacters(LINEFEED_CHAR);
                target.writeCharacters(repeat(depth, INDENT_CHAR));
            }
            depth++;
            startElementPassed = true;
        } else if ("writeEndElement".equals(methodName)) {
            depth--;
            if (hasChildElement.get(depth)) {
                target.writeCharacters(LINEFEED_CHAR);
                target.writeCharacters(repeat(depth, INDENT_CHAR));
            }
        } else if ("writeEmptyElement".equals(methodName)) {
            // The break is written even at depth 0, and depth stays the same because an empty
            // element has no end tag.
            if (depth > 0) {
                hasChildElement.put(depth - 1, true);
            }
            target.writeCharacters(LINEFEED_CHAR);
            target.writeCharacters(repeat(depth, INDENT_CHAR));
        } else if ("writeComment".equals(methodName)) {
            if (depth > 0 || startElementPassed) {
                target.writeCharacters(LINEFEED_CHAR);
                target.writeCharacters(repeat(depth, INDENT_CHAR));
            }
        }

        Object result;
        try {
            // Unwrapping rethrows the target's own exception, such as XMLStreamException.
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        // A comment before any start element gets its break afterwards instead, so the next item
        // begins on a new line.
        if ("writeComment".equals(methodName) && depth == 0 && !startElementPassed) {
            target.writeCharacters(LINEFEED_CHAR);
        }
        return result;
    }

    private String repeat(int count, String text) {
        StringBuilder builder = new StringBuilder();
        while (count-- > 0) {
            builder.append(text);
        }
        return builder.toString();
    }
}
