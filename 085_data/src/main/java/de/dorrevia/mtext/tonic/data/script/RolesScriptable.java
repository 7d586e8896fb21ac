package de.dorrevia.mtext.tonic.data.script;

import com.google.gwt.core.client.JavaScriptObject;

import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Function;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.data.expression.SupportedPlatform;

/**
 * A scriptable which gives scripts access to roles by their name or by an attribute.
 */
@SupportedPlatform(SupportedPlatform.Platform.GWT)
public class RolesScriptable extends AbstractScriptable
{
  private ActionLinkExecutor mActionLinkExecutor;

  public RolesScriptable(ActionLinkExecutor actionLinkExecutor)
  {
    mActionLinkExecutor = actionLinkExecutor;
  }

  /**
   * @Return a JavaScript object containing all attributes of the role, whose
   * name or an attribute has the provided value
   */
  @Function
  public JavaScriptObject byAttribute(String name, Object value)
  {
    // A lookup by attribute only, so the role name is passed as null.
    return mActionLinkExecutor.getRoleByNameOrAttribute(null, name, value);
  }

  @Override
  public Properties getDynamicProperties()
  {
    return new Properties()
    {
      @Override
      public String[] getNames()
      {
        // we do not support this
        return new String[0];
      }

      /**
       * @Return a JavaScript object containing all attributes of the role with the provided name
       */
      @Override
      public Object get(Scriptable scriptable, String name)
      {
        // Returning null here keeps the declared function from being replaced by a role lookup. A
        // role named "byAttribute" is therefore not reachable as a property.
        if ("byAttribute".equals(name))
        {
          // function is already declared above
          return null;
        }

        // Any other property name is taken as a role name.
        return mActionLinkExecutor.getRoleByNameOrAttribute(name, null, null);
      }
    };
  }
}
