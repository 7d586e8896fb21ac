/*
 * Reads a "SectionPartInstance" element into a SectionPartInstance through its builder, building
 * on AbstractPartInstanceDeserializer. Child element names are mapped to seven part instance
 * classes, the same set that TablePartInstanceDeserializer registers, so any of these kinds,
 * further SectionPartInstance elements included, can nest inside a section instance. The builder
 * is attached to an AbstractPartInstanceParent, the type that createBuilder casts to and that both
 * parent checks report.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.ContainerPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RowPartInstance;
import de.dorrevia.mtext.tonic.dom.part.SectionPartInstance;
import de.dorrevia.mtext.tonic.dom.part.TablePartInstance;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class SectionPartInstanceDeserializer extends AbstractPartInstanceDeserializer<SectionPartInstance, SectionPartInstance.Builder>
{
	public static class Factory implements AbstractDeserializer.DeserializerFactory<SectionPartInstance>
	{
		public SectionPartInstanceDeserializer createDeserializer()
		{
			// Each call returns a new instance rather than a shared one.
			return new SectionPartInstanceDeserializer();
		}
	}

	public SectionPartInstanceDeserializer()
	{
		super("SectionPartInstance");
	}

	@Override
	protected void initChildElementProcessors()
	{
		// The base registrations run first, so they stay in place next to the instance types added
		// here.
		super.initChildElementProcessors();
		registerChildElementProcessor(new ChildElementProcessor<ContainerPartInstance>("ContainerPartInstance", ContainerPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<DocumentPartInstance>("DocumentPartInstance", DocumentPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<ParPartInstance>("ParPartInstance", ParPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<RootPartInstance>("RootPartInstance", RootPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<RowPartInstance>("RowPartInstance", RowPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<SectionPartInstance>("SectionPartInstance", SectionPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<TablePartInstance>("TablePartInstance", TablePartInstance.class));
	}

	@Override
	protected SectionPartInstance.Builder createBuilder(Object parent)
	{
		// The cast throws ClassCastException for any other parent; checkParentObject below tests
		// the same type.
		return SectionPartInstance.builder((AbstractPartInstanceParent)parent);
	}

	@Override
	protected Class<?> getParentObjectClass()
	{
		return AbstractPartInstanceParent.class;
	}

	@Override
	protected boolean checkParentObject(Object parent)
	{
		return (parent instanceof AbstractPartInstanceParent);
	}
}
