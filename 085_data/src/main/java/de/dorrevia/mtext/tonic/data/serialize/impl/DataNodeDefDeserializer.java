/*
 * Reads a whole data node definition tree: each Node or DataNodeDef child is itself read as a
 * DataNodeDef and added to its parent's builder. Beyond what the base class handles, it accepts a
 * published attribute and settings nested in a Settings wrapper. Formats sit one level further
 * down in a Format wrapper, and resolved parameters sit under a ResolvedParams wrapper. Each
 * deserialize call creates a fresh builder, which createBuilder then returns. When a
 * LegacyTranslationResolver is registered, the names of nested nodes are pushed on it while their
 * subtree is read.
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

public class DataNodeDefDeserializer extends AbstractDataNodeDefDeserializer<DataNodeDef, DataNodeDef.Builder> {

    /**
     * Set anew by each deserialize call and returned by createBuilder. The attribute code and
     * child handlers in this class use this field.
     */
    private DataNodeDef.Builder mBuilder;

    public static class Factory implements DeserializerFactory<DataNodeDef> {
        @Override
        public DataNodeDefDeserializer createDeserializer() {
            return new DataNodeDefDeserializer();
        }
    }

    public DataNodeDefDeserializer() {
        super("Node");
    }

    /**
     * Runs the base attribute reading first, then copies name unconditionally. Every other
     * attribute is applied again only when present, so an absent one leaves the builder value
     * untouched. Published is read only here.
     */
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        mBuilder.setName(input.getAttributeValue("name"));
        String multiple = input.getAttributeValue("multiple");
        if (multiple != null) {
            mBuilder.setMultiple(new BooleanConverter().deconvert(multiple));
        }
        String searchable = input.getAttributeValue("searchable");
        if (searchable != null) {
            mBuilder.setSearchable(new BooleanConverter().deconvert(searchable));
        }

        String hidden = input.getAttributeValue("hidden");
        if (hidden != null) {
            mBuilder.setHidden(new BooleanConverter().deconvert(hidden));
        }
        String ref = input.getAttributeValue("ref");
        if (ref != null) {
            mBuilder.setRef(ref);
        }
        String requiresJVM = input.getAttributeValue("requires-jvm");
        if (requiresJVM != null) {
            mBuilder.setRequiresJVM(new BooleanConverter().deconvert(requiresJVM));
        }
        String published = input.getAttributeValue("published");
        if (published != null) {
            mBuilder.setPublished(new BooleanConverter().deconvert(published));
        }
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // Node and DataNodeDef child elements are handled the same way: each decoded child
        // definition is appended with addChild.
        registerChildElementProcessor(new ChildElementProcessor<DataNodeDef>("Node", DataNodeDef.class) {
            @Override
            public void processDeserializedChild(DataNodeDef child) {
                mBuilder.addChild(child);
            }
        });
        // Description is accepted both directly and inside Settings, and both routes set the same
        // builder description.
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
        // Settings groups subtype, description, script, formats and validation one level down.
        // Inside it, Script is read as plain text with setScript, whereas the base class reads a
        // Script object at the top level.
        registerChildElementProcessor(new WrapperChildElementProcessor("Settings") {
            @Override
            protected void initChildElementProcessors() {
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
                // Format adds a second wrapper level, so an input format sits at Settings, then
                // Format, then Input.
                registerChildElementProcessor(new WrapperChildElementProcessor("Format") {
                    @Override
                    protected void initChildElementProcessors() {
                        registerChildElementProcessor(new FormatElementProcessor("Input", DataNodeDefDeserializer.this) {
                            @Override
                            public void processDeserializedChild(AbstractValueFormat child) {
                                mBuilder.setInputFormat(child);
                            }
                        });
                        registerChildElementProcessor(
                                new FormatElementProcessor("Output", DataNodeDefDeserializer.this) {
                                    @Override
                                    public void processDeserializedChild(AbstractValueFormat child) {
                                        mBuilder.setOutputFormat(child);
                                    }
                                });
                        registerChildElementProcessor(new FormatElementProcessor("Edit", DataNodeDefDeserializer.this) {
                            @Override
                            public void processDeserializedChild(AbstractValueFormat child) {
                                // A number edit format has its fractional digits set to -1 before
                                // it is stored. Input and Output formats, and edit formats of
                                // other kinds, pass through as read.
                                if (child instanceof NumberValueFormat) {
                                    ((NumberValueFormat)child).setFractionalDigits(-1);
                                }
                                mBuilder.setEditFormat(child);
                            }
                        });
                    }
                });
                registerChildElementProcessor(
                        new ValidationElementProcessor("Validation", DataNodeDefDeserializer.this) {
                            @Override
                            public void processDeserializedChild(DataNodeValidation child) {
                                mBuilder.setValidation(child);
                            }
                        });
            }
        });
        // Each Param under ResolvedParams is decoded as a ResolvedParam and appended to the
        // builder.
        registerChildElementProcessor(new WrapperChildElementProcessor("ResolvedParams") {
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<ResolvedParam>("Param", ResolvedParam.class) {
                    @Override
                    public void processDeserializedChild(ResolvedParam child) throws SerializationException {
                        mBuilder.addResolvedParam(child);
                    }
                });
            }
        });
    }

    @Override
    public DataNodeDef deserialize(Input input, DeserializerContext context) throws SerializationException {
        // This fresh builder is what createBuilder returns while this call runs.
        mBuilder = new DataNodeDef.Builder();
        String nodeName = null;
        // At the outermost level the property name is set to DataModel. The finally block clears
        // it to null again on every call, nested ones included.
        if (context.getInputLevel() == 0) {
            context.setPropertyName("DataModel");
        }
        LegacyTranslationResolver resolver =
                ContextRegistry.getInstance().get(LegacyTranslationResolver.class);
        if (resolver != null) {
            // Only nested nodes are pushed. At level 0 nodeName stays null, so the root node is
            // never pushed or popped. For example, a child node named Address at level 1 is pushed
            // before its subtree is read and popped afterwards.
            if (context.getInputLevel() > 0) {
                nodeName = input.getAttributeValue("name");
            }
            if (nodeName != null) {
                resolver.pushDataModelNode(nodeName);
            }
        }
        try {
            return super.deserialize(input, context);
        }
        finally {
            // The pop runs in finally so it happens even when reading throws, which keeps pushes
            // and pops paired. The null checks repeat the push condition.
            if (resolver != null && nodeName != null) {
                resolver.popDataModelNode(nodeName);
            }
            context.setPropertyName(null);
        }
    }

    /**
     * Ignores parent and returns the builder that deserialize created for this call.
     */
    @Override
    protected DataNodeDef.Builder createBuilder(Object parent) {
        return mBuilder;
    }
}
