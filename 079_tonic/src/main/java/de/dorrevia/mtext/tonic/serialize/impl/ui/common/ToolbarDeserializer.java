/*
 * Reads a Toolbar element back into a Toolbar object. The inherited attribute step supplies the
 * Optional and Name props. Nested Action and ComplexAction elements are gathered as children, and
 * createDeserializedObject hands all three props to the Toolbar constructor.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.ComplexAction;
import de.dorrevia.mtext.tonic.ui.common.Toolbar;

import java.util.List;

public class ToolbarDeserializer extends UIElementContainerDeserializer<Toolbar> {
    public static class Factory implements AbstractDeserializer.DeserializerFactory<Toolbar> {
        @Override
        public ToolbarDeserializer createDeserializer() {
            return new ToolbarDeserializer();
        }
    }

    public ToolbarDeserializer() {
        super("Toolbar");
    }

    @Override
    protected void initChildElementProcessors() {
        // Calling super first keeps any processors the base classes register before the two
        // toolbar-specific ones are added.
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor<Action>("Action", Action.class) {
            @Override
            public void processDeserializedChild(Action child) throws SerializationException {
                // Action and ComplexAction children both go into the one Children prop, so the
                // toolbar receives a single mixed list.
                addProp("Children", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<ComplexAction>("ComplexAction", ComplexAction.class) {
            @Override
            public void processDeserializedChild(ComplexAction child) throws SerializationException {
                addProp("Children", child);
            }
        });
    }

    @Override
    protected Toolbar createDeserializedObject() {
        // Optional and Name come from UIElementDeserializer's attribute step. Without the super
        // call there, these two props would be missing.
        return new Toolbar(
                (List) getProp("Children"), (Boolean) getProp("Optional"), (String) getProp("Name"));
    }
}
