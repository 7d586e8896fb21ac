package de.dorrevia.mtext.tonic.data.expression;

/**
 * Marker for function properties which are invoked as native JavaScript
 * functions.
 */
public interface NativeJsFunctionProp extends FunctionProp
{

}
