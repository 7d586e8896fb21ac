/*
 * Rebuilds a PageLayoutImage from a PageLayoutImage element by collecting values as named props
 * and then calling the constructor with them. Width and height come from integer attributes. A
 * Configuration child is stored whole, while the Regions and Guidelines wrapper elements hold
 * repeated Region and Guideline children that are added one by one under list props.
 * createDeserializedObject reads the same five prop names back, so a name changed in a setter must
 * also be changed there.
 */
package de.dorrevia.mtext.tonic.pli.serialize.impl;

import de.dorrevia.mtext.tonic.pli.Guideline;
import de.dorrevia.mtext.tonic.pli.PageLayoutImage;
import de.dorrevia.mtext.tonic.pli.PageLayoutImageConfiguration;
import de.dorrevia.mtext.tonic.pli.Region;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.List;

public class PageLayoutImageDeserializer extends AbstractPropDeserializer<PageLayoutImage> {

    public static class Factory implements DeserializerFactory<PageLayoutImage> {

        public PageLayoutImageDeserializer createDeserializer() {
            return new PageLayoutImageDeserializer();
        }
    }
    public PageLayoutImageDeserializer() {
        super("PageLayoutImage");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        // The attribute names are lowercase while the prop keys are capitalised. The keys are what
        // createDeserializedObject looks up.
        setProp("Width", new IntegerConverter().deconvert(input.getAttributeValue("width")));
        setProp("Height", new IntegerConverter().deconvert(input.getAttributeValue("height")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // The child is deserialized as a PageLayoutImageConfiguration and kept as the single
        // Configuration prop.
        registerChildElementProcessor(new ChildElementProcessor<PageLayoutImageConfiguration>("Configuration", PageLayoutImageConfiguration.class) {
            public void processDeserializedChild(PageLayoutImageConfiguration child) throws SerializationException {
                setProp("Configuration", child);
            }
        });
        // Regions is only a wrapper element with no value of its own. Each Region inside it is
        // deserialized and collected under the Regions prop, which is later read as a
        // List<Region>.
        registerChildElementProcessor(new WrapperChildElementProcessor("Regions") {
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<Region>("Region", Region.class) {
                    public void processDeserializedChild(Region child) throws SerializationException {
                        addProp("Regions", child);
                    }
                });
            }
        });
        // Works the same way as the Regions wrapper: each Guideline child is collected under the
        // Guidelines prop.
        registerChildElementProcessor(new WrapperChildElementProcessor("Guidelines") {
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<Guideline>("Guideline", Guideline.class) {
                    public void processDeserializedChild(Guideline child) throws SerializationException {
                        addProp("Guidelines", child);
                    }
                });
            }
        });
    }

    @Override
    protected PageLayoutImage createDeserializedObject() {
        // Reads the five props set by deserializeAttributes and the child processors, and casts
        // each one to the type the constructor takes.
        return new PageLayoutImage((Integer) getProp("Width"), (Integer) getProp("Height"),
            (PageLayoutImageConfiguration) getProp("Configuration"),
            (List<Region>) getProp("Regions"), (List<Guideline>) getProp("Guidelines"));
    }
}
