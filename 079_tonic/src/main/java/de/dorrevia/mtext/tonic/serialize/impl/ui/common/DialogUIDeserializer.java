/*
 * Reads a DialogUI element. The code, modal, resizable and closable attributes are converted into
 * props. Action and ComplexAction children placed directly in the dialog are appended to Children.
 * createDeserializedObject builds the DialogUI from these props plus Optional and Name.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.DialogCodeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.ComplexAction;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;

import java.util.List;

/**
 * Deserializer for a {@link DialogUI} object with type key name "DialogUI".<br/>
 * <pre>
 *  {@code
 *  <DialogUI code="my_module.sampleDialog" modal="true" resizable="true" closable="false" xml:id="sampleId">
 *      <ColorPicker ...>
 *      ...
 *      </ColorPicker>
 *      <ScriptTextArea ...>
 *      ...
 *      </ScriptTextArea>
 *  </DialogUI>
 * }
 * </pre>
 */
public class DialogUIDeserializer extends UIElementContainerDeserializer<DialogUI<?>> {

    /**
     * Returns a new deserializer for each call, because props are gathered on the instance while
     * one element is read.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<DialogUI<?>> {
        public DialogUIDeserializer createDeserializer() {
            return new DialogUIDeserializer();
        }
    }

    public DialogUIDeserializer() {
        super("DialogUI");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // DialogCodeConverter turns the code attribute into a dialog code, which
        // createDeserializedObject later casts to Enum.
        setProp("DialogCode", new DialogCodeConverter().deconvert(
                input.getAttributeValue("code")));
        // The three flags go through BooleanConverter. DialogUISerializer writes all three, so
        // each one is present in its output.
        setProp("Modal", new BooleanConverter().deconvert(
                input.getAttributeValue("modal")));
        setProp("Resizable", new BooleanConverter().deconvert(
                input.getAttributeValue("resizable")));
        setProp("Closable", new BooleanConverter().deconvert(
                input.getAttributeValue("closable")));
    }

    @Override
    protected void initChildElementProcessors() {
        // The base class processors stay registered. The two below add directly placed Action and
        // ComplexAction children to the same Children key.
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor<Action>("Action", Action.class) {
            @Override
            public void processDeserializedChild(Action child) throws SerializationException {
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
    protected DialogUI createDeserializedObject() {
        // The argument order follows the DialogUI constructor. Children is cast to a raw List,
        // DialogCode to Enum, and the three flags to Boolean. Optional and Name must already be
        // present under these keys.
        return new DialogUI<>((List) getProp("Children"),
                (Boolean) getProp("Optional"), (String) getProp("Name"),
                (Enum) getProp("DialogCode"), (Boolean) getProp("Modal"),
                (Boolean) getProp("Resizable"), (Boolean) getProp("Closable"));
    }

}
