/*
 * Exposes a document's root part to scripts as a single dynamic property named "part". A
 * PartScriptable built once in the constructor backs every lookup of that property.
 */
package de.dorrevia.mtext.tonic.dom.expression;

import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.data.expression.SupportedPlatform;
import de.dorrevia.mtext.tonic.data.script.ActionLinkExecutor;
import de.dorrevia.mtext.tonic.dom.part.RootPart;

@SupportedPlatform(SupportedPlatform.Platform.GWT)
public class DOMScriptable extends AbstractScriptable {

    private PartScriptable mRoot;

    public DOMScriptable(RootPart rootPart, ActionLinkExecutor actionLinkExecutor) {
        // Built once here, so every read of "part" returns the same wrapper object.
        mRoot = new PartScriptable(rootPart, actionLinkExecutor);
    }

    public Scriptable.Properties getDynamicProperties() {
        return new Scriptable.Properties() {

            @Override
            public String[] getNames() {
                return new String[] { "part" };
            }

            @Override
            public Object get(Scriptable scriptable, String name) {
                // Any name other than "part" yields null, matching the single name that getNames
                // reports.
                switch (name) {
                    case "part":
                        return mRoot;
                    default:
                        return null;
                }
            }
        };
    }
}
