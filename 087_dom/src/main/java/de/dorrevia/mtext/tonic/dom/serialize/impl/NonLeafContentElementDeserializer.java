/*
 * Base deserializer for content elements that have children. It adds a "Language" child processor,
 * which stores a ScriptableLanguage on the builder, to the processors the content-element
 * superclass registers.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.NonLeafContentElement;
import de.dorrevia.mtext.tonic.dom.ScriptableLanguage;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public abstract class NonLeafContentElementDeserializer<T extends NonLeafContentElement<?, ?, ?, ?, ?>,
    B extends NonLeafContentElement.Builder<T, B, ?>> extends ContentElementDeserializer<T, B> {

  protected NonLeafContentElementDeserializer(String serializedClassName) {
    super(serializedClassName);
  }

  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();
    // Subclasses that override initChildElementProcessors must call super so that this processor
    // stays registered.
    registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ScriptableLanguage>("Language",
        ScriptableLanguage.class) {
      public void processDeserializedChild(ScriptableLanguage language) throws SerializationException {
        mBuilder.setLanguage(language);
      }
    });
  }

}
