/*
 * A serialization exception that, when handled, first records the current input location and
 * resource name taken from the registered InputContext and then runs the base handling. Without a
 * registered context, neither value is set.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.InputContext;
import de.dorrevia.mtext.tonic.serialize.InputLocation;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public class DOMException extends SerializationException {

  public DOMException(String message) {
    super(message);
  }

  @Override
  protected void handle() {
    InputLocation location;
    InputContext streamReaderInputContext;
    DocumentName resourceName;

    streamReaderInputContext =
      ContextRegistry.getInstance().get(InputContext.class);
    location = null;
    resourceName = null;
    // With a context but no input, the location is set to null while the resource name is still
    // taken from the context.
    if (streamReaderInputContext != null) {
      Input input = streamReaderInputContext.getInput();
      if (input != null) {
        location = input.getLocation();
      }

      resourceName = streamReaderInputContext.getResourceName();
      setLocation(location);
      setResourceName(resourceName);
    }
    super.handle();
  }
}
