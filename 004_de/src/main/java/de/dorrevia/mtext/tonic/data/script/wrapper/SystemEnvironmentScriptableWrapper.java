/*
 * Exposes a SystemEnvironmentScriptable to Rhino scripts under that class name and adds no script
 * functions of its own. wrap reuses the wrapper stored on the wrapped object, or creates one and
 * stores it there. finishInit keeps the prototype in a static field shared by all instances, and
 * setPrototype later links it below the base wrapper prototype.
 */
package de.dorrevia.mtext.tonic.data.script.wrapper;

import de.dorrevia.mtext.tonic.data.script.SystemEnvironmentScriptable;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;

@SuppressWarnings("unused")
public class SystemEnvironmentScriptableWrapper extends AbstractScriptableWrapper {

    protected static Scriptable mPrototype;

    public static SystemEnvironmentScriptableWrapper wrap(SystemEnvironmentScriptable wrapped) {
        if (wrapped == null) {
            return null;
        }
        SystemEnvironmentScriptableWrapper wrapper = (SystemEnvironmentScriptableWrapper) wrapped.getWrapper();
        if (wrapper == null) {
            wrapper = (SystemEnvironmentScriptableWrapper) new SystemEnvironmentScriptableWrapper().setWrappedScriptable(wrapped);
            wrapped.setWrapper(wrapper);
        }
        return wrapper;
    }

    @Override
    public String getClassName() {
        return "SystemEnvironmentScriptable";
    }

    @Override
    protected void setPrototype() {
        super.setPrototype();
        // Until finishInit has stored a prototype this field is null, and the object keeps the
        // prototype the superclass set.
        if (mPrototype != null) {
            mPrototype.setPrototype(AbstractScriptableWrapper.mPrototype);
            setPrototype(mPrototype);
        }
    }

    // Wrapper related interface methods

    public static void finishInit(Scriptable scope, FunctionObject constructor, Scriptable prototype) {
        mPrototype = prototype;
    }
}
