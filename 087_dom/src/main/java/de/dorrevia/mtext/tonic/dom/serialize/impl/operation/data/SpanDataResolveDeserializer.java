/*
 * Reads a SpanDataResolve operation, which carries no data beyond the Inverted, Position and
 * Instance props. No attribute or child handling is added, so only the inherited steps read the
 * input.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanDataResolve;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class SpanDataResolveDeserializer extends AbstractOperationDataDeserializer<SpanDataResolve>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<SpanDataResolve>
    {
        public SpanDataResolveDeserializer createDeserializer()
        {
            return new SpanDataResolveDeserializer();
        }
    }

    public SpanDataResolveDeserializer()
    {
        super( "SpanDataResolve" );
    }

    /**
     * Builds the operation from the three inherited props alone, in constructor order.
     */
    protected SpanDataResolve createDeserializedObject()
    {
        return new SpanDataResolve( (Boolean) getProp( "Inverted" ),
                                    (TreePosition) getProp( "Position" ),
                                    (TreePosition) getProp( "Instance" ) );
    }
}
