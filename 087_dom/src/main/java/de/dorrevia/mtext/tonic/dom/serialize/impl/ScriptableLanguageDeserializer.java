/*
 * Reads a ScriptableLanguage element whose Script is adopted into it rather than nested under a
 * named child. The adopted processor stores that Script as prop ScriptObject. Once reading is
 * done, createDeserializedObject passes it to the ScriptableLanguage constructor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.ScriptableLanguage;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for {@link ScriptableLanguage}
 */
public class ScriptableLanguageDeserializer extends AbstractPropDeserializer<ScriptableLanguage> {

    public static class Factory implements DeserializerFactory<ScriptableLanguage> {

        public ScriptableLanguageDeserializer createDeserializer() {
            return new ScriptableLanguageDeserializer();
        }
    }

    public ScriptableLanguageDeserializer() {
        super("ScriptableLanguage");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class) {
            @Override
            public void processDeserializedAdopted(Script adoptedValue) throws SerializationException {
                // The key ScriptObject must match the key read by getProp in
                // createDeserializedObject.
                setProp("ScriptObject", adoptedValue);
            }
        });
    }

    @Override
    protected ScriptableLanguage createDeserializedObject() {
        return new ScriptableLanguage(this.<Script>getProp("ScriptObject"));
    }

}
