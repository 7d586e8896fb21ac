/*
 * Registers RolesScriptable as a JavaScript class that inherits from AbstractScriptable. It
 * exposes one method, byAttribute, which passes a String and an Object to the scriptable the
 * method was read from.
 */
package de.dorrevia.mtext.tonic.data.expression;

import com.google.gwt.core.client.JavaScriptObject;

import de.dorrevia.mtext.tonic.data.script.RolesScriptable;

class RolesScriptableDescriptor extends ScriptableDescriptor<RolesScriptable>
{

   @Override
   public String getClassName()
   {
      return "RolesScriptable";
   }
   
   @Override
   public Class<? extends Scriptable> getParentClass()
   {
      return AbstractScriptable.class;
   }   

   @Override
   protected void initProperties()
   {
      mProperties.put("byAttribute", new PropertyGetter<RolesScriptable>() {      
         public Object get(final RolesScriptable scriptable)
         {
            return new TypedFunctionProp() {
               
               public Object execute(Object[] args)
               {
                  // Needs at least two arguments; a first argument that is not a String fails the
                  // cast with ClassCastException.
                  String arg0 = (String)args[0];
                  Object arg1 = args[1];
                  Object result = scriptable.byAttribute(arg0, arg1);
                  return result;
               }
               public TypeInfo getTypeInfo()
               {
                  return new TypeInfo(JavaScriptObject.class, new Class<?>[]{String.class, Object.class});
               }
            };
         }
      });
   }

}
