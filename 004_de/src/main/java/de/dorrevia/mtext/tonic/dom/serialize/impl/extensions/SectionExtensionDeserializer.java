/*
 * Turns a SectionExtension element into a SectionExtension attached to a part reference. The
 * Factory returns a new deserializer on each call, and the constructor passes the name
 * SectionExtension to the base class. initChildElementProcessors adds nine child element names to
 * those the base class registers. createBuilder, getParentObjectClass and checkParentObject all
 * require the parent to be a PartRef.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtension;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector;
import de.dorrevia.mtext.tonic.dom.pdf.PDFFormEvents;
import de.dorrevia.mtext.tonic.dom.pdf.PDFRadioGroup;

public class SectionExtensionDeserializer extends ExtensionDeserializer<SectionExtension, SectionExtension.Builder>
{
	// ----------- static inner classes

	public static class Factory implements DeserializerFactory<SectionExtension>
	{
		@Override
		public SectionExtensionDeserializer createDeserializer()
		{
			// Each call returns a new instance, so builder state and registered processors are not
			// shared between calls.
			return new SectionExtensionDeserializer();
		}
	}

	// ----------- constructors

	public SectionExtensionDeserializer()
	{
		super("SectionExtension");
	}

	// ----------- protected methods

	@Override
	protected void initChildElementProcessors()
	{
		// The inherited registration runs first, so the nine processors below are added to the
		// base ExtensionDeserializer ones. Dropping this call would lose whatever the base class
		// registers.
		super.initChildElementProcessors();

		// @formatter:off
		registerChildElementProcessor(new ChildElementProcessor<>("Container", Container.class));
		// Each processor pairs an element name with the DOM type that child is read as; for
		// example, a StaticContainer element maps to StaticContainer.class.
		registerChildElementProcessor(new ChildElementProcessor<>("SectionExtensionDef", SectionExtensionDef.class));
		registerChildElementProcessor(new ChildElementProcessor<>("OptionalContainer", OptionalContainer.class));
		registerChildElementProcessor(new ChildElementProcessor<>("SectionPartRef", SectionPartRef.class));
		registerChildElementProcessor(new ChildElementProcessor<>("SectionPart", SectionPart.class));
		registerChildElementProcessor(new ChildElementProcessor<>("SectionPartSelector", SectionPartSelector.class));
		registerChildElementProcessor(new ChildElementProcessor<>("PDFFormEvents", PDFFormEvents.class));
		registerChildElementProcessor(new ChildElementProcessor<>("PDFRadioGroup", PDFRadioGroup.class));
		registerChildElementProcessor(new ChildElementProcessor<>("StaticContainer", StaticContainer.class));
		// @formatter:on
	}

	protected SectionExtension.Builder createBuilder(Object parent)
	{
		// The cast relies on the parent being a PartRef, the same type that getParentObjectClass
		// returns and checkParentObject tests. Change all three together.
		return SectionExtension.builder((PartRef) parent);
	}

	protected Class<?> getParentObjectClass()
	{
		return PartRef.class;
	}

	@Override
	protected boolean checkParentObject(Object parent)
	{
		return parent instanceof PartRef;
	}
}
