/*
 * Wraps a single part instance for scripts with two dynamic properties. visible is read from the
 * instance on each access, and data builds a DataContainerScriptable over the instance's data.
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

    @Override
    public Properties getDynamicProperties() {
        return new Properties() {
            @Override
            public String[] getNames() {
                return new String[]{"visible", "data"};
            }

            @Override
            public Object get(Scriptable scriptable, String name) {
                switch(name) {
                    case "visible":
                        return mPartInstance.isVisible();
                    case "data":
                        // A fresh wrapper is created on each access, so repeated reads of data do
                        // not return the same object.
                        return new DataContainerScriptable(mPartInstance);
                    default:
                        return null;
                }
            }
        };
    }
}
