package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.module.DialogCodeConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.ActionModification;
import de.dorrevia.mtext.tonic.ui.common.DialogModification;

/**
 * Reads a "DialogModification" element, with its dialog code, texts, icon and action
 * modifications, into a DialogModification.Builder.
 */
public class DialogModificationDeserializer
	extends AbstractUIModificationDeserializer<DialogModification, DialogModification.Builder>
{
	public static class Factory implements DeserializerFactory<DialogModification> {
		@Override
		public DialogModificationDeserializer createDeserializer() {
			return new DialogModificationDeserializer();
		}
	}

	public DialogModificationDeserializer() {
		super("DialogModification");
	}

	/**
	 * Overwritten to set the object specific attributes.
	 *
	 * @see AbstractUIModificationDeserializer#deserializeAttributes(Input, DeserializerContext)
	 */
	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);

		// "code" is the same attribute name actions use, but here it is converted with
		// DialogCodeConverter.
		mBuilder.setDialogCode(new DialogCodeConverter().deconvert(input.getAttributeValue("code")));
		// Message and status are Localizable and read by name from the input, while title and icon
		// stay plain attribute strings.
		mBuilder.setMessage(new LocalizableConverter().deconvert("message", input));
		mBuilder.setTitle(input.getAttributeValue("title"));
		mBuilder.setIcon(input.getAttributeValue("icon"));
		mBuilder.setStatus(new LocalizableConverter().deconvert("status", input));
	}

	/**
	 * Overwritten to register the handler for the list of {@link ActionModification}s.
	 *
	 * @see AbstractUIModificationDeserializer#initChildElementProcessors()
	 */
	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();

		// ActionModification children are accepted only inside an "ActionModifications" wrapper.
		// Each one is added to the builder as the processor receives it.
		registerChildElementProcessor(new WrapperChildElementProcessor("ActionModifications") {
			@Override
			protected void initChildElementProcessors() {
				registerChildElementProcessor(new ChildElementProcessor<ActionModification>("ActionModification",
					ActionModification.class)
				{
					@Override
					public void processDeserializedChild(ActionModification child) throws SerializationException {
						mBuilder.addActionModification(child);
					}
				});
			}
		});
	}

	/**
	 * Returns the builder for this dialog modification.
	 *
	 * @see AbstractUIModificationDeserializer#createBuilder(Object)
	 */
	@Override
	protected DialogModification.Builder createBuilder(Object parent) {
		return DialogModification.builder();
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
