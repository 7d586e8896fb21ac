/*
 * Registers SystemScriptable as a JavaScript class that inherits from AbstractScriptable. It has
 * one method, resourceExists, which passes its String argument to the scriptable it was read from.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.script.SystemScriptable;

class SystemScriptableDescriptor extends ScriptableDescriptor<SystemScriptable>
{

   @Override
   public String getClassName()
   {
      return "SystemScriptable";
   }
   
   @Override
   public Class<? extends Scriptable> getParentClass()
   {
      return AbstractScriptable.class;
   }   

   @Override
   protected void initProperties()
   {
      mProperties.put("resourceExists", new PropertyGetter<SystemScriptable>() {      
         public Object get(final SystemScriptable scriptable)
         {
            return new TypedFunctionProp() {
               
               public Object execute(Object[] args)
               {
                  // TypeInfo receives Boolean.TYPE together with the String parameter class. A
                  // missing argument throws ArrayIndexOutOfBoundsException, and a non-String
                  // argument fails the cast.
                  String arg0 = (String)args[0];
                  Object result = scriptable.resourceExists(arg0);
                  return result;
               }
               public TypeInfo getTypeInfo()
               {
                  return new TypeInfo(Boolean.TYPE, new Class<?>[]{String.class});
               }
            };
         }
      });
   }

}
