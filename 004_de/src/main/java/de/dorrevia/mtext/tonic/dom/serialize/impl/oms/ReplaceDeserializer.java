/*
 * Rebuilds a Replace from the attributes from, to, type, scope and replaceToParameter, plus
 * optional From, To and ForEach child elements, storing everything in mBuilder. The from and to
 * scripts can arrive either as attribute strings or as Script child elements. Both paths call the
 * same setter, so the later call wins. No particular parent is required, and the builder does not
 * use it.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.oms.Replace;
import de.dorrevia.mtext.tonic.dom.oms.ReplaceScopeConverter;
import de.dorrevia.mtext.tonic.dom.oms.ReplaceTypeConverter;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ReplaceDeserializer extends AbstractBuilderDeserializer<Replace, Replace.Builder> {
    public static class Factory implements AbstractDeserializer.DeserializerFactory<Replace> {
        public ReplaceDeserializer createDeserializer() {
            return new ReplaceDeserializer();
        }
    }

    public ReplaceDeserializer() {
        super("Replace");
    }

    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        mBuilder.setFromScript(input.getAttributeValue("from"));
        mBuilder.setToScript(input.getAttributeValue("to"));
        // The type and scope attributes are decoded with the same converters ReplaceSerializer
        // uses to write them.
        mBuilder.setType(new ReplaceTypeConverter().deconvert(input.getAttributeValue("type")));
        mBuilder.setScope(new ReplaceScopeConverter().deconvert(input.getAttributeValue("scope")));
        // ReplaceSerializer writes replaceToParameter only when it is true. In its output this
        // attribute is therefore absent for false values, and deconvert receives whatever
        // getAttributeValue returns for a missing attribute.
        mBuilder.setReplaceToParameter(new BooleanConverter().deconvert(input.getAttributeValue("replaceToParameter")));
    }

    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<Script>("From", Script.class) {
            public void processDeserializedChild(Script child) throws SerializationException {
                mBuilder.setFromScript(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Script>("To", Script.class) {
            public void processDeserializedChild(Script child) throws SerializationException {
                mBuilder.setToScript(child);
            }
        });
        // ForEach is registered explicitly here, matching the ForEach element that
        // ReplaceSerializer writes.
        registerChildElementProcessor(new ChildElementProcessor<ForEach>("ForEach", ForEach.class) {
            public void processDeserializedChild(ForEach child) throws SerializationException {
                mBuilder.setForEach(child);
            }
        });
    }

    protected Replace.Builder createBuilder(Object parent) {
        return Replace.builder();
    }

    protected Class<?> getParentObjectClass() {
        return null;
    }

    protected boolean checkParentObject(Object parent) {
        // Any parent is accepted, including null.
        return true;
    }
}
