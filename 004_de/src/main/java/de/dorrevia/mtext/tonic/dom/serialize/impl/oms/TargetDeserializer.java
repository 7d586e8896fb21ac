/*
 * Rebuilds a Target from attributes and child elements through a Target.Builder whose context is
 * set to the parent object. Six attributes carry the instance id expression, the medium, the
 * visibility and copies scripts, the paging mode and the compute-all flag. Visibility and copies
 * may instead arrive as VisibleIf and Copies Script elements, and whichever setter call comes last
 * wins. Replace items must sit inside a Replacements wrapper, while Parameter elements are direct
 * children, unlike in OutputSettings, where parameters are wrapped.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.oms.OutputPagingConverter;
import de.dorrevia.mtext.tonic.dom.oms.Replace;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.oms.TargetParamDef;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TargetDeserializer extends AbstractBuilderDeserializer<Target, Target.Builder> {
    public static class Factory implements AbstractDeserializer.DeserializerFactory<Target> {
        public TargetDeserializer createDeserializer() {
            return new TargetDeserializer();
        }
    }

    public TargetDeserializer() {
        super("Target");
    }

    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        // instanceIdExpression and medium are passed on as raw strings. Only outputPaging and
        // computeAllData go through converters.
        mBuilder.setInstanceIdExpression(input.getAttributeValue("instanceIdExpression"));
        mBuilder.setMedium(input.getAttributeValue("medium"));
        mBuilder.setVisibleIfScript(input.getAttributeValue("visibleIf"));
        mBuilder.setCopiesScript(input.getAttributeValue("copies"));
        mBuilder.setOutputPaging(new OutputPagingConverter().deconvert(input.getAttributeValue("outputPaging")));
        mBuilder.setComputeAllData(new BooleanConverter().deconvert(input.getAttributeValue("computeAllData")));
    }

    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<Script>("VisibleIf", Script.class) {
            public void processDeserializedChild(Script child) throws SerializationException {
                mBuilder.setVisibleIfScript(child);
            }
        });
        // ForEach is registered explicitly, as in ReplaceDeserializer, since this class also
        // extends AbstractBuilderDeserializer.
        registerChildElementProcessor(new ChildElementProcessor<ForEach>("ForEach", ForEach.class) {
            public void processDeserializedChild(ForEach child) throws SerializationException {
                mBuilder.setForEach(child);
            }
        });
        // Each Replace inside the wrapper is decoded as a Replace object and added through
        // addReplacement, one call per element in document order.
        registerChildElementProcessor(new WrapperChildElementProcessor("Replacements") {
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<Replace>("Replace", Replace.class) {
                    public void processDeserializedChild(Replace child) throws SerializationException {
                        mBuilder.addReplacement(child);
                    }
                });
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Script>("Copies", Script.class) {
            public void processDeserializedChild(Script child) throws SerializationException {
                mBuilder.setCopiesScript(child);
            }
        });
        // Parameters are registered directly on Target with no wrapper, so a Parameters wrapper
        // element would not be matched by this processor.
        registerChildElementProcessor(new ChildElementProcessor<TargetParamDef>("Parameter", TargetParamDef.class) {
            public void processDeserializedChild(TargetParamDef child) throws SerializationException {
                mBuilder.addParameter(child);
            }
        });
    }

    protected Target.Builder createBuilder(Object parent) {
        // The parent is stored as the builder's context without a type check. Because
        // getParentObjectClass returns null and checkParentObject returns true, any parent gets
        // through, including null.
        Target.Builder result = Target.builder();
        result.setContext(parent);

        return result;
    }

    protected Class<?> getParentObjectClass() {
        return null;
    }

    protected boolean checkParentObject(Object parent) {
        return true;
    }
}
