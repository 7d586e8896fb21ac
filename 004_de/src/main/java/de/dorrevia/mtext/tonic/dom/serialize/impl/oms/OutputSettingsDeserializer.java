/*
 * Rebuilds an OutputSettings object under an Element parent. The staple attribute becomes a
 * boolean. Each of the wrapper elements Parameters, DataDefinition, RendererMetadata and UserData
 * unwraps its items into the matching add method on mBuilder, one call per item in document order.
 * Target elements sit directly under OutputSettings, matching how OutputSettingsSerializer writes
 * targets without a wrapper. The builder is created from the parent cast to Element, so the parent
 * type check and that cast must stay in step.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.oms.Key;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.oms.TargetParamDef;
import de.dorrevia.mtext.tonic.dom.oms.UserData;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class OutputSettingsDeserializer extends AbstractBuilderDeserializer<OutputSettings, OutputSettings.Builder> {
    public static class Factory implements AbstractDeserializer.DeserializerFactory<OutputSettings> {
        public OutputSettingsDeserializer createDeserializer() {
            return new OutputSettingsDeserializer();
        }
    }

    public OutputSettingsDeserializer() {
        super("OutputSettings");
    }

    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        mBuilder.setStaple(new BooleanConverter().deconvert(input.getAttributeValue("staple")));
    }

    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // Each WrapperChildElementProcessor registers its own processors for the items inside one
        // wrapper. Here, Parameter is recognised only inside Parameters, not as a direct child of
        // OutputSettings.
        registerChildElementProcessor(new WrapperChildElementProcessor("Parameters") {
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<TargetParamDef>("Parameter", TargetParamDef.class) {
                    public void processDeserializedChild(TargetParamDef child) throws SerializationException {
                        mBuilder.addParameter(child);
                    }
                });
            }
        });

        // DataDefinition may mix DataNodeDef and ParamDef items. Both kinds go to
        // addDataDefinition, one call per item in the order they appear.
        registerChildElementProcessor(new WrapperChildElementProcessor("DataDefinition") {
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<DataNodeDef>("DataNodeDef", DataNodeDef.class) {
                    public void processDeserializedChild(DataNodeDef child) throws SerializationException {
                        mBuilder.addDataDefinition(child);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<ParamDef>("ParamDef", ParamDef.class) {
                    public void processDeserializedChild(ParamDef child) throws SerializationException {
                        mBuilder.addDataDefinition(child);
                    }
                });
            }
        });

        // Renderer metadata entries are Key elements, the same type KeySerializer writes.
        registerChildElementProcessor(new WrapperChildElementProcessor("RendererMetadata") {
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<Key>("Key", Key.class) {
                    public void processDeserializedChild(Key child) throws SerializationException {
                        mBuilder.addRendererMetadataKey(child);
                    }
                });
            }
        });

        // The wrapper and its items share the name UserData. The outer processor matches the
        // wrapper and the inner one matches its items, so a UserData item outside the wrapper is
        // not handled by the inner processor.
        registerChildElementProcessor(new WrapperChildElementProcessor("UserData") {
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<UserData>("UserData", UserData.class) {
                    public void processDeserializedChild(UserData child) throws SerializationException {
                        mBuilder.addUserData(child);
                    }
                });
            }
        });

        // Target uses the base ChildElementProcessor without overriding processDeserializedChild,
        // so no builder call for it is made here.
        registerChildElementProcessor(new ChildElementProcessor<Target>("Target", Target.class));
    }

    protected OutputSettings.Builder createBuilder(Object parent) {
        // The cast throws ClassCastException for any parent that is not an Element, which is the
        // only kind checkParentObject accepts.
        return OutputSettings.builder((Element)parent);
    }

    protected Class<?> getParentObjectClass() {
        return Element.class;
    }

    protected boolean checkParentObject(Object parent) {
        return (parent instanceof Element);
    }
}
