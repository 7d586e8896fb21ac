/*
 * A Context with a switch for showing empty data node names, which stays off unless an
 * implementation overrides it.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.serialize.context.Context;

public interface ExpressionFormattingContext extends Context {

    default boolean isShowEmptyDataNodeName() {
        return false;
    }
}
