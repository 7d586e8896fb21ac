/*
 * Writes the attributes shared by inline-field elements: it adds a field id, a form id and a
 * localizable description to whatever the non-leaf content base writes. Concrete subclasses pass
 * the element name to the constructor and get the dom namespace from this class.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Abstract base serializer for all {@link AbstractInlineField}
 *
 * @param <T>
 */
public abstract class AbstractInlineFieldSerializer<T extends AbstractInlineField> extends
    NonLeafContentElementSerializer<T> {

  /**
   * Constructs an AbstractInlineFieldSerializer
   * 
   * @param serializedClassName Name of the serialized class
   */
  protected AbstractInlineFieldSerializer(String serializedClassName) {
    super(serializedClassName);
  }

  @Override
  protected void serializeAttributes(T value,
                                     Output output,
                                     SerializerContext context)
      throws SerializationException {
    // The parent's attributes are written first, so the inherited ones come before fieldId and
    // formId in the output.
    super.serializeAttributes(value, output, context);
    
    serializeAttribute("fieldId", value.getFieldId(), output);
    serializeAttribute("formId", value.getFormId(), output);
    
    // The description is written as a multi-attribute, with LocalizableConverter turning each
    // localized value into text.
    serializeMultiAttribute("description", new LocalizableConverter(), value
        .getDescription(), output);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
