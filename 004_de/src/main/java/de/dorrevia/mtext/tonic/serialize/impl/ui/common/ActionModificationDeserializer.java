/*
 * Reads an ActionModification element back into an object through its builder. createBuilder
 * supplies the builder and deserializeAttributes copies this type's attributes into it after the
 * inherited ones. A registered processor for the Script child sets the script text. The parent
 * checks accept any parent, so this element is not tied to a particular enclosing object type.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.module.ActionCodeConverter;
import de.dorrevia.mtext.tonic.module.ActionParameterConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.ActionModification;

public class ActionModificationDeserializer
	extends AbstractUIModificationDeserializer<ActionModification, ActionModification.Builder>
{
	public static class Factory implements DeserializerFactory<ActionModification> {
		@Override
		public ActionModificationDeserializer createDeserializer() {
			return new ActionModificationDeserializer();
		}
	}

	public ActionModificationDeserializer() {
		super("ActionModification");
	}

	/**
	 * Overwritten to set the object specific attributes.
	 *
	 * @see AbstractUIModificationDeserializer#deserializeAttributes(Input, DeserializerContext)
	 */
	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);

		// Code and parameter pass through their converters before they reach the builder.
		mBuilder.setActionCode(new ActionCodeConverter().deconvert(input.getAttributeValue("code")));
		mBuilder.setParameter(new ActionParameterConverter().deconvert(input.getAttributeValue("parameter")));
		// Shortcut and global stay as raw attribute strings here. ComplexActionDeserializer, by
		// contrast, runs the same attributes through ShortcutConverter and BooleanConverter.
		mBuilder.setShortcut(input.getAttributeValue("shortcut"));
		mBuilder.setGlobal(input.getAttributeValue("global"));
		// Title and description are rebuilt from the whole input, keyed by attribute name. This
		// matches the multi-attribute form that the action serializers write with
		// serializeMultiAttribute.
		mBuilder.setTitle(new LocalizableConverter().deconvert("title", input));
		mBuilder.setDescription(new LocalizableConverter().deconvert("description", input));
		// enabledIf and the three icon attributes are copied as they are read, with no converter.
		mBuilder.setEnabledIf(input.getAttributeValue("enabledIf"));
		mBuilder.setIcon(input.getAttributeValue("icon"));
		mBuilder.setDisabledIcon(input.getAttributeValue("disabledIcon"));
		mBuilder.setSelectedIcon(input.getAttributeValue("selectedIcon"));
	}

	/**
	 * Overwritten to register the handler for children.
	 *
	 * @see AbstractUIModificationDeserializer#initChildElementProcessors()
	 */
	@Override
	protected void initChildElementProcessors() {
		// Calling super first registers the base class's child processors before the Script
		// processor is added.
		super.initChildElementProcessors();

		// The Script child arrives already deserialized as a String, and it goes straight into the
		// builder.
		registerChildElementProcessor(new ChildElementProcessor<String>("Script", String.class) {
			@Override
			public void processDeserializedChild(String child) throws SerializationException {
				mBuilder.setScript(child);
			}
		});
	}

	/**
	 * Returns the builder for this action modification.
	 *
	 * @see AbstractUIModificationDeserializer#createBuilder(Object)
	 */
	@Override
	protected ActionModification.Builder createBuilder(Object parent) {
		return ActionModification.builder();
	}

	/**
	 * Returns null, no specific parent object class is required.
	 *
	 * @see AbstractUIModificationDeserializer#getParentObjectClass()
	 */
	@Override
	protected Class<?> getParentObjectClass() {
		return null;
	}

	/**
	 * Indicates that the created object is compatible with every parent object.
	 *
	 * @see AbstractUIModificationDeserializer#checkParentObject(Object)
	 */
	@Override
	protected boolean checkParentObject(Object parent) {
		return true;
	}
}
