/*
 * Reads a "SectionPart" element into a SectionPart through its builder, on top of the shared part
 * handling in PartDeserializer. The factory hands out a new deserializer on each call, the
 * constructor fixes the element name, and initChildElementProcessors maps each accepted child
 * element name to the class it is read as. The builder is tied to its parent, which must be a
 * SectionElement: createBuilder casts to that type, and getParentObjectClass and checkParentObject
 * name the same type.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector;
import de.dorrevia.mtext.tonic.dom.pdf.PDFFormEvents;
import de.dorrevia.mtext.tonic.dom.pdf.PDFRadioGroup;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class SectionPartDeserializer extends PartDeserializer<SectionPart, SectionPart.Builder>
{
	public static class Factory implements AbstractDeserializer.DeserializerFactory<SectionPart>
	{
		public SectionPartDeserializer createDeserializer()
		{
			// Each call returns a new instance rather than a shared one.
			return new SectionPartDeserializer();
		}
	}

	public SectionPartDeserializer()
	{
		super("SectionPart");
	}

	@Override
	protected void initChildElementProcessors()
	{
		// The base registrations run first, so the part-level children from PartDeserializer stay
		// accepted alongside the section-specific ones added below.
		super.initChildElementProcessors();
		registerChildElementProcessor(new ChildElementProcessor<Container>("Container", Container.class));
		registerChildElementProcessor(new ChildElementProcessor<SectionExtensionDef>("SectionExtensionDef", SectionExtensionDef.class));
		registerChildElementProcessor(new ChildElementProcessor<OptionalContainer>("OptionalContainer", OptionalContainer.class));
		registerChildElementProcessor(new ChildElementProcessor<SectionPartRef>("SectionPartRef", SectionPartRef.class));
		// Because SectionPart, SectionPartRef and SectionPartSelector are all accepted as
		// children, section parts can be nested and are read recursively.
		registerChildElementProcessor(new ChildElementProcessor<SectionPart>("SectionPart", SectionPart.class));
		registerChildElementProcessor(new ChildElementProcessor<SectionPartSelector>("SectionPartSelector", SectionPartSelector.class));
      registerChildElementProcessor(new ChildElementProcessor<>("PDFFormEvents", PDFFormEvents.class));
      registerChildElementProcessor(new ChildElementProcessor<>("PDFRadioGroup", PDFRadioGroup.class));
      registerChildElementProcessor(new ChildElementProcessor<>("StaticContainer", StaticContainer.class));
	}

	@Override
	protected SectionPart.Builder createBuilder(Object parent)
	{
		// The cast throws ClassCastException for any parent that is not a SectionElement;
		// checkParentObject tests exactly this type.
		return SectionPart.builder((SectionElement)parent);
	}

	protected Class<?> getParentObjectClass()
	{
		return SectionElement.class;
	}

	protected boolean checkParentObject(Object parent)
	{
		return parent instanceof SectionElement;
	}
}
