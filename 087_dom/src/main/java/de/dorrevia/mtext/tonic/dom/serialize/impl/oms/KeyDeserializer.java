/*
 * Rebuilds a Key from a "Key" element into Key.Builder. The name can arrive as a "name" attribute
 * or as a "Name" child holding a Script. The expression can arrive as element text or as an
 * "Expression" child Script. The "scope" and "ignoreWhenEmpty" attributes are converted with
 * KeyScopeConverter and BooleanConverter. A Key accepts any parent, and its builder is created
 * without one.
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

public class KeyDeserializer extends AbstractOmsLogicElementDeserializer<Key, Key.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<Key>
    {
        @Override
        public KeyDeserializer createDeserializer()
        {
            return new KeyDeserializer();
        }
    }

    public KeyDeserializer()
    {
        super("Key");
    }

    @Override
    protected void deserializeAttributes(Input serializer, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(serializer, context);
        // The attribute form and the Name child both call setNameScript, one with a String and one
        // with a Script, so whichever of the two the base class processes later decides the stored
        // name.
        mBuilder.setNameScript(serializer.getAttributeValue("name"));
        mBuilder.setScope(new KeyScopeConverter().deconvert(serializer.getAttributeValue("scope")));
        mBuilder.setIgnoreWhenEmpty(new BooleanConverter().deconvert(serializer.getAttributeValue("ignoreWhenEmpty")));
    }

    @Override
    protected void deserializeElementText(Input serializer, DeserializerContext context) throws SerializationException
    {
        super.deserializeElementText(serializer, context);
        // Element text is the text form of the Expression child, and both end in
        // setExpressionScript.
        mBuilder.setExpressionScript(serializer.getElementText());
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor<Script>("Name", Script.class)
        {
            @Override
            public void processDeserializedChild(Script child) throws SerializationException
            {
                mBuilder.setNameScript(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Script>("Expression", Script.class)
        {
            @Override
            public void processDeserializedChild(Script child) throws SerializationException
            {
                mBuilder.setExpressionScript(child);
            }
        });
    }

    @Override
    protected Key.Builder createBuilder(Object parentObject)
    {
        // The parent object is ignored here, which matches the null parent class and a
        // checkParentObject that accepts every parent.
        return Key.builder();
    }

    protected Class<?> getParentObjectClass()
    {
        return null;
    }

    protected boolean checkParentObject(Object parentObject)
    {
        return true;
    }
}
