/*
 * Rebuilds a Script from attributes alone. name is stored as-is, and inBrowser is turned into an
 * InBrowserHandling by InBrowserHandlingConverter.deconvert. Both become props that
 * createDeserializedObject passes to the Script constructor, and no child element processors are
 * registered here.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.script.conf;

import de.dorrevia.mtext.tonic.data.script.conf.InBrowserHandling;
import de.dorrevia.mtext.tonic.data.script.conf.InBrowserHandlingConverter;
import de.dorrevia.mtext.tonic.data.script.conf.Script;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ScriptDeserializer extends AbstractPropDeserializer<Script> {
  public ScriptDeserializer() {
    super("Script");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
    super.deserializeAttributes(input, context);

    setProp("Name", input.getAttributeValue("name"));
    // A fresh converter is made per element; InBrowserHandlingConverter alone decides what an
    // absent inBrowser attribute turns into.
    setProp("InBrowser", new InBrowserHandlingConverter().deconvert(input.getAttributeValue("inBrowser")));
  }

  protected Script createDeserializedObject() {
    // The prop keys read here must match the ones set in deserializeAttributes.
    return new Script(
        (String) getProp("Name"),
        (InBrowserHandling)getProp("InBrowser")
    );
  }

  public static class Factory implements AbstractDeserializer.DeserializerFactory<Script> {
    public ScriptDeserializer createDeserializer() {
      return new ScriptDeserializer();
    }
  }
}
