/*
 * Rebuilds a ScriptConf from its element. Every nested Script element is deserialized as a child
 * and appended to the Scripts prop, and createDeserializedObject hands that accumulated collection
 * to the ScriptConf constructor.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.script.conf;

import de.dorrevia.mtext.tonic.data.script.conf.Script;
import de.dorrevia.mtext.tonic.data.script.conf.ScriptConf;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ScriptConfDeserializer extends AbstractPropDeserializer<ScriptConf> {
  public ScriptConfDeserializer() {
    super("ScriptConf");
  }

  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();

    registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Script>("Script", Script.class) {
      @Override
      public void processDeserializedChild(Script child) throws SerializationException {
        // addProp accumulates, so several Script elements end up together under Scripts in the
        // order they are processed.
        ScriptConfDeserializer.this.addProp("Scripts", child);
      }
    });
  }

  protected ScriptConf createDeserializedObject() {
    // The unchecked cast relies on Scripts holding only the Script children added above.
    return new ScriptConf((Iterable<Script>) getProp("Scripts"));
  }

  public static class Factory implements AbstractDeserializer.DeserializerFactory<ScriptConf> {
    public ScriptConfDeserializer createDeserializer() {
      return new ScriptConfDeserializer();
    }
  }
}
