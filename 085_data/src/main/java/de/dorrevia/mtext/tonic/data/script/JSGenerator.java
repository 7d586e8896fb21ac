package de.dorrevia.mtext.tonic.data.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the members of an executed script scope as JavaScript source, so that the browser can
 * build the same scope. The result is the content of an object literal, one
 * <code>"name": value</code> entry per enumerable member: functions as their decompiled source,
 * all other values in their source form as the script function <code>uneval</code> gives it.
 */
public final class JSGenerator {

    private JSGenerator() {
    }

    public static void convert(Context cx, Scriptable scope, Writer writer) throws IOException {
        Function uneval = (Function) ScriptableObject.getProperty(scope, "uneval");
        boolean first = true;
        for (Object id : scope.getIds()) {
            Object value = (id instanceof Integer) ? scope.get((Integer) id, scope) : scope.get(String.valueOf(id), scope);
            if (value == Scriptable.NOT_FOUND) {
                continue;
            }
            if (!first) {
                writer.write(",\n");
            }
            first = false;
            writer.write('"');
            writer.write(ScriptRuntime.escapeString(String.valueOf(id)));
            writer.write("\": ");
            if (value instanceof Function) {
                writer.write(cx.decompileFunction((Function) value, 0));
            } else {
                writer.write(ScriptRuntime.toString(uneval.call(cx, scope, scope, new Object[] {value})));
            }
        }
    }
}
