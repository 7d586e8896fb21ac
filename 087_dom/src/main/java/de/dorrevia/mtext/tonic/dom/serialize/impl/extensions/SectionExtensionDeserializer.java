/*
 * Turns a SectionExtension element into an object whose builder is attached to the parent PartRef.
 * The constructor fixes the element name. initChildElementProcessors adds the child elements a
 * section extension may hold to those the base class registers. createBuilder and the parent
 * checks tie the owning object to a PartRef.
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
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class SectionExtensionDeserializer extends ExtensionDeserializer<SectionExtension, SectionExtension.Builder>
{
	public static class Factory implements AbstractDeserializer.DeserializerFactory<SectionExtension>
	{
		@Override
		public SectionExtensionDeserializer createDeserializer()
		{
			return new SectionExtensionDeserializer();
		}
	}

	public SectionExtensionDeserializer()
	{
		super("SectionExtension");
	}

	@Override
	protected void initChildElementProcessors()
	{
		// Calling super first keeps the processors ExtensionDeserializer registers; the lines
		// below only add to them.
		super.initChildElementProcessors();

		// Each processor maps an element name to the class whose deserializer reads it; for
		// example, a "SectionPart" child is read as SectionPart. An element name that is neither
		// listed here nor in the base class gets no processor from this class.
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor("Container", Container.class));
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor("SectionExtensionDef", SectionExtensionDef.class));
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor("OptionalContainer", OptionalContainer.class));
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor("SectionPartRef", SectionPartRef.class));
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor("SectionPart", SectionPart.class));
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor("SectionPartSelector", SectionPartSelector.class));
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor("PDFFormEvents", PDFFormEvents.class));
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor("PDFRadioGroup", PDFRadioGroup.class));
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor("StaticContainer", StaticContainer.class));
	}

	@Override
	protected SectionExtension.Builder createBuilder(Object parent)
	{
		// Unlike SectionExtensionDef, which binds to a SectionElement, the extension binds to a
		// PartRef; a parent of any other type makes this cast throw ClassCastException.
		return SectionExtension.builder((PartRef) parent);
	}

	protected Class<?> getParentObjectClass()
	{
		return PartRef.class;
	}

	protected boolean checkParentObject(Object parent)
	{
		return parent instanceof PartRef;
	}

}
