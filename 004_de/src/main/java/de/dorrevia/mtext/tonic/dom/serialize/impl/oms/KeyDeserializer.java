/*
 * Rebuilds a Key from its serialized form through the Key.Builder held in mBuilder. Attributes set
 * the name, the scope and the empty-handling flag, the element text sets the expression, and the
 * Name and Expression child elements set the same two scripts as Script objects. The attribute,
 * the text and the children all feed setNameScript and setExpressionScript, so when more than one
 * source is present, whichever setter call runs last decides the value.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.oms.Key;
import de.dorrevia.mtext.tonic.dom.oms.KeyScopeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class KeyDeserializer extends AbstractOmsLogicElementDeserializer<Key, Key.Builder> {
    public static class Factory implements AbstractDeserializer.DeserializerFactory<Key> {
        public KeyDeserializer createDeserializer() {
            return new KeyDeserializer();
        }
    }

    public KeyDeserializer() {
        super("Key");
    }

    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        mBuilder.setNameScript(input.getAttributeValue("name"));
        // The scope and ignoreWhenEmpty strings become typed values through the same converters
        // KeySerializer uses to write them, so both sides depend on one agreed text form.
        mBuilder.setScope(new KeyScopeConverter().deconvert(input.getAttributeValue("scope")));
        mBuilder.setIgnoreWhenEmpty(new BooleanConverter().deconvert(input.getAttributeValue("ignoreWhenEmpty")));
    }

    protected void deserializeElementText(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeElementText(input, context);

        // The plain text content of the Key element becomes the expression script.
        mBuilder.setExpressionScript(input.getElementText());
    }

    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<Script>("Name", Script.class) {
            public void processDeserializedChild(Script child) throws SerializationException {
                mBuilder.setNameScript(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Script>("Expression", Script.class) {
            public void processDeserializedChild(Script child) throws SerializationException {
                mBuilder.setExpressionScript(child);
            }
        });
    }

    protected Key.Builder createBuilder(Object parent) {
        return Key.builder();
    }

    protected Class<?> getParentObjectClass() {
        // A null parent class, together with checkParentObject returning true, lets a Key sit
        // under any parent, including null. createBuilder ignores the parent as well.
        return null;
    }

    protected boolean checkParentObject(Object parent) {
        return true;
    }
}
