/*
 * An immutable pair of a script text and the class its result should have, so the generic R
 * carries that class to the executor's return type.
 */
package de.dorrevia.mtext.tonic.data.expression;

public class Expression<R> {

    private final String mScript;
    private final Class<R> mResultClass;

    public Expression(String script, Class<R> resultClass) {
        mScript = script;
        mResultClass = resultClass;
    }

    public String getScript() {
        return mScript;
    }

    public Class<R> getResultClass() {
        return mResultClass;
    }

    @Override
    public String toString() {
        // Prints the class, a colon and the script, e.g. "class java.lang.String:a+b".
        return mResultClass + ":" + mScript;
    }

}
