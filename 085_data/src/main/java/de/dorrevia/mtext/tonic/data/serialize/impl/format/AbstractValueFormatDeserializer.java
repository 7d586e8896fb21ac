package de.dorrevia.mtext.tonic.data.serialize.impl.format;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Collects props for value formats. The Script child written by AbstractValueFormatSerializer
 * comes back here as the prop "ScriptObject".
 */
public abstract class AbstractValueFormatDeserializer<T extends AbstractValueFormat<?>>
    extends AbstractPropDeserializer<T> {
  protected AbstractValueFormatDeserializer(String serializedClassName) {
    super(serializedClassName);
  }

  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();

    // The element "Script" is stored as the prop "ScriptObject", which the
    // format constructors read, so its handling is registered explicitly.
    registerChildElementProcessor(new ChildElementProcessor<Script>("Script", Script.class) {
      @Override
      public void processDeserializedChild(Script deserializedObject)
          throws SerializationException {
        setProp("ScriptObject", deserializedObject);
      }
    });
  }
}
