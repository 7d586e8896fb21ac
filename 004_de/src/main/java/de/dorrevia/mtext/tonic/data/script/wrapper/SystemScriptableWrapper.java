/*
 * Gives Rhino scripts a SystemScriptable under that class name, with one script function,
 * resourceExists, which passes the resource name to the wrapped object and returns its boolean
 * answer. wrap caches each wrapper on its wrapped object. finishInit stores the class prototype
 * statically so that setPrototype can chain it under the base wrapper prototype.
 */
package de.dorrevia.mtext.tonic.data.script.wrapper;

import de.dorrevia.mtext.tonic.data.script.SystemScriptable;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;

@SuppressWarnings("unused")
public class SystemScriptableWrapper extends AbstractScriptableWrapper {

    protected static Scriptable mPrototype;

    public static SystemScriptableWrapper wrap(SystemScriptable wrapped) {
        if (wrapped == null) {
            return null;
        }
        SystemScriptableWrapper wrapper = (SystemScriptableWrapper) wrapped.getWrapper();
        // Storing the new wrapper back means a later wrap of the same SystemScriptable finds it
        // here and creates no second one.
        if (wrapper == null) {
            wrapper = (SystemScriptableWrapper) new SystemScriptableWrapper().setWrappedScriptable(wrapped);
            wrapped.setWrapper(wrapper);
        }
        return wrapper;
    }

    @Override
    public String getClassName() {
        return "SystemScriptable";
    }

    @Override
    protected void setPrototype() {
        super.setPrototype();
        if (mPrototype != null) {
            // The class prototype is given the base wrapper prototype as its parent, so lookups
            // fall through to the shared wrapper members.
            mPrototype.setPrototype(AbstractScriptableWrapper.mPrototype);
            setPrototype(mPrototype);
        }
    }

    // Wrapper related interface methods

    public static void finishInit(Scriptable scope, FunctionObject constructor, Scriptable prototype) {
        mPrototype = prototype;
    }

    /*
     * Method declarations
     */

    public boolean jsFunction_resourceExists(String resourceNameStr) {
        return ((SystemScriptable) mWrapped).resourceExists(resourceNameStr);
    }
}
