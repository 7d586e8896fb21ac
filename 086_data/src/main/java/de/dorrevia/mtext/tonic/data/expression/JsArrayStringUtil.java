package de.dorrevia.mtext.tonic.data.expression;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArrayString;

/**
 * Converts Java string arrays into JavaScript string arrays for the compiled script mode.
 */
final class JsArrayStringUtil {

    private JsArrayStringUtil() {
    }

    /** The names in the same order; a null array gives an empty JavaScript array. */
    static JsArrayString toJsArray(String[] values) {
        int length = values == null ? 0 : values.length;
        JsArrayString result = JavaScriptObject.createArray(length).cast();
        for (int i = 0; i < length; i++) {
            result.set(i, values[i]);
        }
        return result;
    }
}
