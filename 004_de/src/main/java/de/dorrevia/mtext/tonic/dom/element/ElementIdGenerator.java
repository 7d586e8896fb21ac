/*
 * Hands out increasing long ids from one generator per context registry. getInstance looks the
 * generator up in ContextRegistry and pushes a new one there when none is found.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public class ElementIdGenerator implements Context {
    private long mCurrentId =0;

    private ElementIdGenerator() {
    }

    public static ElementIdGenerator getInstance() {
        ElementIdGenerator result = ContextRegistry.getInstance().get(ElementIdGenerator.class);

        if(result == null) {
            result = new ElementIdGenerator();
            ContextRegistry.getInstance().push(ElementIdGenerator.class, result);
        }
        return result;
    }

    public long getGeneratedId() {
        // The counter is pre-incremented, so the first id handed out is 1.
        return ++mCurrentId;
    }

}
