/*
 * Rebuilds a ComplexAction, an action that holds a list of nested actions, from its element.
 * Values are not set on an object directly. deserializeAttributes and the child processors store
 * them by key with setProp and addProp, and createDeserializedObject then reads every key back and
 * passes them to the ComplexAction constructor. The Actions wrapper accepts both Action and
 * ComplexAction children, so complex actions can nest inside each other.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionParameterConverter;
import de.dorrevia.mtext.tonic.module.Shortcut;
import de.dorrevia.mtext.tonic.module.ShortcutConverter;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.impl.module.AbstractActionDeserializer;
import de.dorrevia.mtext.tonic.ui.common.ComplexAction;

import java.util.List;

public class ComplexActionDeserializer extends AbstractActionDeserializer<ComplexAction<?>> {
	public static class Factory implements DeserializerFactory<ComplexAction<?>> {
		@Override
		public ComplexActionDeserializer createDeserializer() {
			return new ComplexActionDeserializer();
		}
	}

	public ComplexActionDeserializer() {
		super("ComplexAction");
	}

	/**
	 * Overwritten to set the object specific attributes.
	 *
	 * @see AbstractActionDeserializer#deserializeAttributes(Input, DeserializerContext)
	 */
	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context)
		throws SerializationException
	{
		// createDeserializedObject reads the keys Optional, Name, ActionCode, Role, Enabled and
		// Visible from the same store, but this class never sets them. super runs before the keys
		// below are stored.
		super.deserializeAttributes(input, context);

		// Each key string must match exactly the one read in createDeserializedObject. If it does
		// not, the constructor receives whatever getProp gives for a key that was never set.
		setProp("Parameter",
			new ActionParameterConverter().deconvert(input.getAttributeValue("parameter")));
		setProp("Title", new LocalizableConverter().deconvert("title", input));
		setProp("Description", new LocalizableConverter().deconvert("description", input));
		setProp("Shortcut",
			new ShortcutConverter().deconvert(input.getAttributeValue("shortcut")));
		// Global and toolbarPriority are converted here so that the Boolean and Integer casts in
		// createDeserializedObject fit the stored values.
		setProp("Global", new BooleanConverter().deconvert(input.getAttributeValue("global")));
		setProp("ToolbarPriority",
			new IntegerConverter().deconvert(input.getAttributeValue("toolbarPriority")));
		setProp("Icon", input.getAttributeValue("icon"));
		setProp("DisabledIcon", input.getAttributeValue("disabledIcon"));
		setProp("SelectedIcon", input.getAttributeValue("selectedIcon"));
	}

	/**
	 * Overwritten to register the handler for children.
	 *
	 * @see AbstractActionDeserializer#initChildElementProcessors()
	 */
	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();

		// This mirrors serializeIterable("Actions", ...) in ComplexActionSerializer. Each child,
		// whether an Action or a ComplexAction, is appended under the same Actions key, so the
		// list keeps the order of the children in the document.
		registerChildElementProcessor(new WrapperChildElementProcessor("Actions") {
			@Override
			protected void initChildElementProcessors() {
				registerChildElementProcessor(new ChildElementProcessor<Action>("Action", Action.class) {
					@Override
					public void processDeserializedChild(Action child) throws SerializationException {
						addProp("Actions", child);
					}
				});

				registerChildElementProcessor(new ChildElementProcessor<ComplexAction>("ComplexAction",
						ComplexAction.class)
				{
					@Override
					public void processDeserializedChild(ComplexAction child) throws SerializationException {
						addProp("Actions", child);
					}
				});
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<String>("Script", String.class) {
			@Override
			public void processDeserializedChild(String child) throws SerializationException {
				setProp("Script", child);
			}
		});
	}

	/**
	 * @see AbstractActionDeserializer#createDeserializedObject()
	 */
	@Override
	protected ComplexAction createDeserializedObject() {
		// Arguments follow the constructor's positional order, so keys must not be moved between
		// slots. Parameter is passed without a cast, and Actions is cast to a raw List.
		return new ComplexAction<>((Boolean) getProp("Optional"),
			(String) getProp("Name"), (Enum) getProp("ActionCode"),
			(AbstractAction.Role) getProp("Role"),
			(Boolean) getProp("Enabled"), (Boolean) getProp("Visible"),
			(List) getProp("Actions"),
			getProp("Parameter"), (Shortcut) getProp("Shortcut"),
			(Boolean) getProp("Global"), (String) getProp("Script"),
			(Localizable) getProp("Title"),
			(Localizable) getProp("Description"),
			(Integer) getProp("ToolbarPriority"), (String) getProp("Icon"),
			(String) getProp("DisabledIcon"),
			(String) getProp("SelectedIcon"));
	}
}
