/*
 * Callback through which a service adds descriptors to the registry.
 */
package de.dorrevia.mtext.tonic.data.expression;

public interface ScriptableRegistrar
{
   void register(ScriptableDescriptorRegistry registry);
}
