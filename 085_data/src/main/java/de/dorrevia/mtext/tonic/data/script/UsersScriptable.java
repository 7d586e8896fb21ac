/*
 * GWT-only scriptable for user lookups: byAttribute delegates to the ActionLinkExecutor, and any
 * other property name is passed to its getUserInformation.
 */
package de.dorrevia.mtext.tonic.data.script;

import com.google.gwt.core.client.JavaScriptObject;

import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Function;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.data.expression.SupportedPlatform;

@SupportedPlatform(SupportedPlatform.Platform.GWT)
public class UsersScriptable extends AbstractScriptable
{
    private ActionLinkExecutor mActionLinkExecutor;

    public UsersScriptable(ActionLinkExecutor actionLinkExecutor)
    {
        mActionLinkExecutor = actionLinkExecutor;
    }

    @Function
    public JavaScriptObject byAttribute(String name, Object value)
    {
        return mActionLinkExecutor.getUserByAttribute(name, value);
    }

    @Override
    public Scriptable.Properties getDynamicProperties() {
        return new Scriptable.Properties()
        {
            public String[] getNames() {
                return new String[0];
            }

            public Object get(Scriptable scriptable, String name)
            {
                // byAttribute and "typeMarker_0_g$" are answered with null instead of being
                // forwarded; getNames() lists nothing, so properties are reachable only by
                // explicit name.
                if("byAttribute".equals(name))
                    return null;

                if("typeMarker_0_g$".equals(name))
                    return null;

                return mActionLinkExecutor.getUserInformation(name);
            }
        };
    }
}
