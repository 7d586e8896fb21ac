/*
 * Holds the single map from Scriptable classes to descriptors. Every ScriptableRegistrar service
 * fills it when the registry is built, and it is refilled whenever the service registry is
 * cleared. defineClasses asks each descriptor to define its JavaScript class, and each descriptor
 * guards against defining itself twice.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.HashMap;
import java.util.Map;

public class ScriptableDescriptorRegistry
{
   private static final ScriptableDescriptorRegistry INSTANCE = new ScriptableDescriptorRegistry();

   private final Map<Class<? extends Scriptable>, ScriptableDescriptor<? extends Scriptable>> mDescriptors = new HashMap<>();

   private ScriptableDescriptorRegistry()
   {
      registerScriptableDescriptors();
      ServiceRegistry.getInstance().addListener(new ServiceRegistry.Listener() {
         @Override
         public void servicesCleared()
         {
            // Clearing first drops descriptors from registrars that are gone, and the new
            // descriptor instances start with their defined flag unset.
            mDescriptors.clear();
            registerScriptableDescriptors();
         }
      });
   }

   public <T extends Scriptable> void register(Class<T> scriptableClass, ScriptableDescriptor<T> descriptor)
   {
      mDescriptors.put(scriptableClass, descriptor);
   }
   
   <T extends Scriptable> ScriptableDescriptor<T> getDescriptor(Class<T> scriptableClass)
   {
      @SuppressWarnings("unchecked")
      ScriptableDescriptor<T> result = (ScriptableDescriptor<T>)mDescriptors.get(scriptableClass);
      return result;
   }
   
   public void defineClasses()
   {
      // HashMap order is arbitrary, which works because each descriptor defines its parent before
      // itself.
      for (ScriptableDescriptor<?> desc : mDescriptors.values()) {
         desc.defineClass();
      }
   }

   public static final ScriptableDescriptorRegistry getInstance()
   {
      return INSTANCE;
   }

   private void registerScriptableDescriptors()
   {
      Iterable<ScriptableRegistrar> services = ServiceRegistry.getInstance().getServices(ScriptableRegistrar.class);
      for (ScriptableRegistrar service : services)
      {
         service.register(this);
      }
   }
}
