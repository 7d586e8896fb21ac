/*
 * Reads a Label element into an InlineLabelContainer.Builder whose parent must be a
 * ContainerParent. The element name is Label, not the class name. This matches
 * InlineLabelContainerSerializer and the Label processors registered by the inline field, push
 * button and radio button deserializers. A Style child goes to setStyle. The other accepted
 * children are block content: containers, extension definitions, images, notes, numberings,
 * paragraphs, tables, and the container part, part reference and part selector types.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class InlineLabelContainerDeserializer
		extends NonLeafContentElementDeserializer<InlineLabelContainer, InlineLabelContainer.Builder> {
	public static class Factory implements DeserializerFactory<InlineLabelContainer> {
		@Override
		public InlineLabelContainerDeserializer createDeserializer() {
			return new InlineLabelContainerDeserializer();
		}
	}

	public InlineLabelContainerDeserializer() {
		super("Label");
	}

	@Override
	protected void initChildElementProcessors() {
		// Runs first so the processors inherited from NonLeafContentElementDeserializer are in
		// place before the label-specific ones are added.
		super.initChildElementProcessors();

		registerChildElementProcessor(new ChildElementProcessor<InlineLabelContainerStyle>("Style", InlineLabelContainerStyle.class) {
			@Override
			public void processDeserializedChild(InlineLabelContainerStyle child)
					throws SerializationException {
				mBuilder.setStyle(child);
			}
		});

		// This registration and the nine after it each pair one element name with its class, and
		// none of them adds a callback here.
		registerChildElementProcessor(new ChildElementProcessor<Container>(
			"Container", Container.class));
		registerChildElementProcessor(new ChildElementProcessor<ContainerExtensionDef>(
			"ContainerExtensionDef", ContainerExtensionDef.class));
		registerChildElementProcessor(new ChildElementProcessor<Image>(
			"Image", Image.class));
		registerChildElementProcessor(new ChildElementProcessor<Note>(
			"Note", Note.class));
		registerChildElementProcessor(new ChildElementProcessor<Numbering>(
			"Numbering", Numbering.class));
		registerChildElementProcessor(new ChildElementProcessor<Par>(
			"Par", Par.class));
		registerChildElementProcessor(new ChildElementProcessor<ContainerPart>(
			"ContainerPart", ContainerPart.class));
		registerChildElementProcessor(new ChildElementProcessor<ContainerPartRef>(
			"ContainerPartRef", ContainerPartRef.class));
		registerChildElementProcessor(new ChildElementProcessor<ContainerPartSelector>(
			"ContainerPartSelector", ContainerPartSelector.class));
		registerChildElementProcessor(new ChildElementProcessor<Table>(
			"Table", Table.class));
	}

	@Override
	protected InlineLabelContainer.Builder createBuilder(Object parent) {
		// The cast throws ClassCastException for a parent that is not a ContainerParent. Unlike
		// the inline types in this package, a label sits under a container parent, not a span item
		// parent.
		return InlineLabelContainer.builder((ContainerParent) parent);
	}

	protected Class<?> getParentObjectClass() {
		return ContainerParent.class;
	}

	protected boolean checkParentObject(Object parent) {
		return parent instanceof ContainerParent;
	}
}
