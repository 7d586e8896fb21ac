/*
 * Writes a UsedProviders object as an element named "UsedProviders". After the base elements, it
 * writes the provider list as an inner "UsedProviders" wrapper holding one "Prov" element per
 * provider. UsedProvidersDeserializer reads this same layout back.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.Provider;
import de.dorrevia.mtext.tonic.resource.UsedProviders;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

import java.util.List;

/**
 * An AbstractSerializer for serializing used providers.
 */
public class UsedProvidersSerializer extends AbstractSerializer<UsedProviders> {
  public static class Factory implements AbstractSerializer.SerializerFactory<UsedProviders> {
    public UsedProvidersSerializer createSerializer() {
      return new UsedProvidersSerializer();
    }
  }

  /**
   * Creates a new instance.
   */
  public UsedProvidersSerializer() {
    super("UsedProviders");
  }

  @Override
  protected void serializeElements(UsedProviders value, Output output, SerializerContext context)
      throws SerializationException {
    // Base elements come first, so they precede the provider list in the output.
    super.serializeElements(value, output, context);
    
    // If there are no used providers, no wrapper element is written at all. Reading the output
    // back then adds no providers to the builder.
    if(value.hasUsedProviders()) {
      List<Provider> provs = value.getUsedProviders();
      serializeList("UsedProviders", "Prov", null, provs,  output, context);    
    }

  }
}
