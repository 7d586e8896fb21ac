/*
 * Turns a ComplexAction element into a ComplexAction object. Attribute values are converted and
 * stored as props under fixed keys. Action and ComplexAction children found inside the Actions
 * wrapper are appended to the Actions prop, and the Script element becomes the Script prop.
 * createDeserializedObject then reads these keys, plus keys not set in this class, and passes them
 * to the ComplexAction constructor. A key renamed in one place must be renamed in the other.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionParameterConverter;
import de.dorrevia.mtext.tonic.module.Shortcut;
import de.dorrevia.mtext.tonic.module.ShortcutConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.impl.module.AbstractActionDeserializer;
import de.dorrevia.mtext.tonic.ui.common.ComplexAction;

import java.util.List;

/**
 * Deserializer for a abstract {@link ComplexAction} objects.
 * <pre>
 * {@code
 *  <ComplexAction xml:id="sampleId" actionCode="my_module.sampleAction"
 *              role="page" shortcut="Ctrl+QUESTION_MARK" parameter="parameter"
 *              enabled="true" visible="false">
 *      <Actions> {1..n}
 *          <Action xml:id="actionId1" actionCode="my_module.action1" />
 *          <Action xml:id="actionId2" actionCode="my_module.action2" />
 *          <ComplexAction ...>
 *              <Actions>...</Actions>
 *              <Script>...</Script>
 *          </ComplexAction>
 *      </Actions>
 *      <Script>Script</Script>
 * </ComplexAction>
 * }
 * </pre>
 */
public class ComplexActionDeserializer extends AbstractActionDeserializer<ComplexAction<?>> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<ComplexAction<?>> {
        public ComplexActionDeserializer createDeserializer() {
            return new ComplexActionDeserializer();
        }
    }

    public ComplexActionDeserializer() {
        super("ComplexAction");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        // Base attributes are read first, and the props set below add to them.
        super.deserializeAttributes(input, context);

        // ActionParameterConverter turns the parameter text into a value that is stored untyped.
        // createDeserializedObject passes it on without a cast.
        setProp("Parameter", new ActionParameterConverter().deconvert(
                input.getAttributeValue("parameter")));

        // Title and Description do not go through getAttributeValue. LocalizableConverter takes
        // the name and the whole input, which matches serializeMultiAttribute in
        // ComplexActionSerializer.
        setProp("Title", new LocalizableConverter().deconvert(
                "title", input));
        setProp("Description", new LocalizableConverter().deconvert(
                "description", input));

        setProp("Shortcut", new ShortcutConverter().deconvert(
                input.getAttributeValue("shortcut")));
        setProp("Global", new BooleanConverter().deconvert(
                input.getAttributeValue("global")));
        // ToolbarPriority is read as an Integer. The serializer writes this attribute only when
        // the value is not null.
        setProp("ToolbarPriority", new IntegerConverter().deconvert(
                input.getAttributeValue("toolbarPriority")));
        // The three icon values are kept as raw attribute strings with no conversion.
        setProp("Icon", input.getAttributeValue("icon"));
        setProp("DisabledIcon", input.getAttributeValue(
                "disabledIcon"));
        setProp("SelectedIcon", input.getAttributeValue(
                "selectedIcon"));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // Action and ComplexAction children are matched only inside an Actions wrapper element.
        // Both kinds are appended to the same Actions prop, which createDeserializedObject reads
        // as a List.
        registerChildElementProcessor(new WrapperChildElementProcessor("Actions") {
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<Action>("Action",
                        Action.class) {
                    public void processDeserializedChild(Action child)
                            throws SerializationException {
                        addProp("Actions", child);
                    }
                });
                // A nested ComplexAction is accepted here too, so one complex action can hold
                // another inside its Actions.
                registerChildElementProcessor(new ChildElementProcessor<ComplexAction>(
                        "ComplexAction", ComplexAction.class) {
                    public void processDeserializedChild(ComplexAction child)
                            throws SerializationException {
                        addProp("Actions", child);
                    }
                });
            }
        });
        // Script is stored with setProp and cast to String later, so it is a single value rather
        // than a list like Actions.
        registerChildElementProcessor(new ChildElementProcessor<String>("Script", String.class) {
            public void processDeserializedChild(String child) throws SerializationException {
                setProp("Script", child);
            }
        });
    }

    @Override
    protected ComplexAction createDeserializedObject() {
        // The argument order must follow the ComplexAction constructor. Optional, Name,
        // ActionCode, Role, Enabled and Visible are not set in this class and must be present
        // under these exact keys when this runs.
        return new ComplexAction<>((Boolean) getProp("Optional"),
                (String) getProp("Name"), (Enum) getProp("ActionCode"),
                (AbstractAction.Role) getProp("Role"), (Boolean) getProp("Enabled"),
                (Boolean) getProp("Visible"), (List) getProp("Actions"),
                getProp("Parameter"), (Shortcut) getProp("Shortcut"),
                (Boolean) getProp("Global"), (String) getProp("Script"),
                (Localizable) getProp("Title"), (Localizable) getProp("Description"),
                (Integer) getProp("ToolbarPriority"), (String) getProp("Icon"),
                (String) getProp("DisabledIcon"), (String) getProp("SelectedIcon"));
    }

}
