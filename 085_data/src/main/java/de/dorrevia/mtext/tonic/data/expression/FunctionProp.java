/*
 * A callable property that takes its arguments as one Object array and returns a single result.
 */
package de.dorrevia.mtext.tonic.data.expression;

public interface FunctionProp {

    public Object execute(Object[] args);

}
