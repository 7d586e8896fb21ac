/*
 * Serialization context that yields a DataNodeValueChangeOperation for a Metadata, either on its
 * own or with old and new values. Callers obtain the implementation through ContextRegistry, keyed
 * by this interface.
 */
package de.dorrevia.mtext.tonic.dom.operation;

import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public interface MetadataProviderContext extends Context {

   DataNodeValueChangeOperation provideMetadataValueOperation(Metadata metadata);
   
   DataNodeValueChangeOperation  provideMetadataValueOperation(Metadata metadata, Object oldValue, Object newvalue);
   
   /**
    * Returns the MetadataProviderContext registered in the ContextRegistry.
    */
   public static MetadataProviderContext get() {
      // Whatever implementation is registered under this interface class is returned.
      return ContextRegistry.getInstance().get(MetadataProviderContext.class);
   }
}
