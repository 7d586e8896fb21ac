/*
 * Writes a ScriptConf as an element in the script-conf namespace, with each of its scripts as a
 * nested child element. It is the inverse of ScriptConfDeserializer, which collects Script
 * children back under one prop.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.script.conf;

import de.dorrevia.mtext.tonic.data.script.conf.ScriptConf;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ScriptConfSerializer extends AbstractSerializer<ScriptConf> {
  public ScriptConfSerializer() {
    super("ScriptConf");
  }

  protected void serializeElements(ScriptConf value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeElements(value, output, context);

    serializeChildrenIterable(value.getScripts(), output, context);
  }

  /**
   * This is the script-conf namespace, not the tonic dom one used by the provisioning and
   * validation serializers.
   */
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:script-conf";
  }

  public static class Factory implements SerializerFactory<ScriptConf> {
    public ScriptConfSerializer createSerializer() {
      return new ScriptConfSerializer();
    }
  }
}
