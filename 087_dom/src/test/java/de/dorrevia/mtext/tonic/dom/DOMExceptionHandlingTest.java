/*
 * Checks how HandlerPriorityException.globalHandler treats a DOMException. When a
 * ContextExceptionHandler and an InputContext are pushed on the shared ContextRegistry, the
 * exception goes to the handler and picks up the input's location and the resource name. When no
 * handler is pushed, it comes back wrapped in a RuntimeException. Pops run in a finally block so
 * the shared registry is left as it was for later tests.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.exception.HandlerPriorityException;
import de.dorrevia.mtext.tonic.serialize.InputContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import org.junit.jupiter.api.Test;

import javax.xml.stream.XMLInputFactory;
import java.io.StringReader;
import java.util.Iterator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A serialization error raised while a document is read goes to the registered exception handler
 * together with the position in the document, so that it can be shown at its source.
 */
class DOMExceptionHandlingTest {

    @Test
    void handlerReceivesErrorWithInputLocationAndResourceName() throws Exception {
        XMLStreamReaderInput input = new XMLStreamReaderInput(XMLInputFactory.newInstance()
                .createXMLStreamReader(new StringReader("<Root>\n  <Par/>\n</Root>")));
        input.next();
        input.next();
        input.next();
        DocumentName resourceName = new DocumentName("\\templates\\letter.tonic");
        ContextExceptionCollector collector = new ContextExceptionCollector();
        // The handler is pushed before the input context and popped after it, so the registry is
        // unwound last-in first-out.
        ContextRegistry.getInstance().push(ContextExceptionHandler.class, collector);
        ContextRegistry.getInstance().push(InputContext.class, new InputContext(input, resourceName));
        DOMException exception = new DOMException("Unknown element");
        try {
            HandlerPriorityException.globalHandler(exception);
        } finally {
            ContextRegistry.getInstance().pop(InputContext.class);
            ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
        }

        Iterator<Exception> collected = collector.getAllExceptions().iterator();
        assertSame(exception, collected.next());
        assertFalse(collected.hasNext());
        assertEquals(2, exception.getLocation().getLineNumber());
        assertEquals(resourceName, exception.getResourceName());
    }

    @Test
    void errorWithoutHandlerIsRethrown() {
        DOMException exception = new DOMException("Unknown element");
        // No ContextExceptionHandler is pushed here, so globalHandler throws a RuntimeException
        // whose cause is the same DOMException instance.
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> HandlerPriorityException.globalHandler(exception));
        assertSame(exception, thrown.getCause());
    }
}
