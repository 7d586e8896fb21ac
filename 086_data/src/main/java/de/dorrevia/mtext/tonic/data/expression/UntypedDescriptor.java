/*
 * Registers Untyped as a JavaScript class that inherits from AbstractScriptable and has five
 * methods: get, valueOf, toString, set and add. Each method is a new function object created on
 * every property read, and it passes the converted arguments to the Untyped instance it was read
 * from. No constructor is set, so the JavaScript class is an empty function.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.script.Untyped;

class UntypedDescriptor extends ScriptableDescriptor<Untyped>
{

   @Override
   public String getClassName()
   {
      return "Untyped";
   }
   
   @Override
   public Class<? extends Scriptable> getParentClass()
   {
      return AbstractScriptable.class;
   }   

   @Override
   protected void initProperties()
   {
      // Needs one argument, and a non-String value fails the cast; the TypeInfo declares Untyped
      // next to a single String parameter class.
      mProperties.put("get", new PropertyGetter<Untyped>() {      
         public Object get(final Untyped scriptable)
         {
            return new TypedFunctionProp() {
               
               public Object execute(Object[] args)
               {
                  String arg0 = (String)args[0];
                  Object result = scriptable.get(arg0);
                  return result;
               }
               public TypeInfo getTypeInfo()
               {
                  return new TypeInfo(Untyped.class, new Class<?>[]{String.class});
               }
            };
         }
      });
      mProperties.put("valueOf", new PropertyGetter<Untyped>() {      
         public Object get(final Untyped scriptable)
         {
            return new TypedFunctionProp() {
               
               public Object execute(Object[] args)
               {
                  // The TypeInfo has an empty parameter list, and execute never reads args, so any
                  // arguments passed are ignored.
                  Object result = scriptable.valueOf();
                  return result;
               }
               public TypeInfo getTypeInfo()
               {
                  return new TypeInfo(Object.class, new Class<?>[]{});
               }
            };
         }
      });
      // Defining a property named toString on the prototype shadows the toString inherited through
      // the prototype chain for Untyped objects.
      mProperties.put("toString", new PropertyGetter<Untyped>() {      
         public Object get(final Untyped scriptable)
         {
            return new TypedFunctionProp() {
               
               public Object execute(Object[] args)
               {
                  Object result = scriptable.toString();
                  return result;
               }
               public TypeInfo getTypeInfo()
               {
                  return new TypeInfo(String.class, new Class<?>[]{});
               }
            };
         }
      });
      // Needs two arguments, a String key and then any value; fewer throw
      // ArrayIndexOutOfBoundsException.
      mProperties.put("set", new PropertyGetter<Untyped>() {      
         public Object get(final Untyped scriptable)
         {
            return new TypedFunctionProp() {
               
               public Object execute(Object[] args)
               {
                  String arg0 = (String)args[0];
                  Object arg1 = args[1];
                  Object result = scriptable.set(arg0, arg1);
                  return result;
               }
               public TypeInfo getTypeInfo()
               {
                  return new TypeInfo(Untyped.class, new Class<?>[]{String.class, Object.class});
               }
            };
         }
      });
      // Takes one String argument, and any extra arguments are ignored.
      mProperties.put("add", new PropertyGetter<Untyped>() {      
         public Object get(final Untyped scriptable)
         {
            return new TypedFunctionProp() {
               
               public Object execute(Object[] args)
               {
                  String arg0 = (String)args[0];
                  Object result = scriptable.add(arg0);
                  return result;
               }
               public TypeInfo getTypeInfo()
               {
                  return new TypeInfo(Untyped.class, new Class<?>[]{String.class});
               }
            };
         }
      });
   }

}
