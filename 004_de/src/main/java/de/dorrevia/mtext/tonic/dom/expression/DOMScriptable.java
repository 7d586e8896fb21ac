/*
 * Exposes a document's root part to scripts as a single dynamic property named part. That property
 * returns a PartScriptable built once in the constructor from the root part and the action link
 * executor.
 */
package de.dorrevia.mtext.tonic.dom.expression;

import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.data.expression.SupportedPlatform;
import de.dorrevia.mtext.tonic.data.script.ActionLinkExecutor;
import de.dorrevia.mtext.tonic.dom.part.RootPart;

@SupportedPlatform(SupportedPlatform.Platform.GWT)
public class DOMScriptable extends AbstractScriptable {
    /**
     * Created only in the constructor and never reassigned, so every lookup of part returns this
     * same wrapper object.
     */
    private PartScriptable mRoot;

    public DOMScriptable(RootPart rootPart, ActionLinkExecutor actionLinkExecutor) {
        mRoot = new PartScriptable(rootPart, actionLinkExecutor);
    }

    @Override
    public Properties getDynamicProperties() {
        return new Properties() {
            @Override
            public String[] getNames() {
                return new String[]{"part"};
            }

            @Override
            public Object get(Scriptable scriptable, String name) {
                switch(name) {
                    case "part":
                        return mRoot;
                    default:
                        return null;
                }
            }
        };
    }
}
