/*
 * Rebuilds a UsedProviders object from an element named "UsedProviders" through its builder. An
 * inner wrapper element, also named "UsedProviders", holds "Prov" children. Each child is
 * deserialized as a Provider and added to the builder in document order. No parent object is
 * required. The nested factory creates a fresh deserializer on each call.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.Provider;
import de.dorrevia.mtext.tonic.resource.UsedProviders;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class UsedProvidersDeserializer extends AbstractBuilderDeserializer<UsedProviders, UsedProviders.Builder> {

  public static class Factory implements AbstractDeserializer.DeserializerFactory<UsedProviders> {
    @Override
    public UsedProvidersDeserializer createDeserializer() {
      return new UsedProvidersDeserializer();
    }
  }

  public UsedProvidersDeserializer() {
    super("UsedProviders");
  }

  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();
    
    // This wrapper matches the list written by UsedProvidersSerializer with
    // serializeList("UsedProviders", "Prov", ...). The outer UsedProviders element therefore
    // contains an inner UsedProviders element.
    registerChildElementProcessor(
        new AbstractDeserializer.WrapperChildElementProcessor("UsedProviders") {
          @Override
          protected void initChildElementProcessors() {
            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Provider>("Prov", Provider.class) {
              @Override
              public void processDeserializedChild(
                  final Provider child) throws SerializationException {
                // mBuilder is the builder returned by createBuilder. Each Prov is appended as soon
                // as it is read, so provider order follows the document.
                mBuilder.addProv(child);

              }
            });
          }
        });
  }

  @Override
  protected UsedProviders.Builder createBuilder(
      final Object parent) {
    // The parent is ignored, and every deserialization starts from an empty builder.
    return UsedProviders.builder();
  }

  @Override
  protected Class<?> getParentObjectClass() {
    // Together with checkParentObject returning true, this lets the element appear under any
    // parent or none.
    return null;
  }

  @Override
  protected boolean checkParentObject(
      final Object parent) {
    return true;
  }
}
