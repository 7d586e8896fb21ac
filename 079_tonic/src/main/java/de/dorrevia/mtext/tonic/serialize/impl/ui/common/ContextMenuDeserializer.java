/*
 * Builds a ContextMenu from its element. Action and ComplexAction elements found directly inside
 * it are deserialized and appended to the Children prop. createDeserializedObject passes that
 * list, with the Optional and Name props, to the ContextMenu constructor.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.ComplexAction;
import de.dorrevia.mtext.tonic.ui.common.ContextMenu;

import java.util.List;

/**
 * Deserializer for a {@link ContextMenu} object with type key name "ContextMenu".<br/>
 * <pre>
 * {@code
 *  <ContextMenu xml:id="sampleId">
 *      <Actions>
 *           <Action xml:id="sampleId" actionCode="my_module.sampleAction" />
 *           <ComplexAction xml:id="sampleId" actionCode="my_module.sampleAction" />
 *      </Actions>
 *      <!-- or -->
 *      <Action xml:id="sampleId" actionCode="my_module.sampleAction" />
 *      <ComplexAction xml:id="sampleId" actionCode="my_module.sampleAction" />
 *   </ContextMenu>
 * }
 * </pre>
 */
public class ContextMenuDeserializer extends UIElementContainerDeserializer<ContextMenu> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<ContextMenu> {
        public ContextMenuDeserializer createDeserializer() {
            return new ContextMenuDeserializer();
        }
    }

    public ContextMenuDeserializer() {
        super("ContextMenu");
    }

    @Override
    protected void initChildElementProcessors() {
        // The base class processors are kept, and the two below handle Action and ComplexAction
        // elements placed directly in the menu.
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor<Action>("Action", Action.class) {
            @Override
            public void processDeserializedChild(Action child) throws SerializationException {
                // Both kinds share the Children key, so the resulting list mixes Action and
                // ComplexAction objects.
                addProp("Children", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<ComplexAction>("ComplexAction",
                ComplexAction.class) {
            @Override
            public void processDeserializedChild(ComplexAction child) throws SerializationException {
                addProp("Children", child);
            }
        });
    }

    @Override
    protected ContextMenu createDeserializedObject() {
        // Children is cast to a raw List. Optional and Name are not set in this class and must be
        // present under these exact keys.
        return new ContextMenu((List) getProp("Children"),
                (Boolean) getProp("Optional"), (String) getProp("Name"));
    }

}
