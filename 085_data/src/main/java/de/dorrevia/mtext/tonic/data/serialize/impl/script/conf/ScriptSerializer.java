/*
 * Writes a Script as an element in the script-conf namespace with two attributes, name and
 * inBrowser. inBrowser is rendered as text by InBrowserHandlingConverter, so ScriptDeserializer
 * can read it back with the same converter's deconvert.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.script.conf;

import de.dorrevia.mtext.tonic.data.script.conf.InBrowserHandlingConverter;
import de.dorrevia.mtext.tonic.data.script.conf.Script;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ScriptSerializer extends AbstractSerializer<Script> {
  public ScriptSerializer() {
    super("Script");
  }

  protected void serializeAttributes(Script value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeAttributes(value, output, context);

    serializeAttribute("name", value.getName(), output);
    // The converter overload is used because InBrowserHandling is not a plain string attribute.
    serializeAttribute("inBrowser", new InBrowserHandlingConverter(), value.getInBrowser(), output);
  }

  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:script-conf";
  }

  public static class Factory implements SerializerFactory<Script> {
    public ScriptSerializer createSerializer() {
      return new ScriptSerializer();
    }
  }
}
