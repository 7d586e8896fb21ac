/*
 * Rebuilds a Toolbars container from its element. It reads the inherited optional and name
 * attributes and a buttonStyle attribute that ButtonStyleConverter turns into an enum value. Every
 * nested Toolbar element is collected as a child, and createDeserializedObject hands all four
 * props to the Toolbars constructor.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.ButtonStyleConverter;
import de.dorrevia.mtext.tonic.ui.common.Toolbar;
import de.dorrevia.mtext.tonic.ui.common.Toolbars;

import java.util.List;

public class ToolbarsDeserializer extends UIElementContainerDeserializer<Toolbars> {
    public static class Factory implements AbstractDeserializer.DeserializerFactory<Toolbars> {
        @Override
        public ToolbarsDeserializer createDeserializer() {
            return new ToolbarsDeserializer();
        }
    }

    public ToolbarsDeserializer() {
        super("Toolbars");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // The attribute text is decoded with the same converter type that ToolbarsSerializer uses
        // to write it, so reading mirrors writing.
        setProp("ButtonStyle", new ButtonStyleConverter().deconvert(input.getAttributeValue("buttonStyle")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor<Toolbar>("Toolbar", Toolbar.class) {
            @Override
            public void processDeserializedChild(Toolbar child) throws SerializationException {
                // addProp is used because a Toolbars element may hold several Toolbar children,
                // and each one is added to Children.
                addProp("Children", child);
            }
        });
    }

    @Override
    protected Toolbars createDeserializedObject() {
        // ButtonStyle is cast only to the raw Enum type; the concrete enum is whatever
        // ButtonStyleConverter's deconvert returns.
        return new Toolbars((List<Toolbar>) getProp("Children"), (Boolean) getProp("Optional"), (String) getProp("Name"),
                (Enum) getProp("ButtonStyle"));
    }
}
