package de.dorrevia.mtext.tonic.data.expression;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.core.shared.GWT;

import java.util.Date;

/**
 * Overlay on a JavaScript value; every check and getter hands a type tag to a window helper
 * function.
 */
public class JsValueWrapper extends JavaScriptObject
{
   protected JsValueWrapper()
   {
   }

   public final native boolean isBoolean() /*-{
      return $wnd.util_JsValueWrapperIsBool(this, "boo");
   }-*/;

   public final native boolean isDouble() /*-{
      return $wnd.util_JsValueWrapperIsDouble(this, "dbl");
   }-*/;

   public final native boolean isInteger() /*-{
      return $wnd.util_JsValueWrapperIsInt(this, "int");
   }-*/;

   private final native boolean isFunction() /*-{
      return $wnd.util_JsValueWrapperIsFunction(this, "fun");
   }-*/;

   private final native boolean isScriptable() /*-{
      return $wnd.util_JsValueWrapperIsScriptable(this, "scr");
   }-*/;

   public final native Object getScriptableValue() /*-{
      return $wnd.util_JsValueWrapperGetValue(this, "scr");
   }-*/;

   public final Object getValue()
   {
      // Scriptable and function are tested before the primitive kinds; anything unmatched is
      // returned through getGenericValue.
      if (isScriptable())
         return getScriptableValue();
      else if (isFunction())
         return getFunctionValue();
      else if (isBoolean())
         return getBooleanValue();
      else if (isInteger())
         return getIntValue();
      else if (isDouble())
         return getDoubleValue();
      else
         return getGenericValue();
   }

   /**
    * Primitive and boxed forms of int, double and boolean share one getter, so both may give null;
    * any other class falls back to getValue().
    */
   public final <T> Object getValueAs(Class<T> valueClass)
   {
      if (valueClass.isPrimitive())
      {
         if (valueClass == Integer.TYPE)
         {
            return getValueAsInt();
         }
         else if (valueClass == Double.TYPE)
         {
            return getValueAsDouble();
         }
         else if (valueClass == Boolean.TYPE)
         {
            return getValueAsBoolean();
         }
      }
      else
      {
         if (valueClass == Integer.class)
         {
            return getValueAsInt();
         }
         else if (valueClass == Double.class)
         {
            return getValueAsDouble();
         }
         else if (valueClass == Boolean.class)
         {
            return getValueAsBoolean();
         }
         else if (valueClass == Number.class)
         {
            return getValueAsNumber();
         }
         else if (valueClass == String.class)
         {
            // Null from getValueAsString stays null; String objects give their text.
            Object tmp = getValueAsString();
            return (tmp == null) ? null : tmp.toString();
         }
         else if (valueClass == Date.class)
         {
            return getValueAsDate();
         }
      }

      return getValue();
   }
   
   private static native boolean isObjectOf(Object obj, String typeName) /*-{   
     return Object.prototype.toString.call(obj) === '[object ' + typeName + ']';
   }-*/; 
    
   private static boolean isStringObject(JavaScriptObject obj)
   {
      return isObjectOf(obj, "String");
   }
   
   private static boolean isJavaObj(Object obj)
   {
      // Always false in compiled script mode, so the getName() branches below only run in
      // development mode.
      return (!GWT.isScript() && isObjectOf(obj,"Class JavaObject"));
   }
   
   /**
    * A wrapped Java object is read by parsing its getName(), e.g. "42" gives 42; null and NaN
    * become null.
    */
   private native Number getValueAsNumber() /*-{
      var val = $wnd.util_JsValueWrapperGetValueAsNumber(this, "obj");
      if (@de.dorrevia.mtext.tonic.data.expression.JsValueWrapper::isJavaObj(Ljava/lang/Object;)(val)) {
         val = parseInt(val.getName());
      }
      return (val != null) && (!isNaN(val)) ? val : null; 
   }-*/;
   
   /**
    * For a wrapped Java object only the names "true" and "1" mean true; null and undefined give
    * null.
    */
   private native Boolean getValueAsBoolean() /*-{
      var val = $wnd.util_JsValueWrapperGetValue(this, "obj");
      if (@de.dorrevia.mtext.tonic.data.expression.JsValueWrapper::isJavaObj(Ljava/lang/Object;)(val)) {
         var str = val.getName();
         val = (str === "true") || (str === "1");
      }
      return (val == undefined) ? null : val;
   }-*/;
   
