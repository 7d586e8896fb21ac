/*
 * Describes UsersScriptable to the expression layer by giving its class name, naming
 * AbstractScriptable as its parent, and registering one property, "byAttribute". Reading that
 * property yields a function bound to the scriptable it was read from, and the function forwards
 * its arguments to byAttribute.
 */
package de.dorrevia.mtext.tonic.data.expression;

import com.google.gwt.core.client.JavaScriptObject;

import de.dorrevia.mtext.tonic.data.script.UsersScriptable;

class UsersScriptableDescriptor extends ScriptableDescriptor<UsersScriptable>
{
  @Override
  public String getClassName()
  {
    return "UsersScriptable";
  }

  @Override
  public Class<? extends Scriptable> getParentClass()
  {
    return AbstractScriptable.class;
  }

  @Override
  protected void initProperties()
  {
    mProperties.put("byAttribute", new PropertyGetter<UsersScriptable>()
    {
      @Override
      public Object get(final UsersScriptable scriptable)
      {
        return new TypedFunctionProp()
        {
          public Object execute(Object[] args)
          {
            // The first argument must be a String or the cast throws ClassCastException, and fewer
            // than two arguments throw ArrayIndexOutOfBoundsException.
            final Object result = scriptable.byAttribute((String) args[0], args[1]);
            return result;
          }

          @Override
          public TypeInfo getTypeInfo()
          {
            return new TypeInfo(JavaScriptObject.class, new Class[] { String.class, Object.class });
          }
        };
      }
    });
  }
}
