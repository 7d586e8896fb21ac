/*
 * Turns a UIContribution element back into an object. Each child inside the GuideArea wrapper and
 * each child inside the InputArea wrapper is deserialized by its type and filed under a property
 * of the same name. createDeserializedObject then hands both properties to the UIContribution
 * constructor. The element names and keys used here pair with the ones UIContributionSerializer
 * writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.dom.ui.ActionLink;
import de.dorrevia.mtext.tonic.dom.ui.ContentLink;
import de.dorrevia.mtext.tonic.dom.ui.Field;
import de.dorrevia.mtext.tonic.dom.ui.Group;
import de.dorrevia.mtext.tonic.dom.ui.GuideFolder;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.List;

public class UIContributionDeserializer
		extends AbstractPropDeserializer<UIContribution> {

	public static class Factory
			implements AbstractDeserializer.DeserializerFactory<UIContribution> {

		@Override
		public UIContributionDeserializer createDeserializer() {
			return new UIContributionDeserializer();
		}

	}

	public UIContributionDeserializer() {
		// The same name is given to UIContributionSerializer, which keeps reader and writer
		// paired.
		super("UIContribution");
	}

	@Override
	protected void initChildElementProcessors() {
		// Keeps whatever child processors the base class registers before the two wrappers are
		// added.
		super.initChildElementProcessors();

		registerChildElementProcessor(new WrapperChildElementProcessor("GuideArea") {
			@Override
			protected void initChildElementProcessors() {
				registerChildElementProcessor(
						new ChildElementProcessor<ActionLink>("ActionLink", ActionLink.class) {
							@Override
							public void processDeserializedChild(ActionLink child)
									throws SerializationException {
								// All three guide child types go under the same GuideArea key,
								// which createDeserializedObject reads back; renaming the key in
								// only one place would drop these children.
								addProp("GuideArea", child);
							}
						});
				registerChildElementProcessor(
						new ChildElementProcessor<ContentLink>("ContentLink", ContentLink.class) {
							@Override
							public void processDeserializedChild(ContentLink child)
									throws SerializationException {
								addProp("GuideArea", child);
							}
						});
				registerChildElementProcessor(
						new ChildElementProcessor<GuideFolder>("Folder", GuideFolder.class) {
							@Override
							public void processDeserializedChild(GuideFolder child)
									throws SerializationException {
								addProp("GuideArea", child);
							}
						});
			}
		});

		registerChildElementProcessor(new WrapperChildElementProcessor("InputArea") {
			@Override
			protected void initChildElementProcessors() {
				registerChildElementProcessor(new ChildElementProcessor<Field>("Field", Field.class) {
					@Override
					public void processDeserializedChild(Field child)
							throws SerializationException {
						// Field and Group children share the InputArea key, which is read back
						// when the object is built.
						addProp("InputArea", child);
					}
				});
				registerChildElementProcessor(new ChildElementProcessor<Group>("Group", Group.class) {
					@Override
					public void processDeserializedChild(Group child)
							throws SerializationException {
						addProp("InputArea", child);
					}
				});
			}
		});

	}

	@Override
	protected UIContribution createDeserializedObject() {
		// Both keys are read with raw List casts, so the element types of the lists are not
		// checked here.
		return new UIContribution(
				(List) getProp("GuideArea"),
				(List) getProp("InputArea"));
	}

}
