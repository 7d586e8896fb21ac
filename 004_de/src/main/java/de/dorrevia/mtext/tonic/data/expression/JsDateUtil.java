package de.dorrevia.mtext.tonic.data.expression;

import java.util.Calendar;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;

/**
 * Converts date instances between Java and Java-Script. 
 */
public class JsDateUtil
{
  private JsDateUtil() {} 
  
  /**
   * A property counts only when its value is a function.
   */
  private static boolean hasMethod(org.mozilla.javascript.Scriptable date, String method)
  {
    Object func = ScriptableObject.getProperty(date, method);
    return (func instanceof org.mozilla.javascript.Function);
  }
  
  /**
   * Calls the named zero-argument method and truncates the result to int. A missing method throws
   * IllegalArgumentException, which jsDateToJava turns into null.
   */
  private static int getDateValue(org.mozilla.javascript.Scriptable date, String method)
  {
    Object func = ScriptableObject.getProperty(date, method);
    if (func instanceof org.mozilla.javascript.Function)
    {
      Object result = ((org.mozilla.javascript.Function)func).call(Context.getCurrentContext(), date, date, new Object[0]);
      return ((Number)Context.jsToJava(result, Number.class)).intValue();
    }
    throw new IllegalArgumentException(method + " not found.");
  }
  
  /**
   * Converts a Java-Script date value to Java.
   * <p>
   * Only returns a value if &quot;value&quot; is a date.
   * </p>
   * <p>
   * The milliseconds are read separately and added to the java date.
   * </p>
   * @param value value to be converted to Java date
   * @return java date or null, if value is not a Java-Script date.
   */
  public static Object jsDateToJava(Object value)
  {
    try
    {
      // Any scriptable with a getFullYear function is treated as a date.
      if (value instanceof org.mozilla.javascript.Scriptable)
      {
        org.mozilla.javascript.Scriptable scriptable = (org.mozilla.javascript.Scriptable)value;
        if (hasMethod(scriptable, "getFullYear"))
        {
          int year = getDateValue(scriptable, "getFullYear");
          int month = getDateValue(scriptable, "getMonth");
          int day = getDateValue(scriptable, "getDate");
          int hour = getDateValue(scriptable, "getHours");
          int min = getDateValue(scriptable, "getMinutes");
          int sec = getDateValue(scriptable, "getSeconds");
          Calendar cal = Calendar.getInstance();
          // Clearing first prevents milliseconds from the current time leaking in. The fields are
          // read in the JVM default time zone.
          cal.clear();
          cal.set(year, month, day, hour, min, sec);
          int millis = getDateValue(scriptable, "getMilliseconds");
          // Calendar.set takes no milliseconds, so they are added afterwards. Example: 12:00:05
          // plus 250 gives 12:00:05.250.
          if (millis != 0)
          {
            cal.setTimeInMillis(cal.getTimeInMillis() + millis);
          }
          return cal.getTime();
        }
      }
      return null;
    }
    catch (IllegalArgumentException e )
    {
      return null;
    }
  }
  
  /**
   * Converts a Java date to a Java-Script date object.
   * @param value value to convert
   * @param scope scope used as a base to generate the new date
   * @return new date object or null, if passed value is not a date
   */
  public static Object javaDateToJs(Object value, org.mozilla.javascript.Scriptable scope)
  {
    if (value instanceof Date)
    {
      Calendar cal = Calendar.getInstance();
      cal.setTime((Date)value);
      int year = cal.get(Calendar.YEAR);
      int month = cal.get(Calendar.MONTH);
      int day = cal.get(Calendar.DATE);
      int hour = cal.get(Calendar.HOUR_OF_DAY);
      int minute = cal.get(Calendar.MINUTE);
      int second = cal.get(Calendar.SECOND);
      int millis = cal.get(Calendar.MILLISECOND);
      // Month is 0-based in both Calendar and the JavaScript Date, so it is passed unchanged.
      org.mozilla.javascript.Scriptable scriptable = Context.getCurrentContext().newObject(scope, "Date", new Object[] {year,month,day,hour,minute,second,millis});
      scriptable.setParentScope(null);
      return scriptable;
    }
    return null;
  }

  /**
   * Converts a Java date to a Java-Script date object, using the top call scope
   * of the current context.
   * @param value value to convert
   * @return new date object or null, if passed value is not a date
   */
  public static Object javaDateToJs(Object value)
  {
    return javaDateToJs(value, ScriptRuntime.getTopCallScope(Context.getCurrentContext()));
  }
}
