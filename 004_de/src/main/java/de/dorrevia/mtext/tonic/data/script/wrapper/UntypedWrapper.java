/*
 * Exposes an Untyped value to Rhino scripts as class Untyped and, through Rhino's Wrapper
 * interface, lets the engine turn it back into a plain Java value. get, set and add forward to the
 * wrapped Untyped and pass its result through wrap, so scripts can chain calls on nested values.
 * valueOf converts the wrapped value with javaToJs. unwrap hands out a copy of that value, kept in
 * mValue.
 */
package de.dorrevia.mtext.tonic.data.script.wrapper;

import de.dorrevia.mtext.tonic.data.script.Untyped;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

@SuppressWarnings("unused")
public class UntypedWrapper extends AbstractScriptableWrapper implements Wrapper {

    protected static Scriptable mPrototype;

    public static UntypedWrapper wrap(Untyped wrapped) {
        if (wrapped == null) {
            return null;
        }
        UntypedWrapper wrapper = (UntypedWrapper) wrapped.getWrapper();
        if (wrapper == null) {
            wrapper = (UntypedWrapper) new UntypedWrapper().setWrappedScriptable(wrapped);
            wrapped.setWrapper(wrapper);
        }
        return wrapper;
    }

    @Override
    public String getClassName() {
        return "Untyped";
    }

    @Override
    protected void setPrototype() {
        super.setPrototype();
        if (mPrototype != null) {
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

    public UntypedWrapper jsFunction_get(String name) {
        return wrap(((Untyped) mWrapped).get(name));
    }

    public Object jsFunction_valueOf() {
        return javaToJs(((Untyped) mWrapped).valueOf());
    }

    public String jsFunction_toString() {
        return ((Untyped) mWrapped).toString();
    }

    public UntypedWrapper jsFunction_set(String name, Object value) {
        // The Untyped receives the result of ScriptableWrapper.unwrap rather than the raw script
        // argument.
        return wrap(((Untyped) mWrapped).set(name, ScriptableWrapper.unwrap(value)));
    }

    public UntypedWrapper jsFunction_add(String name) {
        return wrap(((Untyped) mWrapped).add(name));
    }

    /**
     * Holds the value unwrap returned last; it is null until the first call.
     */
    private Object mValue;

    /**
     * Returns a new instance for String, Long and Double and a clone for Date, so a Long 5 becomes
     * an equal but distinct Long 5. Any other value, including null, comes back unchanged.
     */
    @SuppressFBWarnings({"DM_NUMBER_CTOR", "DM_STRING_CTOR"})
    Object copyOf(Object value) {
        if (value instanceof String) {
            return new String((String) value);
        }
        if (value instanceof Long) {
            return new Long(((Long) value).longValue());
        }
        if (value instanceof Double) {
            return new Double(((Double) value).doubleValue());
        }
        if (value instanceof Date) {
            return ((Date) value).clone();
        }
        return value;
    }

    @Override
    public Object unwrap() {
        if (mValue == null) {
            mValue = copyOf(((Untyped) mWrapped).valueOf());
        } else if (mValue != ((Untyped) mWrapped).valueOf()) {
            mValue = copyOf(((Untyped) mWrapped).valueOf());
        }
        return mValue;
    }
}
