/*
 * Rebuilds an InlineImageParams from its element. Each nested InlineImageParam child is
 * deserialized and collected under the "Params" prop. createDeserializedObject then passes that
 * collection to the InlineImageParams constructor as a List.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParam;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParams;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.List;

public class InlineImageParamsDeserializer extends AbstractPropDeserializer<InlineImageParams> {

    public static class Factory implements DeserializerFactory<InlineImageParams> {

        public InlineImageParamsDeserializer createDeserializer(){
            return new InlineImageParamsDeserializer();
        }
    }

    public InlineImageParamsDeserializer() {
        super("InlineImageParams");
    }

    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // Runs for every InlineImageParam child; addProp gathers them all under the one "Params"
        // key.
        registerChildElementProcessor(new ChildElementProcessor<InlineImageParam>("InlineImageParam", InlineImageParam.class) {
            public void processDeserializedChild(InlineImageParam child) throws SerializationException {
                addProp("Params", child);
            }
        });
    }

    protected InlineImageParams createDeserializedObject() {
        // The cast to List relies on the value that addProp builds under "Params" being a List, a
        // stronger assumption than the Iterable cast in ColumnsDefinitionDeserializer.
        return new InlineImageParams((List<InlineImageParam>) getProp("Params"));
    }

}
