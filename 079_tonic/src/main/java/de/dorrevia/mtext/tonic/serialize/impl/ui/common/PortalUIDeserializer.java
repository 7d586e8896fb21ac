/*
 * Reads a PortalUI element made of a version attribute plus Toolbars and DocumentList child
 * elements. Each child is stored with setProp under its own key, since PortalUI takes one of each;
 * the list containers use addProp instead. createDeserializedObject passes Toolbars, DocumentList
 * and Version to the PortalUI constructor in that order.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.DocumentList;
import de.dorrevia.mtext.tonic.ui.common.PortalUI;
import de.dorrevia.mtext.tonic.ui.common.Toolbars;

/**
 * Deserializes PortalUI elements.
 */
public class PortalUIDeserializer extends AbstractPropDeserializer<PortalUI> {

    /**
     * Each call builds a fresh deserializer, which keeps the props it gathers apart from other
     * reads.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<PortalUI> {

        public PortalUIDeserializer createDeserializer() {
            return new PortalUIDeserializer();
        }
    }

    public PortalUIDeserializer() {
        super("PortalUI");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // IntegerConverter parses the version attribute text, the same converter
        // PortalUISerializer uses, and the result is kept as an Integer prop.
        setProp("Version", new IntegerConverter().deconvert(input.getAttributeValue("version")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor<Toolbars>("Toolbars", Toolbars.class) {

            @Override
            public void processDeserializedChild(Toolbars toolbars) throws SerializationException {
                setProp("Toolbars", toolbars);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<DocumentList>("DocumentList",
                DocumentList.class) {

            @Override
            public void processDeserializedChild(DocumentList documentList) throws SerializationException {
                setProp("DocumentList", documentList);
            }
        });
    }

    @Override
    protected PortalUI createDeserializedObject() {
        // Version is cast to Integer, so the prop must hold an Integer or be null, or the cast
        // throws ClassCastException.
        return new PortalUI((Toolbars)getProp("Toolbars"), (DocumentList)getProp("DocumentList"),
                (Integer)getProp("Version"));
    }
}
