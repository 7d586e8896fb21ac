/*
 * Builds the JavaScript-side object for a Java Scriptable. The object is built once and then
 * cached on the scriptable as its wrapper, so later create calls return the same object. Its
 * prototype is the window global whose name is the class name from the scriptable's registered
 * descriptor. The native createObject also attaches an index map of getters, and an optional
 * window.registerScriptableCreator may replace the object before it is returned.
 */
package de.dorrevia.mtext.tonic.data.expression;

import com.google.gwt.core.client.JavaScriptObject;

public class JsScriptable
{
   private final Scriptable mScriptable;

   public JsScriptable(Scriptable scriptable)
   {
      mScriptable = scriptable;
   }

   public Object create()
   {
      Object result = getObject();
      setDynamicProperties(result);
      return result;
   }
      
   
   private JsProperties getDynamicProperties()
   {
      return new JsProperties(mScriptable.getDynamicProperties());
   }
   
   private native void setDynamicProperties(Object target) /*-{
   }-*/;   
      
   /**
    * A null wrapper means this scriptable has never been built, so the object is created and
    * stored back; without storing it, each call would return a distinct JavaScript object.
    */
   private Object getObject()
   {
      Object result = mScriptable.getWrapper();
      if (result == null)
      {
         result = createObject();       
         mScriptable.setWrapper(result);
      }
      return result;
   }
   
   /**
    * The registry is keyed by exact class, so the lookup uses getClass() and never walks
    * superclasses; an unregistered runtime class falls back to the plain "Object" prototype.
    */
   private String getScriptableClassName()
   {
      ScriptableDescriptor<? extends Scriptable> descriptor = ScriptableDescriptorRegistry.getInstance().getDescriptor(mScriptable.getClass());
      return (descriptor == null) ? "Object" : descriptor.getClassName();
   }

   /**
    * Returns null both for scriptables that are not indexed and for a null element; any other
    * element is converted to its JavaScript form.
    */
   private Object getByIndex(Scriptable scriptable, int index)
   {
      if (scriptable instanceof IndexedScriptable)
      {
         Object result = ((IndexedScriptable)scriptable).getByIndex(index);
         return (result != null) ?  JsProperties.convertJavaToJs(result) : null;
      }
      return null;
   }   
   
   /**
    * A getter is added for each enumerable property whose name parses as an integer, and the
    * immediately invoked function fixes num for that getter; for example, key "2" yields
    * index["2"] calling getByIndex(2).
    */
   private native JavaScriptObject createObject() /*-{
      var scriptable = this.@de.dorrevia.mtext.tonic.data.expression.JsScriptable::mScriptable;
      var className = this.@de.dorrevia.mtext.tonic.data.expression.JsScriptable::getScriptableClassName()();
      var emptyScriptable = Object.create(window[className]);
      emptyScriptable.index = {};
      for (var prop in emptyScriptable) {
         if (prop && typeof prop === "string") {
            var num = parseInt(prop);
            if (!isNaN(num)) {
               (function(num) {            
                  Object.defineProperty(emptyScriptable.index, num + "", {
                     get : function() {
                        return emptyScriptable.getByIndex(num);
                     }
                  });
               }(num));
            }
         } 
      }
      
      if (window.registerScriptableCreator) {
         emptyScriptable = window.registerScriptableCreator(emptyScriptable, scriptable);
      }
      return emptyScriptable;
   }-*/;
}
