/*
 * Deserializes a ParExtension whose builder is made from a PartRef parent. In addition to the
 * inherited children, it accepts five kinds of paragraph-level content: spans, paragraph parts,
 * paragraph part references and selectors, and nested ParExtensionDef elements. The cast, the
 * reported class and the instanceof check must all keep naming PartRef.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtension;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class ParExtensionDeserializer extends ExtensionDeserializer<ParExtension, ParExtension.Builder>
{
	// Factory class
	// ---------------------------------------------------------------------------------------------

	public static class Factory implements AbstractDeserializer.DeserializerFactory<ParExtension>
	{

		@Override
		public ParExtensionDeserializer createDeserializer()
		{
			return new ParExtensionDeserializer();
		}
	}


	// Constructor
	// ---------------------------------------------------------------------------------------------

	public ParExtensionDeserializer()
	{
		super("ParExtension");
	}


	// Deserializer overrides
	// ---------------------------------------------------------------------------------------------

	@Override
	protected void initChildElementProcessors()
	{
		// super runs first so the inherited processors stay registered. Each line below maps one
		// serialized element name to the class its content is read as.
		super.initChildElementProcessors();

		registerChildElementProcessor(new ChildElementProcessor<>("ParExtensionDef", ParExtensionDef.class));
		registerChildElementProcessor(new ChildElementProcessor<>("ParPart", ParPart.class));
		registerChildElementProcessor(new ChildElementProcessor<>("ParPartRef", ParPartRef.class));
		registerChildElementProcessor(new ChildElementProcessor<>("ParPartSelector", ParPartSelector.class));
		registerChildElementProcessor(new ChildElementProcessor<>("Span", Span.class));
	}

	@Override
	protected ParExtension.Builder createBuilder(Object parent)
	{
		// The cast throws ClassCastException for a non-PartRef parent, which checkParentObject
		// reports as false.
		return ParExtension.builder((PartRef) parent);
	}

	@Override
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