   private native String getValueAsString() /*-{
      var val = $wnd.util_JsValueWrapperGetValueAsString(this, "obj");
      return (val == null) ? null : ((@de.dorrevia.mtext.tonic.data.expression.JsValueWrapper::isStringObject(Lcom/google/gwt/core/client/JavaScriptObject;)(val)) ? val.valueOf() : val);
   }-*/;   

   /**
    * Parses with parseFloat, so "2.5" gives 2.5 where getValueAsInt would give 2.
    */
   private native Double getValueAsDouble() /*-{
      var val = $wnd.util_JsValueWrapperGetValueAsDouble(this, "obj");
      if (@de.dorrevia.mtext.tonic.data.expression.JsValueWrapper::isJavaObj(Ljava/lang/Object;)(val)) {
         val = parseFloat(val.getName());
      }
      return (val != null) && (!isNaN(val)) ? val : null;
   }-*/;

   private native Integer getValueAsInt() /*-{
      var val = $wnd.util_JsValueWrapperGetValueAsInt(this, "obj");
      if (@de.dorrevia.mtext.tonic.data.expression.JsValueWrapper::isJavaObj(Ljava/lang/Object;)(val)) {
         val = parseInt(val.getName());
      }
      return (val != null) && (!isNaN(val)) ? val : null; 
   }-*/;

   private native Object getValueAsDateTime() /*-{
      return $wnd.util_JsValueWrapperGetValueAsDateTime(this, "dat");
   }-*/;

   /**
    * A Date passes through, a Double is read as epoch milliseconds, and NaN or any other value
    * gives null.
    */
   private Date getValueAsDate()
   {
     Object value2 = getValueAsDateTime();
     if (value2 instanceof Date){
         return (Date)value2;
     }else if (isNaN(value2)){
         return null;
     } else if (value2 instanceof Double){
         return new Date(((Double)value2).longValue());
     } else {
         return null;
     }
   }
   
   
   
   /**
    * Global isNaN coerces its argument, so undefined and non-numeric strings also count as NaN.
    */
   private native boolean isNaN(Object object)/*-{
     return isNaN(object);
  }-*/;   

   public final native Object getGenericValue() /*-{
      //TODO: convert the JavaScriptObject
      return $wnd.util_JsValueWrapperGetValue(this, "obj");
   }-*/;

   public final native int getIntValue() /*-{
      return $wnd.util_JsValueWrapperGetValue(this, "int");
   }-*/;

   public final native double getDoubleValue() /*-{
      return $wnd.util_JsValueWrapperGetValue(this, "dbl");
   }-*/;

   public final native boolean getBooleanValue() /*-{
      return $wnd.util_JsValueWrapperGetValue(this, "boo");
   }-*/;

   private static final class JsFunctionProp implements FunctionProp
   {
      private final JsValueWrapper mValueWrapper;

      JsFunctionProp(JsValueWrapper valueWrapper)
      {
         mValueWrapper = valueWrapper;
      }

      /**
       * Passes the whole argument array to the stored function as one parameter.
       */
      public native Object executeFunc(JavaScriptObject args)/*-{
         var wrapper = this.@de.dorrevia.mtext.tonic.data.expression.JsValueWrapper.JsFunctionProp::mValueWrapper;
         return $wnd.util_JsValueWrapperGetValue(wrapper, "argfun")(args);
      }-*/;

      @Override
      public Object execute(Object[] args)
      {
         return executeFunc(toJsArgumentsArray(args));
      }

      /**
       * Converts each argument in order; an empty array gives an empty JavaScript array.
       */
      private static JavaScriptObject toJsArgumentsArray(Object[] args)
      {
         @SuppressWarnings("rawtypes")
         JsArray<JavaScriptObject> result = JavaScriptObject.createArray().cast();
         for (Object arg : args)
            arrayPush(result, JsProperties.convertJavaToJs(arg));
         return result;
      }

      private static native void arrayPush(JavaScriptObject array, Object value)
      /*-{
             array.push(value);
      }-*/;
   }

   public final FunctionProp getFunctionValue()
   {
      return new JsFunctionProp(this);
   }
}
