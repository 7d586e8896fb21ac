/*
 * Describes how one Java Scriptable type appears in JavaScript. Subclasses supply a class name, an
 * optional parent, a map of property getters filled by initProperties, and an optional
 * constructor. defineClass does its work once per descriptor instance. It either publishes a
 * global instance on window and puts the properties on window itself, or it defines the parent
 * first, creates or reuses a window constructor whose prototype inherits from the parent's, and
 * puts the properties on that prototype.
 */
package de.dorrevia.mtext.tonic.data.expression;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class ScriptableDescriptor<T extends Scriptable>
{
   protected interface PropertyGetter<T extends Scriptable> {
      Object get(T scriptable);
   }   

   /**
    * The raw PropertyGetter type lets each subclass store getters typed to its own T; the
    * prototype properties pass whatever Scriptable is being read without a check.
    */
   protected final Map<String, PropertyGetter> mProperties = new HashMap<>();
   
   /**
    * When this is null, createClass makes an empty function and executeConstructor returns null.
    */
   protected FunctionProp mConstructor;
   
   public abstract String getClassName();
   
   protected Class<? extends Scriptable> getParentClass()
   {
      return null;
   }
   
   public final String getParentClassName()
   {
      Class<? extends Scriptable> parentClass = getParentClass();
      return (parentClass == null) ? "Object" : parentClass.getSimpleName();
   }
   
   /**
    * The parent must be defined first because createClass reads window[parentClassName].prototype.
    * A parent without a registered descriptor is skipped, and its window global must then already
    * exist.
    */
   private void defineParentClass()
   {
      Class<? extends Scriptable> parentClass = getParentClass();
      if (parentClass != null)
      {
         ScriptableDescriptor<?> descriptor = ScriptableDescriptorRegistry.getInstance().getDescriptor(parentClass);
         if (descriptor != null)
            descriptor.defineClass();
      }
   }
   
   /**
    * initProperties runs inside this superclass constructor, before subclass field initializers,
    * so overrides should touch only the inherited mProperties and mConstructor.
    */
   public ScriptableDescriptor()
   {
      initProperties();
   }
   
   protected abstract void initProperties();
   
   private Scriptable.Properties getPrototypeProperties() {
      return new Scriptable.Properties() {

         public String[] getNames()
         {
            Set<String> keySet = mProperties.keySet();
            return keySet.toArray(new String[keySet.size()]);
         }

         public Object get(Scriptable scriptable, String name)
         {
            PropertyGetter getter = mProperties.get(name);
            return (getter == null) ? null : getter.get(scriptable);
         }
      };
   }
   
   /**
    * Stops repeat calls, including those coming through child descriptors' defineParentClass, from
    * defining the properties a second time.
    */
   private boolean mClassDefined;
   
   public void defineClass() {
      if(!mClassDefined) {
         JsProperties prototypeProps = new JsProperties(getPrototypeProperties());
         
         Scriptable globalInstance = getGlobalInstance();
         if (globalInstance != null) {
            setGlobalInstance(globalInstance);
            prototypeProps.defineOn(getWindowObject());
         } else {
            defineParentClass();
            JavaScriptObject prototype = createClass();
            prototypeProps.defineOn(prototype);      
         }
         mClassDefined = true;
      }
   }
   
   private native void setGlobalInstance(Scriptable scriptable) /*-{
      $wnd[scriptable.@de.dorrevia.mtext.tonic.data.expression.Scriptable::getCallerContextName()()] = scriptable;
   }-*/;   
   
    protected Scriptable getGlobalInstance()
    {
        return null;
    }   

   /**
    * Converts the JavaScript arguments using the constructor's type info. A Scriptable result is
    * wrapped as its cached JavaScript object, and any other result becomes null.
    */
   private Object executeConstructor(JsArray<JavaScriptObject> arguments)
   {
      if (mConstructor == null)
         return null;
      Object[] javaArguments = JsProperties.toJavaObjectArray(arguments, JsProperties.getTypeInfo(mConstructor));
      Object result = mConstructor.execute(javaArguments);
      return (result instanceof Scriptable) ? new JsScriptable((Scriptable)result).create() : null;
   }   

   /**
    * An existing window global of that name is reused, and only its prototype is returned. With a
    * constructor, calling the class runs executeConstructor through obj.call, and a returned
    * object replaces obj as the result of new.
    */
   private native JavaScriptObject createClass() /*-{
      var _this = this;
      var className = _this.@de.dorrevia.mtext.tonic.data.expression.ScriptableDescriptor::getClassName()();
      var parentClassName = _this.@de.dorrevia.mtext.tonic.data.expression.ScriptableDescriptor::getParentClassName()();
      var clazz = $wnd[className];
      if (!clazz) {
         // Classes with a constructor delegate construction to executeConstructor
         var constructor = _this.@de.dorrevia.mtext.tonic.data.expression.ScriptableDescriptor::mConstructor;         
         if (!constructor) {
            clazz = function() {
            };
         } else {
            clazz = function() {
               var obj = Object.create(clazz.prototype);
               obj.call = function() {
                  var argsArray = Array.prototype.slice.call(arguments);
                  return _this.@de.dorrevia.mtext.tonic.data.expression.ScriptableDescriptor::executeConstructor(Lcom/google/gwt/core/client/JsArray;)(argsArray);
               }
               return obj.call.apply(obj, arguments);               
            };
         }
         clazz.prototype = Object.create($wnd[parentClassName].prototype);
         clazz.prototype.constructor = clazz;
         $wnd[className] = clazz;
      }
      return clazz.prototype;
   }-*/;
   
   private native JavaScriptObject getWindowObject() /*-{
      return $wnd;
   }-*/;

}
