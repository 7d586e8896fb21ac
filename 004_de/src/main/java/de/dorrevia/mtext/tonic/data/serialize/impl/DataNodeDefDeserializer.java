/*
 * Reads a Node element back into a DataNodeDef through one DataNodeDef.Builder kept in mBuilder.
 * deserialize creates that builder and then hands off to the base class. The attribute hook and
 * every child processor registered in initChildElementProcessors write into that same builder, and
 * createBuilder returns it instead of making a new one. Around the base call, deserialize sets the
 * context property name to DataModel at input level 0. When a LegacyTranslationResolver is
 * registered, it also pushes the name of each nested node and pops it again afterwards.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.ResolvedParam;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.data.serialize.impl.format.FormatElementProcessor;
import de.dorrevia.mtext.tonic.data.serialize.impl.validation.ValidationElementProcessor;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public class DataNodeDefDeserializer extends AbstractDataNodeDefDeserializer<DataNodeDef, DataNodeDef.Builder>
{
    public static class Factory implements DeserializerFactory<DataNodeDef>
    {
        @Override
        public DataNodeDefDeserializer createDeserializer()
        {
            return new DataNodeDefDeserializer();
        }
    }

    /**
     * Replaced at the start of every deserialize call. The attribute hook, all the anonymous
     * processors and createBuilder act on whichever builder the field holds at that moment.
     */
    private DataNodeDef.Builder mBuilder;

    public DataNodeDefDeserializer()
    {
        super("Node");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);

        // The name is set even when the attribute is missing, which passes null. Each flag below
        // reaches the builder only when its attribute is present, so an absent flag keeps the
        // builder's own default.
        mBuilder.setName(input.getAttributeValue("name"));
        String multiple = input.getAttributeValue("multiple");
        if (multiple != null)
            mBuilder.setMultiple(new BooleanConverter().deconvert(multiple));
        String searchable = input.getAttributeValue("searchable");
        if (searchable != null)
            mBuilder.setSearchable(new BooleanConverter().deconvert(searchable));
        String hidden = input.getAttributeValue("hidden");
        if (hidden != null)
            mBuilder.setHidden(new BooleanConverter().deconvert(hidden));

        String ref = input.getAttributeValue("ref");
        if (ref != null)
            mBuilder.setRef(ref);

        String requiresJVM = input.getAttributeValue("requires-jvm");
        if (requiresJVM != null)
        {
            mBuilder.setRequiresJVM(new BooleanConverter().deconvert(requiresJVM));
        }

        String published = input.getAttributeValue("published");
        if (published != null)
        {
            mBuilder.setPublished(new BooleanConverter().deconvert(published));
        }
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();
        // Both Node and DataNodeDef add a nested definition, so either element name is accepted
        // for child nodes.
        registerChildElementProcessor(new ChildElementProcessor<DataNodeDef>("Node", DataNodeDef.class) {
            @Override
            public void processDeserializedChild(DataNodeDef child) {
                mBuilder.addChild(child);
            }
        });
        // Description is accepted directly under the node and also inside Settings. Both call
        // setDescription, so whichever is processed last wins.
        registerChildElementProcessor(new ChildElementProcessor<String>("Description", String.class) {
            @Override
            public void processDeserializedChild(String child) {
                mBuilder.setDescription(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<DataNodeDef>("DataNodeDef", DataNodeDef.class) {
            @Override
            public void processDeserializedChild(DataNodeDef child) {
                mBuilder.addChild(child);
            }
        });
        // Settings carries no data of its own. It only wraps Subtype, Description, Script, Format
        // and Validation, which its inner processors route to the builder.
        registerChildElementProcessor(new WrapperChildElementProcessor("Settings") {
            @Override
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new ChildElementProcessor<String>("Subtype", String.class) {
                    @Override
                    public void processDeserializedChild(String child) {
                        mBuilder.setSubtypeName(child);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<String>("Description", String.class) {
                    @Override
                    public void processDeserializedChild(String child) {
                        mBuilder.setDescription(child);
                    }
                });
                registerChildElementProcessor(new ChildElementProcessor<String>("Script", String.class) {
                    @Override
                    public void processDeserializedChild(String child) {
                        mBuilder.setScript(child);
                    }
                });
                // Format wraps the Input, Output and Edit elements. Each is parsed by a
                // FormatElementProcessor bound to this deserializer and stored as the input,
                // output or edit format.
                registerChildElementProcessor(new WrapperChildElementProcessor("Format") {
                    @Override
                    protected void initChildElementProcessors() {
                        registerChildElementProcessor(new FormatElementProcessor("Input", DataNodeDefDeserializer.this) {
                            @Override
                            public void processDeserializedChild(AbstractValueFormat child) {
                                mBuilder.setInputFormat(child);
                            }
                        });
                        registerChildElementProcessor(new FormatElementProcessor("Output", DataNodeDefDeserializer.this) {
                            @Override
                            public void processDeserializedChild(AbstractValueFormat child) {
                                mBuilder.setOutputFormat(child);
                            }
                        });
                        registerChildElementProcessor(new FormatElementProcessor("Edit", DataNodeDefDeserializer.this) {
                            @Override
                            public void processDeserializedChild(AbstractValueFormat child) {
                                // For an Edit format that is a NumberValueFormat, the fractional
                                // digits are forced to -1 before storing, whatever the element
                                // itself specified. Input and Output formats are stored unchanged.
                                if (child instanceof NumberValueFormat)
                                    ((NumberValueFormat) child).setFractionalDigits(-1);
                                mBuilder.setEditFormat(child);
                            }
                        });
                    }
                });
                registerChildElementProcessor(new ValidationElementProcessor("Validation", DataNodeDefDeserializer.this) {
                    @Override
                    public void processDeserializedChild(DataNodeValidation child) {
                        mBuilder.setValidation(child);
                    }
                });
            }
        });
        // ResolvedParams is only a wrapper. Each Param inside it is appended to the builder
        // through addResolvedParam.
        registerChildElementProcessor(new WrapperChildElementProcessor("ResolvedParams") {
            @Override
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new ChildElementProcessor<ResolvedParam>("Param", ResolvedParam.class) {
                    @Override
                    public void processDeserializedChild(ResolvedParam child) throws SerializationException {
                        mBuilder.addResolvedParam(child);
                    }
                });
            }
        });
    }

    /**
     * The parent is ignored and the builder prepared in deserialize is returned. If deserialize
     * has not run yet, this yields null, or a builder left over from an earlier call.
     */
    @Override
    protected DataNodeDef.Builder createBuilder(Object parent) {
        return mBuilder;
    }

    @Override
    public DataNodeDef deserialize(Input input, DeserializerContext context) throws SerializationException {
        // A fresh builder per call keeps values read for a previous node out of this one.
        mBuilder = new DataNodeDef.Builder();

        String nodeName = null;
        // Level 0 is the root of the input, and only there is the property name set to DataModel.
        // The finally block below clears it on every exit, at every level.
        if (context.getInputLevel() == 0)
        {
            context.setPropertyName("DataModel");
        }
        // The resolver comes from the global ContextRegistry. When none is registered, node names
        // are not tracked at all.
        LegacyTranslationResolver resolver = ContextRegistry.getInstance().get(LegacyTranslationResolver.class);
        if (resolver != null) {
            // Only nested nodes push their name; the root node is skipped.
            if (context.getInputLevel() > 0)
                nodeName = input.getAttributeValue("name");
            if (nodeName != null)
                resolver.pushDataModelNode(nodeName);
        }
        // nodeName is non-null only when it was actually pushed, so the finally block pops exactly
        // what was pushed, even if deserialization throws. Example: a root Node holding a nested
        // Node named address pushes nothing for the root, pushes address for the child and pops
        // address once the child is read.
        try {
            return super.deserialize(input, context);
        } finally {
            if (resolver != null && nodeName != null)
                resolver.popDataModelNode(nodeName);
            context.setPropertyName(null);
        }
    }
}
