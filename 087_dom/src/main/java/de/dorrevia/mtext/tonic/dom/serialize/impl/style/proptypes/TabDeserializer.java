/*
 * Reads a "Tab" element into a Tab through a Tab.Builder. createBuilder makes the builder and
 * hands it the deserialization context. deserializeAttributes then fills in position, tab type and
 * underline style from three attributes, each parsed by its own converter. The attribute names
 * match those TabSerializer writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyleConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TabDeserializer extends AbstractBuilderDeserializer<Tab, Tab.Builder> {

    public static class Factory implements DeserializerFactory<Tab> {

        @Override
        public TabDeserializer createDeserializer() {
            return new TabDeserializer();
        }
    }

    public TabDeserializer() {
        super("Tab");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        // Each setter receives whatever deconvert returns, so handling of a missing or unparsable
        // attribute lies with the converter and the builder.
        mBuilder.setPosition(new UnitValueConverter().deconvert(input.getAttributeValue("position")));
        mBuilder.setTabType(new TabTypeConverter().deconvert(input.getAttributeValue("tabType")));
        mBuilder.setUnderlineStyle(new UnderlineStyleConverter().deconvert(input.getAttributeValue("underlineStyle")));
    }

    @Override
    protected Tab.Builder createBuilder(Object context) {
        Tab.Builder answer = Tab.builder();
        // Among the deserializers shown, only this builder receives the context object.
        answer.setContext(context);
        return answer;
    }

    protected Class<?> getParentObjectClass() {
        return null;
    }

    protected boolean checkParentObject(Object parentObject) {
        return true;
    }
}
