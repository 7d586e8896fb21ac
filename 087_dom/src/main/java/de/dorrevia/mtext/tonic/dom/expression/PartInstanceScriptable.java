/*
 * Exposes one part instance to scripts through two dynamic properties. "visible" is read from the
 * instance on each access, and "data" wraps the instance in a DataContainerScriptable.
 */
package de.dorrevia.mtext.tonic.dom.expression;

import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.data.expression.SupportedPlatform;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

@SupportedPlatform(SupportedPlatform.Platform.GWT)
public class PartInstanceScriptable extends AbstractScriptable {

    private AbstractPartInstance mPartInstance;

    public PartInstanceScriptable(AbstractPartInstance part) {
        mPartInstance = part;
    }

    public Scriptable.Properties getDynamicProperties() {
        return new Scriptable.Properties() {

            @Override
            public String[] getNames() {
                return new String[] { "visible", "data" };
            }

            @Override
            public Object get(Scriptable scriptable, String name) {
                switch (name) {
                    case "visible":
                        return mPartInstance.isVisible();
                    case "data":
                        // A new wrapper is created on every read of "data", so two reads give
                        // distinct objects over the same instance.
                        return new DataContainerScriptable(mPartInstance);
                    default:
                        return null;
                }
            }

        };
    }
}
